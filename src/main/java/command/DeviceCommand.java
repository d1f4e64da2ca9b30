package command;

/** The command state that one device's runs share: CommandThread fills it before each run. */
public class DeviceCommand {

    public String type;
    public String header;
    public String url;
    public String payload;
    public String trigger;

    /** "Hx0A 1B" gives the bytes 0x0A 0x1B: hex digit pairs after "Hx", spaces passed over. */
    public byte[] decodeHex(String text) {
        String hex = text.substring(2).replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
