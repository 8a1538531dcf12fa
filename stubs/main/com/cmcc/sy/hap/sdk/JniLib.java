/*
 * Stand-in for the CMCC high-precision positioning SDK (com.cmcc.sy.hap.sdk), which can't be had
 * here: a plain stand-in, not a correction service. It keeps the callback it is started with and
 * the GGA it is sent, and lets a caller hand data and codes to that callback as the service would.
 */
package com.cmcc.sy.hap.sdk;

import java.util.ArrayList;
import java.util.List;

public class JniLib {

    private static ICallback callback;
    private static final List<String> sentGga = new ArrayList<>();

    public static synchronized void start(ICallback callback) {
        JniLib.callback = callback;
    }

    public static synchronized void stop() {
        callback = null;
    }

    public static synchronized void sendGGA(String gga) {
        sentGga.add(gga);
    }

    /** The GGA sentences sent so far. */
    public static synchronized List<String> sentGga() {
        return new ArrayList<>(sentGga);
    }

    /** The callback of the running session, null when none runs. */
    public static synchronized ICallback callback() {
        return callback;
    }

    /** Hands data and a status code to the running session's callback, as the service would. */
    public static void deliver(byte[] data, int code) {
        ICallback current = callback();
        if (current != null) {
            current.rtcmConsumer(data, data.length, code);
        }
    }
}
