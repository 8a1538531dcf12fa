/*
 * Native calls for the QXJni session: start with a callback, stop, and inject raw module data.
 */
package com.lanlanix.device.bdp;

import com.lanlanix.device.listener.QXReceiverListener;

/**
 * 千寻SDK 与BDPJni同在libBeiDouProbe中
 */
public class QXJni {

    public static native void start(QXReceiverListener l);

    public static native void stop();

    public static native void injectSourceData(byte[] data);
}
