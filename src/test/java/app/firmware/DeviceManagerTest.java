/*
 * Checks DeviceManager and the connected device the way an app calls them: listing, attach notice,
 * permission, identification, NMEA, location, satellite and rate handling, writes, disconnect and
 * a failing read. Each test plugs in its own UsbModule and, where needed, connects through
 * TestDevices.connect, then checks the Recorder's lists. Results arrive asynchronously, so checks
 * poll with UsbModule.await and collect into CopyOnWriteArrayList. The @After disconnect keeps any
 * device or session from carrying over to the next test.
 */
package app.firmware;

import static app.firmware.TestDevices.FRESH_GGA;
import static app.firmware.TestDevices.STALE_GGA;
import static app.firmware.TestDevices.connect;
import static app.firmware.TestDevices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.cmcc.sy.hap.sdk.JniLib;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.Satellite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.firmware.TestDevices.Recorder;
import stubs.UsbModule;

/** Finding, connecting, driving and disconnecting the module, through DeviceManager and Device as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * An RMC sentence: NMEA, but neither GGA nor GSV, so it must be passed on as NMEA without
     * giving a location.
     */
    private static final String RMC = "$GNRMC,092725.00,A,3954.12000,N,11623.48000,E,0.02,,121226,,,D*55";
    /**
     * GSV1 and GSV2 are the two parts of one set of 5 satellites: four in the first part, and the
     * fifth, PRN 29 with SNR 47, in the second.
     */
    private static final String GSV1 = "$GPGSV,2,1,05,02,47,291,40,05,35,054,42,12,62,204,45,25,18,133,38*70";
    private static final String GSV2 = "$GPGSV,2,2,05,29,71,012,47*41";

    /**
     * Robolectric's application; tests add devices to its USB manager and grant them through
     * shadowOf.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @After
    public void disconnect() {
        DeviceManager.disconnect();
    }

    @Test
    public void findsTheModuleAndNoOtherDevice() {
        UsbModule module = UsbModule.plugIn("BDP-1600", false);
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/009", 0x0403, 0x6001, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The other device is granted as well, so permission cannot be what keeps it out of the
        // list.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(other, true);

        List<UsbSerialDriver> drivers = DeviceManager.getSerialDeviceList(context);

        assertEquals(1, drivers.size());
        assertEquals(module.device, drivers.get(0).getDevice());
    }

    @Test
    public void hearsOfAPluggedInModule() {
        List<UsbSerialDriver> attached = new CopyOnWriteArrayList<>();
        // Registered before plugIn, so only the module's attach can reach the listener.
        DeviceManager.registerDeviceAttachListener(context, attached::add);

        UsbModule module = UsbModule.plugIn("BDP-1600", false);

        assertTrue(UsbModule.await(() -> !attached.isEmpty()));
        assertEquals(module.device, attached.get(0).getDevice());
    }

    @Test
    public void permissionRequestGivesTheAnswer() {
        // Plugged in with false, so the first request is expected to answer false.
        UsbModule module = UsbModule.plugIn("BDP-1600", false);
        UsbSerialDriver driver = DeviceManager.getSerialDeviceList(context).get(0);
        List<Boolean> answers = new CopyOnWriteArrayList<>();

        DeviceManager.requestPermission(context, driver, answers::add);
        assertTrue(UsbModule.await(() -> answers.size() == 1));
        // Granting the module's device in the USB manager makes the next answer true; the final
        // list shows each request gave exactly one answer.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(module.device, true);
        DeviceManager.requestPermission(context, driver, answers::add);
        assertTrue(UsbModule.await(() -> answers.size() == 2));

        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void connectingIdentifiesTheModule() {
        UsbModule.plugIn("BDP-2620", true);

        GnssDevice device = connect(recorder);

        // The model and UsbModule's serial, firmware and hardware values must all be in
        // getDeviceInfo() once connect returns.
        DeviceInfo info = device.getDeviceInfo();
        assertEquals(List.of("BDP-2620", UsbModule.SERIAL, UsbModule.FIRMWARE, UsbModule.HARDWARE),
                List.of(info.getModel(), info.getSerialNumber(), info.getFirmwareVersion(), info.getHardwareVersion()));
        // The BDP-2620 must get the MXT protocol receiver.
        assertTrue(device.protocol instanceof MxtReceiver);
    }

    @Test
    public void eachSentenceOfAChunkComesOnceWithCrlf() {
        UsbModule module = UsbModule.plugIn("BDP-1600", true);
        connect(recorder);

        // One chunk holds three sentences and a blank line; the blank line between RMC and GSV1
        // must not become a sentence of its own.
        module.send(FRESH_GGA + "\r\n" + RMC + "\r\n\r\n" + GSV1 + "\r\n");

        assertTrue(UsbModule.await(() -> recorder.nmea.size() >= 3));
        // Waiting for at least 3 and then comparing the whole list catches missing, extra or
        // repeated sentences, each expected with its CRLF.
        assertEquals(List.of(FRESH_GGA + "\r\n", RMC + "\r\n", GSV1 + "\r\n"), recorder.nmea);
    }

    @Test
    public void eachGgaGivesALocation() {
        UsbModule module = UsbModule.plugIn("BDP-1600", true);
        connect(recorder);

        module.send(FRESH_GGA + "\r\n" + RMC + "\r\n");

        // Waiting for both NMEA sentences means the RMC was handled too, so exactly one location
        // shows that RMC gives none. The expected degrees are minutes over 60: 3954.12 gives
        // 39.902, and 11623.48 gives 116 + 23.48/60 = 116.3913333.
        assertTrue(UsbModule.await(() -> recorder.nmea.size() == 2));
        assertEquals(1, recorder.locations.size());
        assertEquals(39.902, recorder.locations.get(0).latitude, 1e-9);
        assertEquals(116.3913333333, recorder.locations.get(0).longitude, 1e-9);
        assertEquals(1.0, recorder.locations.get(0).diffAge, 0);
    }

    @Test
    public void aFullGsvSetGivesTheSatellites() {
        UsbModule module = UsbModule.plugIn("BDP-1600", true);
        connect(recorder);

        module.send(GSV1 + "\r\n");
        // GSV1 alone is passed on as NMEA but must not report satellites yet.
        assertTrue(UsbModule.await(() -> recorder.nmea.size() == 1));
        assertTrue(recorder.satellites.isEmpty());
        module.send(GSV2 + "\r\n");

        // Only when GSV2 completes the 2-part set does one array arrive, holding all 5 satellites
        // in sentence order, so PRN 29 is last.
        assertTrue(UsbModule.await(() -> recorder.satellites.size() == 1));
        Satellite[] satellites = recorder.satellites.get(0);
        assertEquals(5, satellites.length);
        assertEquals(29, satellites[4].prn);
        assertEquals(47, satellites[4].snr);
    }

    @Test
    public void rateCommandsFollowTheModel() {
        UsbModule ubx = UsbModule.plugIn("BDP-1600", true);
        // On the UBX model set5Hz then set1Hz must send both rate frames, given here as the byte
        // arrays named for 200 and 1000.
        connect(recorder).set5Hz();
        DeviceManager.getInstance().getDevice().set1Hz();
        String rate200 = text(new byte[] {(byte) 0xb5, 0x62, 6, 8, 6, 0, (byte) 0xc8, 0, 1, 0, 1, 0, (byte) 0xde, 0x6a});
        String rate1000 = text(new byte[] {(byte) 0xb5, 0x62, 6, 8, 6, 0, (byte) 0xe8, 3, 1, 0, 1, 0, 1, 0x39});
        // Only the later 1000 frame is awaited; the 200 frame is then checked without waiting.
        assertTrue(UsbModule.await(() -> text(ubx.received()).contains(rate1000)));
        assertTrue(text(ubx.received()).contains(rate200));
        // Disconnects partway, so the BDP-2620 is connected as a fresh device with its own
        // receiver.
        DeviceManager.disconnect();

        UsbModule mxt = UsbModule.plugIn("BDP-2620", true);
        connect(recorder).set5Hz();
        // The MXT model gets a text command, with the rate in milliseconds.
        assertTrue(UsbModule.await(() -> text(mxt.received()).contains("$PBDP,RATE,200\r\n")));
    }

    @Test
    public void writeReachesTheModule() {
        UsbModule module = UsbModule.plugIn("BDP-1600", true);

        connect(recorder).write(TestDevices.RTCM);

        // Checked without waiting, so the bytes must be the last thing the module received by the
        // time write returns.
        assertTrue(text(module.received()).endsWith(text(TestDevices.RTCM)));
    }

    @Test
    public void disconnectEndsSessionListenerAndPort() {
        UsbModule module = UsbModule.plugIn("BDP-1600", true);
        GnssDevice device = connect(recorder);
        // A session is started first, so disconnect has a running JniLib session to end.
        module.send(STALE_GGA + "\r\n");
        assertTrue(UsbModule.await(() -> JniLib.callback() != null));

        DeviceManager.disconnect();
        // A write through the old device object and new module output must now reach nobody.
        device.write(TestDevices.RTCM);
        module.send(FRESH_GGA + "\r\n");

        assertNull(DeviceManager.getInstance().getDevice());
        assertNull(JniLib.callback());
        assertFalse(text(module.received()).contains(text(TestDevices.RTCM)));
        // await returning false means the NMEA count never passed 1 within its waiting time.
        assertFalse(UsbModule.await(() -> recorder.nmea.size() > 1));
    }

    @Test
    public void failingUsbReadGivesError1001AndDisconnects() {
        UsbModule module = UsbModule.plugIn("BDP-1600", true);
        connect(recorder);

        // Unplugging makes the port read fail.
        module.unplug();

        assertTrue(UsbModule.await(() -> recorder.errors.contains(1001)));
        assertTrue(UsbModule.await(() -> DeviceManager.getInstance().getDevice() == null));
        // 1001 must be reported exactly once, and DeviceManager must drop the device on its own.
        assertEquals(List.of(1001), recorder.errors);
    }
}
