/*
 * Callbacks QXJni makes: timed NMEA, bytes for the module, status codes.
 */
package com.lanlanix.device.listener;

/**
 * 千寻SDK回调
 */
public interface QXReceiverListener {

    void onNMEAReceive(long time, String nmea);

    void ModuleSendCallback(byte[] bytes);

    void onStatusCallback(int status);
}
