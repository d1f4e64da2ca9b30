package mdns;

import java.net.InetAddress;
import java.net.UnknownHostException;

import command.UdpSender;

/** Sends an MDNS command to the mDNS group's port 5353. */
public class MdnsSender {

    /** The mDNS group address. */
    public static String groupAddress = "224.0.0.251";

    /** The first argument and the flag are not used; CommandThread passes null and false. */
    public void send(String first, byte[] bytes, boolean flag) {
        try {
            UdpSender.datagram(bytes, InetAddress.getByName(groupAddress), 5353);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
}
