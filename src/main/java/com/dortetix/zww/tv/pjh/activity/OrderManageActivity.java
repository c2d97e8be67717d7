/*
 * Shows the player's orders in a list that four focusable tabs filter by status, on a landscape
 * screen driven by focus moves. onCreate sends four requests (player info, orders, toy list,
 * service info), and every reply lands in one Handler that switches on msg.arg1. The orders reply
 * fills orders, and filterOrders copies the current tab's subset into filteredOrders, the list the
 * adapter shows. The same handler is given to OrderAdapter, and its pay (24) and cancel (25)
 * replies start a fresh order fetch. That refetch is gated by ordersLoaded, so only one order
 * fetch is in flight. A shortfall in a pay reply opens either MiguPayActivity or PayDialog, chosen
 * by the saved SDK_TYPE.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.adapter.OrderAdapter;
import com.dortetix.zww.tv.pjh.callback.PayCallback;
import com.dortetix.zww.tv.pjh.bean.OrderResult;
import com.dortetix.zww.tv.pjh.bean.ToyItem;
import com.dortetix.zww.tv.pjh.db.AddressDao;
import com.dortetix.zww.tv.pjh.net.ApiClient;
import com.dortetix.zww.tv.pjh.net.ResponseParser;
import com.dortetix.zww.tv.pjh.util.PrefsUtil;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.dortetix.zww.tv.pjh.view.ServiceConfig;

import java.util.ArrayList;
import java.util.List;

public class OrderManageActivity extends BaseActivity implements View.OnClickListener {
    private TextView emptyView;
    private ListView listView;
    private OrderAdapter adapter;
    /**
     * orders holds every parsed order. filteredOrders is the subset for the selected tab and is
     * the list object the adapter is built with, so it is rebuilt in place rather than replaced.
     */
    private List<OrderResult> orders = new ArrayList<OrderResult>();
    private List<OrderResult> filteredOrders = new ArrayList<OrderResult>();
    private List<TextView> tabs = new ArrayList<TextView>();
    private List<ToyItem> toys = new ArrayList<ToyItem>();
    private PayDialog payDialog;
    /**
     * False while an order fetch is outstanding. loadOrders clears it, and the orders reply or its
     * error sets it back to true. The pay and cancel replies only refetch when it is true.
     */
    private boolean ordersLoaded = false;
    private boolean tabSelected = false;
    /**
     * Index of the current status tab, 0 to 3. It is kept so that a fresh orders reply is filtered
     * for the same tab.
     */
    private int selectedTab = 0;
    private String sdkType;

    private void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The four requests go out before initViews assigns emptyView, listView and adapter, which the
     * orders reply uses. This relies on replies arriving through the handler's message queue after
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_order_manage);
        loadPlayerInfo();
        loadOrders();
        setLandscape();
        loadToyList();
        loadServiceInfo();
        initTitle();
        initViews();
    }

    /**
     * Maps the tab index to a status string and keeps only orders whose getStatus() equals it.
     * Index 0, or any value outside 1 to 3, means all orders. For example, tab 2 keeps orders with
     * status "待发货"; if none match, the empty text is shown instead of the list.
     */
    private void filterOrders(int tabIndex) {
        String orderType;
        switch (tabIndex) {
            case 0:
                orderType = "all";
                break;
            case 1:
                orderType = "待付款";
                break;
            case 2:
                orderType = "待发货";
                break;
            case 3:
                orderType = "已发货";
                break;
            default:
                orderType = "all";
                break;
        }

        // Cleared and refilled in place because the adapter holds this same list object.
        filteredOrders.clear();
        if (orderType.equals("all")) {
            filteredOrders.addAll(orders);
        } else {
            for (OrderResult order : orders) {
                if (order.getStatus().equals(orderType)) {
                    filteredOrders.add(order);
                }
            }
        }
        // Visibility follows the filtered list, not all orders. A tab with no matches shows the
        // empty text even when other orders exist.
        if (filteredOrders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        // payCallback is a field initialized when the activity is constructed, so it already
        // exists when the dialog is built here.
        payDialog = new PayDialog(this, payCallback);
        sdkType = PrefsUtil.getString(this, "SDK_TYPE");
        emptyView = (TextView) findViewById(R.id.tv_empty_manage);
        listView = (ListView) findViewById(R.id.lv_fragment);
        // The adapter also receives the handler. That is how replies with codes 24 and 25, which
        // no method of this class requests, can reach it.
        adapter = new OrderAdapter(this, filteredOrders, 0, handler);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);

        TextView allTab = (TextView) findViewById(R.id.all_tab);
        TextView payTab = (TextView) findViewById(R.id.pay_tab);
        TextView deliverTab = (TextView) findViewById(R.id.deliver_tab);
        TextView receiveTab = (TextView) findViewById(R.id.receive_tab);
        allTab.setOnClickListener(this);
        payTab.setOnClickListener(this);
        deliverTab.setOnClickListener(this);
        receiveTab.setOnClickListener(this);
        // Each focus listener ignores whether focus was gained or lost. Both the tab losing focus
        // and the tab gaining it call highlightTab, and the highlight and filter end on whichever
        // call runs last.
        allTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                highlightTab(view);
            }
        });
        payTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                highlightTab(view);
            }
        });
        deliverTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                highlightTab(view);
            }
        });
        receiveTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                highlightTab(view);
            }
        });

        // The tabs form a vertical focus chain (all, pay, deliver, receive), and moving right from
        // any of them goes to cancel_manage.
        allTab.setNextFocusRightId(R.id.cancel_manage);
        allTab.setNextFocusDownId(R.id.pay_tab);

        payTab.setNextFocusDownId(R.id.deliver_tab);
        payTab.setNextFocusUpId(R.id.all_tab);
        payTab.setNextFocusRightId(R.id.cancel_manage);

        deliverTab.setNextFocusRightId(R.id.cancel_manage);
        deliverTab.setNextFocusDownId(R.id.receive_tab);
        deliverTab.setNextFocusUpId(R.id.pay_tab);

        receiveTab.setNextFocusUpId(R.id.deliver_tab);
        receiveTab.setNextFocusRightId(R.id.cancel_manage);

        // The order of this list matters only for iteration in highlightTab; selectTab maps tabs
        // to indices by view id.
        tabs.add(allTab);
        tabs.add(payTab);
        tabs.add(deliverTab);
        tabs.add(receiveTab);
    }

    /**
     * Colors the tab whose id matches view red, gives it a left margin of ScreenUtil.scale(5) and
     * refilters for it through selectTab. Every other tab is reset to gray with no margin. The
     * casts require each tab's layout params to be RelativeLayout.LayoutParams. If no tab matches,
     * all tabs are reset and the filter stays as it was.
     */
    private void highlightTab(View view) {
        tabSelected = true;
        for (TextView tab : tabs) {
            if (tab.getId() == view.getId()) {
                tab.setTextColor(getResources().getColor(R.color.color_word_red));
                ((RelativeLayout.LayoutParams) tab.getLayoutParams()).setMargins(ScreenUtil.scale(5), 0, 0, 0);
                selectTab(tab);
            } else {
                ((RelativeLayout.LayoutParams) tab.getLayoutParams()).setMargins(0, 0, 0, 0);
                tab.setTextColor(getResources().getColor(R.color.color_word_gray2));
            }
        }
    }

    /**
     * The back area closes the screen through onClick, and moving focus down from it lands on the
     * first tab.
     */
    private void initTitle() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("订单管理");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);

        ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38), ScreenUtil.scale(38)).into(ivLeft);
        rlLeft.setOnClickListener(this);
        rlLeft.setNextFocusDownId(R.id.all_tab);
    }

    /**
     * Clears ordersLoaded before sending, so pay and cancel replies won't start a second fetch
     * until this one's reply or error comes back.
     */
    private void loadOrders() {
        ordersLoaded = false;
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.getOrders");
        // The reply is handled under case 19 of the handler's switch on msg.arg1.
        ApiClient.sendOrderRequest(handler, 19, params);
    }

    private void loadToyList() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.toyList");
        ApiClient.sendRequest(handler, 9, params);
    }

    private void loadServiceInfo() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Main.serviceInfo");
        ApiClient.sendRequest(handler, 26, params);
    }

    private void loadPlayerInfo() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.info");
        ApiClient.sendRequest(handler, 13, params);
    }

    /**
     * msg.what 1 marks a failed request, with the error text in msg.obj. Any other what is a reply
     * whose request code is in msg.arg1.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            final String result = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(OrderManageActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                // A failed order fetch is no longer outstanding.
                if (msg.arg1 == 19) {
                    ordersLoaded = true;
                }
            } else {
                switch (msg.arg1) {
                    case 9:
                        // A non-empty toy list replaces everything stored in AddressDao; an empty
                        // list leaves the stored toys as they were.
                        ResponseParser.parseToyList(result, toys);
                        if (toys.size() > 0) {
                            AddressDao.getInstance(OrderManageActivity.this).clearAll();
                            AddressDao.getInstance(OrderManageActivity.this).insertAll(toys);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 13:
                        // Writes into the static LoginActivity.userInfo rather than into a field
                        // of this activity.
                        ResponseParser.parsePlayerInfo(result, LoginActivity.userInfo);
                        break;
                    case 24:
                        LogUtil.log("--------- Player_PayOrder = " + result);
                        final OrderResult payResult = ResponseParser.parsePayOrder(result);
                        // The reply message "金额不足" opens a top-up path: MiguPayActivity when
                        // SDK_TYPE is "咪咕", otherwise the PayDialog. No toast is shown in that
                        // case.
                        if (payResult.getMessage() != null && payResult.getMessage().equals("金额不足")) {
                            if (payDialog != null) {
                                if(TextUtils.equals(sdkType, "咪咕")) {
                                    Intent intent = new Intent(OrderManageActivity.this, MiguPayActivity.class);
                                    startActivity(intent);
                                } else {
                                    payDialog.showDialog();
                                }
                            }
                        } else {
                            // Status "待发货" after paying counts as success. Any other result toasts
                            // its message, and a null message appears as the text "null".
                            if (payResult.getStatus().equals("待发货")) {
                                Toast.makeText(OrderManageActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(OrderManageActivity.this, "" + payResult.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Refetches so the paid order shows its new status. This is skipped while
                        // an earlier fetch is still outstanding.
                        if (ordersLoaded) {
                            loadOrders();
                        }
                        break;
                    case 19:
                        LogUtil.log("--------- Player_GetOrders = " + result);
                        // The visibility set here is recomputed by filterOrders from the selected
                        // tab's subset, which decides what is finally shown.
                        ResponseParser.parseOrders(result, orders);
                        if(orders.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        filterOrders(selectedTab);
                        // Set last, after the lists are rebuilt, so a later pay or cancel reply
                        // can refetch.
                        ordersLoaded = true;
                        break;
                    case 25:
                        LogUtil.log("--------- Player_CancelOrder = " + result);
                        if (ordersLoaded) {
                            loadOrders();
                        }
                        break;
                    case 26:
                        LogUtil.log("--------- Main_ServiceInfo = " + result);
                        String serviceContact = ResponseParser.parseServiceInfo(result);
                        if (serviceContact != null && !serviceContact.isEmpty()) {
                            // A null or empty contact keeps whatever ServiceConfig.serviceInfo
                            // held before.
                            ServiceConfig.serviceInfo = serviceContact;
                        }
                        break;
                }
            }
        }
    };

    /**
     * Runs when PayDialog reports a result: it reloads player info, toasts the message and closes
     * the dialog. The code argument is not used.
     */
    PayCallback payCallback = new PayCallback() {
        @Override
        public void onResult(String code, String message) {
            loadPlayerInfo();
            Toast.makeText(OrderManageActivity.this, "" + message, Toast.LENGTH_SHORT).show();
            if (payDialog != null) {
                payDialog.dismissDialog();
            }
        }
    };

    /**
     * The dialog is released before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (payDialog != null) {
            payDialog.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.all_tab:
            case R.id.pay_tab:
            case R.id.deliver_tab:
            case R.id.receive_tab:
                highlightTab(v);
                break;
        }
    }

    /**
     * Maps a tab's view id to its index 0 to 3. An unknown id keeps the current selectedTab, so
     * filterOrders just reruns for the same tab.
     */
    private void selectTab(TextView tab) {
        int tabIndex = selectedTab;
        if (tab.getId() == R.id.all_tab) {
            tabIndex = 0;
        } else if (tab.getId() == R.id.pay_tab) {
            tabIndex = 1;
        } else if (tab.getId() == R.id.deliver_tab) {
            tabIndex = 2;
        } else if (tab.getId() == R.id.receive_tab) {
            tabIndex = 3;
        }

        selectedTab = tabIndex;
        filterOrders(selectedTab);
    }

    /**
     * Player info is requested on every resume, for example after returning from MiguPayActivity,
     * and the list is redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPlayerInfo();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
