/*
 * Receives callbacks from the QXReceiverListener SDK interface on behalf of a BaseReceiver. NMEA
 * is only logged, and bytes the SDK wants sent to the module go to the device through
 * BDPJni.sendDataToDevice. Status codes are translated into the app's own error codes and sent to
 * receiver.errorListener.
 */
package app.firmware;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.listener.OnErrorListener;
import com.lanlanix.device.listener.QXReceiverListener;
import com.lanlanix.device.util.LogUtil;

/**
 * 千寻SDK回调
 */
public class QxReceiverCallback implements QXReceiverListener {

    public final BaseReceiver receiver;

    public QxReceiverCallback(BaseReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onNMEAReceive(long time, String nmea) {
        LogUtil.i("WZWZ  "+nmea);
    }

    @Override
    public void ModuleSendCallback(byte[] bytes) {
        LogUtil.i("ModuleSendCallback  "+bytes.length);
        // The bytes are forwarded unchanged and in the order the SDK delivers them.
        BDPJni.sendDataToDevice(bytes);
    }


    @Override
    public void onStatusCallback(int status) {
        LogUtil.i("onStatusCallback  "+status);
        // Each listed status maps to a fixed app code: 2001→1101, 2003→1102, 4001–4004→1121–1124,
        // 4006→1126, 4012→1127. Any other status is only logged. receiver.errorListener is read at
        // call time, so a listener set later still takes effect.
        switch (status) {
            //status->状态码
            case 2001:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1101, "初始化失败");
                }
                break;
            case 2003:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1102, "初始化失败");
                }
                break;
            case 4001:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1121, "账号出错");
                }
                break;
            case 4002:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1122, "账号出错");
                }
                break;
            case 4003:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1123, "账号出错");
                }
                break;
            case 4004:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1124, "账号出错");
                }
                break;
            case 4006:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1126, "账号出错");
                }
                break;
            case 4012:
                if (receiver.errorListener != null) {
                    receiver.errorListener.onError(1127, "账号出错");
                }
                break;
        }
    }
}
