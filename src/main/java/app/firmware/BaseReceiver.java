/*
 * Runs one correction session for a module and feeds it the module's GGA, sampled to at most one
 * per second. attachSession makes an NtripConnection pass its data to BDPJni.sendDataToDevice and
 * its errors to errorListener, then calls startSession. startSession uses the caster client when a
 * connection is set, else QXJni when deviceType is 1, else JniLib. release makes the same choice
 * from the fields as they are at that moment, so connection and deviceType decide both what starts
 * and what stops.
 */
package app.firmware;

import com.cmcc.sy.hap.sdk.JniLib;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bdp.QXJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.OnErrorListener;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * 差分会话: 自有Ntrip账号, 千寻(deviceType 1)或CMCC(其他deviceType)
 */
public abstract class BaseReceiver implements Receiver {

    public final DeviceInfo deviceInfo;
    public OnErrorListener errorListener;
    public int deviceType;
    public ObservableEmitter<String> emitter;
    public Disposable sampleDisposable;
    public NtripConnection connection;

    public BaseReceiver(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void attachSession(NtripConnection connection) {
        // Releases while the old connection is still set, so the earlier session stops before the
        // new one is wired in.
        release();
        this.connection = connection;
        connection.dataListener = BDPJni::sendDataToDevice;
        connection.errorListener = (code, msg) -> {
            // Read at each error rather than captured, so a listener set after attaching still
            // hears it, and a null one is skipped.
            OnErrorListener listener = errorListener;
            if (listener != null) {
                listener.onError(code, msg);
            }
        };
        startSession();
    }

    /**
     * 启动(或重新启动)差分会话
     */
    public void startSession() {
        release();
        NtripConnection ntrip = connection;
        if (ntrip != null) {
            new NtripClientThread(ntrip).start();
            sampleGga(ntrip.pendingGga::add);
        } else if (deviceType == 1) {
            QXJni.start(new QxReceiverCallback(this));
        } else {
            JniLib.start(new RtcmCallback(this));
            sampleGga(new GgaConsumer(this));
        }
    }

    private void sampleGga(Consumer<String> consumer) {
        sampleDisposable = Observable.create(new GgaSubscriber(this))
                .sample(1, TimeUnit.SECONDS)
                .subscribe(consumer);
    }

    public void release() {
        if (sampleDisposable != null) {
            sampleDisposable.dispose();
            sampleDisposable = null;
        }
        emitter = null;
        if (connection != null) {
            connection.close();
        } else if (deviceType == 1) {
            QXJni.stop();
        } else {
            JniLib.stop();
        }
    }

    public interface RequestTask {
    }
}
