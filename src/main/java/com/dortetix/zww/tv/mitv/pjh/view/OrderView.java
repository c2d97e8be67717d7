/*
 * Builds one order card for a TV screen and keeps it in step with an order. The constructor
 * inflates the layout and initView fills it from the order given; initData later refills the same
 * views for another order. Clicks on the title row switch the card between collapsed and expanded,
 * and isHide records which. For an order awaiting payment it shows pay and cancel buttons and sets
 * up a countdown from the server time and the configured cancel limit. Both buttons send form
 * posts whose replies go to the Handler the caller passed in.
 */
package com.dortetix.zww.tv.mitv.pjh.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.OrderLvAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.TimeCountDown;
import com.dortetix.zww.tv.mitv.util.log;

import okhttp3.FormBody;

/**
 * Serves as the click listener for the title row, the cancel button and the pay button; onClick
 * picks the action by view id.
 */
public class OrderView implements View.OnClickListener {


    /**
     * 订单
     */
    private TextView tv_msg,cancel_manage, enter_pay, oder_id, order_status, expressText, tv_express,needPay, balanceText, tv_balance, pay_sum, tv_qq, qqText, tv_time;
    private ListView lv;
    private RelativeLayout rl_title, rl_detail, rl_btn;
    private ImageView iv_open;

    /**
     * Set to a new countdown for an unpaid order with time left, and to null once that time is up;
     * initData leaves it as it was for other statuses.
     */
    public TimeCountDown mTimeCount;
    private OrderLvAdapter mAdapter;
    /**
     * True while the card is collapsed, which is how it starts. The title click and defaultView
     * set it, and initShowDetail reads it to choose between showView and goneView.
     */
    private boolean isHide = true;
    /**
     * Static, so one value is shared by every card; a card reads it only when it is built or
     * refilled, so a later change shows only after that.
     */
    public static String QQ = "暂无";
    private View enter_bg, cancel_bg,line_manage;
    private Context mContext;
    private OrderInfo mOrderInfo;
    /**
     * Receives the replies to the cancel and pay posts.
     */
    private Handler mHandler;
    public View rootView;


