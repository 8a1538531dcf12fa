/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
 * serve: only the members that this project calls, written here over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** USB CDC-ACM serial device: a control interface, and a data interface with two bulk endpoints. */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IOException("No connection to the device");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            if (dataInterface == null) {
                throw new IOException("No CDC data interface");
            }
            if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
                throw new IOException("Cannot claim the control interface");
            }
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Cannot claim the data interface");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("Cannot initialize the read request");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("Already closed");
            }
            connection = null;
            readRequest.close();
            current.releaseInterface(dataInterface);
            if (controlInterface != null) {
                current.releaseInterface(controlInterface);
            }
            current.close();
        }

        /** Reads one packet; the request waits for it, so the timeout is not applied here. */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("Not open");
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer) || current.requestWait() != readRequest) {
                throw new IOException("USB read failed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("Not open");
            }
            int offset = 0;
            while (offset < src.length) {
                int written = current.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
                if (written <= 0) {
                    throw new IOException("USB write failed after " + offset + " of " + src.length + " bytes");
                }
                offset += written;
            }
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("Not open");
            }
            int index = controlInterface == null ? 0 : controlInterface.getId();
            // Only the DTR bit (value 0 or 1) is sent as the line state; the library's port also
            // keeps an RTS setting and sends it as the 0x2 bit together with DTR, so here RTS
            // always goes out as off.
            if (current.controlTransfer(USB_RT_ACM, SET_CONTROL_LINE_STATE, value ? 1 : 0, index, null, 0, 5000) < 0) {
                throw new IOException("Cannot set DTR");
            }
        }
    }
}
