/*
 * Lets the player pick held toys and turns the pick into a shipping order. onCreate requests the
 * toy list and the saved address. Both replies reach mHandler with their request tag in arg1. Each
 * grid click updates the selection in GvAdapter and copies the chosen items into the static
 * ToyList, which the confirm button and createOrder read. Confirm needs at least two chosen toys
 * and an address with an id; otherwise it opens AddPlaceActivity or shows a toast at most once
 * every two seconds. onResume reloads the list each time the page returns.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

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

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.GvAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class OrderChooseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public static and holding the current selection. Each grid click replaces it with the list
     * returned by mGvAdapter.getChooseIndex().
     */
    public static List<ToyInfo> ToyList = new ArrayList<>();
    private TextView tv_empty,tv_choose;
    private GridView gv;
    /**
     * Set true when a list reply leaves no toys after filtering. Both initData and onResume reset
     * it, and while it is true confirm refuses to order.
     */
    private boolean isNull = false;
    /**
     * True when two or more toys are chosen; confirm checks it before ordering.
     */
    private boolean isToyNum = false;//对应数量的娃娃
    /**
     * The same list object is handed to GvAdapter, so it is changed in place (clear and addAll),
     * never replaced, and notifyDataSetChanged redraws it.
     */
    private List<ToyInfo> mToyList = new ArrayList<>();
    private GvAdapter mGvAdapter;
    /**
     * Stays null until a Player_GetAddress reply arrives. Confirm orders only when it has a
     * non-empty id.
     */
    private RegionInfo mInfo;// 地址信息
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(OrderChooseActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case ReqType.Player_ToyList:
                        log.d("------ Player_ToyList = " + result);
                        // JsonParse.getToyList receives mToyList, and the filter below reads what
                        // it holds. Only entries with status "0" are kept. For example, five
                        // entries of which three have status "0" leave three toys, which makes two
                        // grid rows.
                        ReqData data = JsonParse.getToyList(result, mToyList);
                        if (data.getCode() == null || data.getCode().equals("0")) {
                            List<ToyInfo> infos = new ArrayList<>();
                            for (ToyInfo info : mToyList) {
                                if (info.getStatus().equals("0")) {//只保留状态为0的娃娃
                                    infos.add(info);
                                }
                            }
                            mToyList.clear();
                            mToyList.addAll(infos);
                            // The grid height is recomputed from the filtered count before the
                            // grid or the empty text is shown.
                            setGVLayoutParams();
                            if (mToyList.size() > 0) {
                                gv.setVisibility(View.VISIBLE);
                                tv_empty.setVisibility(View.GONE);
                                mGvAdapter.notifyDataSetChanged();
                            } else {
                                gv.setVisibility(View.GONE);
                                tv_empty.setVisibility(View.VISIBLE);
                                isNull = true;
                            }
                        } else {
                            // On failure the grid is hidden, but isNull is not set.
                            if ("ERR_SESSION_000001".equals(data.getCode())) {
                                ReminderDialog.getInstance(OrderChooseActivity.this).showDialog();
                            } else {
                                Toast.makeText(OrderChooseActivity.this, "获取订单列表失败", Toast.LENGTH_SHORT).show();
                            }
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ReqType.Player_CreateOrder:
                        log.d("--------- Player_CreateOrder = " + result);
                        OrderInfo orderInfo = JsonParse.getCreateOrder(result);
                        // Only a created order opens its detail page; a refused one shows its code.
                        if (null == orderInfo.getErrCode() || orderInfo.getErrCode().equals("0")) {
                            Intent intent = new Intent(OrderChooseActivity.this, OrderDetailActivity.class);
                            // The detail page receives the id of the new order.
                            intent.putExtra("order_id", orderInfo.getId());
                            startActivity(intent);
                        } else {
                            Toast.makeText(OrderChooseActivity.this, "" + orderInfo.getErrCode(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case ReqType.Player_GetAddress:
                        log.d("--------- Player_GetAddress = " + result);
                        mInfo = JsonParse.getAddress(result);
                        // On success nothing more happens here; onClick later reads the stored
                        // mInfo.
                        if (mInfo.getErrCode() == null || mInfo.getErrCode().equals("0")) {

                        } else {
                            if ("ERR_SESSION_000001".equals(mInfo.getErrCode())) {
                                ReminderDialog.getInstance(OrderChooseActivity.this).showDialog();
                            } else {
                                Toast.makeText(OrderChooseActivity.this, "获取地址信息失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;

                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_choose);
        initData();
        getAddress();
        initTopFragment();
        initView();
    }

    private void initView() {
        tv_empty = (TextView) findViewById(R.id.tv_empty_choose);
        tv_choose=findViewById(R.id.tv_choose_on);
        TextView tv_enter = (TextView) findViewById(R.id.tv_enter_choose);
        gv = (GridView) findViewById(R.id.gv_choose);
        // Spacing is given in P.toPix2 units. A ColorDrawable of 0 is fully transparent, which
        // hides the grid's default selection highlight.
        gv.setHorizontalSpacing(P.toPix2(26));
        gv.setVerticalSpacing(P.toPix2(20));
        gv.setSelector(new ColorDrawable(0x0000));
        setGVLayoutParams();
        // The adapter shares mToyList, so changes to the list show up after notifyDataSetChanged.
        mGvAdapter = new GvAdapter(this, mToyList, 2);
        gv.setAdapter(mGvAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is capped at five. At five or more chosen, the click goes to
                // setRemoveStatus, and the "cannot select more" toast shows only when that call
                // returns false while the previous result in isShowToast was true. Below five, the
                // click goes to setChooseStatus.
                ToyList.clear();
                ToyList = mGvAdapter.getChooseIndex();
                if (ToyList.size() >= 5) {
                    boolean b = isShowToast;
                    isShowToast = mGvAdapter.setRemoveStatus(position);
                    if (!isShowToast & b) {
                        Toast.makeText(OrderChooseActivity.this, "不能选中更多", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mGvAdapter.setChooseStatus(position);
                }
                ToyList.clear();
                ToyList = mGvAdapter.getChooseIndex();
                // Shows the chosen count against the cap, for example "选中：3/5".
                tv_choose.setText("选中："+ToyList.size()+"/5");
                if (ToyList.size() >= 2) {
                    isToyNum = true;
                } else {
                    isToyNum = false;
                }
            }
        });
        tv_enter.setOnClickListener(this);
    }

    private void setGVLayoutParams() {
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) gv.getLayoutParams();
        // Rows are the toy count divided by two, rounded up. For example, 5 toys make 3 rows, so
        // the height is toPix2(20) + 3 × toPix2(420); 0 toys leave only toPix2(20).
        int gvRows = mToyList.size() % 2 == 0 ? mToyList.size() / 2 : mToyList.size() / 2 + 1;
        rlParams.height = P.toPix2(20) + gvRows * P.toPix2(420);
        gv.setLayoutParams(rlParams);
    }

    private void initTopFragment() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("选择下单");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(this);
    }

    // 获取地址信息 20
    private void getAddress() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.getAddress");
        // The reply is tagged Player_GetAddress.
        HttpThread.startManagePostReq(mHandler, ReqType.Player_GetAddress, build);
    }


    private void initData() {
        // isNull is cleared before each reload.
        isNull = false;
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.toyList");
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_ToyList, build);
    }

    /**
     * Time of the last confirm toast, which limits those toasts to one every 2000 ms.
     */
    private long oldTime = 0L;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_enter_choose://确定
                long curTime = System.currentTimeMillis();
                // Ordering needs a non-empty selection and a list that was not empty on the last
                // load.
                if (ToyList.size() > 0 && !isNull) {
                    if (isToyNum) {// 判断数量
                        if (null != mInfo && null != mInfo.getId() && !mInfo.getId().isEmpty()) {
                            createOrder();
                            // The order request is sent asynchronously. The page then closes if
                            // every listed toy was chosen; for example, with 3 listed and 3
                            // chosen, 3 − 3 = 0, so it finishes.
                            if (mToyList.size() - ToyList.size() <= 0) finish();//全部选中下单后回退页面
                        } else {//无地址下单
                            Intent intent = new Intent(this, AddPlaceActivity.class);
                            // Opens the address page with from_activity 0 and address_type 1.
                            intent.putExtra("from_activity", 0);
                            intent.putExtra("address_type", 1);
                            startActivity(intent);
                        }
                    } else if (curTime - oldTime > 2000) {
                        Toast.makeText(this, "需要两个娃娃才能发货", Toast.LENGTH_SHORT).show();
                        oldTime = curTime;
                    }
                } else {
                    if (curTime - oldTime > 2000) {
                        Toast.makeText(this, "未选中", Toast.LENGTH_SHORT).show();
                        oldTime = curTime;
                    }
                }
                break;
            case R.id.rl_left:
                finish();
                break;
        }
    }

    private void createOrder() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.createOrder");
        build.add("addressId", mInfo.getId());
        // The chosen ids are joined with commas and the last comma is removed. For example, ids 12
        // and 15 give "12,15," and then "12,15".
        String toyId = "";
        for (ToyInfo toy : ToyList) {
            toyId += toy.getId() + ",";
        }
        if (!toyId.isEmpty()) {
            toyId = toyId.substring(0, toyId.length() - 1);
        }
        build.add("ids", toyId);
        HttpThread.startManagePostReq(mHandler, ReqType.Player_CreateOrder, build);
    }


    /**
     * Holds the result of the previous setRemoveStatus call and starts as true, so the first
     * refused click at the cap can show the toast.
     */
    private boolean isShowToast = true;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first open the toy list is requested
        // twice, and each reply filters mToyList again.
        initData();
        mGvAdapter.notifyDataSetChanged();
        isNull = false;
    }
}
