package com.dorrobex.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    private ServiceController<ProxyService> service;

    @After public void stop() {
        if (service != null) service.destroy();
        ProxyState.set(ProxyState.Status.IDLE, null);
    }

    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    @Test public void powerStartsServiceWithSelectedServer() throws Exception {
        JSONObject second = App.server(1);
        ((ViewGroup) screen.findViewById(R.id.serverList)).getChildAt(1).performClick();
        ((TextView) screen.findViewById(R.id.portInput)).setText("9090");
        ((CompoundButton) screen.findViewById(R.id.psnSwitch)).setChecked(false);
        screen.findViewById(R.id.powerBtn).performClick();

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProxyService.ACTION_START, start.getAction());
        assertEquals(9090, start.getIntExtra("port", 0));
        assertEquals(second.getString("name"), start.getStringExtra("server_name"));
        assertEquals(second.getInt("port"), start.getIntExtra("hy_port", 0));
        assertFalse(start.hasExtra("hy_direct_host"));
        assertFalse(start.getBooleanExtra("psn", true));
        assertArrayEquals(new String[]{"1.1.1.1"}, start.getStringArrayExtra("dns"));
    }

    @Test public void emptyPortStartsNothingAndSaysWhy() {
        ((TextView) screen.findViewById(R.id.portInput)).setText("");
        screen.findViewById(R.id.powerBtn).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("پورت باید عددی بین ۱ تا ۶۵۵۳۵ باشد", text(R.id.statusSub));
    }

    @Test public void missingCoreEndsIdleWithItsError() throws Exception {
        App.installCore(Files.createTempDirectory("nolib").toFile());
        ((TextView) screen.findViewById(R.id.portInput)).setText(String.valueOf(App.freePort()));
        screen.findViewById(R.id.powerBtn).performClick();
        service = App.handOn(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        App.waitFor(() -> ProxyState.status == ProxyState.Status.IDLE && ProxyState.error != null, 10000);
        assertEquals("هسته برنامه برای پردازنده این گوشی موجود نیست", text(R.id.statusSub));
        assertEquals("اتصال", text(R.id.powerBtn));
    }
}
