/*
 * Runs the landscape settings screen. It is a hub of entries that open other screens, with two
 * on/off switches for sound and microphone kept in CacheConfig, the app version, an unread-message
 * badge and a logout button. Each onResume asks the server for the unread count, and mHandler
 * shows the badge only for a successful non-zero count; opening feedback hides it again. Logout
 * sends the logout request, clears the session in mUserInfo and closes the screen without waiting
 * for the reply.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.MainActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import okhttp3.FormBody;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the microphone switch; its image mirrors the stored Bg_Mic flag.
     */
    private ImageView rl_mic;
    /**
     * Sound switch image, kept in step with CacheConfig.getSound().
     */
    private ImageView rl_sound;
    private TextView tv_exit;

    /**
     * Unread-message badge; hidden at start and shown by the count reply.
     */
    private TextView msgCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Both initTopFragment and initView look up views, so they must follow setContentView.
        initTopFragment();
        initView();
    }

    private void initView() {

        RelativeLayout rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
        RelativeLayout rl_pack = (RelativeLayout) findViewById(R.id.rl_pack_setting);
        RelativeLayout rl_question = (RelativeLayout) findViewById(R.id.rl_question);
        RelativeLayout rl_caquire = (RelativeLayout) findViewById(R.id.rl_acquire);
        RelativeLayout rl_coin = (RelativeLayout) findViewById(R.id.rl_money);
        RelativeLayout rl_order = (RelativeLayout) findViewById(R.id.rl_order_setting);
        rl_mic = (ImageView) findViewById(R.id.iv_mic_setting);
        rl_sound = (ImageView) findViewById(R.id.iv_sound_setting);
        tv_exit = (TextView) findViewById(R.id.tv_exit_login);
        TextView tv_version = (TextView) findViewById(R.id.tv_cur_version);

        rl_caquire.setOnClickListener(this);
        rl_coin.setOnClickListener(this);
        tv_exit.setOnClickListener(this);
        rl_sound.setOnClickListener(this);
        rl_mic.setOnClickListener(this);
        rl_order.setOnClickListener(this);
        rl_pack.setOnClickListener(this);
        rl_feedback.setOnClickListener(this);
        rl_question.setOnClickListener(this);

        //声音与麦克风开关的初始状态
        if (!CacheConfig.getSound()) {
            // Closed image when the stored sound flag is false. Each switch image starts from the
            // stored flag, so it matches the value that a later click flips.
            rl_sound.setImageResource(R.mipmap.setting_close);
        } else {
            rl_sound.setImageResource(R.mipmap.setting_open);
        }

        if (!CacheConfig.getBg_Mic()) {
            rl_mic.setImageResource(R.mipmap.setting_close);
        } else {
            rl_mic.setImageResource(R.mipmap.setting_open);
        }

        // Shows the logout text in light yellow while it holds remote focus and white once focus
        // leaves.
        tv_exit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv_exit.setBackgroundColor(getResources().getColor(R.color.color_yellow_light));
                } else {
                    tv_exit.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        });

        tv_version.setText(getVersion());

        msgCount = (TextView) findViewById(R.id.tv_msg_count);
        // Starts hidden; only a successful count reply with a non-zero value turns it on.
        msgCount.setVisibility(View.GONE);
        new FocusChangeStyle(rl_sound);
        new FocusChangeStyle(rl_mic);
        new FocusChangeStyle(tv_exit);
    }

    /**
     * Reads versionName from the package manager for this app's own package. On any exception it
     * prints the stack trace and returns the fixed text "无数据".
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "无数据";
    }

    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("设置");

        TextView tv_back = (TextView) findViewById(R.id.tv_left);
        tv_back.setVisibility(View.VISIBLE);

        ImageView iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);

        Picasso.with(this).
                load(R.mipmap.fragment_top_back).
                resize(P.toPix2(38), P.toPix2(38)).
                into(iv_back);

        rl_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_money:
                log.d("----------- intent start ----------");
                Intent intent1 = new Intent(this, CoinActivity.class);
                startActivity(intent1);
                break;
            case R.id.rl_acquire:
                Intent intent = new Intent(this, PlayRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_pack_setting:
                Intent intentPack = new Intent(this, HUserPackActivity.class);
                startActivity(intentPack);
                break;
            case R.id.rl_order_setting:
                Intent intent2 = new Intent(this, OrderManageActivity.class);
                startActivity(intent2);
                break;
            case R.id.iv_mic_setting:
                // Passes the current stored value; setMic stores its opposite.
                setMic(CacheConfig.getBg_Mic());
                break;
            case R.id.iv_sound_setting:
                setSound(CacheConfig.getSound());
                break;
            case R.id.rl_question:
                Intent intent4 = new Intent(this, QAActivity.class);
                startActivity(intent4);
                break;
            case R.id.rl_feedback:
                Intent intent3 = new Intent(this, FeedBackActivity.class);
                startActivity(intent3);
                // Hides the badge when feedback is entered; onResume asks for the count again on
                // return.
                msgCount.setVisibility(View.GONE);
                break;
            case R.id.tv_exit_login:
                MainActivity.isFinish = true;
                loginOut();
                // The session has ended: the next screen resumed goes back to login.
                mUserInfo.setSession(null);
                finish();
                break;
            case R.id.rl_left:
                finish();
                break;
        }
    }

    /**
     * Takes the current value and stores the opposite. With sound on, setSound(true) saves false
     * and shows the closed image; with sound off, it saves true and shows the open image.
     */
    private void setSound(boolean b) {
        if (b) {
            CacheConfig.setSound(false);
            rl_sound.setImageResource(R.mipmap.setting_close);
        } else {
            CacheConfig.setSound(true);
            rl_sound.setImageResource(R.mipmap.setting_open);
        }
    }

    /**
     * Same flip as setSound, applied to the microphone flag and image.
     */
    private void setMic(boolean b) {
        if (b) {
            CacheConfig.setBg_Mic(false);
            rl_mic.setImageResource(R.mipmap.setting_close);
        } else {
            CacheConfig.setBg_Mic(true);
            rl_mic.setImageResource(R.mipmap.setting_open);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the badge refreshes
        // each time the user returns from another screen.
        getMessageCount();
    }

    private void loginOut() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.logout");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_Logout, build);
    }

    /**
     * mHandler recognises the reply by ReqType.Customer_GetMessageCount in msg.arg1.
     */
    private void getMessageCount() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Customer.getMessageCount");
        HttpThread.startHttpReqPost(mHandler, ReqType.Customer_GetMessageCount, build);
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                // A network error shows only a toast and leaves the badge as it was.
                Toast.makeText(SettingActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else {
                switch (msg.arg1) {
                    // The logout reply changes nothing on screen and only writes a log line;
                    // finish() has already been called by the time it is handled.
                    case ReqType.Main_Logout:
                        log.d("-------- 退出登录成功 ------");
                        break;
                    case ReqType.Customer_GetMessageCount:
                        // Here getMsg carries the unread count as text.
                        ReqData newChatJson = JsonParse.getNewChatJson(result);
                        if (newChatJson.getCode() == null || newChatJson.getCode().equals("0")) {
                            // An empty or "0" count leaves the badge untouched, so a badge already
                            // shown stays until the feedback entry hides it. A count of "3" shows
                            // 未读消息(3).
                            if (!TextUtils.isEmpty(newChatJson.getMsg()) && !TextUtils.equals(newChatJson.getMsg(),"0")) {
                                msgCount.setText("未读消息(" + newChatJson.getMsg() + ")");
                                msgCount.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
            }
        }
    };
}
