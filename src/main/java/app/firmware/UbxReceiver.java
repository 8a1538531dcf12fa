/*
 * A BaseReceiver whose setRate passes the period in milliseconds to BDPJni.setUBXRate.
 */
package app.firmware;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;

/**
 * BDP-1600 UBX协议模块
 */
public class UbxReceiver extends BaseReceiver {

    public UbxReceiver(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public void setRate(int ms) {
        BDPJni.setUBXRate(ms);
    }
}