    public OrderView(Context context,OrderInfo info,Handler handler)
    {
        mHandler = handler ;
        mContext = context ;
        mOrderInfo = info ;
        // Inflated without a parent, so the caller has to add rootView to its own container.
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_order_manager, null);
        // Needs mContext and mOrderInfo to be set first, because initView reads both at once.
        initView();
    }

    /**
     * Refills the views found by initView for another order, so the constructor must have run:
     * enter_pay, cancel_manage, lv and tv_time are used here without null checks. Unlike initView,
     * it also turns off list focus and applies the collapsed or expanded layout.
     */
    public void initData(OrderInfo orderInfo)
    {
        mOrderInfo = orderInfo ;

        if(tv_msg != null)
        {
            if(mOrderInfo.getGmMsg() != null && !mOrderInfo.getGmMsg().isEmpty())
            {
                tv_msg.setVisibility(View.VISIBLE);
                tv_msg.setText(mOrderInfo.getGmMsg());
            }
            else tv_msg.setVisibility(View.GONE);
        }

        if (oder_id!= null) {
            oder_id.setText(mContext.getString(R.string.orderId,mOrderInfo.getId()));
        }
        if (order_status != null) {
            order_status.setText(mOrderInfo.getStatus());
        }
        if(tv_express != null){
            // Appends "0" to the price text, so a price of "1.5" shows as "1.50"; a null price or
            // "0" shows as 0 coins.
            if(mOrderInfo.getPrice()!=null&&!TextUtils.equals(mOrderInfo.getPrice() , "0")) tv_express.setText(mContext.getString(R.string.gold_num,mOrderInfo.getPrice()+"0"));
            else tv_express.setText("0 金币");
        }

        if(tv_balance!=null){
            tv_balance.setText(mContext.getString(R.string.gold_num,String.valueOf(BaseActivity.mUserInfo.getGold())));
        }

        if (pay_sum != null) {
            // Here "0" shows the free-shipping text, while tv_express shows 0 coins for the same
            // price.
            if(mOrderInfo.getPrice()==null) pay_sum.setText("0 金币");
            else if(TextUtils.equals(mOrderInfo.getPrice() , "0"))   pay_sum.setText("免运费");
            else pay_sum.setText(mContext.getString(R.string.gold_num,mOrderInfo.getPrice()+"0"));
        }

        if (tv_qq != null) {
            tv_qq.setText(QQ);
        }

        // The awaiting-payment status is matched by exact text, so any other wording falls into
        // the branch below.
        if (TextUtils.equals(mOrderInfo.getStatus() , "待付款")) {
            enter_pay.setVisibility(View.VISIBLE);
            cancel_manage.setVisibility(View.VISIBLE);
            enter_pay.setText("立即付款");
            enter_pay.setOnClickListener(this);
            cancel_manage.setFocusable(true);

            // Gets the milliseconds left before the order may be cancelled; 0 means the limit has
            // passed.
            long time = getMillisInFuture(mOrderInfo.getCreateTime());
            if (time > 0) {
                // Ticks every 1000 ms and is given the order id, the time view and the number of
                // toys in the order.
                mTimeCount = new TimeCountDown(time, 1000, mOrderInfo.getId(), tv_time, mOrderInfo.ToyList.size(), TimeCountDown.ORDER_TIME);
            } else {
                mTimeCount = null;
                tv_time.setText(mContext.getString(R.string.time_count_down));
            }
        } else {
            enter_pay.setVisibility(View.VISIBLE);
            enter_pay.setText(mOrderInfo.getStatus());
            cancel_manage.setVisibility(View.GONE);
            cancel_manage.setFocusable(false);
        }
        enter_pay.setFocusable(true);
        // Sets the listeners again on each refill, and each new listener replaces the one before.
        initFocusListener();

        // A new adapter is built on every refill rather than the old one being updated.
        mAdapter = new OrderLvAdapter(mContext, OrderLvAdapter.ORDER_ITEM, mOrderInfo.ToyList);

        lv.setAdapter(mAdapter);
        // Keeps D-pad focus off the list and its rows, so focus stays on the buttons.
        lv.setItemsCanFocus(false);
        lv.setFocusable(false);
        setLvLayoutParams();

        // Only an unpaid order on an expanded card shows the detail fields.
        initShowDetail(TextUtils.equals(mOrderInfo.getStatus() , "待付款"));
    }

    private void initView() {
        line_manage = rootView.findViewById(R.id.line_manage);
        needPay = rootView.findViewById(R.id.need_pay_manage);  //待支付
        tv_msg = rootView.findViewById(R.id.tv_gm_text);
        enter_bg =  rootView.findViewById(R.id.enter_bg_selection_m);
        cancel_bg = rootView.findViewById(R.id.cancel_bg_selection_m);

        // Same check as in initData: a null or empty message hides the view.
        if(mOrderInfo.getGmMsg() != null && !mOrderInfo.getGmMsg().isEmpty())
        {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(mOrderInfo.getGmMsg());
        }
        else tv_msg.setVisibility(View.GONE);

        qqText = rootView.findViewById(R.id.order_qq_manager);//qq
        tv_qq = rootView.findViewById(R.id.order_QQ);
        tv_qq.setText(QQ);
        oder_id = rootView.findViewById(R.id.order_id_manage);
        rl_title = rootView.findViewById(R.id.rl_title_manage);
        order_status = rootView.findViewById(R.id.order_status_manage);

        oder_id.setText(mContext.getString(R.string.orderId,mOrderInfo.getId()));
        order_status .setText(mOrderInfo.getStatus());

        lv = rootView.findViewById(R.id.order_list_manage);


        rl_detail = rootView.findViewById(R.id.rl_detail_manage);
        rl_btn = rootView.findViewById(R.id.rl_btn_manage);
        iv_open = rootView.findViewById(R.id.iv_open_manage);

        expressText = rootView.findViewById(R.id.express_name_manager); //运费
        tv_express = rootView.findViewById(R.id.express_manager);
        // Same price rule as in initData: "0" is appended, and a null price or "0" shows 0 coins.
        if(mOrderInfo.getPrice()!=null&&!TextUtils.equals(mOrderInfo.getPrice() , "0")) tv_express.setText(mContext.getString(R.string.gold_num,mOrderInfo.getPrice() +"0"));
        else tv_express.setText("0 金币");

        balanceText = rootView.findViewById(R.id.balance_name_manager);//余额
        tv_balance = rootView.findViewById(R.id.balance_manager);
        if(tv_balance != null){
            tv_balance.setText(mContext.getString(R.string.gold_num,String.valueOf(BaseActivity.mUserInfo.getGold())));
        }

        pay_sum = rootView.findViewById(R.id.pay_manage);           //支付金额
        if(pay_sum!=null){
            if(mOrderInfo.getPrice()==null) pay_sum.setText("0 金币");
            else if(TextUtils.equals(mOrderInfo.getPrice() , "0")) pay_sum.setText("免运费");
            else pay_sum.setText(mContext.getString(R.string.gold_num,mOrderInfo.getPrice() +"0"));
        }

        cancel_manage = rootView.findViewById(R.id.cancel_manage);
        enter_pay = rootView.findViewById(R.id.enter_pay_manage);
        tv_time = rootView.findViewById(R.id.time_manager);
        if (TextUtils.equals(mOrderInfo.getStatus() , "待付款")){
            enter_pay.setVisibility(View.VISIBLE);
            cancel_manage.setVisibility(View.VISIBLE);
            enter_pay.setText("立即付款");
            enter_pay .setOnClickListener(this);

            // An order whose limit has passed gets no countdown, only the fixed time-up text.
            long time = getMillisInFuture(mOrderInfo.getCreateTime());
            if (time > 0) {
                mTimeCount = new TimeCountDown(time, 1000, mOrderInfo.getId(), tv_time, mOrderInfo.ToyList.size(), TimeCountDown.ORDER_TIME);
            }
            else{
                mTimeCount = null;
                tv_time.setText(mContext.getString(R.string.time_count_down));
            }
        }
        else {
            enter_pay.setVisibility(View.VISIBLE);
            enter_pay.setText(mOrderInfo.getStatus());
            cancel_manage.setVisibility(View.GONE);
            cancel_manage.setFocusable(false);

        }
        enter_pay.setFocusable(true);
        initFocusListener();

        mAdapter = new OrderLvAdapter(mContext, OrderLvAdapter.ORDER_ITEM,mOrderInfo.ToyList);

        lv.setAdapter(mAdapter);
        setLvLayoutParams();
        // The title row toggles the card; see onClick.
        rl_title.setOnClickListener(this);
    }


    //得到待支付倒计时事件
    private long getMillisInFuture(long createTime) {

        long serviceTime = BaseActivity.mConfigInfo.getServiceTime();
        long orderCancelTime = BaseActivity.mConfigInfo.getOrderCancelLimitTime();

        // Example: created at 1,000,000, limit 900,000 and server time 1,500,000 leave 400,000; a
        // server time of 2,000,000 gives -100,000, which is clamped to 0. All three values must
        // share one unit.
        long endTime = createTime + orderCancelTime - serviceTime;
        log.d("-----------endTime = " + endTime);
        // Clamping keeps the caller's time > 0 test working, so expired orders take the time-up
        // branch.
        if (endTime <= 0) endTime = 0;

        return endTime;
    }


    /**
     * Sets the click and focus colours of the cancel button directly, and the pay button's colours
     * through FocusChangeStyle. The pay button's click listener is set only in the unpaid
     * branches.
     */
    private void initFocusListener(){
        cancel_manage.setOnClickListener(this);
        cancel_manage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                log.d("------cancel hasFocus = "+hasFocus);
                // Focused buttons turn yellow; when unfocused, cancel goes gray and pay goes red.
                if(hasFocus){
                    cancel_manage.setTextColor(mContext.getResources().getColor(R.color.color_bg_yellow));
                    cancel_manage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_round_yellow3));
                }else {
                    cancel_manage.setTextColor(mContext.getResources().getColor(R.color.color_word_gray3));
                    cancel_manage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_round_gray1));
                }
            }
        });
        // Pressing left on cancel moves focus to the view with id pay_tab, and pressing right
        // moves to the pay button; pressing left on pay comes back to cancel.
        cancel_manage.setNextFocusLeftId(R.id.pay_tab);
        cancel_manage.setNextFocusRightId(R.id.enter_pay_manage);

        enter_pay.setNextFocusLeftId(R.id.cancel_manage);
        new FocusChangeStyle(enter_pay).setOnFocusChange(new FocusChangeStyle.OnFocusChangeCallBack() {
            @Override
            public void OnFocus(View v, boolean hasFocus) {
                log.d("------enter hasFocus = "+hasFocus);
                if(hasFocus){
                    enter_pay.setTextColor(mContext.getResources().getColor(R.color.color_bg_yellow));
                    enter_pay.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_round_yellow3));
                }else {
                    enter_pay.setTextColor(mContext.getResources().getColor(R.color.color_word_red));
                    enter_pay.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_round_red1));
                }
            }
        });



    }

    //根据状态初始化详情隐藏
    private void initShowDetail(boolean isShow){
        //待付款
        if(isShow && !isHide){
            // In every other case, including an unpaid order on a collapsed card, the detail
            // fields are hidden.
            showView();
        }else{
            goneView();
        }
    }

    /**
     * Hides the detail fields and sets the button row to P.toPix2(80). It does nothing when rl_btn
     * is null, and unlike defaultView it leaves the list and button row visible.
     */
    private void goneView(){
        if(rl_btn != null){
            tv_qq.setVisibility(View.GONE);
            qqText.setVisibility(View.GONE);
            expressText.setVisibility(View.GONE);
            tv_express.setVisibility(View.GONE);
            balanceText.setVisibility(View.GONE);
            tv_balance.setVisibility(View.GONE);
            tv_time.setVisibility(View.GONE);
            line_manage.setVisibility(View.GONE);

            RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rl_btn.getLayoutParams();
            rlParam.height = P.toPix2(80);
        }

    }

    /**
     * Shows the shipping, balance, time and divider views and keeps the QQ views hidden; the
     * button row grows to P.toPix2(130).
     */
    private void showView(){
        expressText.setVisibility(View.VISIBLE);
        tv_express.setVisibility(View.VISIBLE);
        balanceText.setVisibility(View.VISIBLE);
        tv_balance.setVisibility(View.VISIBLE);
        tv_time.setVisibility(View.VISIBLE);
        line_manage.setVisibility(View.VISIBLE);
        tv_qq.setVisibility(View.GONE);
        qqText.setVisibility(View.GONE);

        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rl_btn.getLayoutParams();
        rlParam.height = P.toPix2(130);

    }
    //listview图标和点击部分的高度
    private void setLvLayoutParams(){
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        // Sizes the list for at most two rows, as n = min(size, 2): n*toPix2(82) + toPix2(n*2) +
        // toPix2(20). With three toys that is 2*toPix2(82) + toPix2(4) + toPix2(20); with no toys
        // only toPix2(0) + toPix2(20) is left.
        rlParams.height = (mOrderInfo.ToyList.size()>2?2:mOrderInfo.ToyList.size()) * P.toPix2(82) + P.toPix2((mOrderInfo.ToyList.size()>2?2:mOrderInfo.ToyList.size())*2)+P.toPix2(20);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_title_manage:
                // A visible list means the card is expanded, so this click collapses it; otherwise
                // it expands and clears isHide. In both cases initShowDetail then runs, and for a
                // status other than unpaid it hides the detail fields that were just shown,
                // leaving the list and button row visible.
                if (lv.getVisibility() == View.VISIBLE) {
                    defaultView();
                } else {
                    expressText.setVisibility(View.VISIBLE);
                    tv_express.setVisibility(View.VISIBLE);
                    balanceText.setVisibility(View.VISIBLE);
                    tv_balance.setVisibility(View.VISIBLE);
                    tv_time.setVisibility(View.VISIBLE);
                    line_manage.setVisibility(View.VISIBLE);
                    tv_qq.setVisibility(View.GONE);
                    qqText.setVisibility(View.GONE);
                    rl_btn.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.VISIBLE);
                    iv_open.setImageResource(R.mipmap.item_top_close);
                    isHide = false;
                }
                initShowDetail(TextUtils.equals(mOrderInfo.getStatus() , "待付款"));
                break;
            case R.id.cancel_manage: //取消
                cancelOrder();
                break;
            case R.id.enter_pay_manage:// 付款
                log.d("------- onclick payOrder------");
                // The status is checked again because a listener from an earlier unpaid order may
                // still be attached.
                if(mOrderInfo.getStatus().equals("待付款"))payOrder();
                break;
        }
    }

    /**
     * Collapses the card fully, sets the open icon and marks it hidden; mTimeCount is left as it
     * is.
     */
    public void defaultView(){
        expressText.setVisibility(View.GONE);
        tv_express.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);
        tv_balance.setVisibility(View.GONE);
        tv_time.setVisibility(View.GONE);
        line_manage.setVisibility(View.GONE);
        tv_qq.setVisibility(View.GONE);
        qqText.setVisibility(View.GONE);
        rl_btn.setVisibility(View.GONE);
        lv.setVisibility(View.GONE);
        iv_open.setImageResource(R.mipmap.item_top_open);
        isHide = true;
    }


    private void cancelOrder() {
        FormBody.Builder build = new FormBody.Builder();
        // Nothing on the card changes here; any update after the reply is left to whoever handles
        // it.
        build.add("orderId",mOrderInfo.getId());
        build.add("action","Player.cancelOrder");
        // The cancel and pay replies come to the same handler, told apart by their request codes.
        HttpThread.startManagePostReq(mHandler, ReqType.Player_CancelOrder,build);
    }


    /**
     * Reached only from onClick, and only when the status is unpaid.
     */
    private void payOrder() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action","Player.payOrder");
        build.add("orderId",mOrderInfo.getId());
        HttpThread.startManagePostReq(mHandler,ReqType.Player_PayOrder,build);
    }


}
