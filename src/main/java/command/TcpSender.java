package command;

import static com.ixveren.myav.MyAV.deviceInfo;
import static com.ixveren.myav.MyAV.sockets;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.net.Socket;

/** Writes to the device's TCP socket in slot deviceIndex + connectNum*20, which stays open. */
class TcpSender {

    /** An empty or closed slot is opened to the device's control IP at the port that url holds. */
    void send(ComponentActivity activity, Context context, byte[] bytes, String url, int deviceIndex, int connectNum) {
        int slot = deviceIndex + connectNum * 20;
        try {
            if (sockets[slot] == null || sockets[slot].isClosed()) {
                sockets[slot] = new Socket(deviceInfo[deviceIndex][3], Integer.parseInt(url));
            }
            sockets[slot].getOutputStream().write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
