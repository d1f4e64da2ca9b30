/*
 * Robolectric tests for the main screen and ArpReceiver. The first test writes a
 * devices.properties file before Devices.start creates the activity, checks that one button
 * appears per command label, and checks that a click sends the label over TCP to a local server.
 * The other tests broadcast an IP and MAC and wait until the MAC appears at the expected index of
 * ArpReceiver.macAddresses.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixveren.myav.DeviceDiscovery.ArpReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import command.Devices;

@RunWith(RobolectricTestRunner.class)
public class MyAVTest {

    @Test
    public void showsAButtonPerCommandAndAClickSendsIt() throws Exception {
        // The local server socket stands in for the device; the properties file points both
        // commands at its port.
        try (ServerSocket server = Devices.server()) {
            String port = String.valueOf(server.getLocalPort());
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "devices.properties");
            // The file must exist before the activity starts, because onCreate loads it.
            Files.write(file.toPath(), String.join("\n", "deviceInfo.0.3=127.0.0.1",
                    "commandTable.0.0.0=POWER ON", "commandTable.0.13.0=TCP", "commandTable.0.14.0=" + port,
                    "commandTable.0.0.1=POWER OFF", "commandTable.0.13.1=TCP", "commandTable.0.14.1=" + port).getBytes());

            // commandTable is static and other tests fill it, so without clearing it extra buttons
            // would appear.
            for (String[][] rows : MyAV.commandTable) for (String[] row : rows) Arrays.fill(row, null);
            MyAV app = Devices.start();
            ViewGroup content = app.findViewById(android.R.id.content);
            // The activity's content holds the ScrollView, and the ScrollView holds the button
            // column.
            ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            assertEquals(2, buttons.getChildCount());
            assertEquals("POWER ON", ((Button) buttons.getChildAt(0)).getText().toString());
            assertEquals("POWER OFF", ((Button) buttons.getChildAt(1)).getText().toString());

            // Clicking the second button is expected to send its label "POWER OFF" as the payload,
            // which is 9 bytes.
            buttons.getChildAt(1).performClick();
            try (Socket device = Devices.accept(server)) {
                assertEquals("POWER OFF", new String(device.getInputStream().readNBytes(9)));
            }
        }
    }

    @Test
    public void arpReceiverKeepsAMacAtItsAddressesLastOctet() throws Exception {
        // An IP ending in .7 is expected to put the MAC at index 7.
        receive(Devices.start(), "127.0.0.7", "00:11:22:33:44:07", 7);
    }

    @Test
    public void arpReceiverKeepsTheDevicesOwnMacAt299() throws Exception {
        receive(Devices.start(), "DEVICEMAC", "00:11:22:33:44:ff", 299);
    }

    private static void receive(Context context, String ip, String mac, int index) throws InterruptedException {
        context.sendBroadcast(new Intent(context, ArpReceiver.class).putExtra("IP", ip).putExtra("MAC", mac));
        // Idling the main looper delivers the broadcast before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        Devices.await(() -> mac.equals(ArpReceiver.macAddresses.get(index)));
    }
}
