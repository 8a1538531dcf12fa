/*
 * Stand-in for the BeiDou receiver module on USB, under Robolectric: a UsbDevice 1155/22336 with a
 * CDC control interface and a CDC data interface with bulk endpoints, plugged in through
 * ShadowUsbManager and announced with the system's USB_DEVICE_ATTACHED broadcast. It answers the
 * info query of ShadowBDPJni with its model, serial and versions, sends the NMEA it is given, and
 * keeps what it was sent (ShadowModuleConnection hands it over). Its bulk IN packets are one byte
 * each, since Robolectric's UsbRequest waits until the whole request has come.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class UsbModule {

    public static final String SERIAL = "BD2026001";
    public static final String FIRMWARE = "1.2.0";
    public static final String HARDWARE = "A1";

    static volatile UsbModule current;

    public final UsbDevice device;
    private final String model;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "UsbModule");
        thread.setDaemon(true);
        return thread;
    });
    volatile ShadowUsbDeviceConnection connection;

    private UsbModule(String model) {
        this.model = model;
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 3, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "GNSS", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22336, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Lanlanix", model, "1.0", new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs in a module of the given model, with or without the app's permission to use it. */
    public static UsbModule plugIn(String model, boolean permitted) {
        UsbModule module = new UsbModule(model);
        current = module;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(module.device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, module.device));
        return module;
    }

    /** Pulls the module out: it sends nothing more, and the host's reads fail. */
    public void unplug() {
        sender.shutdownNow();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(device);
    }

    /** Sends text (NMEA sentences, each ending in CRLF) to the host. */
    public void send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        sender.execute(() -> {
            try {
                connection.writeIncomingData(bytes);
            } catch (IllegalStateException | NullPointerException e) {
                // the host has not opened the module, or has closed it
            }
        });
    }

    void receive(byte[] data) {
        synchronized (received) {
            received.write(data, 0, data.length);
        }
        if (new String(data, StandardCharsets.US_ASCII).contains(ShadowBDPJni.INFO_QUERY)) {
            send(ShadowBDPJni.INFO_ANSWER + model + "," + SERIAL + "," + FIRMWARE + "," + HARDWARE + "\r\n");
        }
    }

    /** All the bytes the host has written to the module. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
