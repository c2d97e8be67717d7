/*
 * Counts down to a deadline and, on throttled ticks, either hands the remaining time and a row
 * position to an OnFinishCall (PACK_TIME) or posts it to a handler that writes a minutes-left
 * notice into a TextView (ORDER_TIME). Ticks are forwarded only after setOnFinishCall has been
 * called, and that holds for the ORDER_TIME text updates too. The first tick always passes, and
 * later ticks pass only once at least a minute has gone by since the last forwarded value.
 * onFinish simply relays to the same callback.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.util.log;

public class TimeCountDown extends CountDownTimer {

	public static final int ORDER_TIME = 1001;
	public static final int PACK_TIME = 1002;

    // 订单id
	private String  mOrderId;
	private OnFinishCall onFinish;
	private TextView mTvTime;

	private long timeCount = 0;

	private int mPosition;
	private int mType;

	private int mListSize = 0;

	/**
	 * Order-timer form: it keeps the TextView and item count for the notice, and mPosition stays
	 * 0.
	 */
	public TimeCountDown(long millisInFuture, long countDownInterval, String id, TextView textView, int listSize, int type){
		super(millisInFuture, countDownInterval);
        this.mOrderId = id;
		this.mListSize = listSize;
		this.mTvTime = textView;
		this.mType = type;
	}

	// 包裹
	public TimeCountDown(long millisInFuture, int type, int position) {
		// Parcel form: it ticks every 1000 ms and has no TextView, so only the callback path
		// produces output.
		super(millisInFuture, 1000);
		mType = type;
		mPosition = position;
	}

	@Override
	public void onFinish() {
		log.d("---------- onFinish ------------");
		if(onFinish != null)
			onFinish.onFinish();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if(onFinish != null) {
			// timeCount starts at 0, so the first tick is forwarded. If the last forwarded value
			// was 300000, the next one goes out once millisUntilFinished is 240000 or less.
			if(timeCount == 0 || timeCount - millisUntilFinished >= 60000) {
				if (mType == PACK_TIME) {
					onFinish.onTick(millisUntilFinished, mPosition);
				} else if (mType == ORDER_TIME) {
					
					Message msg = new Message();
					msg.obj = millisUntilFinished;
					mTvHandler.sendMessage(msg);
				}
				// Stores the value just forwarded, which is the reference point for the next
				// one-minute gap.
				timeCount = millisUntilFinished;
			}
		}
	}
	
	
	/**
	 * The Handler is built with no Looper argument, so it binds to the thread that creates the
	 * timer, and handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mTvHandler = new Handler() {
		
		@SuppressLint({ "ResourceAsColor", "SetTextI18n" })
		public void handleMessage(android.os.Message msg) {
			
			// Splits the remaining milliseconds into day, hour, minute and second parts. For
			// example, 90061000 ms gives 1 day, 25-24=1 hour, 1501-1440-60=1 minute and
			// 90061-86400-3600-60=1 second; the notice uses only m.
			long millisLeft = (Long) msg.obj;
			
			// 天
			long day = millisLeft / (1000 * 60 * 60 * 24);
			
			// 小时
			long h = (millisLeft / (1000 * 60 * 60)) - (day * 24);
			
			long m = (millisLeft / (1000 * 60)) - (day * 24 * 60) - (h * 60);
			
			long s = (millisLeft / 1000) - (day * 24 * 60 * 60) - (h * 60 * 60) - (m * 60);
			
			if (mTvTime != null) {
				
				mTvTime.setFocusable(false);
				if ((String.valueOf(s).length() < 2)) {
					mTvTime.setText("共计" + mListSize + "个娃娃，" + "若您在 "+ m + "分钟内未支付，订单将被取消");
				} else {
					mTvTime.setText("共计" + mListSize + "个娃娃，" + "若您在 "+ m + "分钟内未支付，订单将被取消");
				}
			}
		};
	};

	public void setOnFinishCall(OnFinishCall onFinish) {
		this.onFinish = onFinish;
	}
	
}
