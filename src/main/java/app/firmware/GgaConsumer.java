/*
 * Sends each GGA string it receives to the native JniLib SDK through sendGGA and then logs it; the
 * constructor stores nothing.
 */
package app.firmware;

import com.cmcc.sy.hap.sdk.JniLib;
import com.lanlanix.device.util.LogUtil;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * 将GGA语句发送给CMCC SDK
 */
public class GgaConsumer implements Consumer<String> {

    public GgaConsumer(BaseReceiver baseReceiver) {
    }

    @Override
    public void accept(String message) throws Throwable {
        JniLib.sendGGA(message);
        LogUtil.i(message);
    }
}
