package http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sends an OKHTTP command and waits for its response. */
public class HttpRequester {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Each header is a value list [name, value]; body is the POST's content. user, password and
     * contentType are not used: CommandThread passes null for them. Returns null after printing an
     * I/O failure.
     */
    public Response request(String url, Map<String, List<String>> headers, String user, String password,
                            String contentType, String body, String method) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (List<String> header : headers.values()) builder.header(header.get(0), header.get(1));
        }
        builder.method(method, body == null ? null : RequestBody.create(body, null));
        try {
            return client.newCall(builder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
