/*
 * Plays the claw-machine room against the test server: entering from the lobby grid, paying for
 * and steering a round with remote keys, chat phrases and their rate limit, switching to a machine
 * with the same toy, the music and sound settings, and recovery after the control socket or video
 * surface goes away. Every test reaches a room through enterRoom, which clicks a lobby cell and
 * takes the next started activity. startRound calls showVideo to fire the fake surface callbacks,
 * waits for a decoded frame, then clicks the start button, and drop presses OK and waits for the
 * result overlay. Sound and video are observed through Robolectric shadows, reflection into the
 * room's private fields, and log lines.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.SoundEffectControl;
import com.valrelio.wawaji.sdk.WwjVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Predicate;

import standin.GameState;

/** J5-J7: playing a round, chatting and switching machines in the room. */
public class RoomTest extends AppTest {

    @Test
    public void roundSteeredToTheDollWinsItAndShowsItsRecord() {
        MainActivity lobby = launch();
        // Only a room whose status reads idle can start a round straight away, so the price is
        // taken at once.
        LiveRoomActivity room = enterRoom(lobby, r -> "空闲中".equals(r.getStatus()));
        RoomInfo info = (RoomInfo) room.getIntent().getSerializableExtra("room_info");
        // The lobby's RoomInfo travels to the room as a serializable intent extra, so the price
        // asserted below is the one the room itself received.
        int price = Integer.parseInt(info.getPrice());
        int coins = server().coins(device());
        startRound(room);
        assertEquals("the round took its price", coins - price, server().coins(device()));
        TextView balance = room.findViewById(R.id.tv_balance);
        // The header shows the balance after paying; for 100 coins and a price of 10 it would read
        // 余额：90币.
        assertEquals("余额：" + (coins - price) + "币", balance.getText().toString());
        TextView left = room.findViewById(R.id.tv_left_time);
        // Waiting for the countdown to reach 28 proves the round timer is running before any key
        // is pressed.
        waitUntil("the countdown", () -> left.getText().toString().equals("28\""));

        // From the far corner back to the doll, so that every direction is used.
        int[] doll = server().dollPosition(info.getPlatRoomId());
        // With, say, a grid width of 7 and the doll in column 2, this presses right 6 times and
        // later left 6 - 2 = 4 times, ending in column 2; rows work the same way with GRID_HEIGHT
        // and doll[1].
        press(room, KeyEvent.KEYCODE_DPAD_RIGHT, GameState.GRID_WIDTH - 1);
        press(room, KeyEvent.KEYCODE_DPAD_DOWN, GameState.GRID_HEIGHT - 1);
        press(room, KeyEvent.KEYCODE_DPAD_LEFT, GameState.GRID_WIDTH - 1 - doll[0]);
        press(room, KeyEvent.KEYCODE_DPAD_UP, GameState.GRID_HEIGHT - 1 - doll[1]);
        TextView note = drop(room);
        // The note must name the doll of this room, and the server must have added that doll to
        // the player's collection.
        assertEquals("恭喜您成功抓到" + info.getPlaToy().getName() + "一只", note.getText().toString());
        assertTrue(server().dolls(device()).contains(info.getPlaToy().getName()));

        // Cancel closes the result overlay; only then is the records panel expected to list the
        // round under the player's name.
        room.findViewById(R.id.tv_cancel).performClick();
        View records = room.findViewById(R.id.ll_record);
        waitUntil("the round in the records panel", () -> {
            // Each poll moves the main looper on by 100 ms so delayed posts that refresh the
            // records can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shownTexts(records).contains(BaseActivity.mUserInfo.getName());
        });
    }

