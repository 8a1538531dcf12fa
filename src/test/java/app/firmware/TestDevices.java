/*
 * Gives the tests one way to reach a connected GNSS device and watch what it reports. connect
 * opens the first serial device that DeviceManager lists and blocks until that device has reported
 * its info. It then points the device's NMEA, location and satellite callbacks at one Recorder,
 * whose lists the test reads afterwards. The GGA constants differ in fix quality (4, 1 and 2) and
 * in correction age, and text turns raw bytes into a string that can be searched.
 */
package app.firmware;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.UsbModule;

/** What the tests share: the app's connection to a plugged-in module, sentences, and a listener that records. */
final class TestDevices {

    /** GGA with corrections 1 s old, with none, and with corrections 25 s old. */
    static final String FRESH_GGA = "$GNGGA,092725.00,3954.12000,N,11623.48000,E,4,20,0.60,52.3,M,-8.1,M,1.0,0001*45";
    static final String STALE_GGA = "$GNGGA,092726.00,3954.12000,N,11623.48000,E,1,20,0.60,52.3,M,-8.1,M,,*6D";
    static final String OLD_GGA = "$GNGGA,092727.00,3954.12000,N,11623.48000,E,2,20,0.60,52.3,M,-8.1,M,25.0,0001*77";
    static final byte[] RTCM = {(byte) 0xd3, 0x00, 0x04, 0x4c, (byte) 0xe0, 0x00, (byte) 0x80, (byte) 0xed, (byte) 0xed, (byte) 0xd6};

    /** Connects to the plugged-in module as an app does and waits until it has identified itself. */
    static GnssDevice connect(Recorder recorder) {
        Context context = RuntimeEnvironment.getApplication();
        GnssDevice device = (GnssDevice) DeviceManager.connectDevice(context,
                DeviceManager.getSerialDeviceList(context).get(0));
        // await pumps the main looper for up to ten seconds; if no info comes in that time, the
        // assertion fails the test here instead of letting it go on with an unidentified device.
        assertTrue(UsbModule.await(() -> device.getDeviceInfo() != null));
        // The listeners are set only after the info has arrived, so the recorder sees what the
        // device reports from this point on.
        device.setNMEAListener(recorder);
        device.setLocationListener(recorder);
        device.setSatelliteListener(recorder);
        return device;
    }

    static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte 0-255 to the char of the same value, so binary data such as an
        // RTCM frame keeps one char per byte and can be found with contains.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static final class Recorder implements NMEAListener, LocationListener, SatelliteListener {
        /**
         * Copy-on-write lists let the test thread read them while callbacks add to them from
         * another thread, without ConcurrentModificationException.
         */
        final List<String> nmea = new CopyOnWriteArrayList<>();
        final List<WLocation> locations = new CopyOnWriteArrayList<>();
        final List<Satellite[]> satellites = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onNMEAReceiver(String sentence) {
            nmea.add(sentence);
        }

        @Override
        public void onLocationChanged(WLocation location) {
            locations.add(location);
        }

        @Override
        public void onSatelliteListener(Satellite[] set) {
            satellites.add(set);
        }

        @Override
        public void onError(int code, String msg) {
            // Only the code is kept; the message is dropped.
            errors.add(code);
        }
    }
}
