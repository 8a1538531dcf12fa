/*
 * Runs DeviceManager.update and FirmwareUpdateCallback against a MockWebServer whose URL goes into
 * the beidou.update.url system property before each test and is cleared after. The server is
 * queued with a version answer, whose code decides whether the firmware_url it names is fetched,
 * and then the firmware body. The tests check the form of the query, that the served bytes reach
 * the module, when nothing is requested at all, and when the ProgressListener hears of an error.
 */
package app.firmware;

import static app.firmware.TestDevices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.listener.ProgressListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.firmware.TestDevices.Recorder;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import stubs.UsbModule;

/** The firmware update against a local update server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * JUnit makes a new instance per test, so each test starts with its own server and a request
     * count of zero.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointTheUpdateAtTheLocalServer() {
        // Set before each test, so DeviceManager.update sends its query to this server.
        System.setProperty("beidou.update.url", server.url("/api/version/get").toString());
    }

    @After
    public void disconnect() throws Exception {
        DeviceManager.disconnect();
        // Cleared so the property cannot reach later tests in the same JVM.
        System.clearProperty("beidou.update.url");
        server.shutdown();
    }

    /**
     * The version answer carries the given code, a firmware_url on this server and the message ok;
     * that message becomes the listener's error text when no firmware follows.
     */
    private MockResponse version(int code) {
        return new MockResponse().setBody("{\"code\":" + code + ",\"message\":\"ok\",\"data\":{\"firmware_url\":\""
                + server.url("/firmware.bin") + "\",\"ext_code\":\"X1\"}}");
    }

    @Test
    public void updateStreamsTheServedFirmwareToTheModule() throws Exception {
        byte[] firmware = new byte[4096];
        // Seeded random bytes are the same on every run but unlike any other traffic, so finding
        // all 4096 in the module's input shows the whole file was streamed.
        new Random(14).nextBytes(firmware);
        server.enqueue(version(10000));
        server.enqueue(new MockResponse().setBody(new Buffer().write(firmware)));
        UsbModule module = UsbModule.plugIn("BDP-1600", true);
        TestDevices.connect(new Recorder());

        DeviceManager.update();

        // The first request is the version query: a POST whose form body holds the serial,
        // firmware and hardware versions the module reported.
        RecordedRequest query = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", query.getMethod());
        assertEquals("device_sn=" + UsbModule.SERIAL + "&firmware_version=" + UsbModule.FIRMWARE
                + "&hardware_version=" + UsbModule.HARDWARE, query.getBody().readUtf8());
        assertTrue(UsbModule.await(() -> text(module.received()).contains(text(firmware))));
    }

    @Test
    public void otherCodeNoDeviceOrNoDeviceInfoFetchNoFirmware() throws Exception {
        // update with no device, and then with a GnssDevice built with null and so without
        // DeviceInfo, must send no request; the field is then set back to null.
        DeviceManager.update();
        DeviceManager.getInstance().device = new GnssDevice(null);
        DeviceManager.update();
        DeviceManager.getInstance().device = null;
        assertEquals(0, server.getRequestCount());

        server.enqueue(version(10001));
        UsbModule.plugIn("BDP-1600", true);
        TestDevices.connect(new Recorder());
        DeviceManager.update();
        server.takeRequest(10, TimeUnit.SECONDS);
        // With code 10001 only the query may go out; the one-second pause gives any download time
        // to arrive before the count is taken.
        Thread.sleep(1000);

        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void onlyAnAnswerWithoutFirmwareGivesTheListenerAnError() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception e) {
                errors.add(e.getMessage());
            }
        };
        // Calls the callback directly with answers fetched by a plain OkHttp call, so the download
        // choice is checked without a device.
        FirmwareUpdateCallback callback = new FirmwareUpdateCallback(listener, File.createTempFile("firmware", ".bin"));
        server.enqueue(version(10000));
        server.enqueue(new MockResponse().setBody("firmware"));
        server.enqueue(version(10001));

        answerTheQuery(callback);
        // The first request taken is the query answerTheQuery made itself; the second must be the
        // callback's download of /firmware.bin.
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/firmware.bin", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals(List.of(), errors);
        answerTheQuery(callback);

        // Only the 10001 answer gives an error, and its text is the answer's message.
        assertEquals(List.of("ok"), errors);
    }

    private void answerTheQuery(FirmwareUpdateCallback callback) throws Exception {
        // A GET to the version path; its real Call and Response go to onResponse on the test
        // thread.
        Call call = new OkHttpClient().newCall(new Request.Builder().url(server.url("/api/version/get")).build());
        callback.onResponse(call, call.execute());
    }
}
