package app.websocket;

import android.app.Activity;
import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;

import reply.ResponseBuffer;

/**
 * Opens a plain WebSocket (WS commands) in slot wsNum, 0 to 79, and keeps its state in the shared
 * static arrays, as WebSocketConnector does for WSS.
 */
public class WsConnector {

    public static Boolean[] connectedFlags = new Boolean[80];
    public static WebSocket[] sessions = new WebSocket[80];

    /** Connects before it returns; connectedFlags[wsNum] is true while the socket is open. */
    public WsConnector(Activity activity, Context context, String url, int deviceIndex, String user, int wsNum) {
        try {
            sessions[wsNum] = new WebSocketFactory().createSocket(url).addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    if (ResponseBuffer.buffers[deviceIndex] != null) {
                        ResponseBuffer.latest[deviceIndex] = text;
                        ResponseBuffer.buffers[deviceIndex].append(text);
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    connectedFlags[wsNum] = false;
                }
            }).connect();
            connectedFlags[wsNum] = true;
        } catch (IOException | WebSocketException e) {
            e.printStackTrace();
        }
    }
}
