/*
 * Gets the answer to a USB permission request as a boolean.
 */
package com.lanlanix.device.listener;

public interface OnUSBPermissionListener {

    void onPermissionReceiver(boolean granted);
}
