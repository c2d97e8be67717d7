/*
 * Robolectric tests that run the app's help, customer-service chat and settings screens, and the
 * daily check-in reminder, the way a remote-control user would. Each test starts the app through
 * the AppTest helpers, reaches Settings from the lobby's head area and moves on with clicks or
 * with key presses sent to the activity. They then check text that came from the game server
 * (server() and device() set up each case), toasts, the local chat database, the CacheConfig
 * switches and posted notifications. Some state outlives a test: the settings test puts the
 * switches back as it found them, while the chat-history test points http.proxyPort at port 1 and
 * does not restore it.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.activity.CoinActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.FeedBackActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.HUserPackActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.OrderManageActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.PlayRecordActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.QAActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.SettingActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.WebActivity;
import com.dortetix.zww.tv.mitv.pjh.data.ChatDataInfo;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.view.TitleFragment;
import com.dortetix.zww.tv.mitv.service.NoticeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J15 help, J16 customer-service chat, J17 settings, and the daily check-in reminder. */
public class SupportTest extends AppTest {
    /**
     * Reaches Settings as a user does: the lobby's head area is clicked and the activity started
     * by that click is returned.
     */
    private SettingActivity settings() {
        MainActivity lobby = launch();
        lobby.findViewById(R.id.rl_head_main).performClick();
        return next(lobby, SettingActivity.class);
    }

