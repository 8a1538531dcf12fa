/*
 * The library's start, played as an app under Robolectric with the stand-ins of stubs/test: it plugs
 * in the module stand-in, lists the devices, asks permission, connects, sets the NMEA, location and
 * satellite listeners, feeds the module the NMEA sentences of a file, prints what the listeners and
 * getDeviceInfo() give, calls set5Hz(), prints what the module was sent, and disconnects.
 *
 *   mvn -q test -Dtest=Example -Dmodel=BDP-2620 -Dnmea=example/sample.nmea
 *
 * model is BDP-1600 unless given; nmea is example/sample.nmea unless given.
 */
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.LocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.UsbModule;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The model picks which UsbModule is plugged in, which in turn decides the receiver and
        // the rate commands the module is sent.
        String model = System.getProperty("model", "BDP-1600");
        String nmea = new String(Files.readAllBytes(Paths.get(System.getProperty("nmea", "example/sample.nmea"))),
                StandardCharsets.US_ASCII);
        Context context = RuntimeEnvironment.getApplication();
        UsbModule module = UsbModule.plugIn(model, true);

        // get(0) assumes the module plugged in above is the first listed driver; an empty list
        // throws here.
        UsbSerialDriver driver = DeviceManager.getSerialDeviceList(context).get(0);
        System.out.println("found: " + driver.getDevice().getProductName());
        // The answer is only printed; connecting goes ahead without waiting for it.
        DeviceManager.requestPermission(context, driver, granted -> System.out.println("permission: " + granted));
        Device device = DeviceManager.connectDevice(context, driver);
        // An AtomicInteger because the await below polls the count while the listener may run on
        // another thread.
        AtomicInteger sentences = new AtomicInteger();
        device.setNMEAListener(sentence -> {
            sentences.incrementAndGet();
            // print, not println, since each sentence already ends with CRLF.
            System.out.print("NMEA: " + sentence);
        });
        device.setLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(WLocation location) {
                System.out.println("location: " + location);
            }

            @Override
            public void onError(int code, String msg) {
                System.out.println("error: " + code + " " + msg);
            }
        });
        device.setSatelliteListener(satellites -> System.out.println("satellites: " + Arrays.toString(satellites)));
        // Device info arrives after connecting, so wait for it before printing.
        assertTrue(UsbModule.await(() -> device.getDeviceInfo() != null));
        System.out.println("device info: " + device.getDeviceInfo());

        // Line ends become CRLF whether the file uses LF or CRLF, e.g. "a\nb" becomes "a\r\nb".
        module.send(nmea.replaceAll("\r?\n", "\r\n"));
        // Only lines starting with "$" count; blank lines give no sentence.
        long expected = nmea.lines().filter(line -> line.startsWith("$")).count();
        assertTrue(UsbModule.await(() -> sentences.get() == expected));
        // Bytes already received are skipped so the wait is for what set5Hz adds.
        int before = module.received().length;
        device.set5Hz();
        assertTrue(UsbModule.await(() -> module.received().length > before));
        StringBuilder sent = new StringBuilder();
        for (byte b : module.received()) {
            // Bytes 32 to 126 print as is, CR and LF as escapes with a real line break after LF,
            // and others as hex; "& 0xff" turns a negative byte like -75 into b5.
            sent.append(b >= 32 && b < 127 ? String.valueOf((char) b) : b == '\r' ? "\\r" : b == '\n' ? "\\n\n"
                    : String.format("\\x%02x", b & 0xff));
        }
        System.out.println("module was sent:\n" + sent);
        DeviceManager.disconnect();
    }
}
