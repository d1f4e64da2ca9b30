/*
 * Drives the command-sending thread against a local TCP server socket and checks the bytes that
 * reach it. The tests cover token substitution, waiting on a reply, cycling payload choices,
 * delays, dropped connections, answers computed from the response buffer, IR display and a connect
 * port that gives no usable connection. Each test sets up one row of the shared static tables
 * through Devices and builds the thread for that row and command index. It then calls run()
 * inline, or starts the thread when it must block. Every test uses its own row number, so state
 * one test leaves in the static tables does not feed another.
 */
package command;

import static com.ixveren.myav.MyAV.commandTable;
import static com.ixveren.myav.MyAV.deviceInfo;
import static com.ixveren.myav.MyAV.sockets;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixveren.myav.MyAV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import reply.ResponseBuffer;

@RunWith(RobolectricTestRunner.class)
public class CommandThreadTest {

    private MyAV app;

    @Before
    public void start() {
        app = Devices.start();
    }

    @Test
    public void tokensArePutInBeforeSending() throws Exception {
        try (ServerSocket server = Devices.server()) {
            String port = String.valueOf(server.getLocalPort());
            // The assertion expects Hx01 plus the value stored at deviceInfo[1][38], standing in
            // for <authcookie>, to arrive as the three bytes 1, 2, 3. The value is set after the
            // command row but before the run.
            Devices.command(1, 0, "TCP", port, "Hx01<authcookie>");
            deviceInfo[1][38] = "0203";
            Devices.thread(app, 1, 0).run();
            try (Socket device = Devices.accept(server)) {
                assertArrayEquals(new byte[] {1, 2, 3}, device.getInputStream().readNBytes(3));
            }

            // With <token> as the port and ?TRIGGER in the table, the thread must still be blocked
            // after 500 ms. Writing the server port into ResponseBuffer.latest[2] releases it, and
            // it then connects and sends T.
            Devices.command(2, 0, "TCP", "<token>", "T");
            commandTable[2][2][0] = "?TRIGGER";
            Thread run = Devices.thread(app, 2, 0);
            run.start();
            Thread.sleep(500);
            assertTrue(run.isAlive());
            ResponseBuffer.latest[2] = port;
            try (Socket device = Devices.accept(server)) {
                assertEquals('T', device.getInputStream().read());
            }
        }
    }

    @Test
    public void cyclingPayloadSendsTheNextChoiceEachRun() throws Exception {
        try (ServerSocket server = Devices.server()) {
            Devices.command(3, 0, "TCP", String.valueOf(server.getLocalPort()), "A%@B${x}$%@C");
            // Four runs over the three %@-separated choices send A, B and C, then wrap back to A.
            // A single accept reads all four bytes, so they share one connection.
            for (int i = 0; i < 4; i++) Devices.thread(app, 3, 0).run();
            try (Socket device = Devices.accept(server)) {
                assertEquals("ABCA", new String(device.getInputStream().readNBytes(4)));
            }
        }
    }

    @Test
    public void delayHoldsBackTheNextSegmentAndDropConnectionClosesTheSocket() throws Exception {
        try (ServerSocket server = Devices.server()) {
            // Segments are split on ",@"; the run is started on its own thread because the delay
            // and the close happen while the test reads.
            Devices.command(4, 0, "TCP", String.valueOf(server.getLocalPort()), "A,@<delay>300,@B,@DROPCONNECTION");
            Thread run = Devices.thread(app, 4, 0);
            run.start();
            try (Socket device = Devices.accept(server)) {
                InputStream in = device.getInputStream();
                assertEquals('A', in.read());
                long sent = System.nanoTime();
                assertEquals('B', in.read());
                // The 250 ms bound sits below the 300 in <delay>300 to leave room for timer slack.
                assertTrue(System.nanoTime() - sent >= 250_000_000L);
                assertEquals(-1, in.read());
            }
            // The -1 read shows DROPCONNECTION closed the socket; joining first ensures the thread
            // has finished before its slot is checked.
            run.join();
            assertNull(sockets[4]);
        }
    }

    @Test
    public void answersFillLaterSegmentsAndANullAnswerStopsTheRun() throws Exception {
        try (ServerSocket server = Devices.server()) {
            String port = String.valueOf(server.getLocalPort());
            ResponseBuffer.buffers[5] = new StringBuilder("volume=42;");
            // Against the buffer text volume=42;, the first command's \\d+ picks out 42, so
            // V<answer> sends V42. The second evaluates 2*(3+4)-1 to 13 and sends it. Then ¿¿mute
            // finds no match and the run stops before NOT SENT, giving V4213 in total.
            Devices.command(5, 0, "TCP", port, "¿¿\\d+,@V<answer>");
            Devices.command(5, 1, "TCP", port, "¿2*(3+4)-1,@<answer>,@¿¿mute,@NOT SENT");
            Devices.thread(app, 5, 0).run();
            Devices.thread(app, 5, 1).run();
            // Both commands share the socket kept in sockets[5]; closing it ends the stream, so
            // readAllBytes returns.
            sockets[5].close();
            try (Socket device = Devices.accept(server)) {
                assertEquals("V4213", new String(device.getInputStream().readAllBytes()));
            }
        }
    }

    @Test
    public void irSegmentShowsItsCodeInIrMode2() {
        MyAV.irMode = 2;
        Devices.command(6, 0, "IR", "0", "IR--0000 006D");
        Devices.thread(app, 6, 0).run();
        // irMode is static, so it is put back before the assertion; a failing assertion would
        // otherwise leave mode 2 in place for later tests.
        MyAV.irMode = 0;
        assertEquals("0000 006D", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectPortWithoutAPortListEndsTheRun() {
        // This command row gives no protocol or port, only the deviceInfo values set below; the
        // run must end without storing a socket for row 19.
        Devices.command(19, 0, null, null, "PWON");
        deviceInfo[19][4] = "<connectport>-0";
        deviceInfo[19][42] = "23";
        deviceInfo[19][55] = "TCP";
        Devices.thread(app, 19, 0).run();
        assertNull(sockets[19]);
    }
}
