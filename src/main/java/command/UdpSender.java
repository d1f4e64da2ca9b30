package command;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Sends a UDP command as one datagram to the device at the port that its url holds. */
public class UdpSender {

    void send(ComponentActivity activity, Context context, String payloadSegment, byte[] bytes, String url,
              String type, int commandIndex, int deviceIndex, InetAddress deviceIP) {
        if (bytes == null) bytes = payloadSegment.getBytes(StandardCharsets.ISO_8859_1);
        datagram(bytes, deviceIP, Integer.parseInt(url));
    }

    /** Sends the bytes as one datagram; a failure is printed. */
    public static void datagram(byte[] bytes, InetAddress address, int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(bytes, bytes.length, address, port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
