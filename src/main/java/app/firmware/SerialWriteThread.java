/*
 * The single consumer of the device's output queue. While device.running is true, it takes each
 * byte array, writes it to the current USB port with a 3 s timeout, and pauses 50 ms before the
 * next one.
 */
package app.firmware;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * 串口数据写出线程 处理写出队列
 */
public class SerialWriteThread extends Thread {

    public final GnssDevice device;

    /**
     * Building the thread sets running to true, so DeviceDataListener starts queueing output even
     * before start() is called.
     */
    public SerialWriteThread(GnssDevice device) {
        this.device = device;
        //线程状态标志符
        device.running = true;
    }

    @Override
    public void run() {
        super.run();
        while (device.running) {
            byte[] data;
            //阻塞获取第一个数据
            try {
                // take blocks until an item arrives; an interrupt is only printed, and the loop
                // then re-checks running.
                data = device.outputQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            //判空保护
            if (data == null) continue;
            // The port is looked up again for each item. When any link in the chain is null, the
            // item is dropped without being written.
            UsbConnectionHolder connectionHolder = this.device.holder;
            UsbSerialListener serial;
            UsbSerialPort port;
            //写出串口
            if (connectionHolder != null && (serial = connectionHolder.serial) != null && (port = serial.port) != null) {
                try {
                    port.write(data, 3000);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i("TAG", "update_Write: " + device.outputQueue.size());
            //每次写出后等待50ms
            try {
                // The 50 ms pause limits output to about 20 writes per second, however full the
                // queue is.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
