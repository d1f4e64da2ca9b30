/*
 * Robolectric tests for datagram and TLS command types, each with a local socket that stands in
 * for the device or group. They check the UDP bytes and text, the fixed ports for UDP-PS (987),
 * MICROSOFT consoles (5050) and MDNS (5353), the Wake-on-LAN magic packet built from deviceInfo
 * column 31, and a TCPSSL write through the default SSLContext. Static targets such as
 * WolSender.broadcastAddress and MdnsSender.groupAddress are pointed at loopback first.
 */
package command;

import static com.ixveren.myav.MyAV.deviceInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixveren.myav.MyAV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;

import mdns.MdnsSender;
import reply.ResponseBuffer;

@RunWith(RobolectricTestRunner.class)
public class DatagramTest {

    private MyAV app;

    @Before
    public void start() {
        app = Devices.start();
    }

    @Test
    public void udpSendsTheBytesOrTheText() throws Exception {
        // Port 0 gives a free port, which the test then uses as the command's url.
        try (DatagramSocket device = Devices.udp(0)) {
            String port = String.valueOf(device.getLocalPort());
            // "Hx0102" is expected to be sent as the bytes 1, 2, and "PING" as its text.
            Devices.command(7, 0, "UDP", port, "Hx0102");
            Devices.command(7, 1, "UDP", port, "PING");
            Devices.thread(app, 7, 0).run();
            Devices.thread(app, 7, 1).run();
            assertArrayEquals(new byte[] {1, 2}, Devices.receive(device));
            assertEquals("PING", new String(Devices.receive(device)));
        }
    }

    @Test
    public void udpPsGoesToPort987() throws Exception {
        try (DatagramSocket console = Devices.udp(987)) {
            // The url "0" plays no part, because the datagram goes to port 987.
            Devices.command(8, 0, "UDP-PS", "0", "Hx0A0B");
            Devices.thread(app, 8, 0).run();
            assertArrayEquals(new byte[] {10, 11}, Devices.receive(console));
        }
    }

    @Test
    public void microsoftAnswerStopsLaterPowerOnRuns() throws Exception {
        try (DatagramSocket console = Devices.udp(5050)) {
            // The test expects a MICROSOFT device's UDP command to go to port 5050 and wait for an
            // answer.
            deviceInfo[9][0] = "MICROSOFT";
            ResponseBuffer.buffers[9] = new StringBuilder();
            Devices.command(9, 0, "UDP", "0", "Hx000102");
            Thread run = Devices.thread(app, 9, 0);
            run.start();
            DatagramPacket request = new DatagramPacket(new byte[16], 16);
            console.receive(request);
            // The answer must arrive within XboxDiscovery's 1000 ms receive timeout, or the run
            // prints "no answer" instead.
            console.send(new DatagramPacket("ON".getBytes(), 2, request.getSocketAddress()));
            run.join();
            assertTrue(XboxDiscovery.stopRequested);
            assertEquals("ON", ResponseBuffer.buffers[9].toString());

            // stopRequested is now set, so this run is expected to send nothing, and the receive
            // times out after 300 ms.
            Devices.thread(app, 9, 0).run();
            console.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, () -> Devices.receive(console));
        }
    }

    @Test
    public void wolSendsTheMagicPacketForTheDevicesMac() throws Exception {
        WolSender.broadcastAddress = "127.0.0.1";
        // The test expects the magic packet on port 7 of the loopback broadcast address.
        try (DatagramSocket device = Devices.udp(7)) {
            // The MAC uses dashes; WolSender splits on both ":" and "-".
            deviceInfo[10][31] = "00-11-22-33-44-5f";
            Devices.command(10, 0, "WOL", "0", "<wol>");
            Devices.thread(app, 10, 0).run();
            ByteArrayOutputStream magic = new ByteArrayOutputStream();
            magic.write(new byte[] {-1, -1, -1, -1, -1, -1});
            // Six 0xFF bytes, then the six MAC bytes repeated 16 times: 102 bytes in all.
            for (int i = 0; i < 16; i++) magic.write(new byte[] {0, 0x11, 0x22, 0x33, 0x44, 0x5f});
            assertArrayEquals(magic.toByteArray(), Devices.receive(device));
        }
    }

    @Test
    public void mdnsGoesToPort5353OfTheGroup() throws Exception {
        // The group address is pointed at loopback so the test socket can receive on port 5353.
        MdnsSender.groupAddress = "127.0.0.1";
        try (DatagramSocket group = Devices.udp(5353)) {
            Devices.command(11, 0, "MDNS", "0", "Hx00FF");
            Devices.thread(app, 11, 0).run();
            assertArrayEquals(new byte[] {0, -1}, Devices.receive(group));
        }
    }

    @Test
    public void tcpSslWritesOverTlsThatThePlatformTrusts() throws Exception {
        SSLContext tls = Devices.tls();
        // Setting the default makes the default socket factory use the test's TLS context, which
        // the server's certificate satisfies.
        SSLContext.setDefault(tls);
        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, Devices.LOCAL)) {
            Devices.command(12, 0, "TCPSSL", String.valueOf(server.getLocalPort()), "SECURE");
            Devices.thread(app, 12, 0).start();
            try (Socket device = Devices.accept(server)) {
                // readAllBytes returns once TlsSocketSender closes its socket after writing.
                assertEquals("SECURE", new String(device.getInputStream().readAllBytes()));
            }
        }
    }
}