    /**
     * A full press, key down then key up, sent through the activity's dispatch, so handlers that
     * act on either event see it.
     */
    private static void press(Activity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Row numbers skip the list's header views, so row 0 is the first chat message; in these tests
     * that is the oldest one shown.
     */
    private static String message(ListView list, int row) {
        return ((ChatDataInfo) list.getItemAtPosition(list.getHeaderViewsCount() + row)).getMsg();
    }

    /**
     * Counts chat rows only, leaving out the header views that message() also skips.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount();
    }

    /**
     * The resource the drawable was built from, read through Robolectric's shadow, so the switch
     * tests compare resource ids instead of pixels.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void faqQuestionOpensItsAnswerPage() {
        SettingActivity settings = settings();
        settings.findViewById(R.id.rl_question).performClick();
        QAActivity qa = next(settings, QAActivity.class);
        ListView list = qa.findViewById(R.id.lv_qa);
        // The questions come from a server reply that arrives later, so the test waits for one
        // known question before it presses any key.
        waitUntil("questions", () -> shownTexts(list).contains("抓中的娃娃怎么发货？"));

        // Focusing the list leaves touch mode, so DPAD keys move its selection: one DOWN from the
        // first row selects the second question, and CENTER opens it, which is why the page is
        // faq/2.html.
        list.requestFocusFromTouch();
        press(qa, KeyEvent.KEYCODE_DPAD_DOWN);
        press(qa, KeyEvent.KEYCODE_DPAD_CENTER);
        WebActivity web = next(qa, WebActivity.class);
        assertEquals(500, web.getIntent().getIntExtra("web_type", 0));
        assertEquals("抓中的娃娃怎么发货？", ((TextView) web.findViewById(R.id.tv_title_web)).getText().toString());
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/faq/2\\.html"));

        qa.findViewById(R.id.rl_customer_service).performClick();
        next(qa, FeedBackActivity.class);
    }

    @Test
    public void faqFailureIsToldAndLeavesTheList() {
        SettingActivity settings = settings();
        // The session is expired before the click, so the help screen's request for questions
        // fails; the list must stay empty and a toast must say so.
        server().expireSession(device());
        settings.findViewById(R.id.rl_question).performClick();
        QAActivity qa = next(settings, QAActivity.class);
        waitForToast("获取数据失败");
        assertEquals(0, ((ListView) qa.findViewById(R.id.lv_qa)).getCount());
    }

    @Test
    public void chatSendsShowsRepliesAndKeepsThem() {
        MainActivity lobby = launch();
        // The reply is queued on the server before Settings opens, which gives the unread badge
        // exactly one message to count.
        server().customerReply(device(), "您的娃娃已发出");
        lobby.findViewById(R.id.rl_head_main).performClick();
        SettingActivity settings = next(lobby, SettingActivity.class);
        TextView badge = settings.findViewById(R.id.tv_msg_count);
        waitUntil("unread badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("未读消息(1)", badge.getText().toString());

        settings.findViewById(R.id.rl_feedback).performClick();
        // The badge is hidden as soon as the row is clicked, before the chat screen is even looked
        // up.
        assertEquals(View.GONE, badge.getVisibility());
        FeedBackActivity chat = next(settings, FeedBackActivity.class);
        ListView list = chat.findViewById(R.id.lv_feedback);
        waitUntil("reply", () -> shownTexts(list).contains("您的娃娃已发出"));

        // The remote's user goes to the box (leaving touch mode), types and presses the keyboard's send key.
        EditText edit = chat.findViewById(R.id.edit_content);
        edit.requestFocusFromTouch();
        edit.setText("两个娃娃=一起发&分开发 哪个快？");
        // '=' and '&' in the text must survive the form encoding of the request: row 1 and the
        // quoted acknowledgement in row 2 check it came back whole.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Three rows: the earlier reply, the sent text and the automatic acknowledgement.
        waitUntil("answer", () -> rows(list) == 3);
        assertEquals("", edit.getText().toString());
        assertEquals("两个娃娃=一起发&分开发 哪个快？", message(list, 1));
        assertEquals("您好，已收到您的留言“两个娃娃=一起发&分开发 哪个快？”，客服会在24小时内回复您。", message(list, 2));
        // The list goes to the newest message, which the remote's selection then rests on.
        assertEquals(message(list, 2), ((ChatDataInfo) list.getSelectedItem()).getMsg());

        // Back to Settings and in again: the chat comes from the local database.
        chat.findViewById(R.id.rl_left).performClick();
        assertTrue(chat.isFinishing());
        settings.findViewById(R.id.rl_feedback).performClick();
        FeedBackActivity again = next(settings, FeedBackActivity.class);
        ListView list2 = again.findViewById(R.id.lv_feedback);
        // There is no wait here: the rows must be present as soon as the second chat screen opens.
        assertEquals(3, rows(list2));
        assertEquals("您的娃娃已发出", message(list2, 0));

        // An empty message is refused and nothing is added.
        EditText edit2 = again.findViewById(R.id.edit_content);
        // Clearing the recorded toasts means waitForToast can only match the refusal of this empty
        // send.
        ShadowToast.reset();
        edit2.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("消息发送失败");
        assertEquals(3, rows(list2));
    }

    @Test
    public void pullingDownLoadsOlderMessages() {
        SettingActivity settings = settings();
        // 22 stored messages, two more than the first page shows, all under this device's player
        // id; even numbers get type "1", odd numbers "0", and times one second apart put them in
        // order m1 to m22.
        List<ChatDataInfo> history = new ArrayList<>();
        for (int i = 1; i <= 22; i++) {
            ChatDataInfo m = new ChatDataInfo();
            m.setId(server().playerId(device()));
            m.setMsgType(i % 2 == 0 ? "1" : "0");
            m.setMsg("m" + i);
            m.setTime(1000L * i);
            history.add(m);
        }
        // The history is written before the chat opens, so the first page is read from it.
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).insertChatData(history);

        settings.findViewById(R.id.rl_feedback).performClick();
        FeedBackActivity chat = next(settings, FeedBackActivity.class);
        ListView list = chat.findViewById(R.id.lv_feedback);
        // Only the newest 20 are shown at first, m3 to m22, which leaves m1 and m2 for the pull.
        assertEquals(20, rows(list));
        assertEquals("m3", message(list, 0));
        // The first poll must be over before the proxy is broken, or its move of the selection
        // could land in the middle of the key presses.
        waitUntil("first poll", () -> chat.findViewById(R.id.loading_feedback).getVisibility() == View.GONE);
        // Later polls (every 3 s) would move the selection to the newest message: they fail from here.
        System.setProperty("http.proxyPort", "1");

        // UP through the list to its first row, and once more there pulls the older messages.
        list.requestFocusFromTouch();
        // At most 25 presses: enough for 20 rows plus the extra press at the top, and the loop
        // stops as soon as the count changes; idling the main looper lets each press and any load
        // finish before the next check.
        for (int i = 0; i < 25 && rows(list) == 20; i++) {
            press(chat, KeyEvent.KEYCODE_DPAD_UP);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 22 rows: the 20 already shown plus m1 and m2.
        assertEquals(22, rows(list));
        assertEquals("m1", message(list, 0));
        // The selection stays on the message it was on before the older ones came in.
        assertEquals("m3", ((ChatDataInfo) list.getSelectedItem()).getMsg());
    }

    @Test
    public void settingsSwitchesAreKeptAndLinksOpenTheirScreens() {
        MainActivity lobby = launch();
        lobby.findViewById(R.id.rl_head_main).performClick();
        SettingActivity settings = next(lobby, SettingActivity.class);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_cur_version)).getText().toString());
        ImageView sound = settings.findViewById(R.id.iv_sound_setting);
        ImageView music = settings.findViewById(R.id.iv_mic_setting);
        // The starting states are read from the icons rather than assumed, so the test holds
        // whichever way the switches were stored before.
        boolean soundOn = icon(sound) == R.mipmap.setting_open;
        boolean musicOn = icon(music) == R.mipmap.setting_open;

        sound.performClick();
        music.performClick();
        assertEquals(soundOn ? R.mipmap.setting_close : R.mipmap.setting_open, icon(sound));
        // The stored values are awaited rather than read at once; each must now be the opposite of
        // its starting state.
        waitUntil("stored", () -> CacheConfig.getSound() != soundOn && CacheConfig.getBg_Mic() != musicOn);
        settings.findViewById(R.id.rl_left).performClick();
        assertTrue(settings.isFinishing());

        lobby.findViewById(R.id.rl_head_main).performClick();
        SettingActivity again = next(lobby, SettingActivity.class);
        ImageView sound2 = again.findViewById(R.id.iv_sound_setting);
        ImageView music2 = again.findViewById(R.id.iv_mic_setting);
        // A new Settings screen must show the flipped states, which proves they were read back
        // from storage.
        assertEquals(soundOn ? R.mipmap.setting_close : R.mipmap.setting_open, icon(sound2));
        assertEquals(musicOn ? R.mipmap.setting_close : R.mipmap.setting_open, icon(music2));
        // Clicking both switches again puts back the starting values, so later tests find the
        // switches as they were.
        sound2.performClick();
        music2.performClick();
        waitUntil("restored", () -> CacheConfig.getSound() == soundOn && CacheConfig.getBg_Mic() == musicOn);

        // The two arrays go in step: row i must open screens[i].
        int[] rows = {R.id.rl_pack_setting, R.id.rl_order_setting, R.id.rl_money, R.id.rl_acquire,
                R.id.rl_question, R.id.rl_feedback};
        Class<?>[] screens = {HUserPackActivity.class, OrderManageActivity.class, CoinActivity.class,
                PlayRecordActivity.class, QAActivity.class, FeedBackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            again.findViewById(rows[i]).performClick();
            Activity screen = next(again, screens[i].asSubclass(Activity.class));
            // The class name is the failure message, so it names the row that broke.
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void titleBarFragmentGoesIntoItsContainer() {
        MainActivity lobby = launch();
        TitleFragment title = new TitleFragment();
        // commitNow adds the fragment at once, so its view is already attached when the next line
        // checks its parent.
        lobby.getFragmentManager().beginTransaction().add(android.R.id.content, title).commitNow();
        assertSame(lobby.findViewById(android.R.id.content), title.getView().getParent());
    }

    /**
     * Starts the app up to the lobby, with the reminder service that LoginActivity starts before its
     * login finishes (started here just before it, as Robolectric runs no services of its own).
     */
    private static MainActivity launchWithNotice() {
        // The service is created and given its start command before the login, so its work runs
        // while the login does.
        ServiceController<NoticeService> notice = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
        LoginActivity login = open(LoginActivity.class, null).get();
        // LoginActivity must still ask for the service to be started: the first start request it
        // recorded has to name NoticeService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NoticeService.class.getName(), started.getComponent().getClassName());
        MainActivity lobby = next(login, MainActivity.class);
        // Two seconds of main-looper time let the reminder service do its work and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the reminder service finished", shadowOf(notice.get()).isStoppedBySelf());
        return lobby;
    }

    @Test
    public void checkInReminderIsPostedUntilThePlayerChecksIn() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        BaseActivity.mUserInfo = new UserInfo(); // a new start of the app
        MainActivity lobby = launchWithNotice();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("今天还没有来抓娃娃进行签到哦！快快上线签到领取今天的奖励吧！",
                shadowOf(posted.get(0)).getContentText().toString());
        // The notification record is emptied so that the second launch's count starts from zero.
        manager.cancelAll();

        TextView checkIn = lobby.findViewById(R.id.tv_check_in);
        // Clicking only works once the button has a click listener, which is set some time after
        // the lobby opens.
        waitUntil("check-in button", checkIn::hasOnClickListeners);
        checkIn.performClick();
        waitForToast("签到成功！明天也要记得继续签到哦！");

        // With the session cleared, the next launch logs in again as a restart would; after
        // checking in, no reminder may be posted.
        HttpThread.Session = null;
        launchWithNotice();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
