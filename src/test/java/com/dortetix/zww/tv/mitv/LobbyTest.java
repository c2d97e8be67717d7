/*
 * Runs the lobby screen under Robolectric against the test server and checks it from a player's
 * side. It covers the room grid, banners and pop-ups, daily check-in, focus and the carousel
 * thread, leaving through BACK or Settings, one channel's update check, and the network warning.
 * Most tests open the lobby, close the notice pop-up and then the check-in panel that follows it,
 * and wait on the main looper for changes driven by the server. Helpers at the end find the pop-up
 * on screen, a grid cell, a check-in slot and the expected rewards. Some helpers read or change
 * server state directly, to compare it with what the screen shows.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.SettingActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.WebActivity;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J2, J3, J4, J18, J19, J20: the lobby's jobs. */
public class LobbyTest extends AppTest {

    /** J2: the grid shows every room, follows the server's changes, and opens only free or busy rooms. */
    @Test
    public void roomGridShowsRoomsRefreshesAndEntersOpenRooms() {
        MainActivity lobby = launch();
        closePopups(lobby);
        GridView grid = lobby.findViewById(R.id.gv_list_main);
        // Eight children are two leading cells plus six rooms; the loop below starts at 2, as
        // cell() does, so the leading cells are never read as rooms.
        waitUntil("the rooms", () -> grid.getChildCount() == 8);
        List<String> cells = new ArrayList<>();
        for (int i = 2; i < 8; i++) {
            // Each cell's texts are joined with "/", giving state, toy and price such as
            // "空闲中/皮卡丘/10币/次".
            cells.add(String.join("/", shownTexts(grid.getChildAt(i))));
        }
        // contains() is used because the rooms after the ordered one are shuffled; only four of
        // the six are checked.
        for (String room : new String[]{"空闲中/皮卡丘/10币/次", "空闲中/小熊/15币/次", "空闲中/兔子/20币/次", "维护中/小猪/10币/次"}) {
            assertTrue(room + " in " + cells, cells.contains(room));
        }
        assertEquals("the first room is the one the server orders first", "空闲中/皮卡丘/10币/次", cells.get(0));
        // Room pictures arrive after the texts, so the wait lasts until every room cell has a
        // drawable.
        waitUntil("the pictures", () -> {
            for (int i = 2; i < 8; i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.iv_img_gv)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        // The round is started directly on the server; the grid only shows it once its own refresh
        // runs.
        anotherPlayerStartsRound("1004");
        waitUntil("the taken room after the next refresh", () -> shownTexts(cell(grid, "兔子")).contains("游戏中"));

        // A room under maintenance answers with a toast and starts nothing, while the busy room
        // below still opens.
        cell(grid, "小猪").findViewById(R.id.rl_item_gv_room).performClick();
        waitForToast("房间维护中");
        assertNull("a room under maintenance is not opened", shadowOf(lobby).getNextStartedActivity());

        cell(grid, "兔子").findViewById(R.id.rl_item_gv_room).performClick();
        Intent room = shadowOf(lobby).getNextStartedActivity();
        assertEquals(LiveRoomActivity.class.getName(), room.getComponent().getClassName());
        // The RoomInfo travels as the serializable extra room_info; 1004 is the room the other
        // player just took.
        assertEquals("1004", ((RoomInfo) room.getSerializableExtra("room_info")).getPlatRoomId());
    }

    /** J3: the notice pop-up recharges, the carousel opens its room, and the notice kept back opens its page. */
    @Test
    public void bannersAndPopUpsActOnTheirType() {
        // The controller is kept so the lobby can later be taken through stop and restart as if
        // returning from a room.
        ActivityController<MainActivity> controller = openLobby();
        MainActivity lobby = controller.get();
        waitUntil("the carousel", () -> ((ViewGroup) lobby.findViewById(R.id.ll_img_doc)).getChildCount() > 0);
        // The dot row holds one dot per live banner, four here.
        assertEquals("one dot a live carousel banner", 4, ((ViewGroup) lobby.findViewById(R.id.ll_img_doc)).getChildCount());

        Dialog notice = popUp();
        notice.findViewById(R.id.iv_img_dialog).performClick();
        // Running the main looper lets the notice close and the recharge dialog appear before both
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue("the recharge dialog is shown", pay.isShowing());
        assertEquals("充值", ((TextView) pay.findViewById(R.id.tv_title_dialog_pay)).getText().toString());
        pay.dismiss();

        lobby.findViewById(R.id.rl_viewpager).performClick();
        Intent started = shadowOf(lobby).getNextStartedActivity();
        assertEquals("1002", ((RoomInfo) started.getSerializableExtra("room_info")).getPlatRoomId());
        // Opening the room and then bringing the lobby back through restart and resume is what
        // shows the notice that was held back.
        open(LiveRoomActivity.class, started);
        controller.pause().stop().restart().resume();

        Dialog kept = popUp();
        // A different Dialog object shows this is the second pop-up, not the first one still on
        // screen.
        assertTrue(kept != notice);
        kept.findViewById(R.id.iv_img_dialog).performClick();
        Intent web = shadowOf(lobby).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("公告", web.getStringExtra("web_title"));
        assertTrue(web.getStringExtra("web_url").startsWith("http://127.0.0.1"));
    }

    /** J4: the week's rewards, a sign-in that adds its coins, and no second panel the same day. */
    @Test
    public void dailyCheckInAddsTheDaysReward() {
        MainActivity lobby = launch();
        View panel = closeNotice(lobby);
        List<String> rewards = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rewards.add(((TextView) slot(lobby, i).findViewById(R.id.tv_coin)).getText().toString());
        }
        assertEquals(weekRewards(0), rewards);
        assertEquals("第7天", ((TextView) slot(lobby, 6).findViewById(R.id.tv_day)).getText().toString());
        // Layout checks: each slot has a size, is narrower than a third of the panel so several
        // share a row, and fits inside its row's bounds.
        for (int i = 0; i < 7; i++) {
            View slot = slot(lobby, i);
            View row = (View) slot.getParent();
            assertTrue("slot " + i + " has a size", slot.getWidth() > 0 && slot.getHeight() > 0);
            assertTrue("slot " + i + " is one of several in a row", slot.getWidth() < panel.getWidth() / 3);
            assertTrue("slot " + i + " lies inside its row", slot.getRight() <= row.getWidth() && slot.getBottom() <= row.getHeight());
        }
        int before = server().coins(device());

        lobby.findViewById(R.id.tv_check_in).performClick();
        waitForToast("签到成功！明天也要记得继续签到哦！");
        assertEquals(rewards.get(0), ((TextView) lobby.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("已经成功累计签到1天", ((TextView) lobby.findViewById(R.id.tv_total_day)).getText().toString());
        assertEquals(View.VISIBLE, slot(lobby, 0).findViewById(R.id.im_ok).getVisibility());
        // A reward shown as "+10币" loses every non-digit and adds 10 to the coins read before the
        // click.
        int after = before + Integer.parseInt(rewards.get(0).replaceAll("\\D", ""));
        assertEquals(after, server().coins(device()));
        TextView gold = lobby.findViewById(R.id.tv_cur_gold);
        waitUntil("the new total in the header", () -> gold.getText().toString().equals(String.valueOf(after)));
        // Two seconds of looper time pass, within which the panel must hide itself after a
        // successful check-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, panel.getVisibility());

        // The session is cleared so the second lobby starts without the first one's session, and
        // the server must still refuse a second check-in that day.
        HttpThread.Session = null;
        MainActivity again = launch();
        popUp().findViewById(R.id.iv_img_close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no second check-in the same day", View.GONE, again.findViewById(R.id.rl_parent_check).getVisibility());
        assertEquals(after, server().coins(device()));
    }

    /** J4: after seven check-ins the panel shows days 8 to 14 with their own rewards. */
    @Test
    public void secondCheckInWeekShowsItsRewards() {
        Map<String, String> p = new HashMap<>();
        p.put("device", device());
        // The player is made directly on the server so its sign cycle can be set to 7 before the
        // app first shows the panel.
        p.put("logincode", server().call("Main.login2", p).get("code").getAsString());
        server().call("Main.createPlayer", p);
        server().setSignCycle(device(), 7);
        MainActivity lobby = launch();
        closeNotice(lobby);
        List<String> rewards = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rewards.add(((TextView) slot(lobby, i).findViewById(R.id.tv_coin)).getText().toString());
        }
        assertEquals("第8天", ((TextView) slot(lobby, 0).findViewById(R.id.tv_day)).getText().toString());
        assertEquals(weekRewards(7), rewards);
    }

    /** J2: once the check-in panel is closed, focus that leaves the header and carousel goes back to the grid. */
    @Test
    public void gridTakesFocusWhenTheCheckInPanelCloses() {
        // After closePopups, moving focus to the title above the grid must hand it on to a room
        // cell.
        MainActivity lobby = launch();
        closePopups(lobby);
        // Focus leaves the header and the carousel, for the title above the grid.
        lobby.findViewById(R.id.rl_title_pager).requestFocus();
        GridView grid = lobby.findViewById(R.id.gv_list_main);
        waitUntil("focus on a room", grid::hasFocus);
    }

    /** J2: closing the lobby stops its carousel thread. */
    @Test
    public void closingTheLobbyStopsTheCarousel() {
        ActivityController<MainActivity> controller = openLobby();
        waitUntil("the carousel thread", () -> carouselThreads() > 0);
        controller.pause().stop().destroy();
        // Destroying the activity must end every carousel thread, which is polled because the
        // thread may exit after destroy() returns.
        waitUntil("no carousel thread", () -> carouselThreads() == 0);
    }

    /** J4: a sign-in the server refuses (already signed today) locks the button and adds nothing. */
    @Test
    public void refusedCheckInLocksTheButton() {
        MainActivity lobby = launch();
        closeNotice(lobby);
        Map<String, String> p = new HashMap<>();
        p.put("session", server().session(device()));
        // Signing in on the server behind the app's back leaves the button still offering a
        // check-in, so the click below is refused.
        server().call("Player.sign", p);
        int coins = server().coins(device());

        TextView button = lobby.findViewById(R.id.tv_check_in);
        button.performClick();
        waitForToast("签到失败");
        assertEquals("已签到", button.getText().toString());
        assertFalse(button.isFocusable());
        assertEquals(coins, server().coins(device()));
    }

    /** J18: BACK twice leaves the lobby: the first only warns, the second logs out and ends the app. */
    @Test
    public void backTwiceLeavesTheApp() {
        MainActivity lobby = launch();
        closePopups(lobby);
        pressBack(lobby);
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        // After the first BACK the lobby stays open and only shows the toast.
        assertFalse(lobby.isFinishing());

        // Holds the status passed to System.exit; -1 means exit was never called.
        int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything; checkExit records the status and throws, so
        // System.exit unwinds as an exception instead of stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            pressBack(lobby);
        } catch (SecurityException expected) {
            // the app ended its process
        } finally {
            // The previous manager is restored even when the exit did not happen, so later tests
            // run without this one.
            System.setSecurityManager(old);
        }
        assertEquals(0, exit[0]);
        assertTrue(lobby.isFinishing());
        waitUntil("the logout", () -> server().session(device()) == null);
    }

    /** J18: logout in Settings ends the session, closes the lobby behind it and returns to login. */
    @Test
    public void logoutFromSettingsEndsTheSession() {
        ActivityController<MainActivity> controller = openLobby();
        MainActivity lobby = controller.get();
        closePopups(lobby);
        lobby.findViewById(R.id.rl_head_main).performClick();
        SettingActivity settings = next(lobby, SettingActivity.class);
        // The lobby is paused and stopped as it would be behind Settings, so the restart below
        // shows how it reacts on return.
        controller.pause().stop();

        settings.findViewById(R.id.tv_exit_login).performClick();
        assertTrue(settings.isFinishing());
        waitUntil("the logout", () -> server().session(device()) == null);
        // Only when it comes back to the front does the lobby see the logout and finish itself.
        controller.restart().resume();
        assertTrue("the lobby closes too", lobby.isFinishing());
        next(lobby, LoginActivity.class);
    }

    /** J19: on the 当贝 channel the store finds no update and the lobby works as usual. */
    @Test
    public void dangbeiChannelChecksForUpdateAndShowsTheLobby() {
        Application app = RuntimeEnvironment.getApplication();
        // Putting SDK_TYPE into the app's manifest metadata before launch selects that channel's
        // update check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("SDK_TYPE", "当贝");
        MainActivity lobby = launch();
        GridView grid = lobby.findViewById(R.id.gv_list_main);
        waitUntil("the rooms", () -> grid.getChildCount() == 8);
        assertFalse("the update check ran", ShadowLog.getLogsForTag("DangbeiUpdate").isEmpty());
        assertFalse(ShadowToast.showedToast("安装器不存在"));
        assertFalse(ShadowToast.showedToast("当贝更新异常"));
    }

    /** J20: the receiver the manifest registers warns when the network goes down, not while it is up. */
    @Test
    public void networkDownShowsWarning() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is up, so this first broadcast must show no warning.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("网络连接异常"));

        // A disconnected Wi-Fi network is now the active one, so the next broadcast must produce
        // the warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the app like launch() but keeps the lobby's controller, to take it through pause and resume. */
    private static ActivityController<MainActivity> openLobby() {
        // The lobby is opened from the intent LoginActivity starts, not built on its own.
        LoginActivity login = open(LoginActivity.class, null).get();
        return open(MainActivity.class, startedBy(login, MainActivity.class));
    }

    /** The image pop-up on screen. */
    private static Dialog popUp() {
        // The iv_img_dialog check tells an image pop-up apart from other dialogs such as the
        // recharge dialog.
        waitUntil("an image pop-up", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.iv_img_dialog) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the notice a new player meets first; the check-in panel follows it. */
    private static View closeNotice(MainActivity lobby) {
        popUp().findViewById(R.id.iv_img_close_dialog).performClick();
        View panel = lobby.findViewById(R.id.rl_parent_check);
        // Waiting for a click listener as well as visibility means the check-in button is ready
        // before a test clicks it.
        waitUntil("the check-in panel", () -> panel.getVisibility() == View.VISIBLE
                && ((TextView) lobby.findViewById(R.id.tv_check_in)).hasOnClickListeners());
        return panel;
    }

    private static void closePopups(MainActivity lobby) {
        View panel = closeNotice(lobby);
        // im_close hides the panel at once, with no looper run needed before the check.
        lobby.findViewById(R.id.im_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static void pressBack(Activity activity) {
        // Both key-down and key-up are sent, so the lobby sees a full BACK press whichever of the
        // two it acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The grid cell showing this toy (the toy must be in one room only). */
    private static View cell(GridView grid, String toy) {
        for (int i = 2; i < grid.getChildCount(); i++) {
            if (shownTexts(grid.getChildAt(i)).contains(toy)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no room of " + toy);
    }

    /** Check-in slot i of the week (four in the first row, three in the second). */
    private static View slot(MainActivity lobby, int i) {
        // Slots 0 to 3 are children of ll_contain1; slots 4 to 6 are children of ll_contain2 at i
        // % 4, so i = 5 is that row's child 1.
        return ((ViewGroup) lobby.findViewById(i < 4 ? R.id.ll_contain1 : R.id.ll_contain2)).getChildAt(i % 4);
    }

    /** Seven rewards from list index first (0: days 1 to 7, 7: days 8 to 14), as Main.dicInfo hands them out. */
    private static List<String> weekRewards(int first) {
        Map<String, String> p = new HashMap<>();
        p.put("session", server().session(device()));
        // first = 7 reads list entries 7 to 13 and formats each as "+" plus goldReward plus "币",
        // matching the slot labels.
        JsonArray list = server().call("Main.dicInfo", p).getAsJsonArray("signRewardList");
        List<String> rewards = new ArrayList<>();
        for (int i = first; i < first + 7; i++) {
            rewards.add("+" + list.get(i).getAsJsonObject().get("goldReward").getAsInt() + "币");
        }
        return rewards;
    }

    /** The carousel threads still running. */
    private static long carouselThreads() {
        // getAllStackTraces() lists only live threads; matching by name prefix also counts
        // PagerThread subclasses.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(MainActivity.PagerThread.class.getName())).count();
    }

    /** A player on another TV starts a round in the room, which then shows as busy. */
    private static void anotherPlayerStartsRound(String platRoomId) {
        Map<String, String> p = new HashMap<>();
        // A unique device id makes this a new player distinct from the app's own.
        p.put("device", "other-tv-" + System.nanoTime());
        p.put("logincode", server().call("Main.login2", p).get("code").getAsString());
        p.put("session", server().call("Main.createPlayer", p).get("session").getAsString());
        p.put("roomId", platRoomId);
        JsonObject join = server().call("Room.join", p);
        // Room.join returns a url only when the round started; without one the room would not show
        // as busy.
        assertNotNull("the round started: " + join, join.get("url"));
    }
}
