/*
 * Shows the player's coin balances and a list of balance records, and opens a recharge flow.
 * onCreate requests Player.info and builds the header and list. Every onResume requests
 * Main.configInfo, whose reply stores the config, reads the SDK_TYPE meta value and only then
 * requests Player.balance to refill the list. All replies come through mHandler, which routes on
 * msg.what for errors and the local recharge message, and on msg.arg1 for the request type.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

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

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.LvAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.BalanceConfigInfo;
import com.dortetix.zww.tv.mitv.pjh.data.BalanceInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.PayDialog;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class CoinActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Both labels show mUserInfo's getGold() and getGoldGiving() values; they are set from the
     * cached user in initView and onResume, and again after each Player_Info reply.
     */
    private TextView tvSumPay,tvGiving;
    /**
     * Set from the SDK_TYPE meta value in initData, so it is null until the first Main_ConfigInfo
     * reply; until then the recharge button always falls to the PayDialog branch.
     */
    private String sdkType;
    private PayDialog instancePay ;
    private TextView tv_empty;
    private AVLoadingIndicatorView load;
    private ListView lv;
    private LvAdapter mAdapter;

    /**
     * Filled by JsonParse.getPlayBalance and held by mAdapter itself, so it is cleared and
     * refilled in place rather than replaced, and rows appear only after notifyDataSetChanged.
     */
    private List<BalanceInfo> mCoinList = new ArrayList<>();
    private List<BalanceConfigInfo> mConfigList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin);

        // The request goes out before initView creates the labels, but its reply is handled
        // through mHandler on the main thread after onCreate returns, so tvSumPay and tvGiving
        // exist by then.
        initUserData();
        initTopFragment();

        initView();
    }

    private void initView() {
        instancePay =new PayDialog(this);
        tvSumPay = (TextView) findViewById(R.id.t_sum_pay);
        tvSumPay.setText(""+mUserInfo.getGold());
        tvGiving = (TextView) findViewById(R.id.tv_giving_pay);
        tvGiving.setText(""+mUserInfo.getGoldGiving());

        load = (AVLoadingIndicatorView) findViewById(R.id.loading_coin);
        tv_empty = (TextView) findViewById(R.id.tv_empty_coin);
        lv = (ListView) findViewById(R.id.lv_coin);
        mAdapter = new LvAdapter(this,2,mCoinList);
        lv.setAdapter(mAdapter);
        // Lets focus move into views inside each row, so remote-control navigation can reach row
        // contents.
        lv.setItemsCanFocus(true);
    }

    private void setLvLayoutParams() {
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        // Height grows with the row count: n rows take n*P.toPix2(60) plus P.toPix2(n*2). For 3
        // rows that is 3*P.toPix2(60)+P.toPix2(6); an empty list gives P.toPix2(0). The params
        // object is changed in place.
        rlParams.height = mCoinList.size()*P.toPix2(60)+P.toPix2(mCoinList.size()*2);
    }

    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("我的娃娃币");
        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("充值");
        ImageView iv_top_right = (ImageView) findViewById(R.id.iv_right);
        iv_top_right.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).
                resize(P.toPix2(38),P.toPix2(38)).into(iv_back);

        rl_back.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        // Initial focus sits on the recharge text, so the first select press on the remote opens
        // the recharge flow.
        tv_right.requestFocus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_right:
                // The click is posted to mHandler instead of acting here, so the choice between
                // activity and dialog is made in handleMessage.
                mHandler.sendEmptyMessage(PLAY_DIALOG);
                break;
        }
    }
    /**
     * Local code compared on msg.what after the error code; any other what value is treated as an
     * HTTP reply and routed by msg.arg1.
     */
    private final int PLAY_DIALOG = 1000;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                //请求错误
                Toast.makeText(CoinActivity.this,"请求错误："+result,Toast.LENGTH_SHORT).show();
            } else if (PLAY_DIALOG == msg.what) {
                // These four SDK_TYPE values open MiguPayActivity; every other value, null
                // included, shows the in-app PayDialog.
                if (TextUtils.equals(sdkType,"咪咕") || TextUtils.equals(sdkType,"海信")
                        || TextUtils.equals(sdkType,"阿里") || TextUtils.equals(sdkType,"康佳")){
                    Intent intent = new Intent(CoinActivity.this,MiguPayActivity.class);
                    startActivity(intent);
                }else {
                    instancePay.showDialog();
                }
            } else {
                switch (msg.arg1) {

                    //获取请求的数据
                    case ReqType.Player_Balance:
                        load.setVisibility(View.GONE);
                        ReqData data = JsonParse.getPlayBalance(result,mCoinList,mConfigList);
                        // A missing code counts as success just like "0". On success the list
                        // height is recomputed from the new row count before the adapter refresh,
                        // and the empty label shows only when no rows were parsed.
                        if (data.getCode() == null || data.getCode().equals("0")){
                            setLvLayoutParams();
                            mAdapter.notifyDataSetChanged();
                            if (mCoinList.size()>0){
                                tv_empty.setVisibility(View.GONE);
                            }else {
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                        }else {
                            // Any other code only toasts; both error paths then show the empty
                            // label with the failure text.
                            if ("ERR_SESSION_000001".equals(data.getCode())){
                                //session信息过期——需重新登录
                                ReminderDialog.getInstance(CoinActivity.this).showDialog();
                            }else {
                                Toast.makeText(CoinActivity.this,"获取记录失败",Toast.LENGTH_SHORT).show();
                            }
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("数据获取失败");
                        }
                        break;
                    //用户信息返回的数据
                    case ReqType.Player_Info:
                        JsonParse.getLoginAndCreatePlayer(result,mUserInfo);
                        tvSumPay.setText(""+mUserInfo.getGold());
                        tvGiving.setText(""+mUserInfo.getGoldGiving());

                        break;
                    case ReqType.Main_ConfigInfo:
                        JsonParse.getConfigJson(result,mConfigList);
                        // Balance is requested only after the config reply. Each onResume
                        // therefore reruns config then balance, so coming back from the recharge
                        // screen reloads the records.
                        initData();
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The PayDialog is released before the superclass teardown.
        instancePay.destroy();
        super.onDestroy();
    }

    private void initData(){
        sdkType = Utility.getMetaValue(this,"SDK_TYPE");
        // Landscape is requested each time a config reply arrives, not once at creation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Cleared before the request so a repeated load replaces the old rows instead of adding to
        // them.
        mCoinList.clear();
        FormBody.Builder build = new FormBody.Builder();
        build.add("action","Player.balance");
        HttpThread.startHttpReqPost(mHandler,ReqType.Player_Balance,build);

    }

    private void initUserData(){
        FormBody.Builder build = new FormBody.Builder();
        build.add("action","Player.info");
        HttpThread.startHttpReqPost(mHandler,ReqType.Player_Info,build);
    }
    private void checkCoinType() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action","Main.configInfo");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_ConfigInfo,build);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels are refreshed from the cached mUserInfo only. Player.info is requested once, from
        // onCreate, and its Player_Info reply updates them.
        checkCoinType();

        if (tvSumPay != null){
            tvSumPay.setText(""+mUserInfo.getGold());
            tvGiving.setText(""+mUserInfo.getGoldGiving());
        }
    }
}
