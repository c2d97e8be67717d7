/*
 * Runs a payment screen over the MiGuTvInterface API. onCreate initialises the API, builds a
 * PayDialog and shows a loading indicator; a delayed handler message opens the dialog two seconds
 * later. When a started activity returns, its "back" result is shown in the dialog and the screen
 * finishes. onDestroy drops the pending message and releases the dialog.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.e.LogUtil;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.zendarel.tv.box.api.MiGuTvInterface;
import com.wang.avi.AVLoadingIndicatorView;

public class MiguPayActivity extends BaseActivity {
    /**
     * what of the delayed message that opens the pay dialog; what 1 is kept for request error
     * texts.
     */
    private final int showPayMsg = 1001;
    private PayDialog payView;
    private AVLoadingIndicatorView loadingView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            String log = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(MiguPayActivity.this, "请求错误：" + log, Toast.LENGTH_SHORT).show();
            } else if (showPayMsg == msg.what) {
                payView.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migu_pay);
        initMigu();
    }

    private void initMigu() {
        MiGuTvInterface.initializeApp(this);
        payView = new PayDialog(this);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_migu);
        loadingView.setVisibility(View.VISIBLE);
        // Opens the dialog after 2000 ms, while the spinner stays up; onDestroy removes this
        // message if it is still pending.
        handler.sendEmptyMessageDelayed(showPayMsg, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadingView.setVisibility(View.VISIBLE);
        LogUtil.print("-------requestCode = " + requestCode);
        // Only request code 0 with RESULT_OK reads the "back" extra. back 1, 2 and 3 show the
        // success, failure and order-info failure texts; other values show nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final int back = data.getExtras().getInt("back");
            LogUtil.print("-------0 back = " + back);
            if (payView != null && payView.dialog != null) {
                LogUtil.print("-------1 back = " + back);
                switch (back) {
                    case 1:
                        payView.dialog.showResult(back + "", "支付成功");
                        break;
                    case 2:
                        payView.dialog.showResult(back + "", "支付失败");
                        break;
                    case 3:
                        payView.dialog.showResult(back + "", "订单信息获取失败");
                        break;
                }
            }
        }
        // finish runs for every result, so the screen closes after any activity it started
        // returns.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left within the first 2000 ms must not show the released dialog.
        handler.removeMessages(showPayMsg);
        payView.release();
    }
}
