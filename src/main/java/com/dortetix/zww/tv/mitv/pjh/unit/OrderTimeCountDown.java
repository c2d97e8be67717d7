/*
 * A countdown timer with two modes chosen by the type argument. In ORDER_TIME mode each tick posts
 * the remaining milliseconds to a handler that writes a minutes-and-seconds payment deadline into
 * the text view. In PACK_TIME mode ticks go to the OnFinishCall listener, together with the row
 * position, at most once per minute of countdown. In both modes the finish is forwarded to the
 * listener if one is set.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.util.log;

public class OrderTimeCountDown extends CountDownTimer {
    public final static int ORDER_TIME=1001;
    public final static int PACK_TIME=1002;
    private long timeCount=0;
    private String mOrderId;
    private TextView mTvTime;
    private int mType;
    private int mPosition;
    public OrderTimeCountDown(long millisInFuture, long countDownInterval, String orderId, TextView tvTime,int type) {
        super(millisInFuture, countDownInterval);
        mOrderId=orderId;
        mTvTime=tvTime;
        mType=type;
    }
    public OrderTimeCountDown(long millisInFuture,  int type,int position) {
        super(millisInFuture, 1000);
        mType=type;
        mPosition=position;
    }

    private OnFinishCall onFinish;
    @Override
    public void onFinish() {
        log.d("---------- onFinish ------------");
        if (onFinish!=null)
        {
            onFinish.onFinish();
        }
    }

    @Override
    public void onTick(long l) {

        if (mType==PACK_TIME) {//用于刷新代金券的
            // With a listener set, the first tick fires because timeCount is still 0. Later ticks
            // fire once the remaining time has dropped by at least 60000 ms since the last one
            // that fired. For example, a 300000 ms timer fires near 299000, then again at or below
            // 239000.
            if (onFinish!=null&&(timeCount==0||timeCount-l>=60000)) {
                onFinish.onTick(l,mPosition);
                timeCount=l;
            }
        }
        else
        if (mType==ORDER_TIME){
            Message msg=new Message();
            msg.obj=l;
            mTvHandler.sendMessage(msg);
        }
    }
    public void setOnFinishCall(OnFinishCall call)
    {
        onFinish=call;
    }

    @SuppressLint("HandlerLeak")
    private Handler mTvHandler=new Handler(){
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            long l= (long) msg.obj;
            // For example, l = 125000 gives day 0, hour 0, min 2 and s 5, so the text reads 2分05秒,
            // because single-digit seconds get a leading zero.
            long day = l / (60 * 60 * 24 * 1000);
            long hour = ((l / (60 * 60 * 1000) - day * 24));
            long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            if (mTvTime!=null){
                if (String.valueOf(s).length()<2)
                    mTvTime.setText("若您在 " + min + "分"+"0"+s + "秒时间内未支付，订单将被取消");
                else
                    mTvTime.setText("若您在 " + min + "分"+s + "秒时间内未支付，订单将被取消");
            }
        }
    };
}
