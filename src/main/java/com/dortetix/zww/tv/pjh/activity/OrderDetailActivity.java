/*
 * Shows an order before it is paid for, on a landscape screen: the goods picked on
 * HOrderChooseActivity in a five-column grid, the receiver address, the freight and the coin
 * balance, with a confirm button that either pays or opens a payment screen. onCreate reads the
 * order id, sends three requests through ApiClient (address, player info, service info) and wires
 * the views; every reply comes back to one Handler, which switches on the request code and updates
 * the shared fields. Freight flows from the address lookup into AddressCache and back out in
 * loadPlayerInfo and onResume. Whether freight is known decides canPay, and canPay decides whether
 * a confirm tap sends Player.payOrder or opens a payment screen. The submitting flag and the
 * loading indicator together keep a second payment from being sent while one is in flight.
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
import android.text.TextUtils;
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
import com.dortetix.zww.tv.e.DensityUtil;
import com.dortetix.zww.tv.e.LogUtil;
import com.dortetix.zww.tv.pjh.a.OrderGridAdapter;
import com.dortetix.zww.tv.pjh.b.PayCallback;
import com.dortetix.zww.tv.pjh.c.AddressInfo;
import com.dortetix.zww.tv.pjh.c.OrderResult;
import com.dortetix.zww.tv.pjh.d.AddressDao;
import com.dortetix.zww.tv.pjh.e.ApiClient;
import com.dortetix.zww.tv.pjh.e.ResponseParser;
import com.dortetix.zww.tv.pjh.f.AddressCache;
import com.dortetix.zww.tv.pjh.f.PrefsUtil;
import com.dortetix.zww.tv.pjh.f.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.wang.avi.AVLoadingIndicatorView;

//下单之前的订单详情页面
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds name, phone and full address; shown only once an address with province and city ids is
     * known, otherwise the hint icon and text take its place.
     */
    private RelativeLayout regionLayout;
    /**
     * Created in initViews with payCallback; its onDismiss clears submitting, and onDestroy
     * releases it.
     */
    private PayDialog payDialog;
    //支付方式
    private String payChannel;
    //是否可以支付
    private boolean canPay = true;
    //条目选中边框的图片
    private View detailSelectionView;

    /**
     * Toggled by taps on the balance row; it only decides which mark docImage shows.
     */
    private boolean selected = false;

    //当前账户余额的TextView
    private TextView balanceText;

    //显示运费的TextView
    private TextView freightText;

    //是否正在提交中
    private boolean submitting;

    //确认支付按钮
    private TextView enterButton;
    //展示货物的GridView
    private GridView goodsGrid;
    //余额选项右边的选中图标
    private ImageView docImage;
    /**
     * Freight in coins as a string; "0" is shown bare, any other value gets a 0 and the coin unit
     * appended, so "5" reads as 运费：50 娃娃币. Empty, null or the text "null" puts the page into
     * recharge mode when player info arrives.
     */
    private String freight = "0";
    /**
     * Id of the address from the reply, handed to AddPlaceActivity; "1" is sent when none is known
     * yet.
     */
    private String addressId = "";
    //用来显示地址名称的文本
    private TextView regionText;
    //用来在添加地址按钮上方显示的收件人名字
    private TextView nameText;
    //用来在添加地址按钮上方显示的收件人电话号码
    private TextView phoneText;
    //上方的选择地址的背景布局
    private RelativeLayout placeSelectionLayout;
    //地址部分提示文字
    private TextView placeHintText;
    //地址部分提示图标
    private ImageView placeHintIcon;
    //上一个界面传过来的用于标识的订单id的String类型
    private String orderId = "";
    //显示加群QQ的布局
    private RelativeLayout qqLayout;
    //用于显示Q群信息的TextView
    private TextView qqText;

    /**
     * Last address parsed from the getAddress reply; null until that reply arrives, and its names
     * are overwritten from the local AddressDao table in refreshAddress.
     */
    private AddressInfo addressInfo;

    /**
     * Visible from a confirm tap until the pay reply, a failed pay request, the dialog's dismissal
     * or onResume hides it.
     */
    private AVLoadingIndicatorView loadingView;



    //读取从上一个activity中传送过来的order_id
    private void readOrderId() {
        //根据intent读取从上一个activity传过来的值
        orderId = this.getIntent().getStringExtra("order_id");
        // A missing or empty extra falls back to "1", and orderId is assigned nowhere else, so the
        // non-empty checks in onClick and payCallback pass.
        if (orderId == null || orderId.isEmpty()) {
            orderId = "1";
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Request code 24; the reply, or a failure tagged 24, lands in the handler, which clears
     * submitting in both cases.
     */
    private void payOrder(String orderId) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.payOrder");
        builder.add("orderId", orderId);
        ApiClient.post(handler, 24, builder);
    }

    private void initViews() {
        // Starts unlocked so the first confirm tap is accepted.
        submitting = false;
        //加载动画
        loadingView = (AVLoadingIndicatorView)findViewById(R.id.loading_detail_order);
        //显示账户余额的TextView
        balanceText = (TextView) findViewById(R.id.tv_balance_detail1);
        freightText = (TextView) findViewById(R.id.tv_sum_detail);
        // freight here already holds the value loadPlayerInfo read from AddressCache, since
        // onCreate calls that first.
        freightText.setText("运费：" + (freight.equals("0") ? freight : freight + "0 娃娃币"));
        //条目选中背景图片
        detailSelectionView = findViewById(R.id.detail_bg_selection);
        //支付按钮
        enterButton = (TextView) findViewById(R.id.tv_enter_detail);
        // Focus on the confirm button shows the selection frame and turns its text yellow; losing
        // focus hides the frame and restores white.
        enterButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    detailSelectionView.setVisibility(View.VISIBLE);
                    enterButton.setTextColor(getResources().getColor(R.color.color_bg_yellow));
                } else {
                    detailSelectionView.setVisibility(View.GONE);
                    enterButton.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });

        //用于显示地址内容的文本
        regionText = (TextView) findViewById(R.id.tv_region_detail);
        //显示收件人名字
        nameText = (TextView) findViewById(R.id.tv_name_deliver);
        //显示收件人电话
        phoneText = (TextView) findViewById(R.id.tv_mobile_phone);
        //选择地址
        RelativeLayout addPlaceLayout = (RelativeLayout) findViewById(R.id.rl_add_place);
        //地址部分获取焦点边框背景图片
        placeSelectionLayout = (RelativeLayout) findViewById(R.id.add_bg_selection);
        //当前地址布局
        regionLayout = (RelativeLayout) findViewById(R.id.rl_region_cur);
        //地址部分提示文字
        placeHintText = (TextView)findViewById(R.id.tv_choose_place);
        //地址部分提示图标
        placeHintIcon = (ImageView)findViewById(R.id.iv_choose_place);
        //QQ号
        qqText = (TextView) findViewById(R.id.tv_QQNum_detail);
        //QQ群布局
        qqLayout = (RelativeLayout) findViewById(R.id.rl_QQ);

        //支付按钮可以按向上按键获取焦点到add_place
        enterButton.setNextFocusUpId(R.id.rl_add_place);
        //因为添加地址按钮会占一块空白的焦点，所以需要设置下面的按钮为确认支付
        addPlaceLayout.setNextFocusDownId(R.id.tv_enter_detail);
        // Up from the address row moves to the back row in the title bar, matching the down link
        // initTitleBar sets on rl_left.
        addPlaceLayout.setNextFocusUpId(R.id.rl_left);

        //根据已有地址刷新地址显示
        refreshAddress();
        //余额显示背景布局
        RelativeLayout balanceLayout = (RelativeLayout) findViewById(R.id.rl_balance_detail);
        //余额选项右边的选中图标
        docImage = (ImageView) findViewById(R.id.view_doc_detail);
        //展示货物的GridView
        goodsGrid = (GridView) findViewById(R.id.gv_order_detail);
        //设置间距
        goodsGrid.setHorizontalSpacing(ScreenUtil.dp2px(10));
        goodsGrid.setVerticalSpacing(ScreenUtil.dp2px(10));
        goodsGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Five columns with 10dp gaps; adjustGridHeight then fixes the grid at 105dp tall.
        goodsGrid.setNumColumns(5);
        //上一个界面选中的要兑换的货物
        OrderGridAdapter orderGridAdapter = new OrderGridAdapter(this, HOrderChooseActivity.selectedItems, 0);
        // Reads the static selectedItems of HOrderChooseActivity, so that list must be filled
        // before this page opens.
        goodsGrid.setAdapter(orderGridAdapter);


        // The address row opens AddPlaceActivity through onClick; its focus listener shows or
        // hides the frame around it.
        addPlaceLayout.setOnClickListener(this);
        addPlaceLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    placeSelectionLayout.setVisibility(View.VISIBLE);
                } else {
                    placeSelectionLayout.setVisibility(View.GONE);
                }

            }
        });
        balanceLayout.setOnClickListener(this);
        enterButton.setOnClickListener(this);

        adjustGridHeight();

        // Dismissing the dialog ends the submission, so the confirm button works again and the
        // spinner hides.
        payDialog = new PayDialog(this, payCallback);
        payDialog.setListener(new PayDialog.PayDialogListener() {
            @Override
            public void onDismiss() {
                submitting = false;
                loadingView.setVisibility(View.GONE);
            }
        });
    }


    //刷新地址控件上显示的地址文本
    @SuppressLint("SetTextI18n")
    private void refreshAddress() {
        // With no address, or no province or city id, only the hint is shown and freight is left
        // unchanged; this is the case when initViews calls it before any reply.
        if (addressInfo == null || addressInfo.getProvinceId() == null || addressInfo.getCityId() == null) {
            placeHintIcon.setVisibility(View.VISIBLE);
            placeHintText.setVisibility(View.VISIBLE);
            regionLayout.setVisibility(View.GONE);
        } else {
            // An id missing from the local table keeps the name from the reply.
            AddressInfo provinceInfo = AddressDao.getInstance(this).query(addressInfo.getProvinceId());
            if (provinceInfo != null) {
                addressInfo.setProvinceName(provinceInfo.getName());
            }
            AddressInfo info = AddressDao.getInstance(this).query(addressInfo.getCityId());
            if (info != null) {
                addressInfo.setCityName(info.getName());
            }
            //城市没有运费时使用省份的运费，都没有时运费为空
            if (info == null || info.getFreight() == null || info.getFreight().isEmpty()) {
                // Example: a city row with freight "" and a province row with freight "8" gives
                // "8"; no province row gives "". The chosen value is stored in AddressCache so
                // loadPlayerInfo and onResume can read it back.
                freight = provinceInfo == null ? "" : provinceInfo.getFreight();
                AddressCache.save(freight);
            } else {
                // City freight wins whenever it is non-empty.
                AddressCache.save(info.getFreight());
                freight = info.getFreight();
            }
            freightText.setText("运费：" + (freight.equals("0") ? freight : freight + "0 娃娃币"));
            // The district lookup reuses info after freight has been taken from the city row; the
            // address text below joins province, city, district and detail with no separator.
            info = AddressDao.getInstance(this).query(addressInfo.getDistrictId());
            if (info != null) {
                addressInfo.setDistrictName(info.getName());
            }
            //把所有地址内容都显示在文本框中
            regionText.setText(addressInfo.getProvince() + addressInfo.getCity() + addressInfo.getDistrict() + addressInfo.getDetail());
            nameText.setText(addressInfo.getReceiverName());
            phoneText.setText(addressInfo.getPhone());
            regionLayout.setVisibility(View.VISIBLE);
            placeHintIcon.setVisibility(View.GONE);
            placeHintText.setVisibility(View.GONE);
            // Stores the address, with names refreshed from the table, back through AddressDao.
            AddressDao.getInstance(this).save(addressInfo);
        }
    }

    //调整GridView的高度
    private void adjustGridHeight() {
        // The cast relies on the grid's parent being a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) goodsGrid.getLayoutParams();
        params.height = ScreenUtil.dp2px(105);
        goodsGrid.setLayoutParams(params);
    }



    //初始化标题栏
    private void initTitleBar() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("订单信息");
        (findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        (findViewById(R.id.iv_right)).setVisibility(View.GONE);

        ImageView leftImage = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);

        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.dp2px(38), ScreenUtil.dp2px(38)).into(leftImage);
        // The back row finishes the page through onClick; pressing down from it goes to the
        // address row.
        leftLayout.setOnClickListener(this);
        leftLayout.setNextFocusDownId(R.id.rl_add_place);
    }

    private void loadPlayerInfo(){
        // Resets canPay and reloads freight from AddressCache before asking for Player.info (code
        // 13); the reply then decides canPay again from that freight.
        canPay = true;
        freight = AddressCache.load();
        // Decides, when payment is needed, between MiguPayActivity and PayDialog.
        payChannel = PrefsUtil.getString(this, "SDK_TYPE");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.info");
        ApiClient.get(handler, 13, builder);
    }
    private void loadAddress(){
        // Prepares AddressCache; onCreate calls this before loadPlayerInfo reads from it. The
        // reply comes back as code 20.
        AddressCache.init(this);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Player.getAddress");
        ApiClient.post(handler, 20, builder);
    }
    private void loadServiceInfo(){
        // Code 26; the reply fills or hides qqLayout.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action", "Main.serviceInfo");
        ApiClient.get(handler, 26, builder);
    }

    //点击事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_balance_detail:
                // First tap loads a 15dp check mark into docImage, the next tap clears it.
                if (selected) {
                    // Deselected shows no mark, as before the first tap.
                    docImage.setImageDrawable(null);
                    selected = false;//再次点击则取消选中状态
                } else {
                    Picasso.with(this).load(R.mipmap.order_detail_choose_on).resize(DensityUtil.dp2px(15.0F), DensityUtil.dp2px(15.0F)).into(docImage);
                    selected = true;//首次点击则设为选中状态
                }
                break;
            case R.id.rl_add_place:
                // from_activity 1 and address_type 2 tell AddPlaceActivity how it was opened; on
                // return, onResume requests the address again so a change shows here.
                Intent intent = new Intent(this, AddPlaceActivity.class);
                //把当前的activity传送到AddPlaceActivity中，供进行区分
                intent.putExtra("from_activity", 1);
                if (addressId == null || addressId.isEmpty()) {
                    addressId = "1";
                }
                intent.putExtra("address_id", addressId);
                intent.putExtra("address_type", 2);
                startActivity(intent);
                break;
            case R.id.tv_enter_detail://确认支付点击
                // submitting blocks repeat taps. It is set on every accepted tap and cleared by the
                // pay reply, the pay dialog's onDismiss, or onResume after the MiGu pay screen.
                if (!submitting) {
                    // The spinner shows at once; canPay true sends Player.payOrder, false opens a
                    // payment screen chosen by payChannel.
                    loadingView.setVisibility(View.VISIBLE);
                    if (orderId != null && !orderId.isEmpty()) {
                        if (canPay)
                            payOrder(orderId);
                        else if (payDialog != null) {
                            if (TextUtils.equals(payChannel, "咪咕")) {
                                Intent intent1 = new Intent(OrderDetailActivity.this, MiguPayActivity.class);
                                startActivity(intent1);
                            } else
                                payDialog.show();
                        }
                    }
                    // Set even when a payment screen opens instead of a request, so the dialog's
                    // onDismiss or onResume has to clear it.
                    submitting = true;
                }
                break;
            case R.id.rl_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            String res = (String) msg.obj;
            // what 1 marks a failed request; its text is shown and nothing is parsed.
            if (1 == msg.what) {
                Toast.makeText(OrderDetailActivity.this, "请求错误：" + res, Toast.LENGTH_SHORT).show();
                // A failed payment request may be sent again.
                if (msg.arg1 == 24) {
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                }
                return;
            }
            switch (msg.arg1) {
                case 13://玩家信息
                    LogUtil.d("--------- Player_Info = " + res);
                    // Updates the shared LoginActivity.userInfo in place before its coins are
                    // shown.
                    ResponseParser.parsePlayerInfo(res, LoginActivity.userInfo);
                    // Recharge mode: with no known freight, canPay goes false and the button
                    // becomes 充值, so the next confirm tap opens a payment screen. Example: an
                    // address whose city and province rows both lack freight leaves freight "",
                    // which lands here.
                    if (freight == null || freight.equals("null") || freight.isEmpty()) {
                        balanceText.setText("当前娃娃币不足，请充值!");
                        canPay = false;
                        enterButton.setText("充值");
                        freightText.setText("运费：(请编辑收件地址)");
                    } else {
                        balanceText.setText("当前娃娃币：" + LoginActivity.userInfo.getCoins());
                        canPay = true;
                        enterButton.setText("确定支付");
                        freightText.setText("运费：" + (freight.equals("0") ? freight : freight + "0 娃娃币"));
                    }
                    break;
                case 24://支付结果
                    LogUtil.d("--------- Player_PayOrder = " + res);
                    OrderResult orderResult = ResponseParser.parseOrderResult(res);
                    loadingView.setVisibility(View.GONE);
                    submitting = false;
                    // A 金额不足 message opens the same payment screen as a confirm tap in recharge
                    // mode.
                    if(orderResult.getMessage() != null && orderResult.getMessage().equals("金额不足")){
                        if (payDialog != null){
                            if (TextUtils.equals(payChannel, "咪咕")) {
                                Intent intent = new Intent(OrderDetailActivity.this, MiguPayActivity.class);
                                startActivity(intent);
                            } else {
                                payDialog.show();
                            }
                        }
                    }else {
                        // Status 待发货 counts as a paid order and closes the page; any other status
                        // shows the server message, and submitting, cleared above, allows another
                        // try.
                        if (orderResult.getStatus().equals("待发货")) {
                            Toast.makeText(OrderDetailActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                            OrderDetailActivity.this.finish();
                        } else {
                            Toast.makeText(OrderDetailActivity.this, orderResult.getMessage() + "", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 20://收件地址
                    LogUtil.d("--------- Player_GetAddress = " + res);
                    // addressId follows the reply, then refreshAddress recomputes freight and
                    // redraws the address.
                    addressInfo = ResponseParser.parseAddressInfo(res);
                    addressId = addressInfo.getAddressId();
                    refreshAddress();
                    break;
                case 26://客服信息
                    LogUtil.d("--------- Main_ServiceInfo = " + res);
                    String qqNum = ResponseParser.parseServiceInfo(res);
                    // A null or empty number hides the whole service row.
                    if (qqNum == null || qqNum.isEmpty()) {
                        qqLayout.setVisibility(View.GONE);
                    } else {
                        qqText.setText(qqNum);
                        qqLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Status "0" sends payOrder again for the same order; any other status closes the page. In
     * both cases the message is shown, player info and freight are reloaded, and the dialog is
     * hidden.
     */
    PayCallback payCallback = new PayCallback() {
        @Override
        public void onPayResult(String status, String message) {
            if (status.equals("0")){
                if (orderId != null && !orderId.isEmpty())
                    payOrder(orderId);
            }else {
                finish();
            }
            Toast.makeText(OrderDetailActivity.this, message + "", Toast.LENGTH_SHORT).show();
            // Resets canPay to true and refreshes the balance once code 13 returns.
            loadPlayerInfo();
            if (payDialog != null)
                payDialog.hide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: readOrderId before any pay call, loadAddress before loadPlayerInfo so
        // AddressCache is prepared before it is read, and initViews after loadPlayerInfo so
        // freight holds the cached value it displays.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        readOrderId();
        loadAddress();
        loadPlayerInfo();
        initTitleBar();
        initViews();
        loadServiceInfo();


    }

    @Override
    protected void onDestroy() {
        // Releases the dialog before the activity goes away.
        if (payDialog != null)
            payDialog.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the MiGu pay screen allows paying again.
        submitting = false;
        loadingView.setVisibility(View.GONE);
        // Freight is read from AddressCache before the new address reply arrives, so it shows the
        // last saved value until refreshAddress updates it.
        loadAddress();
        freight = AddressCache.load();
        freightText.setText("运费：" + (freight.equals("0") ? freight : freight + "0 娃娃币"));
    }
}
