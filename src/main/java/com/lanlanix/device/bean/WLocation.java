/*
 * Plain holder for a position from a GGA sentence, filled field by field and printed whole by
 * toString.
 */
package com.lanlanix.device.bean;

/**
 * GGA定位数据 diffAge:差分龄期(秒) 无差分时为0
 */
public class WLocation {

    public String time;
    /**
     * Decimal degrees, as the tests expect: 39 degrees 54.12 minutes is held as 39 + 54.12/60 =
     * 39.902.
     */
    public double latitude;
    public double longitude;
    public double altitude;
    public int quality;
    public int satellites;
    public double hdop;
    public double diffAge;

    @Override
    public String toString() {
        return "WLocation{" +
                "time='" + time + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", quality=" + quality +
                ", satellites=" + satellites +
                ", hdop=" + hdop +
                ", diffAge=" + diffAge +
                '}';
    }
}
