/*
 * Stand-in for the Qianxun SDK's natives (QXJni, in libBeiDouProbe), which are not in the project:
 * a Robolectric shadow that keeps the QXReceiverListener it is started with and the data injected,
 * and lets a caller act as the Qianxun service towards that listener.
 */
package stubs;

import com.lanlanix.device.bdp.QXJni;
import com.lanlanix.device.listener.QXReceiverListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(value = QXJni.class, isInAndroidSdk = false)
public class ShadowQXJni {

    private static volatile QXReceiverListener listener;
    private static final ByteArrayOutputStream injected = new ByteArrayOutputStream();

    @Implementation
    protected static void start(QXReceiverListener l) {
        listener = l;
    }

    @Implementation
    protected static void stop() {
        listener = null;
    }

    @Implementation
    protected static void injectSourceData(byte[] data) {
        synchronized (injected) {
            injected.write(data, 0, data.length);
        }
    }

    /** The listener of the running session, null when none runs; a caller acts as the service on it. */
    public static QXReceiverListener listener() {
        return listener;
    }

    /** All the raw data injected so far. */
    public static byte[] injected() {
        synchronized (injected) {
            return injected.toByteArray();
        }
    }
}
