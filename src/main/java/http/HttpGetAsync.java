package http;

import java.util.List;
import java.util.Map;

/** Sends an HTTP-GET command on a thread of its own. */
public class HttpGetAsync {

    public void send(String url, int deviceIndex, Map<String, List<String>> headers, int timeoutMillis, boolean giveReply) {
        HttpPostAsync.request("GET", url, null, deviceIndex, headers, timeoutMillis, giveReply);
    }
}
