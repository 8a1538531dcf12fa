/*
 * Connects the usb-serial library's SerialInputOutputManager to the native parser. Every received
 * chunk goes to BDPJni.injectData. A run error reports code 1001 to the error listener and
 * disconnects through DeviceManager. close stops the I/O manager before closing the port.
 */
package app.firmware;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.listener.OnErrorListener;

import java.io.IOException;

/**
 * 串口监听类 用于处理串口数据
 */
public class UsbSerialListener implements SerialInputOutputManager.Listener {

    public UsbSerialPort port;
    public OnErrorListener errorListener;
    public SerialInputOutputManager ioManager;

    @Override
    public void onNewData(byte[] data) {
        BDPJni.injectData(data);
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
        if (errorListener != null) {
            errorListener.onError(1001, "串口已断开");
        }
        // The disconnect runs even when no error listener is set.
        DeviceManager.disconnect();
    }

    /**
     * 关闭回收串口资源
     */
    public void close() throws IOException {
        // The manager is stopped first, so its read loop no longer uses the port when the port is
        // closed. Nulling the fields makes a second close call do nothing.
        if (ioManager != null) {
            ioManager.stop();
            ioManager = null;
        }
        if (port != null) {
            port.close();
            port = null;
        }
    }
}
