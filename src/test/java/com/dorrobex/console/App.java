package com.dorrobex.console;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Android's part for the tests under Robolectric: the package installer's nativeLibraryDir, the
// started service handed the intent the screen sent, and the main looper run while the service works.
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

    /** Starts ProxyService with the intent the app last sent, as Android does. */
    static ServiceController<ProxyService> startedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
            Thread.sleep(50);
        }
    }
}
