/*
 * Mutable holder for a device's identity: model, id, product names in two languages, serial
 * number, and firmware and hardware versions. The fields are public and also have plain getters
 * and setters. DeviceManager.update sends the serial number, firmware version and hardware
 * version.
 */
package com.lanlanix.device.bean;

import java.util.Locale;

public class DeviceInfo {

    public String model;
    public String deviceID;
    public String productNameZH;
    public String productNameEN;
    public String serialNumber;
    public String firmwareVersion;
    public String hardwareVersion;

    public String getModel() {
        return model;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes.
        return "DeviceInfo{" +
                "model='" + model + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", productNameZH='" + productNameZH + '\'' +
                ", productNameEN='" + productNameEN + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                '}';
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Uses exact Locale equality, so only zh_CN and zh_TW get the Chinese name. Locale("zh") or
     * zh_HK fall through to the English name, and a null locale returns the English name too.
     */
    public String getProductName(Locale locale) {
        if (Locale.CHINA.equals(locale) || Locale.TAIWAN.equals(locale)) {
            return productNameZH;
        } else {
            return productNameEN;
        }
    }

    public void setProductNameZH(String productNameZH) {
        this.productNameZH = productNameZH;
    }

    public void setProductNameEN(String productNameEN) {
        this.productNameEN = productNameEN;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
}
