package command;

import static com.ixveren.myav.MyAV.sockets;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.io.IOException;

import app.websocket.WebSocketConnector;
import app.websocket.WsConnector;

/** Closes the device's connection that a "DROPCONNECTION" segment names by its command type. */
class ConnectionDropper {

    /** A type ending in "-n" names slot deviceIndex + n*20, any other slot deviceIndex. */
    void drop(ComponentActivity activity, Context context, int deviceIndex, int commandIndex, String type) {
        int n = type.matches(".*-\\d+") ? Integer.parseInt(type.substring(type.lastIndexOf('-') + 1)) : 0;
        int slot = deviceIndex + n * 20;
        if (type.startsWith("TCP") && sockets[slot] != null) {
            try {
                sockets[slot].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sockets[slot] = null;
        } else if (type.startsWith("WSS") && WebSocketConnector.webSockets[slot] != null) {
            WebSocketConnector.webSockets[slot].close(1000, null);
            WebSocketConnector.openFlags[slot] = false;
        } else if (type.startsWith("WS") && WsConnector.sessions[slot] != null) {
            WsConnector.sessions[slot].disconnect();
            WsConnector.connectedFlags[slot] = false;
        }
    }
}
