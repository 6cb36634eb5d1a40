/*
 * Runs a foreground service that starts a bundled sing-box binary as a child process with a
 * generated JSON config: a mixed proxy inbound on the chosen port and a Hysteria2 outbound tagged
 * game. It reports progress through ProxyState. Start, stop and crash handling all run on the
 * single worker thread. start tears down any earlier run, writes the config, waits for the core's
 * local Clash API to answer, then measures tunnel delay before reporting CONNECTED. The API port
 * and secret are shared by buildConfig and every apiGet call. Once connected, a scheduler polls
 * client IPs and refreshes the ping.
 */
package com.dorrobex.console;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// سرویس فورگراند: اعلان «در حال اتصال» → اجرای sing-box (Hysteria2 → ورودی mixed) → بررسی سلامت اتصال
// → فقط پس از سلامت ProxyState: CONNECTED.
public class ProxyService extends Service {

    public static final String ACTION_START = "com.dorrobex.console.START";
    public static final String ACTION_STOP = "com.dorrobex.console.STOP";
    private static final String CHANNEL = "proxy";
    private static final int NOTIF_ID = 7;
    private static final String TAG = "game";

    /**
     * One thread keeps start, shutdown and crash handling from overlapping, since each of them
     * changes proc, sched and the locks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The running core; the exit monitor compares it by identity, so a process already replaced by
     * a newer start is not reported as a crash.
     */
    private Process proc;
    private ScheduledExecutorService sched;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private int apiPort;
    private String apiSecret;
    /**
     * Holds the last core output lines, capped at 200; it is locked on itself because the log
     * reader thread appends while lastError reads.
     */
    private final ArrayDeque<String> logs = new ArrayDeque<>();
    /**
     * shutdown sets this before destroying the core, so the exit monitor can tell a requested stop
     * from a crash; it is volatile because that monitor runs on its own thread.
     */
    private volatile boolean stopping;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled exactly like an explicit stop request, so the service never
        // restarts itself with no settings.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            worker.submit(() -> {
                shutdown();
                ProxyState.set(ProxyState.Status.IDLE, null);
                stopSelf();
            });
            return START_NOT_STICKY;
        }
        // فوری: اعلان «در حال اتصال»
        startForegroundCompat(notification("در حال اتصال..."));
        // Set on the calling thread before the work is queued, so screens show CONNECTING at once.
        ProxyState.set(ProxyState.Status.CONNECTING, null);
        worker.submit(() -> {
            try {
                start(intent);
            } catch (Exception e) {
                shutdown();
                ProxyState.set(ProxyState.Status.IDLE, e.getMessage());
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() { shutdown(); worker.shutdownNow(); super.onDestroy(); }

    private void start(Intent intent) throws Exception {
        // Clears a previous run, so starting again with new settings does not leave the old core
        // holding the proxy port.
        shutdown();
        stopping = false;
        int port = intent.getIntExtra("port", 8080);
        ProxyState.port = port;
        ProxyState.serverName = intent.getStringExtra("server_name");

        // Binds and closes a probe socket to check that the port is free, so a conflict gives a
        // readable message instead of a failure inside the core.
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("0.0.0.0", port));
        } catch (Exception e) {
            throw new Exception("پورت " + port + " توسط برنامه دیگری استفاده می‌شود؛ پورت را در تنظیمات عوض کنید");
        }

        // پورت API محلی هسته (اتصال‌های کنسول و پینگ از آن خوانده می‌شود).
        try (ServerSocket s = new ServerSocket(0)) { apiPort = s.getLocalPort(); }
        // A random 32-character hex secret; apiGet sends it as a Bearer token on every API
        // request.
        apiSecret = UUID.randomUUID().toString().replace("-", "");

        File config = new File(getFilesDir(), "config.json");
        try (FileOutputStream fw = new FileOutputStream(config)) {
            // buildConfig reads apiPort and apiSecret, so it must run after both are assigned
            // above.
            fw.write(buildConfig(intent, port).toString(2).getBytes(StandardCharsets.UTF_8));
        }

        File bin = new File(getApplicationInfo().nativeLibraryDir, "libsingbox.so");
        if (!bin.exists()) throw new Exception("هسته برنامه برای پردازنده این گوشی موجود نیست");

        ProcessBuilder pb = new ProcessBuilder(bin.getAbsolutePath(), "run", "-c",
                config.getAbsolutePath(), "-D", getFilesDir().getAbsolutePath());
        pb.redirectErrorStream(true);
        // p is a final copy for the lambdas, while proc is the field that shutdown clears and that
        // the exit monitor compares against.
        final Process p = proc = pb.start();

        // Reading output without pause keeps the child from blocking on a full pipe and feeds
        // lastError.
        new Thread(() -> readLogs(p), "singbox-log").start();

        // مانیتور: وقتی هسته غیرمنتظره بسته شد، «متصل» نمانیم
        new Thread(() -> {
            try { p.waitFor(); } catch (InterruptedException ignored) {}
            // Only an exit that was not requested and that belongs to the current process is
            // handled; the error text is captured before shutdown, and the rest is queued on the
            // worker.
            if (!stopping && p == proc) {
                String err = lastError();
                worker.submit(() -> {
                    shutdown();
                    ProxyState.set(ProxyState.Status.IDLE, "پراکسی متوقف شد" + (err != null ? ": " + err : ""));
                    stopSelf();
                });
            }
        }, "singbox-wait").start();

        boolean up = false;
        // Polls /version every 250 ms for up to 10 seconds, and each attempt may wait up to 1.5 s.
        // A core that dies in the meantime aborts at once with its last logged error.
        long giveUp = System.currentTimeMillis() + 10000L;
        while (!up && System.currentTimeMillis() < giveUp) {
            if (!p.isAlive()) {
                throw new Exception(lastError() != null ? lastError() : "هسته به‌طور غیرمنتظره بسته شد");
            }
            up = apiGet("/version", 1500) != null;
            if (!up) Thread.sleep(250L);
        }
        // Runs whether or not the core came up, so the secret never stays on disk after this
        // point.
        config.delete();   // کانفیگ شامل رمز API است؛ پس از بالا آمدن هسته پاک می‌شود.
        if (!up) throw new Exception("راه‌اندازی بیش از حد طول کشید");

        // تا حداکثر ۲ بار، هر کدام با مهلت ۶ ثانیه
        int delay = -1;
        // Probes up to twice and stops at the first success; delay returns -1 on any failure.
        for (int i = 0; i < 2 && delay < 0; i++)
            delay = delay(6000);
        // سالم نشد و میزبان مستقیم داده شده؟ یک بار دیگر با میزبان مستقیم امتحان کن.
        if (delay < 0 && intent.hasExtra("hy_direct_host")) {
            // A copy of the intent gets the direct host, port (default 8443) and obfs password.
            // Removing hy_direct_host from the copy means the recursive start cannot retry a
            // second time.
            Intent retry = new Intent(intent)
                    .putExtra("hy_host", intent.getStringExtra("hy_direct_host"))
                    .putExtra("hy_port", intent.getIntExtra("hy_direct_port", 8443))
                    .putExtra("hy_obfs", intent.getStringExtra("hy_direct_obfs"));
            retry.removeExtra("hy_direct_host");
            start(retry);
            return;
        }
        if (delay < 0) throw new Exception("اتصال به سرور برقرار نشد (احتمالا اینترنت شما این اتصال را مسدود کرده). دوباره تلاش کنید");

        // Locks are taken only once the tunnel answers, so a failed start holds none.
        acquireLocks();
        int realPing = pingThroughTunnel();   // واقعی: از تونل عبور می‌کند
        // Example: if all three DNS probes fail, realPing is -1 and the earlier delay result, say
        // 180 ms, is shown instead.
        ProxyState.pingMs = realPing > 0 ? realPing : delay;
        ProxyState.set(ProxyState.Status.CONNECTED, null);
        updateNotification();

        // A fresh scheduler per run, because shutdown stops and discards the previous one.
        sched = Executors.newSingleThreadScheduledExecutor();
        sched.scheduleWithFixedDelay(this::pollClients, 2L, 4L, TimeUnit.SECONDS);
        // The ping refresh passes the current client set back in, so it keeps the clients that
        // pollClients found.
        sched.scheduleWithFixedDelay(() -> ProxyState.setStats(pingThroughTunnel(), ProxyState.clients),
                15L, 15L, TimeUnit.SECONDS);
    }

    /** پینگ واقعی از داخل تونل: کمترین زمان سه کوئری DNS برای دامنه .invalid که از outbound تونل می‌گذرد. */
    private int pingThroughTunnel() {
        int best = -1;
        for (int i = 0; i < 3; i++) {
            long t0 = System.nanoTime();
            // Time plus index makes every name unique, so no cached answer is returned.
            // buildConfig sends .invalid names to the tunnel DNS server, so the time includes a
            // trip through the tunnel.
            String r = apiGet("/dns/query?name=nb" + System.currentTimeMillis() + i + ".invalid&type=A", 4000);
            int ms = (int) ((System.nanoTime() - t0) / 1_000_000);
            // Only successful replies count; if all three fail, best stays -1.
            if (r != null && (best < 0 || ms < best)) best = ms;
        }
        return best;
    }

    private JSONObject buildConfig(Intent intent, int port) throws Exception {
        // دامنه‌های بازی: بسته به انتخاب کاربر از تونل یا مستقیم.
        JSONArray gameDomains = new JSONArray();
        JSONArray directDomains = new JSONArray();
        for (String d : AppConfig.PSN_DOMAINS)
            (intent.getBooleanExtra("psn", true) ? gameDomains : directDomains).put(d);
        for (String d : AppConfig.NINTENDO_DOMAINS)
            (intent.getBooleanExtra("nintendo", true) ? gameDomains : directDomains).put(d);
        // others: بقیه ترافیک از تونل برود (روشن) یا مستقیم (خاموش).
        boolean others = intent.getBooleanExtra("others", true);
        // دامنه‌هایی که همیشه مستقیم می‌روند.
        JSONArray alwaysDirect = new JSONArray();
        for (String n : AppConfig.DIRECT_DOMAINS) alwaysDirect.put(n);
        JSONObject outDirect = new JSONObject().put("type", "direct").put("tag", "direct");
        // فقط اتصال از آی‌پی‌های خصوصی/لوکال پذیرفته می‌شود؛ بقیه رد.
        JSONArray privateNets = new JSONArray()
                .put("10.0.0.0/8").put("172.16.0.0/12").put("192.168.0.0/16")
                .put("127.0.0.0/8").put("100.64.0.0/10").put("169.254.0.0/16");

        // outbound تونل Hysteria2 با tag «game».
        JSONObject out = new JSONObject()
                .put("type", "hysteria2").put("tag", "game")
                .put("server", intent.getStringExtra("hy_host"))
                .put("server_port", intent.getIntExtra("hy_port", 8443))
                .put("password", intent.getStringExtra("hy_password"))
                .put("obfs", new JSONObject().put("type", "salamander").put("password", intent.getStringExtra("hy_obfs")))
                .put("tls", new JSONObject().put("enabled", true).put("insecure", true)
                        .put("server_name", "www.bing.com")
                        .put("alpn", new JSONArray().put("h3")));

        JSONArray rules = new JSONArray();
        // Rules are checked in order: connections from outside the private ranges are rejected
        // first, then the always-direct suffixes, then the user's direct and game lists.
        rules.put(new JSONObject().put("source_ip_cidr", privateNets).put("invert", true).put("action", "reject"));
        rules.put(new JSONObject().put("domain_suffix", alwaysDirect).put("action", "route").put("outbound", "direct"));
        // Empty lists are left out so that no rule carries an empty domain_suffix.
        if (directDomains.length() > 0)
            rules.put(new JSONObject().put("domain_suffix", directDomains).put("action", "route").put("outbound", "direct"));
        if (gameDomains.length() > 0)
            rules.put(new JSONObject().put("domain_suffix", gameDomains).put("action", "route").put("outbound", "game"));

        // DNS مستقیم: اولین سرور انتخابی کاربر، وگرنه 1.1.1.1.
        String[] dnsServers = intent.getStringArrayExtra("dns");
        // Only the first user DNS server is used; a null or empty array falls back.
        String directDns = dnsServers != null && dnsServers.length > 0 ? dnsServers[0] : "1.1.1.1";
        // کوئری‌های .invalid (پروب پینگ) از داخل تونل حل می‌شوند.
        JSONObject dns = new JSONObject()
                .put("servers", new JSONArray()
                        .put(new JSONObject().put("type", "udp").put("tag", "dns-direct").put("server", directDns))
                        .put(new JSONObject().put("type", "udp").put("tag", "dns-tunnel").put("server", "1.1.1.1")
                                .put("detour", "game")))
                .put("rules", new JSONArray()
                        .put(new JSONObject().put("domain_suffix", new JSONArray().put("invalid"))
                                .put("action", "route").put("server", "dns-tunnel")))
                .put("final", "dns-direct")
                .put("strategy", "ipv4_only");

        // The final route is the tunnel when others is on, otherwise direct. The Clash API listens
        // only on loopback, on the port and secret chosen in start.
        return new JSONObject()
                .put("log", new JSONObject().put("level", "warn"))
                .put("dns", dns)
                .put("inbounds", new JSONArray().put(new JSONObject()
                        .put("type", "mixed").put("tag", "proxy")
                        .put("listen", "0.0.0.0").put("listen_port", port)))
                .put("outbounds", new JSONArray().put(out).put(outDirect))
                .put("route", new JSONObject()
                        .put("rules", rules)
                        .put("final", others ? "game" : "direct")
                        .put("default_domain_resolver", "dns-direct"))
                .put("experimental", new JSONObject().put("clash_api",
                        new JSONObject().put("external_controller", "127.0.0.1:" + apiPort)
                                .put("secret", apiSecret)));
    }

    /** هر چند ثانیه اتصال‌های فعال را می‌خواند و IP کنسول‌های متصل را به‌روز می‌کند. */
    private void pollClients() {
        try {
            String resp = apiGet("/connections", 2000);
            // Returns without changes when the API fails. Exceptions are swallowed because one
            // that escaped would stop the scheduler from running this task again.
            if (resp == null) return;
            JSONArray conns = new JSONObject(resp).optJSONArray("connections");
            Set<String> ips = new HashSet<>();
            if (conns != null) {
                for (int i = 0; i < conns.length(); i++) {
                    JSONObject md = conns.getJSONObject(i).optJSONObject("metadata");
                    String ip = md == null ? "" : md.optString("sourceIP", "");
                    // Loopback sources, such as this app's own API and DNS probes, are not counted
                    // as consoles.
                    if (!ip.isEmpty() && !ip.startsWith("127.")) ips.add(ip);
                }
            }
            // Set.equals compares contents, so the notification is rebuilt only when the set of
            // IPs really changes.
            if (!ips.equals(ProxyState.clients)) { ProxyState.setStats(ProxyState.pingMs, ips); updateNotification(); }
        } catch (Exception ignored) {}
    }

    /** تأخیر outbound تونل را با API کلش می‌سنجد؛ در خطا -1. */
    private int delay(int timeoutMs) {
        try {
            // The core fetches the URL through the game outbound and reports the time taken.
            String q = "timeout=" + timeoutMs + "&url=" + URLEncoder.encode("http://cp.cloudflare.com/generate_204", "UTF-8");
            // The HTTP timeout is one second longer than the probe timeout, so the core's own
            // timeout reply can still arrive.
            String r = apiGet("/proxies/game/delay?" + q, timeoutMs + 1000);
            if (r == null) return -1;
            int d = new JSONObject(r).optInt("delay", -1);
            // A missing or zero delay is treated as failure.
            return d > 0 ? d : -1;
        } catch (Exception e) { return -1; }
    }

    private String apiGet(String path, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + apiPort + path).openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            c.setRequestProperty("Authorization", "Bearer " + apiSecret);
            // A non-200 reply, a timeout or any exception returns null, which every caller treats
            // as failure. Lines are joined without separators, which is enough for JSON.
            if (c.getResponseCode() != 200) return null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder(); String l;
                while ((l = r.readLine()) != null) sb.append(l);
                return sb.toString();
            }
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    private void readLogs(Process p) {
        // خروجی هسته بدون کدهای رنگ ANSI نگه داشته می‌شود (حداکثر ۲۰۰ خط آخر).
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) synchronized (logs) {
                // Removes terminal color sequences such as ESC[31m so that the error text shown to
                // users is plain.
                logs.addLast(l.replaceAll("\u001b\\[[0-9;]*m", ""));
                if (logs.size() > 200) logs.removeFirst();
            }
        } catch (Exception ignored) {}
    }

    private String lastError() {
        synchronized (logs) {
            String last = null;
            // Keeps the latest matching line, not the first.
            for (String l : logs) if (l.contains("FATAL") || l.contains("ERROR")) last = l;
            if (last == null) return null;
            // Both markers are five letters, so +5 skips whichever is present. Example:
            // "FATAL[0000] bind failed" gives max(0, -1) + 5 = 5, so the result is "[0000] bind
            // failed".
            return last.substring(Math.max(last.indexOf("FATAL"), last.indexOf("ERROR")) + 5).trim();
        }
    }

    private void shutdown() {
        stopping = true;
        // shutdownNow interrupts a running poll so it stops with the tunnel.
        if (sched != null) { sched.shutdownNow(); sched = null; }
        if (proc != null) {   // تا بسته شدن هسته صبر کن تا پورتش برای اجرای بعدی آزاد شود
            proc.destroy();
            // The wait is capped at three seconds so stopping cannot hang the worker.
            try { proc.waitFor(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            proc = null;
        }
        // Also covers failures that exit start before its own delete.
        new File(getFilesDir(), "config.json").delete();   // شامل رمز API است
        releaseLocks();
    }

    private void acquireLocks() {
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorrobex:proxy");
        wakeLock.acquire();
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dorrobex:proxy");
        wifiLock.acquire();
    }

    private void releaseLocks() {
        // The isHeld checks make repeated calls do nothing, which matters because shutdown runs
        // before every start.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wakeLock = null; wifiLock = null;
    }

    private void startForegroundCompat(Notification notification) {
        // From API 34, startForeground must name a service type.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(NOTIF_ID, notification);
    }

    private void updateNotification() {
        String ip = Net.bestAddress();
        // A missing local address shows a dash; the client count is added only when consoles are
        // connected.
        String text = "پراکسی: " + (ip == null ? "—" : ip) + " : " + ProxyState.port
                + (ProxyState.clients.isEmpty() ? "" : "  •  " + ProxyState.clients.size() + " کنسول وصل");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, notification(text));
    }

    private Notification notification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on the first notification and reused after that.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "اتصال کنسول", NotificationManager.IMPORTANCE_LOW));
        // Request codes 0 and 1 keep the open and stop PendingIntents apart.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, ProxyService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_bolt)
                .setContentTitle("DorroBex فعال است")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_stat_bolt), "قطع اتصال", stop).build())
                .build();
    }
}
