package com.dorrobex.console;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Android's part for the tests and the start under Robolectric: the package installer's nativeLibraryDir,
// the service handed the intents the app sends, the main looper run while the service works; and the
// Hysteria2 server stand-in.
final class App {
    private App() {}

    static void installCore(File dir) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
    }

    /** A server of the shipped settings file. */
    static JSONObject server(int i) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("src/main/assets/servers.json")), UTF_8);
        return new JSONObject(json).getJSONArray("servers").getJSONObject(i);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Hands ProxyService an intent the app sent, as Android does: to the running service, else to a new one. */
    static ServiceController<ProxyService> handOn(ServiceController<ProxyService> service, Intent intent) {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        if (service == null) service = Robolectric.buildService(ProxyService.class, intent).create();
        return service.withIntent(intent).startCommand(0, 1);
    }

    /** The Hysteria2 server stand-in on 127.0.0.1:port; the requests it records land in hops. */
    static Process hy2(int port, List<String> hops) throws Exception {
        Process p = new ProcessBuilder("stubs/hy2-server", String.valueOf(port)).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8));
        out.readLine();   // listening
        new Thread(() -> out.lines().forEach(hops::add)).start();
        return p;
    }

    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + ProxyState.status + ", " + ProxyState.error);
            Thread.sleep(50);
        }
    }
}
