/*
 * Shows the recharge items for a TV app and starts a purchase. On create it posts a pay-info
 * request (code 12), which fills mList. If any item has a positive purchase limit, it then asks
 * the server how many times the player bought that item (code 31) and removes the item once the
 * limit is reached. Picking an item through the adapter's focus callback requests an order (code
 * 15). On the "咪咕" channel it passes that order to MainActivity.mMiguPay and returns to
 * MainActivity. Every reply comes back on mHandler: msg.what 1 reports a request error, and
 * otherwise msg.arg1 is matched against the request code given to HttpThread.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.dortetix.zww.tv.mitv.MainActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.LvPayAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFocusItem;
import com.dortetix.zww.tv.mitv.pjh.data.PayInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class MiguPayActivity extends BaseActivity {
    private ListView lv;
    private LvPayAdapter mAdapter;
    private String sdkType;
    /**
     * The adapter shows this same list object: initPay clears it, JsonParse.getPayInfo fills it
     * and dropUsedUpItem removes from it, so each change needs mAdapter.notifyDataSetChanged.
     */
    private List<PayInfo> mList = new ArrayList<PayInfo>();

    /**
     * mPayId and mPayLimitTimes hold the first item with a positive limit. A null mPayId means no
     * buy-count check is pending; case 31 resets it afterwards.
     */
    private int mPayLimitTimes = 0;
    private String mPayId = null;
    private RelativeLayout rl_back;
    private PayInfo mPayInfo;

    private AVLoadingIndicatorView loading;
    /**
     * Keeps repeated clicks from sending more than one order request; it is cleared when the code
     * 15 reply is handled.
     */
    private boolean isSendHttp = false;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (msg.what == 1) {
                Toast.makeText(MiguPayActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case 12://获取充值信息
                        log.d("--------- Main_PayInfo = " + result);
                        ReqData data = JsonParse.getPayInfo(result, mList);
                        // A missing code counts as success, the same as "0".
                        if (data.getCode() == null || data.getCode().equals("0")) {
                            loading.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                            // Only the first limited item in list order is checked, because the
                            // loop stops at the first match.
                            for (PayInfo info : mList) {
                                if (info.getLimitTimes() > 0) {
                                    mPayId = info.getId();
                                    mPayLimitTimes = info.getLimitTimes();
                                    break;
                                }
                            }
                            log.d("------0--- mList = " + mList.size());
                            // When a limited item exists, the list refresh waits for the buy-count
                            // reply in case 31 so a used-up item never shows.
                            if (!TextUtils.isEmpty(mPayId)) {
                                httpCheckFirstPay(mPayId);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(MiguPayActivity.this, "获取充值信息失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 13:
                        // Writes the login reply into mUserInfo, which getPayOrder later reads for
                        // the account and id.
                        JsonParse.getLoginAndCreatePlayer(result, mUserInfo);
                        break;
                    case 15:
                        isSendHttp = false;
                        String order = JsonParse.getOrder(result);
                        if (TextUtils.equals(sdkType, "咪咕")) {
                            log.d("----------- 启动咪咕支付 ---------");
                            String id = "";
                            if (!TextUtils.isEmpty(mPayInfo.getId())) {
                                String idStr = mPayInfo.getId().toString();
                                // Keeps only the last character of the id, for example "1003"
                                // becomes "3", and that character is what onPay receives.
                                id = idStr.substring(idStr.length() - 1, idStr.length());
                            }
                            if (!TextUtils.isEmpty(id)) {
                                MainActivity.mMiguPay.onPay(id, order);
                                Intent intent = new Intent(MiguPayActivity.this, MainActivity.class);
                                startActivity(intent);
                                // Finishing after starting MainActivity keeps this screen off the
                                // back stack.
                                finish();
                            } else {
                                Toast.makeText(MiguPayActivity.this, "支付参数异常", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 31:
                        // Example: with limit 1, a bought count of 1 gives 1 <= 1 and the item is
                        // removed, while a count of 0 keeps it.
                        dropUsedUpItem(mList, mPayId, mPayLimitTimes, JsonParse.getBuyTimes(result));
                        mAdapter.notifyDataSetChanged();
                        mPayId = null;
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migu_pay);
        // initPay runs before init, so the handler's later use of lv, loading and mAdapter depends
        // on the reply arriving after onCreate has created them.
        initPay();
        init();
        initTopFragment();
    }

    private void init() {
        sdkType = Utility.getMetaValue(MiguPayActivity.this, "SDK_TYPE");
        mAdapter = new LvPayAdapter(MiguPayActivity.this, mList);
        lv = (ListView) findViewById(R.id.lv_migu);
        lv.setItemsCanFocus(true);
        // Gives the list the initial focus so remote-control navigation starts on the items.
        lv.requestFocus();
        lv.setAdapter(mAdapter);
        mAdapter.setFocusCall(new OnFocusItem() {
            @Override
            public void onClickFocus(int position) {
                // The position indexes mList directly, which is valid because the adapter was
                // built on the same list.
                mPayInfo = mList.get(position);
                getPayOrder();
            }
        });
        loading = (AVLoadingIndicatorView) findViewById(R.id.loading_migu);
        loading.setVisibility(View.VISIBLE);
    }

    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("充值");
        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("充值");
        ImageView iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        // Scales the back icon to 38 units converted through P.toPix2 before showing it.
        Picasso.with(MiguPayActivity.this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取支付订单
     */
    private void getPayOrder() {
        String payType = getPayType(sdkType);
        if (!isSendHttp) {
            isSendHttp = true;
            // serverId is fixed at 1, and payType comes from the channel mapping in getPayType.
            String params = "dortetix_sdk_pay_start.jsp?" + "account=" + mUserInfo.getAccount()
                    + "&itemId=" + mPayInfo.getId() + "&accountId=" + mUserInfo.getId() + "&payType=" + payType + "&serverId=1";
            HttpThread.startPayPostReq(mHandler, 15, params, true);
        }
    }

    public static void dropUsedUpItem(List<PayInfo> list, String payId, int limitTimes, int times) {
        // Nothing is removed until the bought count reaches the limit. If several items share the
        // id, the last match is the one removed.
        if (limitTimes <= times) {
            PayInfo pay = null;
            for (PayInfo info : list) {
                if (TextUtils.equals(info.getId(), payId)) {
                    pay = info;
                }
            }
            if (pay != null) {
                list.remove(pay);
            }
        }
    }

    /**
     * 渠道对应的支付类型
     */
    public static String getPayType(String sdkType) {
        // A null or unrecognised sdkType falls back to "kukai", the same value as the "酷开" branch.
        String payType = "kukai";
        if (TextUtils.equals(sdkType, "小米游戏")) {
            payType = "xiaomi_game";
        } else if (TextUtils.equals(sdkType, "酷开")) {
            payType = "kukai";
        } else if (TextUtils.equals(sdkType, "小米应用")) {
            payType = "xiaomi_app";
        } else if (TextUtils.equals(sdkType, "当贝")) {
            payType = "dangbei";
        } else if (TextUtils.equals(sdkType, "咪咕")) {
            payType = "migu";
        }
        return payType;
    }

    /**
     * 获取充值信息
     */
    private void initPay() {
        mList.clear();
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.payInfo");
        // Code 12 sends the reply to the pay-info case of mHandler.
        HttpThread.startHttpReqPost(mHandler, 12, build);
    }

    /**
     * 检查首充信息
     */
    private void httpCheckFirstPay(String id) {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.buyTimes");
        build.add("id", id);
        // Code 31 sends the bought count to the case that drops used-up items.
        HttpThread.startHttpReqPost(mHandler, 31, build);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes the screen, and the key is still passed on to the superclass.
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
