package com.dorrobex.console;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

// آدرس گوشی در شبکه محلی، که کنسولِ روی همان وای‌فای یا هات‌اسپات به‌عنوان پراکسی وارد می‌کند.
public final class Net {
    private Net() {}

    /** IPv4 خصوصی یک رابط روشن (نه loopback)؛ اول وای‌فای و هات‌اسپات (wlan، ap، swlan). در نبود آن null. */
    public static String bestAddress() {
        String other = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName();
                boolean wifi = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan");
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    if (wifi) return a.getHostAddress();
                    if (other == null) other = a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return other;
    }
}
