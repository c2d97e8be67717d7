/*
 * Settings screen for a landscape layout. It offers sound and microphone on/off switches stored
 * through AddressCache, entries that open the play record, coin and order screens, a logout button
 * and the app's version name. initViews draws the switch icons from the stored state, and each
 * click flips the icon together with that state. Logout sends request code 14, sets
 * MainActivity.finishRequested and closes the screen without waiting for the reply, which the
 * handler only logs.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.MainActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.util.AddressCache;
import com.dortetix.zww.tv.pjh.net.ApiClient;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView exitButton;
    private ImageView soundSwitch;
    private ImageView micSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Runs before initViews, which reads the stored sound and mic states through AddressCache.
        AddressCache.init(this);
        initTitle();
        initViews();
    }

    /**
     * isEnabled is the current state, not the target; the method stores the opposite and shows the
     * matching icon. Called with true, it stores sound as off and shows setting_close. Called with
     * false, it stores sound as on and shows setting_open.
     */
    private void setSoundEnabled(boolean isEnabled) {
        if (isEnabled) {
            AddressCache.setSoundOn(false);
            soundSwitch.setImageResource(R.mipmap.setting_close);
        } else {
            AddressCache.setSoundOn(true);
            soundSwitch.setImageResource(R.mipmap.setting_open);
        }
    }

    /**
     * Same inversion as setSoundEnabled: the argument is the current microphone state, and the
     * opposite is stored.
     */
    private void setMicEnabled(boolean isEnabled) {
        if (isEnabled) {
            AddressCache.setMicOn(false);
            micSwitch.setImageResource(R.mipmap.setting_close);
        } else {
            AddressCache.setMicOn(true);
            micSwitch.setImageResource(R.mipmap.setting_open);
        }
    }

    private void initViews() {
        RelativeLayout acquireLayout = (RelativeLayout) findViewById(R.id.rl_acquire);
        RelativeLayout moneyLayout = (RelativeLayout) findViewById(R.id.rl_money);
        RelativeLayout orderLayout = (RelativeLayout) findViewById(R.id.rl_order_setting);
        micSwitch = (ImageView)findViewById(R.id.iv_mic_setting);
        soundSwitch = (ImageView)findViewById(R.id.iv_sound_setting);
        exitButton = (TextView) findViewById(R.id.tv_exit_login);
        TextView versionTextView = (TextView) findViewById(R.id.tv_cur_version);

        acquireLayout.setOnClickListener(this);
        moneyLayout.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        soundSwitch.setOnClickListener(this);
        micSwitch.setOnClickListener(this);
        orderLayout.setOnClickListener(this);

        // The icons start from the stored states, so they match what the click handlers will
        // toggle.
        if (!AddressCache.isSoundOn()) {
            soundSwitch.setImageResource(R.mipmap.setting_close);
        } else {
            soundSwitch.setImageResource(R.mipmap.setting_open);
        }

        if (!AddressCache.isMicOn()) {
            micSwitch.setImageResource(R.mipmap.setting_close);
        }  else {
            micSwitch.setImageResource(R.mipmap.setting_open);
        }

        // The exit button has a yellow background while focused and a white one otherwise.
        exitButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    exitButton.setBackgroundColor(getResources().getColor(R.color.color_bg_yellow));
                } else {
                    exitButton.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        });
        versionTextView.setText(getVersionName());
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            final String result = (String) msg.obj;
            // msg.what 1 is a failed request, with the error text in msg.obj; otherwise the
            // request code is in msg.arg1.
            if (1 == msg.what) {
                Toast.makeText(SettingActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    case 14:
                        LogUtil.log("-------- 退出登录成功 ------");
                        break;
                }
            }
        }
    };

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        ((TextView) findViewById(R.id.tv_title_fragment)).setText("设置");
        ((TextView) findViewById(R.id.tv_left)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_right)).setVisibility(View.GONE);

        ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.scale(38), ScreenUtil.scale(38)).into(ivLeft);
        rlLeft.setOnClickListener(this);
    }

    private void logout() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Main.logout");
        // The reply, success or error, reaches the handler after onClick has already called
        // finish.
        ApiClient.sendRequest(handler, 14, params);
    }

    /**
     * 当前版本名称
     *
     * @return 当前版本名称
     */
    public String getVersionName() {
        // Reads versionName from the app's own PackageInfo. Any exception turns the result into
        // the text "无数据".
        String version = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = "无数据";
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            case R.id.rl_acquire:
                startActivity(new Intent(SettingActivity.this, PlayRecordActivity.class));
                break;
            case R.id.rl_money:
                startActivity(new Intent(SettingActivity.this, CoinActivity.class));
                break;
            case R.id.tv_exit_login:
                // Sets the static flag, then sends the logout request and closes this screen at
                // once, without waiting for the reply.
                MainActivity.finishRequested = true;
                logout();
                finish();
                break;
            case R.id.iv_sound_setting:
                // Passes the current stored state, which setSoundEnabled inverts.
                setSoundEnabled(AddressCache.isSoundOn());
                break;
            case R.id.iv_mic_setting:
                setMicEnabled(AddressCache.isMicOn());
                break;
            case R.id.rl_order_setting:
                startActivity(new Intent(SettingActivity.this, OrderManageActivity.class));
        }
    }
}
