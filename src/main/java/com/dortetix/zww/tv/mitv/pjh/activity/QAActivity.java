/*
 * Shows the help-and-feedback screen: a question list loaded from the server, where each row opens
 * its answer page in WebActivity, plus a customer-service entry that opens FeedBackActivity.
 * onCreate posts the question request first, and the reply comes back through mHandler. The
 * handler fills mQAData in place for the adapter and switches between the list, the loading
 * spinner and the empty text.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.QAAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.QuestionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.util.D;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 帮助与反馈
 */
public class QAActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created with the field so it exists before the adapter wraps it; JsonParse.getQA adds to
     * this same list.
     */
    private List<QuestionInfo> mQAData = new ArrayList<>();
    private ListView lv;
    private QAAdapter mAdapter;
    private AVLoadingIndicatorView loading;
    private TextView tv_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        // Sent before init assigns lv, loading and tv_empty. mHandler was built on the main
        // thread, so the reply is handled only after onCreate returns, when those views are set.
        httpData();
        initTopFragment();
        init();
    }

    private void httpData() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Customer.getQuestion");
        // ReqType.Customer_GetQuestion is the value mHandler matches in msg.arg1 to recognise this
        // reply.
        HttpThread.startHttpReqPost(mHandler, ReqType.Customer_GetQuestion, build);
    }

    private void init() {
        mAdapter = new QAAdapter(QAActivity.this, mQAData);
        lv = (ListView) findViewById(R.id.lv_qa);
        lv.setAdapter(mAdapter);

        loading = (AVLoadingIndicatorView) findViewById(R.id.loading_qa);
        tv_empty = (TextView) findViewById(R.id.tv_empty_qa);

        RelativeLayout customerService = (RelativeLayout) findViewById(R.id.rl_customer_service);
        customerService.setOnClickListener(this);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mQAData directly because the adapter shows that same list.
                QuestionInfo info = mQAData.get(position);
                // Rows with no answer URL do nothing when clicked.
                if (info != null && !TextUtils.isEmpty(info.getAnswerUrl())) {
                    Intent intent = new Intent(QAActivity.this, WebActivity.class);
                    intent.putExtra("web_title", info.getQuestion());
                    intent.putExtra("web_url", info.getAnswerUrl());
                    // WebActivity receives the question as its title, the answer URL, and the type
                    // value 500 as given.
                    intent.putExtra("web_type", 500);
                    startActivity(intent);
                }
            }
        });
    }

    //初始化fragment的参数
    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("帮助与反馈");

        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);

        ImageView iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        Picasso.with(this).
                load(R.mipmap.fragment_top_back).
                resize(D.getDp(28.0F), D.getDp(28.0F)).
                into(iv_back);

        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        rl_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the same FeedBackActivity that the settings screen's feedback entry opens.
            case R.id.rl_customer_service:
                Intent intent = new Intent(this, FeedBackActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_left:
                finish();
                break;

        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            // On a network error only a toast is shown; the spinner and list stay as they were.
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(QAActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    //题库答案
                    case ReqType.Customer_GetQuestion:
                        // Fills mQAData and returns the status; a null code counts as success, the
                        // same as "0".
                        ReqData req_get_qa = JsonParse.getQA(result, mQAData);

                        if (req_get_qa.getCode() == null || req_get_qa.getCode().equals("0")) {
                            // Refreshed before the visibility switch, for both empty and non-empty
                            // results.
                            mAdapter.notifyDataSetChanged();
                            if (mQAData.size() <= 0) {
                                tv_empty.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                                lv.setVisibility(View.GONE);
                            } else {
                                loading.setVisibility(View.GONE);
                                lv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A failure code gets only a toast, with no change to the views.
                            Toast.makeText(QAActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };
}
