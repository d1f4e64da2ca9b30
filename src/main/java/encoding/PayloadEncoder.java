package encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encodes a payload as the device's deviceInfo column 1 asks. */
public class PayloadEncoder {

    /** "BASE64" gives the Base64 of the payload's UTF-8 bytes; any other encoding leaves it as it is. */
    public static String encode(String payload, String encoding) {
        if (!"BASE64".equals(encoding)) return payload;
        return Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }
}
