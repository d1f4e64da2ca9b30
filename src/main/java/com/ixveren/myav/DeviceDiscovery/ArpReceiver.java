package com.ixveren.myav.DeviceDiscovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class ArpReceiver extends BroadcastReceiver{
    public static List<String> macAddresses;
    public static List<String> ipAddresses;

    // Broadcast, der IP-Adressen jeweils mit ihren Mac-Adressen zusammenführt
    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(){
            @Override
            public void run(){
                Bundle bundleArp = intent.getExtras();
                if(bundleArp == null){
                    return;
                }
                String ip = bundleArp.getString("IP");
                String mac = bundleArp.getString("MAC");

                // lege die Mac-Adresse im Array am Index des letzten IP-Oktetts ab (299 für die eigene Geräte-Mac)
                if(mac!= null && ip!=null){
                    int index = ip.equals("DEVICEMAC") ? 299 : lastOctet(ip);
                    // set() only replaces entries, so the list must already be filled; slot 299
                    // needs at least 300 entries. Unreadable addresses (-1) and indexes past the
                    // end are dropped silently.
                    if(macAddresses != null && index >= 0 && index < macAddresses.size()){
                        macAddresses.set(index, mac);
                    }
                }
            }
        }.start();
    }

    // liefert das letzte Oktett einer IPv4-Adresse oder -1, wenn die Adresse nicht lesbar ist
    private static int lastOctet(String ip){
        String[] parts = ip.split("\\.");
        if(parts.length < 4){
            return -1;
        }
        try{
            int value = Integer.parseInt(parts[3]);
            return (value >= 0 && value <= 255) ? value : -1;
        }catch(NumberFormatException e){
            return -1;
        }
    }

}
