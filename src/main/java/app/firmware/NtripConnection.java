/*
 * Shared state between one NTRIP session thread and the rest of the app: the endpoint, a
 * precomputed Basic credential, the live socket and connected flag, a pendingGga list that other
 * code fills, and listeners for data and errors. close both ends the session loop and drops the
 * socket.
 */
package app.firmware;

import android.util.Base64;

import com.lanlanix.device.listener.NtripDataListener;
import com.lanlanix.device.listener.OnErrorListener;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

/**
 * Ntrip服务连接对象
 */
public class NtripConnection {

    public Socket socket;
    public boolean connected;
    public final List<String> pendingGga = new LinkedList<>();
    public final String authorization;
    public final String host;
    public final int port;
    public final String mountPoint;
    public NtripDataListener dataListener;
    public OnErrorListener errorListener;

    public NtripConnection(String host,int port, String account, String password, String mountPoint) {
        // NO_WRAP keeps the encoded "account:password" on one line so it fits in the Authorization
        // header; getBytes uses the platform default charset.
        this.authorization = Base64.encodeToString((account + ":" + password).getBytes(), Base64.NO_WRAP);
        this.host = host;
        this.port = port;
        this.mountPoint = mountPoint;
    }


    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 关闭socket --> 置空socket
        connected = false;
        // A null socket makes the next NtripClientThread.run open a fresh connection.
        socket = null;
    }
}
