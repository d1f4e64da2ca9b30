package command;

import static com.ixveren.myav.MyAV.deviceInfo;

import android.content.Context;

import androidx.activity.ComponentActivity;

import reply.ResponseBuffer;

/** Puts a device's values in place of the tokens in a header, url or payload segment. */
class TokenResolver {

    /**
     * Replaces &lt;controlip&gt; (deviceInfo column 3), &lt;authcookie&gt; (column 38) and
     * &lt;token&gt; (the latest text the device received). A token with no value yet stays.
     */
    String resolve(ComponentActivity activity, Context context, int deviceIndex, int port, int commandIndex,
                   String text, boolean flag, boolean headerOrUrl, int connectNum) {
        if (text == null) return null;
        String controlIp = deviceInfo[deviceIndex][3];
        if (controlIp != null) text = text.replace("<controlip>", controlIp);
        String cookie = deviceInfo[deviceIndex][38];
        if (cookie != null) text = text.replace("<authcookie>", cookie);
        String token = ResponseBuffer.latest[deviceIndex];
        if (token != null) text = text.replace("<token>", token);
        return text;
    }
}
