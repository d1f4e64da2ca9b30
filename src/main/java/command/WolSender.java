package command;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Wakes a device on the LAN with a Wake-on-LAN magic packet. */
public class WolSender {

    /** Where the packet goes when no address is given. */
    public static String broadcastAddress = "255.255.255.255";

    /** Six 0xFF bytes, then the MAC ("aa:bb:..." or "aa-bb-...") sixteen times, to udpPort. */
    static void send(ComponentActivity activity, Context context, String mac, int udpPort, String address, int port) {
        String[] macBytes = mac.split("[:-]");
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = i < 6 ? (byte) 0xFF : (byte) Integer.parseInt(macBytes[(i - 6) % 6], 16);
        }
        try {
            UdpSender.datagram(packet, InetAddress.getByName(address != null ? address : broadcastAddress), udpPort);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
}
