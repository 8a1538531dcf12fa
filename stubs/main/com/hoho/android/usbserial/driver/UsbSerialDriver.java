/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
 * serve: only the members that this project calls, written here over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one USB serial device. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
