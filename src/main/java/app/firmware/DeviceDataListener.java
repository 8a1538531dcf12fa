/*
 * Receives callbacks from the native device layer and routes each one into the GnssDevice it was
 * built with. NMEA, location and satellite data go to whichever app listeners are currently set on
 * the device, and serial output bytes go into the device's output queue while it is running. The
 * first device-info report picks a receiver protocol by model string. Location reports also
 * trigger throttled restarts of the correction session. Raw JNI messages are either fed as GGA
 * into the protocol's emitter or injected through QXJni, depending on the protocol's deviceType.
 */
package app.firmware;

import android.text.TextUtils;
import android.util.Log;

import com.lanlanix.device.bdp.QXJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.OnDataReceiveListener;
import com.lanlanix.device.listener.SatelliteListener;

/**
 * onOutputListener(byte[] bytes) 串口输出数据监听
 * onLocationChanged(WLocation lastLocation) 定位数据监听
 * onSatelliteListener(Satellite[] satellites) 卫星数据监听
 * onMessageReceiver(DeviceMessage deviceMessage) JNI事件监听
 * onNMEAReceiver(String nmea) NMEA数据监听
 * onError(int code, String msg) 错误信息监听
 */
public class DeviceDataListener implements OnDataReceiveListener {

    /**
     * Wall-clock time in milliseconds of the last correction-session restart; it starts at 0, so
     * the first stale fix restarts the session at once.
     */
    public long lastSessionRestart;
    public final GnssDevice device;

    public DeviceDataListener(GnssDevice device) {
        this.device = device;
    }

    @Override
    public void onNMEAReceiver(String data) {
        // One chunk can hold several sentences, and each piece gets its "\r\n" back before it is
        // passed on; for example "A\r\nB\r\n" splits into "A" and "B" (trailing empties are
        // dropped), and the listener sees "A\r\n" then "B\r\n".
        String[] split = data.split("\r\n");
        if(split.length==0)return;
        for (String nmea : split) {
            // The listener is read again for each sentence, so a listener swapped during the loop
            // takes effect on the next sentence.
            NMEAListener listener = device.nmeaListener;
            if (listener != null) {
                listener.onNMEAReceiver(nmea + "\r\n");
            }
        }
    }

    @Override
    public void onOutputListener(byte[] bytes) {
        // Bytes are queued only while the writer flag is set; after disconnect they are dropped
        // instead of piling up in the queue.
        if (device.running) {
            device.outputQueue.offer(bytes);
        }
    }

    @Override
    public void onDeviceInfoReceiver(DeviceInfo deviceInfo) {
        // The protocol is chosen only once; later device-info reports are ignored while
        // device.protocol is non-null.
        if (device.protocol != null) {
            return;
        }
        if ("BDP-1600".equals(deviceInfo.getModel())) {
            device.protocol = new UbxReceiver(deviceInfo);
        }
        if ("BDP-2620".equals(deviceInfo.getModel())) {
            device.protocol = new MxtReceiver(deviceInfo);
            // An NTRIP account set before the protocol existed is attached here; setNtripAccount
            // handles the reverse order.
            if (device.ntripAccount != null) {
                device.protocol.attachSession(device.ntripAccount);
            }
        }
        // A model that matches neither string leaves protocol null, so later location and message
        // callbacks skip all protocol work.
        if (device.protocol != null) {
            ((BaseReceiver) device.protocol).errorListener = device.locationListener;
        }
    }

    @Override
    public void onLocationChanged(WLocation wLocation) {
        LocationListener locationListener = device.locationListener;
        if (locationListener != null) {
            locationListener.onLocationChanged(wLocation);
        }
        // A diffAge of 0 or above 20 counts as having no usable corrections.
        if (wLocation.diffAge > 20 || wLocation.diffAge == 0) {
            //时间差
            long time = System.currentTimeMillis();
            /*超过20秒未收到有效差分数据时重新启动差分会话*/
            if (time - lastSessionRestart > 20000) {
                // Restarts are throttled to one per 20 s. With a stale fix every second and a
                // restart at t=0, the next call to startSession happens only at the first fix
                // after t=20 s.
                lastSessionRestart = time;
                if (device.protocol != null) {
                    ((BaseReceiver) device.protocol).startSession();
                }
            }
        }
    }

    @Override
    public void onMessageReceiver(DeviceMessage deviceMessage) {
        if (device.protocol == null) {
            return;
        }
        // Messages of type 219 are dropped before protocol dispatch.
        if(deviceMessage.getType() == 219){
            return;
        }
        BaseReceiver protocol = (BaseReceiver) device.protocol;
        switch (protocol.deviceType) {
            case 0:
            case 2:
            case 3:
            case 4:
                // GGA is forwarded only after GgaSubscriber has stored an emitter and the sample
                // subscription exists. Of the type-1 text, only sentences starting with $GNGGA or
                // $GPGGA are emitted; all other text is ignored.
                if (protocol.emitter != null && protocol.sampleDisposable != null) {
                    int type = deviceMessage.getType();
                    if (type == 1) {
                        String message = new String(deviceMessage.getMessage());
                        if (!TextUtils.isEmpty(message)) {
                            if (protocol.emitter != null) {
                                if (message.startsWith("$GNGGA") || message.startsWith("$GPGGA")) {
                                    Log.i("TAG", "handleMessage: " + message);
                                    protocol.emitter.onNext(message);
                                }

                            }
                        }
                    }
                }
                break;
            case 1://千寻
                // For deviceType 1, only type-0 messages are injected as source data; other types
                // are ignored.
                if (deviceMessage.getType() == 0)
                    QXJni.injectSourceData(deviceMessage.getMessage());
                break;
        }
    }

    @Override
    public void onSatelliteListener(Satellite[] satellites) {
        SatelliteListener satelliteListener = device.satelliteListener;
        if (satelliteListener != null) {
            satelliteListener.onSatelliteListener(satellites);
        }
    }

    @Override
    public void onError(int code, String msg) {

    }
}
