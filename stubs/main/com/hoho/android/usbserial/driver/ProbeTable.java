/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
 * serve: only the members that this project calls, written here over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Which driver serves which vendor and product id. */
public class ProbeTable {

    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(List.of(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(List.of(vendorId, productId));
    }
}
