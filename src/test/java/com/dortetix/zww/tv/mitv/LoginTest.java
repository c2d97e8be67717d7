/*
 * Checks sign-in by device at app start: a first launch creates a player on the server, a relaunch
 * logs the same device in as that player, and a failed request shows its error toast.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the app signs in by device when it starts. */
public class LoginTest extends AppTest {

    @Test
    public void newDeviceCreatesPlayerAndKnownDeviceLogsIn() {
        MainActivity lobby = launch();
        String player = server().playerId(device());
        assertNotNull("the new device created a player", player);
        TextView coins = lobby.findViewById(R.id.tv_cur_gold);
        waitUntil("coins in the header", () -> coins.getText().toString().contains(String.valueOf(server().coins(device()))));

        // Clearing the static session makes the next launch log in again rather than reuse the
        // session already held in memory.
        HttpThread.Session = null;
        launch();
        assertEquals("the known device logs in as the same player", player, server().playerId(device()));
        // The session the app keeps for later requests must be the one the server issued to this
        // device.
        assertEquals(server().session(device()), HttpThread.Session);
    }

    @Test
    public void failedLoginShowsItsMessage() {
        // Pointing the JVM's standard http.proxyPort property at port 1 is what makes the login
        // request fail here.
        System.setProperty("http.proxyPort", "1");
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitForToast("请求错误：网络状态不稳定！");
    }
}
