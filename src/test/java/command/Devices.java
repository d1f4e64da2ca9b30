/*
 * Helpers that start the MyAV activity under Robolectric, write one command into the app's static
 * tables, wrap it in a CommandThread, and open loopback endpoints for it to reach: TCP, UDP, a
 * mock HTTP server and a TLS context. A test first calls command, then builds the thread with
 * thread and runs it. The tables are static on MyAV, so a value written by one test is still there
 * for the next unless overwritten. Every blocking step here gives up after about 5 seconds.
 */
package command;

import static com.ixveren.myav.MyAV.commandTable;
import static com.ixveren.myav.MyAV.deviceInfo;
import static org.junit.Assert.assertTrue;

import com.ixveren.myav.MyAV;

import org.robolectric.Robolectric;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.MockWebServer;

/** Starts MyAV and runs its devices' commands as its buttons do; every device is a local server. */
public final class Devices {

    /**
     * Binding every server to the loopback address keeps them off other network interfaces.
     */
    public static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    public static MyAV start() {
        return Robolectric.buildActivity(MyAV.class).setup().get();
    }

    /** Command c of device d, which is at 127.0.0.1. */
    public static void command(int d, int c, String type, String url, String payload) {
        deviceInfo[d][3] = "127.0.0.1";
        commandTable[d][13][c] = type;
        commandTable[d][14][c] = url;
        commandTable[d][0][c] = payload;
    }

    public static CommandThread thread(MyAV app, int d, int c) {
        // The app instance fills two parameter positions, and each call gets a fresh
        // DeviceCommand.
        return new CommandThread(new DeviceCommand(), d, c, null, null, null, app, app, null);
    }

    public static ServerSocket server() throws IOException {
        // Port 0 lets the system pick a free port, read back with getLocalPort, and 5 is the
        // accept backlog.
        return new ServerSocket(0, 5, LOCAL);
    }

    public static Socket accept(ServerSocket server) throws IOException {
        // Without this timeout a command that never connects would hang the test; accept throws
        // SocketTimeoutException after 5 s instead.
        server.setSoTimeout(5000);
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    public static DatagramSocket udp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, LOCAL);
        socket.setSoTimeout(5000);
        return socket;
    }

    public static byte[] receive(DatagramSocket socket) throws IOException {
        // A datagram longer than 1500 bytes is cut to 1500.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        socket.receive(packet);
        // Trims the array to the bytes actually received, so a 12-byte datagram yields a 12-byte
        // array.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    public static MockWebServer webServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start(LOCAL, 0);
        return server;
    }

    /** Key and trust from the test certificate, certs/test.p12, made for 127.0.0.1. */
    public static SSLContext tls() throws Exception {
        // The same store gives both keys and trust, so a client using this context accepts a
        // server that presents the store's own certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/assets/certs/test.p12")) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, for about 5 s, then asserts once more so a
        // condition that never held fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }
}
