/*
 * Tests DeviceDataListener and the receivers directly, without a USB module, by calling the
 * listener's methods for a GnssDevice built with null. JUnit makes a new instance per test, so
 * every test gets fresh device, listener and receiver objects. The @After releases whichever
 * receiver the device ended up with, so no native session or GGA sampler carries over into the
 * next test.
 */
package app.firmware;

import static app.firmware.TestDevices.FRESH_GGA;
import static app.firmware.TestDevices.OLD_GGA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cmcc.sy.hap.sdk.JniLib;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.WLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.firmware.TestDevices.Recorder;
import stubs.ShadowQXJni;
import stubs.UsbModule;

/** The rules that the jobs rest on: which receiver, when a session restarts, what goes to which service. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Built with null, so it has no DeviceInfo, and protocol starts null until the listener or a
     * test sets it.
     */
    private final GnssDevice device = new GnssDevice(null);
    private final DeviceDataListener listener = new DeviceDataListener(device);
    private final UbxReceiver receiver = new UbxReceiver(new DeviceInfo());

    @After
    public void release() {
        if (device.protocol != null) {
            ((BaseReceiver) device.protocol).release();
        }
    }

    @Test
    public void theFirstKnownModelPicksTheReceiverAndA2620AttachesTheAccountSetBefore() {
        // The account is set before any model is known, so the receiver chosen later must pick it
        // up.
        device.ntripAccount = new NtripConnection("127.0.0.1", 9, "user", "pass", "MNT");
        DeviceInfo other = new DeviceInfo();
        other.setModel("BDP-3000");
        // An unknown model must leave protocol null.
        listener.onDeviceInfoReceiver(other);
        assertNull(device.protocol);
        DeviceInfo mxt = new DeviceInfo();
        mxt.setModel("BDP-2620");
        DeviceInfo ubx = new DeviceInfo();
        ubx.setModel("BDP-1600");

        listener.onDeviceInfoReceiver(mxt);
        Receiver first = device.protocol;
        // A later BDP-1600 must not replace the receiver chosen for the first known model.
        listener.onDeviceInfoReceiver(ubx);

        assertTrue(first instanceof MxtReceiver);
        // The MXT receiver got the very account object set earlier.
        assertSame(device.ntripAccount, ((BaseReceiver) first).connection);
        assertSame(first, device.protocol);
    }

    @Test
    public void onlyStaleCorrectionsRestartTheSessionAndOnlyAfter20s() {
        device.protocol = receiver;
        // After JniLib.stop the callback is expected to be null, so a later non-null callback can
        // only come from a restart.
        JniLib.stop();
        WLocation fresh = new WLocation();
        fresh.diffAge = 5;
        WLocation old = new WLocation();
        old.diffAge = 25;

        // 19 s since the last restart: old (diffAge 25) must not restart yet, and fresh (diffAge
        // 5) does not either.
        listener.lastSessionRestart = System.currentTimeMillis() - 19000;
        listener.onLocationChanged(old);
        listener.onLocationChanged(fresh);
        assertNull(JniLib.callback());
        // At 21 s the same old location does restart the session.
        listener.lastSessionRestart = System.currentTimeMillis() - 21000;
        listener.onLocationChanged(old);

        assertNotNull(JniLib.callback());
    }

    @Test
    public void ggaGoesToCmccOnlyWhileThePipeRuns() throws InterruptedException {
        device.protocol = receiver;
        // deviceType is 0 and no connection is set, so startSession takes the JniLib branch with a
        // GGA sampler.
        receiver.startSession();
        int sent = JniLib.sentGga().size();

        // Of these two type-1 messages only the GGA may be sent on.
        listener.onMessageReceiver(new DeviceMessage(1, "$GNRMC,092725.00,A*55".getBytes()));
        listener.onMessageReceiver(new DeviceMessage(1, FRESH_GGA.getBytes()));
        assertTrue(UsbModule.await(() -> JniLib.sentGga().size() > sent));
        // After release the OLD_GGA must not go out; the 1.5 s wait covers more than one sampling
        // window.
        receiver.release();
        listener.onMessageReceiver(new DeviceMessage(1, OLD_GGA.getBytes()));
        Thread.sleep(1500);

        assertEquals(List.of(FRESH_GGA), JniLib.sentGga().subList(sent, JniLib.sentGga().size()));
    }

    @Test
    public void qianxunGetsRawDataButNotMessageType219() {
        device.protocol = receiver;
        // deviceType 1 sends raw data to QXJni.
        receiver.deviceType = 1;
        // injected() keeps growing across tests, so only the bytes after before belong to this
        // one.
        int before = ShadowQXJni.injected().length;

        listener.onMessageReceiver(new DeviceMessage(219, new byte[] {1, 2}));
        listener.onMessageReceiver(new DeviceMessage(1, FRESH_GGA.getBytes()));
        listener.onMessageReceiver(new DeviceMessage(0, new byte[] {3, 4}));

        byte[] injected = ShadowQXJni.injected();
        // Only the type-0 data is injected; the type-219 message and the type-1 GGA add nothing.
        assertArrayEquals(new byte[] {3, 4}, Arrays.copyOfRange(injected, before, injected.length));
    }

    @Test
    public void eachQianxunStatusGivesItsOneError() {
        Recorder recorder = new Recorder();
        // The receiver's errorListener is the Recorder, so each status lands in recorder.errors.
        receiver.errorListener = recorder;
        QxReceiverCallback callback = new QxReceiverCallback(receiver);
        // Each pair is a status passed in and the one error code expected for it.
        int[][] errors = {{2001, 1101}, {2003, 1102}, {4001, 1121}, {4002, 1122}, {4003, 1123}, {4004, 1124},
                {4006, 1126}, {4012, 1127}};

        for (int[] error : errors) {
            // Cleared before each status, so every status is checked on its own.
            recorder.errors.clear();
            callback.onStatusCallback(error[0]);
            assertEquals(List.of(error[1]), recorder.errors);
        }
    }
}
