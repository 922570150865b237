package com.jaldarix.ttwk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.content.FileProvider;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.net.TKNetwork;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared by the tests and the start command: the stand-in server over loopback, and waiting for its replies. */
public final class Loopback {
    /** The JVM property TKNetwork reads for its base URL. */
    public static final String BASE_URL_PROPERTY = "ttwk.baseUrl";
    private static StubServer server;

    private Loopback() {
    }

    /** The stand-in server, emptied, with the app pointed at it and TKNetwork made afresh (no token). */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start();
            System.setProperty(BASE_URL_PROPERTY, server.baseUrl());
        }
        server.reset();
        newNetwork();
        // FileProvider keeps each authority's roots for the process; every test has a new data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return server;
    }

    /** Keeps a token for the user as a login does, so the next TKNetwork starts with it (status: check token). */
    public static String loginAs(String userId) throws Exception {
        String token = server.issueToken(userId);
        TKApplication.getContext().getSharedPreferences("network", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        newNetwork();
        return token;
    }

    /** Drops TKNetwork's singleton; the next TKNetwork.shared() reads the saved token again. */
    public static void newNetwork() throws Exception {
        Field f = TKNetwork.class.getDeclaredField("g_Obj");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until done holds (OkHttp answers on its own threads), failing after 30 s (a loaded machine is slow). */
    public static void idleUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** The first view under root, depth first, of the type and, when text is not null, with that text; null if none. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context ctx = TKApplication.getContext();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c.asSubclass(Activity.class), intent).setup();
    }
}
