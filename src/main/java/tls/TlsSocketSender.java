package tls;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** Sends a TCPSSL command over a TLS socket that the platform's default trust accepts. */
public class TlsSocketSender {

    public void send(ComponentActivity activity, Context context, String type, byte[] bytes, int deviceIndex,
                     String ip, int port, boolean flag) {
        try (Socket socket = SSLSocketFactory.getDefault().createSocket(ip, port)) {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
