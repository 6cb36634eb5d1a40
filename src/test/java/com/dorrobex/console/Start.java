package com.dorrobex.console;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The app's start on this machine (README): Robolectric hosts the launcher activity, the package
// installer's part points nativeLibraryDir at stubs/, and the Hysteria2 server stand-in runs at the first
// server of servers.json. It taps powerBtn, hands ProxyService the intent the screen sent and prints
// what the screen then shows. Not a test: surefire runs it only when asked (-Dtest=Start).
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Process hy2 = App.hy2(App.server(0).getInt("port"), new ArrayList<>());
        App.installCore(new File("stubs"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.powerBtn).performClick();
        ServiceController<ProxyService> service =
                App.handOn(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        try {
            App.waitFor(() -> ProxyState.status != ProxyState.Status.CONNECTING, 30000);
            for (int id : new int[]{R.id.statusTitle, R.id.statusSub, R.id.serverValue, R.id.pingValue,
                    R.id.proxyIp, R.id.proxyPort, R.id.clientsValue})
                System.out.println(((TextView) screen.findViewById(id)).getText());
        } finally {
            service.destroy();
            hy2.destroy();
        }
    }
}
