/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
 * serve: only the members that this project calls, written here over android.hardware.usb.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** Reads a port on its own thread and hands what it reads to a listener. */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {

        void onNewData(byte[] data);

        /** The read failed; the manager has stopped. */
        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private final byte[] readBuffer = new byte[4096];
    private int readTimeout;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void start() {
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** Ends the thread without an error once the port is closed. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                int length = port.read(readBuffer, readTimeout);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(readBuffer, length));
                }
            }
        } catch (Exception e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
