/*
 * Shows the signed-in user's avatar, name and ID with a two-column grid of won toys, and lets the
 * user go back, open the play record or open the order screen. onCreate sends the toy-list request
 * (code 9) and the region request (code 17), and both replies come back through messageHandler,
 * which picks the branch by msg.arg1. A toy-list reply fills packItems, which the grid adapter
 * shares. A copy of the rows is saved to AddressDao on a background thread, and the grid height,
 * visibility, order bar and count text are then updated. onStop sets needResetHttp and saves the
 * scroll offset, so onResume fetches the list again and scrolls back.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.dortetix.zww.tv.pjh.view.StrokeTextView;
import com.dortetix.zww.tv.pjh.view.SessionDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class UserPackActivity extends BaseActivity implements View.OnClickListener {
    private TextView emptyView;
    private ScrollView scrollView;
    private TextView acquireNumView;
    private GridView gridView;
    private AVLoadingIndicatorView loadingView;

    /**
     * The same list object is given to PackAdapter and to ResponseParser.parseToyList, so filling
     * it and then calling notifyDataSetChanged is how the grid gets new rows.
     */
    private List<ToyItem> packItems = new ArrayList<>();
    private PackAdapter gridAdapter;

    /**
     * Only onStop resets this flag, so once any reply sets it, it stays true for later replies
     * until the activity stops.
     */
    private boolean hasSpecialItem = false; // 是否有特殊娃娃 标记
    private boolean regionsRequested = false; // 设置 是否执行获取全部地址 标记
    private boolean needResetHttp = false; // 设置 是否需要 重新获取数据

    private RelativeLayout orderLayout; // 点娃娃 到手后 获取实物地址

    /**
     * Holds the ScrollView Y offset saved in onStop and before each toy-list reply is applied; 0
     * means there is nothing to restore.
     */
    private int scrollOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pack);

        // The handler reads views assigned in initViews, so a reply must not be handled before
        // onCreate has finished.
        loadToyList(); // 获取服务器端 列表数据
        initTitleBar(); // 初始化 标题 左侧 按钮状态
        initViews();

        loadRegions(); // 加载地址列表
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 恢复之前的滚动位置
        if (scrollView != null && scrollOffset != 0)
            scrollView.smoothScrollTo(0, scrollOffset);

        // 返回页面时 重新获取数据
        if (needResetHttp)
            loadToyList(); // 获取服务器端 列表数据
    }

    @Override
    protected void onStop() {
        super.onStop();

        hasSpecialItem = false;
        needResetHttp = true;
        // Together with needResetHttp, this lets onResume reload the list and scroll back to where
        // the user left off.
        scrollOffset = scrollView.getScrollY(); // 记住滚动的位置

    }

    /**
     * 加载 娃娃列表
     */
    private void loadToyList() {
        // Cleared before the request is sent, so a later onResume does not fetch again unless
        // onStop has run in between.
        needResetHttp = false;

        AddressCache.init(this);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.toyList");
        // The code 9 passed here is what the handler's case 9 matches in msg.arg1.
        ApiClient.sendRequest(messageHandler, 9, builder);
    }

    /**
     * 将指定范围的文字设为指定颜色
     */
    private void highlightText(TextView view, int start, int len, int color) {
        String str = view.getText().toString();

        // Colors the text only when start is inside it; otherwise the TextView keeps its plain
        // text.
        if (str.length() > start && str.length() >= (len - 1)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(str);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            builder.setSpan(colorSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//字体颜色
            view.setText(builder);
        }
    }

    /**
     * 初始化 个人信息等 UI 显示
     */
    private void initViews() {
        ImageView userPic = (ImageView) findViewById(R.id.iv_user_pic);
        ImageView sex = (ImageView) findViewById(R.id.iv_gender);
        StrokeTextView userName = (StrokeTextView) findViewById(R.id.tv_user_name);
        TextView userId = (TextView) findViewById(R.id.tv_user_id);
        TextView orderClick = (TextView) findViewById(R.id.tv_order_click);
        orderLayout = (RelativeLayout) findViewById(R.id.rl_click_order); // 点击下单

        Picasso.with(this).load(LoginActivity.userInfo.getAvatar())
                .transform(new CircleTransform())
                .resize(DensityUtil.dp2px(70.0F), DensityUtil.dp2px(70.0F))
                .error(R.mipmap.ic_launcher)
                .into(userPic); // 头像
        if (LoginActivity.userInfo.getGender() != null && LoginActivity.userInfo.getGender().equals("0"))
            sex.setImageResource(R.mipmap.pack_sex_girl);
        else
            sex.setImageResource(R.mipmap.pack_sex_boy);
        userName.setText(LoginActivity.userInfo.getNickname()); // 昵称
        userId.setText("（ID: " + LoginActivity.userInfo.getId() + "）");

        loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_pack);
        emptyView = (TextView) findViewById(R.id.tv_empty_pack);
        scrollView = (ScrollView) findViewById(R.id.scroll_pack);
        acquireNumView = (TextView) findViewById(R.id.tv_acquire_num);
        // Colors the character just before the last one in the layout text, with -1 as a color int
        // that has every bit set.
        highlightText(acquireNumView, acquireNumView.length() - 2, acquireNumView.length() - 1, -1); // 数字染成白色

        gridView = (GridView) findViewById(R.id.gv_list);
        gridView.setHorizontalSpacing(ScreenUtil.scale(26));
        gridView.setVerticalSpacing(ScreenUtil.scale(20));
        gridView.setSelector(new ColorDrawable(0)); // 选中时无颜色
        // Called while packItems is still empty, so the grid starts with 0 rows and a height of
        // scale(20).
        adjustGridHeight();
        gridAdapter = new PackAdapter(this, packItems, 0);
        gridView.setAdapter(gridAdapter);

        scrollView.smoothScrollTo(0, 0);

        orderClick.setOnClickListener(this);
    }

    /**
     * 根据娃娃数量
     * 计算 gridView 的高度
     */
    private void adjustGridHeight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();

        // 每行2个
        int gridHeight = 0;
        // Rounds up to whole rows of two, e.g. 5 items give 5/2 + 1 = 3 rows and 4 items give 2
        // rows.
        if (packItems.size() % 2 == 0)
            gridHeight = packItems.size() / 2;
        else
            gridHeight = (packItems.size() / 2) + 1;

        // Each row takes scale(400 + 20), the item plus the vertical spacing, and one extra
        // scale(20) is added; 3 rows give 3 * scale(420) + scale(20).
        layoutParams.height = (gridHeight * ScreenUtil.scale(400 + 20) + ScreenUtil.scale(20));

        gridView.setLayoutParams(layoutParams);
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("我的娃娃");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        TextView tRight = (TextView) findViewById(R.id.tv_right);
        tRight.setVisibility(View.VISIBLE);
        tRight.setText("记录");
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView backView = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38), ScreenUtil.scale(38)).into(backView);
        backLayout.setOnClickListener(this);
        tRight.setOnClickListener(this);
        backLayout.requestFocus(); // 默认获取焦点
    }

    /**
     * 请求地区列表（只执行一次）
     */
    private void loadRegions() {
        // The flag keeps this request to a single send per activity instance, even if the method
        // is called again.
        if (!regionsRequested) {
            regionsRequested = true; // 只执行一次

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "Main.getRegions");
            // onCreate calls loadToyList first, and that runs AddressCache.init before the region
            // version is read here.
            builder.add("version", AddressCache.getRegionVersion());
            // Code 17 is matched by the handler's case 17.
            ApiClient.sendRegionRequest(messageHandler, 17, builder);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.rl_left:
                finish();
                break;

            case R.id.tv_right: // 游戏记录
                intent = new Intent(this, PlayRecordActivity.class);
                // The target activity receives "portrait" under the "orientation" extra.
                intent.putExtra("orientation", "portrait");
                startActivity(intent);
                break;

            case R.id.tv_order_click:
                intent = new Intent(this, OrderChooseActivity.class);
                startActivity(intent);
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            // msg.what of 1 means the request failed, and msg.obj holds the text shown in the
            // toast; any other value goes to the arg1 switch.
            if (1 == msg.what) { // failed to request
                Toast.makeText(UserPackActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case 9:
                        // The scroll offset is saved before the list and grid height change, so
                        // the position can be restored once the grid is refreshed.
                        scrollOffset = scrollView.getScrollY(); // 刷新数据 记住滚动的位置
                        LogUtil.log("------ Player_ToyList = " + result);
                        loadingView.setVisibility(View.GONE); // 停止加载动画

                        // packItems is passed in for the parser to fill; the returned ApiResult
                        // carries the server code checked below.
                        ApiResult apiResult = ResponseParser.parseToyList(result, packItems);

                        // The thread stores a copy, which a later reply cannot change.
                        final List<ToyItem> rows = new ArrayList<>(packItems);
                        new Thread() { // 将服务器端返回的数据 快速存到 数据库中
                            @Override
                            public void run() {
                                super.run();

                                // An empty reply leaves the stored rows untouched, because the
                                // clear-and-save pair only runs when there is at least one row.
                                if (rows.size() > 0) {
                                    AddressDao.getInstance(UserPackActivity.this).clear();
                                    AddressDao.getInstance(UserPackActivity.this).save(rows);
                                }
                            }
                        }.start();

                        // A null code or "0" counts as success; any other code hides the grid and
                        // shows the failure text.
                        if (apiResult.getCode() != null && !apiResult.getCode().equals("0")) {
                            if ("ERR_SESSION_000001".equals(apiResult.getCode())) {
                                SessionDialog.getInstance(UserPackActivity.this).show();
                            } else {
                                Toast.makeText(UserPackActivity.this, "获取娃娃列表失败", Toast.LENGTH_SHORT).show();
                            }

                            gridView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("数据获取失败");

                        } else {

                            // A single item with status "0" is enough to show the order bar below.
                            for (ToyItem item : packItems) {
                                if (item.getStatus().equals("0")) {
                                    hasSpecialItem = true;
                                    break;
                                }
                            }

                            adjustGridHeight();

                            if (packItems.size() > 0) {
                                gridView.setVisibility(View.VISIBLE);
                                if (hasSpecialItem)
                                    orderLayout.setVisibility(View.VISIBLE);
                                else
                                    orderLayout.setVisibility(View.GONE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                gridView.setVisibility(View.GONE);
                                orderLayout.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            acquireNumView.setText("共抓中娃娃" + packItems.size() + "次");
                            // Highlights the count digits in "共抓中娃娃" + n + "次". With n = 7 the
                            // length is 8, giving start 6 and end 7, which covers "7". With n = 42
                            // the length is 9, giving start 6 and end 8, which covers "42".
                            int start = acquireNumView.length() - 2;
                            int len = acquireNumView.length() - 1;
                            if (packItems.size() >= 1000)
                                start = acquireNumView.length() - 5;
                            else if (packItems.size() >= 100)
                                start = acquireNumView.length() - 4;
                            else if (packItems.size() >= 10)
                                start = acquireNumView.length() - 3;
                            highlightText(acquireNumView, start, len, -1);

                            gridAdapter.notifyDataSetChanged();

                            // Scrolls back to the offset saved at the top of this branch once the
                            // grid has the new rows.
                            if (scrollView != null && scrollOffset != 0)
                                scrollView.smoothScrollTo(0, scrollOffset);
                        }
                        break;

                    case 17:
                        // The raw reply and the activity context are passed straight to the
                        // parser; this screen shows nothing from it.
                        ResponseParser.parseRegions(UserPackActivity.this, result);
                        break;
                }
            }
        }
    };
}
