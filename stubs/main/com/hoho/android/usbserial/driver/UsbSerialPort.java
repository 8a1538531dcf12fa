/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
 * serve: only the members that this project calls, written here over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Reads what the device sends next into dest; returns the number of bytes read. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void setDTR(boolean value) throws IOException;
}
