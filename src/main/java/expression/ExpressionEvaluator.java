/*
 * Evaluates a command's "¿" arithmetic by recursive descent: sum handles + and -, product handles
 * * and /, and factor handles unary minus, parentheses and digits. The three methods share text
 * and pos, so one instance must not evaluate two segments at once. evaluateText instead matches a
 * regex against the device's ResponseBuffer.
 */
package expression;

import android.app.Activity;
import android.content.Context;

import com.ixveren.myav.MyAV;

import reply.ResponseBuffer;

/** Answers a command's "¿" segments; a null answer stops the command's run. */
public class ExpressionEvaluator {

    private String text;
    private int pos;

    /** The first match of the regex in what the device's ResponseBuffer holds. */
    public String evaluateText(String regex, int deviceIndex) {
        StringBuilder buffer = ResponseBuffer.buffers[deviceIndex];
        return buffer == null ? null : MyAV.firstMatch(regex, buffer.toString());
    }

    /** The value of an integer expression with + - * / and parentheses, or null when unreadable. */
    public String evaluate(Activity activity, Context context, String segment, int deviceIndex) {
        // "¿2*(3+4)-1" becomes "2*(3+4)-1", which evaluates to 13.
        text = segment.replace("¿", "").replace(" ", "");
        pos = 0;
        try {
            long value = sum();
            // Unread characters left over, as in "2x", give null.
            return pos == text.length() ? String.valueOf(value) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private long sum() {
        long value = product();
        // The loop makes evaluation left-associative: 8-3-2 gives 3. Long overflow wraps without
        // an error.
        while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            value = text.charAt(pos++) == '+' ? value + product() : value - product();
        }
        return value;
    }

    private long product() {
        long value = factor();
        while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
            // Division truncates toward zero: 7/2 gives 3, and -7/2 gives -3.
            value = text.charAt(pos++) == '*' ? value * factor() : value / factor();
        }
        return value;
    }

    private long factor() {
        char c = text.charAt(pos);
        // Unary minus recurses, so "--5" gives 5.
        if (c == '-') {
            pos++;
            return -factor();
        }
        if (c == '(') {
            pos++;
            long value = sum();
            if (text.charAt(pos++) != ')') throw new IllegalArgumentException("')' expected");
            return value;
        }
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
        // With no digits at pos, the substring is empty and parseLong throws.
        return Long.parseLong(text.substring(start, pos));
    }
}
