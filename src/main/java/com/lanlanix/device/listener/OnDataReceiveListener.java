/*
 * Event sink for the native library, with one method per kind of output: NMEA text, raw output
 * bytes, device identity, locations, typed messages, complete satellite sets and error codes.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;

/**
 * 原生库事件监听
 */
public interface OnDataReceiveListener {

    void onNMEAReceiver(String data);

    void onOutputListener(byte[] bytes);

    void onDeviceInfoReceiver(DeviceInfo deviceInfo);

    void onLocationChanged(WLocation wLocation);

    void onMessageReceiver(DeviceMessage deviceMessage);

    void onSatelliteListener(Satellite[] satellites);

    void onError(int code, String msg);
}
