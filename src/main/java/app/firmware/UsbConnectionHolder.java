/*
 * A mutable box for the current UsbSerialListener, shared by GnssDevice and SerialWriteThread; a
 * null serial means there is no port to write to.
 */
package app.firmware;

/**
 * 串口连接管理持有
 */
public class UsbConnectionHolder {

    public UsbSerialListener serial;

}
