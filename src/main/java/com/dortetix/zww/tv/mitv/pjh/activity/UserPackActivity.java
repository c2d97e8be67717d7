/*
 * Shows the signed-in player's won toys in a grid, under a header with their picture, gender, name
 * and ID. onCreate posts a toy-list request and a region-list request, and both replies come back
 * to mHandler, which routes them by msg.arg1. A toy reply fills mToyList, which GvAdapter draws.
 * It also saves a copy to the database on a worker thread, then sets the grid height, the count
 * label, the order button and the empty text. onStop raises isNotifyToyData and saves the scroll
 * position, so onResume fetches the list again and scrolls back.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.GvAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.CircleTransform;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.pjh.view.StrokeTextView;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * UserPack
 */

public class UserPackActivity extends BaseActivity implements View.OnClickListener{
    private GridView gv;
    private TextView tv_acquire_num, tv_empty;
    private GvAdapter mAdapter;
    /**
     * The list handed to GvAdapter and filled by JsonParse.getToyList; the grid redraws from it
     * when notifyDataSetChanged is called.
     */
    private List<ToyInfo> mToyList = new ArrayList<>();
    private AVLoadingIndicatorView load;
    private RelativeLayout rl_click;
    private ScrollView mScroll;
    /**
     * Set once any toy in a reply has status "0"; only onStop clears it, so within one visit it
     * never turns false again.
     */
    private boolean isShowBtn = false;
    /**
     * Makes initCityData send its request at most once per activity instance.
     */
    private boolean isNotifyCityData = false;
    /**
     * True after onStop so onResume knows to fetch the list again; initData clears it.
     */
    private boolean isNotifyToyData = false;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            final String result = (String)msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(UserPackActivity.this, "请求错误："+result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case ReqType.Player_ToyList:
                        //获取玩偶列表
                        mScrollY = mScroll.getScrollY();
                        log.d("------ Player_ToyList = " + result);
                        load.setVisibility(View.GONE);
                        final ReqData data = JsonParse.getToyList(result, mToyList);
                        // The cache is replaced only when the list is non-empty, so an empty or
                        // failed reply keeps the previously stored toys. The worker caches its own
                        // copy, since a later reply refills mToyList on this thread.
                        final List<ToyInfo> toys = new ArrayList<>(mToyList);
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                if (toys.size() > 0) {
                                    DataHelper.getInstance(UserPackActivity.this).clearToy();
                                    DataHelper.getInstance(UserPackActivity.this).insertToy(toys);
                                }
                            }
                        }.start();
                        // A null code counts as success, as does "0"; any other code takes the
                        // failure path.
                        if (data.getCode() != null && !data.getCode().equals("0")) {
                            // The session error code opens the reminder dialog instead of the
                            // generic failure toast.
                            if ("ERR_SESSION_000001".equals(data.getCode())) {
                                ReminderDialog.getInstance(UserPackActivity.this).showDialog();
                            } else {
                                Toast.makeText(UserPackActivity.this, "获取娃娃列表失败", Toast.LENGTH_SHORT).show();
                            }
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("数据获取失败");
                        } else {
                            // Any single toy with status "0" is enough to show the order button.
                            for (ToyInfo info : mToyList) {
                                if (info.getStatus().equals("0")) {
                                    isShowBtn = true;
                                    break;
                                }
                            }
                            setLayoutParams();
                            if (mToyList.size() > 0) {
                                gv.setVisibility(View.VISIBLE);
                                if (isShowBtn) {
                                    rl_click.setVisibility(View.VISIBLE);
                                } else {
                                    rl_click.setVisibility(View.GONE);
                                }
                                tv_empty.setVisibility(View.GONE);
                            } else {
                                gv.setVisibility(View.GONE);
                                rl_click.setVisibility(View.GONE);
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                            tv_acquire_num.setText("共抓中娃娃" + mToyList.size() + "次");
                            // The label ends with one trailing character, so endIndex stops before
                            // it and startIndex backs up one place per digit. For 25 toys the text
                            // has length 8, the branch for 10 or more sets start 5, and the span
                            // 5–7 covers "25".
                            int startIndex = tv_acquire_num.length() - 2;
                            int endIndex = tv_acquire_num.length() - 1;
                            if (mToyList.size() >= 1000) {
                                startIndex = tv_acquire_num.length() - 5;
                            } else if (mToyList.size() >= 100) {
                                startIndex = tv_acquire_num.length() - 4;
                            } else if (mToyList.size() >= 10) {
                                startIndex = tv_acquire_num.length() - 3;
                            }
                            setTextForeColor(tv_acquire_num, startIndex, endIndex, Color.WHITE);
                            mAdapter.notifyDataSetChanged();
                            // Runs after the adapter refresh so the restored offset applies to the
                            // new content.
                            if (null != mScroll && mScrollY != 0) {
                                mScroll.smoothScrollTo(0, mScrollY);
                            }
                        }
                        break;
                    case ReqType.Main_GetRegions:
                        //获取城市列表
                        JsonParse.getRegions(UserPackActivity.this, result);
                        break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pack);
        initData();
        initTopFragment();
        initView();
        //获取城市列表，使用缓存版本控制
        initCityData();
    }

    /**
     * Clears the refetch flag, so the next automatic fetch waits for another onStop; the reply
     * arrives on mHandler with arg1 Player_ToyList.
     */
    private void initData(){
        isNotifyToyData = false;
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.toyList");
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_ToyList, build);
    }

    /**
     * Header fields come from the inherited mUserInfo. A gender of "0" shows the girl icon, and
     * any other value, null included, shows the boy icon.
     */
    private void initView() {
        ImageView iv_pic = (ImageView) findViewById(R.id.iv_user_pic);
        ImageView iv_gender = (ImageView) findViewById(R.id.iv_gender);
        StrokeTextView tv_name = (StrokeTextView) findViewById(R.id.tv_user_name);
        TextView tv_id = (TextView) findViewById(R.id.tv_user_id);
        TextView order_click = (TextView) findViewById(R.id.tv_order_click);
        rl_click = (RelativeLayout) findViewById(R.id.rl_click_order);
        Picasso.with(this).load(mUserInfo.getPic()).transform(new CircleTransform()).resize(D.getDp(70f), D.getDp(70f)).error(R.mipmap.ic_launcher).into(iv_pic);
        if (mUserInfo.getSex() != null && mUserInfo.getSex().equals("0")) {
            iv_gender.setImageResource(R.mipmap.pack_sex_girl);
        } else {
            iv_gender.setImageResource(R.mipmap.pack_sex_boy);
        }
        tv_name.setText(mUserInfo.getName());
        tv_id.setText("（ID: " + mUserInfo.getId() + "）");
        load = (AVLoadingIndicatorView) findViewById(R.id.loading_pack);
        tv_empty = (TextView) findViewById(R.id.tv_empty_pack);
        mScroll = (ScrollView) findViewById(R.id.scroll_pack);
        tv_acquire_num = (TextView) findViewById(R.id.tv_acquire_num);
        // Colors the label's layout text with the same range that a one-digit count uses.
        setTextForeColor(tv_acquire_num, tv_acquire_num.length() - 2, tv_acquire_num.length() - 1, Color.WHITE);
        gv = (GridView) findViewById(R.id.gv_list);
        gv.setHorizontalSpacing(P.toPix2(26));
        gv.setVerticalSpacing(P.toPix2(20));
        // A transparent selector hides the grid's default item highlight.
        gv.setSelector(new ColorDrawable(0));
        // No reply can have been handled yet, so mToyList is empty and the grid starts at just the
        // padding height.
        setLayoutParams();
        // Both callbacks are left empty, so nothing on this screen reacts to the adapter's ticks
        // or finish.
        mAdapter = new GvAdapter(this, mToyList, 0, new OnFinishCall() {
            @Override
            public void onTick(long mill, int position) {

            }

            @Override
            public void onFinish() {

            }
        });
        gv.setAdapter(mAdapter);
        mScroll.smoothScrollTo(0, 0);
        order_click.setOnClickListener(this);

    }

    /**
     * Sets the grid height to the whole content, assuming two items per row: rows = ceil(size /
     * 2). For 5 toys that is 3 rows, so 3 × toPix2(420) + toPix2(20).
     */
    private void setLayoutParams(){
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) gv.getLayoutParams();
        rlParams.height = (mToyList.size() % 2 == 0 ? mToyList.size() / 2 : mToyList.size() / 2 + 1) * P.toPix2(420) + P.toPix2(20);
        gv.setLayoutParams(rlParams);
    }

    /**
     * Rebuilds the label as spannable text with one color span over [startIndex, endIndex). If the
     * check fails, the text is left uncolored.
     */
    private void setTextForeColor(TextView t, int startIndex, int endIndex, int color) {
        String txt = t.getText().toString();
        if (txt.length() > startIndex && txt.length() >= endIndex - 1) {
            SpannableStringBuilder b = new SpannableStringBuilder(txt);
            ForegroundColorSpan redS = new ForegroundColorSpan(color);
            b.setSpan(redS, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            t.setText(b);
        }
    }

    /**
     * Fills the shared top bar with the title, back area and "记录" button, hides the right icon,
     * and gives the back area the initial focus.
     */
    private void initTopFragment() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("我的娃娃");
        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("记录");
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        rl_back.requestFocus();
    }

    @Override
    public void onClick(View view) {
        // The order button opens OrderChooseActivity, the back area closes this screen, and the
        // record button opens PlayRecordActivity.
        switch (view.getId()) {
            case R.id.tv_order_click://去预约
                Intent intent1 = new Intent(this, OrderChooseActivity.class);
                startActivity(intent1);
                break;
            case R.id.rl_left://返回
                finish();
                break;
            case R.id.tv_right://记录
                Intent intent = new Intent(this, PlayRecordActivity.class);
                // PlayRecordActivity receives an "orientation" extra set to "portrait".
                intent.putExtra("orientation", "portrait");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns to the offset saved in onStop; this runs before any refetched reply, which saves
        // and restores the offset again itself.
        if (null != mScroll && mScrollY != 0) {
            mScroll.smoothScrollTo(0, mScrollY);
        }
        // Fetches again only after the screen has been stopped, not on the first resume after
        // onCreate.
        if (isNotifyToyData)initData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so the next reply works out the button state from fresh data.
        isShowBtn = false;
        isNotifyToyData = true;
        mScrollY = mScroll.getScrollY();
    }

    /**
     * Shared by mHandler, onResume and onStop; 0 means nothing needs restoring.
     */
    private int mScrollY = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against an adapter that was never created.
        if (null != mAdapter){
            mAdapter.cancel();
        }
    }

    /**
     * Sends the cached region version together with the action through startManagePostReq; the
     * reply comes back to mHandler as Main_GetRegions.
     */
    private void initCityData() {
        if (!isNotifyCityData) {
            isNotifyCityData = true;
            FormBody.Builder build2 = new FormBody.Builder();
            build2.add("action", "Main.getRegions");
            build2.add("version", CacheConfig.getRegionVersion());
            HttpThread.startManagePostReq(mHandler, ReqType.Main_GetRegions, build2);
        }
    }

}
