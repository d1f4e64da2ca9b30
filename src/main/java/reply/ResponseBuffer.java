package reply;

/**
 * What the devices answered, indexed by device. The transports append replies to a device's
 * buffer when it has one, and latest holds the last text a WebSocket received.
 */
public class ResponseBuffer {

    /** CommandThread's "?TRIGGER" wait ends when this is 1. */
    public static volatile int state;
    public static StringBuilder[] buffers = new StringBuilder[41];
    public static String[] latest = new String[41];
}
