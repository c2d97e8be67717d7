/*
 * Shows the details of one order and lets the user pay its freight in gold from the TV remote.
 * Order id and price come from the launching intent. onCreate fires three form POSTs (address,
 * player info, service info), and each reply comes back to mHandler, which picks the case by
 * msg.arg1 and updates views and the shared fields mInfo, mAddressId and hasMoney. The confirm
 * button calls Player.payOrder or opens a recharge screen, and the recharge result reaches
 * mPayCallback, which retries the payment on success. getIntentData must run before initView,
 * because isFreeMail and mPrice drive the freight label and the balance row.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.OrderDetailAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.PayCallBack;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.PayDialog;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import okhttp3.FormBody;

/**
 * 创建订单管理的订单详情页面
 */

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    private GridView gv;
    private RelativeLayout bg_add;

    private ImageView view_doc;//切换¥号view
    private boolean isOff = false;//单点按钮标示位
    private TextView tv_detail, tv_sum, tv_enter, tv_place;//我的金币，合计，确定，选择地址

    /**
     * Holds the order_price extra, which may be null; when non-empty it must be integer text,
     * since the Player.info reply passes it to Integer.valueOf.
     */
    private String mPrice = "0";//运费
    private String mAddressId = "";
    private RelativeLayout rl_place_cur;//显示选择地址
    private ImageView iv_place;//选择图标
    private TextView tv_address, tv_name, tv_phone;
    /**
     * Address from the Player.getAddress reply; it stays null until that reply arrives, and
     * queryUserInfo shows the choose-address prompt while it is null.
     */
    private RegionInfo mInfo;

    /**
     * Falls back to "1" when the intent has no order_id, so the payment paths below always have a
     * non-empty id.
     */
    private String mOrderId = "";
    /**
     * Blocks repeated confirm taps; it is set after the first tap and cleared only in initView and
     * when the pay dialog reports dismissal through onDis.
     */
    private boolean isSendHttp = false;
    /**
     * Decides whether confirm pays directly or opens recharge; recomputed from gold and freight on
     * each Player.info reply.
     */
    private boolean hasMoney = true;

    public static final int Add_Address = 1;
    public static final int Update_Address = 2;

    private TextView tv_qq;
    private RelativeLayout rl_qq;

    /**
     * Read from the SDK_TYPE metadata in initUserData; it chooses between MiguPayActivity and the
     * pay dialog for recharge.
     */
    private String sdkType;
    private AVLoadingIndicatorView loading;//请求菊花

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            // A transport error only shows a toast and skips the arg1 switch, so no field or view
            // changes for that request.
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(OrderDetailActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case ReqType.Player_GetAddress:
                        log.d("--------- Player_GetAddress = " + result);
                        mInfo = JsonParse.getAddress(result);
                        // Keeps the server address id; queryUserInfo then turns the region ids of
                        // mInfo into names and shows them.
                        mAddressId = mInfo.getId();
                        queryUserInfo();
                        break;
                    case ReqType.Player_PayOrder:
                        log.d("--------- Player_PayOrder = " + result);
                        OrderInfo mOrderInfo = JsonParse.getPayOrder(result);
                        loading.setVisibility(View.GONE);
                        // Only the exact text "金额不足" leads to recharge. These sdkType values open
                        // MiguPayActivity and all others use the pay dialog. The same split is used in
                        // onClick.
                        if (mOrderInfo.getErrCode() != null && mOrderInfo.getErrCode().equals("金额不足")) {
                            if (null != mPayDialog) {
                                if(TextUtils.equals(sdkType,"咪咕")||TextUtils.equals(sdkType,"海信")
                                        ||TextUtils.equals(sdkType,"阿里")||TextUtils.equals(sdkType,"康佳")){
                                    Intent intent = new Intent(OrderDetailActivity.this,
                                            MiguPayActivity.class);
                                    startActivity(intent);
                                }else{
                                    mPayDialog.showDialog();
                                }
                            }
                            
                        } else {
                            // A status of "待发货" means payment went through, so the screen closes;
                            // any other status shows the error text in a toast.
                            if (mOrderInfo.getStatus().equals("待发货")) {
                                Toast.makeText(OrderDetailActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(OrderDetailActivity.this, mOrderInfo.getErrCode() + "", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case ReqType.Player_Info:
                        log.d("--------- Player_Info = " + result);
                        // Fills mUserInfo from the reply, and its gold is then compared with the
                        // freight.
                        JsonParse.getLoginAndCreatePlayer(result, mUserInfo);
                        if (!TextUtils.isEmpty(mPrice)) {
                            // Example: gold 3 and mPrice "5" gives -2, so the screen shows the
                            // recharge text and hasMoney becomes false; gold 8 gives 3 and shows
                            // "确定支付".
                            if (mUserInfo.getGold() - Integer.valueOf(mPrice) < 0) {
                                tv_detail.setText("当前金币不足，请充值!");
                                hasMoney = false;
                                tv_enter.setText("充值");
                                // The label appends the character "0" to the price text, so mPrice
                                // "5" shows "运费：50 金币", while "0" shows just "运费：0".
                                tv_sum.setText("运费：" + (mPrice.equals("0") ? mPrice : (mPrice + "0 金币")));
                            } else {
                                tv_detail.setText("当前金币：" + mUserInfo.getGold());
                                hasMoney = true;
                                tv_enter.setText("确定支付");
                                tv_sum.setText("运费：" + (mPrice.equals("0") ? mPrice : (mPrice + "0 金币")));
                            }
                        }
                        break;
                    case ReqType.Main_ServiceInfo:
                        log.d("--------- Main_ServiceInfo = " + result);
                        String QQ_number = JsonParse.getQQ(result);
                        if (QQ_number != null && !QQ_number.isEmpty()) {
                            tv_qq.setText(QQ_number);
                            rl_qq.setVisibility(View.GONE);
                        } else {
                            rl_qq.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Receives the result of the pay dialog: code "0" means the recharge worked, and the order is
     * paid again.
     */
    PayCallBack mPayCallback = new PayCallBack() {
        @Override
        public void payResult(String code, String msg) {
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            if (code.equals("0")) {
                if (null != mOrderId && !mOrderId.isEmpty()) {
                    payOrder(mOrderId);
                }
            } else {
                // finish() does not return, so the toast, the info refresh and the dialog
                // dismissal below still run.
                finish();
            }
            Toast.makeText(OrderDetailActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
            // Re-requests Player.info so gold, hasMoney and the button text reflect the recharge.
            initUserData();
            if (mPayDialog != null) {
                mPayDialog.dismiss();
            }
        }
    };
    //支付管理类
    private PayDialog mPayDialog;
    //免运费标识符
    private boolean isFreeMail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Replies to the requests started here are handled by mHandler, whose handleMessage runs
        // on the main looper, so views are normally bound by initView before the first reply is
        // processed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        getIntentData();
        getAddress();
        initUserData();
        initTopFragment();
        initView();
        getQQ();
    }

    /**
     * Also locks the screen to landscape; freight "0" marks the order as free mail, which hides
     * the balance row and changes the freight label.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        mOrderId = intent.getStringExtra("order_id");
        mPrice = intent.getStringExtra("order_price");
        if (mOrderId == null || mOrderId.isEmpty()) {
            mOrderId = "1";
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (TextUtils.equals(mPrice, "0")) {
            isFreeMail = true;
        }
    }

    private View bg_enter;

    /**
     * Binds views, wires focus and clicks, and builds the pay dialog; initPostageData runs here
     * because tv_sum must be bound first.
     */
    private void initView() {
        isSendHttp = false;
        loading = (AVLoadingIndicatorView) findViewById(R.id.loading_detail_order);
        tv_detail = (TextView) findViewById(R.id.tv_balance_detail1);
        tv_sum = (TextView) findViewById(R.id.tv_sum_detail);

        initPostageData();
        bg_enter = findViewById(R.id.detail_bg_selection);
        tv_enter = (TextView) findViewById(R.id.tv_enter_detail);
        // The highlight frame behind the confirm text appears and grows 5% on focus, and hides and
        // returns to normal size on blur.
        new FocusChangeStyle(tv_enter).setOnFocusChange(new FocusChangeStyle.OnFocusChangeCallBack() {
            @Override
            public void OnFocus(View v, boolean hasFocus) {
                if (hasFocus) {
                    bg_enter.setVisibility(View.VISIBLE);
                    tv_enter.setTextColor(getResources().getColor(R.color.color_yellow_light));
                    bg_enter.animate().scaleX(1.05f).scaleY(1.05f).start();
                } else {
                    bg_enter.setVisibility(View.GONE);
                    tv_enter.setTextColor(getResources().getColor(R.color.white));
                    bg_enter.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });
        tv_address = (TextView) findViewById(R.id.tv_region_detail);
        tv_name = (TextView) findViewById(R.id.tv_name_deliver);
        tv_phone = (TextView) findViewById(R.id.tv_mobile_phone);
        bg_add = (RelativeLayout) findViewById(R.id.add_bg_selection);
        rl_place_cur = (RelativeLayout) findViewById(R.id.rl_region_cur);
        tv_place = (TextView) findViewById(R.id.tv_choose_place);
        iv_place = (ImageView) findViewById(R.id.iv_choose_place);

        tv_qq = (TextView) findViewById(R.id.tv_QQNum_detail);
        rl_qq = (RelativeLayout) findViewById(R.id.rl_QQ);

        // Pressing up from confirm moves to the back button, and initTopFragment sets the matching
        // down link, so the remote can move between the two.
        tv_enter.setNextFocusUpId(R.id.rl_left);

        //给各个默认值,查询数据库
        queryUserInfo();
        RelativeLayout rl_balance = (RelativeLayout) findViewById(R.id.rl_balance_detail);
        // A free-mail order has nothing to pay, so the balance row is hidden.
        if (isFreeMail) {
            rl_balance.setVisibility(View.GONE);
        } else {
            rl_balance.setVisibility(View.VISIBLE);
        }

        view_doc = (ImageView) findViewById(R.id.view_doc_detail);
        gv = (GridView) findViewById(R.id.gv_order_detail);
        gv.setHorizontalSpacing(P.toPix2(10));
        gv.setVerticalSpacing(P.toPix2(10));
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setNumColumns(5);
        // The grid lists the toys of the order from a static list in HOrderChooseActivity, shown
        // five per row.
        OrderDetailAdapter mAdapter = new OrderDetailAdapter(this, HOrderChooseActivity.ToyList, 0);
        gv.setAdapter(mAdapter);
        // The grid takes no focus, so D-pad navigation stays on the back and confirm controls.
        gv.setFocusable(false);
        rl_balance.setOnClickListener(this);
        tv_enter.setOnClickListener(this);

        setGVLayoutParams();

        mPayDialog = new PayDialog(this, mPayCallback);
        // On dismissal the dialog clears isSendHttp, so confirm can be pressed again.
        mPayDialog.setDisCallBack(new PayDialog.DisCallBack() {
            @Override
            public void onDis() {
                isSendHttp = false;
            }
        });
        // Puts initial remote focus on confirm.
        tv_enter.requestFocus();
    }

    /**
     * isFreeMail is true exactly when mPrice is "0", so the plain "0" label below only shows for a
     * missing price; price "12" is formatted as "120".
     */
    private void initPostageData() {
        if (isFreeMail) {
            tv_sum.setText(getString(R.string.free_mail));
        } else {
            if (!TextUtils.isEmpty(mPrice) && !TextUtils.equals(mPrice, "0"))
                tv_sum.setText(getString(R.string.freight_price, mPrice + "0"));
            else
                tv_sum.setText(getString(R.string.freight_price, "0"));
        }
    }

    /**
     * With no address or no province or city id it shows the choose-address prompt and stops;
     * otherwise it looks up each region id in the local database and shows the full address, name
     * and phone.
     */
    @SuppressLint("SetTextI18n")
    private void queryUserInfo() {
        if(mInfo==null||mInfo.getProvinceId()==null||mInfo.getCityId()==null){
            iv_place.setVisibility(View.VISIBLE);
            tv_place.setVisibility(View.VISIBLE);
            rl_place_cur.setVisibility(View.GONE);
            return;
        }
        // Each region id is resolved to its name in the local region table, in order: province,
        // city, district; the district id is not checked for null first.
        RegionInfo region = DataHelper.getInstance(this).queryRegionsSelf(mInfo.getProvinceId());
        mInfo.setProvince(region.getCityName());
        region = DataHelper.getInstance(this).queryRegionsSelf(mInfo.getCityId());
        mInfo.setCity(region.getCityName());
        region = DataHelper.getInstance(this).queryRegionsSelf(mInfo.getDistrictId());
        mInfo.setDistrict(region.getCityName());
        // The displayed address is province, city and district names followed by the street text,
        // with no separators.
        tv_address.setText(mInfo.getProvince() + mInfo.getCity() + mInfo.getDistrict() + mInfo.getAddress());
        tv_name.setText(mInfo.getUserName());
        tv_phone.setText(mInfo.getPhone());
        rl_place_cur.setVisibility(View.VISIBLE);
        iv_place.setVisibility(View.GONE);
        tv_place.setVisibility(View.GONE);

    }

    /**
     * Fixes the grid height to 105 scaled units through P.toPix2, so it keeps its height whatever
     * the number of items.
     */
    private void setGVLayoutParams() {
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) gv.getLayoutParams();
        rlParams.height = P.toPix2(105);
        gv.setLayoutParams(rlParams);
    }

    //初始化界面顶部fragment
    private void initTopFragment() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("订单信息");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back)
                .resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(this);
        // Down from back goes to confirm, pairing with the up link set in initView.
        rl_back.setNextFocusDownId(R.id.tv_enter_detail);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_balance_detail:
                // Flips isOff on each press and reloads the choice icon into view_doc at 15dp.
                if (isOff) {
                    Picasso.with(this).load(R.mipmap.order_detail_choose_on)
                            .resize(D.getDp(15.0f), D.getDp(15.0f)).into(view_doc);
                    isOff = false;
                } else {
                    Picasso.with(this).load(R.mipmap.order_detail_choose_on)
                            .resize(D.getDp(15.0f), D.getDp(15.0f)).into(view_doc);
                    isOff = true;
                }
                break;
            case R.id.tv_enter_detail:
                //防止重复请求
                if (!isSendHttp) {
                    // The spinner is hidden by the pay-order reply or by payResult. An error reply
                    // (what 1) leaves it visible.
                    loading.setVisibility(View.VISIBLE);
                    // mOrderId is never empty after getIntentData, so this check only guards
                    // against later changes.
                    if (null != mOrderId && !mOrderId.isEmpty()) {
                        // hasMoney true pays at once; false sends the user to recharge, using the
                        // same sdkType split as the pay-order reply.
                        if (hasMoney) {
                            payOrder(mOrderId);
                        } else {
                            if (null != mPayDialog) {
                                if(TextUtils.equals(sdkType,"咪咕")||TextUtils.equals(sdkType,"海信")
                                        ||TextUtils.equals(sdkType,"阿里")||TextUtils.equals(sdkType,"康佳")){
                                    Intent intent = new Intent(OrderDetailActivity.this,
                                            MiguPayActivity.class);
                                    startActivity(intent);
                                }else{
                                    mPayDialog.showDialog();
                                }

                            }
                        }
                    }
                    // Set even when recharge opens, so a second tap does nothing until the dialog
                    // is dismissed.
                    isSendHttp = true;
                }
                break;
            case R.id.rl_left:
                // Back always opens the order list and closes this screen instead of returning to
                // the previous one.
                Intent intent = new Intent(this, OrderManageActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void initUserData() {
        // Assumes enough gold until the Player.info reply recomputes it.
        hasMoney = true;
        // sdkType is refreshed here on each call, so the recharge split uses the current metadata
        // value.
        sdkType = Utility.getMetaValue(this, "SDK_TYPE");
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.info");
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_Info, build);
    }

    private void getAddress() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.getAddress");
        HttpThread.startManagePostReq(mHandler, ReqType.Player_GetAddress, build);
    }

    private void getQQ() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.serviceInfo");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_ServiceInfo, build);
    }

    /**
     * Sends the order id to Player.payOrder; the reply is handled in the Player_PayOrder case of
     * mHandler.
     */
    private void payOrder(String orderId) {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.payOrder");
        build.add("orderId", orderId);
        HttpThread.startManagePostReq(mHandler, ReqType.Player_PayOrder, build);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requests the address on every resume, so the first launch sends Player.getAddress
        // twice: once from onCreate and once here.
        getAddress();
        // Restores the freight label, which the Player.info reply may have overwritten.
        initPostageData();
    }

    @Override
    protected void onDestroy() {
        if (mPayDialog != null) {
            mPayDialog.destroy();
        }
        // Empties the static toy list of OrderChooseActivity, which is state shared outside this
        // activity.
        OrderChooseActivity.ToyList.clear();
        super.onDestroy();
    }
}