    @Test
    public void missRetriesByItselfAndTooFewCoinsOpenRecharge() {
        launch();
        // The balance is set to exactly one round's price, so after a 15-coin round the player has
        // 0 coins.
        server().setCoins(device(), 15, 0);
        // Dropping the session makes the following launch log in again, as in LoginTest.
        HttpThread.Session = null;
        LiveRoomActivity room = enterRoom(launch(), r -> "15".equals(r.getPrice()));
        startRound(room);
        press(room, KeyEvent.KEYCODE_BACK);
        Dialog quit = ShadowDialog.getLatestDialog();
        // Back during a round must only open the quit dialog and leave the room open.
        assertTrue("Back during a round only asks", quit.isShowing() && !room.isFinishing());
        quit.findViewById(R.id.tv_confirm).performClick();
        assertFalse(quit.isShowing());
        // Confirming in the quit dialog closes it but still leaves the room open, so the round
        // carries on to the drop below.
        assertFalse(room.isFinishing());
        TextView note = drop(room);
        // No key moves the claw before the drop, so it misses; the note reports the 0 coins left
        // and offers another try.
        assertEquals("the claw at the start misses", "您还有0个币，是否再来一次？", note.getText().toString());
        assertEquals(0, server().coins(device()));

        // With 0 coins left, the retry countdown ends in a dialog that offers recharge instead of
        // another round.
        waitUntil("recharge after the retry countdown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("充值"));
        // The result overlay is hidden by the time the recharge dialog is shown.
        assertEquals(View.GONE, room.findViewById(R.id.rl_dialog_bk).getVisibility());
    }

    @Test
    public void presetPhraseShowsInTheChatOncePerFiveSeconds() throws InterruptedException {
        LiveRoomActivity room = enterRoom(launch(), r -> true);
        TextView chat = room.findViewById(R.id.tv_chat);
        LinearLayout phrases = room.findViewById(R.id.ll_chat_list);
        LinearLayout lines = room.findViewById(R.id.ll_chat_contain);
        // A chat line is the player's name, a full-width colon and the phrase; the frequency
        // counts below look for this exact text.
        String mine = BaseActivity.mUserInfo.getName() + "：让我来一下";

        chat.performClick();
        assertTrue(phrases.isShown());
        press(room, KeyEvent.KEYCODE_BACK);
        // The first Back only closes the open phrase list; the room must not finish.
        assertFalse("Back closes the phrases first", phrases.isShown());
        assertFalse(room.isFinishing());

        chat.performClick();
        // Opening the list puts focus on a phrase, which must be the one whose line is expected
        // below.
        TextView phrase = (TextView) room.getWindow().getDecorView().findFocus();
        assertEquals("让我来一下", phrase.getText().toString());
        phrase.performClick();
        // Exactly one matching line proves the phrase was sent once and not echoed twice.
        waitUntil("my line", () -> Collections.frequency(shownTexts(lines), mine) == 1);
        chat.performClick();
        phrases.getChildAt(1).performClick();
        // A second phrase inside five seconds is refused with a toast instead of being sent.
        waitForToast("您说话太快");

        // After five quiet seconds the same phrase goes out again and shows as a second line.
        Thread.sleep(5100);
        chat.performClick();
        phrases.getChildAt(3).performClick();
        waitUntil("my second line", () -> Collections.frequency(shownTexts(lines), mine) == 2);
    }

    @Test
    public void sameToyListOpensTheOtherMachine() {
        // The 15-coin rooms share a toy, so the same-style list of either one holds exactly the
        // other.
        LiveRoomActivity room = enterRoom(launch(), r -> "15".equals(r.getPrice()));
        String here = roomId(room);
        room.findViewById(R.id.ll_same_style).performClick();
        // The same-style button switches its label to the close text while the list is open.
        assertEquals("关闭同款列表", ((TextView) room.findViewById(R.id.tv_style_switch)).getText().toString());
        LinearLayout list = room.findViewById(R.id.ll_room_container);
        waitUntil("the same-toy rooms", () -> list.getChildCount() == 1);
        // The one listed room shows its status as idle, and both the same-toy and idle counters
        // read 1.
        assertEquals(Arrays.asList("空闲中"), shownTexts(list));
        assertEquals("1", ((TextView) room.findViewById(R.id.tv_same_num)).getText().toString());
        assertEquals("1", ((TextView) room.findViewById(R.id.tv_idle_num)).getText().toString());

        list.getChildAt(0).performClick();
        // Choosing a listed room closes this room before the next one is started.
        assertTrue(room.isFinishing());
        LiveRoomActivity other = next(room, LiveRoomActivity.class);
        // The two 15-coin rooms are 1002 and 1003; whichever was entered, the other must open with
        // the same price.
        assertEquals(here.equals("1002") ? "1003" : "1002", roomId(other));
        assertEquals("本次：15币", ((TextView) other.findViewById(R.id.tv_price)).getText().toString());
    }

    @Test
    public void musicAndSoundsFollowTheSettings() throws Exception {
        CacheConfig.setBg_Mic(false);
        CacheConfig.setSound(false);
        // The waits make sure both getters report the change before any room reads them.
        waitUntil("settings off", () -> !CacheConfig.getBg_Mic() && !CacheConfig.getSound());
        MainActivity lobby = launch();
        LiveRoomActivity quiet = enterRoom(lobby, r -> "空闲中".equals(r.getStatus()));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With music off, the room binds no service; the loud room below binds exactly one.
        assertEquals("no music bound", 0, app.getBoundServiceConnections().size());
        // The pool is marked loaded before the round starts so that a missing play record reflects
        // the setting, not an unloaded sound.
        ShadowSoundPool quietSounds = loadedSounds(quiet);
        startRound(quiet);
        press(quiet, KeyEvent.KEYCODE_DPAD_RIGHT);
        drop(quiet);
        // A whole round with sound off plays neither the start sound nor the button sound.
        assertFalse(quietSounds.wasResourcePlayed(R.raw.start_game));
        assertFalse(quietSounds.wasResourcePlayed(R.raw.app_bnt));
        quiet.findViewById(R.id.tv_cancel).performClick();
        // With no round running and the result closed, Back finishes the room, freeing the lobby
        // for the second entry.
        press(quiet, KeyEvent.KEYCODE_BACK);
        assertTrue(quiet.isFinishing());

        CacheConfig.setBg_Mic(true);
        CacheConfig.setSound(true);
        waitUntil("settings on", () -> CacheConfig.getBg_Mic() && CacheConfig.getSound());
        LiveRoomActivity loud = enterRoom(lobby, r -> "空闲中".equals(r.getStatus()));
        assertEquals("the music is bound", 1, app.getBoundServiceConnections().size());
        ShadowSoundPool sounds = loadedSounds(loud);
        startRound(loud);
        waitUntil("the start sound", () -> sounds.wasResourcePlayed(R.raw.start_game));
        press(loud, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitUntil("the button sound", () -> sounds.wasResourcePlayed(R.raw.app_bnt));
        // Moving the claw must play the circulation sound in addition to the button sound.
        waitUntil("the move sound", () -> sounds.wasResourcePlayed(R.raw.circulation));
        // A loop count of 0 in every recorded playback means each play of the move sound runs
        // once.
        assertTrue("the move sound plays once, not in a loop",
                sounds.getResourcePlaybacks(R.raw.circulation).stream().allMatch(p -> p.loop == 0));
        drop(loud);
        loud.findViewById(R.id.tv_cancel).performClick();
    }

    @Test
    public void lostControlSocketEndsTheRound() {
        LiveRoomActivity room = enterRoom(launch(), r -> "空闲中".equals(r.getStatus()));
        startRound(room);
        // The server closes the room's control socket mid-round; the room must fall back to its
        // idle controls on its own.
        server().dropControl(roomId(room));
        View pad = room.findViewById(R.id.rl_controller);
        waitUntil("the idle controls", () -> pad.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, room.findViewById(R.id.rl_start_control).getVisibility());
        // Chat becomes focusable again, so the remote can reach it once the round is over.
        assertTrue(room.findViewById(R.id.tv_chat).isFocusable());
        // Waiting 1.5 s lets at least one countdown tick pass, and that tick must not bring up the
        // waiting notice.
        long tick = System.currentTimeMillis() + 1500;
        waitUntil("a countdown tick", () -> System.currentTimeMillis() > tick);
        assertEquals("no waiting notice", View.GONE, room.findViewById(R.id.tv_notice).getVisibility());
    }

    @Test
    public void videoComesBackWhenItsSurfaceIsCreatedAgain() {
        LiveRoomActivity room = enterRoom(launch(), r -> true);
        showVideo(room);
        SurfaceView surface = room.findViewById(R.id.ww_video_container).findViewById(R.id.surfaceView);
        Predicate<ShadowLog.LogItem> close = l -> l.msg.startsWith("VideoWebSocketClient:onClose");
        // Close logs are counted before the surface is destroyed, so the wait below sees only a
        // new close.
        long closed = ShadowLog.getLogsForTag("wawaji").stream().filter(close).count();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Calling surfaceDestroyed on every registered callback copies what the window does
            // when the room's surface goes away.
            c.surfaceDestroyed(surface.getHolder());
        }
        waitUntil("the video closed",
                () -> ShadowLog.getLogsForTag("wawaji").stream().filter(close).count() > closed);
        // A fresh surfaceCreated must bring a new decoded frame, which showVideo waits for.
        showVideo(room);
    }

    // ------------------------------------------------------------------ helpers

    /** Presses OK on the lobby cell of the first shown room that matches and opens its screen. */
    private static LiveRoomActivity enterRoom(MainActivity lobby, Predicate<RoomInfo> which) {
        GridView grid = lobby.findViewById(R.id.gv_list_main);
        // A one-element array lets the lambda store the found cell, since a lambda can only
        // capture an effectively final local.
        View[] cell = new View[1];
        // Keeps trying until the lobby grid has laid out a matching cell; cell returns null until
        // then.
        waitUntil("a room cell", () -> (cell[0] = cell(grid, which)) != null);
        cell[0].performClick();
        // The room is taken as the next activity the lobby started after the click.
        return next(lobby, LiveRoomActivity.class);
    }

    /**
     * Returns the clickable room layout of the first laid-out child whose room passes the test, or
     * null when no child matches.
     */
    private static View cell(GridView grid, Predicate<RoomInfo> which) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Children are numbered from the first visible row, so adding getFirstVisiblePosition
            // gives the adapter position of the RoomInfo.
            int position = grid.getFirstVisiblePosition() + i;
            View rl = grid.getChildAt(i).findViewById(R.id.rl_item_gv_room);
            // Cells 0 and 1 are the lobby's placeholders.
            if (position > 1 && rl != null && which.test((RoomInfo) grid.getAdapter().getItem(position))) {
                return rl;
            }
        }
        return null;
    }

    private static String roomId(LiveRoomActivity room) {
        // The room id comes from the same room_info extra that the lobby passed in.
        return ((RoomInfo) room.getIntent().getSerializableExtra("room_info")).getPlatRoomId();
    }

    private static void startRound(LiveRoomActivity room) {
        // The pad only appears once the server has accepted the round, so the wait below also
        // covers the payment.
        startButtonOnceVideoShows(room).performClick();
        View pad = room.findViewById(R.id.rl_controller);
        waitUntil("the control pad", () -> pad.getVisibility() == View.VISIBLE);
    }

    /** Drops the claw with OK and returns the result's note. */
    private static TextView drop(LiveRoomActivity room) {
        press(room, KeyEvent.KEYCODE_DPAD_CENTER);
        // The result overlay appears for a win and for a miss alike, so the caller reads the note
        // to tell them apart.
        waitUntil("the result", () -> room.findViewById(R.id.rl_dialog_bk).getVisibility() == View.VISIBLE);
        return room.findViewById(R.id.tv_note);
    }

    /** The room's sound effects, reported loaded as the device's SoundPool does once it has read them. */
    private static ShadowSoundPool loadedSounds(LiveRoomActivity room) throws ReflectiveOperationException {
        // Reflection reaches the room's private sound-effect controller and, inside it, the
        // SoundPool it plays from.
        Field effect = LiveRoomActivity.class.getDeclaredField("mSoundEffect");
        effect.setAccessible(true);
        Field pool = SoundEffectControl.class.getDeclaredField("mSound");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(effect.get(room)));
        // All four effects the room uses are reported loaded, each with success set to true.
        for (int sound : new int[]{R.raw.app_bnt, R.raw.circulation, R.raw.start_game, R.raw.hover}) {
            sounds.notifyResourceLoaded(sound, true);
        }
        return sounds;
    }

    /** Waits for the video and the room's state to offer the start button. */
    private static TextView startButtonOnceVideoShows(LiveRoomActivity room) {
        showVideo(room);
        TextView start = room.findViewById(R.id.tv_coin);
        waitUntil("the start button", () -> {
            // Each poll moves the main looper on by 100 ms so the room's state updates can turn
            // the button focusable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The start button is taken as offered when it becomes focusable.
            return start.isFocusable();
        });
        return start;
    }

    private static void press(LiveRoomActivity room, int key) {
        press(room, key, 1);
    }

    /**
     * Every press is a down event followed by an up event, so handlers on either action fire; a
     * count of 0 sends nothing.
     */
    private static void press(LiveRoomActivity room, int key, int times) {
        for (int i = 0; i < times; i++) {
            room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /** Creates the video surface, as the window does when it shows the room, and waits for a decoded frame. */
    private static void showVideo(LiveRoomActivity room) {
        WwjVideoView video = room.findViewById(R.id.ww_video_container);
        SurfaceView surface = video.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // The count is read before the callbacks fire, so only a frame decoded after this surface
        // was created ends the wait.
        long decoded = decodedVideos();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        waitUntil("a decoded video frame", () -> decodedVideos() > decoded);
    }

    /** How often a room has logged that its video decoded its first frame. */
    private static long decodedVideos() {
        // Counts every onHideLoading() line logged under the zww tag, across all rooms opened so
        // far.
        return ShadowLog.getLogsForTag("zww").stream().filter(l -> "onHideLoading()".equals(l.msg)).count();
    }
}
