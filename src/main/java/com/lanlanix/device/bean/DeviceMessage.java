/*
 * Holds one native-library message as a type code and its bytes; the array is kept as passed, not
 * copied.
 */
package com.lanlanix.device.bean;

/**
 * 原生库消息 type 0:模块原始数据 type 1:一条NMEA语句
 */
public class DeviceMessage {

    public int type;
    public byte[] message;

    public DeviceMessage(int type, byte[] message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public byte[] getMessage() {
        return message;
    }
}
