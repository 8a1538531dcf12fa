/*
 * Part of the receiver module stand-in (UsbModule), under Robolectric: the connection that the host
 * opens to the module. What the host writes by bulk transfer goes to the module; the module's
 * answers come back through the connection's UsbRequest, as in ShadowUsbDeviceConnection.
 */
package stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowModuleConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        UsbModule.current.connection = this;
        return super.claimInterface(usbInterface, force);
    }

    /**
     * Always accepts every byte on any endpoint; Android's can fail with -1.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbModule.current.receive(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
