/*
 * Lets the player pick toys with status "0" from a two-row grid and ship them in one order to the
 * saved address. onCreate requests the toy list (tag 9) and the address (tag 20), and the handler
 * filters the list into items and stores the address. Each grid click updates the static
 * selectedItems from the adapter. Once five are selected, a click goes to adapter.deselect instead
 * of toggleSelection, and an order needs at least two. The enter button opens AddPlaceActivity
 * when no address id is known, or sends Player.createOrder with the joined toy ids. The tag 21
 * reply then opens OrderDetailActivity with the new order id.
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
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.adapter.ToyAdapter;
import com.dortetix.zww.tv.pjh.listener.RoomClickListener;
import com.dortetix.zww.tv.pjh.model.AddressInfo;
import com.dortetix.zww.tv.pjh.model.ApiResult;
import com.dortetix.zww.tv.pjh.model.OrderResult;
import com.dortetix.zww.tv.pjh.model.ToyItem;
import com.dortetix.zww.tv.pjh.net.ApiClient;
import com.dortetix.zww.tv.pjh.net.ResponseParser;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.SessionDialog;

import java.util.ArrayList;
import java.util.List;

public class HOrderChooseActivity extends BaseActivity implements View.OnClickListener {
    private GridView gridView;

    private TextView selectedCountView;

    /**
     * 记录选中的玩具信息
     */
    public static List<ToyItem> selectedItems = new ArrayList<ToyItem>();
    /**
     * GridView数据
     */
    private List<ToyItem> items = new ArrayList<ToyItem>();
    private ToyAdapter adapter;
    private TextView emptyView;

    /**
     * Set from every Player.getAddress reply, even a failed one, so users of it check the address
     * id before sending an order.
     */
    private AddressInfo address;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(HOrderChooseActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case 9:
                        LogUtil.log("------ Player_ToyList = " + result);
                        // items is passed in to be filled; a non-null code other than "0" hides
                        // the grid and shows the empty text instead.
                        ApiResult baseMsg = ResponseParser.parseToyList(result, items);
                        if (baseMsg.getCode() != null && !baseMsg.getCode().equals("0")) {
                            if ("ERR_SESSION_000001".equals(baseMsg.getCode())) {
                                SessionDialog.getInstance(HOrderChooseActivity.this).showDialog();
                            } else {
                                Toast.makeText(HOrderChooseActivity.this, "获取订单列表失败", Toast.LENGTH_SHORT).show();
                            }
                            gridView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }
                        List<ToyItem> tempItems = new ArrayList<ToyItem>();
                        // Only items whose status is "0" are kept, and each item's status must be
                        // non-null, since equals is called on it.
                        for (ToyItem item : items) {
                            if (item.getStatus().equals("0")) {
                                tempItems.add(item);
                            }
                        }
                        // 只展示可用娃娃
                        items.clear();
                        items.addAll(tempItems);
                        // Recomputed after filtering, because the column count depends on the new
                        // size.
                        adjustGridWidth();
                        if (items.size() > 0) {
                            gridView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        } else {
                            gridView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            // With nothing left to ship, this makes the enter button show only the
                            // not-selected toast until the list is requested again.
                            loading = true;
                        }
                        break;
                    case 21:
                        LogUtil.log("--------- Player_CreateOrder = " + result);
                        OrderResult orderResult = ResponseParser.parseOrder(result);
                        // Without a usable address id or a created order only the server message is
                        // shown, or the session dialog for an expired session. Otherwise the new
                        // order id is passed to the detail page.
                        if (address == null || null == address.getAddressId()
                                || address.getAddressId().isEmpty()
                                || null == orderResult.getOrderId() || orderResult.getOrderId().isEmpty()) {
                            if ("ERR_SESSION_000001".equals(orderResult.getMessage())) {
                                SessionDialog.getInstance(HOrderChooseActivity.this).showDialog();
                            } else {
                                Toast.makeText(HOrderChooseActivity.this,
                                        "" + orderResult.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 下单后进入确认详情页
                            Intent intent = new Intent(HOrderChooseActivity.this, OrderDetailActivity.class);
                            intent.putExtra("order_id", orderResult.getOrderId());
                            startActivity(intent);
                        }
                        break;
                    case 20:
                        LogUtil.log("--------- Player_GetAddress = " + result);
                        // The parsed address is kept even on failure; a null code or "0" counts as
                        // success and returns without a message.
                        address = ResponseParser.parseAddress(result);
                        if (address.getCode() == null || address.getCode().equals("0")) {
                            return;
                        }
                        if ("ERR_SESSION_000001".equals(address.getCode())) {
                            SessionDialog.getInstance(HOrderChooseActivity.this).showDialog();
                        } else {
                            Toast.makeText(HOrderChooseActivity.this, "获取地址信息失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    private TextView selectionBackground;
    private TextView enterButton;
    private boolean loading = false;

    private void initViews() {
        RelativeLayout bgButton = (RelativeLayout) findViewById(R.id.rl_bom_choose_h);
        RelativeLayout.LayoutParams
                params_bg = (RelativeLayout.LayoutParams) bgButton.getLayoutParams();
        params_bg.height = ScreenUtil.scale(57);
        emptyView = (TextView) findViewById(R.id.tv_empty_choose_h);
        // 已选数
        selectedCountView = (TextView) findViewById(R.id.tv_choose_on_h);
        // 确定按钮
        enterButton = (TextView) findViewById(R.id.tv_enter_choose_h);
        // 选中的颜色底层
        selectionBackground = (TextView) findViewById(R.id.choose_bg_selection);
        // focus改变监听
        enterButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 获取焦点 显示选中的颜色底层，改变文字颜色
                    selectionBackground.setVisibility(View.VISIBLE);
                    enterButton.setTextColor(getResources().getColor(R.color.color_bg_yellow));
                } else {
                    selectionBackground.setVisibility(View.GONE);
                    enterButton.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
        gridView = (GridView) findViewById(R.id.gv_choose_h);
        // Pressing up from the enter button moves focus to the view with the grid item id.
        enterButton.setNextFocusUpId(R.id.rl_gv_item_choose_h);
        gridView.setHorizontalSpacing(ScreenUtil.scale(12));
        gridView.setVerticalSpacing(ScreenUtil.scale(12));
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Called while items is still empty, so the grid starts with 0 columns and a width of
        // scale(12) until the toy list arrives.
        adjustGridWidth();
        adapter = new ToyAdapter(this, items, 3);
        gridView.setAdapter(adapter);
        adapter.setOnItemSelectListener(new RoomClickListener() {
            @Override
            public void onItemClick(int position) {
                // selectedItems is replaced with the adapter's list both before and after the
                // change, so the count below reflects this click.
                selectedItems.clear();
                selectedItems = adapter.getSelectedItems();
                // At five or more selected, deselect is called instead of toggleSelection.
                // allowSelect keeps its last result, and the toast shows only when that result
                // goes from true to false, so repeated refused clicks show it once.
                if (selectedItems.size() >= 5) {
                    boolean flagReset = allowSelect;
                    allowSelect = adapter.deselect(position);
                    if (!allowSelect & flagReset) {
                        Toast.makeText(HOrderChooseActivity.this,
                                "不能选中更多", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    adapter.toggleSelection(position);
                }
                selectedItems.clear();
                selectedItems = adapter.getSelectedItems();
                selectedCountView.setText("选中：" + selectedItems.size() + "/5");
                // Two is the minimum for an order; with one selected, the enter button shows the
                // two-toy toast instead.
                if (selectedItems.size() >= 2) {
                    canSendOrder = true;
                } else {
                    canSendOrder = false;
                }
            }
        });
        enterButton.setOnClickListener(this);
    }

    /**
     * 根据数据长度，动态调整Grid控件宽度
     */
    private void adjustGridWidth() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        // Lays the items out in two rows: columns = ceil(n / 2) and width = columns * scale(132) +
        // scale(12). For example, 5 items give 3 columns and 3 * scale(132) + scale(12), and 6
        // items also give 3.
        gridView.setNumColumns(items.size() % 2 == 0 ? items.size() / 2 : items.size() / 2 + 1);
        layoutParams.width = (items.size() % 2 == 0 ? items.size() / 2 : items.size() / 2 + 1) * ScreenUtil.scale(132) + ScreenUtil.scale(12);
        gridView.setLayoutParams(layoutParams);
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_fragment);
        tvTitle.setText("选择下单");
        TextView tvLeft = (TextView) findViewById(R.id.tv_left);
        tvLeft.setVisibility(View.VISIBLE);
        ImageView ivRight = (ImageView) findViewById(R.id.iv_right);
        ivRight.setVisibility(View.GONE);
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout bgLeft = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38),
                ScreenUtil.scale(38)).into(ivLeft);
        bgLeft.setOnClickListener(this);
    }

    /**
     * 查询地址
     */
    private void requestAddress() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.getAddress");
        // Sent with requestDirect, like createOrder, while the toy list uses request; the reply
        // arrives with arg1 20.
        ApiClient.requestDirect(handler, 20, builder);
    }

    /**
     * 查询娃娃列表
     */
    private void requestToyList() {
        // Clears the flag so the enter button works again, until a reply shows an empty list.
        loading = false;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.toyList");
        ApiClient.request(handler, 9, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_order_choose);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestToyList();
        requestAddress();
        initTitleBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the toy list is requested twice on first
        // start. Coming back from the order detail or address screens fetches it again.
        requestToyList();
        // The selection starts empty again, so toys already ordered cannot be ordered twice.
        selectedItems.clear();
        canSendOrder = false;
        selectedCountView.setText("选中：0/5");
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /**
     * 快递下单
     */
    private void createOrder() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.createOrder");
        // address and its id are non-null here, because onClick calls createOrder only after
        // checking both.
        builder.add("addressId", address.getAddressId());
        String ids = "";
        for (ToyItem item : selectedItems) {
            ids += item.getId() + ",";
        }
        // Joins ids with commas and drops the trailing one: ids 7 and 9 give "7,9," and then
        // "7,9". An empty selection gives an empty string.
        ids = ids.isEmpty() ? ids : ids.substring(0, ids.length() - 1);
        builder.add("ids", ids);
        ApiClient.requestDirect(handler, 21, builder);
    }

    /**
     * Last result of adapter.deselect; it starts true, so the first refused click shows the limit
     * toast.
     */
    private boolean allowSelect = true;

    /**
     * True when two or more toys are selected; set by the grid listener and cleared in onResume.
     */
    private boolean canSendOrder = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_enter_choose_h:
                long currentTime = System.currentTimeMillis();
                // While loading is true, the last list reply had no shippable toys, so the button
                // acts as if nothing were selected.
                if (selectedItems.size() <= 0 || loading) {
                    // Both toasts share lastToastTime, so repeated presses show at most one toast
                    // per 2000 ms.
                    if (currentTime - lastToastTime > 2000L) {
                        Toast.makeText(this, "未选中", Toast.LENGTH_SHORT).show();
                        lastToastTime = currentTime;
                    }
                } else {
                    if (canSendOrder) {
                        // Only a null address or id sends the player to add one. An empty id
                        // passes this check and ends in the server message of the tag 21 reply.
                        if (address == null || null == address.getAddressId()) {
                            Intent intent = new Intent(this, AddPlaceActivity.class);
                            intent.putExtra("from_activity", 0);
                            intent.putExtra("address_type", 1);
                            startActivity(intent);
                        } else {
                            createOrder();
                            // When the order takes every listed toy, the screen closes right after
                            // sending. For example, 3 items with 3 selected finishes, while 3 with
                            // 2 selected stays.
                            if (items.size() - selectedItems.size() <= 0) {
                                finish();
                            }
                        }
                    } else {
                        if (currentTime - lastToastTime > 2000L) {
                            Toast.makeText(this, "需要两个娃娃才能发货", Toast.LENGTH_SHORT).show();
                            lastToastTime = currentTime;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Time in ms of the last throttled toast; starting at 0 lets the first toast show at once.
     */
    private long lastToastTime = 0;
}
