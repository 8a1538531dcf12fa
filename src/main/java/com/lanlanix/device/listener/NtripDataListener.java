/*
 * Callback that takes one chunk of received bytes per call.
 */
package com.lanlanix.device.listener;

public interface NtripDataListener {

    void onDataReceive(byte[] data);
}
