/*
 * Finds, authorizes and opens a USB serial device, and keeps the single active Device in a
 * process-wide singleton. A caller usually registers for attach events or lists drivers, requests
 * USB permission, and then calls connectDevice. connectDevice opens the first port, starts serial
 * I/O and a writer thread, and routes native data callbacks through a main-looper handler.
 * disconnect tears down the stored device. update posts that device's identity to a version
 * endpoint and hands the response, with a target file, to FirmwareUpdateCallback.
 */
package com.lanlanix.device;

import app.firmware.DeviceDataListener;
import app.firmware.FirmwareUpdateCallback;
import app.firmware.GnssDevice;
import app.firmware.MessageHandler;
import app.firmware.SerialWriteThread;
import app.firmware.UsbConnectionHolder;
import app.firmware.UsbSerialListener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.OnDeviceAttachListener;
import com.lanlanix.device.listener.OnUSBPermissionListener;
import com.lanlanix.device.listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DeviceManager {

    /**
     * Created lazily by getReceiver and reused afterwards, so every registration passes the same
     * receiver object.
     */
    public static BroadcastReceiver attachReceiver;

    public Context context;
    /**
     * Set by connectDevice, to null when opening fails, and cleared by disconnect; update reads it
     * to find the device to identify.
     */
    public Device device;
    public OnDeviceAttachListener attachListener;
    static {
        // Loads the BeiDouProbe native library once, when DeviceManager is first initialized.
        System.loadLibrary("BeiDouProbe");
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that happen exactly once.
     */
    public static class InstanceHolder {
        public static final DeviceManager instance = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Replaces any earlier attach listener, because only one is stored. The receiver is registered
     * on the application context so it does not depend on the caller's lifetime.
     */
    public static void registerDeviceAttachListener(Context context, OnDeviceAttachListener l) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        DeviceManager.getInstance().attachListener = l;
        context.getApplicationContext().registerReceiver(getReceiver(), filter);
    }

    public static BroadcastReceiver getReceiver() {
        if (attachReceiver == null) {
            attachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                        List<UsbSerialDriver> availableDrivers = getSerialDeviceList(context);
                        if (availableDrivers == null || availableDrivers.isEmpty()) {
                            return;
                        }
                        // When several matching drivers are found, only the first is reported; an
                        // empty or null list reports nothing.
                        UsbSerialDriver usbSerialDriver = availableDrivers.get(0);
                        if (getInstance().attachListener != null) {
                            getInstance().attachListener.onDeviceAttach(usbSerialDriver);
                        }
                    }
                }
            };
        }
        return attachReceiver;
    }

    /**
     * Returns null and stores null as the current device when any step of opening throws. Any
     * previously stored device is disconnected first, even if the new connection then fails.
     */
    public static Device connectDevice(Context context, UsbSerialDriver driver) {
        DeviceManager.disconnect();
        // The first context supplied is kept; later calls do not replace it.
        if (DeviceManager.getInstance().getContext() == null) {
            DeviceManager.getInstance().setContext(context.getApplicationContext());
        }
        UsbSerialListener serialConnection = new UsbSerialListener();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = null;
        UsbConnectionHolder holder = null;
        try {
            connection = usbManager.openDevice(driver.getDevice());
            // Only the driver's first port is used.
            UsbSerialPort port = driver.getPorts().get(0);
            port.open(connection);
            port.setDTR(true);
            serialConnection.port = port;
            serialConnection.ioManager = new SerialInputOutputManager(port, serialConnection);
            // Read timeout is 500 ms for the background read loop that SerialInputOutputManager
            // runs once started.
            serialConnection.ioManager.setReadTimeout(500);
            serialConnection.ioManager.start();
            holder = new UsbConnectionHolder();
            holder.serial = serialConnection;
        } catch (Exception e) {
            //open failed
            e.printStackTrace();
            // The connection is closed only when openDevice had already returned one; holder stays
            // null, so no device is built below.
            if (connection != null) {
                connection.close();
            }
        }
        GnssDevice device = null;
        if (holder != null) {
            device = new GnssDevice(holder);
            device.serialConnection = serialConnection;
            // The writer thread is started for each new device, before native callbacks are
            // attached.
            new SerialWriteThread(device).start();
            MessageHandler handler = new MessageHandler(Looper.getMainLooper());
            BDPJni.setDataReceiverListener(new DeviceDataListener(device), handler);
            // Posts an initial message to the main-looper handler right after the native listener
            // is set.
            handler.sendEmptyMessage(0xaa05);
        }
        DeviceManager.getInstance().device = device;
        return device;
    }

    /**
     * Does nothing when no device is stored. Otherwise the location listener is detached before
     * the device is disconnected, and the calling thread then sleeps 200 ms.
     */
    public static void disconnect() {
        Device device = DeviceManager.getInstance().getDevice();
        if (device != null) {
            device.setLocationListener(null);
            device.disconnect();
            DeviceManager.getInstance().device = null;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a one-shot receiver for the GRANT_USB action and then asks UsbManager for
     * permission. The listener gets the EXTRA_PERMISSION_GRANTED flag, false when absent; the
     * receiver removes itself after the first matching broadcast.
     */
    public static void requestPermission(Context context, UsbSerialDriver driver,
                                         OnUSBPermissionListener listener) {
        IntentFilter usbPermFilter = new IntentFilter();
        String GRANT_USB = "com.lanlanix.device.GRANT_USB";
        usbPermFilter.addAction(GRANT_USB);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (GRANT_USB.equals(intent.getAction())) {
                    if (listener != null) {
                        listener.onPermissionReceiver(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    }
                    context.unregisterReceiver(this);
                }
            }
        }, usbPermFilter);

        Intent intent = new Intent(GRANT_USB);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbManager.requestPermission(driver.getDevice(), pendingIntent);
    }

    /**
     * A custom probe table limits matches to the given vendor and product id pair, handled as a
     * CDC ACM driver; devices with other ids are not listed.
     */
    public static List<UsbSerialDriver> getSerialDeviceList(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(1155, 22336, CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);
        return availableDrivers;
    }

    /**
     * Returns silently when no device is connected or it has no DeviceInfo. connectDevice sets the
     * context before it stores a device, so the context read below is already set.
     */
    public static void update() {
        Device device = DeviceManager.getInstance().getDevice();
        if (device == null) {
            return;
        }
        DeviceInfo deviceInfo = device.getDeviceInfo();
        if (deviceInfo == null) {
            return;
        }

        Context context = DeviceManager.getInstance().getContext();
        // Both callbacks are left empty, so progress and errors reported through this listener
        // produce no effect.
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(Exception e) {

            }
        };
        // The file lives in the app's external files directory under download, named firmware.bin.
        File file = new File(context.getExternalFilesDir("download"), "firmware.bin");

        if (!file.exists()) {
            File parent = file.getParentFile();
            // Creation is attempted only if the parent is an existing directory or can be made; an
            // existing file is left as it is, and a failed createNewFile is only logged.
            boolean isCreated = parent != null && (parent.exists() ? parent.isDirectory() : parent.mkdirs());
            if (isCreated) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The endpoint can be overridden with the beidou.update.url system property; otherwise the
        // built-in default is used.
        String updateUrl = System.getProperty("beidou.update.url", "https://gnss-updates.example/api/version/get");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(updateUrl)
                .post(new FormBody.Builder()
                        .add("device_sn", deviceInfo.getSerialNumber())
                        .add("firmware_version", deviceInfo.getFirmwareVersion())
                        .add("hardware_version", deviceInfo.getHardwareVersion())
                        .build())
                .build();
        // The request is sent asynchronously, and this method returns before any response arrives.
        client.newCall(request).enqueue(new FirmwareUpdateCallback(progressListener, file));
    }

    /**
     * Only the application context is stored, even when an Activity is passed.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Device getDevice() {
        return device;
    }

}
