/*
 * Operations on a connected device: sending raw bytes, setting location, satellite and NMEA
 * listeners, reading device info, switching between 5 Hz and 1 Hz, and setting NTRIP caster
 * credentials.
 */
package com.lanlanix.device;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;

public interface Device {

    void disconnect();

    void write(byte[] message);

    void setLocationListener(LocationListener l);

    void setSatelliteListener(SatelliteListener l);

    void setNMEAListener(NMEAListener l);

    DeviceInfo getDeviceInfo();

    void set5Hz();

    void set1Hz();

    void setNtripAccount(String host, int port, String account, String password, String mountPoint);
}
