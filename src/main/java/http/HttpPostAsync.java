/*
 * Sends GET and POST requests through one shared request method, which runs each request on a new
 * thread and returns at once. The caller never sees the result: a failure is printed, and a reply
 * body reaches the device's ResponseBuffer only when giveReply is set and the device has a buffer.
 */
package http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import reply.ResponseBuffer;

/** Sends an HTTP-POST command on a thread of its own. */
public class HttpPostAsync {

    public void send(String url, byte[] body, int deviceIndex, Map<String, List<String>> headers, int timeoutMillis,
                     boolean giveReply) {
        request("POST", url, body, deviceIndex, headers, timeoutMillis, giveReply);
    }

    /**
     * Each header is a value list [name, value]. With giveReply, the reply's body is appended to the
     * device's ResponseBuffer when it has one.
     */
    static void request(String method, String url, byte[] body, int deviceIndex, Map<String, List<String>> headers,
                        int timeoutMillis, boolean giveReply) {
        // Each call starts an unmanaged thread, and nothing waits for it.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                if (headers != null) {
                    // Map keys are ignored; only the first two entries of each value list are
                    // used.
                    for (List<String> header : headers.values()) connection.setRequestProperty(header.get(0), header.get(1));
                }
                // GET passes a null body, so only POST writes a request body.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(body);
                }
                // For a status of 400 or above, HttpURLConnection throws IOException here, so
                // nothing is appended.
                try (InputStream in = connection.getInputStream()) {
                    String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    StringBuilder buffer = ResponseBuffer.buffers[deviceIndex];
                    // The body is read in full even when giveReply is false.
                    if (giveReply && buffer != null) buffer.append(reply);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
