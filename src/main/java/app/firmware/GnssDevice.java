/*
 * Holds the state of one connected module: the USB connection, the protocol receiver created by
 * DeviceDataListener, the app listeners, the NTRIP account, and the queue that SerialWriteThread
 * drains. Setters store their value and also push it into whichever protocol or serial objects
 * already exist, so settings work whether they arrive before or after the protocol is created.
 * write sends bytes straight to the port, bypassing the queue, and disconnect tears everything
 * down.
 */
package app.firmware;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.lanlanix.device.Device;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 模块设备类
 * disconnect()方法
 * setNtripAccount(String host,int port,String account,String password,String mountPoint)
 * setLocationListener(LocationListener locationListener)
 * setNMEAListener(NMEAListener nmeaListener)
 * setSatelliteListener(SatelliteListener satelliteListener)
 * 获取模块信息
 * getDeviceInfo()
 * set5Hz()
 * set1Hz()
 */

public class GnssDevice implements Device {

    public UsbConnectionHolder holder;
    public Receiver protocol;
    public LocationListener locationListener;
    public SatelliteListener satelliteListener;
    public NtripConnection ntripAccount;
    public NMEAListener nmeaListener;
    public UsbSerialListener serialConnection;
    /**
     * Filled by DeviceDataListener.onOutputListener and drained by SerialWriteThread; the queue
     * has no capacity bound.
     */
    public final BlockingQueue<byte[]> outputQueue = new LinkedBlockingDeque<byte[]>();
    /**
     * Set to true by the SerialWriteThread constructor and to false by disconnect; it gates both
     * queueing and the writer loop.
     */
    public boolean running;


    public GnssDevice(UsbConnectionHolder holder) {
        this.holder = holder;
    }


    @Override
    public void disconnect() {
        // The JNI listener is removed first so no new callbacks arrive during teardown. The
        // running flag is cleared before the queue is cleared so that no new output is queued. An
        // IOException from a close call ends the teardown at that point, and the remaining steps
        // are skipped.
        try {
            /*清除JNI的监听相关*/
            BDPJni.removeListener();
            /*设备模块状态检测向线程的信号量*/
            running = false;
            /*数据输出列表*/
            outputQueue.clear();
            /*原始串口数据处理对象*/
            if (protocol != null) {
                ((BaseReceiver) protocol).release();
            }
            /*原始串口状态*/
            if (serialConnection != null) {
                serialConnection.close();
                serialConnection = null;
            }
            /*回收模块的串口资源*/
            if (this.holder != null) {
                if (holder.serial != null) {
                    holder.serial.close();
                    holder.serial = null;
                }
                // With holder null, both write and the writer thread find no port and drop their
                // data.
                holder = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNtripAccount(String host,int port, String account, String password, String mountPoint) {
        // A new connection object is built on every call. It is attached to an existing protocol
        // now; otherwise DeviceDataListener attaches it once the protocol is created.
        NtripConnection ntripAccount = new NtripConnection(host,port, account, password, mountPoint);
        if (protocol != null) {
            protocol.attachSession(ntripAccount);
        }
        this.ntripAccount = ntripAccount;
    }

    @Override
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
        // The same listener also becomes the error listener of the protocol and the serial
        // connection, so their error codes reach the app through it.
        if (protocol != null) {
            ((BaseReceiver) protocol).errorListener = locationListener;
        }
        if (serialConnection != null) {
            serialConnection.errorListener = locationListener;
        }
    }

    @Override
    public void setNMEAListener(NMEAListener nmeaListener) {
        this.nmeaListener = nmeaListener;
    }

    @Override
    public void setSatelliteListener(SatelliteListener satelliteListener) {
        this.satelliteListener = satelliteListener;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Returns null until a device-info report has created the protocol.
        return protocol == null ? null : ((BaseReceiver) protocol).deviceInfo;
    }

    @Override
    public void set5Hz() {
        if (protocol != null) {
            // The argument is the output period in ms: 1000/200 gives 5 fixes per second, while
            // set1Hz uses 1000.
            protocol.setRate(200);
        }
    }

    @Override
    public void set1Hz() {
        if (protocol != null) {
            protocol.setRate(1000);
        }
    }

    @Override
    public void write(byte[] bytes) {
        // Each link in the chain is read into a local variable, so a concurrent disconnect that
        // nulls a field cannot take effect between the null check and its use.
        UsbConnectionHolder connectionHolder = this.holder;
        if (connectionHolder == null) {
            return;
        }
        UsbSerialListener serial = connectionHolder.serial;
        if (serial == null) {
            return;
        }
        UsbSerialPort port = serial.port;
        if (port == null) {
            return;
        }
        try {
            // The write uses a 3000 ms timeout; an IOException is only printed, and the caller is
            // not told.
            port.write(bytes, 3000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
