/*
 * Shows the player's coin balance and a list of coin records inside a scroll view on a landscape
 * screen, with a back button and a recharge button in the title bar. onCreate sends Player.balance
 * and Player.info, and the handler tells their replies apart by msg.arg1, 11 and 13. The balance
 * reply fills the records list that the adapter was built with. D-pad keys scroll the view by
 * hand, and the scroll offset is saved on stop and on each balance reply, then put back
 * afterwards. A recharge click goes through the handler, which opens either MiguPayActivity or the
 * PayDialog depending on the stored SDK type.
 */
package com.dortetix.zww.tv.pjh.activity;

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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.adapter.CoinAdapter;
import com.dortetix.zww.tv.pjh.model.ApiResult;
import com.dortetix.zww.tv.pjh.model.CoinRecord;
import com.dortetix.zww.tv.pjh.net.ApiClient;
import com.dortetix.zww.tv.pjh.net.ResponseParser;
import com.dortetix.zww.tv.pjh.util.PrefsUtil;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.dortetix.zww.tv.pjh.view.SessionDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class CoinActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 布局相关
     */
    private TextView priceView;
    private ScrollView scrollView;

    /**
     * Payment dialog opened on recharge unless sdkType selects MiguPayActivity; it is created in
     * initViews and released in onDestroy.
     */
    private PayDialog paymentHelper;
    private ListView listView;
    /**
     * 适配器对应的数据
     */
    private List<CoinRecord> records;
    private CoinAdapter adapter;
    /**
     * 预加载progress
     */
    private AVLoadingIndicatorView loadingView;
    /**
     * 数据更新失败提示
     */
    private TextView emptyView;

    /**
     * Message what value for the recharge click, kept apart from 1, which the handler treats as a
     * failed request.
     */
    private final int payMessage = 1000;

    /**
     * Scroll offset saved in onStop and before each balance reply is applied; 0 is read by
     * restoreScroll as nothing to restore.
     */
    private int savedScrollY;
    /**
     * Written by onKeyDown and onKeyUp, and read only for logging in dispatchKeyEvent.
     */
    private int scrollDirection;

    /**
     * Read from preferences in requestBalance, which onCreate calls before the title bar listeners
     * exist, so it is set before any recharge click reaches the handler.
     */
    private String sdkType;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(CoinActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else if (payMessage == msg.what) {
                if (TextUtils.equals(sdkType, "咪咕")) {
                    Intent intent = new Intent(CoinActivity.this, MiguPayActivity.class);
                    startActivity(intent);
                } else {
                    paymentHelper.open();
                }
            } else {
                switch (msg.arg1) {
                    case 11:
                        // Taken before the list is refilled, so restoreScroll below can return to
                        // where the user was.
                        savedScrollY = scrollView.getScrollY();
                        LogUtil.log("--------- Player_PlayRecords = " + result);
                        loadingView.setVisibility(View.GONE);
                        // records, the list the adapter holds, is passed in to be filled; a
                        // non-null code other than "0" counts as failure and leaves the failure
                        // text showing.
                        ApiResult baseMsg = ResponseParser.parseBalance(result, records);
                        if (baseMsg.getCode() != null && !baseMsg.getCode().equals("0")) {
                            // The session error code shows the shared SessionDialog instead of the
                            // generic toast.
                            if ("ERR_SESSION_000001".equals(baseMsg.getCode())) {
                                SessionDialog.getInstance(CoinActivity.this).showDialog();
                            } else {
                                Toast.makeText(CoinActivity.this, "获取记录失败", Toast.LENGTH_SHORT).show();
                            }
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("数据获取失败");
                            return;
                        }
                        // The height is set before notifying the adapter, so the list is sized for
                        // the new row count when it redraws.
                        adjustListHeight();
                        adapter.notifyDataSetChanged();
                        restoreScroll();
                        if (records.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 12:
                        LogUtil.log("--------- Main_PayInfo = " + result);
                        break;
                    case 13:
                        // Updates the shared LoginActivity.userInfo in place, then shows its coin
                        // count.
                        ResponseParser.parsePlayerInfo(result, LoginActivity.userInfo);
                        priceView.setText("" + LoginActivity.userInfo.getCoin());
                        break;
                }
            }
        }
    };

    private void initViews() {
        paymentHelper = new PayDialog(this);
        priceView = (TextView) findViewById(R.id.tv_coin_price);
        // LoginActivity.userInfo must be non-null before this screen starts, since getCoin is
        // called on it here, in onResume and in the tag 13 reply.
        priceView.setText("" + LoginActivity.userInfo.getCoin());
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_coin);
        emptyView = (TextView) findViewById(R.id.tv_empty_coin);
        scrollView = (ScrollView) findViewById(R.id.scroll_coin);
        scrollView.smoothScrollTo(0, 0);
        listView = (ListView) findViewById(R.id.lv_coin);
        adapter = new CoinAdapter(this, 2, records);
        listView.setAdapter(adapter);
    }

    private void adjustListHeight() {
        RelativeLayout.LayoutParams params_list = (RelativeLayout.LayoutParams)
                listView.getLayoutParams();
        // Gives the list an explicit height of 56 scaled units per row plus 2 per row, changing
        // the params object in place; e.g. 3 records give 3 * scale(56) + scale(6).
        params_list.height = records.size() * ScreenUtil.scale(56) + ScreenUtil.scale(records.size() * 2);
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_fragment);
        tvTitle.setText("我的娃娃币");
        TextView tvLeft = (TextView) findViewById(R.id.tv_left);
        tvLeft.setVisibility(View.VISIBLE);
        TextView tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("充值");
        ImageView ivRight = (ImageView) findViewById(R.id.iv_right);
        ivRight.setVisibility(View.GONE);
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout bgLeft = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38),
                ScreenUtil.scale(38)).into(ivLeft);
        bgLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
    }

    /**
     * 查询记录
     */
    private void requestBalance() {
        sdkType = PrefsUtil.getString(this, "SDK_TYPE");
        // Sits in the balance request, so every refresh, including the one in onResume, asks for
        // landscape again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Created once only, so the adapter keeps the same list object across refreshes.
        if (records == null) {
            records = new ArrayList<CoinRecord>();
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.balance");
        ApiClient.request(handler, 11, builder);
    }

    /**
     * 请求用户信息
     */
    private void requestInfo() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.info");
        ApiClient.request(handler, 13, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin);
        // requestBalance must run before initViews, because it creates the records list the
        // adapter is built with.
        requestBalance();
        requestInfo();
        initTitleBar();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.log("---onKeyDown--->" + event.getAction());
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // A value of 1 means down and 2 means up. It stays 0 until the first D-pad up or
                // down key. dispatchKeyEvent takes the direction from each event's own key.
                scrollDirection = 2;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scrollDirection = 1;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Sets the same values as onKeyDown, so the last D-pad key pressed or released decides
        // scrollDirection.
        LogUtil.log("---onKeyUp--->" + event.getAction());
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                scrollDirection = 2;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scrollDirection = 1;
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.log("---dispatch--->" + scrollDirection);
        // This is called for every key event, down and up alike, before onKeyDown. Only D-pad
        // down and up events scroll, each by scale(112), the height of two scale(56) rows, in the
        // direction of the event's own key.
        int scrollY = scrollView.getScrollY();
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // ScrollView.smoothScrollTo keeps the target inside the scroll range, so down at the
            // bottom or up at the top does not move past the ends.
            scrollView.smoothScrollTo(0, scrollY + ScreenUtil.scale(112));
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            scrollView.smoothScrollTo(0, scrollY - ScreenUtil.scale(112));
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first start sends Player.balance twice.
        // The coin label is reset from userInfo without a new Player.info request.
        requestBalance();
        restoreScroll();
        if (priceView != null) {
            priceView.setText("" + LoginActivity.userInfo.getCoin());
        }
    }

    private void restoreScroll() {
        // 0 is taken as no saved offset, so a saved position at the very top is not re-applied.
        if (scrollView != null && 0 != savedScrollY) {
            scrollView.smoothScrollTo(0, savedScrollY);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // scrollView is set in onCreate, so it is non-null by the time onStop runs.
        savedScrollY = scrollView.getScrollY();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_right:
                // The click is routed through the handler's payMessage branch, which picks the
                // payment screen from sdkType.
                handler.sendEmptyMessage(payMessage);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // paymentHelper is created in initViews during onCreate, and it is released before the
        // base class is destroyed.
        paymentHelper.release();
        super.onDestroy();
    }
}
