/*
 * Runs a support chat: stored messages are shown first, newer ones are fetched from the server and
 * saved locally, and the player can send text. onCreate loads up to 20 stored messages, sends the
 * first Customer.record request, builds the views and starts a Timer that repeats that request
 * every 3 seconds until onDestroy. Replies come back through mHandler on the main thread. The num
 * counter throttles error toasts and ends polling after repeated failures.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.FeedbackAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.ChatDataInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.view.XListView;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
    private EditText edit;
    private FeedbackAdapter mAdapter;
    private TextView tv_newMsg;

    // 定时拉取消息
    private Timer MsgTimer;

    /**
     * mDataList backs the adapter: it is filled from the database and extended at its end by
     * server replies. mNewDataList receives each Customer.record parse before being appended.
     */
    private List<ChatDataInfo> mDataList = new ArrayList<>();
    private List<ChatDataInfo> mNewDataList = new ArrayList<>();
    private AVLoadingIndicatorView loading;
    /**
     * Failure counter that rises on each request error or failed record reply and is never reset
     * in this class. httpData stops sending once it passes 10, which is after 11 failures.
     */
    private int num = 0;
    /**
     * In onRefresh, the new size minus this value is the number of rows the query added.
     */
    private int mNotifyOldSize = 0;//加载本地数据前已有的消息数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        // Runs before init creates lv, so the stopRefresh call is skipped here, and mNotifyOldSize
        // is 0.
        initNativeData();
        httpData();
        initTopFragment();
        init();
    }

    private void initNativeData() {
        mNotifyOldSize = mDataList.size();
        DataHelper.getInstance(getApplication()).queryChatData(mUserInfo.getId(),mDataList,
                20,mNotifyOldSize);
        if (lv != null){
            lv.stopRefresh();
        }
    }

    private void httpData(){
        // Once num exceeds 10 the timer keeps firing, but each call does nothing.
        if (num<=10){
            String params = "action=Customer.record";
            HttpThread.startPayPostReq(mHandler,ReqType.Customer_Record,params,false);
        }

    }

    private void httpSendData(String msg){
        // The text is URL-encoded into a form-style parameter string; the reply comes back as
        // Customer_Chat.
        String params = "action=Customer.chat&message="+HttpThread.encode(msg);
        HttpThread.startPayPostReq(mHandler,ReqType.Customer_Chat,params,false);
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Hidden on every reply, errors included; loading is assigned in init, which runs in
            // onCreate before any reply can be handled.
            loading.setVisibility(View.GONE);
            String result = (String) msg.obj;
            log.d("----------- result = "+result);
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                //请求错误
                if (num/2==0) {
                    Toast.makeText(FeedBackActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                }
                num ++;
            } else {
                switch (msg.arg1) {
                    case ReqType.Customer_Record:
                        ReqData data = JsonParse.getChatDataJson(result,mNewDataList);
                        if (data.getCode() == null || data.getCode().equals("0")){
                            // New rows are written to the database and then added to the end of
                            // mDataList. The list jumps to the last row after every successful
                            // poll, even when nothing new arrived.
                            if (mNewDataList.size()>0){
                                DataHelper.getInstance(getApplication()).insertChatData(mNewDataList);
                                mDataList.addAll(mDataList.size(),mNewDataList);
                                mAdapter.notifyDataSetChanged();
                            }
                            if (lv != null){
                                lv.setSelection(mDataList.size() - 1);
                            }
                        }else {
                            if (num/2==0) {
                                Toast.makeText(FeedBackActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                            }
                            num++;
                        }

                        break;
                    case ReqType.Customer_Chat:
                        ChatDataInfo info = JsonParse.sendChatDataJson(result);
                        // Status "0" means the message was accepted: the input is cleared and a
                        // record fetch runs at once instead of waiting for the next timer tick.
                        if (TextUtils.equals(info.getStatus(),"0")){
                            edit.setText("");
                            httpData();
                        }else {
                            Toast.makeText(FeedBackActivity.this,"消息发送失败",Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };
    private XListView lv;
    private boolean isGetHttpData = true;
    private void init(){
        mAdapter = new FeedbackAdapter(this,mDataList);
        tv_newMsg = (TextView) findViewById(R.id.tv_new_msg);

        lv = (XListView) findViewById(R.id.lv_feedback);
        lv.setAdapter(mAdapter);
        // Pull-to-refresh loads more stored messages through onRefresh; load-more is off and its
        // callback is empty.
        lv.setPullRefreshEnable(true);
        lv.setPullLoadEnable(false);
        lv.setSelection(mDataList.size()-1);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list counts as at the bottom when the last visible row reaches the
                // second-to-last item. With 30 items, first 20 and 9 visible, 29 < 29 is false, so
                // the new-message label is hidden.
                boolean isAwayFromBottom = firstVisibleItem + visibleItemCount < totalItemCount-1;
                if (!isAwayFromBottom){
                    tv_newMsg.setVisibility(View.GONE);
                }

            }
        });

        lv.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

                initNativeData();
                log.d("----------- onRefresh ----mDataList.size() = "+mDataList.size()+
                        "-----mNotifyOldSize = "+mNotifyOldSize);
                // Rows added by this refresh: 20 before and 35 after gives 15, so the list is
                // checked and positioned at index 15.
                int size = mDataList.size()-mNotifyOldSize;
                lv.setItemChecked(size,true);
                lv.setSelection(size);
            }

            @Override
            public void onLoadMore() {

            }
        });

        loading = (AVLoadingIndicatorView) findViewById(R.id.loading_feedback);

        view_bg = findViewById(R.id.view_bg);
        view_bg.setOnClickListener(this);
        edit = (EditText) findViewById(R.id.edit_content);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled and consumed, after scrolling to the last
                // row; other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    lv.setSelection(mDataList.size()-1);
                    httpSendData(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // The listener fires on every layout pass of the window; usableHeightPrevious limits the
        // work to real changes in visible height.
        final View decorView = getWindow().getDecorView();
        final View rlEdit = findViewById(R.id.rl_input_feedback);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                getGlobalLayoutListener(decorView,rlEdit));

        if (MsgTimer == null) {
            MsgTimer = new Timer();
            MsgTimer.scheduleAtFixedRate(new MsgTask(), 3 * 1000, 3 * 1000);
        }
    }
    private View view_bg;
    private int usableHeightPrevious = 0;
    private ViewTreeObserver.OnGlobalLayoutListener getGlobalLayoutListener(final View decorView, final View contentView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                decorView.getWindowVisibleDisplayFrame(r);
                int usableHeightNow = (r.bottom - r.top);

                int usableHeightSansKeyboard = decorView.getRootView().getHeight();
                if (usableHeightNow != usableHeightPrevious) {
                    // Height hidden below the visible frame, minus the top inset r.top. With a
                    // 1080 root, r.top 40 and a 600-tall frame: 1080-600-40 = 440, which is more
                    // than 1080/4 = 270, so the keyboard is taken as shown.
                    int heightDifference = usableHeightSansKeyboard - usableHeightNow-r.top;
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    RelativeLayout.LayoutParams lvRl = (RelativeLayout.LayoutParams) lv.getLayoutParams();

                    if (heightDifference>usableHeightSansKeyboard/4) {
                        // While the keyboard is up, view_bg is shown so a tap on it hides the
                        // keyboard through onClick. The list also jumps to its last row, and both
                        // it and the input row get a P.toPix2(12) bottom margin; otherwise both
                        // margins return to P.toPix2(0).
                        view_bg.setVisibility(View.VISIBLE);
                        lv.setSelection(mDataList.size()-1);
                        rl.bottomMargin = P.toPix2(12);
                        lvRl.bottomMargin = P.toPix2(12);
                    }else {
                        view_bg.setVisibility(View.GONE);
                        rl.bottomMargin = P.toPix2(0);
                        lvRl.bottomMargin = P.toPix2(0);
                    }
                    // Only the input row is asked to relayout; lv's margin is changed in place on
                    // its params.
                    contentView.requestLayout();
                    usableHeightPrevious = usableHeightNow;
                }
            }
        };
    }


    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("投诉建议");
        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);
        ImageView iv_top_right = (ImageView) findViewById(R.id.iv_right);
        iv_top_right.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).
                resize(D.getDp(28.0F),D.getDp(28.0F)).into(iv_back);

        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        rl_back.setOnClickListener(this);
        // Moving down from the back button goes straight to the input box during remote-control
        // navigation.
        rl_back.setNextFocusDownId(R.id.edit_content);
    }
    private void hideSoftInput(){
        InputMethodManager im = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view has focus; HIDE_NOT_ALWAYS leaves the keyboard
        // up if it was forced open.
        im.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view_bg:
                hideSoftInput();
                break;
            case R.id.rl_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later MsgTask runs, so no Customer.record requests go out after the
        // activity is gone.
        if (MsgTimer != null){
            MsgTimer.cancel();
        }
    }

    /**
     * Runs every 3 seconds after a 3-second delay on the Timer thread. It polls only while
     * isGetHttpData is set, and httpData adds the num limit on top.
     */
    private class MsgTask extends TimerTask {
        @Override
        public void run() {
            if(isGetHttpData){
                httpData();
            }
        }
    }
}
