/*
 * An Android Handler bound to the given Looper that passes the what code of each handled message
 * to BDPJni.handleMessage, so that native call runs on the looper's thread.
 */
package app.firmware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanlanix.device.bdp.BDPJni;

public class MessageHandler extends Handler {

    public MessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg != null) {
            BDPJni.handleMessage(msg.what);
        }
    }
}
