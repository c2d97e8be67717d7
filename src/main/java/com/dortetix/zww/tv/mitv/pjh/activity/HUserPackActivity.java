/*
 * Shows the user's won toys on a landscape TV screen and lets the user open a toy's detail page or
 * go on to order toys that have not been sent. onCreate requests the toy list and the region list
 * through HttpThread, and both replies come back to mHandler, keyed by msg.arg1. The toy reply
 * fills mToyList and saves a copy to the local database on a worker thread. It then sets the
 * count, the empty view and the order button, and trims the list to unsent toys before the grid
 * adapter is refreshed. onStop marks the data stale so onResume loads it again, and the adapter's
 * finish callback also reloads it.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.GvAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.CircleTransform;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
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

public class HUserPackActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_empty, tv_acquire_num, order_click, order_bg;
    private GridView gv;
    /**
     * True when at least one loaded toy has status "0". It decides whether the order button is
     * shown and whether focus goes to the grid or to the back button.
     */
    private boolean isShowBtn = false;
    /**
     * Set by onStop and cleared by initData, so onResume reloads the list only after the screen
     * was hidden, not on the first resume after onCreate.
     */
    private boolean isNotifyToyData = false;
    private RelativeLayout rl_back;//返回按钮
    private AVLoadingIndicatorView load;
    private GvAdapter mAdapter;

    /**
     * Passed to GvAdapter, and notifyDataSetChanged follows each change. After a successful load
     * it holds only unsent toys, so grid positions index into it.
     */
    private List<ToyInfo> mToyList = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            final String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(HUserPackActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case ReqType.Player_ToyList:
                        log.d("------ Player_ToyList = " + result);
                        load.setVisibility(View.GONE);
                        // mToyList is passed in to be filled, and the returned ReqData carries the
                        // reply code checked below.
                        ReqData data = JsonParse.getToyList(result, mToyList);
                        // The worker caches its own copy: this thread filters mToyList below.
                        final List<ToyInfo> toys = new ArrayList<>(mToyList);
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // An empty reply leaves the stored toys untouched rather than
                                // clearing them.
                                if (toys.size() > 0) {
                                    DataHelper.getInstance(HUserPackActivity.this).clearToy();
                                    DataHelper.getInstance(HUserPackActivity.this).insertToy(toys);
                                }
                            }
                        }.start();
                        // A missing code counts as success, the same as "0".
                        if (null == data.getCode() || data.getCode().equals("0")) {
                            // Recomputed on every load, also on a reload without onStop.
                            isShowBtn = false;
                            for (ToyInfo info : mToyList) {
                                if (info.getStatus().equals("0")) {
                                    //有未寄出的娃娃，显示下单按钮
                                    isShowBtn = true;
                                    break;
                                }
                            }

                            // Visibility, focus and the count below use the full list. Filtering
                            // down to unsent toys happens only afterwards.
                            if (mToyList.size() > 0) {
                                gv.setVisibility(View.VISIBLE);
                                if (isShowBtn) {
                                    order_click.setVisibility(View.VISIBLE);
                                    gv.requestFocus();
                                } else {
                                    order_click.setVisibility(View.GONE);
                                    rl_back.requestFocus();
                                }
                                tv_empty.setVisibility(View.GONE);
                            } else {
                                gv.setVisibility(View.GONE);
                                order_click.setVisibility(View.GONE);
                                tv_empty.setVisibility(View.VISIBLE);
                                rl_back.requestFocus();
                            }

                            tv_acquire_num.setText("共抓中娃娃" + mToyList.size() + "次");
                            // With 12 toys the text is "共抓中娃娃12次", which has length 8, so the span
                            // from 5 to 7 colours just "12" white.
                            setTextForeColor(tv_acquire_num, 5, tv_acquire_num.length() - 1, Color.WHITE);

                            filtrateToy(mToyList);

                            setLayoutParams();
                            mAdapter.notifyDataSetChanged();
                        } else if ("ERR_SESSION_000001".equals(data.getCode())) {
                            ReminderDialog.getInstance(HUserPackActivity.this).showDialog();
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("数据获取失败");
                        } else {
                            Toast.makeText(HUserPackActivity.this, "获取娃娃列表失败", Toast.LENGTH_SHORT).show();
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("数据获取失败");
                        }

                        break;
                    case ReqType.Main_GetRegions:
                        // Region data is handed to JsonParse with this activity as context;
                        // nothing on screen changes here.
                        JsonParse.getRegions(HUserPackActivity.this, result);
                        break;
                }
            }
        }
    };

    /**
     * 过滤器
     */
    private void filtrateToy(List<ToyInfo> info) {
        // Matching toys are gathered first and removed afterwards, because removing from the list
        // while the for-each loop walks it would throw ConcurrentModificationException. Removal
        // always targets mToyList, and the only caller passes mToyList itself.
        List<ToyInfo> list = new ArrayList<>();
        for (ToyInfo toy : info) {
            //只保留状态为0（未寄出）的娃娃，其余的移除
            if (TextUtils.isEmpty(toy.getStatus()) || !TextUtils.equals(toy.getStatus(), "0")) {
                list.add(toy);
            }
        }
        mToyList.removeAll(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_user_pack);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // initData runs before initView, but its reply is queued on the main thread's handler, so
        // it is handled only after onCreate has assigned the views it uses.
        initData();
        initTopFragment();
        initView();
        initCityData();
    }

    //头部更换成返回界面
    private void initTopFragment() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("我的娃娃");
        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("记录");
        ImageView iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        // Pressing down from the back button moves focus to the order button.
        rl_back.setNextFocusDownId(R.id.tv_order_click_h);
        rl_back.requestFocus();
    }

    //娃娃列表请求
    private void initData() {
        isNotifyToyData = false;
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.toyList");
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_ToyList, build);
    }

    //城市地域请求
    private void initCityData() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.getRegions");
        // The version is sent only when a stored region for that code has a non-empty city name,
        // that is, when region data is already saved locally.
        RegionInfo info = DataHelper.getInstance(this).queryRegionsSelf("110000");
        if (null != info && !TextUtils.isEmpty(info.getCityName())) {
            build.add("version", CacheConfig.getRegionVersion());
        }
        HttpThread.startManagePostReq(mHandler, ReqType.Main_GetRegions, build);
    }

    private void initView() {

        RelativeLayout rl_pack = (RelativeLayout) findViewById(R.id.rl_user_msg_h);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) rl_pack.getLayoutParams();
        rp.width = P.toPix2(200);

        ImageView iv_pic = (ImageView) findViewById(R.id.iv_user_pic_h);
        ImageView iv_gender = (ImageView) findViewById(R.id.iv_gender_h);
        StrokeTextView tv_name = (StrokeTextView) findViewById(R.id.tv_user_name_h);//用户名称
        TextView tv_id = (TextView) findViewById(R.id.tv_user_id_h);//用户ID
        order_click = (TextView) findViewById(R.id.tv_order_click_h);
        order_bg = (TextView) findViewById(R.id.order_bg_selection);
        FocusChangeStyle change = new FocusChangeStyle(order_click);
        change.setOnFocusChange(new FocusChangeStyle.OnFocusChangeCallBack() {
            @Override
            public void OnFocus(View v, boolean hasFocus) {
                // On focus the highlight background appears and grows to 105%. Losing focus hides
                // it and resets the scale.
                if (hasFocus) {
                    order_bg.setVisibility(View.VISIBLE);
                    order_click.setTextColor(getResources().getColor(R.color.color_yellow_light));
                    order_bg.animate().scaleX(1.05f).scaleY(1.05f).start();
                } else {
                    order_bg.setVisibility(View.GONE);
                    order_click.setTextColor(getResources().getColor(R.color.color_word_red));
                    order_bg.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });

        // The avatar is cropped to a circle at 70dp, and the launcher icon is shown if loading
        // fails.
        Picasso.with(this).load(mUserInfo.getPic()).transform(new CircleTransform()).resize(D.getDp(70f), D.getDp(70f)).error(R.mipmap.ic_launcher).into(iv_pic);
        // A null sex, or any value other than "0", shows the boy icon.
        if (mUserInfo.getSex() != null && mUserInfo.getSex().equals("0")) {
            iv_gender.setImageResource(R.mipmap.pack_sex_girl);
        } else {
            iv_gender.setImageResource(R.mipmap.pack_sex_boy);
        }
        tv_name.setText(mUserInfo.getName());
        tv_id.setText("（ID: " + mUserInfo.getId() + "）");
        load = (AVLoadingIndicatorView) findViewById(R.id.loading_pack_h);
        tv_empty = (TextView) findViewById(R.id.tv_empty_pack_h);//空页面
        tv_acquire_num = (TextView) findViewById(R.id.tv_acquire_num_h);//共多少只娃娃
        // Colours the layout's initial count text the same way the handler does after a load.
        setTextForeColor(tv_acquire_num, 5, tv_acquire_num.length() - 1, Color.WHITE);

        gv = (GridView) findViewById(R.id.gv_list_h);
        gv.setHorizontalSpacing(P.toPix2(40));
        gv.setVerticalSpacing(P.toPix2(10));
        setLayoutParams();

        // onFinish reloads the whole list from the server. onTick lets the adapter redraw the
        // single grid cell at position with the given mill value.
        mAdapter = new GvAdapter(HUserPackActivity.this, mToyList, 0, new OnFinishCall() {
            @Override
            public void onFinish() {
                HUserPackActivity.this.initData();
            }

            @Override
            public void onTick(long mill, int position) {
                mAdapter.updateView(gv, mill, position);
            }
        });
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list can shrink after a reload or after filtering, so the position is
                // checked before indexing.
                if (mToyList.size() > position) {
                    Intent intent = new Intent(HUserPackActivity.this, WebActivity.class);
                    intent.putExtra("web_title", "娃娃兑换");
                    intent.putExtra("web_type", 700);
                    intent.putExtra("web_url", "http://img.clawgame.example/game/17/toydetails/toydetails-tv.html?toyId=" + mToyList.get(position).getId());
                    startActivity(intent);
                }
            }
        });
        order_click.setOnClickListener(this);

        // Up from the order button returns to the back button, and right moves into the grid.
        order_click.setNextFocusUpId(R.id.rl_left);
        order_click.setNextFocusRightId(R.id.gv_list_h);
    }

    private void setLayoutParams() {
    }

    /**
     * The span runs from startIndex up to, but not including, endIndex. Text no longer than
     * startIndex, such as an empty label, is left uncoloured.
     */
    private void setTextForeColor(TextView t, int startIndex, int endIndex, int color) {
        String txt = t.getText().toString();
        if (txt.length() > startIndex) {
            if (txt.length() >= endIndex - 1) {
                SpannableStringBuilder b = new SpannableStringBuilder(txt);
                ForegroundColorSpan redS = new ForegroundColorSpan(color);
                b.setSpan(redS, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                t.setText(b);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_right:
                Intent intent = new Intent(this, PlayRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_order_click_h:
                Intent intent1 = new Intent(this, HOrderChooseActivity.class);
                startActivity(intent1);
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreate, because that request has already been sent.
        if (isNotifyToyData) {
            //页面重新可见时刷新娃娃列表
            initData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reset together with marking the data stale; the next toy reply recomputes it.
        isShowBtn = false;
        isNotifyToyData = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdapter is null only if initView never ran.
        if (mAdapter != null) {
            mAdapter.cancel();
        }
    }
}
