/*
 * A BaseReceiver whose setRate passes the period in milliseconds to BDPJni.setMXTRate.
 */
package app.firmware;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;

/**
 * BDP-2620 MXT协议模块
 */
public class MxtReceiver extends BaseReceiver {

    public MxtReceiver(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public void setRate(int ms) {
        BDPJni.setMXTRate(ms);
    }
}
