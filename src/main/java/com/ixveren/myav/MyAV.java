/*
 * Loads the device tables from devices.properties into the shared static arrays, then builds a
 * scrolling column with one button for each non-empty command label. onCreate fixes storagePath,
 * seeds ArpReceiver.macAddresses, and must load the tables before it builds the buttons, because
 * the buttons come from commandTable row 0. Each click starts a new CommandThread for its device
 * and command index. The command classes read and write the same static tables (deviceInfo,
 * sockets, commandTable) while a run is under way.
 */
package com.ixveren.myav;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.ComponentActivity;

import com.ixveren.myav.DeviceDiscovery.ArpReceiver;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import command.CommandThread;
import command.DeviceCommand;
import reply.ResponseBuffer;

/**
 * The main screen: loads the device tables from devices.properties and shows one button per
 * command, which runs that command of its device.
 */
public class MyAV extends ComponentActivity {

    /**
     * Device indexes run from 0 to 19 in every loop here, although ResponseBuffer's arrays have 41
     * entries.
     */
    public static final int DEVICES = 20;
    public static final int COMMANDS = 100;

    /**
     * Column 3 is read as the control IP by TcpSender and TokenResolver, and column 38 as the auth
     * cookie.
     */
    public static String[][] deviceInfo = new String[DEVICES][56];
    /** [device][row][command]: row 0 payload, 2 trigger, 5 delay, 9 last choice, 10 header, 13 type, 14 url. */
    public static String[][][] commandTable = new String[DEVICES][15][COMMANDS];
    /**
     * A non-null column 15 makes loadDevices give that device a ResponseBuffer.
     */
    public static String[][] bufferConfig = new String[DEVICES][16];
    /**
     * The 80 slots are deviceIndex + n*20, as ConnectionDropper and TcpSender compute them, so
     * with 20 devices n runs from 0 to 3.
     */
    public static String[][][] socketStatus = new String[80][1][12];
    public static Socket[] sockets = new Socket[80];
    public static Map<Integer, String> portLists = new HashMap<Integer, String>();
    public static int irMode;
    public static long lastRunMillis;
    public static String storagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trailing "/" lets later code append a file name directly, as in storagePath +
        // "certs".
        storagePath = getFilesDir() + "/";
        new File(storagePath + "certs").mkdirs();
        // ArpReceiver stores a MAC by index, so the list must already hold 300 entries; the tests
        // expect index 299 for the device's own MAC.
        ArpReceiver.macAddresses = new ArrayList<String>(Collections.nCopies(300, ""));
        loadDevices(new File(storagePath + "devices.properties"));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (int d = 0; d < DEVICES; d++) {
            // One DeviceCommand is shared by all of a device's buttons, so that device's runs
            // share its type, header, url, payload and trigger fields.
            DeviceCommand device = new DeviceCommand();
            for (int c = 0; c < COMMANDS; c++) {
                String label = commandTable[d][0][c];
                if (label == null || label.isEmpty()) continue;
                Button button = new Button(this);
                button.setText(label);
                // These copies are needed because the lambda can capture only effectively final
                // values, and d and c change as the loops run.
                final int deviceIndex = d, commandIndex = c;
                // The command runs on its own thread, so its network I/O stays off the UI thread.
                button.setOnClickListener(view -> new CommandThread(device, deviceIndex, commandIndex,
                        null, null, null, this, this, view).start());
                buttons.addView(button);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        setContentView(scroll);
    }

    /** Keys: deviceInfo.D.COL, commandTable.D.ROW.CMD, bufferConfig.D.COL, portLists.PORT, irMode. */
    private static void loadDevices(File file) {
        // With no file, the static tables keep whatever they already hold.
        if (!file.exists()) return;
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            // "commandTable.0.14.1" splits into commandTable, 0, 14, 1 and sets
            // commandTable[0][14][1]; only the key is split, so a value may contain dots.
            String[] k = key.split("\\.");
            // Unknown prefixes are skipped; a key with too few parts, or an index beyond its
            // array, throws out of loadDevices.
            switch (k[0]) {
                case "deviceInfo": deviceInfo[index(k[1])][index(k[2])] = value; break;
                case "commandTable": commandTable[index(k[1])][index(k[2])][index(k[3])] = value; break;
                case "bufferConfig": bufferConfig[index(k[1])][index(k[2])] = value; break;
                case "portLists": portLists.put(index(k[1]), value); break;
                // irMode is read from the value, not from the key.
                case "irMode": irMode = index(value); break;
            }
        }
        for (int d = 0; d < DEVICES; d++) {
            // Buffers created earlier stay in place, because ResponseBuffer.buffers is static and
            // is only ever set here, never cleared.
            if (bufferConfig[d][15] != null) ResponseBuffer.buffers[d] = new StringBuilder();
        }
    }

    private static int index(String text) {
        // Surrounding spaces are allowed; any text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(text.trim());
    }

    /** The first match of the regex in the text, or null when there is none. */
    public static String firstMatch(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }
}
