/*
 * Landscape TV screen where the player picks won toys from a two-row grid and sends them as one
 * shipping order to a saved delivery address. onResume fires two asynchronous POSTs, one for the
 * toy list and one for the address. Their replies come back through mHandler, which keeps only
 * toys with status "0" and resizes the grid. It fills the address panel from local region lookups,
 * or opens AddPlaceActivity when no address id exists. Grid taps toggle toys in the static ToyList
 * up to the configured order limit. The submit button checks the selected toys' mail-type
 * thresholds and then posts createOrder, whose reply opens OrderDetailActivity.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.HGvAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
import com.dortetix.zww.tv.mitv.pjh.unit.MyToast;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 横屏---选择下单的页面
 */
public class HOrderChooseActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rl_back;//返回按钮
    private TextView tv_empty;//当前玩具为空时
    private TextView tv_choose, tv_enter, choose_bg;//tv_choose: 提示选中几个  tv_enter:点击下单  choose_bg: 下单按钮的焦点背景
    private TextView tvPlace, tvPhone, tvName;//tvPlace: 地址  tvPhone:电话号码  tvName:用户名
    private GridView gv;//中间大盒子
    private HGvAdapter mGvAdapter;

    /**
     * True only when the toy list request succeeded but no toy had status "0"; while set, the
     * submit button refuses to order. initData and onResume reset it.
     */
    private boolean isNull = false;
    /**
     * Public and static, so the value is shared across instances; initPlaceView clears it. When it
     * is true and the address reply has no id, the screen closes instead of opening the
     * add-address page.
     */
    public static boolean isFinish = false;
    /**
     * Address parsed from the Player_GetAddress reply; null until that reply arrives, and
     * submitting an order needs it with a non-null id.
     */
    private RegionInfo mInfo;
    private boolean isClickOrder=false;

    /**
     * JsonParse.getToyList fills this list in place, then the handler filters it; grid positions
     * index into it. The field is never reassigned because this instance is handed to HGvAdapter.
     */
    private List<ToyInfo> mToyList = new ArrayList<>();//所有玩具的集合
    /**
     * Toys currently selected for the order. Its size is kept at or below
     * mConfigInfo.getOrderLimitNum() by the grid tap callback, and onResume empties it.
     */
    public static List<ToyInfo> ToyList = new ArrayList<>();//选择下单的玩具集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_order_choose);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//转换成横屏
        // The request goes out before any view is bound; its reply is handled by mHandler on the
        // main thread only after onCreate returns, so gv and tv_empty exist by then.
        initData();
        initTopFragment();
        initView();
        // Runs last so its requestFocus on the address row overrides the focus that
        // initTopFragment gave to the back button.
        initPlaceView();
    }


    /**
     * 初始化地址view
     */
    private void initPlaceView() {
        tvPlace = (TextView) findViewById(R.id.tv_region_detail_choose);
        tvPhone = (TextView) findViewById(R.id.tv_mobile_phone_choose);
        RelativeLayout rlPlace = (RelativeLayout)findViewById(R.id.rl_place_on_h);
        tvName = (TextView) findViewById(R.id.tv_name_deliver_choose);
        rlPlace.setOnClickListener(this);
        isFinish = false;
        rlPlace.requestFocus();//获取焦点
    }

    /**
     * 地址填充数据
     */
    private void initPlaceData() {
        // Called only when the address reply carries an id. Region names come from the local
        // database by province, city and district id and are joined without separators, e.g. "A" +
        // "B" + "C" + "D" gives "ABCD". An empty province name shows only the street address.
        if (mInfo != null) {
            tvPhone.setText(mInfo.getPhone());//电话
            tvName.setText(mInfo.getUserName());//昵称
            //按地区id查询省市区名称，再拼接成完整地址
            RegionInfo infoProvince = DataHelper.getInstance(this).queryRegionsSelf(mInfo.getProvinceId());//返回一个地址实体类
            mInfo.setProvince(infoProvince.getCityName());
            RegionInfo infoCity = DataHelper.getInstance(this).queryRegionsSelf(mInfo.getCityId());
            mInfo.setCity(infoCity.getCityName());
            RegionInfo info = DataHelper.getInstance(this).queryRegionsSelf(mInfo.getDistrictId());
            mInfo.setDistrict(info.getCityName());
            if (TextUtils.isEmpty(mInfo.getProvince())) {
                tvPlace.setText(mInfo.getAddress());
            } else {
                tvPlace.setText(mInfo.getProvince() + mInfo.getCity() + mInfo.getDistrict() + mInfo.getAddress());
            }
            // Saves the address, now with region names filled in, to the local database each time
            // the reply arrives.
            DataHelper.getInstance(this).insertUser(mInfo);//存到地址中心
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        //根据缩放比调整底部 height
        RelativeLayout rl_bom = (RelativeLayout) findViewById(R.id.rl_bom_choose_h);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rl_bom.getLayoutParams();
        rl.height = P.toPix2(57);//根据坐标比例设置
        //初始化控件之---点击获取焦点的控件
        tv_empty = (TextView) findViewById(R.id.tv_empty_choose_h);
        tv_choose = (TextView) findViewById(R.id.tv_choose_on_h);
        tv_enter = (TextView) findViewById(R.id.tv_enter_choose_h);
        choose_bg = (TextView) findViewById(R.id.choose_bg_selection);
        new FocusChangeStyle(tv_enter).setOnFocusChange(new FocusChangeStyle.OnFocusChangeCallBack() {//获取焦点时会变化的控件
            @Override
            public void OnFocus(View v, boolean hasFocus) {
                if (hasFocus) {
                    choose_bg.setVisibility(View.VISIBLE);
                    tv_enter.setTextColor(getResources().getColor(R.color.color_yellow_light));
                    choose_bg.animate().scaleX(1.05f).scaleY(1.05f).start();
                } else {
                    choose_bg.setVisibility(View.GONE);
                    tv_enter.setTextColor(getResources().getColor(R.color.white));
                    choose_bg.animate().scaleX(1f).scaleY(1f).start();
                }
            }
        });

        gv = (GridView) findViewById(R.id.gv_choose_h);
        // Pressing up from the submit button moves focus to a grid item.
        tv_enter.setNextFocusUpId(R.id.rl_gv_item_choose_h);
        //按缩放比例设置item间距
        gv.setHorizontalSpacing(P.toPix2(12));//横向间距
        gv.setVerticalSpacing(P.toPix2(12));//竖向间距
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));//去掉点击的背景
        setGVLayoutParams();
        //开始适配连接gv和适配器
        mGvAdapter = new HGvAdapter(this, mToyList, 3);
        gv.setAdapter(mGvAdapter);
        //点击选择时监听
        mGvAdapter.setOnFocusItem(new HGvAdapter.OnFocusCall() {
            @Override
            public void onClickFocus(int position, View view) {
                ImageView ivPic = (ImageView) view.findViewById(R.id.iv_pic_choose_h);
                ImageView ivChoose = (ImageView) view.findViewById(R.id.iv_item_choose_h);
                ToyInfo toyInfo = mToyList.get(position);
                if (ToyList.contains(toyInfo)) {
                    ToyList.remove(toyInfo);
                    ivPic.setBackgroundColor(getResources().getColor(R.color.color_gray_bg1));
                    ivChoose.setImageResource(R.mipmap.item_gv_choose_off);
                    // The position is kept as text in the adapter's mPosList so that redraws can
                    // show the checked state; add and remove must use the same string form.
                    mGvAdapter.mPosList.remove(position + "");
                } else {
                    if (ToyList.size() >= mConfigInfo.getOrderLimitNum()) {//判断下是否超过了下单最大限制数
                        MyToast.showToast("不能选中更多");
                    } else {
                        ToyList.add(toyInfo);
                        ivPic.setBackgroundColor(getResources().getColor(R.color.color_word_red));
                        ivChoose.setImageResource(R.mipmap.item_gv_choose_on);
                        mGvAdapter.mPosList.add(position + "");
                    }
                }
                // The "checked n of limit" label is refreshed after every tap, including a
                // rejected one.
                tv_choose.setText(getString(R.string.checked, ToyList.size(), mConfigInfo.getOrderLimitNum()));
            }
        });
        //下单按钮点击事件
        tv_enter.setOnClickListener(this);
    }

    /**
     * 设置gv行列数及总宽度
     */
    private void setGVLayoutParams() {//固定两行，列数为玩具数量的一半向上取整
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) gv.getLayoutParams();
        // Columns are the toy count divided by two, rounded up, which keeps the grid at two rows:
        // 5 toys give 3 columns, 4 give 2, and 0 give 0.
        gv.setNumColumns(mToyList.size() % 2 == 0 ? mToyList.size() / 2 : mToyList.size() / 2 + 1);
        //gv的总宽度：列数乘以item宽度，再加上间距的宽度
        rlParams.width = (mToyList.size() % 2 == 0 ? mToyList.size() / 2 : mToyList.size() / 2 + 1) * P.toPix2(105) + P.toPix2(12);
        gv.setLayoutParams(rlParams);
    }


    /**
     * 初始化横屏的fragment
     */
    private void initTopFragment() {
        TextView tv_fragTitle = (TextView) findViewById(R.id.tv_title_fragment);
        tv_fragTitle.setText("选择下单");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);//返回icon
        rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(this);
        rl_back.requestFocus();
        // Pressing down from the back button moves focus to the address row.
        rl_back.setNextFocusDownId(R.id.rl_place_on_h);
    }


    private void getAddress() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.getAddress");
        // The reply reaches mHandler tagged Player_GetAddress in msg.arg1.
        HttpThread.startManagePostReq(mHandler, ReqType.Player_GetAddress, build);
    }

    /**
     * 获取玩具列表
     */
    private void initData() {
        isNull = false;
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.toyList");
        // The reply reaches mHandler tagged Player_ToyList in msg.arg1.
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_ToyList, build);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_enter_choose_h://客官，就决定下单了
                if (ToyList.size() > 0 && !isNull) {//大于0 才执行
                    // Each toy's mail type is the minimum number of toys needed to ship it, and
                    // the smallest value among the selected toys is the threshold. With mail types
                    // 3 and 2 and two toys selected, numMin is 2 and ordering goes ahead. With
                    // mail types 3 and 4, numMin is 3, more than 2, so the toast asks for 3.
                    int numMin = ToyList.get(0).getMailType();//至少中奖几张才能发货
                    //找出最少中奖数量
                    for (int i = 1; i < ToyList.size(); i++) {
                        if (numMin > ToyList.get(i).getMailType()) {
                            numMin = ToyList.get(i).getMailType();
                        }
                    }
                    if (numMin <= ToyList.size()) {//判断是否可以填写地址下单
                        // Without a saved address the tap does nothing, with no message.
                        if (mInfo == null || mInfo.getId() == null) {//判断是否存在地址
                            break;
                        } else {
                            //请求服务器生成订单
                           createOrder();
                            // The check runs right after the request is posted, before its reply.
                            // If every listed toy was selected, the screen closes while the order
                            // request is still pending.
                            if (mToyList.size() - ToyList.size() <= 0) {//全部玩具都已下单时关闭页面
                                finish();
                            }
                         }
                    } else {
                        MyToast.showToast("最少需要" + numMin + "个娃娃才能发货");
                    }
                } else {
                    MyToast.showToast("未选中");
                }
                break;
            case R.id.rl_place_on_h:
                Intent intent1 = new Intent(this, AddPlaceActivity.class);
                // Extras mark this as an edit from this screen (from_activity 1, address_type 2).
                // The handler's no-address path uses from_activity 0 and type 1, which means
                // adding.
                intent1.putExtra("from_activity", 1);
                if (mInfo != null && !TextUtils.isEmpty(mInfo.getId())) {
                    intent1.putExtra("address_id", mInfo.getId());
                } else {
                    intent1.putExtra("address_id", "1");
                }
                intent1.putExtra("address_type", 2);
                startActivity(intent1);
                break;
            case R.id.rl_left://返回
                finish();
                break;
        }
    }

    private void createOrder() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Player.createOrder");
        build.add("addressId", mInfo.getId());
        // Builds a comma-separated id list: ids 7 and 9 give "7,9,", trimmed to "7,9". The guard
        // leaves an empty string untouched.
        String toyId = "";
        for (ToyInfo toy : ToyList) {
            toyId += toy.getId() + ",";
        }
        if (!toyId.isEmpty())
            toyId = toyId.substring(0, toyId.length() - 1);
        build.add("ids", toyId);
        HttpThread.startManagePostReq(mHandler, ReqType.Player_CreateOrder, build);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds the response text, msg.what flags a transport error, and msg.arg1 says
            // which request the reply belongs to.
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(HOrderChooseActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case ReqType.Player_ToyList://请求玩具列表接口
                        log.d("------ Player_ToyList = " + result);
                        ReqData data = JsonParse.getToyList(result, mToyList);
                        // A missing code counts as success, the same as "0".
                        if (data.getCode() == null || data.getCode().equals("0")) {
                            List<ToyInfo> infos = new ArrayList<>();
                            // Matching toys go into a separate list because the loop is iterating
                            // mToyList itself; the list is then cleared and refilled in place.
                            for (ToyInfo info : mToyList) {
                                if (info.getStatus().equals("0")) {
                                    infos.add(info);
                                }
                            }
                            mToyList.clear();
                            mToyList.addAll(infos);
                            // The grid is resized before the adapter is notified, so the column
                            // count matches the filtered list.
                            setGVLayoutParams();
                            if (mToyList.size() > 0) {
                                gv.setVisibility(View.VISIBLE);
                                tv_empty.setVisibility(View.GONE);
                                mGvAdapter.notifyDataSetChanged();
                                rl_back.requestFocus();
                            } else {
                                gv.setVisibility(View.GONE);
                                tv_empty.setVisibility(View.VISIBLE);
                                isNull = true;
                            }
                        } else {//提示错误
                            // A session error code opens the reminder dialog; any other error only
                            // shows a toast.
                            if ("ERR_SESSION_000001".equals(data.getCode())) {
                                ReminderDialog.getInstance(HOrderChooseActivity.this).showDialog();
                            } else {
                                Toast.makeText(HOrderChooseActivity.this, "获取订单列表失败", Toast.LENGTH_SHORT).show();
                            }
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                        }
                        if (rl_back != null) {
                            rl_back.requestFocus();
                        }
                        break;
                    case ReqType.Player_GetAddress:
                        log.d("--------- Player_GetAddress = " + result);
                        mInfo = JsonParse.getAddress(result);//地址的实体类
                        if (mInfo.getErrCode() == null || mInfo.getErrCode().equals("0")) {
                            // An empty id means no saved address. The screen either closes, when
                            // isFinish is set, or opens the add-address page. Coming back runs
                            // onResume, which requests the address again.
                            if (TextUtils.isEmpty(mInfo.getId())) {//地址id
                                if (isFinish) {
                                    finish();
                                } else {
                                    Intent intent = new Intent(HOrderChooseActivity.this, AddPlaceActivity.class);
                                    intent.putExtra("from_activity", 0);
                                    intent.putExtra("address_type", 1);//1增加地址
                                    startActivity(intent);
                                }
                            } else {
                                initPlaceData();//填充地址数据
                            }
                        } else {
                            if ("ERR_SESSION_000001".equals(mInfo.getErrCode())) {
                                ReminderDialog.getInstance(HOrderChooseActivity.this).showDialog();
                            } else {
                                Toast.makeText(HOrderChooseActivity.this, "获取地址信息失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (rl_back != null) {
                            rl_back.requestFocus();
                        }
                        break;
                    case ReqType.Player_CreateOrder:
                        log.d("--------- Player_CreateOrder = " + result);
                        OrderInfo orderInfo = JsonParse.getCreateOrder(result);
                        // Only a created order opens its detail page; a refused one shows its code.
                        if (orderInfo.getErrCode() == null || orderInfo.getErrCode().equals("0")) {
                            Intent intent = new Intent(HOrderChooseActivity.this, OrderDetailActivity.class);
                            intent.putExtra("order_id", orderInfo.getId());
                            intent.putExtra("order_price", orderInfo.getPrice());
                            startActivity(intent);
                        } else {
                            // Shows the raw error code returned by the server.
                            Toast.makeText(HOrderChooseActivity.this, orderInfo.getErrCode() + "", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };
    private boolean isShowToast = true;
    private boolean isToyNum = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run every time the screen returns, so a new or edited address and the
        // current toy list are reloaded. On first launch this repeats the toy list request already
        // made in onCreate.
        initData();
        getAddress();
        isNull = false;
        // The selection is reset along with the label, and so is the adapter's mPosList, so no
        // item stays drawn as checked.
        ToyList.clear();
        tv_choose.setText(getString(R.string.checked, 0, mConfigInfo.getOrderLimitNum()));
        if (mGvAdapter != null) {
            mGvAdapter.mPosList.clear();
            mGvAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the screen only when no orderable toy is listed and isClickOrder is true.
        if (mToyList.size() <= 0 &&isClickOrder) {//没有可下单的玩具时关闭页面
            finish();
        }
    }
}
