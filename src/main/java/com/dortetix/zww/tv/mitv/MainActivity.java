/*
 * The main screen of a TV app that shows a grid of rooms, a looping banner carousel, the user's
 * name and gold, a daily check-in panel and a queue of banner pop-up dialogs. HTTP requests run
 * off the UI thread and post their results to mHandler or mHandlerCheck, which parse the JSON into
 * fields such as mData, mPagerList and mUserInfo and then refresh the views. Three background
 * timers drive the screen: room-list polling every 5 s, a focus check every second, and a carousel
 * thread that advances a page every 4 s. All of them are gated by mIsPause, isRunning and
 * isScroll, which the lifecycle methods and the pager listener set. mDialogList acts as a queue of
 * pop-ups: only its head is shown, and each dismissal removes the head and calls showPopWindow to
 * show the next.
 */
package com.dortetix.zww.tv.mitv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.egame.terminal.sdk.pay.tv.entrance.EgameTvPay;

import com.dangbei.update.Update;
import com.dortetix.zww.tv.mitv.http.HttpReq;
import com.dortetix.zww.tv.mitv.http.ParseJson;
import com.dortetix.zww.tv.mitv.pjh.activity.MiguPayActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.SettingActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.WebActivity;
import com.dortetix.zww.tv.mitv.pjh.adapter.GvAdapter;
import com.dortetix.zww.tv.mitv.pjh.adapter.ImageAdapter;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFocusItem;
import com.dortetix.zww.tv.mitv.pjh.callback.OnKeyEventCallBack;
import com.dortetix.zww.tv.mitv.pjh.callback.OnMiguPay;
import com.dortetix.zww.tv.mitv.pjh.data.PagerInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.MyToast;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.PayDialog;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog1;
import com.dortetix.zww.tv.mitv.util.MyFocusChange;
import com.dortetix.zww.tv.mitv.util.log;
import com.dortetix.zww.tv.mitv.view.FilletImageView;
import com.zendarel.tv.box.api.MiGuTvInterface;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    //主页主菜单普通轮播图背景
    private static boolean isShowPager = false;
    /**
     * Checked in onResume, which finishes this activity when it is true; initView resets it to
     * false. Being public and static, it can be set from outside this class.
     */
    public static boolean isFinish = false;
    public static boolean isResetList = true;
    /**
     * initFirstLoginDialog sets this to 1 or 3. filtratePager queues every stored banner when it
     * is 3. onResume rebuilds and shows the banner queue when it is 2 and then resets it to 0.
     */
    public static int mShowType = 0;//0 正常 | 1 第一次 | 2 退出游戏 | 3 goto
    /**
     * Assigned in initChannelMeta only for one channel value; for every other channel it stays
     * null.
     */
    public static OnMiguPay mMiguPay = null;
    private ReminderDialog1 mFirstLoginDialog;//背景图Dialog

    private RelativeLayout rlPay, rlHead;
    private FilletImageView ivHead;//头像
    private TextView tvGold;
    private TextView tvName;

    private ScrollView scroll;
    private GridView gv;//房间列表
    private GvAdapter mGvAdapter;
    private TextView tv_empty;

    private PayDialog instance;//充值
    private AVLoadingIndicatorView load;
    private ImageAdapter mPagerAdapter;
    /**
     * The same list instance is handed to GvAdapter, so it is always cleared and refilled in place
     * rather than replaced, or the adapter would keep showing stale rooms.
     */
    private List<RoomInfo> mData = new ArrayList<>();//房间数据

    /**
     * Page-indicator dots, one for each real banner; the two wrap-around copies get no dot.
     */
    private List<ImageView> ivListDoc = new ArrayList<>();
    private ViewPager vp;//轮播图空间
    private ImageView iv_pager;
    /**
     * One inflated page view per entry of mPagerList, plus two extra views when there is more than
     * one banner, so that its size matches the padded list.
     */
    private List<View> mPagerView;
    /**
     * When there is more than one banner, initPagerData pads this list with a copy of the last
     * banner at the front and a copy of the first at the end. That padding lets the carousel loop.
     */
    private List<PagerInfo> mPagerList = new ArrayList<>();//轮播图数据
    /**
     * The auto-advance thread. A new one replaces it after each settle or touch, and the old one
     * is cancelled first.
     */
    private PagerThread pagerThread;//轮播图线程
    /**
     * Queue of pop-up dialogs; index 0 is the one on screen, and it is removed when dismissed.
     */
    private List<ReminderDialog1> mDialogList = new ArrayList<>();//对话框 图片 列表
    private RelativeLayout rl_pager;

    /**
     * Banners that are inside their time window and whose show type is neither "0" nor "2";
     * filtratePager and onResume turn them into pop-up dialogs.
     */
    private List<PagerInfo> mBannerImg = new ArrayList<>();//轮播图列表，放在对话框显示
    private boolean isLoading = false;//是否在加载
    /**
     * The page the carousel moves to next. The handler sets it, and PagerThread resets it to 1
     * from its own thread when it reaches the last padded index.
     */
    private int mIndexPager = 1;

    /**
     * True only for a first login; it makes the first-login dialog's dismissal open a random room.
     */
    private boolean isShowDialog = false;//一键加入弹窗
    /**
     * The grid adapter itself; CheckFocus hands it key code 3001 when nothing on the screen holds
     * focus.
     */
    private OnKeyEventCallBack mKeyEvent;
    private TextView tvBugly;
    /**
     * Read from the manifest meta-data "SDK_TYPE". It selects the payment screen, the SDK set up
     * in initChannelMeta and the SDK exit in onDestroy.
     */
    private String sdkType;//渠道类型

    //检查焦点
    private Timer mFocusTask;
    /**
     * Message codes for mHandler, told apart from HTTP responses by msg.what.
     */
    private final int SCROLL_Y = 100;
    private final int VIEWPAGER_CIRCULATION = 200;
    private final int PLAY_DIALOG = 1000;
    private final int CHECK_DIALOG = 3000;

    //更新列表
    private Timer mUpdateListTimer = new Timer(true);
    /**
     * While true, the list poll and the focus check do nothing. It is set in onPause and while the
     * check-in panel is showing, and cleared in onCreate, onResume and when the panel closes.
     */
    private boolean mIsPause = true;//是否暂停中

    /**
     * Days checked in so far. It comes from mUserInfo when the reward table arrives, and each
     * successful check-in raises it by one.
     */
    int mSignDay = 0;//总签到天数
    /**
     * Coins for each of the seven slots in the current week of check-ins.
     */
    int [] mCoinArray = new int[7];//每日签到对应的金币数，最大为 7
    /**
     * Set once the check-in panel has been requested, so that showPopWindow asks for it only once
     * for each activity.
     */
    private boolean m_isCheckInShow = false;
    /**
     * Set when the panel was requested before its views existed; initCheckInView then shows it as
     * soon as it is built.
     */
    private boolean m_needShowCheckIn = false;
    /**
     * Reward table filled by ParseJson.parseRewardInfo, keyed by day number.
     */
    Map<Integer, Integer> mRewardList = new HashMap<>();

    /**
     * Check-in panel views. They stay null until initCheckInView runs after the reward response,
     * so code outside the panel checks them for null.
     */
    private RelativeLayout m_rlParentCheck;
    private LinearLayout m_llCheckInContain1;
    private LinearLayout m_llCheckInContain2;
    private TextView m_tvTotalDay;
    private TextView m_tvResult;
    private TextView m_tvCheckIn;
    private ImageView im_close;
    private LinearLayout m_llWaitMask;

    @SuppressLint("HandlerLeak")
    private Handler mHandlerCheck = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what){
                // Closes the panel, resumes polling and focus checks, and shows the first queued
                // pop-up that the panel was holding back.
                case 99:
                    mIsPause = false;
                    m_rlParentCheck.setVisibility(View.GONE);
                    if (mDialogList.size() > 0){
                        mDialogList.get(0).showImgDialog();
                    }
                    break;
                case HttpReq.HTTP_RESPONSE_SUCCESS:
                    // Reward table response. The panel is built only when the table is not empty,
                    // so an empty or failed parse leaves no panel at all.
                    if (msg.arg1 == HttpReq.REQ_TYPE_CHECK_IN_REWARD){
                        log.d("REQ_TYPE_CHECK_IN_REWARD = " + msg.obj);
                        ParseJson.parseRewardInfo((String) msg.obj, mRewardList);
                        if (mRewardList.size() != 0) {
                            mSignDay = mUserInfo.getCheckInDay();
                            // Counts below 7 read reward keys 1..7, and any higher count reads
                            // keys 8..14, as initCheckInData labels the slots. Each of those keys must be present, because get() on a
                            // missing key returns null and unboxing it throws.
                            if (mSignDay < 7) {
                                for (int i = 0; i < 7; i++) {
                                    mCoinArray[i] = mRewardList.get(i + 1);
                                }
                            } else {
                                for (int i = 0; i < 7; i++) {
                                    mCoinArray[i] = mRewardList.get(i + 8);
                                }
                            }
                            // Builds the panel from mSignDay and mCoinArray, so both must be
                            // filled before this call.
                            initCheckInView();
                        }
                    }else if (msg.arg1 == HttpReq.REQ_TYPE_SEND_CHECK_IN){
                        log.d("REQ_TYPE_SEND_CHECK_IN = " + msg.obj);
                        // Success is detected by this exact substring, including the space after
                        // the colon, so a response with different spacing is handled as a failure.
                        if (!((String) msg.obj).contains("\"result\": true")){
                            m_tvCheckIn.setText("已签到");
                            m_tvCheckIn.setFocusable(false);
                            m_tvCheckIn.setBackgroundResource(R.drawable.shape_round_green_gray);
                            Toast.makeText(MainActivity.this, "签到失败", Toast.LENGTH_SHORT).show();
                            // The panel stays open 2 seconds so the result can be read, then
                            // message 99 closes it.
                            mHandlerCheck.sendEmptyMessageDelayed(99, 2000);
                        }else{
                            // The success branch works on the slot views, so it stops here if the
                            // panel was never built.
                            if (m_llCheckInContain1 == null){
                                return;
                            }
                            // The slot for today is the current count mod 7, taken before the
                            // count is raised. For example, with mSignDay 9, slot 2 lights up and
                            // shows mCoinArray[2], and the count then becomes 10.
                            lightCheckInItem(mSignDay % 7);
                            m_tvCheckIn.setText("已签到");
                            m_tvCheckIn.setFocusable(false);
                            m_tvCheckIn.setBackgroundResource(R.drawable.shape_round_green_gray);
                            m_tvResult.setText("+" + mCoinArray[mSignDay % 7] + "币");
                            m_tvResult.setVisibility(View.VISIBLE);
                            mSignDay++;
                            m_tvTotalDay.setText("已经成功累计签到" + mSignDay + "天");
                            Toast.makeText(MainActivity.this, "签到成功！明天也要记得继续签到哦！", Toast.LENGTH_LONG).show();
                            mHandlerCheck.sendEmptyMessageDelayed(99, 2000);
                            // Reloads the player info so that the gold shown in the top bar
                            // includes the new reward.
                            initUserData();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private	Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Local messages carry no obj, so result is null for them; the cast is harmless
            // because only the HTTP branches read it.
            String result = (String) msg.obj;
            if (ReqType.HTTP_RESPONSE_ERROR == msg.what) {
                Toast.makeText(MainActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
            }else if (PLAY_DIALOG == msg.what){
                // These channel types pay through MiguPayActivity, and every other channel uses the
                // in-app PayDialog.
                if (TextUtils.equals(sdkType, "咪咕") || TextUtils.equals(sdkType, "海信")
                        || TextUtils.equals(sdkType, "阿里") || TextUtils.equals(sdkType, "康佳")){
                    Intent intent = new Intent(MainActivity.this, MiguPayActivity.class);
                    startActivity(intent);
                }else {
                    instance.showDialog();
                }
            }else if (msg.what == CHECK_DIALOG){
                // Posted by CheckFocus from the timer so that the focus request runs on the main
                // thread.
                m_tvCheckIn.requestFocus();
            }else if (msg.what == SCROLL_Y){
            }else if (msg.what == VIEWPAGER_CIRCULATION){
                if (vp != null) {
                    // Moves one page ahead of the current one. The page listener turns a move onto
                    // a padded copy into a jump to the real page.
                    mIndexPager = vp.getCurrentItem() + 1;
                    vp.setCurrentItem(mIndexPager);
                }
            }else {
                switch (msg.arg1) {
                    case ReqType.Main_Billboard://轮播图
                        // getBillBoard fills mPagerList directly with every parsed banner;
                        // filtratePager then narrows it down.
                        ReqData data1 = JsonParse.getBillBoard(result, mPagerList);
                        if (data1.getCode() != null && !data1.getCode().equals("0")){
                            // This session error code opens the shared reminder dialog instead of
                            // showing the generic failure toast.
                            if ("ERR_SESSION_000001".equals(data1.getCode())){
                                ReminderDialog.getInstance(MainActivity.this).showDialog();
                            }else {
                                Toast.makeText(MainActivity.this, "获取轮播图失败", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // A code of null or "0" counts as success.
                            filtratePager();
                        }
                        break;
                    case ReqType.Room_List://房间列表

                        // The scroll offset is saved on each refresh so it can be restored later.
                        mScrollY = scroll.getScrollY();

                        load.setVisibility(View.GONE);
                        // Rooms are parsed into a temporary list so that roomListNotify can
                        // compare them with mData before replacing anything.
                        List<RoomInfo> room = new ArrayList<>();
                        ReqData data = JsonParse.getRoomList(result, room);
                        if (data.getCode() != null && !data.getCode().equals("0")){
                            if ("ERR_SESSION_000001".equals(data.getCode())){
                                ReminderDialog.getInstance(MainActivity.this).showDialog();
                            }else {
                                Toast.makeText(MainActivity.this, "获取房间列表失败", Toast.LENGTH_SHORT).show();
                            }
                            // On a failed request the grid is hidden and the empty view shows an
                            // error text in place of its default one.
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText("数据获取失败");
                        }else if (room.size() > 0){

                            gv.setVisibility(View.VISIBLE);
                            tv_empty.setVisibility(View.GONE);

                            // Only this branch refreshes the grid; an empty but successful list
                            // hides the grid and leaves mData as it was.
                            roomListNotify(room);
                        }else{
                            gv.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                        }
                        // Safe to clear now, because roomListNotify has copied the rooms into
                        // mData with addAll.
                        room.clear();

                        // While the check-in panel is showing, focus goes back to its button after
                        // each 5-second refresh.
                        if (m_rlParentCheck != null && m_rlParentCheck.isShown()){
                            log.d("m_rlParentCheck.isShown()");
                            m_tvCheckIn.requestFocus();
                        }else{
                            log.d("m_rlParentCheck not isShown()");
                        }

                        log.d("getCurrentFocus = " + getCurrentFocus());
                        break;
                    case ReqType.Player_Info://用户信息
                        // Updates the shared mUserInfo object in place; setUserData then copies it
                        // into the top bar.
                        JsonParse.getLoginAndCreatePlayer(result, mUserInfo);
                        setUserData();
                        break;
                    case ReqType.Main_ConfigInfo:
                        // No second argument is passed; the parsed result replaces mConfigInfo.
                        mConfigInfo = JsonParse.getConfigJson(result, null);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Refreshes the grid only when something visible has changed. For a same-size list, it
     * compares toy name, player count, price, status and image URL at each position. For example,
     * 8 rooms with one status changed cause a full replace, while 8 identical rooms cause no
     * redraw. Any change in size always replaces.
     */
    private void roomListNotify(List<RoomInfo> room) {
        //只是在房间号和状态不同时更新列表数据
        if (room.size() == mData.size()) {
            boolean isChange = false;//不同
            // Each room is compared with the room at the same position.
            for (int i = 0; i < room.size(); i++) {
                RoomInfo info = room.get(i);
                RoomInfo info1 = mData.get(i);
                if (!TextUtils.equals(info.getPlaToy().getName(), info1.getPlaToy().getName()) ||
                        !TextUtils.equals(info.getPlayerCount(), info1.getPlayerCount()) ||
                        !TextUtils.equals(info.getPlaToy().getPrice(), info1.getPlaToy().getPrice()) ||
                        !TextUtils.equals(info.getStatus(), info1.getStatus()) ||
                        !TextUtils.equals(info.getPlaToy().getUrl(), info1.getPlaToy().getUrl()) ){
                    isChange = true;
                    break;
                }
            }
            if (isChange) {
                mData.clear();
                mData.addAll(room);
                // The grid height is recalculated from the new room count before the adapter is
                // notified, because the grid sits inside a ScrollView and is sized by hand.
                setGVLayoutParams();
                mGvAdapter.notifyDataSetChanged();
                mHandler.sendEmptyMessage(SCROLL_Y);
            }
        }else {
            mData.clear();
            mData.addAll(room);
            setGVLayoutParams();
            mGvAdapter.notifyDataSetChanged();
            mHandler.sendEmptyMessage(SCROLL_Y);
        }
    }

    /**
     * 筛选图片类型
     */
    private void filtratePager() {
        boolean isHasNotice = false;
        mDialogList.clear();
        if (mPagerList.size() > 0){
            List<PagerInfo> pagerInfo = new ArrayList<>();
            for (int i = (mPagerList.size() - 1); i >= 0; i--) {
                long curTime = System.currentTimeMillis();
                if (mPagerList.get(i).getEndTime() - curTime > 1000 && mPagerList.get(i).getStartTime() - curTime < 0 &&
                        TextUtils.equals(mPagerList.get(i).getShowType(), "0")){
                    pagerInfo.add(mPagerList.get(i));
                }else if(mPagerList.get(i).getEndTime() - curTime > 1000 && mPagerList.get(i).getStartTime() - curTime < 0 &&
                        !TextUtils.equals(mPagerList.get(i).getShowType(), "0")){
                    if (TextUtils.equals(mPagerList.get(i).getShowType(), "2")){//2-背景图
                        isHasNotice = true;
                        mDialogList.add(getImgDialog(mPagerList.get(i)));
                        // The head of the queue is shown each time a type "2" entry is added; the
                        // later ones wait until the earlier ones are dismissed.
                        mDialogList.get(0).showImgDialog();
                    }else{
                        mBannerImg.add(mPagerList.get(i));
                    }
                }
            }
            // The carousel list is replaced only when at least one type "0" banner is active;
            // otherwise mPagerList keeps every parsed entry.
            if (pagerInfo.size() > 0){
                mPagerList.clear();
                mPagerList.addAll(pagerInfo);
            }
        }
        log.d("-------- mBannerImg = " + mBannerImg.size());
        // When the login was not a first login, every other-type banner is queued as a pop-up as
        // well.
        if (mShowType == 3){
            for (PagerInfo p : mBannerImg) {//轮播图一次全部弹出
                mDialogList.add(getImgDialog(p));
            }
        }
        // A background notice takes priority; otherwise the check-in panel or the first queued
        // pop-up is shown.
        if (!isHasNotice){
            showPopWindow();
        }

        //轮播图部分
        initPagerData();

        mPagerAdapter.notifyDataSetChanged();
        if (vp != null){
            // Index 1 is the first real banner once the list is padded; a single banner is not
            // padded and starts at 0.
            if (mPagerView.size() > 1){
                vp.setCurrentItem(1);
            }else{
                vp.setCurrentItem(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("main onCreate()");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.h_activity_main);

        getPagerHttp();//轮播图
        initUserData();//用户信息
        initPagerData();
        initTopView();//初始化顶部视图

        initFirstLoginDialog();
        initView();

        getUserRegionDetail();

        mIsPause = false;

        //开启一个定时刷新房间列表，每隔 5s 刷新
        mUpdateListTimer = new Timer(true);
        // The first poll runs at once and then every 5000 ms on the timer thread; each run does
        // nothing while mIsPause is set.
        mUpdateListTimer.scheduleAtFixedRate(new UpdateListTimerTask(), 0, 5000);

        // The reward table is fetched only if the user has not checked in today; the panel itself
        // is built when the table arrives.
        if (isNeedCheckInShow()){
            getCheckInReward();
        }
        httpConfigInfo();
        initChannelMeta();

        httpConfigInfo();
    }

    /**
     * Sets up the SDK that matches the channel value read from the manifest. A failure during
     * setup is caught and shown as a toast, or ignored for the last channel, so the screen still
     * opens.
     */
    private void initChannelMeta() {
        sdkType = Utility.getMetaValue(this, "SDK_TYPE");
        if (TextUtils.equals(sdkType, "咪咕")){
            try {
                MiGuTvInterface.initializeApp(this);
                mMiguPay = new OnMiguPay() {
                    @Override
                    public void onPay(String id, String order) {
                        Toast.makeText(MainActivity.this, "启动咪咕支付", Toast.LENGTH_SHORT).show();
                        // The billing code is the item id with "00" put in front, and the order
                        // string is passed on unchanged.
                        MiGuTvInterface.doBilling(MainActivity.this, "00" + id, order, null);
                    }
                };//计费
            }catch (Exception e1){
                MyToast.showToast("咪咕支付异常");
            }
        }else if (TextUtils.equals(sdkType, "当贝")){
            try {
                Update update = new Update(this, "YOUR_DANGBEI_APP_KEY");
                update.startUpdate(false);
                update.setInstallLinsener(new Update.InstallCallback() {
                    @Override
                    public void installSucess() {

                    }

                    @Override
                    public void installFail() {
                        Toast.makeText(MainActivity.this, "安装器不存在", Toast.LENGTH_SHORT).show();
                    }
                });
            }catch (Exception e1){
                MyToast.showToast("当贝更新异常");
            }
        }else if (TextUtils.equals(sdkType, "爱游戏")){
            try {
                EgameTvPay.init(this);
            }catch (Exception e1){

            }
        }
    }

    /**
     * 初始化通知栏
     */
    private void initNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        Context context = getApplicationContext();
        CharSequence contentTitle = "疯狂抓娃娃";
        CharSequence contentText = "今天还没有来抓娃娃进行签到哦！快快上线签到领取今天的奖励吧！";

        Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0,
                notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true)// 点击后取消
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis() + 60 * 60 * 1000);// 通知里显示的时间

        mNotificationManager.notify(0, builder.getNotification());
    }

    /**
     * 是否需要显示签到窗口
     * @return
     */
    private boolean isNeedCheckInShow() {
        boolean isNeed = true;
        log.d("isNeedCheckInShow()");
        if (mUserInfo.getLastCheckInTime() > 0) {
            long currentTime = System.currentTimeMillis();
            if (mUserInfo.getLastCheckInTime() > currentTime) {
                log.d("LastCheckInTime() > currentTime");
                isNeed = false;
            }else {//是同一天，表示时已经签到过了
                // Both times are formatted with the same pattern and the device's default time
                // zone, so the comparison is of calendar days, not of 24-hour spans.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                String strCurrent = dateFormat.format(new Date(currentTime));
                String strLastCheck = dateFormat.format(new Date(mUserInfo.getLastCheckInTime()));
                log.d("strCurrent = " + strCurrent + ", strLastCheck = " + strLastCheck);
                if (TextUtils.equals(strCurrent, strLastCheck)) {
                    isNeed = false;
                }
            }
            return isNeed;
        }else {//之前没有签到
            return true;//需要显示签到
        }
    }

    /**
     * 创建有奖限时签到弹窗
     */
    private void initCheckInView() {
        log.d("initCheckInView()");
        m_rlParentCheck = (RelativeLayout) findViewById(R.id.rl_parent_check);
        if (m_needShowCheckIn) {
            m_rlParentCheck.setVisibility(View.VISIBLE);
        }
        m_rlParentCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_rlParentCheck.setVisibility(View.GONE);
                if (mDialogList.size() > 0){
                    mDialogList.get(0).showImgDialog();
                }
            }
        });

        //签到
        m_llCheckInContain1 = (LinearLayout) findViewById(R.id.ll_contain1);
        m_llCheckInContain2 = (LinearLayout) findViewById(R.id.ll_contain2);
        // The first slot of each row gets zero margins; the other slots keep their margins from
        // the layout.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(0, 0, 0, 0);
        m_llCheckInContain1.getChildAt(0).setLayoutParams(lParams);
        m_llCheckInContain2.getChildAt(0).setLayoutParams(lParams);
        m_tvTotalDay = (TextView) findViewById(R.id.tv_total_day);
        if (mSignDay > 0){
            m_tvTotalDay.setText("已经成功累计签到" + mSignDay + "天");
        }else {
            m_tvTotalDay.setText("请签到领取您的奖励");
        }

        initCheckInData();

        m_tvResult = (TextView) findViewById(R.id.tv_result);
        m_tvCheckIn = (TextView) findViewById(R.id.tv_check_in);
        // Focus is kept inside the panel: left, right and down stay on the button, and up moves to
        // the close button.
        m_tvCheckIn.setNextFocusDownId(R.id.tv_check_in);
        m_tvCheckIn.setNextFocusLeftId(R.id.tv_check_in);
        m_tvCheckIn.setNextFocusUpId(R.id.im_close);
        m_tvCheckIn.setNextFocusRightId(R.id.tv_check_in);
        m_tvCheckIn.setFocusable(true);
        m_tvCheckIn.setFocusableInTouchMode(true);
        m_tvCheckIn.setOnFocusChangeListener(new MyFocusChange(m_tvCheckIn, R.drawable.shape_round_green, R.drawable.shape_round_green_select));
        m_tvCheckIn.requestFocus();

        m_tvCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text doubles as the done flag, so a second click after checking in
                // sends nothing.
                if (!"已签到".equals(m_tvCheckIn.getText().toString())){
                    sendCheckInfo();
                }
            }
        });

        im_close = (ImageView) findViewById(R.id.im_close);
        im_close.setFocusable(true);
        // From the close button, only down leaves it, going back to the check-in button; the other
        // directions stay on the close button.
        im_close.setNextFocusDownId(R.id.tv_check_in);
        im_close.setNextFocusLeftId(R.id.im_close);
        im_close.setNextFocusUpId(R.id.im_close);
        im_close.setNextFocusRightId(R.id.im_close);
        im_close.setOnFocusChangeListener(new MyFocusChange(im_close, R.drawable.selector_focused_shape));
        im_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsPause = false;
                m_rlParentCheck.setVisibility(View.GONE);
                if (mDialogList.size() > 0){
                    mDialogList.get(0).showImgDialog();
                }
            }
        });

        // This empty listener takes clicks that would otherwise reach the views behind the panel.
        LinearLayout llMain = (LinearLayout) findViewById(R.id.ll_main);
        llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //屏蔽触摸点击事件
            }
        });
    }

    /**
     * Asks for the reward table; the answer arrives in mHandlerCheck under
     * REQ_TYPE_CHECK_IN_REWARD.
     */
    private void getCheckInReward() {
        log.d("getCheckInReward()");
        Map<String, String> params = new HashMap<>();
        params.put("action", "Main.dicInfo");
        HttpReq.httpReqPost(mHandlerCheck, HttpReq.REQ_TYPE_CHECK_IN_REWARD, params);
    }

    /**
     * 签到
     */
    private void sendCheckInfo() {
        // Sends today's check-in; the answer arrives in mHandlerCheck under
        // REQ_TYPE_SEND_CHECK_IN.
        Map<String, String> params = new HashMap<>();
        params.put("action", "Player.sign");
        HttpReq.httpReqPost(mHandlerCheck, HttpReq.REQ_TYPE_SEND_CHECK_IN, params);
    }

    /**
     * 填充签到
     */
    private void initCheckInData() {
        int lightDay = mSignDay % 7;
        for (int i = 0; i < mCoinArray.length; i++) {
            View rLayout;
            if (i < 4) {
                rLayout = m_llCheckInContain1.getChildAt(i);
            }else{
                rLayout = m_llCheckInContain2.getChildAt(i - 4);
            }
            TextView tv_coin = (TextView) rLayout.findViewById(R.id.tv_coin);
            tv_coin.setText("+" + mCoinArray[i] + "币");

            TextView tv_day = (TextView) rLayout.findViewById(R.id.tv_day);
            int day = mSignDay / 7 * 7 + i + 1;
            tv_day.setText("第" + day + "天");

            if (i < lightDay){//已经签到的高亮
                lightCheckInItem(i);
            }

        }
    }

    /**
     * Marks slot index 0 to 6 as checked in by changing its backgrounds, its day colour and its
     * tick mark; it uses the same row split as initCheckInData.
     */
    private void lightCheckInItem(int index) {
        View rLayout;
        if (index < 4) {
            rLayout = m_llCheckInContain1.getChildAt(index);
        }else{
            rLayout = m_llCheckInContain2.getChildAt(index - 4);
        }
        View vBk = rLayout.findViewById(R.id.v_bk);
        vBk.setBackgroundResource(R.drawable.shape_round_yellow1);

        LinearLayout ll_bk = (LinearLayout) rLayout.findViewById(R.id.ll_bk);
        ll_bk.setBackgroundResource(R.drawable.shape_round_yellow5);

        TextView tv_day = (TextView) rLayout.findViewById(R.id.tv_day);
        tv_day.setTextColor(getResources().getColor(R.color.yellow_bk2));

        ImageView im_ok = (ImageView) rLayout.findViewById(R.id.im_ok);
        im_ok.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one page view per banner and, for two or more banners, pads both lists so the
     * carousel can loop. For example, banners A, B and C give five views and the list C, A, B, C,
     * A. mPagerView is never cleared here, so each call adds more views.
     */
    private void initPagerData() {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (mPagerView == null) {
            mPagerView = new ArrayList<>();
        }
        for (PagerInfo info : mPagerList
        ) {
            mPagerView.add(inflater.inflate(R.layout.item_image, null));
        }

        if (mPagerList.size() > 1){
            mPagerView.add(inflater.inflate(R.layout.item_image, null));
            mPagerView.add(inflater.inflate(R.layout.item_image, null));

            //添加 第一项和最后一项数据
            mPagerList.add(mPagerList.get(0));
            // Once the first banner has been added at the end, size minus 2 points to the original
            // last banner, which becomes the new head.
            mPagerList.add(0, mPagerList.get(mPagerList.size() - 2));
        }
        initPagerDoc();
    }

    private void getPagerHttp() {
        FormBody.Builder build = new FormBody.Builder();
        // Asks for the banner list; the result is handled under Main_Billboard in mHandler.
        build.add("action", "Main.billboard");
        build.add("platId", "3");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_Billboard, build);
    }

    private void httpConfigInfo() {
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.configInfo");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_ConfigInfo, build);
    }

    private void initUserData() {
        FormBody.Builder build = new FormBody.Builder();
        // Reloaded after each resume and after each check-in, so the top bar follows changes made
        // on other screens.
        build.add("action", "Player.info");
        HttpThread.startHttpReqPost(mHandler, ReqType.Player_Info, build);
    }

    private void initTopView() {
        // The head and pay entries send focus down to the carousel and sideways to each other;
        // clicks go to this activity's onClick.
        rlPay = (RelativeLayout) findViewById(R.id.rl_pay_main);
        tvGold = (TextView) findViewById(R.id.tv_cur_gold);
        tvName = (TextView) findViewById(R.id.tv_name_main);

        rlHead = (RelativeLayout) findViewById(R.id.rl_head_main);
        ivHead = (FilletImageView) findViewById(R.id.iv_head_main);
        rlHead.setNextFocusDownId(R.id.rl_viewpager);
        rlHead.setNextFocusRightId(R.id.rl_pay_main);
        rlHead.setOnClickListener(this);
        rlPay.setNextFocusDownId(R.id.rl_viewpager);
        rlPay.setNextFocusLeftId(R.id.rl_head_main);
        rlPay.setOnClickListener(this);
    }

    /**
     * 设置用户数据
     */
    private void setUserData() {
        if (!TextUtils.isEmpty(mUserInfo.getPic())) {
            Picasso.with(this)
                    .load(BaseActivity.mUserInfo.getPic())
                    .resize(P.toPix2(180), P.toPix2(180))
                    .error(R.mipmap.ic_launcher)
                    .into(ivHead);
        }

        tvName.setText(mUserInfo.getName());
        tvGold.setText((mUserInfo.getGold() + mUserInfo.getGoldGiving()) + "");
    }

    /**
     * The check-in panel comes first, at most once for each activity and only when check-in is
     * due. If the panel is not built yet, the request is stored for initCheckInView. Otherwise the
     * head of the pop-up queue is shown.
     */
    private void showPopWindow() {
        if (!m_isCheckInShow && isNeedCheckInShow()) {
            m_isCheckInShow = true;
            if (m_rlParentCheck != null){
                mIsPause = true;
                m_rlParentCheck.setVisibility(View.VISIBLE);
                if (m_tvCheckIn != null){
                    m_tvCheckIn.requestFocus();
                }
            }else{
                m_needShowCheckIn = true;
            }
        }else if (mDialogList.size() > 0){
            mDialogList.get(0).showImgDialog();
        }
    }

    /**
     * Builds a pop-up for one banner. Dismissing it removes the head of the queue and shows the
     * next pop-up. Clicking the image acts on the banner, dismisses and removes the head, and
     * moves on only if no room or other screen was opened.
     */
    private ReminderDialog1 getImgDialog(final PagerInfo info) {
        ReminderDialog1 mBannerDialog = new ReminderDialog1(MainActivity.this);
        mBannerDialog.mUrl = info.getPicUrl();
        mBannerDialog.mPagerInfo = info;
        mBannerDialog.setDismissCall(new ReminderDialog1.OnDismissCallBack() {
            @Override
            public void onDismiss() {
                log.d("------- mBannerDialog onDismiss ---------");
                rlHead.requestFocus();

                if (mDialogList.size() > 0){
                    mDialogList.remove(0);
                }
                showPopWindow();
            }

            @Override
            public void onClickIV(PagerInfo info) {
                log.d("------- mBannerDialog onClickIV ---------");
                joinRoomOrWeb(info);

                if (mDialogList.size() > 0){
                    mDialogList.get(0).dismiss();
                    mDialogList.remove(0);
                }

                if (!isJoin) {
                    showPopWindow();
                }
                rlHead.requestFocus();
            }
        });
        return mBannerDialog;
    }

    /**
     * Set when joinRoomOrWeb or joinRoom opens another screen; it stops the pop-up queue from
     * moving on after an image click.
     */
    boolean isJoin = false;
    /**
     * Sets up the first-login dialog and mShowType from the stored first-login flag. On a first
     * login, dismissing the dialog picks a random room priced "15" and opens it if its status is
     * idle or in game.
     */
    private void initFirstLoginDialog() {
        isShowDialog = false;
        mFirstLoginDialog = new ReminderDialog1(MainActivity.this);
        mFirstLoginDialog.setDismissCall(new ReminderDialog1.OnDismissCallBack() {
            @Override
            public void onDismiss() {
                if (isShowDialog) {
                    mFirstLoginDialog.dismiss();
                    List<RoomInfo> list = new ArrayList<>();
                    for (int i = 0; i < mData.size(); i++) {
                        if (mData.get(i).getPrice() != null && TextUtils.equals(mData.get(i).getPrice(), "15")) {
                            list.add(mData.get(i));
                        }
                    }
                    if (list.size() > 0) {
                        Random r = new Random();
                        // nextInt needs a positive bound, which the check on list size before this
                        // line ensures.
                        int index = r.nextInt(list.size());//再源范围内取随机数
                        RoomInfo room = list.get(index);
                        if (room.getStatus() != null && (room.getStatus().equals("空闲中") || room.getStatus().equals("游戏中"))) {
                            m_llWaitMask.setVisibility(View.VISIBLE);
                            Intent intentAct = new Intent(MainActivity.this, LiveRoomActivity.class);
                            intentAct.putExtra("room_info", room);
                            startActivity(intentAct);
                        }else{
                            Toast.makeText(MainActivity.this, "房间" + room.getStatus(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    isShowDialog = false;
                }
            }

            @Override
            public void onClickIV(PagerInfo info) {

            }
        });
        mShowType = 0;
        // The flag is cleared at once, so only the first start after it was set counts as a first
        // login.
        if (CacheConfig.getFirstLogin()) {
            isShowDialog = true;
            mShowType = 1;
            CacheConfig.setFirstLogin(false);
        }else{
            mShowType = 3;
        }
    }

    /**
     * Time of the last back press; exit() compares against it with a 2000 ms window.
     */
    private long clickTime = 0;
    private void initView() {
        isFinish = false;
        instance = new PayDialog(this);
        load = (AVLoadingIndicatorView) findViewById(R.id.loading_main);
        scroll = (ScrollView) findViewById(R.id.scroll_main);
        scroll.smoothScrollTo(0, 0);//滚动到最上面

        iv_pager = (ImageView) findViewById(R.id.iv_right_pager);
        RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title_pager);

        vp = (ViewPager) findViewById(R.id.iv_page_main);
        tv_empty = (TextView) findViewById(R.id.tv_empty_main);

        gv = (GridView) findViewById(R.id.gv_list_main);
        // The grid itself takes no focus; CheckFocus drives the adapter through key code 3001
        // instead.
        gv.setFocusable(false);
        gv.setFocusableInTouchMode(false);
        gv.setHorizontalSpacing(P.toPix2(10));
        gv.setVerticalSpacing(P.toPix2(10));
        setGVLayoutParams();

        mGvAdapter = new GvAdapter(this, 1, mData);
        gv.setAdapter(mGvAdapter);
        mKeyEvent = mGvAdapter;
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final RoomInfo room = mData.get(position);
                // A room opens only when its status is idle or in game; any other status is shown
                // as a toast. The wait mask covers the screen until onResume hides it.
                if (room.getStatus() != null && (room.getStatus().equals("空闲中") || room.getStatus().equals("游戏中"))) {

                    m_llWaitMask.setVisibility(View.VISIBLE);

                    log.d("click url = " + room.getVideoUrl());
                    Intent intentAct = new Intent(MainActivity.this, LiveRoomActivity.class);
                    intentAct.putExtra("room_info", room);
                    startActivity(intentAct);
                }else{
                    Toast.makeText(MainActivity.this, "房间" + room.getStatus(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mGvAdapter.setFocusClickBack(new OnFocusItem() {
            @Override
            public void onClickFocus(int position){
                // The position comes from the adapter, so it is checked against the current room
                // count before use.
                if (mData.size() > position) {
                    final RoomInfo room = mData.get(position);
                    if (room.getStatus() != null && (room.getStatus().equals("空闲中") || room.getStatus().equals("游戏中"))) {
                        Intent intentAct = new Intent(MainActivity.this, LiveRoomActivity.class);
                        intentAct.putExtra("room_info", room);
                        startActivity(intentAct);
                    }else{
                        Toast.makeText(MainActivity.this, "房间" + room.getStatus(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        rl_pager = (RelativeLayout) findViewById(R.id.rl_viewpager);
        rl_pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page index points straight into the padded mPagerList, because views and
                // list are padded in the same way. Only type "0" banners act on this click.
                int position = vp.getCurrentItem();
                log.d("--------- position vp = " + position);
                if (mPagerList.size() > position) {
                    PagerInfo info = mPagerList.get(position);
                    if (info.getShowType() != null && info.getShowType().equals("0")) {
                        if (info.getType().equals("1")) {//内部网页链接
                            Intent intent = new Intent(MainActivity.this, WebActivity.class);
                            intent.putExtra("web_title", info.getTitle());
                            intent.putExtra("web_url", info.getData());
                            startActivity(intent);
                        } else if (info.getType().equals("2")) {//参数部分，2-充值
                            if (info.getData().equals("charge")) {//2-充值
                                mHandler.sendEmptyMessage(PLAY_DIALOG);
                            }
                        } else if (info.getType().equals("3")) {//3-进入房间
                            joinRoom(info.getData());
                        }
                    }
                }
            }
        });

        setPagerRlParams();
        rl_title.setOnClickListener(this);

        initViewPager();

        gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 选中前两项时把焦点交给轮播图
                log.d("-------- position = " + position);
                // Selecting either of the first two grid items sends focus up to the carousel.
                if (position <= 1) {
                    rl_pager.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        m_llWaitMask = (LinearLayout) findViewById(R.id.ll_wait_mask);
        tvBugly = (TextView) findViewById(R.id.tv_loading_bugly);
        m_llWaitMask.setVisibility(View.GONE);
        m_llWaitMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //屏蔽
            }
        });

        //focus task
        mFocusTask = new Timer(true);
        // The first check runs at once and then every 1000 ms; CheckFocus moves its work to the UI
        // thread.
        mFocusTask.scheduleAtFixedRate(new CheckFocus(), 0, 1000);
    }

    /**
     * Sets the carousel's width to half of P.getWidth() minus P.toPix2(50), and its height to
     * P.toPix2(160), on the existing layout params object.
     */
    private void setPagerRlParams() {
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rl_pager.getLayoutParams();
        rl.width = (P.getWidth() - P.toPix2(50)) / 2;
        rl.height = P.toPix2(160);

    }

    /**
     * 设置 Gridview 的高度
     */
    private void setGVLayoutParams() {
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) gv.getLayoutParams();
        int row = mData.size() % 4 == 0 ? (mData.size() / 4) : (mData.size() / 4 + 1) ;//行数
        rlParams.height = row * (P.toPix2(160) + P.toPix2(10));
        rlParams.setMargins(P.toPix2(20), P.toPix2(10), P.toPix2(20), 0);
        gv.setLayoutParams(rlParams);
    }

    /**
     * Attaches the adapter to the shared view and banner lists, selects the first real page and
     * starts the auto-advance thread. The adapter sees later list changes only through
     * notifyDataSetChanged in filtratePager.
     */
    private void initViewPager() {
        mPagerAdapter = new ImageAdapter(this, mPagerView, mPagerList);
        vp.setAdapter(mPagerAdapter);

        if (mPagerView.size() > 1) {
            vp.setCurrentItem(1);
        }else {
            vp.setCurrentItem(0);
        }
        //监听页面切换
        onPagerChange(vp);
        mPagerAdapter.setOnClickCallBack(new ImageAdapter.OnClickImage() {
            @Override
            public void onClick(int position) {
                //确定点点的是那一张图
                if (mPagerList.size() > position){
                    joinRoomOrWeb(mPagerList.get(position));
                }
            }

            @Override
            public void onTouch(int state) {
                if (pagerThread != null){
                    pagerThread.cancel();
                }
                if (state == 0) {
                    isRunning = false;
                }else if (state == 1){
                    isRunning = true;
                    pagerThread = new PagerThread();
                }
            }
        });

        log.d("------- pagerThread created --------- " + pagerThread);
        // onTouch may already have created a thread, so a new one is started only if none exists.
        if (pagerThread == null) {
            pagerThread = new PagerThread();
        }
    }

    /**
     * 加入房间 or 访问网页
     * @param info
     */
    private void joinRoomOrWeb(PagerInfo info) {
        if (info != null && info.getShowType() != null ) {
                switch (info.getType()) {
                    case "1":
                        Intent intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("web_title", info.getTitle());
                        intent.putExtra("web_url", info.getData());
                        startActivity(intent);
                        isJoin = true;
                        break;
                    case "2":
                        if (TextUtils.equals(info.getData(), "charge")) {//2-充值
                            mHandler.sendEmptyMessage(PLAY_DIALOG);
                            isJoin = true;
                        }
                        break;
                    case "3"://3-进入房间
                        joinRoom(info.getData());
                        break;
                    default:
                        break;
                }
        }
    }


    /**
     * Data "jionRoom" picks a random room from mData; any other value is matched against each
     * room's platRoomId. The first match either opens its room or shows its status and stops
     * there. When no room matches, or mData is empty, nothing happens.
     */
    private void joinRoom(String data) {
        if (TextUtils.equals(data, "jionRoom")) {//随机进入一个房间
            if (mData.size() > 0) {
                Random r = new Random();
                int index = r.nextInt(mData.size());//再源范围内取随机数
                final RoomInfo room = mData.get(index);
                if (room.getStatus() != null && (room.getStatus().equals("空闲中") || room.getStatus().equals("游戏中"))) {
                    m_llWaitMask.setVisibility(View.VISIBLE);
                    Intent intentAct = new Intent(MainActivity.this, LiveRoomActivity.class);
                    intentAct.putExtra("room_info", room);
                    startActivity(intentAct);
                    isJoin = true;
                } else {
                    Toast.makeText(MainActivity.this, "房间维护中", Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            if (mData.size() > 0) {
                for (RoomInfo room : mData) {
                    if (room.getPlatRoomId() != null && TextUtils.equals(room.getPlatRoomId(), data)) {
                        if (room.getStatus() != null && (TextUtils.equals(room.getStatus(), "空闲中") || TextUtils.equals(room.getStatus(), "游戏中"))) {

                            m_llWaitMask.setVisibility(View.VISIBLE);

                            Intent intentAct = new Intent(MainActivity.this, LiveRoomActivity.class);

                            intentAct.putExtra("room_info", room);
                            startActivity(intentAct);
                            isJoin = true;
                            return;
                        } else {
                            Toast.makeText(MainActivity.this, "房间" + room.getStatus(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one dot for each real banner, so the two padded copies are left out. For example, a
     * padded list of 5 gives 3 dots, and the first dot starts lit. The same params object is
     * reused for every dot.
     */
    private void initPagerDoc() {
        LinearLayout ll_doc = (LinearLayout) findViewById(R.id.ll_img_doc);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(P.toPix2(8), P.toPix2(8));
        for (int i = 0; i < (mPagerList.size() > 1 ? mPagerList.size() - 2 : mPagerList.size()); i++) {
            ImageView iv = new ImageView(this);

            if (i == 0) {
                iv.setBackgroundResource(R.drawable.shape_round_doc_on);
            } else {
                iv.setBackgroundResource(R.drawable.shape_round_doc_off);
            }
            llParams.setMargins(P.toPix2(2), 0, P.toPix2(2), 0);
            ll_doc.addView(iv, llParams);
            ivListDoc.add(iv);
        }
    }

    /**
     * Marks a pending jump from a padded copy to the real page; the jump waits until scrolling
     * stops.
     */
    private boolean isChanged = false;
    /**
     * Index to jump to once the pager is idle.
     */
    private int curPos = 0;
    /**
     * True while the user is dragging; it blocks auto-advance.
     */
    private boolean isScroll = false;
    /**
     * Allows auto-advance. Cleared in onPause, onStop and on touch down, and set again in onResume
     * and on touch up.
     */
    private boolean isRunning = true;
    /**
     * 默认是从第二个page 开始的
     *
     * @param pager
     */
    private void onPagerChange(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                if (mPagerList.size() > 0) {
                    if (position < 1) {//首位之前，跳转到末尾（内容为第二屏）
                        isChanged = true;
                        curPos = mPagerList.size() - 2;
                    } else if (position > mPagerList.size() - 2) {//末位之后，跳转到首位（内容为第二屏）
                        isChanged = true;
                        curPos = 1;
                    }
                }

                for (int i = 0; i < ivListDoc.size(); i++) {
                    if (i == position - 1) {
                        ivListDoc.get(i).setBackgroundResource(R.drawable.shape_round_doc_on);
                    } else {
                        ivListDoc.get(i).setBackgroundResource(R.drawable.shape_round_doc_off);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ViewPager states are 0 for idle, 1 for dragging and 2 for settling. The deferred
                // jump is made only when idle and without animation, so the swap to the matching
                // real page does not show.
                if (state == 0)// 未滚动
                {
                    if (isChanged) {
                        isChanged = false;
                        vp.setCurrentItem(curPos, false);
                    }
                    isScroll = false;
                }else{
                    if (2 == state)
                    {
                        isScroll = false;
                        //重新 开启线程
                        if (pagerThread != null){
                            pagerThread.cancel();
                        }
                        // A fresh thread on each settle makes the next automatic move wait the
                        // full 4 seconds after this page change.
                        pagerThread = new PagerThread();

                    }else {
                        isScroll = true;
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_title_pager:
                // Collapsing hides the carousel and swaps the arrow icon; the state is kept in the
                // static isShowPager.
                if (!isShowPager) {
                    rl_pager.setVisibility(View.GONE);
                    iv_pager.setImageResource(R.mipmap.item_top_open);
                    isShowPager = true;
                } else {
                    rl_pager.setVisibility(View.VISIBLE);
                    iv_pager.setImageResource(R.mipmap.item_top_close);
                    isShowPager = false;
                }
                break;
            case R.id.rl_head_main:
                Intent intent1 = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.rl_pay_main://充值
                // Payment goes through mHandler so that the channel check in PLAY_DIALOG picks the
                // pay screen.
                mHandler.sendEmptyMessage(PLAY_DIALOG);
                break;
            default:
                break;
        }
    }

    private void notifyData() {
        getRoomList();
    }

    private void getRoomList() {
        // Polled every 5 s by UpdateListTimerTask; the rooms are handled under Room_List in
        // mHandler.
        log.d("getRoomList() = " + mUserInfo.getSession());
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Room.list");
        build.add("dir", "1");
        HttpThread.startHttpReqPost(mHandler, ReqType.Room_List, build);
    }

    private void loginOut() {
        // Tells the server about the logout; exit() sends it just before ending the process.
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.logout");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_Logout, build);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinish) {
            finish();
        }
        mIsPause = false;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(SCROLL_Y);
        }
        if (m_llWaitMask != null) {
            m_llWaitMask.setVisibility(View.GONE);
        }
        isRunning = true;
        isScroll = false;
        log.d("----------mShowType = " + mShowType + "----- mBannerImg size = " + mBannerImg.size());
        if (mShowType == 2){//提示在退出之前
            mDialogList.clear();
            for (PagerInfo p : mBannerImg) {//轮播图一次全部弹出
                mDialogList.add(getImgDialog(p));
            }
            if (mDialogList.size() > 0){
                mDialogList.get(0).showImgDialog();
            }
            mShowType = 0;
        }
        initUserData();
    }

    /**
     * 跳转到指定位置
     */
    private void setScrollY(){
        if (scroll != null){
            scroll.smoothScrollTo(0, mScrollY);// 滚动到上次滚动的位置
        }
    }

    /**
     * Scroll offset saved in onStop and at each room-list response.
     */
    private int mScrollY = 0;

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
        isRunning = false;
        log.d("---------onPause scrollY = " + mScrollY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
        if (scroll != null){
            mScrollY = scroll.getScrollY();// 取得上次滚动的位置
        }
        log.d("---------onStop isPause = " + mIsPause);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance.destroy();
        if (mFirstLoginDialog != null) {
            mFirstLoginDialog.dismiss();
        }
        for (ReminderDialog1 dialog1:mDialogList) {
            if (dialog1 != null) {
                dialog1.dismiss();
            }
        }
        mDialogList.clear();
        // Both timers are daemon timers and must be cancelled here, as must the carousel thread,
        // or they keep running against this destroyed activity.
        mUpdateListTimer.cancel();
        if (mFocusTask != null) {
            mFocusTask.cancel();
        }
        if (pagerThread != null) {
            pagerThread.cancel();
        }
        if (TextUtils.equals(sdkType, "咪咕")){
            MiGuTvInterface.exit(this, false, null);
        }
    }

    private void getUserRegionDetail() {
        DataHelper dBHelper = DataHelper.getInstance(this);
        dBHelper.queryUser();
    }

    //退出，双击事件
    private void exit() {
        if ((System.currentTimeMillis() - clickTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再次点击退出", Toast.LENGTH_SHORT).show();
            clickTime = System.currentTimeMillis();
        } else {
            loginOut();
            finish();
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                log.d("---back--->");
            break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.d("-------requestCode = " + requestCode);
        if (requestCode == 0 && resultCode == RESULT_OK){
            int back = data.getExtras().getInt("back");
            log.d("-------0 back = " + back);
            if (instance != null && instance.mPayCallback != null) {
                log.d("-------1 back = " + back);

                switch (back){
                    case 1://支付成功
                        instance.mPayCallback.payResult("" + back, "支付成功");

                        break;
                    case 2://支付失败
                        instance.mPayCallback.payResult("" + back, "支付失败");
                        break;
                    case 3://订单信息获取失败
                        instance.mPayCallback.payResult("" + back, "订单信息获取失败");
                        break;

                }
            }
        }
    }

    /**
     * 轮播图线程
     */
    public class PagerThread {
        public Thread mThread;
        public boolean isStart = true;

        public PagerThread() {
            timeCirculationThread();
        }

        private void timeCirculationThread() {
            if (mThread != null){
                cancel();
            }
            mThread = new Thread() {
                @Override
                public void run() {
                    while (isStart) {
                        try {
                            // When the next index would be the last, padded page, it goes back to
                            // 1, the first real page.
                            if (mPagerView.size() - 1 == mIndexPager) {
                                mIndexPager = 1;
                            }
                            // 停顿4秒
                            Thread.sleep(4000);
                            // 开始自动滚动
                            if (isRunning && !isScroll) {
                                mHandler.sendEmptyMessage(VIEWPAGER_CIRCULATION);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            };
            mThread.start();

        }

        public void cancel() {
            isStart = false;
            mThread.interrupt();
        }
    }

    /**
     * Once a second, it decides on the UI thread where focus belongs. A queued background-notice
     * pop-up gets it first. Otherwise a visible check-in panel whose controls lack focus gets the
     * button back, and otherwise the first pop-up gets it. With no pop-ups, the grid adapter is
     * told to take focus when the top bar, carousel and panel all lack it.
     */
    class CheckFocus extends TimerTask{
        @Override
        public void run() {
            // Views may only be focused on the UI thread.
            runOnUiThread(CheckFocus.this::checkFocus);
        }

        private void checkFocus() {
            if (!mIsPause){

                boolean isShowDialog = false;
                // Any type "2" pop-up in the queue sends focus to the head dialog, even if the
                // notice is not at the head.
                if (mDialogList.size() > 0){
                    for (ReminderDialog1 dialog1:mDialogList) {
                        if (dialog1.mPagerInfo != null && TextUtils.equals(dialog1.mPagerInfo.getShowType(), "2")){
                            isShowDialog = true;
                        }
                    }
                    if (isShowDialog){
                        mDialogList.get(0).setImgFocus();
                    }else if (m_tvCheckIn != null && m_rlParentCheck.getVisibility() == View.VISIBLE && !m_tvCheckIn.hasFocus() && !im_close.hasFocus()){
                        mHandler.sendEmptyMessage(CHECK_DIALOG);
                    }else {
                        mDialogList.get(0).setImgFocus();
                    }
                }else{
                    // The check-in controls are checked for null because the panel may not be
                    // built yet.
                    if (!rl_pager.isFocused() && !rlHead.isFocused() && ! rlPay.isFocused()
                            && (m_tvCheckIn == null || !m_tvCheckIn.hasFocus()) && (im_close == null || !im_close.hasFocus())) {
                        mKeyEvent.keyEvent(3001);
                    }
                }
            }
        }
    }

    /**
     * Runs on the timer thread and only starts the request; the response is handled on the main
     * thread through mHandler.
     */
    class UpdateListTimerTask extends TimerTask{
        @Override
        public void run() {
            if (!mIsPause) {
                getRoomList();
            }

        }
    }
}
