/*
 * Drives the lobby, both recharge routes and the Settings history screens by clicks and remote
 * keys, then checks what the server's GameState recorded against what the screens show. Each test
 * reaches the lobby through launch(), acts, and polls with waitUntil, because server replies
 * arrive on other threads. openPayDialog, settings and press wrap the recurring steps: finding the
 * pay dialog once its list is filled, reaching a Settings row, and delivering a key down/up pair
 * with focus movement.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.activity.CoinActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.MiguPayActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.PlayRecordActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.SettingActivity;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog1;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.GameState;

/** J8 recharge (both routes), J9 coin balance and history, J10 play history. */
public class CoinTest extends AppTest {

    @Test
    public void rechargeDialogOrdersAnItemWhichBillingLeavesUnpaid() {
        MainActivity lobby = launch();
        // The balance is read before ordering, so the later checks prove that an unpaid order adds
        // no coins.
        int coins = server().coins(device());
        Dialog dialog = openPayDialog(lobby);
        ListView items = dialog.findViewById(R.id.lv_dialog_pay);
        // shownTexts flattens every visible text of the list, so the four items give eleven
        // strings: the first-charge item shows three texts, and the plain 60-coin item only two.
        assertEquals("this channel's items by listOrder, the first-charge one first",
                Arrays.asList("充20币送", "10币", "¥1.0", "60", "¥6.0", "充300币送", "30币", "¥30.0",
                        "充680币送", "100币", "¥68.0"), shownTexts(items));

        // The centre key orders the item that has focus; the order reaches the server but stays
        // unpaid, so the app reports failure.
        press(dialog.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        waitForToast("支付失败");
        // Exactly one order is created, and neither the server balance nor the header count
        // changes.
        List<String> orders = server().payOrders(device());
        assertEquals(1, orders.size());
        assertEquals(GameState.PAY_UNPAID, server().payOrderState(orders.get(0)));
        assertEquals(coins, server().coins(device()));
        assertEquals(String.valueOf(coins), CoinTest.<TextView>view(lobby, R.id.tv_cur_gold).getText().toString());

        // Paid meanwhile (by the test): the item shown is used up, so the pay host refuses a second order.
        server().markPayOrderPaid(orders.get(0));
        // Clears the recorded toasts, so the wait below can only match the toast from this second
        // press.
        ShadowToast.reset();
        press(dialog.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        waitForToast("订单信息获取失败");
        // The refused attempt created no new order.
        assertEquals(1, server().payOrders(device()).size());

        press(dialog.getWindow(), KeyEvent.KEYCODE_BACK);
        assertFalse(dialog.isShowing());
        // Reopening fetches the items again; the paid order has used up the first-charge item, so
        // the 60-coin item now heads the list.
        dialog = openPayDialog(lobby);
        assertEquals("the first-charge item is offered no more",
                "60", shownTexts(dialog.findViewById(R.id.lv_dialog_pay)).get(0));
    }

    @Test
    public void miguChannelOrdersOnItsPayPageAndPaidCoinsReachTheLobby() {
        // Marks the package as the Migu channel through its SDK_TYPE meta-data before anything is
        // launched, so the 充值 button leads to MiguPayActivity instead of the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("SDK_TYPE", "咪咕");
        MainActivity lobby = launch();
        int coins = server().coins(device());
        view(lobby, R.id.rl_pay_main).performClick();
        MiguPayActivity pay = next(lobby, MiguPayActivity.class);
        ListView items = pay.findViewById(R.id.lv_migu);
        // The rows come from the server asynchronously, so the test waits until all four are laid
        // out.
        waitUntil("pay items", () -> items.getChildCount() == 4);

        // No view uses DOWN here, so press() moves the focus from the page into the first item
        // row, as the next line checks.
        press(pay.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.rl_pay_item, pay.getWindow().getDecorView().findFocus().getId());
        press(pay.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        waitForToast("启动咪咕支付");
        List<String> orders = server().payOrders(device());
        assertEquals(1, orders.size());
        assertEquals(GameState.PAY_UNPAID, server().payOrderState(orders.get(0)));
        assertEquals(coins, server().coins(device()));
        // Starting the payment finishes the pay page, and the page starts the lobby again.
        assertTrue("the page hands back to the lobby", pay.isFinishing());

        server().markPayOrderPaid(orders.get(0));
        // The lobby started by the pay page loads the balance anew; the ordered item is worth 30
        // coins here, so the header must read coins + 30.
        MainActivity back = next(pay, MainActivity.class);
        TextView gold = back.findViewById(R.id.tv_cur_gold);
        waitUntil("paid coins in the header", () -> gold.getText().toString().equals(String.valueOf(coins + 30)));
    }

    @Test
    public void coinHistoryShowsIncomeAndExpenseInTheirColours() {
        MainActivity lobby = launch();
        // After one 10-coin round, the paid total must read 90 (100 - 10), while the given 50
        // stays untouched.
        server().setCoins(device(), 100, 50);
        assertTrue(server().playRound(device(), "1", false));
        CoinActivity coin = next(settings(lobby, R.id.rl_money), CoinActivity.class);
        ListView rows = coin.findViewById(R.id.lv_coin);
        // Two rows: the round's charge and the new-player gift.
        waitUntil("coin rows", () -> rows.getChildCount() == 2);
        waitUntil("paid coins", () -> "90".equals(CoinTest.<TextView>view(coin, R.id.t_sum_pay).getText().toString()));
        assertEquals("50", CoinTest.<TextView>view(coin, R.id.tv_giving_pay).getText().toString());

        // Expenses are shown in red and income in green.
        int red = coin.getResources().getColor(R.color.color_word_red);
        int green = coin.getResources().getColor(R.color.color_word_green);
        assertRow(rows.getChildAt(0), R.id.tv_name_coin, "抓娃娃", R.id.tv_price_coin, "-10金币", red);
        assertRow(rows.getChildAt(1), R.id.tv_name_coin, "新人赠送", R.id.tv_price_coin, "+50代币", green);
    }

    @Test
    public void playHistoryShowsTheRoundsWithTheirResults() {
        MainActivity lobby = launch();
        // Rows are listed newest first: item "2", played second and lost, is row 0; item "1", won,
        // is row 1.
        assertTrue(server().playRound(device(), "1", true));
        assertTrue(server().playRound(device(), "2", false));
        PlayRecordActivity history = next(settings(lobby, R.id.rl_acquire), PlayRecordActivity.class);
        ListView rows = history.findViewById(R.id.lv_history);
        waitUntil("play rows", () -> rows.getChildCount() == 2);

        int red = history.getResources().getColor(R.color.color_word_red);
        int green = history.getResources().getColor(R.color.color_word_green);
        assertRow(rows.getChildAt(0), R.id.tv_name_history, "小熊", R.id.tv_status_history, "失败", red);
        assertRow(rows.getChildAt(1), R.id.tv_name_history, "皮卡丘", R.id.tv_status_history, "成功", green);
        // The time matches the fixed yyyy-MM-dd HH:mm:ss form that Func.formatTime produces.
        assertTrue(CoinTest.<TextView>view(rows.getChildAt(0), R.id.tv_time_history).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void historiesShowNoRecordsAndAnExpiredSession() {
        MainActivity lobby = launch();
        PlayRecordActivity history = next(settings(lobby, R.id.rl_acquire), PlayRecordActivity.class);
        View empty = history.findViewById(R.id.tv_empty_history);
        // A new player has no rounds, so the empty text shows and the list is hidden.
        waitUntil("empty history", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(history, R.id.lv_history).getVisibility());

        // Invalidates the session on the server, so the next history request fails.
        server().expireSession(device());
        CoinActivity coin = next(settings(lobby, R.id.rl_money), CoinActivity.class);
        TextView failed = coin.findViewById(R.id.tv_empty_coin);
        waitUntil("failed coin history", () -> failed.getVisibility() == View.VISIBLE
                && "数据获取失败".equals(failed.getText().toString()));
        // Besides the failure text, a relogin reminder dialog must be showing.
        assertNotNull("the relogin reminder", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Its button leads to login; when the session runs out again, the reminder is built on the
        // screen that asks for it, not on the one that built it first.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_reminder).performClick();
        // LoginActivity logs in again and reaches a fresh lobby, which gives a new session.
        MainActivity relogged = next(next(coin, LoginActivity.class), MainActivity.class);
        server().expireSession(device());
        PlayRecordActivity later = next(settings(relogged, R.id.rl_acquire), PlayRecordActivity.class);
        // Matches the reminder by its button's context: it must belong to the later play-history
        // screen.
        waitUntil("the reminder on the play history", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                d.findViewById(R.id.tv_cancel_reminder) != null && d.findViewById(R.id.tv_cancel_reminder).getContext() == later));
    }

    @Test
    public void lobbyRemindersShowAgainAfterTheyWereDismissed() {
        MainActivity lobby = launch();
        ReminderDialog1 reminder = new ReminderDialog1(lobby);
        reminder.mUrl = "http://localhost/img/banner/1.png";
        reminder.showImgDialog();
        // Dismissing and then showing the same dialog object again must work; it is the second
        // show that is checked.
        reminder.dismiss();
        reminder.showImgDialog();
        assertSame("the banner on the lobby", lobby, ShadowDialog.getLatestDialog().findViewById(R.id.iv_img_dialog).getContext());
        reminder.dismiss();
        // The low-balance prompt of the same object must also show after the banner was dismissed.
        reminder.showDialogPay();
        assertTrue("the low-balance prompt", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Presses 充值 in the lobby and returns the pay dialog once its items are listed. */
    private static Dialog openPayDialog(MainActivity lobby) {
        view(lobby, R.id.rl_pay_main).performClick();
        // A one-slot array lets the lambda hand the dialog found back to this method.
        Dialog[] dialog = new Dialog[1];
        waitUntil("pay dialog items", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                ListView items = d.isShowing() ? d.findViewById(R.id.lv_dialog_pay) : null;
                // The dialog is created inside the app, so every shown dialog is scanned; equal
                // child and adapter counts mean that every item has been laid out, so shownTexts
                // sees them all.
                if (items != null && items.getChildCount() > 0 && items.getChildCount() == items.getCount()) {
                    dialog[0] = d;
                    return true;
                }
            }
            return false;
        });
        return dialog[0];
    }

    /** Opens Settings from the lobby's head button and presses one of its rows. */
    private static Activity settings(MainActivity lobby, int row) {
        // The head button opens Settings, whose rows each start one history screen.
        view(lobby, R.id.rl_head_main).performClick();
        SettingActivity settings = next(lobby, SettingActivity.class);
        view(settings, row).performClick();
        return settings;
    }

    private static void assertRow(View row, int nameId, String name, int valueId, String value, int colour) {
        assertEquals(name, CoinTest.<TextView>view(row, nameId).getText().toString());
        TextView v = view(row, valueId);
        assertEquals(value, v.getText().toString());
        // The name is added to the message so that a failing colour check shows which row failed.
        assertEquals(name + " colour", colour, v.getCurrentTextColor());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Object in, int id) {
        // Searches either an activity or a view; any other object makes the cast throw.
        return (T) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id));
    }

    /**
     * A key of the remote on a window: its views get it first, and an arrow key none of them uses
     * moves the focus as the framework does.
     */
    private static void press(Window window, int keyCode) {
        // Keys go through the window callback, as the system delivers them to an activity or
        // dialog; the result of ACTION_DOWN tells whether a view used the key.
        boolean used = window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        View focused = window.getDecorView().findFocus();
        // Only DOWN falls back to focus search; an unused key of any other kind leaves the focus
        // where it was.
        if (!used && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && focused != null
                && focused.focusSearch(View.FOCUS_DOWN) != null) {
            focused.focusSearch(View.FOCUS_DOWN).requestFocus(View.FOCUS_DOWN);
        }
        // Runs the work that the key handling posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
