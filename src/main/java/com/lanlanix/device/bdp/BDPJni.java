/*
 * Static native entry points for registering a data listener with a Handler, removing it, parsing
 * NMEA text, injecting raw bytes, setting rates and ephemeris, updating firmware from a file path,
 * dispatching messages and sending data to the device.
 */
package com.lanlanix.device.bdp;

import android.os.Handler;

import com.lanlanix.device.listener.OnDataReceiveListener;

public class BDPJni {

    public static native void setDataReceiverListener(OnDataReceiveListener l, Handler handler);

    public static native void removeListener();

    public static native void parseNMEA(String nmea);

    public static native void injectData(byte[] data);

    public static native void setUBXRate(int rate);

    public static native void setMXTRate(int rate);

    public static native int update(String path,String version);

    public static native void setMXTEphemeris(byte[] data, long tOW, double leap, double a0, double a1);

    public static native void handleMessage(int what);

    public static native void sendDataToDevice(byte[] data);
}
