/*
 * Holds connection state in volatile static fields, written by the service and read by the
 * screens. After each change it notifies the registered listeners on the main thread. set changes
 * the status and, on IDLE, resets the session fields; setStats replaces the ping and the client
 * set.
 */
package com.dorrobex.console;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

// وضعیت سراسری سرویس، برای همگام‌سازی صفحه‌ها.
public final class ProxyState {
    private ProxyState() {}

    public enum Status { IDLE, CONNECTING, CONNECTED }

    public volatile static Status status = Status.IDLE;
    public volatile static String error = null;
    public volatile static int port = 8080;
    public volatile static int pingMs = -1;          // تأخیر تونل (میلی‌ثانیه)
    public volatile static String serverName = "";
    public volatile static long since = 0;           // زمان شروع اتصال (میلی‌ثانیه)
    /**
     * Replaced as a whole and never changed in place, so a reader always sees a complete set.
     */
    public volatile static Set<String> clients = Collections.emptySet(); // IPهای کنسول‌های متصل

    public interface Listener { void onChange(); }
    private final static Handler main = new Handler(Looper.getMainLooper());
    private final static List<Listener> listeners = new ArrayList<>();

    public static void add(Listener l) { listeners.add(l); }
    public static void remove(Listener l) { listeners.remove(l); }

    public static void set(Status s, String err) {
        status = s;
        error = err;
        // since is set only when it is 0, so repeated CONNECTED calls keep the original start
        // time.
        if (s == Status.CONNECTED && since == 0) since = System.currentTimeMillis();
        if (s == Status.IDLE) { since = 0; pingMs = -1; clients = Collections.emptySet(); }
        notifyAllListeners();
    }

    public static void setStats(int ping, Set<String> c) {
        pingMs = ping;
        // The sorted copy keeps later changes by the caller out and gives a stable order for
        // display.
        clients = new TreeSet<>(c);
        notifyAllListeners();
    }

    private static void notifyAllListeners() {
        // Iterating over a copy lets a listener remove itself inside onChange.
        main.post(() -> { for (Listener l : new ArrayList<>(listeners)) l.onChange(); });
    }
}
