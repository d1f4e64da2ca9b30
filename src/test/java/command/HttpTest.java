/*
 * Runs HTTP-GET, HTTP-POST, OKHTTP-GET and OKHTTP-POST commands against a MockWebServer and checks
 * the method, headers and body that arrive, and what lands in ResponseBuffer.buffers for the
 * device. Each test uses its own device index and a fresh StringBuilder because the buffers are
 * static. Headers are written as name,@value pairs joined by %@, and a leading NOREPLY entry tests
 * a request whose reply must not be buffered.
 */
package command;

import static com.ixveren.myav.MyAV.commandTable;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.ixveren.myav.MyAV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import reply.ResponseBuffer;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private MyAV app;
    private MockWebServer server;

    @Before
    public void start() throws Exception {
        app = Devices.start();
        server = Devices.webServer();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Runs command c of device d, with its header, against the server and returns the request. */
    private RecordedRequest send(int d, int c, String type, String header, String payload, String reply) throws Exception {
        // The reply is queued before the command runs, because MockWebServer answers requests in
        // the order responses were enqueued.
        server.enqueue(new MockResponse().setBody(reply));
        Devices.command(d, c, type, server.url("/cmd").toString(), payload);
        // Written after Devices.command, which leaves index 10 untouched; null sends the command
        // with no header string.
        commandTable[d][10][c] = header;
        // Calling run directly executes the command on the test's own thread.
        Devices.thread(app, d, c).run();
        // Returns null if nothing arrives within 5 s, which then fails the caller's assertions.
        return server.takeRequest(5, SECONDS);
    }

    @Test
    public void httpGetAndPostArriveAndTheirRepliesAreBuffered() throws Exception {
        // The local reference lets the lambdas below read the same builder the app appends to.
        StringBuilder buffer = ResponseBuffer.buffers[13] = new StringBuilder();
        RecordedRequest get = send(13, 0, "HTTP-GET", "X-Id,@1%@Accept,@text/plain", "GET", "got");
        assertEquals("GET", get.getMethod());
        assertEquals("1", get.getHeader("X-Id"));
        Devices.await(() -> buffer.toString().equals("got"));

        RecordedRequest post = send(13, 1, "HTTP-POST", "X-Id,@2%@Accept,@text/plain", "power=on", "posted");
        assertEquals("2", post.getHeader("X-Id"));
        assertEquals("power=on", post.getBody().readUtf8());
        // Replies accumulate: "got" followed by "posted" gives "gotposted".
        Devices.await(() -> buffer.toString().equals("gotposted"));
    }

    @Test
    public void noReplyKeepsTheReplyOutOfTheBuffer() throws Exception {
        ResponseBuffer.buffers[14] = new StringBuilder();
        assertEquals("3", send(14, 0, "HTTP-GET", "NOREPLY%@X-Id,@3", "GET", "ignored").getHeader("X-Id"));
        // Gives any late append 300 ms to show up before the buffer is checked for being empty.
        Thread.sleep(300);
        assertEquals("", ResponseBuffer.buffers[14].toString());
    }

    @Test
    public void okHttpGetAndPostAppendTheirReplies() throws Exception {
        ResponseBuffer.buffers[15] = new StringBuilder();
        RecordedRequest get = send(15, 0, "OKHTTP-GET", "X-Id,@4", "GET", "a");
        assertEquals("GET", get.getMethod());
        assertEquals("4", get.getHeader("X-Id"));
        RecordedRequest post = send(15, 1, "OKHTTP-POST", null, "volume=3", "b");
        assertEquals("volume=3", post.getBody().readUtf8());
        // Checked without waiting: reply "a", then "b", appended in order.
        assertEquals("ab", ResponseBuffer.buffers[15].toString());
    }
}
