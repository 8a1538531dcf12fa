/*
 * Receives NMEA text, one sentence with its CRLF per call.
 */
package com.lanlanix.device.listener;

public interface NMEAListener {

    void onNMEAReceiver(String nmea);
}
