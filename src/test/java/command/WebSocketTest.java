/*
 * Runs the command thread over WebSocket and secure WebSocket against a MockWebServer whose
 * upgrade listener plays the device. The listener records each text it receives in a queue and
 * replies to it. The app's ResponseBuffer collects what the device sends back. Tests wait on the
 * queue with a timeout and on Devices.await because the device's messages arrive asynchronously. A
 * fresh server is made before each test and closed after it, and each test uses its own row.
 */
package command;

import static com.ixveren.myav.MyAV.bufferConfig;
import static com.ixveren.myav.MyAV.commandTable;
import static com.ixveren.myav.MyAV.deviceInfo;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.ixveren.myav.MyAV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import app.websocket.WsConnector;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import reply.ResponseBuffer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    private MyAV app;
    private MockWebServer server;
    /** What the device received. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @Before
    public void start() throws Exception {
        app = Devices.start();
        server = Devices.webServer();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** The device greets on open and answers each text with "ack:" and the text. */
    private void deviceAnswers() {
        // Each enqueued response serves a single upgrade request, so every test that calls this
        // gets one device connection.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("ready");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
                webSocket.send("ack:" + text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Replying to the client's close frame with code 1000 completes the close
                // handshake started by DROPCONNECTION.
                webSocket.close(1000, null);
            }
        }));
    }

    @Test
    public void wsSendsThePayloadAndBuffersWhatTheDeviceSends() throws Exception {
        deviceAnswers();
        StringBuilder buffer = ResponseBuffer.buffers[16] = new StringBuilder();
        // The prefix RAW: is stripped, so "there" goes out as sent text. The buffer must end up
        // holding the greeting and both acks in order: readyack:helloack:there.
        Devices.command(16, 0, "WS", "ws://<controlip>:" + server.getPort() + "/", "hello,@RAW:there");
        Devices.thread(app, 16, 0).run();
        assertEquals("hello", received.poll(5, SECONDS));
        assertEquals("there", received.poll(5, SECONDS));
        Devices.await(() -> buffer.toString().equals("readyack:helloack:there"));

        // The second command goes to the same row with only DROPCONNECTION, and the test waits for
        // connectedFlags[16] to fall to false.
        Devices.command(16, 1, "WS", "ws://<controlip>:" + server.getPort() + "/", "DROPCONNECTION");
        Devices.thread(app, 16, 1).run();
        Devices.await(() -> !WsConnector.connectedFlags[16]);
    }

    @Test
    public void wssConnectsWithTheAppsCertificateAndBuffersTheReply() throws Exception {
        // Sets the process-wide default hostname verifier that HttpsURLConnection uses to OkHttp's
        // verifier.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        server.useHttps(Devices.tls().getSocketFactory(), false);
        server.requireClientAuth();
        deviceAnswers();
        bufferConfig[17][15] = "1000";
        Devices.command(17, 0, "WSS", "<cert--test--secret-->wss://127.0.0.1:" + server.getPort() + "/", "hi");
        // X-Id,@42 becomes the header X-Id: 42 on the upgrade request. With BASE64 set on the row,
        // hi goes out as aGk=, its Base64 form.
        commandTable[17][10][0] = "X-Id,@42";
        deviceInfo[17][1] = "BASE64";
        Devices.thread(app, 17, 0).run();
        assertEquals("42", server.takeRequest(5, SECONDS).getHeader("X-Id"));
        assertEquals("aGk=", received.poll(5, SECONDS));
        // latest holds only the newest reply, while buffers[17] also keeps the greeting.
        Devices.await(() -> "ack:aGk=".equals(ResponseBuffer.latest[17]));
        assertEquals("readyack:aGk=", ResponseBuffer.buffers[17].toString());
    }

    @Test
    public void wssWithoutACertificateConnectsAndAFailedSetupFreesTheSlot() throws Exception {
        deviceAnswers();
        Devices.command(18, 0, "WSS", "ws://127.0.0.1:" + server.getPort() + "/", "hi");
        commandTable[18][10][0] = "X-Id";
        // The first run, with an X-Id header that has no value, goes on its own thread and is
        // joined, so anything it throws stays in that thread instead of failing the test. Clearing
        // the header then lets a second run on the same row connect and send hi.
        Thread failed = Devices.thread(app, 18, 0);
        failed.start();
        failed.join();
        commandTable[18][10][0] = null;
        Devices.thread(app, 18, 0).run();
        assertEquals("hi", received.poll(5, SECONDS));
    }
}
