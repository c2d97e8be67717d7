/*
 * Shows the player's orders on a landscape TV screen, with four tabs that filter one fetched order
 * list by status. onCreate sends the user-info, orders, toy-list and service-info requests and
 * then builds the views. Every reply comes back through mHandler, which parses it into fields and
 * refreshes the adapter. Focusing or clicking a tab stores its index in mIndex and fetches all
 * orders again; the orders reply then filters mAllList into mOrderList, the list the adapter
 * shows. The isSendHttp flag ties the orders request to pay and cancel replies, so that a reload
 * starts only when no orders request is outstanding.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.OrderLvAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.pjh.callback.PayCallBack;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.OrderView;
import com.dortetix.zww.tv.mitv.pjh.view.PayDialog;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class OrderManageActivity extends BaseActivity implements View.OnClickListener{

    private TextView all_tab;
    private ListView lv;
    private OrderLvAdapter mAdapter;
    private TextView tv_empty;
    private RelativeLayout rl_back;
    private PayDialog mPayDialog;
    private String sdkType;

    private List<TextView> tabList = new ArrayList<>();
    /**
     * Every order parsed from the last orders reply, unfiltered; getFiltrate reads it each time a
     * tab's subset is built.
     */
    private List<OrderInfo> mAllList = new ArrayList<>();
    /**
     * This is the same list object the adapter was built with, so it must be refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<OrderInfo> mOrderList = new ArrayList<>();
    /**
     * Toy entries from the toy-list reply; they are copied into DataHelper storage only when the
     * reply yields at least one.
     */
    private List<ToyInfo> mToyList = new ArrayList<>();
    /**
     * Starts false, so a pay or cancel reply that arrives before the first orders reply starts no
     * reload.
     */
    private boolean isSendHttp = false;
    private boolean isRightFocus = false;
    /**
     * Tab index 0 to 3 in the order all, pay, deliver, receive; it survives reloads, so each
     * orders reply is filtered for the tab chosen last.
     */
    private int mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_order_manage);

        // These requests go out before initView assigns tv_empty, lv and mAdapter. mHandler is
        // built on the main thread's looper, so a reply posted to it is handled only after
        // onCreate returns, when those views exist.
        getUserInfoHttp();
        sendHttp();
        initData();
        toyListData();
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_ServiceInfo, new FormBody.Builder().add("action", "Main.serviceInfo"));
        initTopFragment();
        initView();
    }

    private void initData() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void initView() {
        // mPayCallback is a field initializer, so it already exists when the dialog is built here.
        mPayDialog = new PayDialog(this,mPayCallback);
        // Read from the manifest meta-data SDK_TYPE; the pay-order reply uses it to choose between
        // MiguPayActivity and the dialog.
        sdkType = Utility.getMetaValue(this, "SDK_TYPE");

        tv_empty = (TextView) findViewById(R.id.tv_empty_manage);

        lv = (ListView) findViewById(R.id.lv_fragment);
        // The adapter gets mOrderList by reference, plus mHandler, the same handler that receives
        // the cancel and pay replies below.
        mAdapter = new OrderLvAdapter(this,mOrderList,0,mHandler);
        mAdapter.setOnFinish(new OnFinishCall() {
            @Override
            public void onFinish() {
                // When the adapter reports onFinish, the orders are fetched again and refiltered
                // for the current tab.
                sendHttp();
            }

            @Override
            public void onTick(long mill, int position) {

            }
        });
        lv.setAdapter(mAdapter);
        // Lets focus enter views inside list rows rather than stopping at whole rows.
        lv.setItemsCanFocus(true);

        all_tab = (TextView) findViewById(R.id.all_tab);
        TextView pay_tab = (TextView) findViewById(R.id.pay_tab);
        TextView deliver_tab = (TextView) findViewById(R.id.deliver_tab);
        TextView receive_tab = (TextView) findViewById(R.id.receive_tab);

        all_tab.setOnClickListener(this);
        pay_tab.setOnClickListener(this);
        deliver_tab.setOnClickListener(this);
        receive_tab.setOnClickListener(this);

        // Gaining focus selects a tab by itself, so moving the D-pad across the tabs starts an
        // orders request at each stop, not only on click.
        all_tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) curFocusTab(v);
            }
        });
        pay_tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) curFocusTab(v);
            }
        });
        deliver_tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) curFocusTab(v);
            }
        });
        receive_tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) curFocusTab(v);
            }
        });

        // Down and up walk the four tabs in order, and right from any tab goes to the view with id
        // cancel_manage. No up target is set for all_tab and no down target for receive_tab.
        all_tab.setNextFocusRightId(R.id.cancel_manage);
        all_tab.setNextFocusDownId(R.id.pay_tab);

        pay_tab.setNextFocusDownId(R.id.deliver_tab);
        pay_tab.setNextFocusUpId(R.id.all_tab);
        pay_tab.setNextFocusRightId(R.id.cancel_manage);

        deliver_tab.setNextFocusRightId(R.id.cancel_manage);
        deliver_tab.setNextFocusDownId(R.id.receive_tab);
        deliver_tab.setNextFocusUpId(R.id.pay_tab);

        receive_tab.setNextFocusUpId(R.id.deliver_tab);
        receive_tab.setNextFocusRightId(R.id.cancel_manage);

        // curFocusTab walks tabList to recolour the tabs; tabClick maps ids to mIndex on its own,
        // so adding a tab needs both places changed.
        tabList.add(all_tab);
        tabList.add(pay_tab);
        tabList.add(deliver_tab);
        tabList.add(receive_tab);
    }

    /**
     * Focus gains and clicks both land here: the matching tab turns red and moves right by
     * P.toPix2(5), the others reset, and the matching tab triggers a reload.
     */
    private void curFocusTab(View v) {
        isRightFocus = true;
        for (TextView tv : tabList) {
            if (tv.getId() == v.getId()) {
                tv.setTextColor(getResources().getColor(R.color.color_word_red));
                // The layout params are changed in place, and the cast needs each tab's parent to
                // be a RelativeLayout.
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                rl.setMargins(P.toPix2(5),0,0,0);
                // Runs for the matching tab on every call, so clicking a tab that already has
                // focus fetches the orders again.
                tabClick(tv);
            } else {
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                rl.setMargins(0,0,0,0);
                tv.setTextColor(getResources().getColor(R.color.color_word_gray2));
            }
        }
    }

    private void initTopFragment() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("订单管理");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        // Loads the back icon resized to a square of P.toPix2(38) on each side.
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);

        rl_back.setOnClickListener(this);
        // Down from the back button lands on all_tab, the first tab.
        rl_back.setNextFocusDownId(R.id.all_tab);
    }

    @Override
    public void onClick(View v) {
        // Tab clicks go through curFocusTab, the same path as focus. rl_left closes the activity,
        // and any other id is ignored.
        switch (v.getId()){
            case R.id.all_tab:
            case R.id.pay_tab:
            case R.id.deliver_tab:
            case R.id.receive_tab:
                curFocusTab(v);
                break;
            case R.id.rl_left:
                finish();
                break;

        }
    }

    /**
     * An id outside the four tabs leaves mIndex unchanged, but the orders are still fetched again.
     */
    private void tabClick(TextView tv) {
        if (tv.getId() == R.id.all_tab) {
            mIndex = 0;
        } else if (tv.getId() == R.id.pay_tab) {
            mIndex = 1;
        } else if (tv.getId() == R.id.deliver_tab) {
            mIndex = 2;
        } else if (tv.getId() == R.id.receive_tab) {
            mIndex = 3;
        }

        sendHttp();
    }

    /**
     * Any index outside 0 to 3 keeps status "all" and shows every order.
     */
    private void getFiltrate(int index) {
        String status = "all";
        switch (index){
            case 0:
                status = "all";
                break;
            case 1:
                status = "待付款";
                break;
            case 2:
                status = "待发货";
                break;
            case 3:
                status = "已发货";
                break;
        }
        mOrderList.clear();
        // Example: mAllList holds five orders, two of them with the status string for index 1. Tab
        // 1 then gives mOrderList two entries, and tab 0 gives all five.
        if (status.equals("all")) {
            mOrderList.addAll(mAllList);
        } else {
            for (OrderInfo info : mAllList) {
                // The match is exact string equality on the order's status, which must be non-null
                // for any tab other than all.
                if (info.getStatus().equals(status)) {
                    mOrderList.add(info);
                }
            }
        }
        // Example: two matching orders hide the empty text and show the list; zero matches show
        // the empty text and hide the list.
        if (mOrderList.size() > 0) {
            tv_empty.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }
        //仅在本次刷新时初始化可见性
        mAdapter.isInitVisibility = true;
        mAdapter.notifyDataSetChanged();
        mAdapter.isInitVisibility = false;
    }

    /**
     * Clearing isSendHttp marks an orders request as pending until the orders reply sets it again;
     * pay and cancel replies reload only when none is pending, so they never stack a second orders
     * request.
     */
    private void sendHttp() {
        isSendHttp = false;
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.getOrders");
        // Unlike the other requests here, this one goes through startManagePostReq; its reply or
        // error comes back tagged Player_GetOrders.
        HttpThread.startManagePostReq(mHandler, ReqType.Player_GetOrders, build);
    }

    /**
     * Fetched once in onCreate; the reply refreshes both the stored toys and the adapter.
     */
    private void toyListData() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.toyList");
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_ToyList, build);
    }

    /**
     * Sent from onCreate, on each resume and after every payment result; the reply fills
     * mUserInfo.
     */
    private void getUserInfoHttp() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.info");
        HttpThread.startHttpReqPost(mHandler,ReqType.Player_Info,build);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each reply carries its body as a String in msg.obj and its request type in msg.arg1;
            // msg.what equals HTTP_RESPONSE_ERROR on failure.
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(OrderManageActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                // A failed orders request is no longer pending.
                if (msg.arg1 == ReqType.Player_GetOrders) {
                    isSendHttp = true;
                }
            } else {
                switch (msg.arg1) {
                    case ReqType.Player_Info:
                        // mUserInfo is not declared in this class; it comes from BaseActivity.
                        JsonParse.getLoginAndCreatePlayer(result, mUserInfo);
                        break;
                    case ReqType.Player_GetOrders:
                        log.d("--------- Player_GetOrders = " + result);
                        JsonParse.getOrderManage(result, mAllList);
                        // This visibility is based on the unfiltered list. getFiltrate computes it
                        // again from the filtered list right after, so the current tab's result
                        // decides what shows.
                        if (mAllList.size() > 0) {
                            tv_empty.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                        } else {
                            tv_empty.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                        }
                        getFiltrate(mIndex);
                        // Set only after filtering, so a pay or cancel reply arriving while the
                        // list is rebuilt cannot start a second orders request.
                        isSendHttp = true;
                        break;
                    case ReqType.Player_CancelOrder:
                        log.d("--------- Player_CancelOrder = " + result);
                        // The cancel reply's body is only logged; the list picks up the change
                        // through the reload.
                        if (isSendHttp) {
                            sendHttp();
                        }
                        break;
                    case ReqType.Player_PayOrder:
                        log.d("--------- Player_PayOrder = " + result);
                        // These replies arrive on mHandler, which initView also hands to the
                        // adapter; no request in this file asks for them.
                        OrderInfo info = JsonParse.getPayOrder(result);
                        // With this error code and one of the listed SDK_TYPE values, a separate
                        // MiguPayActivity opens; any other value gets the dialog. Nothing opens if
                        // initView has not built mPayDialog yet.
                        if (info.getErrCode() != null && info.getErrCode().equals("金额不足")) {
                            if (mPayDialog != null) {
                                if (TextUtils.equals(sdkType, "咪咕")
                                        || TextUtils.equals(sdkType, "海信")
                                        || TextUtils.equals(sdkType, "阿里")
                                        || TextUtils.equals(sdkType, "康佳")) {
                                    Intent intent = new Intent(OrderManageActivity.this, MiguPayActivity.class);
                                    startActivity(intent);
                                } else {
                                    mPayDialog.showDialog();
                                }
                            }
                        } else if (info.getStatus().equals("待发货")) {
                            Toast.makeText(OrderManageActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(OrderManageActivity.this, "" + info.getErrCode(), Toast.LENGTH_SHORT).show();
                        }
                        // Whatever the pay outcome, the orders are reloaded if none is pending, so
                        // the paid order moves to its new status.
                        if (isSendHttp) {
                            sendHttp();
                        }
                        break;
                    case ReqType.Main_ServiceInfo:
                        log.d("--------- Main_ServiceInfo = " + result);
                        // OrderView.QQ is static and shared by every OrderView; it is overwritten
                        // only with a non-empty value, so an empty reply keeps the earlier one.
                        String qq = JsonParse.getQQ(result);
                        if (qq != null && !qq.isEmpty()) {
                            OrderView.QQ = qq;
                        }
                        break;
                    case ReqType.Player_ToyList:
                        JsonParse.getToyList(result, mToyList);
                        if (mToyList.size() > 0) {
                            // The old rows are cleared only when the new list is non-empty, so an
                            // empty parse leaves the stored toys as they were.
                            DataHelper.getInstance(OrderManageActivity.this).clearToy();
                            DataHelper.getInstance(OrderManageActivity.this).insertToy(mToyList);
                        }
                        if (mAdapter != null) {
                            // A plain refresh: isInitVisibility stays false, unlike the refresh in
                            // getFiltrate.
                            mAdapter.isInitVisibility = false;
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        }
    };

    PayCallBack mPayCallback = new PayCallBack() {
        @Override
        public void payResult(String code, String msg) {
            // Fetches user info again so mUserInfo reflects the payment, then shows the callback's
            // message and closes the dialog.
            getUserInfoHttp();
            Toast.makeText(OrderManageActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
            if (mPayDialog != null) {
                mPayDialog.dismiss();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches user info on every return to this screen; the adapter refresh runs without
        // visibility initialisation.
        getUserInfoHttp();
        if (mAdapter != null) {
            mAdapter.isInitVisibility = false;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both were built in initView; the checks cover an activity destroyed before initView ran.
        if (mPayDialog != null) {
            mPayDialog.destroy();
        }

        if (mAdapter != null) {
            mAdapter.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the focused view, then leaves key handling to the default, so D-pad movement
        // follows the focus targets set in initView.
        if (getCurrentFocus() != null) {
            log.d("---------- curFocus = " + String.valueOf(getCurrentFocus().getClass()));
        }
        log.d("---------- curFocus = " + getCurrentFocus());
        return super.onKeyDown(keyCode,event);
    }
}
