/*
 * Lets a module protocol attach a correction session and set its output period.
 */
package app.firmware;

/**
 * 模块协议 差分会话与输出频率
 */
public interface Receiver {

    void attachSession(NtripConnection connection);

    void setRate(int ms);
}
