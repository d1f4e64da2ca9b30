package command;

import android.content.Context;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import reply.ResponseBuffer;

/** Sends a UDP command to a MICROSOFT console's port 5050 and waits briefly for its answer. */
class XboxDiscovery {

    /** Set once the console has answered; CommandThread then skips later power-on runs. */
    static volatile boolean stopRequested;

    void send(ComponentActivity activity, Context context, byte[] bytes, int commandIndex, int deviceIndex,
              InetAddress deviceIP, int segmentIndex) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, deviceIP, 5050));
            socket.setSoTimeout(1000);
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            socket.receive(answer);
            StringBuilder buffer = ResponseBuffer.buffers[deviceIndex];
            if (buffer != null) buffer.append(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.ISO_8859_1));
            stopRequested = true;
        } catch (SocketTimeoutException e) {
            System.out.println("xbox=== no answer");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
