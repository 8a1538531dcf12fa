/*
 * Plain holder for one satellite of a GSV sentence: PRN, elevation, azimuth and SNR as public
 * ints, printed by toString.
 */
package com.lanlanix.device.bean;

/**
 * GSV中的一颗卫星
 */
public class Satellite {

    public int prn;
    public int elevation;
    public int azimuth;
    public int snr;

    @Override
    public String toString() {
        return "Satellite{" +
                "prn=" + prn +
                ", elevation=" + elevation +
                ", azimuth=" + azimuth +
                ", snr=" + snr +
                '}';
    }
}
