/*
 * Runs the login shown on the app's first screen and sends the player to MainActivity once a
 * session exists. onCreate reads the SDK_TYPE manifest value and picks one of two paths. The
 * MiCommplatform path gets a uid and hashes it. The default path hashes the device. Either hash is
 * posted to mHandler as DEFOULT_LOGIN, which sends Main.login2; its Get_Login_Type reply then
 * leads to Main.login or Main.createPlayer. Worker threads only post messages, so all UI work and
 * every request start run inside mHandler on the main thread. A successful Login or Create_Player
 * reply stores the session, asks for the live-room code through mStaticHandler, opens MainActivity
 * and finishes.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.iapppay.sdk.main.IAppPay;
import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.MainActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.http.HttpReq;
import com.dortetix.zww.tv.mitv.http.ParseJson;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.MyToast;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.service.NoticeService;
import com.dortetix.zww.tv.mitv.util.Func;
import com.dortetix.zww.tv.mitv.util.log;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/*
* 此界面为第一次打开app 的登录界面
* */
public class LoginActivity extends BaseActivity {
    /**
     * Values of Message.what that handleMessage checks before it falls back to the request tag in
     * arg1. MI_LOGIN starts the SDK login, MI_LOGIN_TOAST carries its outcome, and DEFOULT_LOGIN
     * carries the hashed id to send.
     */
    private final int MI_LOGIN = 1001;
    private final int MI_LOGIN_TOAST = 1002;
    private final int DEFOULT_LOGIN = 1003;
    /**
     * Set to mHandler in onCreate, so the Player.videoCode reply reaches this activity's
     * handler even though finish() follows the request.
     */
    private static Handler mStaticHandler;
    /**
     * Public and static so other classes can read it; this class only resets it to false in
     * onCreate.
     */
    public static boolean m_IsLiveLogin = false;
    //权限
    private static final int READ_PHONE_STATE_REQUEST_CODE = 1;
    /**
     * permissionRequest requests all three in one batch under READ_PHONE_STATE_REQUEST_CODE, even
     * though that code is named for the first one only.
     */
    private static final String[] DANGEROUS_PERMISSION = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is cast to String here. MI_LOGIN comes from sendEmptyMessage with a
            // null obj, which casts without error.
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(LoginActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            } else if (MI_LOGIN_TOAST == msg.what) {
                // arg1 is the SDK result code. Code 0 means obj holds the uid as decimal text,
                // which is hashed and sent as both device and account. Any other code clears
                // isLoginMi so loginMi can start again.
                if (msg.arg1 == 0) {
                    loginDefaultType(Utility.getUidMd5(msg.obj + ""));
                    isLoginMi = true;
                } else {
                    isLoginMi = false;
                }
                // Shown for every outcome: on success this is the raw uid text, otherwise the
                // status text chosen in the SDK callback.
                Toast.makeText(LoginActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
            } else if (DEFOULT_LOGIN == msg.what) {
                String devices = (String) msg.obj;
                // Ad position and source come from manifest meta-data; when either is missing
                // (null) the form sends "test1" instead.
                String ad_pos = Utility.getMetaValue(LoginActivity.this, "AD_POS");
                String ad_source = Utility.getMetaValue(LoginActivity.this, "AD_SOURCE");
                // The analytics profile is signed in with the same hashed id that goes to the
                // server.
                MobclickAgent.onProfileSignIn(devices);
                FormBody.Builder build = new FormBody.Builder();
                // os, vistor and gametoken are fixed values; device and account both carry the one
                // hashed id passed in obj.
                build.add("os", "3");
                build.add("vistor", "0");
                build.add("gametoken", "0");
                build.add("device", devices);
                build.add("account", devices);
                build.add("adPos", ad_pos != null ? ad_pos : "test1");
                build.add("adSource", ad_source != null ? ad_source : "test1");
                build.add("action", "Main.login2");
                // The reply returns as Get_Login_Type and is handled as the login-type step below.
                HttpThread.startHttpReqPost(mHandler, ReqType.Get_Login_Type, build);
            } else if (MI_LOGIN == msg.what) {
                try {
                    // The callback does not touch the UI. Each recognised code starts a thread
                    // that posts MI_LOGIN_TOAST with the code in arg1. Codes other than the four
                    // listed post nothing, so isLoginMi stays true and no toast appears.
                    MiCommplatform.getInstance().miLogin(LoginActivity.this, new OnLoginProcessListener() {
                        @Override
                        public void finishLoginProcess(int code, MiAccountInfo arg1) {
                            switch (code) {
                                case 0:// 登陆成功
                                    // Captured as a final local so the posting thread can send it
                                    // as text.
                                    final long uid = arg1.getUid(); // 获取用户的登陆后的UID（即用户唯一标识）
                                    new Thread() {
                                        public void run() {
                                            Message m = new Message();
                                            m.what = MI_LOGIN_TOAST;
                                            m.arg1 = code;
                                            m.obj = uid + "";
                                            mHandler.sendMessage(m);
                                        }
                                    }.start();
                                    break;
                                case -12:// 登录取消
                                    new Thread() {
                                        public void run() {
                                            Message m = new Message();
                                            m.what = MI_LOGIN_TOAST;
                                            m.arg1 = code;
                                            m.obj = "取消登录";
                                            mHandler.sendMessage(m);
                                        }
                                    }.start();
                                    break;
                                case -18006:// 登录操作正在进行中
                                    new Thread() {
                                        public void run() {
                                            Message m = new Message();
                                            m.what = MI_LOGIN_TOAST;
                                            m.arg1 = code;
                                            m.obj = "登录操作正在进行中";
                                            mHandler.sendMessage(m);
                                        }
                                    }.start();
                                    break;
                                case -102:// 登录失败
                                    new Thread() {
                                        public void run() {
                                            Message m = new Message();
                                            m.what = MI_LOGIN_TOAST;
                                            m.arg1 = code;
                                            m.obj = "登陆失败";
                                            mHandler.sendMessage(m);
                                        }
                                    }.start();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    // If miLogin throws, only this toast appears, and isLoginMi stays true from
                    // loginMi.
                    MyToast.showToast("小米登录异常");
                }
            } else {
                // arg1 holds the ReqType or HttpReq tag that the request was started with.
                switch (msg.arg1) {
                    // Falls through to case Login on purpose. A createPlayer reply marks a first
                    // login, then is parsed exactly like a login reply.
                    case ReqType.Create_Player:// 注册账号返回主界面
                        CacheConfig.setFirstLogin(true);
                    case ReqType.Login:
                        log.d("----Login result = " + result);
                        // The reply is parsed into mUserInfo. A null code counts as success in the
                        // same way as "0".
                        JsonParse.getLoginAndCreatePlayer(result, mUserInfo);
                        if (mUserInfo.getCode() == null || mUserInfo.getCode().equals("0")) {
                            // The reply's session goes into the static HttpThread.Session before
                            // MainActivity is started.
                            HttpThread.Session = mUserInfo.getSession();
                            //登陆获取直播间链接
                            Map<String, String> params = new HashMap<>();
                            params.put("action", "Player.videoCode");
                            // The reply to this request comes back tagged REQ_TYPE_GET_LIVE_URL.
                            HttpReq.httpReqPost(mStaticHandler, HttpReq.REQ_TYPE_GET_LIVE_URL, params);
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // finish() is called right after startActivity, so the back key from
                            // MainActivity does not return to this screen.
                            finish();
                        } else if ("ERR_SESSION_000001".equals(mUserInfo.getCode())) {
                            ReminderDialog.getInstance(LoginActivity.this).showDialog();
                        } else {
                            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case ReqType.Get_Login_Type: //  获取用户login code
                        log.d("--------- Get_Login_Type ret= " + result);
                        // Type "0" means an existing player, logged in with the returned code
                        // (reply Login). Type "1" creates a player (Create_Player). Any other type
                        // does nothing.
                        ReqData data = JsonParse.getLoginType(result);
                        // The type field is read only when the code is "0".
                        if (data.getCode().equals("0")) {
                            if ("0".equals(data.getType())) {
                                login(data.getMsg());
                            } else if ("1".equals(data.getType())) {
                                createPlayer(data.getMsg());
                            }
                        } else {
                            // A session error shows the dialog and returns early, skipping the
                            // failure toast below.
                            if ("ERR_SESSION_000001".equals(data.getCode())) {
                                ReminderDialog.getInstance(LoginActivity.this).showDialog();
                                return;
                            }
                            Toast.makeText(LoginActivity.this, "获取用户loginCode失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case HttpReq.REQ_TYPE_GET_LIVE_URL: {  //获取UserId and Sign
                        // ParseJson.liveUrl fills this two-slot array in place: slot 0 gets the
                        // user id and slot 1 the sign. Both start empty.
                        String[] userIdAndSign = {"", ""};
                        ParseJson.liveUrl(result, userIdAndSign);
                        String userId = userIdAndSign[0];
                        String sign = userIdAndSign[1];
                        log.e("userId " + userId);
                        log.e("sign " + sign);
                        if (!Func.isEmpty(userId) && Func.isEmpty(sign)) {
                            return;
                        }
                    }
                    break;
                }
            }
        }
    };

    private boolean isLoginMi = false;//小米登录
    private String sdkType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundDrawable(null);
        setContentView(R.layout.activity_login);
        // requestPermissions is asynchronous, so the login steps below start without waiting for
        // the user's answer.
        permissionRequest();
        // Stores the default display's pixel height and width in P.
        initScreenSize();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Turns on encryption of the analytics library's uploads.
        MobclickAgent.enableEncrypt(true);
        // Reset here; only a createPlayer reply sets it to true.
        CacheConfig.setFirstLogin(false);
        // Cleared on every creation of this activity.
        m_IsLiveLogin = false;

        // Replies cannot be handled before onCreate returns, because mHandler runs on this thread.
        // So mStaticHandler below is set before case Login uses it.
        initLoginStatus();

        mStaticHandler = mHandler;// 静态handler

        // NoticeService is started on every onCreate.
        Intent intent11 = new Intent(LoginActivity.this, NoticeService.class);
        startService(intent11);

        // Looks up login_img, which onDestroy later dereferences.
        initView();
    }

    /*
    * 初始化登录sdk
    * */
    private void initLoginStatus() {
        // Login starts only when Utility.checkWiFi returns true; otherwise a network-error toast
        // appears and nothing is retried. With a network, "小米游戏" goes to the MiCommplatform login
        // and "阿里" starts nothing here. Any other value uses the device-hash login, and "爱贝" first
        // initialises IAppPay.
        sdkType = Utility.getMetaValue(LoginActivity.this, "SDK_TYPE");
        if (Utility.checkWiFi(LoginActivity.this)) {

            if (sdkType.equals("小米游戏")) {
                loginMi();
            } else if (!TextUtils.equals(sdkType, "阿里")) {
                if (sdkType.equals("爱贝")) {
                    try {
                        IAppPay.init(LoginActivity.this, 0, "YOUR_IAPPPAY_APP_ID", sdkType);
                    } catch (Exception e) {
                        MyToast.showToast("爱贝初始化异常");
                    }
                }

                // A null or empty device hash means no login. Instead a main-thread Handler kills
                // the process 3000 ms later.
                String devices = Utility.getDevicesMD5(LoginActivity.this);
                if (!TextUtils.isEmpty(devices)) {
                    loginDefaultType(devices);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            /*主线程中延迟 自杀进程*/
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    }, 3000);
                }
            }
        } else {
            Toast.makeText(LoginActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * 初始化view
    * */
    private ImageView iv;
    private RelativeLayout rlBugly;

    private void initView() {
        iv = ((ImageView) findViewById(R.id.login_img));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the login image's bitmap when the activity is destroyed.
        iv.setImageBitmap(null);
        iv = null;
    }

    private void initScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Both values are the default display's size in pixels, as the WindowManager reports them.
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();
        P.setHeight(height);
        P.setWidth(width);
    }

    private void loginDefaultType(final String devices) {
        // Only null is rejected; an empty string is still sent.
        if (devices == null) {
            Toast.makeText(LoginActivity.this, "devices 为空", Toast.LENGTH_SHORT).show();
        } else {
            // Because the message is posted from another thread, DEFOULT_LOGIN is always handled
            // on a later pass of the main loop, never inside the caller.
            new Thread() {
                public void run() {
                    Message m = new Message();
                    m.obj = devices;
                    m.what = DEFOULT_LOGIN;
                    mHandler.sendMessage(m);
                }
            }.start();
        }
    }

    /**
     * 小米管理平台用户登录
     */
    private void loginMi() {
        // The guard stops a second MI_LOGIN while one is pending. Only a nonzero SDK result sets
        // isLoginMi back to false.
        if (!isLoginMi) {
            new Thread() {
                public void run() {
                    mHandler.sendEmptyMessage(MI_LOGIN);
                }

                ;
            }.start();
            isLoginMi = true;
        }
    }

    /**
     * A null code sends nothing. The reply arrives via GET, with a fixed sex "1" and an
     * empty picture.
     */
    private void createPlayer(String loginCode) {
        log.d("---------createPlayer loginCode = " + loginCode);
        if (null != loginCode) {
            Map<String, String> params = new HashMap<>();
            params.put("pic", "");
            params.put("sex", "1");
            params.put("action", "Main.createPlayer");
            params.put("logincode", loginCode);
            // The reply is tagged Create_Player, which marks a first login and falls through to
            // the Login handling.
            HttpReq.httpReqGet(mHandler, ReqType.Create_Player, params);
        }
    }

    /**
     * 使用 loginCode 登录
     */
    private void login(String loginCode) {
        log.d("---------login loginCode = " + loginCode);
        FormBody.Builder build = new FormBody.Builder();
        // The reply to Main.login is parsed by the shared Login and Create_Player case.
        build.add("logincode", loginCode);
        build.add("action", "Main.login");
        // The reply arrives as tag Login.
        HttpThread.startHttpReqPost(mHandler, ReqType.Login, build);
    }

    /**
     * 权限申请
     */
    private void permissionRequest() {
        // On API 23 and above, all three permissions are requested again if any one of them is not
        // granted.
        if ((Build.VERSION.SDK_INT >= 23) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            //如果 API level 是大于等于 23(Android 6.0) 时
            //判断是否具有权限
            ActivityCompat.requestPermissions(this, DANGEROUS_PERMISSION, READ_PHONE_STATE_REQUEST_CODE);
        }

    }
}
