package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.unit.MyToast;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.TrustManagerFactory;

import standin.GameServer;
import standin.GameState;

/**
 * Runs the app under Robolectric against the game server stand-in, which the JVM's proxy settings
 * point at (for http and https; the JVM trusts the stand-in's certificate). Each test is a new
 * device, so it starts as a new player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppTest {
    private static GameServer server;
    private static int devices;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = GameServer.start();
            System.setProperty("javax.net.ssl.trustStore", server.trustStore());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            // Loads the trust store once here: the first loads, done by several request threads at
            // once, can miss it and fail the handshake.
            try {
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init((KeyStore) null);
            } catch (GeneralSecurityException e) {
                throw new AssertionError(e);
            }
            // https goes through the http proxy settings too (the stand-in answers CONNECT on that
            // port), so a test that points http.proxyPort elsewhere cuts both off.
            ProxySelector system = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return system.select("https".equals(uri.getScheme()) ? URI.create("http://" + uri.getHost() + "/") : uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                    system.connectFailed(uri, address, e);
                }
            });
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, String.format("%016x", System.nanoTime() + ++devices));
        HttpThread.Session = null;
        // MyToast drops a toast shown within 2 s of the one before, even one of an earlier test.
        try {
            Field lastToast = MyToast.class.getDeclaredField("curTime");
            lastToast.setAccessible(true);
            lastToast.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            try {
                screen.close();
            } catch (RuntimeException e) {
                // A screen that had already finished itself.
            }
        }
        opened.clear();
    }

    protected static GameState server() {
        return server.getState();
    }

    /** The device hash the app logs in with. */
    protected static String device() {
        return Utility.getDevicesMD5(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, waiting for replies from other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns the intent it started. */
    protected static Intent startedBy(Activity from, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** Opens a screen; it is closed after the test, so its timers stop. */
    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, screen);
        return screen;
    }

    /** Waits for the activity to start another one and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, startedBy(from, type)).get();
    }

    /** Starts the app from its launcher and returns the lobby it reaches. */
    protected static MainActivity launch() {
        return next(open(LoginActivity.class, null).get(), MainActivity.class);
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The texts the screen shows, in layout order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
