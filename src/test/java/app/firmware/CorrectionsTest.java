/*
 * Runs a connected BDP-1600 through each correction path end to end: an NTRIP caster run as a
 * str2str process, the JniLib session and the QXJni session. The tests check that corrections
 * reach the module, that the module's GGA reaches the service, and which error codes the Recorder
 * collects. Each test plugs in a fresh module and connects before it runs, and disconnects after.
 * Results arrive asynchronously, so checks poll with UsbModule.await. Most tests first send a GGA
 * and wait for JniLib.callback() or ShadowQXJni.listener() to be set before going on.
 */
package app.firmware;

import static app.firmware.TestDevices.FRESH_GGA;
import static app.firmware.TestDevices.OLD_GGA;
import static app.firmware.TestDevices.RTCM;
import static app.firmware.TestDevices.STALE_GGA;
import static app.firmware.TestDevices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cmcc.sy.hap.sdk.ICallback;
import com.cmcc.sy.hap.sdk.JniLib;
import com.lanlanix.device.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import app.firmware.TestDevices.Recorder;
import stubs.ShadowQXJni;
import stubs.UsbModule;

/** Corrections from an own NTRIP caster, CMCC and Qianxun, and the session's restart. */
@RunWith(RobolectricTestRunner.class)
public class CorrectionsTest {

    private final Recorder recorder = new Recorder();
    private UsbModule module;
    private GnssDevice device;

    @Before
    public void connect() {
        // With no NTRIP account and deviceType left at 0, BaseReceiver.startSession takes the
        // JniLib branch, which the JniLib tests depend on.
        module = UsbModule.plugIn("BDP-1600", true);
        device = TestDevices.connect(recorder);
    }

    @After
    public void disconnect() {
        // Ends the device and its session, so no JniLib callback carries over into the next test.
        DeviceManager.disconnect();
    }

    @Test
    public void casterCorrectionsReachTheModuleGgaReachesTheCasterAndItsCloseEndsTheSession() throws Exception {
        try (Caster caster = new Caster()) {
            // Points the session at the caster's NTRIP port and mount MNT, with the user and
            // password str2str was started with.
            device.setNtripAccount("127.0.0.1", caster.port, "user", "pass", "MNT");

            // RTCM is written again on every poll, because bytes written before the NTRIP client
            // has connected need not reach it; the loop ends only once the module holds the RTCM.
            assertTrue(UsbModule.await(() -> caster.send(RTCM) && text(module.received()).contains(text(RTCM))));
            module.send(FRESH_GGA + "\r\n");

            // The GGA read back from the input socket is the one the device forwarded to the
            // caster.
            assertTrue(UsbModule.await(() -> caster.received().contains(FRESH_GGA + "\r\n")));
            assertTrue(recorder.errors.isEmpty());
        }
        // Closing the caster ends its process; the account's connected flag must then turn false
        // without the test touching the device.
        assertTrue(UsbModule.await(() -> !device.ntripAccount.connected));
    }

    @Test
    public void wrongCasterPasswordGivesError3101Once() throws Exception {
        try (Caster caster = new Caster()) {
            // wrong does not match the pass the caster was started with, so the login is refused.
            device.setNtripAccount("127.0.0.1", caster.port, "user", "wrong", "MNT");

            assertTrue(UsbModule.await(() -> !recorder.errors.isEmpty()));
            // The extra half second lets any repeated report arrive, so the equality shows that
            // 3101 came exactly once.
            Thread.sleep(500);
            assertEquals(List.of(3101), recorder.errors);
        }
    }

