package com.dortetix.zww.tv.mitv.pjh.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.activity.MiguPayActivity;
import com.dortetix.zww.tv.mitv.pjh.adapter.LvPayAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFocusItem;
import com.dortetix.zww.tv.mitv.pjh.callback.PayCallBack;
import com.dortetix.zww.tv.mitv.pjh.data.PayInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.util.log;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * The in-app recharge dialog. It lists the pay items of Main.payInfo, creates an order on the pay
 * host for the chosen item and hands the order to the channel's billing (Xiaomi for 小米应用 and
 * 小米游戏). The outcome goes to mPayCallback as (code, message): "0" paid, "2" not paid, "3" no
 * order. The dialog is built on each showDialog() after destroy(), so one instance can be reused.
 */
public class PayDialog {
    /** Result code of the Xiaomi pay listener for a completed payment. */
    private static final int MI_PAY_SUCCESS = 0;

    /** Read by MainActivity, which forwards pay-activity results to it. */
    public PayCallBack mPayCallback;

    private Context mContext;
    private Dialog mDialog;
    private ListView lv;
    private LvPayAdapter mAdapter;
    private List<PayInfo> mList = new ArrayList<PayInfo>();
    private DisCallBack mDisCallBack;
    private String sdkType;

    private int mPayLimitTimes = 0;
    private String mPayId = null;
    private PayInfo mPayInfo;
    private boolean isSendHttp = false;

    public interface DisCallBack {
        void onDis();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after destroy() are dropped.
            if (mDialog == null) {
                return;
            }
            String result = (String) msg.obj;
            if (msg.what == ReqType.HTTP_RESPONSE_ERROR) {
                if (msg.arg1 == ReqType.dortetix_sdk_pay_start) {
                    isSendHttp = false;
                    mPayCallback.payResult("3", "订单信息获取失败");
                } else {
                    Toast.makeText(mContext, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            switch (msg.arg1) {
                case ReqType.Main_PayInfo:
                    log.d("--------- PayDialog Main_PayInfo = " + result);
                    ReqData data = JsonParse.getPayInfo(result, mList);
                    // A missing code counts as success, as in MiguPayActivity.
                    if (data.getCode() == null || data.getCode().equals("0")) {
                        // Only the first item with a purchase limit is checked with Player.buyTimes;
                        // the list is refreshed after that reply.
                        for (PayInfo info : mList) {
                            if (info.getLimitTimes() > 0) {
                                mPayId = info.getId();
                                mPayLimitTimes = info.getLimitTimes();
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(mPayId)) {
                            httpCheckFirstPay(mPayId);
                        } else {
                            refreshList();
                        }
                    } else {
                        Toast.makeText(mContext, "获取充值信息失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ReqType.dortetix_sdk_pay_start:
                    isSendHttp = false;
                    String order = JsonParse.getOrder(result);
                    if (TextUtils.isEmpty(order)) {
                        mPayCallback.payResult("3", "订单信息获取失败");
                    } else {
                        startChannelPay(order);
                    }
                    break;
                case ReqType.Player_BuyTimes:
                    // A limited item that has been bought its limit of times is no longer offered.
                    MiguPayActivity.dropUsedUpItem(mList, mPayId, mPayLimitTimes, JsonParse.getBuyTimes(result));
                    refreshList();
                    mPayId = null;
                    break;
            }
        }
    };

    /**
     * Without a callback of the host, the outcome is shown as a toast.
     */
    public PayDialog(Context context) {
        this(context, new PayCallBack() {
            @Override
            public void payResult(String code, String msg) {
                Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public PayDialog(Context context, PayCallBack callBack) {
        mContext = context;
        mPayCallback = callBack;
    }

    public void setDisCallBack(DisCallBack callBack) {
        mDisCallBack = callBack;
    }

    /**
     * Shows the dialog and requests the pay items again, so the list and the buy limit are current.
     */
    public void showDialog() {
        if (mDialog == null) {
            initDialog();
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        initPay();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Closes and drops the dialog; a later showDialog() builds it again.
     */
    public void destroy() {
        dismiss();
        mDialog = null;
        lv = null;
        mAdapter = null;
        mList.clear();
        mPayId = null;
        isSendHttp = false;
    }

    private void initDialog() {
        sdkType = Utility.getMetaValue(mContext, "SDK_TYPE");
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_pay, null);
        TextView tv_title = (TextView) root.findViewById(R.id.tv_title_dialog_pay);
        tv_title.setText("充值");
        mAdapter = new LvPayAdapter(mContext, mList);
        mAdapter.setFocusCall(new OnFocusItem() {
            @Override
            public void onClickFocus(int position) {
                if (position < mList.size()) {
                    mPayInfo = mList.get(position);
                    getPayOrder();
                }
            }
        });
        lv = (ListView) root.findViewById(R.id.lv_dialog_pay);
        lv.setItemsCanFocus(true);
        lv.setAdapter(mAdapter);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDisCallBack != null) {
                    mDisCallBack.onDis();
                }
            }
        });
    }

    /**
     * Creates the order for mPayInfo on the pay host; a second click waits for the first reply.
     */
    private void getPayOrder() {
        if (!isSendHttp) {
            isSendHttp = true;
            String params = "dortetix_sdk_pay_start.jsp?" + "account=" + BaseActivity.mUserInfo.getAccount()
                    + "&itemId=" + mPayInfo.getId() + "&accountId=" + BaseActivity.mUserInfo.getId()
                    + "&payType=" + MiguPayActivity.getPayType(sdkType) + "&serverId=1";
            HttpThread.startPayPostReq(mHandler, ReqType.dortetix_sdk_pay_start, params, true);
        }
    }

    /**
     * Hands the order to the channel's billing. Only the Xiaomi channels have one; any other
     * channel that reaches this dialog cannot take the payment, which is reported as not paid.
     */
    private void startChannelPay(String order) {
        if ((TextUtils.equals(sdkType, "小米应用") || TextUtils.equals(sdkType, "小米游戏"))
                && mContext instanceof Activity) {
            int price = (int) Math.round(mPayInfo.getCurrency() * 100);
            MiCommplatform.getInstance().miUniPay((Activity) mContext, order, price, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(final int code) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            log.d("--------- PayDialog mi pay code = " + code);
                            if (mDialog == null) {
                                return;
                            }
                            if (code == MI_PAY_SUCCESS) {
                                mPayCallback.payResult("0", "支付成功");
                            } else {
                                mPayCallback.payResult("2", "支付失败");
                            }
                        }
                    });
                }
            });
        } else {
            log.d("--------- PayDialog no billing for " + sdkType);
            mPayCallback.payResult("2", "支付失败");
        }
    }

    /**
     * The list takes focus only once it has rows; it then hands it to a row for the D-pad.
     */
    private void refreshList() {
        mAdapter.notifyDataSetChanged();
        lv.requestFocus();
    }

    private void initPay() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.payInfo");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_PayInfo, build);
    }

    private void httpCheckFirstPay(String id) {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.buyTimes");
        build.add("id", id);
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_BuyTimes, build);
    }
}
