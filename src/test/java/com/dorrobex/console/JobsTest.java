package com.dorrobex.console;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

// What a user does with the app, through the screen, ProxyService and stubs/libsingbox.so as the app joins them.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> hops = Collections.synchronizedList(new ArrayList<>());
    private final List<Process> processes = new ArrayList<>();
    private MainActivity screen;
    private ServiceController<ProxyService> service;
    private int port;

    @Before public void launch() throws Exception {
        App.installCore(new File("stubs"));
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        port = App.freePort();
    }

    @After public void stop() {
        if (service != null) service.destroy();
        processes.forEach(Process::destroy);
        ProxyState.set(ProxyState.Status.IDLE, null);
    }

    private void hy2(int server, String portKey) throws Exception {
        processes.add(App.hy2(App.server(server).getInt(portKey), hops));
    }

    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    private void tapPower() {
        screen.findViewById(R.id.powerBtn).performClick();
        service = App.handOn(service, shadowOf(app).getNextStartedService());
    }

    private void connect(int server, boolean psn, boolean others, ProxyState.Status ends) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.serverList)).getChildAt(server).performClick();
        ((TextView) screen.findViewById(R.id.portInput)).setText(String.valueOf(port));
        ((CompoundButton) screen.findViewById(R.id.psnSwitch)).setChecked(psn);
        ((CompoundButton) screen.findViewById(R.id.othersSwitch)).setChecked(others);
        tapPower();
        App.waitFor(() -> ProxyState.status == ends, 30000);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    private Stream<ProcessHandle> core() {
        return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("libsingbox"));
    }

    /** A CONNECT to host through the proxy; true when the server stand-in got it. */
    private boolean tunnelled(String host) throws Exception {
        hops.clear();
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("CONNECT " + host + ":443 HTTP/1.1\r\n\r\n").getBytes(UTF_8));
            new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
        }
        Thread.sleep(200);
        return hops.contains("CONNECT " + host + ":443 HTTP/1.1");
    }

    @Test public void connect() throws Exception {
        hy2(0, "port");
        connect(0, true, true, ProxyState.Status.CONNECTED);
        String ip = Net.bestAddress() == null ? "—" : Net.bestAddress();
        assertEquals("متصل", text(R.id.statusTitle));
        assertTrue(text(R.id.serverValue).endsWith(App.server(0).getString("name")));
        assertTrue(ProxyState.pingMs >= 1 && text(R.id.pingValue).endsWith(ProxyState.pingMs + " ms"));
        assertTrue(text(R.id.proxyIp).endsWith(ip));
        assertTrue(text(R.id.proxyPort).endsWith(String.valueOf(port)));
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).contains(ip + " : " + port));
    }

    @Test public void routeChoice() throws Exception {
        hy2(0, "port");
        connect(0, true, false, ProxyState.Status.CONNECTED);
        assertTrue(tunnelled("np.playstation.net"));
        assertFalse(tunnelled("other.invalid"));
        tapPower();
        App.waitFor(() -> ProxyState.status == ProxyState.Status.IDLE, 10000);
        connect(0, false, true, ProxyState.Status.CONNECTED);
        assertFalse(tunnelled("np.playstation.net"));
        assertTrue(tunnelled("other.invalid"));
        assertFalse(tunnelled("gs2.ww.prod.dl.playstation.net"));   // AppConfig.DIRECT_DOMAINS
    }

    @Test public void fallbackToDirectHost() throws Exception {
        hy2(0, "direct_port");   // the server's host is unreachable, its direct host is not
        connect(0, true, true, ProxyState.Status.CONNECTED);
        assertTrue(tunnelled("other.invalid"));
    }

    @Test public void consolesAreCounted() throws Exception {
        sh("ip netns del dbx 2>/dev/null; ip netns add dbx && ip link add dbx0 type veth peer name dbx1 netns dbx"
                + " && ip addr add 10.213.0.1/30 dev dbx0 && ip link set dbx0 up"
                + " && ip -n dbx addr add 10.213.0.2/30 dev dbx1 && ip -n dbx link set dbx1 up");
        try (Socket local = new Socket()) {
            hy2(0, "port");
            connect(0, true, true, ProxyState.Status.CONNECTED);
            processes.add(new ProcessBuilder("ip", "netns", "exec", "dbx", "bash", "-c", "exec 3<>/dev/tcp/10.213.0.1/" + port
                    + "; printf 'CONNECT console.example:443 HTTP/1.1\\r\\n\\r\\n' >&3; sleep 60").start());
            local.connect(new InetSocketAddress("127.0.0.1", port));
            local.getOutputStream().write("CONNECT local.example:443 HTTP/1.1\r\n\r\n".getBytes(UTF_8));
            App.waitFor(() -> hops.size() == 2 && ProxyState.clients.equals(Set.of("10.213.0.2")), 15000);
            assertTrue(text(R.id.clientsValue).endsWith(" 1"));
            assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).endsWith("1 کنسول وصل"));
        } finally {
            sh("ip netns del dbx");
        }
    }

    @Test public void disconnect() throws Exception {
        hy2(0, "port");
        connect(0, true, true, ProxyState.Status.CONNECTED);
        tapPower();
        App.waitFor(() -> ProxyState.status == ProxyState.Status.IDLE && core().findAny().isEmpty(), 10000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        connect(0, true, true, ProxyState.Status.CONNECTED);
        Notification n = notification();
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service = App.handOn(service, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        App.waitFor(() -> ProxyState.status == ProxyState.Status.IDLE && core().findAny().isEmpty(), 10000);
        assertEquals("اتصال", text(R.id.powerBtn));
    }

    @Test public void errorsEndIdleOnTheScreen() throws Exception {
        try (ServerSocket taken = new ServerSocket(port)) {
            connect(0, true, true, ProxyState.Status.IDLE);
        }
        assertTrue(text(R.id.statusSub).startsWith("پورت " + port + " توسط برنامه دیگری"));

        connect(1, true, true, ProxyState.Status.IDLE);   // no server stand-in: the tunnel can't be reached
        assertTrue(text(R.id.statusSub).startsWith("اتصال به سرور برقرار نشد"));

        hy2(0, "port");
        connect(0, true, true, ProxyState.Status.CONNECTED);
        core().forEach(ProcessHandle::destroyForcibly);
        App.waitFor(() -> ProxyState.status == ProxyState.Status.IDLE, 10000);
        assertEquals("پراکسی متوقف شد", text(R.id.statusSub));

        // Another program takes the port after the service checked it and before the core listens.
        File config = new File(app.getFilesDir(), "config.json");
        tapPower();
        for (long end = System.currentTimeMillis() + 10000; !config.exists() && System.currentTimeMillis() < end; )
            Thread.onSpinWait();
        try (ServerSocket taken = new ServerSocket(port)) {
            App.waitFor(() -> text(R.id.statusSub).endsWith("listen tcp 0.0.0.0:" + port + ": Address already in use"), 10000);
        }
    }

    private static void sh(String script) throws Exception {
        assertEquals(0, new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor());
    }
}
