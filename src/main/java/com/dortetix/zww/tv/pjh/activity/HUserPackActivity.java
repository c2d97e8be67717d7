/*
 * Shows the signed-in player's caught toys on a TV screen. onCreate sends a toy-list request and a
 * regions request, then builds the title bar, the user panel and a two-column grid. The handler
 * fills the grid and the counter when the replies come back on the main thread. The handler, the
 * grid height calculation and the PackAdapter all read the one toyList. onStop marks the list
 * stale and onResume requests it again, so returning from the order or record screens reloads it.
 * D-pad focus moves between the back area and the order button.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.e.DensityUtil;
import com.dortetix.zww.tv.e.LogUtil;
import com.dortetix.zww.tv.pjh.a.PackAdapter;
import com.dortetix.zww.tv.pjh.c.ApiResult;
import com.dortetix.zww.tv.pjh.c.ToyItem;
import com.dortetix.zww.tv.pjh.d.AddressDao;
import com.dortetix.zww.tv.pjh.e.ApiClient;
import com.dortetix.zww.tv.pjh.e.ResponseParser;
import com.dortetix.zww.tv.pjh.f.AddressCache;
import com.dortetix.zww.tv.pjh.f.CircleTransform;
import com.dortetix.zww.tv.pjh.f.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.SessionDialog;
import com.dortetix.zww.tv.pjh.view.StrokeTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class HUserPackActivity extends BaseActivity implements View.OnClickListener {
    private GridView gridView;
    private PackAdapter adapter;
    private AVLoadingIndicatorView loadingView;
    private TextView emptyView;
    private TextView acquireNumView, orderClickView, orderBgView;
    private RelativeLayout leftLayout;

    /**
     * Guards requestRegions so one activity instance sends the regions request at most once.
     */
    private boolean regionsRequested = false;
    /**
     * Set by onStop and cleared by requestToyList; onResume re-requests only when it is true, so
     * the first onResume after onCreate sends no second request.
     */
    private boolean needRefresh = false;
    /**
     * True once any listed toy has status "0", which shows the order button; only onStop sets it
     * back to false, so each refresh after a stop decides it again.
     */
    private boolean hasPendingOrder = false;

    /**
     * The handler, updateGridHeight and the PackAdapter built in initUserInfo all work from this
     * one list object.
     */
    private List<ToyItem> toyList = new ArrayList<>();
    /**
     * Runs on the main thread: what == 1 carries an error text shown as a toast, and any other
     * reply is chosen by arg1, where 9 and 17 match the codes given with the toy-list and regions
     * requests.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            String log = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(HUserPackActivity.this, "请求错误：" + log, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case 9: {
                        LogUtil.print("------ Player_ToyList = " + log);
                        // The spinner is hidden for every toy-list reply, whether it succeeds or
                        // fails.
                        loadingView.setVisibility(View.GONE);
                        // parseToyList is given toyList, and the code below reads toyList as the
                        // new contents while the returned result carries the status code.
                        final ApiResult result = ResponseParser.parseToyList(log, toyList);
                        // The stored copy is rewritten off the main thread by clearing it and then
                        // inserting a copy of the new list, which a later reply cannot change. An
                        // empty list leaves the previously stored rows untouched.
                        final List<ToyItem> rows = new ArrayList<>(toyList);
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                if (rows.size() > 0) {
                                    AddressDao.getInstance(HUserPackActivity.this).clear();
                                    AddressDao.getInstance(HUserPackActivity.this).insertAll(rows);
                                }
                            }
                        }.start();
                        // A missing code counts as success, the same as "0".
                        if (result.getCode() == null || result.getCode().equals("0")) {
                            // The first item with status "0" sets the flag and stops the scan;
                            // with no such item the flag keeps its value, which onStop has reset
                            // to false.
                            for (ToyItem item : toyList) {
                                if (item.getStatus().equals("0")) {
                                    hasPendingOrder = true;
                                    break;
                                }
                            }
                            // The height is recomputed from the new count before the grid is made
                            // visible.
                            updateGridHeight();
                            if (toyList.size() > 0) {
                                gridView.setVisibility(View.VISIBLE);
                                // With a pending order the order button takes focus so D-pad users
                                // land on it; otherwise focus goes back to the back area.
                                if (hasPendingOrder) {
                                    orderClickView.setVisibility(View.VISIBLE);
                                    orderClickView.requestFocus();
                                } else {
                                    orderClickView.setVisibility(View.GONE);
                                    leftLayout.requestFocus();
                                }
                                emptyView.setVisibility(View.GONE);
                            } else {
                                gridView.setVisibility(View.GONE);
                                orderClickView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                leftLayout.requestFocus();
                            }
                            acquireNumView.setText("共抓中娃娃" + toyList.size() + "次");
                            // The count sits between "共抓中娃娃" and "次". For 12 catches the text is
                            // 共抓中娃娃12次 (8 chars), so the span covers index 5 to 7, the digits 12.
                            highlightText(acquireNumView, "共抓中娃娃".length(), acquireNumView.length() - 1, Color.WHITE);
                            adapter.notifyDataSetChanged();
                        } else {
                            // A session error opens the session dialog instead of the generic
                            // failure toast.
                            if ("ERR_SESSION_000001".equals(result.getCode())) {
                                SessionDialog.getInstance(HUserPackActivity.this).show();
                            } else {
                                Toast.makeText(HUserPackActivity.this, "获取娃娃列表失败", Toast.LENGTH_SHORT).show();
                            }
                            // On failure the empty view is reused to show a failure text in place
                            // of the grid.
                            gridView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("数据获取失败");
                        }
                        break;
                    }
                    case 17: {
                        // The regions reply is handed to ResponseParser.saveRegions with this
                        // activity as context; nothing on screen changes.
                        ResponseParser.saveRegions(HUserPackActivity.this, log);
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_user_pack);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The toy-list request goes out before the views exist. Its reply is a handler message,
        // which the main looper runs only after onCreate returns, by which time initViews and
        // initUserInfo have set every field case 9 uses. requestToyList also calls
        // AddressCache.init, so the cache is initialised before requestRegions reads its version.
        requestToyList();
        initViews();
        initUserInfo();
        requestRegions();
    }

    /**
     * Sets up the shared title bar: the title, a "记录" label that opens the play record screen, and
     * the back area, whose click finishes this screen.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("我的娃娃");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        TextView userRecord = (TextView) findViewById(R.id.tv_right);
        userRecord.setVisibility(View.VISIBLE);
        userRecord.setText("记录");
        findViewById(R.id.iv_right).setVisibility(View.GONE);
        ImageView back = (ImageView) findViewById(R.id.iv_left);
        leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
        // The back icon is loaded into the left image at 38 by 38 after ScreenUtil scaling.
        Picasso.with(HUserPackActivity.this)
                .load(R.mipmap.fragment_top_back)
                .resize(ScreenUtil.scale(38), ScreenUtil.scale(38))
                .into(back);
        leftLayout.setOnClickListener(this);
        userRecord.setOnClickListener(this);
        // D-pad down from the back area goes to the order button; initUserInfo sets the link back
        // up.
        leftLayout.setNextFocusDownId(R.id.tv_order_click_h);
        leftLayout.requestFocus();
    }

    /**
     * Colors the characters from from (inclusive) to to (exclusive) by copying the text into a
     * SpannableStringBuilder with one ForegroundColorSpan. If the bound checks fail, the view is
     * left unchanged. For the 8-character counter text with from 5 and to 7, 8 > 5 and 8 >= 6 both
     * hold, so the span is applied.
     */
    private void highlightText(TextView textView, int from, int to, int color) {
        String text = textView.getText().toString();
        if (text.length() > from && text.length() >= to - 1) {
            SpannableStringBuilder spannableStr = new SpannableStringBuilder(text);
            spannableStr.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableStr);
        }
    }

    /**
     * Clears needRefresh first, so one stop leads to one reload. Then it sends action
     * Player.toyList with code 9, whose reply is handled in case 9.
     */
    private void requestToyList() {
        needRefresh = false;
        AddressCache.init(this);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.toyList");
        ApiClient.request(handler, 9, builder);
    }

    /**
     * Sends Main.getRegions with the version from AddressCache under code 17; after the first
     * call, later calls do nothing.
     */
    private void requestRegions() {
        if (!regionsRequested) {
            regionsRequested = true;
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "Main.getRegions");
            builder.add("version", AddressCache.getVersion());
            ApiClient.send(handler, 17, builder);
        }
    }

    /**
     * Fills the left panel from the static LoginActivity.userInfo and looks up the views the
     * handler later updates. loadingView, emptyView, acquireNumView, gridView and adapter are
     * assigned here, so this must run before any case 9 message is handled.
     */
    private void initUserInfo() {
        ((RelativeLayout.LayoutParams) findViewById(R.id.rl_user_msg_h).getLayoutParams()).width = ScreenUtil.scale(200);
        ImageView userPic = (ImageView) findViewById(R.id.iv_user_pic_h);
        ImageView userGender = (ImageView) findViewById(R.id.iv_gender_h);
        StrokeTextView userName = (StrokeTextView) findViewById(R.id.tv_user_name_h);
        TextView userId = (TextView) findViewById(R.id.tv_user_id_h);

        orderClickView = (TextView) findViewById(R.id.tv_order_click_h);
        orderBgView = (TextView) findViewById(R.id.order_bg_selection);
        // The focused order button shows its background view and yellow text; when focus leaves,
        // the background hides and the text turns red, which gives a visible cursor on a TV.
        orderClickView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    orderBgView.setVisibility(View.VISIBLE);
                    orderClickView.setTextColor(getResources().getColor(R.color.color_bg_yellow));
                } else {
                    orderBgView.setVisibility(View.GONE);
                    orderClickView.setTextColor(getResources().getColor(R.color.color_word_red));
                }
            }
        });

        // The avatar is cropped to a circle and sized 70 dp square; a failed load shows the
        // launcher icon instead.
        Picasso.with(HUserPackActivity.this)
                .load(LoginActivity.userInfo.getAvatarUrl())
                .transform(new CircleTransform())
                .resize(DensityUtil.dp2px(70.0F), DensityUtil.dp2px(70.0F))
                .error(R.mipmap.ic_launcher)
                .into(userPic);

        // Only a sex of "0" shows the girl icon; null or any other value shows the boy icon.
        if (LoginActivity.userInfo.getSex() != null && LoginActivity.userInfo.getSex().equals("0")) {
            userGender.setImageResource(R.mipmap.pack_sex_girl);
        } else {
            userGender.setImageResource(R.mipmap.pack_sex_boy);
        }
        userName.setText(LoginActivity.userInfo.getNickname());
        userId.setText("（ID: " + LoginActivity.userInfo.getUserId() + "）");
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_pack_h);
        emptyView = (TextView) findViewById(R.id.tv_empty_pack_h);
        acquireNumView = (TextView) findViewById(R.id.tv_acquire_num_h);
        // Before data arrives, the layout's own counter text gets one white character: for a text
        // of length n the span runs from n-2 to n-1, the second-to-last character.
        highlightText(acquireNumView, acquireNumView.length() - 2, acquireNumView.length() - 1, Color.WHITE);
        gridView = (GridView) findViewById(R.id.gv_list_h);
        gridView.setHorizontalSpacing(ScreenUtil.scale(40));
        gridView.setVerticalSpacing(ScreenUtil.scale(10));
        // A transparent selector keeps the grid from drawing its own highlight over the items.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // toyList is still empty here, so the grid starts at the height updateGridHeight gives for
        // zero rows.
        updateGridHeight();
        adapter = new PackAdapter(this, toyList, 0);
        gridView.setAdapter(adapter);

        orderClickView.setOnClickListener(this);
        orderClickView.setNextFocusUpId(R.id.rl_left);
    }

    /**
     * Sizes the grid for two columns. rows is the count divided by two, rounded up; each row takes
     * scale(180), each gap between rows scale(20), plus a fixed scale(24). For 5 toys, rows is 3
     * and the height is 3*scale(180) + scale(24) + 2*scale(20). With 0 toys, rows is 0 and the
     * (rows - 1) term subtracts one scale(20).
     */
    private void updateGridHeight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        int rows;
        if (toyList.size() % 2 == 0) {
            rows = toyList.size() / 2;
        } else {
            rows = toyList.size() / 2 + 1;
        }
        layoutParams.height = ScreenUtil.scale(180) * rows + ScreenUtil.scale(24) + (rows - 1) * ScreenUtil.scale(20);
        gridView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // The back area finishes this screen. The record label opens PlayRecordActivity and the
        // order button opens HOrderChooseActivity; after either one, onStop and onResume reload
        // the list.
        switch (view.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_right:
                startActivity(new Intent(this, PlayRecordActivity.class));
                break;
            case R.id.tv_order_click_h:
                startActivity(new Intent(this, HOrderChooseActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only after a stop, not on the first resume that follows onCreate.
        if (needRefresh) {
            requestToyList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag lets the next case 9 reply decide the order button afresh; needRefresh
        // makes onResume reload the list when the user comes back.
        hasPendingOrder = false;
        needRefresh = true;
    }
}