    @Test
    public void cmccSessionCarriesGgaAndCorrections() {
        // sentGga() is read as a running list, so only the entries after this count belong to this
        // test.
        int sent = JniLib.sentGga().size();
        // This first GGA gets the session going; the test waits until JniLib holds a callback.
        module.send(STALE_GGA + "\r\n");
        assertTrue(UsbModule.await(() -> JniLib.callback() != null));

        module.send(FRESH_GGA + "\r\n");
        assertTrue(UsbModule.await(() -> JniLib.sentGga().size() > sent));
        // Code 0 carries corrections that must reach the module with no error; the empty delivery
        // with code 3002 must give the one error 1212.
        JniLib.deliver(RTCM, 0);
        JniLib.deliver(new byte[0], 3002);

        // The first GGA passed on after the count is FRESH_GGA, so STALE_GGA did not go out.
        assertEquals(FRESH_GGA, JniLib.sentGga().get(sent));
        assertTrue(UsbModule.await(() -> text(module.received()).contains(text(RTCM))));
        assertEquals(List.of(1212), recorder.errors);
    }

    @Test
    public void qianxunSessionCarriesRawDataCorrectionsAndStatus() {
        ((BaseReceiver) device.protocol).deviceType = 1;
        // deviceType is already 1 when this first GGA arrives, so the session it starts takes the
        // QXJni branch.
        module.send(STALE_GGA + "\r\n");
        assertTrue(UsbModule.await(() -> ShadowQXJni.listener() != null));

        module.send(FRESH_GGA + "\r\n");
        // Module output reaches QXJni as raw data, so the GGA text with its CRLF shows up among
        // the injected bytes.
        assertTrue(UsbModule.await(() -> text(ShadowQXJni.injected()).contains(FRESH_GGA + "\r\n")));
        // The test plays the QXJni side: bytes given to ModuleSendCallback must reach the module,
        // and status 4001 must give the one error 1121.
        ShadowQXJni.listener().ModuleSendCallback(RTCM);
        ShadowQXJni.listener().onStatusCallback(4001);

        assertTrue(UsbModule.await(() -> text(module.received()).contains(text(RTCM))));
        assertEquals(List.of(1121), recorder.errors);
    }

    @Test
    public void staleCorrectionsRestartTheSessionOnceIn20s() {
        // This first GGA starts the session whose callback is kept for comparison.
        module.send(STALE_GGA + "\r\n");
        assertTrue(UsbModule.await(() -> JniLib.callback() != null));
        ICallback session = JniLib.callback();

        // Two more GGAs, OLD_GGA among them, arrive within 20 s of that start, so the callback
        // must stay the same object and no second restart may happen.
        module.send(OLD_GGA + "\r\n" + STALE_GGA + "\r\n");

        // Three locations means all three GGAs were handled before the callback is compared.
        assertTrue(UsbModule.await(() -> recorder.locations.size() == 3));
        assertSame(session, JniLib.callback());
    }

    /** Debian's rtklib str2str as an NTRIP caster on free loopback ports; -b 1 relays what its clients send to its input. */
    static final class Caster implements AutoCloseable {
        /**
         * freePort binds port 0 and closes the socket, so the port is free when picked but is held
         * only once str2str binds it.
         */
        final int port = freePort();
        private final int inputPort = freePort();
        /**
         * Output is discarded so that a full output pipe cannot block str2str.
         */
        private final Process process = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + inputPort,
                "-out", "ntripc://user:pass@:" + port + "/MNT", "-b", "1").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        private final Socket input;
        private final StringBuilder received = new StringBuilder();

        Caster() throws Exception {
            Socket socket = null;
            // Retries the input port until str2str listens: attempts at i = 0 to 50, 100 ms apart,
            // about 5 s in all, before the last IOException is rethrown.
            for (int i = 0; socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", inputPort);
                } catch (IOException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            input = socket;
        }

        private static int freePort() throws IOException {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            }
        }

        /**
         * Returns true so it can sit inside an await condition next to the check it feeds.
         */
        boolean send(byte[] data) {
            try {
                input.getOutputStream().write(data);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Reads only the bytes already available, so it does not block, and keeps them in
         * received, so each call returns all text seen so far; each byte becomes one char.
         */
        String received() {
            try {
                InputStream in = input.getInputStream();
                while (in.available() > 0) {
                    received.append((char) in.read());
                }
                return received.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Closes the socket, then stops str2str and waits for it to exit, so its ports are let go
         * before the next test.
         */
        @Override
        public void close() throws Exception {
            input.close();
            process.destroy();
            process.waitFor();
        }
    }
}
