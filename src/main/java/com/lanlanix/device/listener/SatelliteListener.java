/*
 * Receives a complete satellite set as one array per call.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.bean.Satellite;

public interface SatelliteListener {

    void onSatelliteListener(Satellite[] satellites);
}
