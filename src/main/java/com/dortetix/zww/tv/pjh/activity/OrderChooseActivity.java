/*
 * Lets the player pick between two and five toys and submit them as a shipping order. onCreate
 * sends a toy-list request and an address request through ApiClient with codes 9 and 20, and the
 * handler routes each reply by msg.arg1: it filters the list to status "0" toys, resizes the grid
 * and stores the address. Grid taps update the adapter's selection and the static selectedToys
 * list. The confirm button either opens AddPlaceActivity when no address id is loaded, or posts a
 * create-order request with code 21 whose reply opens OrderDetailActivity. onResume requests the
 * list again each time the screen returns.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.adapter.PackAdapter;
import com.dortetix.zww.tv.pjh.bean.AddressInfo;
import com.dortetix.zww.tv.pjh.bean.ApiResult;
import com.dortetix.zww.tv.pjh.bean.OrderResult;
import com.dortetix.zww.tv.pjh.bean.ToyItem;
import com.dortetix.zww.tv.pjh.api.ApiClient;
import com.dortetix.zww.tv.pjh.api.ResponseParser;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.SessionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择发货页面
 */
public class OrderChooseActivity extends BaseActivity implements View.OnClickListener {

    private TextView emptyView;
    private TextView chooseCountView;
    private GridView gridView;
    private PackAdapter adapter;
    //存放选中的玩具列表
    public static List<ToyItem> selectedToys = new ArrayList<ToyItem>();
    /**
     * Holds the last parsed address reply, even a failed one; onClick treats a null object or a
     * null address id as having no address, and createOrder sends its id.
     */
    private AddressInfo addressInfo;
    /**
     * Set true only when a fetched list has no status "0" toys, which makes the confirm button
     * show "未选中" instead of ordering; requestToyList and onResume reset it.
     */
    private boolean listEmpty = false;
    /**
     * True when at least two toys are selected, the minimum the confirm button accepts.
     */
    private boolean enoughSelected = false;
    /**
     * Backing list given to PackAdapter; the handler refills this same object, so the adapter sees
     * new items after notifyDataSetChanged.
     */
    private List<ToyItem> toyList = new ArrayList<ToyItem>();
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what == 1 carries an error text in obj; otherwise arg1 names the request that
            // replied, matching the codes 9, 20 and 21 the request methods pass to ApiClient.
            String string = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(OrderChooseActivity.this, "请求错误：" + string, Toast.LENGTH_SHORT).show();
            } else {// 如果返回正常的情况下
                switch (msg.arg1) {
                    case 9:
                        LogUtil.log("------ Player_ToyList = " + string);
                        // The parser fills toyList with the reply's items; a null code counts as
                        // success, like "0".
                        ApiResult result = ResponseParser.parseToyList(string, toyList);
                        if (result.getCode() == null || result.getCode().equals("0")) {
                            //--- 只保留状态为 "0" 的玩具
                            List<ToyItem> chooseList = new ArrayList<ToyItem>();
                            // Example: statuses "0", "1", "0" keep two toys, so the grid gets one
                            // row.
                            for (ToyItem item : toyList) {
                                if (item.getStatus().equals("0")) {
                                    chooseList.add(item);
                                }
                            }
                            toyList.clear();
                            toyList.addAll(chooseList);
                            //对高度进行调整
                            adjustGridHeight();
                            if (toyList.size() > 0) {
                                gridView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            } else {
                                gridView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                // Blocks ordering until the next list request clears the flag.
                                listEmpty = true;
                            }
                        } else {
                            // A session error opens the session dialog instead of a toast; either
                            // failure hides the grid.
                            if ("ERR_SESSION_000001".equals(result.getCode())) {
                                SessionDialog.getInstance(OrderChooseActivity.this).show();
                            } else {
                                Toast.makeText(OrderChooseActivity.this, "获取订单列表失败", Toast.LENGTH_SHORT).show();
                            }
                            gridView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 20:
                        //调用获取地址信息
                        LogUtil.log("--------- Player_GetAddress = " + string);
                        addressInfo = ResponseParser.parseAddress(string);
                        // Only a non-null code other than "0" is an error; addressInfo is kept
                        // even then, so onClick's null-id check decides whether ordering can go
                        // ahead.
                        if (addressInfo.getCode() != null && !addressInfo.getCode().equals("0")) {
                            if ("ERR_SESSION_000001".equals(addressInfo.getCode())) {
                                SessionDialog.getInstance(OrderChooseActivity.this).show();
                            } else {
                                Toast.makeText(OrderChooseActivity.this, "获取地址信息失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 21:
                        //调用创建订单
                        LogUtil.log("--------- Player_CreateOrder = " + string);
                        OrderResult result2 = ResponseParser.parseCreateOrder(string);
                        // Without a usable address id or a created order, the server message is
                        // shown rather than opening order details.
                        if (null == addressInfo || null == addressInfo.getAddressId() || addressInfo.getAddressId().isEmpty()
                                || null == result2.getOrderId() || result2.getOrderId().isEmpty()) {
                            Toast.makeText(OrderChooseActivity.this, "" + result2.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(OrderChooseActivity.this, OrderDetailActivity.class);
                            intent.putExtra("order_id", result2.getOrderId());
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };//Handler

    /**
     * Result of the last adapter.deselect call made while five toys were selected; it only decides
     * when the limit toast appears.
     */
    private boolean canSelectMore = true;
    /**
     * Time in milliseconds of the last throttled toast in the confirm button handler.
     */
    private long lastToastTime = 0;

    private void initViews() {
        emptyView = (TextView) findViewById(R.id.tv_empty_choose);
        chooseCountView = (TextView) findViewById(R.id.tv_choose_on);
        //下单
        TextView enterButton = (TextView) findViewById(R.id.tv_enter_choose);

        gridView = (GridView) findViewById(R.id.gv_choose);
        gridView.setHorizontalSpacing(ScreenUtil.scale(26));
        gridView.setVerticalSpacing(ScreenUtil.scale(20));
        // A ColorDrawable of 0 is transparent, so no highlight is drawn on the pressed item.
        gridView.setSelector(new ColorDrawable(0));
        // With the list still empty this gives the base height of scale(20) alone; the handler
        // calls it again after each list reply.
        adjustGridHeight();

        adapter = new PackAdapter(this, toyList, 2);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedToys.clear();
                selectedToys = adapter.getSelectedItems();
                // 选择的最大值为5个

                if (selectedToys.size() >= 5) {
                    // With five selected, a tap may only deselect; the toast shows only when
                    // canSelectMore turns from true to false, so further taps do not repeat it.
                    boolean wasSelectable = canSelectMore;
                    canSelectMore = adapter.deselect(position);
                    if ((!canSelectMore) & wasSelectable) {
                        Toast.makeText(OrderChooseActivity.this, "不能选中更多", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Below five, a tap selects or unselects the toy at this position.
                    adapter.toggle(position);
                }
                // Read again so the count and the two-toy check reflect this tap. Example: three
                // selected shows 选中：3/5 and sets enoughSelected.
                selectedToys.clear();
                selectedToys = adapter.getSelectedItems();
                chooseCountView.setText("选中：" + selectedToys.size() + "/5");
                if (selectedToys.size() >= 2) {
                    enoughSelected = true;
                } else {
                    enoughSelected = false;
                }
            }
        });

        //点击下单
        enterButton.setOnClickListener(this);
    }

    private void adjustGridHeight() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        // Rows are the toy count halved and rounded up; 5 toys give 3 rows and a height of 3 ×
        // scale(420) + scale(20).
        int size = toyList.size() % 2 == 0 ? toyList.size() / 2 : toyList.size() / 2 + 1;
        params.height = size * ScreenUtil.scale(420) + ScreenUtil.scale(20);
        gridView.setLayoutParams(params);
    }

    private void initTitle() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_fragment);
        tvTitle.setText("选择下单");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView goBackView = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout goBackRe = (RelativeLayout) findViewById(R.id.rl_left);
        // The back icon is scaled to a scale(38) square, and tapping its container closes the
        // screen through onClick.
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38),
                ScreenUtil.scale(38)).into(goBackView);
        goBackRe.setOnClickListener(this);
    }

    /**
     * 调用获取地址信息
     */
    private void requestAddress() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.getAddress");
        // The reply reaches the handler under code 20.
        ApiClient.post(handler, 20, params);
    }

    /**
     * 调用玩具列表接口
     */
    private void requestToyList() {
        // Cleared so an earlier empty result does not block ordering while the new reply is
        // pending; code 9 routes the reply to the list branch.
        listEmpty = false;
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.toyList");
        ApiClient.get(handler, 9, params);
    }

    /**
     * 调用创建订单
     */
    private void createOrder() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Player.createOrder");
        // Needs addressInfo and its id to be non-null; onClick calls this only after checking
        // both.
        params.add("addressId", addressInfo.getAddressId());
        // Ids are joined with commas and the trailing comma is cut: ids 7 and 12 give "7,12", and
        // no selection gives an empty string.
        String ids = "";
        for (ToyItem item : selectedToys) {
            ids += item.getId() + ",";
        }
        if (!ids.isEmpty()) {
            ids = ids.substring(0, ids.length() - 1);
        }
        params.add("ids", ids);
        ApiClient.post(handler, 21, params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_enter_choose:
                long currentTime = System.currentTimeMillis();
                // Ordering needs a selection and a list that was not found empty; otherwise the
                // throttled "未选中" toast shows.
                if (selectedToys.size() > 0 && !listEmpty) {
                    if (enoughSelected) {
                        // 获取地址信息后可以直接点击下单
                        if (null == addressInfo || null == addressInfo.getAddressId()) {
                            // 地址信息为空的时候
                            Intent intent = new Intent(this, AddPlaceActivity.class);
                            intent.putExtra("from_activity", 0);
                            intent.putExtra("address_type", 1);
                            startActivity(intent);
                        } else {
                            createOrder();
                            // When the selection covers the whole list, e.g. 3 of 3 toys, the
                            // screen closes right after the request is sent.
                            if ((toyList.size() - selectedToys.size()) <= 0) {
                                //关闭当前页面
                                finish();
                            }
                        }
                    } else {
                        // Both toasts share lastToastTime, so at most one appears per 2000 ms,
                        // whichever branch is hit.
                        if (currentTime - lastToastTime > 2000) {
                            Toast.makeText(this, "需要两个娃娃才能发货", Toast.LENGTH_SHORT).show();
                            lastToastTime = currentTime;
                        }
                    }
                } else {
                    // 未选中
                    if (((currentTime - lastToastTime) > 2000)) {
                        Toast.makeText(this, "未选中", Toast.LENGTH_SHORT).show();
                        lastToastTime = currentTime;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_choose);

        //获取玩具列表
        requestToyList();

        //调用地址
        requestAddress();

        initTitle();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取玩具列表
        requestToyList();
        // Redraws the current items at once, before the new list reply replaces them.
        adapter.notifyDataSetChanged();
        listEmpty = false;
    }

}
