/*
 * Receives each new location, and error codes through the inherited onError.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.bean.WLocation;

public interface LocationListener extends OnErrorListener {

    void onLocationChanged(WLocation location);
}
