/*
 * Stand-in for the native library libBeiDouProbe (the natives of BDPJni), which is not in the
 * project: a Robolectric shadow that does the work on what it is given. Bytes from the module are
 * gathered into lines: each chunk goes on as a type-0 DeviceMessage, each NMEA sentence through
 * onNMEAReceiver and as a type-1 DeviceMessage, a WLocation for each GGA, a Satellite[] for each
 * complete GSV set, and a DeviceInfo for the module's answer to the info query. Everything for the
 * module goes out through onOutputListener. The info query, its answer and the MXT rate command
 * are this stand-in's own plain text lines:
 *   query   $PBDP,INFO?
 *   answer  $PBDP,INFO,<model>,<serial>,<firmware version>,<hardware version>
 *   rate    $PBDP,RATE,<ms>
 */
package stubs;

import android.os.Handler;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.OnDataReceiveListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = BDPJni.class, isInAndroidSdk = false)
public class ShadowBDPJni {

    public static final String INFO_QUERY = "$PBDP,INFO?";
    public static final String INFO_ANSWER = "$PBDP,INFO,";
    public static final String MXT_RATE = "$PBDP,RATE,";
    private static final int INFO_MESSAGE = 0xaa05;
    private static final int FIRMWARE_CHUNK = 1024;

    private static volatile OnDataReceiveListener listener;
    private static final StringBuilder line = new StringBuilder();
    private static final List<Satellite> satellites = new ArrayList<>();

    @Implementation
    protected static synchronized void setDataReceiverListener(OnDataReceiveListener l, Handler handler) {
        listener = l;
        line.setLength(0);
        satellites.clear();
    }

    @Implementation
    protected static void removeListener() {
        listener = null;
    }

    @Implementation
    protected static synchronized void injectData(byte[] data) {
        OnDataReceiveListener l = listener;
        if (l == null) {
            return;
        }
        l.onMessageReceiver(new DeviceMessage(0, data));
        for (byte b : data) {
            if (b != '\n') {
                line.append((char) (b & 0xff));
                continue;
            }
            String sentence = line.toString().trim();
            line.setLength(0);
            if (sentence.startsWith(INFO_ANSWER)) {
                l.onDeviceInfoReceiver(deviceInfo(sentence.substring(INFO_ANSWER.length()).split(",", -1)));
            } else if (sentence.startsWith("$")) {
                onSentence(l, sentence);
            }
        }
    }

    private static void onSentence(OnDataReceiveListener l, String sentence) {
        l.onNMEAReceiver(sentence + "\r\n");
        l.onMessageReceiver(new DeviceMessage(1, sentence.getBytes(StandardCharsets.US_ASCII)));
        int star = sentence.indexOf('*');
        String[] f = (star < 0 ? sentence : sentence.substring(0, star)).split(",", -1);
        if (f[0].endsWith("GGA") && f.length > 9) {
            l.onLocationChanged(location(f));
        } else if (f[0].endsWith("GSV") && f.length > 3) {
            if (integer(f[2]) == 1) {
                satellites.clear();
            }
            for (int i = 4; i + 3 < f.length; i += 4) {
                Satellite satellite = new Satellite();
                satellite.prn = integer(f[i]);
                satellite.elevation = integer(f[i + 1]);
                satellite.azimuth = integer(f[i + 2]);
                satellite.snr = integer(f[i + 3]);
                satellites.add(satellite);
            }
            if (integer(f[2]) == integer(f[1])) {
                l.onSatelliteListener(satellites.toArray(new Satellite[0]));
                satellites.clear();
            }
        }
    }

    private static WLocation location(String[] f) {
        WLocation location = new WLocation();
        location.time = f[1];
        location.latitude = degrees(f[2], f[3]);
        location.longitude = degrees(f[4], f[5]);
        location.quality = integer(f[6]);
        location.satellites = integer(f[7]);
        location.hdop = number(f[8]);
        location.altitude = number(f[9]);
        location.diffAge = f.length > 13 ? number(f[13]) : 0;
        return location;
    }

    /** ddmm.mmmm and its hemisphere to signed degrees. */
    private static double degrees(String value, String hemisphere) {
        double v = number(value);
        int whole = (int) (v / 100);
        double degrees = whole + (v - whole * 100) / 60;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -degrees : degrees;
    }

    private static DeviceInfo deviceInfo(String[] f) {
        DeviceInfo info = new DeviceInfo();
        info.setModel(f[0]);
        info.setSerialNumber(f[1]);
        info.setFirmwareVersion(f[2]);
        info.setHardwareVersion(f[3]);
        return info;
    }

    private static double number(String s) {
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private static int integer(String s) {
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    @Implementation
    protected static void handleMessage(int what) {
        if (what == INFO_MESSAGE) {
            output((INFO_QUERY + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** UBX-CFG-RATE: measurement period in ms, one navigation solution per measurement, GPS time. */
    @Implementation
    protected static void setUBXRate(int rate) {
        byte[] frame = {(byte) 0xb5, 0x62, 0x06, 0x08, 0x06, 0x00,
                (byte) rate, (byte) (rate >> 8), 0x01, 0x00, 0x01, 0x00, 0, 0};
        for (int i = 2; i < frame.length - 2; i++) {
            frame[frame.length - 2] += frame[i];
            frame[frame.length - 1] += frame[frame.length - 2];
        }
        output(frame);
    }

    @Implementation
    protected static void setMXTRate(int rate) {
        output((MXT_RATE + rate + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected static void sendDataToDevice(byte[] data) {
        output(data);
    }

    /** Streams the firmware file to the module; -1 when it can't be read. */
    @Implementation
    protected static int update(String path, String version) {
        byte[] firmware;
        try {
            firmware = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return -1;
        }
        for (int i = 0; i < firmware.length; i += FIRMWARE_CHUNK) {
            output(Arrays.copyOfRange(firmware, i, Math.min(firmware.length, i + FIRMWARE_CHUNK)));
        }
        return 0;
    }

    private static void output(byte[] bytes) {
        OnDataReceiveListener l = listener;
        if (l != null) {
            l.onOutputListener(bytes);
        }
    }
}
