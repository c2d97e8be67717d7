/*
 * Shows the player's play records, fetched with request code 10. A loading indicator stays up
 * until the reply, and an empty text appears when there are no records or the fetch fails.
 * initViews builds the records list and hands it to CoinAdapter; the handler's case 10 has
 * ResponseParser fill that same list before notifying the adapter. The title bar's charge button
 * does not act directly: it posts a local message with what 1000 to the same handler. The handler
 * opens MiguPayActivity when the saved SDK_TYPE is "咪咕", and the PayDialog otherwise.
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
import com.dortetix.zww.tv.pjh.adapter.CoinAdapter;
import com.dortetix.zww.tv.pjh.bean.ApiResult;
import com.dortetix.zww.tv.pjh.bean.PlayRecord;
import com.dortetix.zww.tv.pjh.net.ApiClient;
import com.dortetix.zww.tv.pjh.net.ResponseParser;
import com.dortetix.zww.tv.pjh.util.PrefsUtil;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.dortetix.zww.tv.pjh.view.SessionDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class PlayRecordActivity extends BaseActivity implements View.OnClickListener {
    private PayDialog payDialog;
    private AVLoadingIndicatorView loadingView;
    private ListView listView;
    private CoinAdapter adapter;
    private List<PlayRecord> records;
    private TextView emptyView;
    /**
     * Local message code for the charge button. It must differ from 1, which the handler treats as
     * a request error, and it is checked before the arg1 switch.
     */
    private final int payMessageWhat = 1000;
    private String sdkType;

    private void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_history);
        setLandscape();
        // initViews runs before loadRecords, so the views and adapter that the reply handler
        // touches are already assigned.
        initViews();
        loadRecords();
        initTitle();
    }

    private void initViews() {
        sdkType = PrefsUtil.getString(this, "SDK_TYPE");
        // Created before the adapter, so the adapter and the parser in the handler share this one
        // list.
        records = new ArrayList<PlayRecord>();
        payDialog = new PayDialog(this);
        emptyView = (TextView) findViewById(R.id.tv_empty_history);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_record);
        listView = (ListView) findViewById(R.id.lv_history);
        adapter = new CoinAdapter(this, records, 1);
        listView.setAdapter(adapter);
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("游戏记录");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        // The title bar's right text becomes a charge button, routed through onClick.
        TextView btnCharge = (TextView) findViewById(R.id.tv_right);
        btnCharge.setVisibility(View.VISIBLE);
        btnCharge.setText("充值");
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);

        ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38), ScreenUtil.scale(38)).into(ivLeft);
        rlLeft.setOnClickListener(this);
        btnCharge.setOnClickListener(this);
    }

    private void loadRecords() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.playRecords");
        // Request code 10 is the case that the handler's switch on msg.arg1 uses for this reply.
        ApiClient.sendRequest(handler, 10, params);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            final String result = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(PlayRecordActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                // A failed record request ends the loading like a failure reply does.
                if (msg.arg1 == 10) {
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("数据获取失败");
                }
            } else {
                if (payMessageWhat == msg.what) {
                    if (TextUtils.equals(sdkType, "咪咕")) {
                        Intent intent = new Intent(PlayRecordActivity.this, MiguPayActivity.class);
                        startActivity(intent);
                    } else {
                        payDialog.showDialog();
                    }
                } else {
                    switch (msg.arg1) {
                        case 10:
                            loadingView.setVisibility(View.GONE);
                            // The parser fills records and returns the reply's status code; a null
                            // code or "0" counts as success.
                            ApiResult apiResult = ResponseParser.parsePlayRecords(result, records);
                            if (apiResult.getCode() == null || apiResult.getCode().equals("0")) {
                                adapter.notifyDataSetChanged();
                                if (records.size() > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                } else {
                                    listView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The code "ERR_SESSION_000001" opens SessionDialog instead of the
                                // failure toast. Both failure paths hide the list and show
                                // "数据获取失败".
                                if ("ERR_SESSION_000001".equals(apiResult.getCode())) {
                                    SessionDialog.getInstance(PlayRecordActivity.this).showDialog();
                                } else {
                                    Toast.makeText(PlayRecordActivity.this, "获取抓取记录失败", Toast.LENGTH_SHORT).show();
                                }
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                emptyView.setText("数据获取失败");
                            }
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // No null check here: payDialog is assigned in initViews during onCreate.
        payDialog.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_right:
                // Posted to the handler rather than handled here, so the choice between
                // MiguPayActivity and PayDialog lives in one place. msg.obj is null for this
                // message and is not read.
                handler.sendEmptyMessage(payMessageWhat);
                break;
        }
    }
}
