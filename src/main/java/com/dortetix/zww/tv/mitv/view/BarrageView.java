/*
 * Shows short text messages that slide from right to left across horizontal rows of this layout.
 * Callers queue text with sendBarrageMessage. A Handler tick every second drains that queue in
 * order through sendMsg, which picks a random idle row, marks it busy, builds a stroked text view
 * for it and starts a linear translate animation. A second Handler marks the row idle again once
 * the text has moved far enough to leave a gap, and the animation listener removes the view when
 * it ends. The row count is the measured height divided by the height of a 26sp sample, computed
 * on focus change or on the first send.
 */
package com.dortetix.zww.tv.mitv.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.data.BarrageItem;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.view.StrokeTextView;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BarrageView extends RelativeLayout {
	// 消息间隔，单位毫秒
	private static final long BARRAGE_GAP_MIN_DURATION = 1 * 1000;
	private static final long BARRAGE_GAP_MAX_DURATION = 2 * 1000;

	private BarrageHandler mHandler = new BarrageHandler();
	/**
	 * Gets a message whose what field is a row index, delayed until that row can take a new item.
	 */
	private IdleHandler mIdleHandler = new IdleHandler();
	/**
	 * Drives the one-second send loop that drains sendList.
	 */
	private SendMsgHandler mMsgHandler = new SendMsgHandler();
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Caps the width that getTextWidth reports, so wider text gets the timings of a capped width.
	 */
	private int maxLength = D.getDp(2000.0f); // 弹幕文字最大长度
	private int mTotalHeight = 0;
	private int mLineHeight = 0;
	private int mTotalLine = 0;
	/**
	 * Messages waiting for a free row, oldest first; only the head is tried, so a message is never
	 * skipped.
	 */
	private List<String> sendList = new ArrayList<String>();
	private Context mContext;
	private int textCount;

	public BarrageView(Context context) {
		this(context, null);
	}

	public BarrageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BarrageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private String[] itemText = { "是否需要帮忙", "what are you 弄啥来",
			"哈哈哈哈哈哈哈", "抢占沙发。。。。。。", "************", "是否需要帮忙",
			"我不会轻易的狗带", "嘿嘿",
			"\u8fd9\u662f\u6211\u89c1\u8fc7\u7684\u6700\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u957f\u7684\u8bc4\u8bba" };

	private void init() {
		textCount = itemText.length;

		// An alpha animation from 1 to 1 leaves opacity unchanged for one hour; pauseBarrage
		// clears it and resumeBarrage sets a new one.
		AlphaAnimation ani = new AlphaAnimation(1.0f, 1.0f);
		ani.setDuration(3600000L);
		setAnimation(ani);
		// First tick after one second; each tick reschedules itself until paused.
		mMsgHandler.sendEmptyMessageDelayed(0, BARRAGE_GAP_MIN_DURATION);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		mTotalHeight = getMeasuredHeight();
		mLineHeight = getLineHeight();
		// Integer division drops the remainder, e.g. 720 / 34 = 21 rows, and each row gets an
		// "idle" entry.
		mTotalLine = mTotalHeight / mLineHeight;
		for (int i = 0; i < mTotalLine; i++) {
			mLineStatus.add("idle");
		}
	}

	/**
	 * Builds and shows one item on row pos and returns how long, in ms, that row must stay busy.
	 */
	private int generateItem(String tx, int pos) {
		BarrageItem item = new BarrageItem();
		item.textView = new StrokeTextView(mContext);
		item.textView.setText(tx);
		item.textView.init(R.color.black, 4);
		item.textView.setStrokeSize(16);
		item.textView.setStrokeSingleLine();
		item.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.textView.setTextColor(getResources().getColor(R.color.white));
		item.textView.setSingleLine(true);

		item.textMeasuredWidth = (int) getTextWidth(item, tx);
		// Speed in pixels per millisecond, 0.25 px/ms, shared by the animation duration and the
		// busy time.
		item.moveSpeed = 1f / 4;
		log.d("item.textMeasuredWidth = " + item.textMeasuredWidth);
		// Rows stack from the top, so row 3 sits at 3 × mLineHeight.
		item.verticalPos = mLineHeight * pos;

		showBarrageItem(item);

		// Time for the text to travel its own width plus 50 px: a 200 px item gives (200 + 50) /
		// 0.25 = 1000 ms, after which the next item on the row starts 50 px behind it at the same
		// speed.
		int delayTime = (int) ((item.textMeasuredWidth + 50) / item.moveSpeed);

		log.d("generateItem delayTime = " + delayTime);

		return delayTime;
	}

	/**
	 * 显示一个弹幕动画
	 */
	private void showBarrageItem(BarrageItem item) {

		// Start x offset, used both as the animation's from-value and in its duration.
		int leftMargin = P.getWidth(mContext);
		RelativeLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Every item is anchored to the top and pushed down by topMargin, which places it on its
		// row.
		params.topMargin = item.verticalPos;

		addView(item.textView, params);
		Animation anim = generateTranslateAnim(item, leftMargin);
		item.textView.startAnimation(anim);
	}

	/**
	 * 生成位移动画
	 */
	private TranslateAnimation generateTranslateAnim(BarrageItem item,
			int leftMargin) {
		TranslateAnimation anim = new TranslateAnimation(leftMargin,
				-item.textMeasuredWidth, 0, 0);
		// Duration keeps the speed at moveSpeed over the distance width + leftMargin, e.g. (200 +
		// 1920) / 0.25 = 8480 ms.
		int moveTime = (int) ((item.textMeasuredWidth + leftMargin) / item.moveSpeed);
		anim.setDuration(moveTime);
		anim.setInterpolator(new LinearInterpolator()); // 匀速
		anim.setFillAfter(true); // 保持最后帧的状态
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				item.textView.clearAnimation();
				// Detaching the view at the end keeps finished items from piling up in the layout.
				removeView(item.textView);
			}
		});
		return anim;
	}

	/**
	 * 获取当前的字体长度，如果文本超过最大值，则为最大值
	 */
	private float getTextWidth(BarrageItem item, String text) {
		Rect bounds = new Rect();
		TextPaint mPaint = item.textView.getPaint();
		// Tight ink bounds at the paint's current size, which generateItem sets to 16sp before
		// calling this.
		mPaint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width();
		if (width > maxLength) {
			width = maxLength;
		}
		return width;
	}

	/**
	 * Row height is the ink height of the first sample string at 26sp, taller than the 16sp items,
	 * which leaves space between rows; a new view is built on each call.
	 */
	private int getLineHeight() {
		String tx = itemText[0];
		StrokeTextView textView = new StrokeTextView(mContext);
		textView.setText(tx);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		textView.setLines(1);
		Rect bounds = new Rect();
		TextPaint mPaint = textView.getPaint();
		mPaint.getTextBounds(tx, 0, tx.length(), bounds);
		return bounds.height();
	}

	public void sendBarrageMessage(String msg) {
		// Newlines are stripped so each message stays on one line; while paused, messages are
		// dropped, not queued.
		String s = msg.replace("\n", "");
		if (!mIsCancel) {
			sendList.add(s);
		}
	}

	/**
	 * One "idle" or "busy" entry per row, indexed by row position.
	 */
	private List<String> mLineStatus = new ArrayList<String>();
	private boolean mIsCancel = false;

	/**
	 * Returns false when there are no rows yet or every row is busy; the caller then keeps the
	 * message for the next tick.
	 */
	private boolean sendMsg(String msg) {
		boolean isMsgSendSuccess = false;
		if (mTotalLine == 0) {
			mTotalHeight = getMeasuredHeight();
			// Not laid out yet, or shorter than one row: the message waits for the next tick.
			if (mTotalHeight < getLineHeight()) {
				return isMsgSendSuccess;
			}
			mLineHeight = getLineHeight();
			mTotalLine = mTotalHeight / mLineHeight;
			for (int i = 0; i < mTotalLine; i++) {
				mLineStatus.add("idle");
			}
		}

		int pos = random.nextInt(mTotalLine);
		long bStatus = 0;
		// 随机找一条空闲的行，所有行都忙时放弃
		while ("busy".equals(mLineStatus.get(pos))) {
			// Each busy row seen sets its bit; once all mTotalLine bits are set, e.g. 0b111 = 7 =
			// 2^3 − 1 for three rows, every row has been seen busy and the message is refused.
			bStatus = bStatus | (1L << pos);
			if (bStatus >= Math.pow(2, mTotalLine) - 1) {

				return isMsgSendSuccess;
			}
			pos = random.nextInt(mTotalLine);
		}

		// The row is marked busy before the item is built and is freed by mIdleHandler after the
		// returned delay.
		mLineStatus.set(pos, "busy");
		int delayTime = generateItem(msg, pos);
		mIdleHandler.sendEmptyMessageDelayed(pos, delayTime);

		isMsgSendSuccess = true;
		return isMsgSendSuccess;
	}

	class IdleHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int pos = msg.what;
			mLineStatus.set(pos, "idle");
		}
	}

	int tmpCount = 0;

	class BarrageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tmpCount++;
			// Picks a random sample string, appends a running counter and reschedules itself after
			// 0 to 1 s.
			int srand = (int) (Math.random() * textCount);
			String tx = itemText[srand];
			sendBarrageMessage(tx + tmpCount);
			sendEmptyMessageDelayed(0,
					(int) (Math.random() * BARRAGE_GAP_MIN_DURATION));
		}
	}

	class SendMsgHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			log.d("sendList.size() = " + sendList.size());
			// 按顺序发送，遇到发送失败的消息即停止
			while (sendList.size() > 0 && sendMsg(sendList.get(0))) {
				sendList.remove(0);
			}
			// While paused the loop ends here; resumeBarrage starts it again.
			if (!mIsCancel)
				sendEmptyMessageDelayed(0, BARRAGE_GAP_MIN_DURATION);
		}
	}

	public void pauseBarrage() {
		// A tick already pending still runs once and may send queued messages, but does not
		// reschedule.
		mIsCancel = true;
		clearAnimation();
	}

	public void resumeBarrage() {
		// Acts only when paused, so repeated calls do not start extra loops.
		if (mIsCancel) {
			mIsCancel = false;
			AlphaAnimation ani = new AlphaAnimation(1.0f, 1.0f);
			ani.setDuration(3600000L);
			setAnimation(ani);
			// Drops a tick still pending from before the pause, so only one loop runs.
			mMsgHandler.removeMessages(0);
			mMsgHandler.sendEmptyMessageDelayed(0, BARRAGE_GAP_MIN_DURATION);
		}
	}
}
