/*
 * Checks the won-doll pack, the delivery-address form with its region picker, and creating,
 * paying, cancelling and tracking delivery orders. Each test seeds the server through server() and
 * act (dolls, addresses, orders, coins), reaches the screens from the lobby header through the
 * settings screen, and reads the results from both the views and the server. openPack and
 * openChoose chain the pack and order-choice screens, pick clicks region rows once their lists
 * have loaded, and serverAddress and order build the fixtures that several tests share. Coins for
 * the postage are set on the server before the screen that spends them is opened or reloaded.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.activity.AddPlaceActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.HOrderChooseActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.HUserPackActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.OrderDetailActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.OrderChooseActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.OrderManageActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.SettingActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.WebActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J11-J14: won dolls, shipping them, the delivery address and the delivery orders. */
public class ShippingTest extends AppTest {

    @Test
    public void wonDollsShowTheirExchangeCountdownAndDetailPage() {
        MainActivity lobby = launch();
        // The pack shows newest dolls first, so the doll given second ends up in the first cell.
        server().giveDoll(device(), "1");
        String newest = server().giveDoll(device(), "2");
        // The third doll is ordered at once, so it counts as won but no longer appears among the
        // dolls that can still be shipped.
        order(serverAddress(), server().giveDoll(device(), "4"));
        HUserPackActivity pack = openPack(lobby);
        AbsListView grid = pack.findViewById(R.id.gv_list_h);
        waitUntil("the two dolls not yet ordered", () -> grid.getChildCount() == 2);
        // The won count covers all three dolls, ordered or not, while the grid holds only the two
        // not yet ordered.
        assertEquals("共抓中娃娃3次", text(pack, R.id.tv_acquire_num_h));
        assertTrue(shownTexts(grid.getChildAt(0)).contains("小熊"));
        // A doll given moments ago shows a full exchange period less the first minute.
        waitUntil("exchange countdown", () -> "剩余 14天23时59分".equals(
                ((TextView) grid.getChildAt(0).findViewById(R.id.tv_time_count_toy)).getText().toString()));
        assertEquals(View.VISIBLE, pack.findViewById(R.id.tv_order_click_h).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        WebActivity page = next(pack, WebActivity.class);
        assertEquals("娃娃兑换", text(page, R.id.tv_title_web));
        // The detail page's URL ends with the id of the doll in the first cell, which is the
        // newest.
        assertTrue(page.getIntent().getStringExtra("web_url").endsWith("toyId=" + newest));
    }

    @Test
    public void chosenDollsBecomeAnOrderWhosePostageIsPaidWithCoins() {
        MainActivity lobby = launch();
        // Six dolls are one more than the order limit checked below.
        for (int i = 0; i < 6; i++) {
            server().giveDoll(device(), "1");
        }
        serverAddress();
        server().setCoins(device(), 100, 0);
        HOrderChooseActivity choose = openChoose(openPack(lobby));
        AbsListView grid = choose.findViewById(R.id.gv_choose_h);
        waitUntil("six dolls and the address", () -> grid.getChildCount() == 6
                && "张三".equals(text(choose, R.id.tv_name_deliver_choose)));
        assertEquals("广东省深圳市南山区科技园1号", text(choose, R.id.tv_region_detail_choose));

        for (int i = 0; i < 6; i++) {
            // The sixth click is refused with a toast, so exactly five stay chosen.
            grid.getChildAt(i).findViewById(R.id.rl_gv_item_choose_h).performClick();
        }
        waitForToast("不能选中更多");
        assertEquals("选中：5/5", text(choose, R.id.tv_choose_on_h));
        // Clicking cells 1 to 4 again unchecks them, leaving 5 - 4 = 1 chosen: the first cell.
        for (int i = 1; i < 5; i++) {
            grid.getChildAt(i).findViewById(R.id.rl_gv_item_choose_h).performClick();
        }
        assertEquals("选中：1/5", text(choose, R.id.tv_choose_on_h));
        choose.findViewById(R.id.tv_enter_choose_h).performClick();

        OrderDetailActivity detail = next(choose, OrderDetailActivity.class);
        String order = detail.getIntent().getStringExtra("order_id");
        // The order holds only the one chosen doll.
        assertEquals(1, ((AbsListView) detail.findViewById(R.id.gv_order_detail)).getAdapter().getCount());
        assertEquals("待付款", server().orderStatus(order));
        // An ordered doll leaves the player's doll list, so 6 - 1 = 5 remain.
        assertEquals(5, server().dolls(device()).size());
        waitUntil("balance", () -> "当前金币：100".equals(text(detail, R.id.tv_balance_detail1)));
        assertEquals("运费：30 金币", text(detail, R.id.tv_sum_detail));
        assertEquals("确定支付", text(detail, R.id.tv_enter_detail));
        detail.findViewById(R.id.tv_enter_detail).performClick();
        waitForToast("订单支付成功");
        assertTrue(detail.isFinishing());
        assertEquals("待发货", server().orderStatus(order));
        // The Shenzhen postage takes 3 coins from the server-side balance: 100 - 3 = 97.
        assertEquals(97, server().gold(device()));
    }

    @Test
    public void tooFewCoinsForThePostageLeadToRecharge() {
        MainActivity lobby = launch();
        server().giveDoll(device(), "1");
        serverAddress();
        // A server balance of 2 is below the postage of 3, so the detail page must offer recharge
        // instead of payment.
        server().setCoins(device(), 2, 50);
        HOrderChooseActivity choose = openChoose(openPack(lobby));
        AbsListView grid = choose.findViewById(R.id.gv_choose_h);
        waitUntil("doll and address", () -> grid.getChildCount() == 1
                && "张三".equals(text(choose, R.id.tv_name_deliver_choose)));
        choose.findViewById(R.id.tv_enter_choose_h).performClick();
        // Confirming with nothing chosen only shows a toast.
        waitForToast("未选中");
        grid.getChildAt(0).findViewById(R.id.rl_gv_item_choose_h).performClick();
        choose.findViewById(R.id.tv_enter_choose_h).performClick();
        // With the pack's only doll chosen, the choice screen finishes itself when the order
        // detail opens.
        assertTrue("every doll chosen: the screen closes", choose.isFinishing());

        OrderDetailActivity detail = next(choose, OrderDetailActivity.class);
        waitUntil("short of coins", () -> "当前金币不足，请充值!".equals(text(detail, R.id.tv_balance_detail1)));
        assertEquals("充值", text(detail, R.id.tv_enter_detail));
        detail.findViewById(R.id.tv_enter_detail).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue("the recharge dialog", pay != null && pay.isShowing());
        // Opening recharge neither pays the order nor changes the balance.
        assertEquals("待付款", server().orderStatus(detail.getIntent().getStringExtra("order_id")));
        assertEquals(2, server().gold(device()));
    }

    @Test
    public void newPlayerAddsAnAddressWithTheRegionPickerAndEditsIt() {
        MainActivity lobby = launch();
        server().giveDoll(device(), "1");
        // A player with no address is sent from the choice screen to the add-address form.
        HOrderChooseActivity choose = openChoose(openPack(lobby));
        AddPlaceActivity add = next(choose, AddPlaceActivity.class);
        assertEquals("保存", text(add, R.id.save_place));

        View save = add.findViewById(R.id.save_place);
        save.performClick();
        // Each save is refused in turn: empty name first, then a 7-digit phone, then a missing
        // region, and nothing reaches the server.
        waitForToast("收货人不能为空");
        type(add, R.id.edit_name_place, "张三");
        type(add, R.id.edit_phone_place, "1380000");
        save.performClick();
        waitForToast("手机号不正确");
        type(add, R.id.edit_phone_place, "13800000000");
        type(add, R.id.edit_detail_place, "科技园1号");
        type(add, R.id.edit_postcode_place, "518000");
        save.performClick();
        waitForToast("地址不能为空");
        assertEquals(0, addresses().size());

        add.findViewById(R.id.ll_detail_tv).performClick();
        // Tapping the region row opens the three-level picker.
        assertEquals(View.VISIBLE, add.findViewById(R.id.include_region_spinner).getVisibility());
        pick(add, R.id.lv_province, "广东省");
        pick(add, R.id.lv_city, "深圳市");
        pick(add, R.id.lv_distrait, "南山区");
        add.findViewById(R.id.tv_ok_spinner).performClick();
        assertEquals("广东省深圳市南山区", text(add, R.id.tv_province) + text(add, R.id.tv_city) + text(add, R.id.tv_district));
        save.performClick();
        waitForToast("提交信息成功");
        List<JsonObject> saved = addresses();
        assertEquals(1, saved.size());
        // The server stores the district as the code 440305, not as its name.
        assertEquals("440305", saved.get(0).get("district").getAsString());
        assertEquals("13800000000", saved.get(0).get("mobile").getAsString());

        // Saving a new address returns to the choice screen, which then shows that address.
        HOrderChooseActivity again = next(add, HOrderChooseActivity.class);
        waitUntil("the new address", () -> "广东省深圳市南山区科技园1号".equals(text(again, R.id.tv_region_detail_choose)));
        again.findViewById(R.id.rl_place_on_h).performClick();
        AddPlaceActivity edit = next(again, AddPlaceActivity.class);
        // Tapping the shown address reopens the form in edit mode, with its button labelled for
        // editing.
        assertEquals("修改", text(edit, R.id.save_place));
        edit.findViewById(R.id.save_place).performClick();
        // The form comes back filled from the saved address, and an unchanged save keeps the phone
        // as it was.
        assertEquals("13800000000", text(edit, R.id.edit_phone_place));
        // A name with a space and an ampersand checks that the value reaches the server intact.
        type(edit, R.id.edit_name_place, "李 &四");
        edit.findViewById(R.id.save_place).performClick();
        // The add's toast is still the latest one: wait for the edit on the server itself.
        waitUntil("the edited name", () -> "李 &四".equals(addresses().get(0).get("name").getAsString()));
        // Editing changes the saved address in place instead of adding a second one.
        assertEquals(1, addresses().size());
    }

    @Test
    public void ordersAreListedPaidCancelledAndTracked() {
        MainActivity lobby = launch();
        String address = serverAddress();
        // Three one-doll orders are created; one is paid and marked shipped so each status tab has
        // something to show.
        String toPay = order(address, server().giveDoll(device(), "1"));
        String toCancel = order(address, server().giveDoll(device(), "1"));
        String shipped = order(address, server().giveDoll(device(), "1"));
        server().setCoins(device(), 10, 0);
        // 10 coins cover this order's postage of 3.
        act("Player.payOrder", "orderId", shipped);
        server().markOrderShipped(shipped);

        lobby.findViewById(R.id.rl_head_main).performClick();
        SettingActivity settings = next(lobby, SettingActivity.class);
        settings.findViewById(R.id.rl_order_setting).performClick();
        OrderManageActivity manage = next(settings, OrderManageActivity.class);
        AbsListView list = manage.findViewById(R.id.lv_fragment);
        waitUntil("three orders", () -> list.getChildCount() == 3);

        manage.findViewById(R.id.receive_tab).performClick();
        waitUntil("the shipped order", () -> list.getChildCount() == 1
                && ("订单号：" + shipped).equals(text(list.getChildAt(0), R.id.order_id_manage)));
        // The tracking number adds the order id to 1000000000; for order id 7 it reads
        // SF1000000007.
        assertEquals("已发货，顺丰快递 SF" + (1000000000L + Long.parseLong(shipped)),
                text(list.getChildAt(0), R.id.tv_gm_text));
        assertEquals("service QQ from the server", "800012345", text(list.getChildAt(0), R.id.order_QQ));

        manage.findViewById(R.id.pay_tab).performClick();
        // The newer unpaid order is listed first, so the one to pay is the second card.
        waitUntil("two unpaid orders", () -> list.getChildCount() == 2
                && ("订单号：" + toCancel).equals(text(list.getChildAt(0), R.id.order_id_manage)));
        View card = list.getChildAt(1);
        assertEquals("订单号：" + toPay, text(card, R.id.order_id_manage));
        // A just-created order shows 29 minutes left before cancellation.
        waitUntil("payment countdown", () -> "共计1个娃娃，若您在 29分钟内未支付，订单将被取消".equals(text(card, R.id.time_manager)));
        // 2 coins are below the postage of 3, so paying opens the recharge dialog instead.
        server().setCoins(device(), 2, 50);
        card.findViewById(R.id.rl_title_manage).performClick();
        // Tapping the card's title row makes its pay button visible.
        assertEquals(View.VISIBLE, card.findViewById(R.id.enter_pay_manage).getVisibility());
        card.findViewById(R.id.enter_pay_manage).performClick();
        waitUntil("the recharge dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("待付款", server().orderStatus(toPay));

        server().setCoins(device(), 5, 0);
        // The list is reloaded after the failed payment, so the second card is found again rather
        // than reused.
        waitUntil("the reloaded order", () -> list.getChildCount() == 2);
        View again = list.getChildAt(1);
        again.findViewById(R.id.rl_title_manage).performClick();
        again.findViewById(R.id.enter_pay_manage).performClick();
        waitForToast("订单支付成功");
        assertEquals("待发货", server().orderStatus(toPay));
        // Paying with 5 coins against a postage of 3 leaves 5 - 3 = 2.
        assertEquals(2, server().gold(device()));
        waitUntil("one unpaid order left", () -> list.getChildCount() == 1);

        View other = list.getChildAt(0);
        other.findViewById(R.id.rl_title_manage).performClick();
        other.findViewById(R.id.cancel_manage).performClick();
        waitUntil("no unpaid order", () -> manage.findViewById(R.id.tv_empty_manage).getVisibility() == View.VISIBLE);
        assertEquals("已取消", server().orderStatus(toCancel));
        // All three dolls were ordered; cancelling one order hands its doll back, so the player
        // has 1 again.
        assertEquals(1, server().dolls(device()).size());
    }

    // ------------------------------------------------------------------ helpers

    private static HUserPackActivity openPack(MainActivity lobby) {
        // The pack is reached through the lobby header and the settings screen.
        lobby.findViewById(R.id.rl_head_main).performClick();
        SettingActivity settings = next(lobby, SettingActivity.class);
        settings.findViewById(R.id.rl_pack_setting).performClick();
        HUserPackActivity pack = next(settings, HUserPackActivity.class);
        // Waits until the region version the server hands out has been stored, which the picker
        // tests rely on.
        waitUntil("regions stored", () -> "20240101".equals(com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig.getRegionVersion()));
        return pack;
    }

    private static HOrderChooseActivity openChoose(HUserPackActivity pack) {
        View order = pack.findViewById(R.id.tv_order_click_h);
        // The order button only appears once the pack has loaded, so it is waited for before
        // clicking.
        waitUntil("the order button", () -> order.getVisibility() == View.VISIBLE);
        order.performClick();
        return next(pack, HOrderChooseActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * setText changes the field's text without any key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** OK on the row of a region list that shows this name. */
    /** Opens the region picker and picks 广东省, 深圳市, 南山区. */
    private static void pickNanshan(Activity add) {
        add.findViewById(R.id.ll_detail_tv).performClick();
        pick(add, R.id.lv_province, "广东省");
        pick(add, R.id.lv_city, "深圳市");
        pick(add, R.id.lv_distrait, "南山区");
    }

    /**
     * Keeps retrying while the list loads, then clicks the first visible row that shows the name
     * at its adapter position; returning true ends the wait.
     */
    private static void pick(Activity activity, int listId, String name) {
        AbsListView list = activity.findViewById(listId);
        waitUntil(name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shownTexts(list.getChildAt(i)).contains(name)) {
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, position);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Calls a server action directly with this device's session, taking alternating keys and
     * values; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static JsonObject act(String action, String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        p.put("session", server().session(device()));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return server().call(action, p);
    }

    /** A delivery address in Shenzhen (postage 3), saved on the server as the player's. */
    private static String serverAddress() {
        // The codes 440000, 440300 and 440305 are the province, city and district the picker shows
        // for Nanshan.
        return act("Player.addAddress", "name", "张三", "mobile", "13800000000", "zipcode", "518000",
                "province", "440000", "city", "440300", "district", "440305", "address", "科技园1号")
                .getAsJsonObject("address").get("id").getAsString();
    }

    private static String order(String address, String doll) {
        // Orders the given doll ids at the given address and returns the new order's id.
        return act("Player.createOrder", "addressId", address, "ids", doll)
                .getAsJsonObject("order").get("id").getAsString();
    }

    private static List<JsonObject> addresses() {
        List<JsonObject> list = new ArrayList<>();
        // Reads the player's addresses from the server, not from the screen.
        act("Player.getAddress").getAsJsonArray("addresses").forEach(a -> list.add(a.getAsJsonObject()));
        return list;
    }

    @Test
    public void aRefusedOrderShowsItsCodeAndOpensNoDetailPage() {
        MainActivity lobby = launch();
        server().giveDoll(device(), "1");
        String newest = server().giveDoll(device(), "1");
        String address = serverAddress();
        HOrderChooseActivity choose = openChoose(openPack(lobby));
        AbsListView grid = choose.findViewById(R.id.gv_choose_h);
        waitUntil("two dolls and the address", () -> grid.getChildCount() == 2
                && "张三".equals(text(choose, R.id.tv_name_deliver_choose)));
        // The first cell is the newest doll, which is then ordered behind the screen's back.
        grid.getChildAt(0).findViewById(R.id.rl_gv_item_choose_h).performClick();
        order(address, newest); // meanwhile ordered elsewhere
        choose.findViewById(R.id.tv_enter_choose_h).performClick();
        waitForToast("ERR_ORDER_000002");
        // After the server refuses the order, only the error code toast appears and no detail page
        // is started.
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void theOtherOrderScreenShowsARefusedOrderToo() throws Exception {
        launch();
        server().giveDoll(device(), "1");
        String newest = server().giveDoll(device(), "1");
        String address = serverAddress();
        OrderChooseActivity choose = open(OrderChooseActivity.class, null).get();
        AbsListView grid = choose.findViewById(R.id.gv_choose);
        // This screen has no view that shows the address is loaded, so the wait reads the private
        // mInfo field through reflection instead.
        java.lang.reflect.Field info = OrderChooseActivity.class.getDeclaredField("mInfo");
        info.setAccessible(true);
        waitUntil("two dolls and the address", () -> {
            try {
                return grid.getChildCount() == 2 && info.get(choose) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Both dolls are chosen by item clicks with their positions, including the newest one that
        // is ordered elsewhere next.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        order(address, newest); // meanwhile ordered elsewhere
        choose.findViewById(R.id.tv_enter_choose).performClick();
        waitForToast("ERR_ORDER_000002");
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void aFailedAddressSaveCanBeSentAgainUnchanged() {
        MainActivity lobby = launch();
        server().giveDoll(device(), "1");
        AddPlaceActivity add = next(openChoose(openPack(lobby)), AddPlaceActivity.class);
        type(add, R.id.edit_name_place, "张三");
        type(add, R.id.edit_phone_place, "13800000000");
        type(add, R.id.edit_detail_place, "科技园1号");
        type(add, R.id.edit_postcode_place, "518000");
        pickNanshan(add);
        add.findViewById(R.id.tv_ok_spinner).performClick();
        // The proxy port is saved and restored so only this one save fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        add.findViewById(R.id.save_place).performClick();
        waitForToast("请求错误：网络状态不稳定！");
        System.setProperty("http.proxyPort", port);
        // The second save sends the same unchanged form and must now succeed.
        add.findViewById(R.id.save_place).performClick();
        waitForToast("提交信息成功");
    }

    @Test
    public void regionPickerTakesTheFirstRowOfAReloadedList() {
        MainActivity lobby = launch();
        server().giveDoll(device(), "1");
        AddPlaceActivity add = next(openChoose(openPack(lobby)), AddPlaceActivity.class);
        pickNanshan(add);
        // Changing the province reloads the city and district lists, and OK takes their first
        // rows.
        pick(add, R.id.lv_province, "北京市");
        waitUntil("Beijing's districts", () -> shownTexts(add.findViewById(R.id.lv_distrait)).contains("东城区"));
        add.findViewById(R.id.tv_ok_spinner).performClick();
        // Beijing's city row repeats the province name, so the three parts read 北京市北京市东城区.
        assertEquals("北京市北京市东城区", text(add, R.id.tv_province) + text(add, R.id.tv_city) + text(add, R.id.tv_district));

        pickNanshan(add);
        // Changing only the city reloads the districts, and 荔湾区 is the first row Guangzhou shows.
        pick(add, R.id.lv_city, "广州市");
        waitUntil("Guangzhou's districts", () -> shownTexts(add.findViewById(R.id.lv_distrait)).contains("荔湾区"));
        add.findViewById(R.id.tv_ok_spinner).performClick();
        assertEquals("广东省广州市荔湾区", text(add, R.id.tv_province) + text(add, R.id.tv_city) + text(add, R.id.tv_district));
    }

    @Test
    public void aRecycledDollCellDropsTheRulesOfItsEarlierPosition() {
        MainActivity lobby = launch();
        for (int i = 0; i < 6; i++) {
            server().giveDoll(device(), "1");
        }
        serverAddress();
        HOrderChooseActivity choose = openChoose(openPack(lobby));
        AbsListView grid = choose.findViewById(R.id.gv_choose_h);
        waitUntil("six dolls", () -> grid.getChildCount() == 6);
        // A cell built for position 5, in the lower row and at an odd position, is then reused for
        // position 0.
        View cell = grid.getAdapter().getView(5, null, grid); // lower row, odd position
        cell = grid.getAdapter().getView(0, cell, grid);
        // The reused cell must drop the down focus target it had set for position 5.
        assertEquals(View.NO_ID, cell.findViewById(R.id.rl_gv_item_choose_h).getNextFocusDownId());
        RelativeLayout.LayoutParams image = (RelativeLayout.LayoutParams) cell.findViewById(R.id.iv_pic_choose_h).getLayoutParams();
        // A rule value of 0 means ALIGN_PARENT_LEFT is not set on the image at position 0.
        assertEquals(0, image.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
    }
}
