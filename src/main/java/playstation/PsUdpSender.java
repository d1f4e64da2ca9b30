package playstation;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.net.InetAddress;

import command.UdpSender;

/** Sends a UDP-PS command to the console's port 987. */
public class PsUdpSender {

    public void send(ComponentActivity activity, Context context, byte[] bytes, int deviceIndex, InetAddress deviceIP) {
        UdpSender.datagram(bytes, deviceIP, 987);
    }
}
