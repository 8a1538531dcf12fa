/*
 * On subscription, stores the ObservableEmitter on the receiver. DeviceDataListener later pushes
 * GGA sentences into the stream through receiver.emitter.onNext; nothing is emitted here.
 */
package app.firmware;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * GGA订阅者 保存发射器供后续发送GGA
 */
public class GgaSubscriber implements ObservableOnSubscribe<String> {

    public final BaseReceiver receiver;

    public GgaSubscriber(BaseReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Throwable {
        // Each new subscription replaces the previously stored emitter.
        receiver.emitter = emitter;
    }
}
