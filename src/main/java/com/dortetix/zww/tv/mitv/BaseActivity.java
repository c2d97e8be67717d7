/*
 * Base activity that makes each subclass screen full screen and reports resume and pause to
 * MobclickAgent. Depending on the SDK_TYPE meta value, it also initialises MiCommplatform or
 * records page start and end with MiStatInterface. On every resume it sends the user to
 * LoginActivity when no session is held. User and config state sit in static fields, so all
 * activities in the process share one instance of each.
 */
package com.dortetix.zww.tv.mitv;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.data.ConfigService;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.MyToast;
import com.dortetix.zww.tv.mitv.pjh.unit.StatusBarUtils;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.util.Func;
import com.dortetix.zww.tv.mitv.util.log;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared across activities; it is replaced with a fresh empty UserInfo whenever a missing
     * session forces a return to login.
     */
    public static UserInfo mUserInfo = new UserInfo();
    public static ConfigService mConfigInfo = new ConfigService();
    private String sdkType;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        Func.hideNavigationBar(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read once per activity; the MiCommplatform init below and the statistics calls in
        // onResume and onDestroy branch on this value.
        sdkType = Utility.getMetaValue(this,"SDK_TYPE");
        if(sdkType.equals("小米游戏")) {
            try {
                MiAppInfo appInfo = new MiAppInfo();
                appInfo.setAppId("YOUR_MI_APP_ID");//替换成在小米开放平台上申请的appId
                appInfo.setAppKey("YOUR_MI_APP_KEY");//替换成在小米开放平台上申请的appKey
                MiCommplatform.Init(this, appInfo);
            } catch (Exception e) {
                // A failed init only shows a toast, and the activity keeps running without the
                // platform.
                MyToast.showToast("小米平台初始化异常");
            }
        }
        StatusBarUtils.setWindowStatusBarColor(this, R.color.color_word_red);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Page statistics run only for a different SDK_TYPE value than the one checked in
        // onCreate; TextUtils.equals tolerates a null sdkType.
        if(!TextUtils.equals(sdkType,"小米应用")){
        }else{
            try {
                MiStatInterface.recordPageStart(this, "");
            } catch (Exception e) {
                MyToast.showToast("小米数据统计异常");
            }
        }

        // Login and guide screens are skipped by class-name substring, so a screen reached before
        // login does not redirect to itself in a loop.
        if(this.getClass().getName().contains("LoginActivity") ||
                this.getClass().getName().contains("GuideActivity")) {

        } else if(mUserInfo.getSession() == null) {
            mUserInfo = new UserInfo();
            log.d("base onResume to LoginActivity");
            Intent intentLogin = new Intent(this, LoginActivity.class);
            startActivity(intentLogin);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!TextUtils.equals(sdkType,"小米应用")){
        }else{
            try {
                MiStatInterface.recordPageEnd();
            } catch (Exception e) {
                MyToast.showToast("小米数据统计异常");
            }
        }
    }
}
