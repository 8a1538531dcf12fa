/*
 * Runs one NTRIP client session for a NtripConnection on its own thread. It opens a socket unless
 * one is already connected, and sends a GET request with Basic authorization when credentials
 * exist. It then loops while connection.connected is true: each pass writes at most one queued GGA
 * sentence and reads with a 1 s timeout, so GGA keeps flowing even while the caster is silent.
 * Status replies 401 and 200 are handled here, and all other data goes to the connection's
 * dataListener. Other code feeds the session through pendingGga and stops it by clearing
 * connected.
 */
package app.firmware;

import android.text.TextUtils;
import android.util.Log;

import com.lanlanix.device.listener.NtripDataListener;
import com.lanlanix.device.listener.OnErrorListener;
import com.lanlanix.device.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Ntrip协议客户端  用于处理和Ntrip差分服务器进行通讯的Socket
 */
public class NtripClientThread extends Thread {

    public final NtripConnection connection;

    public NtripClientThread(NtripConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        super.run();
        // 如果socket为null或者没有连接
        if (connection.socket == null || !connection.socket.isConnected()) {
            try {
                // 尝试建立socket连接
                connection.socket = new Socket(connection.host, connection.port);
                // 设置超时时长: 无数据时读取至多等待1秒, 再发送待发送的GGA
                connection.socket.setSoTimeout(1000);
                // 如果没有连接则返回
                if (!connection.socket.isConnected()) return;
                // 获取输出. 输入流
                OutputStream outputStream = connection.socket.getOutputStream();
                InputStream inputStream = connection.socket.getInputStream();
                // If either stream is missing, the thread ends without setting connected.
                if (outputStream == null || inputStream == null) return;
                // 判断有无差分账号,
                if (!TextUtils.isEmpty(connection.authorization)) {
                    // 组装差分请求内容
                    StringBuilder builder = new StringBuilder();
                    // The mount point and the precomputed credential are inserted as they are; the
                    // header block ends with a blank line.
                    builder.append("GET /").append(connection.mountPoint).append(" HTTP/1.0\r\n")
                            .append("User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n")
                            .append("Accept: */*\r\n")
                            .append("Connection: close\r\n")
                            .append("Authorization: Basic ")
                            .append(connection.authorization)
                            .append("\r\n\r\n");
                    String request = builder.toString();
                    outputStream.write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                }
                // 设置连接成功
                connection.connected = true;
                // 清空待发送的GGA数据
                connection.pendingGga.clear();
                // Replies larger than 4096 bytes arrive over several reads, and each chunk is
                // handled on its own.
                byte[] buffer = new byte[4096];
                // 死循环检测差分数据和GGA
                while (connection.connected) {
                    int read;
                    // 发送待发送的GGA数据, 直到socket有数据可读或被对方关闭
                    do {
                        // Only one GGA sentence is sent per read attempt. With a silent caster and
                        // three queued sentences, they go out over about three 1 s timeouts.
                        if (connection.pendingGga.size() > 0) {
                            String pendingGga = connection.pendingGga.remove(0);
                            outputStream.write((pendingGga + "\r\n").getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();
                            Log.i("Ntrip_Socket", "Write_GGA: " + pendingGga);
                        }
                        //获取socket返回的数据  差分源数据
                        try {
                            // Returns the number of bytes read, or -1 when the peer has closed the
                            // stream.
                            read = inputStream.read(buffer, 0, buffer.length);
                        } catch (SocketTimeoutException e) {
                            // A timeout is mapped to 0 so that the do-while repeats and the next
                            // pending GGA gets its chance.
                            read = 0;
                        }
                    } while (read == 0);
                    if (read != -1) {
                        // Copies exactly the bytes read; for example, a read of 512 bytes gives
                        // the listener a 512-byte array.
                        byte[] data = Arrays.copyOf(buffer, read);
                        // The chunk is decoded with the platform default charset only for the
                        // status-line checks below.
                        String reply = new String(data);
                        // 只看应答状态行的状态码, 如 "ICY 200 OK", "HTTP/1.0 401 Unauthorized"
                        if (reply.startsWith(" 401", reply.indexOf(' '))) {
                            //账号密码错误
                            connection.connected = false;
                            // Error 3101 is reported, and because connected is now false, the
                            // continue below ends the loop.
                            OnErrorListener listener = connection.errorListener;
                            if (listener != null) {
                                listener.onError(3101, "差分账号或者密码错误");
                            }
                            continue;
                        }
                        // For "ICY 200 OK", the first space is at index 3, and " 200" matches
                        // there. With no space in the reply, indexOf returns -1, startsWith with a
                        // negative offset is false, and the chunk is treated as data.
                        if (reply.startsWith(" 200", reply.indexOf(' '))) {
                            LogUtil.i("差分账号登录成功");
                            // The successful login reply is consumed and not forwarded to the data
                            // listener.
                            continue;
                        }
                        NtripDataListener dataListener = connection.dataListener;
                        if (dataListener != null) {
                            dataListener.onDataReceive(data);
                        }
                    } else {
                        // The peer closed the stream, so the loop ends.
                        connection.connected = false;
                    }
                }
            } catch (IOException e) {
                // Any IOException from connecting, writing or reading ends run. The socket is not
                // closed here; NtripConnection.close does that.
                LogUtil.i(e.getMessage());
                e.printStackTrace();
            }
        }

    }
}
