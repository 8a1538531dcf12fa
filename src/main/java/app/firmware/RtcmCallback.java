/*
 * Receives correction data and status codes from the JniLib SDK. Non-empty data is forwarded to
 * the device through BDPJni.sendDataToDevice, and the SDK code is then translated into the app's
 * error code and sent to receiver.errorListener.
 */
package app.firmware;

import com.cmcc.sy.hap.sdk.ICallback;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.listener.OnErrorListener;
import com.lanlanix.device.util.LogUtil;

/**
 * CMCC差分数据回调 将差分数据转发给设备并上报错误码
 */
public class RtcmCallback implements ICallback {
    public final BaseReceiver receiver;

    public RtcmCallback(BaseReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void rtcmConsumer(byte[] bytes, Integer dataLength, Integer code) {
        LogUtil.i("CMCC_dataLength=" + dataLength + "   code" + code);
        // Data is forwarded before the listener check, so corrections reach the device even when
        // no listener is set. Comparing the Integer values unboxes them, so a null dataLength or
        // code would throw here or at the switch.
        if (dataLength != 0) BDPJni.sendDataToDevice(bytes);
        OnErrorListener errorListener = receiver.errorListener;
        // errorListener is read once into a local, so it stays the same for the whole switch.
        if (errorListener == null) return;
        // Mapping: 1001→1201; 3001–3003→1211–1213; 3005→1214; 3008–3012→1215–1219;
        // 3016–3017→1220–1221; 3019–3022→1222–1225; 3025→1226; 3026→1227; 3030→1228; 3031→1229;
        // 3041→1230; 5001→1231. Any other code raises nothing.
        switch (code) {
            case 1001:
                errorListener.onError(1201, "差分服务无响应");
                break;
            case 3001:
                errorListener.onError(1211, "网络错误");
                break;
            case 3002:
                errorListener.onError(1212, "密码错误");
                break;
            case 3003:
                errorListener.onError(1213, "账号过期");
                break;
            case 3005:
                errorListener.onError(1214, "账号待激活");
                break;
            case 3008:
                errorListener.onError(1215, "账号无效");
                break;
            case 3009:
                errorListener.onError(1216, "服务端认证失败");
                break;
            case 3010:
                errorListener.onError(1217, "ID错误");
                break;
            case 3011:
                errorListener.onError(1218, "账号已登录");
                break;
            case 3012:
                errorListener.onError(1219, "账号被禁用");
                break;
            case 3016:
                errorListener.onError(1220, "挂载点无效");
                break;
            case 3017:
                errorListener.onError(1221, "失败次数超限");
                break;
            case 3019:
                errorListener.onError(1222, "服务覆盖，但无差分");
                break;
            case 3020:
                errorListener.onError(1223, "DNS解析异常");
                break;
            case 3021:
                errorListener.onError(1224, "账号池鉴权入参为空");
                break;
            case 3022:
                errorListener.onError(1225, "频繁登录");
                break;
            case 3025:
                errorListener.onError(1226, "登录类型错误");
                break;
            case 3030:
                errorListener.onError(1228, "Cors鉴权失败");
                break;
            case 5001:
                errorListener.onError(1231, "SDK启动失败");
                break;
            case 3026:
                errorListener.onError(1227, "账号过期");
                break;
            case 3031:
                errorListener.onError(1229, "设备ID无效");
                break;
            case 3041:
                errorListener.onError(1230, "账号类型错误");
                break;
        }
    }
}
