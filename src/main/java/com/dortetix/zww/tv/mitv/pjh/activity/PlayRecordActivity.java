/*
 * Shows the player's play-record list on a landscape TV screen and offers a recharge entry in the
 * top bar. onCreate builds an empty record list, binds it to the ListView and posts a record
 * request whose reply comes back through mHandler. The handler fills that shared list in place,
 * resizes the ListView to the row count and refreshes the adapter, or shows a failure text. The
 * recharge button also goes through mHandler, with the PLAY_DIALOG code, and the SDK_TYPE meta
 * value decides whether it opens a separate pay screen or the pay dialog.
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
import com.dortetix.zww.tv.mitv.pjh.data.RecordsInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.PayDialog;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 游戏记录类
 */
public class PlayRecordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Its height comes from setLvLayoutParams and the row count, not from the layout alone.
     */
    private ListView lv;
    /**
     * Shared with mAdapter: JsonParse.getPlayHistory fills this same list, so the adapter shows
     * new rows only after notifyDataSetChanged.
     */
    private List<RecordsInfo> mRecordList;//抓取记录
    private LvAdapter mAdapter;
    //无数据时显示的界面，需要的控件
    private TextView tv_empty;
    /**
     * Loading spinner; hidden as soon as any reply for the list arrives, whether success or error.
     */
    private AVLoadingIndicatorView load;
    /**
     * Created in initView and released in onDestroy, so it lives as long as the screen.
     */
    private PayDialog instance;//支付弹窗
    /**
     * Read once from the app's meta-data in initView and compared in mHandler when recharge is
     * pressed.
     */
    private String sdkType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData and initTopFragment, because it creates mRecordList, the
        // adapter and the views the reply handler uses. The reply runs on the main thread, so it
        // is handled only after onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_history);
        getIntentMethod();
        initView();
        initData();
        initTopFragment();
    }

    private void getIntentMethod() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void initView() {
        // Read here, before any click can reach the handler that compares it.
        sdkType = Utility.getMetaValue(this, "SDK_TYPE");
        mRecordList = new ArrayList<>();
        instance = new PayDialog(this);
        tv_empty = (TextView) findViewById(R.id.tv_empty_history);
        load = (AVLoadingIndicatorView) findViewById(R.id.loading_record);
        lv = (ListView) findViewById(R.id.lv_history);
        // The final argument 1 is passed through to LvAdapter as given.
        mAdapter = new LvAdapter(PlayRecordActivity.this, mRecordList, 1);
        lv.setAdapter(mAdapter);
        // Lets focusable views inside each row take remote-control focus, not only the row itself.
        lv.setItemsCanFocus(true);
        // Runs while the list is still empty, so the first height is computed from a row count of
        // zero.
        setLvLayoutParams();
    }

    /**
     * 重新调整listview的layout
     */
    private void setLvLayoutParams() {
        //调整ListView的长度
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        // Each row is counted as 71 units plus 2 units of spacing, both scaled by P.toPix2; for 3
        // records that is 3 * toPix2(71) + toPix2(6). The params object is changed in place.
        rlParams.height = mRecordList.size() * P.toPix2(71) + P.toPix2(mRecordList.size() * 2);
    }

    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("游戏记录");

        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);

        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("充值");

        ImageView iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);

        Picasso.with(this).
                load(R.mipmap.fragment_top_back).
                resize(P.toPix2(38), P.toPix2(38)).
                into(iv_back);

        rl_back.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        // Gives the recharge button the first remote focus on this screen.
        tv_right.requestFocus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_right:
                // Goes through mHandler instead of acting here, so the choice of pay screen is
                // made in the handler.
                mHandler.sendEmptyMessage(PLAY_DIALOG);
                break;
        }
    }

    private void initData() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.playRecords");
        // mHandler recognises the reply by this code in msg.arg1.
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_PlayRecords, build);
    }

    @Override
    protected void onDestroy() {
        // Releases the pay dialog before the base class tears the activity down.
        instance.destroy();
        super.onDestroy();
    }

    //弹窗
    private final int PLAY_DIALOG = 1000;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen was left is dropped.
            if (isFinishing()) return;
            String result = (String) msg.obj;
            // Checked first, on msg.what; PLAY_DIALOG also arrives in msg.what, so if its value
            // equalled HTTP_RESPONSE_ERROR this branch would take it. Successful replies are told
            // apart by msg.arg1 in the last branch.
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(PlayRecordActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                load.setVisibility(View.GONE);
                tv_empty.setVisibility(View.VISIBLE);
                tv_empty.setText("数据获取失败");
            } else if (PLAY_DIALOG == msg.what) {//如果是充值弹窗
                // TextUtils.equals accepts null, so a missing SDK_TYPE falls through to the
                // dialog. Only the four listed values open MiguPayActivity.
                if (TextUtils.equals(sdkType, "咪咕") || TextUtils.equals(sdkType, "海信") || TextUtils.equals(sdkType, "阿里") || TextUtils.equals(sdkType, "康佳")) {
                    Intent intent = new Intent(PlayRecordActivity.this, MiguPayActivity.class);
                    startActivity(intent);
                } else {
                    instance.showDialog();
                }
            } else {
                switch (msg.arg1) {
                    //获取抓取记录
                    case ReqType.Player_PlayRecords:
                        load.setVisibility(View.GONE);
                        // Parses the reply into mRecordList and returns the status; a null code is
                        // treated as success, the same as "0".
                        ReqData req_grab_lists = JsonParse.getPlayHistory(result, mRecordList);
                        log.d("--------- Player_PlayRecords = " + mRecordList.size());
                        if (req_grab_lists.getCode() == null || req_grab_lists.getCode().equals("0")) {
                            if (mRecordList.size() > 0) {
                                lv.setVisibility(View.VISIBLE);
                                tv_empty.setVisibility(View.GONE);
                            } else {
                                lv.setVisibility(View.GONE);
                                tv_empty.setVisibility(View.VISIBLE);
                            }

                            //调整ListView的长度
                            setLvLayoutParams();
                            // Comes after setLvLayoutParams, so the new height is already set when
                            // the list lays out its rows.
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // This session code shows the shared reminder dialog instead of a
                            // toast; both failure paths then hide the list and show the failure
                            // text.
                            if ("ERR_SESSION_000001".equals(req_grab_lists.getCode())) {
                                ReminderDialog.getInstance(PlayRecordActivity.this).showDialog();
                            } else {
                                Toast.makeText(PlayRecordActivity.this, "获取抓取记录失败", Toast.LENGTH_SHORT).show();
                            }
                            lv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("数据获取失败");

                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
