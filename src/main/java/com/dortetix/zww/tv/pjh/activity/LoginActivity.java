/*
 * Signs the player in at startup and then opens the main screen. onCreate starts either the
 * MiCommplatform SDK login or a device-id login, and each step posts a message to one handler that
 * chains the next request. The device id goes out with Main.login2, and that reply's login type
 * leads to either Main.login or Main.createPlayer. Both of those replies fill the static userInfo,
 * set ApiClient.token, request Player.videoCode and start MainActivity. SDK and login steps are
 * told apart by what and server replies by arg1, and SDK callbacks are posted back through the
 * handler so their follow-up runs on the main thread.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import okhttp3.FormBody;

import com.umeng.analytics.MobclickAgent;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.MainActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.c.HttpClient;
import com.dortetix.zww.tv.c.JsonParser;
import com.dortetix.zww.tv.e.AppUtil;
import com.dortetix.zww.tv.e.LogUtil;
import com.dortetix.zww.tv.pjh.c.ApiResult;
import com.dortetix.zww.tv.pjh.c.UserInfo;
import com.dortetix.zww.tv.pjh.e.ApiClient;
import com.dortetix.zww.tv.pjh.e.ResponseParser;
import com.dortetix.zww.tv.pjh.f.AddressCache;
import com.dortetix.zww.tv.pjh.f.AppExitHelper;
import com.dortetix.zww.tv.pjh.f.PrefsUtil;
import com.dortetix.zww.tv.pjh.f.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.SessionDialog;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
    /**
     * what values for steps inside this screen: start the SDK login, report its result, and send
     * the server login. They differ from 1, the error what; a message with any other what is a
     * server reply chosen by arg1.
     */
    private final int sdkLoginCode = 1001;
    private final int sdkResultCode = 1002;
    private final int serverLoginCode = 1003;
    /**
     * Set once an SDK login starts, so startSdkLogin does not start a second one; an SDK result
     * other than 0 clears it so a later call can try again.
     */
    private boolean sdkLoginStarted;
    public static boolean loginInProgress = false;

    @SuppressLint("HandlerLeak")
    private Handler handler;
    /**
     * Static copy of the latest instance's handler, set at the end of onCreate and given to the
     * Player.videoCode request so case 102 gets the reply after this screen has called finish.
     */
    private static Handler sharedHandler;
    /**
     * Filled from the login reply; other screens, such as HUserPackActivity, read its avatar,
     * nickname, sex and user id.
     */
    public static UserInfo userInfo = new UserInfo();

    /**
     * The handler is built in the constructor, so it exists before onCreate posts the first
     * message.
     */
    public LoginActivity() {
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                String reply = (String) msg.obj;
                if (1 == msg.what) {
                    Toast.makeText(LoginActivity.this, "请求错误：" + reply, Toast.LENGTH_SHORT).show();
                } else if (sdkResultCode == msg.what) {
                    if (msg.arg1 == 0) {
                        // On success msg.obj holds the SDK uid as text, and the device id for the
                        // server login is PrefsUtil.getValue looked up with that text; a null
                        // result ends in the "devices 为空" toast.
                        startDeviceLogin(PrefsUtil.getValue(msg.obj + ""));
                        sdkLoginStarted = true;
                    } else {
                        sdkLoginStarted = false;
                    }
                    // The SDK result code and its text are toasted for every outcome, including
                    // success.
                    Toast.makeText(LoginActivity.this, "code = " + msg.arg1 + "  msg = " + msg.obj, Toast.LENGTH_SHORT).show();
                } else if (serverLoginCode == msg.what) {
                    LogUtil.print("------0 start login type ------");
                    // msg.obj is the id passed to startDeviceLogin; it is sent as both device and
                    // account and is also used as the analytics profile id.
                    String deviceId = (String) msg.obj;
                    String adPos = PrefsUtil.getValue(LoginActivity.this, "AD_POS");
                    String adSource = PrefsUtil.getValue(LoginActivity.this, "AD_SOURCE");
                    LogUtil.print("------1 start login type ------");
                    MobclickAgent.onProfileSignIn(deviceId);
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("os", "3");
                    builder.add("vistor", "0");
                    builder.add("gametoken", "0");
                    builder.add("device", deviceId);
                    builder.add("account", deviceId);
                    // An ad position or ad source not stored in PrefsUtil is sent as "test1".
                    builder.add("adPos", adPos == null ? "test1" : adPos);
                    builder.add("adSource", adSource == null ? "test1" : adSource);
                    builder.add("action", "Main.login2");
                    LogUtil.print("------2 start login type ------");
                    // The reply is handled in case 3.
                    ApiClient.request(handler, 3, builder);
                    LogUtil.print("------3 start login type ------");
                } else if (sdkLoginCode == msg.what) {
                    // Each of the four listed SDK result codes is posted as a sdkResultCode
                    // message with the code in arg1; success carries the uid as text and the other
                    // three carry a message text.
                    MiCommplatform.getInstance().miLogin(LoginActivity.this, new OnLoginProcessListener() {
                        @Override
                        public void finishLoginProcess(int resultCode, MiAccountInfo miAccountInfo) {
                            switch (resultCode) {
                                case 0:
                                    final long uid = miAccountInfo.getUid();
                                    // Posting through handler moves the rest of the flow onto the
                                    // main thread, whichever thread runs this callback.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Message msg = new Message();
                                            msg.what = sdkResultCode;
                                            msg.arg1 = resultCode;
                                            msg.obj = uid + "";
                                            handler.sendMessage(msg);
                                        }
                                    }.start();
                                    break;
                                case -12:
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Message msg = new Message();
                                            msg.what = sdkResultCode;
                                            msg.arg1 = resultCode;
                                            msg.obj = "取消登录";
                                            handler.sendMessage(msg);
                                        }
                                    }.start();
                                    break;
                                case -102:
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Message msg = new Message();
                                            msg.what = sdkResultCode;
                                            msg.arg1 = resultCode;
                                            msg.obj = "登陆失败";
                                            handler.sendMessage(msg);
                                        }
                                    }.start();
                                    break;
                                case -18006:
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Message msg = new Message();
                                            msg.what = sdkResultCode;
                                            msg.arg1 = resultCode;
                                            msg.obj = "登录操作正在进行中";
                                            handler.sendMessage(msg);
                                        }
                                    }.start();
                                    break;
                            }
                        }
                    });
                } else {
                    switch (msg.arg1) {
                        case 3: {
                            LogUtil.print("--------- Get_Login_Type ret= " + reply);
                            // A code other than "0" is a failure, and the session error opens the
                            // session dialog. On success the login type picks the next request:
                            // "0" logs in with the returned code, "1" creates a player first, and
                            // any other value sends nothing further.
                            ApiResult result = ResponseParser.parseResult(reply);
                            if (!result.getCode().equals("0")) {
                                if ("ERR_SESSION_000001".equals(result.getCode())) {
                                    SessionDialog.getInstance(LoginActivity.this).show();
                                } else {
                                    Toast.makeText(LoginActivity.this, "获取用户loginCode失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if ("0".equals(result.getLoginType())) {
                                    loginWithCode(result.getLoginCode());
                                } else if ("1".equals(result.getLoginType())) {
                                    createPlayer(result.getLoginCode());
                                }
                            }
                            break;
                        }
                        case 4: {
                            // Only a newly created player sets the login flag, which onCreate
                            // reset to false.
                            AddressCache.setLoginFlag(true);
                        }
                        // falls through: a created player is handled like a login result
                        case 5: {
                            LogUtil.print("----Login result received");
                            ResponseParser.parseUserInfo(reply, userInfo);
                            // A null code is treated as success here.
                            if (userInfo.getCode() != null && !userInfo.getCode().equals("0")) {
                                if ("ERR_SESSION_000001".equals(userInfo.getCode())) {
                                    SessionDialog.getInstance(LoginActivity.this).show();
                                } else {
                                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The token is set before the video-code request and before the
                                // main screen opens.
                                ApiClient.token = userInfo.getToken();

                                Map<String, String> params = new HashMap<>();
                                params.put("action", "Player.videoCode");
                                // The request goes through sharedHandler, so case 102 still
                                // receives the reply even though finish follows right away.
                                HttpClient.get(sharedHandler, 102, params);

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            break;
                        }
                        case 102: {
                            String[] ids = {"", ""};
                            // ids[0] is read as the user id and ids[1] as the sign; the log shows
                            // only whether the sign is empty, never its value.
                            JsonParser.parseUserIds(reply, ids);
                            String userId = ids[0];
                            String token = ids[1];
                            LogUtil.printWarn("userId " + userId);
                            LogUtil.printWarn("sign " + (AppUtil.isEmpty(token) ? "empty" : "received"));
                            if (!AppUtil.isEmpty(userId) && AppUtil.isEmpty(token)) {
                            }
                            break;
                        }
                    }
                }
            }
        };
        sdkLoginStarted = false;
    }

    /**
     * Posts the device id as a serverLoginCode message from a new thread, so the Main.login2
     * request is built in handleMessage on the main thread; a null id only shows a toast.
     */
    private void startDeviceLogin(final String deviceId) {
        if (deviceId == null) {
            Toast.makeText(this, "devices 为空", Toast.LENGTH_SHORT).show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.obj = deviceId;
                    msg.what = serverLoginCode;
                    handler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Records the default display's height and width in ScreenUtil; onCreate calls it before any
     * login step starts.
     */
    private void updateScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();
        ScreenUtil.setScreenHeight(height);
        ScreenUtil.setScreenWidth(width);
    }

    /**
     * Creates the player with an empty picture and sex "1" through HttpClient.post with code 4,
     * whose reply is handled in case 4. A null login code sends nothing, and the log shows only
     * whether a code was present.
     */
    private void createPlayer(String loginCode) {
        LogUtil.print("---------createPlayer loginCode = " + (loginCode == null ? null : "***"));
        if (loginCode != null) {
            Map<String, String> params = new HashMap<>();
            params.put("pic", "");
            params.put("sex", "1");
            params.put("action", "Main.createPlayer");
            params.put("logincode", loginCode);
            HttpClient.post(handler, 4, params);
        }
    }

    /**
     * Posts sdkLoginCode from a new thread, so the SDK login starts in handleMessage on the main
     * thread; the flag is set at once, so a repeat call in the meantime is ignored.
     */
    private void startSdkLogin() {
        if (!sdkLoginStarted) {
            new Thread() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(sdkLoginCode);
                }
            }.start();
            sdkLoginStarted = true;
        }
    }

    /**
     * Sends Main.login with the login code under code 5; the log masks the code.
     */
    private void loginWithCode(String loginCode) {
        LogUtil.print("---------login loginCode = " + (loginCode == null ? null : "***"));
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("logincode", loginCode);
        builder.add("action", "Main.login");
        ApiClient.request(handler, 5, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AppExitHelper.getInstance(this).init();
        updateScreenSize();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        MobclickAgent.enableEncrypt(true);
        // The login flag is reset to false on every start; only case 4 sets it to true.
        AddressCache.init(this);
        AddressCache.setLoginFlag(false);
        loginInProgress = false;
        String sdkType = PrefsUtil.getValue(this, "SDK_TYPE");
        // Without a network only a toast is shown and no login starts. An SDK_TYPE of "小米游戏" goes
        // through the SDK login, and any other value logs in with PrefsUtil.getDeviceId.
        if (PrefsUtil.isNetworkAvailable(this)) {
            if (sdkType.equals("小米游戏")) {
                startSdkLogin();
            } else {
                startDeviceLogin(PrefsUtil.getDeviceId(this));
            }
        } else {
            Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
        }

        // Messages posted above run only after onCreate returns, so sharedHandler is set before
        // any reply is handled.
        sharedHandler = handler;
    }
}
