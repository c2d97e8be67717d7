/*
 * Runs the landscape TV screen for one claw-machine room. It shows the machine's live video, polls
 * the server for room state and chat, and lets the user join, steer the claw over a WebSocket and
 * see the result. HTTP replies come back through mHandler, keyed by request type. Timer tasks poll
 * room info and chat, count down the 30-second round, refresh the balance and restart play after a
 * miss, handing view work to the main thread with runOnUiThread. A round runs startGame,
 * Room.join, connectWebSocket, then onOpen, steering letters and a result or close that calls
 * endOperation.
 */
package com.dortetix.zww.tv.mitv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.adapter.RoomRecordAdapter;
import com.dortetix.zww.tv.mitv.data.CatchInfo;
import com.dortetix.zww.tv.mitv.data.ChatInfo;
import com.dortetix.zww.tv.mitv.data.PlayerInfo;
import com.dortetix.zww.tv.mitv.http.HttpReq;
import com.dortetix.zww.tv.mitv.http.ParseJson;
import com.dortetix.zww.tv.mitv.http.WebSocketProtocolWwj;
import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.activity.MiguPayActivity;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.service.MusicService;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.CircleTransform;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.SoundEffectControl;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.mitv.pjh.view.PayDialog;
import com.dortetix.zww.tv.mitv.pjh.view.StrokeTextView;
import com.dortetix.zww.tv.mitv.util.BackgroundShape;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.Func;
import com.dortetix.zww.tv.mitv.util.MyFocusChange;
import com.dortetix.zww.tv.mitv.util.log;
import com.dortetix.zww.tv.mitv.view.FilletImageView;
import com.dortetix.zww.tv.mitv.view.RoundProgressBar;
import com.valrelio.wawaji.sdk.WwjVideoListener;
import com.valrelio.wawaji.sdk.WwjVideoView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class LiveRoomActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set in onCreate and cleared in onDestroy of the same screen. getInstance returns null when no
     * room screen exists.
     */
    private static LiveRoomActivity mInstance;
    /**
     * Game-control socket for the current round. Each connectWebSocket replaces it and onDestroy
     * closes it; moves and the catch go through it only while mIsOnMachine is true.
     */
    private WebSocketClient mWebSocket;
    /**
     * Address returned by Room.join. It is null until a join reply carries one; onVideoSuccess
     * re-enables the start button only when it is set.
     */
    private String mWebSocketUrl;
    private WwjVideoView mWwjVideoView;
    private Button m_btSend;
    private ImageView m_btnSwapView;

    private RelativeLayout m_rlControlPanel;
    private StrokeTextView m_tvLeftTime;
    /**
     * Seconds left in the current round, with 0 meaning no round runs. The record reply and
     * onResume show the records panel only at 0, and backPage asks before leaving only above 0.
     * onOpen sets it to 30; the countdown, the catch actions and result handling bring it back to
     * 0.
     */
    private int mLeftTime = 0;
    private TextView m_tvStart;
    private LinearLayout m_llSameSwitch;
    private ImageView btn_up;
    private ImageView btn_down;
    private ImageView btn_left;
    private ImageView btn_right;
    private LinearLayout m_llSameRoomContainer;
    private LinearLayout m_llUserContainer;
    /**
     * Each Timer is a daemon Timer. A cancelled java.util.Timer cannot schedule again, so the code
     * replaces a cancelled one with new Timer(true) before scheduling, as in onResume, onOpen and
     * showCatchResult.
     */
    private Timer mDelayTimer = new Timer(true);
    private Timer mCountDownTimer = new Timer(true);
    private Timer mUpdateTimer = new Timer(true);
    private Timer mRefreshTimer = new Timer(true);
    private Timer mAutoConnTimer = new Timer(true);
    private RelativeLayout mSameRoomPanel;
    /**
     * Scale pulse on the countdown text for the last ten seconds; built in initAnimation next to
     * the auto-start pulse.
     */
    private ScaleAnimation mLTAnimation;
    private ScaleAnimation mAutoStartAnimation;

    private String mLastHeadUrl;
    private TextView m_tvPlayer;
    private ImageView m_imPlayerHead;
    /**
     * True from the socket's onOpen until a result message, a close or an error. It gates socket
     * sends, D-pad steering, the enter and quit notices in onResume and onPause, and the
     * session-expiry prompt.
     */
    private boolean mIsOnMachine = false;
    /**
     * Set by the video listener; while it is false setStartBtn forces the start button off
     * whatever its caller asks.
     */
    private boolean m_isVideoOn = false;
    /**
     * Account of another user seen playing at the last room poll, or empty when nobody plays;
     * setRoomView reloads the player header only when the polled account differs from it.
     */
    private String mCurPlayerAccount = "";
    private Dialog mQuitDialog;
    private boolean m_isShowSameStyle;
    /**
     * Holds what setStartBtn last decided. startGame does nothing while it is false, so the
     * initial false keeps the button inert until video and room state allow play.
     */
    private boolean m_isStartBtnEnable;
    private TextView m_tvNotice;
    private TextView m_tvIdleNum;
    private TextView m_tvSameNum;
    private TextView m_tvQueueCount;
    private RoomRecordAdapter mRecordAdapter;
    private TextView m_tvDelay;
    private RelativeLayout m_rlPlayerInfo;
    private boolean isBind = false;
    /**
     * True while the result card is up; setStartBtn then enables the start button without making
     * it focusable, so focus stays on the card's buttons.
     */
    private boolean isResultDialogShow = false;
    private RelativeLayout m_rlResultDialog;
    private TextView m_tvAutoStart;
    /**
     * Same-style rooms from the last Room.sameList reply; the handler clears it before each parse.
     */
    private List<RoomInfo> mSameRoomList = new ArrayList<>();
    /**
     * Catch records bound to mRecordAdapter; ParseJson.catchRecordList fills it and the adapter is
     * told after each reply.
     */
    private List<PlayerInfo> mRecordList = new ArrayList<PlayerInfo>();
    private RelativeLayout m_rlWaitingVideo;
    private RoomInfo mRoomInfo = new RoomInfo();
    /**
     * Comma-joined accounts of the queue avatars last drawn, such as ",a,b"; setRoomView rebuilds
     * the avatar row only when the new string differs.
     */
    private String mCurrentShowUsers = "";
    private ListView m_lvRecord;
    private TextView m_tvPrice;
    private View m_vBottom;
    /**
     * Count of idle same-style rooms, reset and recounted each time initSameRoomList redraws the
     * strip.
     */
    private int mSameIdleNum = 0;
    /**
     * Cost of one round, parsed from the room's price in onCreate. Balance checks compare gold
     * plus gifted gold against it.
     */
    private int mPrice;
    /**
     * Set when the balance is short of mPrice. It lets onVideoSuccess enable the start button so a
     * press can open the pay flow, and RefreshTimerTask clears it once a top-up covers the price.
     */
    private boolean mIsNoMoney = false;
    private SoundEffectControl mSoundEffect;
    private boolean isOpenSound = true;
    private TextView m_tvBalance;
    private LinearLayout m_llRecord;
    private RoundProgressBar mProgressBarTime;
    private LinearLayout m_llDollDetail;
    private RelativeLayout m_rlStartControl;
    private LinearLayout m_llWaitMask;
    /**
     * True between onPause and onResume; a miss during that time shows the auto-start row without
     * starting its animation or timer.
     */
    private boolean mIsPause = false;
    private ImageView m_imStyleSwitch;
    private TextView m_tvStyleSwitch;
    private NestedScrollView m_scrollView;
    private boolean mIsInputVisible = false;
    private LinearLayout m_llChatContain;
    /**
     * Type codes sent with Room.playerManual through updateOperation: entering, round start, round
     * end and leaving.
     */
    private final int MANUAL_TYPE_ENTER = 1;
    private final int MANUAL_TYPE_START_PLAY = 2;
    private final int MANUAL_TYPE_END_PLAY = 3;
    private final int MANUAL_TYPE_QUIT = 4;
    /**
     * Message code that makes mHandler open the payment flow; sent by the pay button and by
     * startGame when money is short.
     */
    private final int PLAY_DIALOG = 1000;
    private ImageView m_imCode;
    private LinearLayout m_llPay;
    private LinearLayout m_llAutoStart;
    private PayDialog payDialog;
    private TextView m_tvChat;
    private LinearLayout m_llChatList;
    /**
     * Chat lines already shown, kept aligned with the server's latest window so that only newer
     * lines get added to the view.
     */
    private List<ChatInfo> mChatList = new ArrayList<>();
    private boolean mIsDisableScroll = false;
    private LinearLayout m_llStyleSwitch;
    private View imCodeBg;
    /**
     * Quick phrases turned into focusable buttons in the chat picker; clicking one sends it as a
     * chat message.
     */
    private String[] mChatMsg = {"棒棒哒", "666", "加油", "让我来一下", "必中", "厉害", "23333", "求开光"};
    /**
     * Outcome of the last round as passed to showCatchResult.
     */
    private boolean mIsCatchSuccess = false;
    private View again_bg;
    private View cancel_bg;
    /**
     * Value of the SDK_TYPE manifest meta-data, read in initViews; mHandler uses it to choose
     * between the pay activity and the in-screen PayDialog.
     */
    private String sdkType;
    /**
     * Runs on the main thread for every HTTP reply and for PLAY_DIALOG. For replies msg.obj holds
     * the response body and msg.arg1 the request type, so each case parses its own JSON and
     * updates the views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String result = (String) msg.obj;
            // A failed request drops the wait mask so a pending join does not leave the screen
            // blocked, and shows the request type with the body.
            if (msg.what == HttpReq.HTTP_RESPONSE_ERROR) {
                m_llWaitMask.setVisibility(View.GONE);
                Toast.makeText(LiveRoomActivity.this,
                        msg.arg1 + "请求返回错误：" + result, Toast.LENGTH_SHORT).show();
            } else if (msg.what == HttpReq.HTTP_RESPONSE_SUCCESS) {
                switch (msg.arg1) {
                    case ReqType.Main_GetInfo:
                        // QR reply from getQRCode: the image and its backing panel appear only
                        // when a URL came back; a failed load shows the launcher icon.
                        String pic = JsonParse.getQRCode(result);
                        if (!TextUtils.isEmpty(pic)) {
                            Picasso.with(LiveRoomActivity.this).load(pic)
                                    .error(R.mipmap.ic_launcher)
                                    .resize(D.getDp(104), D.getDp(104))
                                    .centerCrop()
                                    .into(m_imCode);
                            imCodeBg.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HttpReq.REQ_TYPE_GET_SAME_LIST:
                        // initSameRoomList drops this room from the list and counts idle rooms
                        // while it builds the views, so both labels are set only after it runs.
                        mSameRoomList.clear();
                        ParseJson.roomList(result, mSameRoomList);
                        initSameRoomList(mSameRoomList);
                        m_tvIdleNum.setText("" + mSameIdleNum);
                        m_tvSameNum.setText("" + mSameRoomList.size());
                        break;
                    case HttpReq.REQ_TYPE_GET_RECORD_LIST:
                        // The ListView height is set to one 76dp row per record so the list inside
                        // the scroll view shows every row, for instance 3 records give 228dp. The
                        // panel becomes visible only when no round runs.
                        ParseJson.catchRecordList(result, mRecordList);
                        if (mRecordList.size() > 0) {
                            if (mLeftTime == 0) {
                                m_llRecord.setVisibility(View.VISIBLE);
                                m_vBottom.setVisibility(View.VISIBLE);
                            }
                            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mRecordList.size() * D.getDp(76));
                            m_lvRecord.setLayoutParams(lParams);
                        }
                        mRecordAdapter.notifyDataSetChanged();
                        break;
                    case HttpReq.REQ_TYPE_GET_WS:
                        // A null address is treated as the machine being taken: the mask goes away
                        // and the start button turns to the disabled "one ahead" label.
                        mWebSocketUrl = ParseJson.webSocketUrl(result);
                        log.d("REQ_TYPE_GET_WS = " + result);
                        log.e("------ wsUrl = " + mWebSocketUrl);
                        if (mWebSocketUrl == null) {
                            m_llWaitMask.setVisibility(View.GONE);
                            mIsOnMachine = false;
                            setStartBtn("前面还有1人", false);
                        } else {
                            connectWebSocket(mWebSocketUrl);
                        }
                        break;
                    case HttpReq.REQ_TYPE_GET_ROOM_INFO:
                        log.d("REQ_TYPE_GET_ROOM_INFO = " + result);
                        // The session error code forces a relogin only when the user is not
                        // mid-round; the polling timer stops first so the next tick does not raise
                        // the dialog again. Any other reply redraws the queue and player state.
                        String error = ParseJson.roomInfo(result, mRoomInfo);
                        if ("ERR_SESSION_000001".equals(error) && !mIsOnMachine) {
                            mUpdateTimer.cancel();
                            showReloginDialog();
                        } else {
                            setRoomView();
                        }
                        break;
                    case HttpReq.REQ_TYPE_SEND_CHAT_MESSAGE:
                        // A sent chat is followed by an immediate chat fetch so the line shows
                        // without waiting for the next poll.
                        log.d("REQ_TYPE_SEND_CHAT_MESSAGE = " + result);
                        getChatInfo();
                        break;
                    case HttpReq.REQ_TYPE_GET_CHAT_INFO:
                        log.d("REQ_TYPE_GET_CHAT_INFO = " + result);
                        log.d("......getCurrentFocus = " + getCurrentFocus());
                        List<ChatInfo> chatList = new ArrayList<>();
                        // Finds how many lines at the end of the server window are new. mChatList
                        // is cut from the front to the window size; then for diff 1, 2, ... the
                        // lines appended last pass are dropped, the last diff server lines
                        // appended and the front trimmed until both match. Shown [A,B,C], server
                        // [B,C,D]: diff 1 gives [B,C,D], so only D is new. Empty list, server
                        // [X,Y]: diff 1 gives [Y], diff 2 gives [X,Y]. At diff equal to the window
                        // size the copy is exact, so the loop stops there; an empty window matches
                        // at once.
                        ParseJson.parseChatInfo(result, chatList, mUserInfo.getName());
                        if (chatList != null) {
                            while (mChatList.size() > chatList.size()) {
                                mChatList.remove(0);
                            }
                            int diff = 0;
                            while (!compareChatList(mChatList, chatList)) {
                                log.d("!mChatList.equals(chatList) diff = " + diff);
                                for (int tmpDiff = diff; tmpDiff > 0; tmpDiff--) {
                                    log.d("mChatList.remove tmpDiff = " + tmpDiff);
                                    mChatList.remove(mChatList.size() - 1);
                                }
                                diff += 1;
                                for (int tmpDiff = diff; tmpDiff > 0; tmpDiff--) {
                                    log.d("mChatList.add tmpDiff = " + tmpDiff);
                                    mChatList.add(chatList.get(chatList.size() - tmpDiff));
                                }
                                while (mChatList.size() > chatList.size()) {
                                    mChatList.remove(0);
                                }
                            }
                            log.d("mChatList == chatList diff = " + diff);
                            // Only the last diff server lines reach the chat view, in server
                            // order.
                            if (diff > 0) {
                                for (int i = chatList.size() - diff; i < chatList.size(); i++) {
                                    addChatMessage(chatList.get(i).getSender(), chatList.get(i).getContent());
                                }
                            }
                        }
                        break;
                }
            } else if (msg.what == PLAY_DIALOG) {
                // Four SDK_TYPE values open the separate pay activity; any other value shows the
                // in-screen PayDialog, which onCreate creates only when a session exists.
                if (TextUtils.equals(sdkType, "咪咕") || TextUtils.equals(sdkType, "海信") || TextUtils.equals(sdkType, "阿里") || TextUtils.equals(sdkType, "康佳")) {
                    Intent intent = new Intent(LiveRoomActivity.this, MiguPayActivity.class);
                    startActivity(intent);
                } else {
                    payDialog.showDialog();
                }
            }
        }
    };

    /**
     * Blocking prompt for an expired or missing session. It cannot be cancelled, and confirming
     * replaces mUserInfo with a fresh UserInfo before opening the login screen; this screen itself
     * stays open.
     */
    protected void showReloginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("登录信息过期，请重新登录");
        builder.setTitle("提示");
        builder.setCancelable(false);
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mUserInfo = new UserInfo();
                        Intent intent = new Intent(LiveRoomActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Two lists match when their sizes match and the senders and contents of all entries,
     * concatenated in order, give equal strings; two empty lists match.
     */
    private boolean compareChatList(List<ChatInfo> list1, List<ChatInfo> list2) {
        String text1 = "";
        String text2 = "";
        boolean same;
        if (list1.size() != list2.size()) {
            same = false;
        } else {
            for (int i = 0; i < list1.size(); i++) {
                text1 += list1.get(i).getSender();
                text1 += list1.get(i).getContent();
                text2 += list2.get(i).getSender();
                text2 += list2.get(i).getContent();
            }
            same = text1.equals(text2);
        }
        return same;
    }

    /**
     * Redraws the queue strip and current-player header from mRoomInfo and sets the start button
     * from who is playing. It runs once in onCreate with the room passed in, then after every
     * Room.info poll.
     */
    private void setRoomView() {
        String account = mUserInfo.getAccount();
        String curPlayerAccount = mRoomInfo.getCurPlayer().getAccount();
        log.d("setRoomView =" + mRoomInfo.getCurPlayer().getName()
                + ",mWebSocketUrl = " + mWebSocketUrl);
        log.d("setRoomView =" + curPlayerAccount + ",current = " + mCurPlayerAccount);

        // Queue size from the server. If fewer than three avatars were listed and the user is not
        // among them, the user's own avatar is appended and counted, and the shown count never
        // drops below 1. Example: count 2, players a and b, user c gives avatars a, b, c and the
        // label 3人.
        int pCount = Func.integerValue(mRoomInfo.getPlayerCount());
        int i = 0;

        boolean isHasSelf = false;

        String showUsers = "";
        // i stops at the number of avatars shown, at most three; the own-avatar check after the
        // loops relies on it.
        for (; i < mRoomInfo.getPlayerList().size() && i < 3; i++) {
            String userAccount = mRoomInfo.getPlayerList().get(i).getAccount();
            showUsers += "," + userAccount;
            if (account != null && account.equals(userAccount)) {
                isHasSelf = true;
            }
        }

        if (mCurrentShowUsers == null || !mCurrentShowUsers.equals(showUsers)) {
            mCurrentShowUsers = showUsers;
            m_llUserContainer.removeAllViews();
            for (i = 0; i < mRoomInfo.getPlayerList().size() && i < 3; i++) {
                addQueueUser(mRoomInfo.getPlayerList().get(i));
            }
            if (i < 3 && !isHasSelf) {// + 自已的头像
                RoomInfo.Player self = new RoomInfo.Player();
                self.setPic(mUserInfo.getPic());
                addQueueUser(self);
            }
        }
        if (i < 3 && !isHasSelf) {
            pCount++;
        }
        if (pCount == 0) {
            pCount++;
        }
        log.d("pCount = " + pCount);
        m_tvQueueCount.setText(pCount + "人");

        // A named current player means the machine is busy. The header reloads only when that
        // account changed since the last poll. If the player is someone else and the button still
        // shows the start label, it turns to the disabled "one ahead" label; when the player is
        // the user, the button is left as it is.
        if (mRoomInfo.getCurPlayer().getName() != null) {
            log.e("setRoomView true ");
            if (curPlayerAccount == null || !curPlayerAccount.equals(mCurPlayerAccount)) {
                m_rlPlayerInfo.setVisibility(View.VISIBLE);
                m_tvPlayer.setText(mRoomInfo.getCurPlayer().getName());
                Picasso.with(this).load(mRoomInfo.getCurPlayer().getPic())
                        .resize(D.getDp(32), D.getDp(32))
                        .transform(new CircleTransform())
                        .error(R.mipmap.ic_launcher).into(m_imPlayerHead);
            }

            if (account == null || !account.equals(curPlayerAccount)) {
                mCurPlayerAccount = curPlayerAccount;
                if (m_tvStart.getText().toString().equals("开始抓娃娃")) {
                    setStartBtn("前面还有1人", false);
                }
            }

        } else {
            log.d("setRoomView false ");
            // No current player: the header hides, the start label returns, and mCurPlayerAccount
            // resets so the next player reloads the header.
            if (mRoomInfo.getCurPlayer().getName() == null || (account != null && account.equals(curPlayerAccount))) {
                m_rlPlayerInfo.setVisibility(View.GONE);
                setStartBtn("开始抓娃娃", true);
            }
            mCurPlayerAccount = "";
        }
    }

    /**
     * Order matters: mRoomInfo comes from the "room_info" extra and must be set before initViews
     * and setRoomView read it. With no session the relogin prompt shows and the rest of setup,
     * including payDialog, the animations and the QR request, is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate");
        mInstance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_live_room_landscape);

        // Landscape only, with translucent status and navigation bars from KitKat on; below KitKat
        // the bar_layout spacer is hidden instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        Func.hideNavigationBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.bar_layout).setVisibility(View.GONE);
        }
        mRoomInfo = (RoomInfo) getIntent().getSerializableExtra("room_info");
        mPrice = Func.integerValue(mRoomInfo.getPrice());
        initViews();
        setRoomView();

        if (mUserInfo.getSession() == null) {
            showReloginDialog();
        } else {
            // Balance is gold plus gifted gold; for example 10 + 5 against a price of 20 leaves
            // -5, so mIsNoMoney starts true.
            if ((mUserInfo.getGold() + mUserInfo.getGoldGiving()) - mPrice >= 0) {
                mIsNoMoney = false;
            } else {
                mIsNoMoney = true;
            }

            isOpenSound = CacheConfig.getSound();
            if (CacheConfig.getBg_Mic()) {
                // The music service is bound only when the cached setting asks for it; isBind
                // records whether the bind call succeeded.
                bindService();
            }

            payDialog = new PayDialog(this);
            initAnimation();
            // MainActivity's shared mShowType moves from 1 to 2 when a room opens; any other value
            // is left as it is.
            if (MainActivity.mShowType == 1) {
                MainActivity.mShowType = 2;
            }
            getQRCode();
        }
    }


    //娃娃喜报
    public void noticeCatchInfo(CatchInfo info) {
        // Two-line ticker of catches. The first line fills first; after that each new catch goes
        // to the second line, and when the second line was already filled the previous newest
        // entry moves up to the first line. mLastStyle and mLastHeadUrl keep that newest entry for
        // the next call.
        ImageView im_icon1 = (ImageView) findViewById(R.id.im_icon1);
        TextView tv_text1 = (TextView) findViewById(R.id.tv_text1);

        ImageView im_icon2 = (ImageView) findViewById(R.id.im_icon2);
        TextView tv_text2 = (TextView) findViewById(R.id.tv_text2);
        String content = "恭喜" + info.getName() + "抓获" + info.getToyName();
        // The highlight starts after the two-character greeting and covers the winner's name, for
        // instance a 3-character name colours characters 2 to 5; an empty name gives an empty
        // span.
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        // 设置字体颜色
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow_word3)), 2, TextUtils.isEmpty(info.getName()) ? 2 : info.getName().length() + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        if (TextUtils.isEmpty(tv_text1.getText().toString())) {
            tv_text1.setText(style);
            Picasso.with(LiveRoomActivity.this).load(info.getHeadUrl())
                    .transform(new CircleTransform()).resize(D.getDp(25), D.getDp(25))
                    .error(R.mipmap.ic_launcher)
                    .into(im_icon1);
        } else {
            if (!TextUtils.isEmpty(tv_text2.getText().toString())) {
                tv_text1.setText(mLastStyle);
                Picasso.with(LiveRoomActivity.this).load(mLastHeadUrl)
                        .transform(new CircleTransform()).resize(D.getDp(25), D.getDp(25))
                        .error(R.mipmap.ic_launcher)
                        .into(im_icon1);
            }
            tv_text2.setText(style);
            Picasso.with(LiveRoomActivity.this).load(info.getHeadUrl())
                    .transform(new CircleTransform()).resize(D.getDp(25), D.getDp(25))
                    .error(R.mipmap.ic_launcher)
                    .into(im_icon2);
        }
        mLastStyle = style;
        mLastHeadUrl = info.getHeadUrl();
    }

    /**
     * Newest ticker text, reused by noticeCatchInfo when it shifts lines.
     */
    private SpannableStringBuilder mLastStyle;

    /**
     * isBind takes bindService's return value; conn also updates it when the service connects or
     * disconnects.
     */
    private void bindService() {
        Intent intent = new Intent(this, MusicService.class);
        isBind = bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Looks up and styles every view, sizes parts from the screen height, builds the chat picker
     * and attaches the video listener. The start button starts grey and unfocusable because
     * m_isStartBtnEnable is still false; setStartBtn turns it on later.
     */
    @SuppressLint("WrongViewCast")
    private void initViews() {
        sdkType = Utility.getMetaValue(this, "SDK_TYPE");
        mRecordAdapter = new RoomRecordAdapter(this, mRecordList);
        m_btnSwapView = (ImageView) findViewById(R.id.btn_swap);
        m_btnSwapView.setOnClickListener(this);
        m_btnSwapView.setVisibility(View.GONE);

        m_rlControlPanel = (RelativeLayout) findViewById(R.id.rl_controller);
        m_rlControlPanel.setVisibility(View.GONE);

        m_tvLeftTime = (StrokeTextView) findViewById(R.id.tv_left_time);
        m_tvLeftTime.init(R.color.black, 6);
        m_tvLeftTime.setVisibility(View.GONE);
        mProgressBarTime = (RoundProgressBar) findViewById(R.id.pb_catch);

        m_tvStart = (TextView) findViewById(R.id.tv_coin);
        m_tvStart.getPaint().setFakeBoldText(true);
        setFocusChangeStyle(m_tvStart, 44, R.color.yellow_btn2, 3, R.color.white_translate, R.color.yellow_bk2);
        if (!m_isStartBtnEnable) {
            m_tvStart.setTextColor(getResources().getColor(R.color.gray_word2));
            m_tvStart.setFocusable(false);
            m_tvStart.setBackgroundDrawable(new BackgroundShape(this, 44, R.color.gray_back, 3, R.color.white_translate));
        }
        m_tvStart.setOnClickListener(this);
        m_tvStart.requestFocus();

        m_llPay = (LinearLayout) findViewById(R.id.ll_pay);
        // The pay button's top margin scales with screen height from a 1080-pixel design, for
        // instance 1080 gives 425 px and 720 gives 283 px; the QR image below uses 567/1080 the
        // same way.
        int screenHeight = P.getHeight(this);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(D.getDp(80), D.getDp(25));
        rParams.setMargins(0, screenHeight * 425 / 1080, 0, 0);
        rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        m_llPay.setGravity(Gravity.CENTER);
        m_llPay.setLayoutParams(rParams);
        m_llPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through mHandler so a pay-button press and a start press with too little
                // money share the PLAY_DIALOG path.
                mHandler.sendEmptyMessage(PLAY_DIALOG);
            }
        });
        setFocusChangeStyle(m_llPay, 5, R.color.red_back, 2, R.color.color_translate, 0);

        m_imCode = (ImageView) findViewById(R.id.im_code);
        RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(P.toPix2(304), P.toPix2(304));
        int margin = screenHeight * 567 / 1080;
        rParams1.setMargins(0, margin, 0, 0);
        rParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        m_imCode.setLayoutParams(rParams1);

        imCodeBg = findViewById(R.id.tv_title_code);

        m_tvChat = (TextView) findViewById(R.id.tv_chat);
        setFocusChangeStyle(m_tvChat, 8, R.color.white, 3, R.color.color_translate, 0);
        m_tvChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the quick-phrase picker; opening it moves focus to its fourth phrase.
                if (m_llChatList.isShown()) {
                    m_llChatList.setVisibility(View.GONE);
                } else {
                    m_llChatList.setVisibility(View.VISIBLE);
                    m_llChatList.getChildAt(3).requestFocus();
                }
            }
        });

        iv_catch = (ImageView) findViewById(R.id.im_catch);
        catch_bg = (TextView) findViewById(R.id.catch_bg_selection);
        iv_catch.setOnClickListener(this);
        // Each control button hides its selection highlight when it loses focus.
        iv_catch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    catch_bg.setVisibility(View.GONE);
                }
            }
        });
        m_llSameSwitch = (LinearLayout) findViewById(R.id.ll_same_style);
        m_llSameSwitch.setOnClickListener(this);

        btn_up = (ImageView) findViewById(R.id.btn_up);
        up_bg = (TextView) findViewById(R.id.up_bg_selection);
        btn_up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    up_bg.setVisibility(View.GONE);
                }
            }
        });

        btn_down = (ImageView) findViewById(R.id.btn_down);
        down_bg = (TextView) findViewById(R.id.down_bg_selection);
        btn_down.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    down_bg.setVisibility(View.GONE);
                }
            }
        });
        btn_left = (ImageView) findViewById(R.id.btn_left);
        left_bg = (TextView) findViewById(R.id.left_bg_selection);
        btn_left.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    left_bg.setVisibility(View.GONE);
                }
            }
        });
        btn_right = (ImageView) findViewById(R.id.btn_right);
        right_bg = (TextView) findViewById(R.id.right_bg_selection);
        btn_right.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    right_bg.setVisibility(View.GONE);
                }
            }
        });
        m_llSameRoomContainer = (LinearLayout) findViewById(R.id.ll_room_container);
        m_llUserContainer = (LinearLayout) findViewById(R.id.ll_top_container);

        m_rlPlayerInfo = (RelativeLayout) findViewById(R.id.rl_player_info);
        m_rlPlayerInfo.setVisibility(View.GONE);

        mSameRoomPanel = (RelativeLayout) findViewById(R.id.rl_same_list);

        m_llStyleSwitch = (LinearLayout) findViewById(R.id.ll_style_switch);
        m_llStyleSwitch.setAlpha(0.7f);
        m_imStyleSwitch = (ImageView) findViewById(R.id.im_style_switch);
        m_tvStyleSwitch = (TextView) findViewById(R.id.tv_style_switch);

        m_rlStartControl = (RelativeLayout) findViewById(R.id.rl_start_control);

        m_llRecord = (LinearLayout) findViewById(R.id.ll_record);
        m_llRecord.setVisibility(View.GONE);

        m_llDollDetail = (LinearLayout) findViewById(R.id.ll_doll_detail);
        m_llDollDetail.setVisibility(View.GONE);

        m_llWaitMask = (LinearLayout) findViewById(R.id.ll_wait_mask);
        m_llWaitMask.setVisibility(View.GONE);
        // The empty listener makes the mask consume clicks, so nothing underneath reacts while a
        // join is pending.
        m_llWaitMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        TextView tvPrice = (TextView) findViewById(R.id.tv_price);
        // A price of zero or less leaves the amount blank in the label.
        if (mPrice > 0) {
            tvPrice.setText("本次：" + mPrice + "币");
        } else {
            tvPrice.setText("本次： 币");
        }
        m_tvBalance = (TextView) findViewById(R.id.tv_balance);

        m_rlWaitingVideo = (RelativeLayout) findViewById(R.id.rl_waiting);

        m_tvDelay = (TextView) findViewById(R.id.tv_delay);
        m_tvDelay.setVisibility(View.GONE);

        m_tvQueueCount = (TextView) findViewById(R.id.tv_queue_count);

        m_lvRecord = (ListView) findViewById(R.id.lv_record);
        m_lvRecord.setAdapter(mRecordAdapter);

        m_tvPlayer = (TextView) findViewById(R.id.tv_name);
        m_tvIdleNum = (TextView) findViewById(R.id.tv_idle_num);
        m_tvSameNum = (TextView) findViewById(R.id.tv_same_num);

        m_vBottom = findViewById(R.id.v_bottom);
        m_scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        m_scrollView.setFocusable(false);
        // Returning mIsDisableScroll consumes touches and blocks scrolling while it is true.
        m_scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsDisableScroll;
            }
        });
        m_imPlayerHead = (ImageView) findViewById(R.id.im_head);

        // sound effect
        mSoundEffect = new SoundEffectControl(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_video);

        m_tvNotice = (TextView) findViewById(R.id.tv_notice);
        m_tvNotice.setVisibility(View.GONE);

        m_tvAutoStart = (TextView) findViewById(R.id.tv_auto_start);

        m_rlResultDialog = (RelativeLayout) findViewById(R.id.rl_dialog_bk);
        // Backdrop alpha 150 of 255 dims the game behind the result card; the empty click listener
        // stops clicks from passing through.
        m_rlResultDialog.getBackground().setAlpha(150);
        m_rlResultDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        m_llAutoStart = (LinearLayout) findViewById(R.id.ll_auto_start);

        m_llChatContain = (LinearLayout) findViewById(R.id.ll_chat_contain);
        m_llChatList = (LinearLayout) findViewById(R.id.ll_chat_list);
        // One focusable TextView per quick phrase; a click sends the phrase, closes the picker and
        // returns focus to the chat button.
        for (int i = 0; i < mChatMsg.length; i++) {
            final TextView textView = new TextView(this);
            textView.setText(mChatMsg[i]);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendChatMessage(textView.getText().toString());
                    m_llChatList.setVisibility(View.GONE);
                    m_tvChat.requestFocus();
                }
            });
            textView.setOnFocusChangeListener(new MyFocusChange(textView, R.drawable.shape_round_yellow_stroke_select));
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lParams.setMargins(D.getDp(15), D.getDp(5), D.getDp(15), D.getDp(5));
            textView.setLayoutParams(lParams);
            textView.setGravity(Gravity.CENTER);
            textView.setFocusable(true);
            m_llChatList.addView(textView);
        }

        RelativeLayout rl_play = (RelativeLayout) findViewById(R.id.rl_play);

        log.d("height = " + P.getHeight());
        // The play area is 3:4 width to height, for instance 810 px wide on a 1080 px tall screen.
        int width = P.getHeight() * 480 / 640;
        RelativeLayout.LayoutParams rParams2 = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        rParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl_play.setLayoutParams(rParams2);

        m_rlWaitingVideo.setVisibility(View.VISIBLE);
        mWwjVideoView = (WwjVideoView) findViewById(R.id.ww_video_container);
        mWwjVideoView.setVideoListener(new WwjVideoListener() {
            @Override
            public void onShowLoading() {
                log.d("onShowLoading()");
            }

            @Override
            public void onHideLoading() {
                log.d("onHideLoading()");
            }

            // First frame arrived: the waiting overlay hides and setStartBtn may now enable. It
            // passes an empty label so the current text stays, and only when the start label is up
            // and a socket address is known, or when money is short so a press can open payment.
            @Override
            public void onVideoSuccess() {
                log.d("onVideoSuccess()");
                m_rlWaitingVideo.setVisibility(View.GONE);
                m_isVideoOn = true;
                if ((m_tvStart.getText().toString().equals("开始抓娃娃") && mWebSocketUrl != null) || mIsNoMoney) {
                    log.d(" setStartBtn true");
                    setStartBtn("", true);
                }
            }

            // A failure only toasts and marks video off, so later setStartBtn calls keep the
            // button disabled.
            @Override
            public void onVideoFailed() {
                log.d("onVideoFailed()");
                Toast.makeText(LiveRoomActivity.this, "直播失败", Toast.LENGTH_LONG).show();
                m_isVideoOn = false;
            }
        });

    }

    /**
     * Gives a view a rounded background whose stroke switches colour on focus; a strokeSelectRes
     * of 0 falls back to the yellow stroke.
     */
    private void setFocusChangeStyle(View view, int radius, int fillColor, int strokeWidth, int strokeColor, int strokeSelectRes) {
        BackgroundShape unselect = new BackgroundShape(this, radius, fillColor, strokeWidth, strokeColor);
        int selectColor = strokeSelectRes == 0 ? R.color.yellow_word3 : strokeSelectRes;
        BackgroundShape select = new BackgroundShape(this, radius, fillColor, strokeWidth, selectColor);
        view.setBackgroundDrawable(unselect);
        view.setOnFocusChangeListener(new MyFocusChange(view, unselect, select));
    }

    /**
     * Asks the video view for the H.264 stream by appending the stream parameter to the room's
     * URL; a null URL or view does nothing. onResume calls it and onPause disconnects.
     */
    private void showVideo(String videoUrl) {
        if (mWwjVideoView != null && videoUrl != null) {
            log.d("showVideo = " + videoUrl + "&stream=h264");
            mWwjVideoView.connectVideo(videoUrl + "&stream=h264");
        }
    }

    /**
     * Adds one chat line as name, full-width colon and content, with the name and colon coloured:
     * a 3-character name colours characters 0 to 4. The oldest line is removed first once the
     * panel has more than 12, so it holds at most 13.
     */
    private void addChatMessage(String name, String content) {
        String text = name + "：" + content;
        if (m_llChatContain.getChildCount() > 12) {
            m_llChatContain.removeViewAt(0);
        }
        TextView tt = new TextView(this);
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_word)), 0, name.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tt.setText(style);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        tt.getPaint().setFakeBoldText(true);
        tt.setTextColor(getResources().getColor(R.color.white));
        tt.setPadding(D.getDp(6), 0, D.getDp(6), 0);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, D.getDp(32));
        lParams.setMargins(0, D.getDp(6), 0, 0);
        m_llChatContain.addView(tt, lParams);
    }

    /**
     * Sets the start button's label and state; an empty text keeps the current label. The button
     * is forced off while video is down or while the label contains 前面 (someone ahead), and
     * m_isStartBtnEnable records the final choice that startGame checks.
     */
    private void setStartBtn(String text, boolean isEnable) {
        if (!Func.isEmpty(text)) {
            m_tvStart.setText(text);
        }
        if (!m_isVideoOn) {
            log.d("setStartBtn", " isEnable = false");
            isEnable = false;
        }

        if (isEnable && m_tvStart.getText().toString().contains("前面")) {
            isEnable = false;
        }
        m_isStartBtnEnable = isEnable;

        if (isEnable) {
            // Restyling happens only on the off-to-on change, detected through focusability. Focus
            // is not taken while the result card is up, and is grabbed only when nothing has focus
            // or the chat picker is closed.
            if (!m_tvStart.isFocusable()) {
                m_tvStart.setTextColor(getResources().getColor(R.color.yellow_word));
                if (!isResultDialogShow) {
                    m_tvStart.setFocusable(true);
                    if (getCurrentFocus() == null || !m_llChatList.isShown()) {
                        m_tvStart.requestFocus();
                    }
                }
                m_tvStart.setBackgroundDrawable(new BackgroundShape(this, 44, R.color.yellow_btn2, 3, R.color.white_translate));
            }
        } else {
            m_tvStart.setTextColor(getResources().getColor(R.color.gray_word2));
            m_tvStart.setFocusable(false);
            m_tvStart.setBackgroundDrawable(new BackgroundShape(this, 44, R.color.gray_back, 3, R.color.white_translate));
        }
    }

    /**
     * Asks the server to join the room; the reply comes back as REQ_TYPE_GET_WS and leads to
     * connectWebSocket. Without a platform room id there is nothing to join, so the wait mask is
     * dropped.
     */
    private void GetGameOperation() {
        log.e("getWebSocket roomid = " + mRoomInfo.getPlatRoomId());
        if (!Func.isEmpty(mRoomInfo.getPlatRoomId())) {
            Map<String, String> params = new HashMap<>();
            params.put("roomId", mRoomInfo.getPlatRoomId());
            params.put("action", "Room.join");
            HttpReq.httpReqPost(mHandler, HttpReq.REQ_TYPE_GET_WS, params);
        } else {
            m_llWaitMask.setVisibility(View.GONE);
        }
    }

    /**
     * Reports a player step, one of the MANUAL_TYPE codes, to the server; mHandler has no case for
     * this reply type.
     */
    private void updateOperation(int iType) {
        log.e("updateOperation = " + iType);
        Map<String, String> params = new HashMap<>();
        params.put("action", "Room.playerManual");
        params.put("roomId", mRoomInfo.getPlatRoomId());
        params.put("type", String.valueOf(iType));
        HttpReq.httpReqPost(mHandler, HttpReq.REQ_TYPE_USER_OPERATION, params);
    }

    /**
     * Requests rooms with the same toy; mHandler redraws the same-style strip from the reply.
     */
    private void getSameList() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "Room.sameList");
        params.put("roomId", mRoomInfo.getPlatRoomId());
        HttpReq.httpReqPost(mHandler, HttpReq.REQ_TYPE_GET_SAME_LIST, params);
    }

    /**
     * Fetches recent catch records by GET; the reply fills mRecordList through ParseJson and
     * resizes the record list.
     */
    private void getRecordList() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "Room.roomRecords"); //标识
        map.put("roomId", mRoomInfo.getPlatRoomId());
        HttpReq.httpReqGet(mHandler, HttpReq.REQ_TYPE_GET_RECORD_LIST, map);
    }

    /**
     * Room state poll, sent every 5 seconds by UpdateTimerTask; the reply updates mRoomInfo and
     * calls setRoomView.
     */
    private void getRoomInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "Room.info");
        params.put("roomId", mRoomInfo.getPlatRoomId());
        HttpReq.httpReqPost(mHandler, HttpReq.REQ_TYPE_GET_ROOM_INFO, params);
    }

    /**
     * Wall-clock time in milliseconds of the last chat attempt, accepted or refused, and below it
     * of the last "too fast" toast.
     */
    private long mLastSendTime;
    private long mToastTime = 0;

    /**
     * Sends a chat line at most once per 5 seconds. A refused attempt also resets mLastSendTime,
     * so repeated tries extend the wait: sent at 0 s, refused at 3 s, and a try at 7 s is still
     * refused because only 4 s passed. The toast shows at most once per 5 s. Returns false only
     * when throttled; empty content sends nothing and returns true.
     */
    private boolean sendChatMessage(String content) {
        boolean sent = true;
        if (!Func.isEmpty(content)) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - mLastSendTime) < 5 * 1000) {
                if ((currentTime - mToastTime) > 5 * 1000) {
                    mToastTime = currentTime;
                    Toast.makeText(this, "您说话太快", Toast.LENGTH_SHORT).show();
                }
                mLastSendTime = currentTime;
                sent = false;
            } else {
                mLastSendTime = currentTime;
                Map<String, String> params = new HashMap<>();
                params.put("action", "Room.chat");
                params.put("roomId", mRoomInfo.getPlatRoomId());
                try {
                    // The content is URL-decoded before it goes into the params; if UTF-8 were
                    // unsupported the key would be left out.
                    params.put("content", URLDecoder.decode(content, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                HttpReq.httpReqGet(mHandler, HttpReq.REQ_TYPE_SEND_CHAT_MESSAGE, params);
            }
        }
        return sent;
    }

    /**
     * Fetches the room's recent chat window; mHandler merges it with the lines already shown.
     */
    private void getChatInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "Room.getChatMessage");
        params.put("roomId", mRoomInfo.getPlatRoomId());
        HttpReq.httpReqPost(mHandler, HttpReq.REQ_TYPE_GET_CHAT_INFO, params);
    }

    /**
     * Switches to the steering layout for a live round: the same-style panel closes, idle panels
     * hide, focus moves to the up button, and pay, chat and start lose focusability so the D-pad
     * stays on the controls.
     */
    private void startOperation() {
        if (m_isShowSameStyle) {
            m_isShowSameStyle = false;
            m_imStyleSwitch.setImageResource(R.mipmap.same_refresh);
            m_tvStyleSwitch.setText("更多同款机器");
            mSameRoomPanel.setVisibility(View.GONE);
        }
        m_llSameSwitch.setVisibility(View.GONE);
        m_llStyleSwitch.setVisibility(View.GONE);
        m_rlStartControl.setVisibility(View.GONE);
        m_rlControlPanel.setVisibility(View.VISIBLE);
        btn_up.requestFocus();
        m_llRecord.setVisibility(View.GONE);
        m_llDollDetail.setVisibility(View.GONE);
        m_tvLeftTime.setVisibility(View.VISIBLE);
        m_vBottom.setVisibility(View.GONE);
        m_llPay.setFocusable(false);
        m_tvChat.setFocusable(false);
        m_tvStart.setFocusable(false);
        m_llChatList.setVisibility(View.GONE);
    }

    /**
     * Restores the idle layout after a result and stops the countdown. The records panel comes
     * back only when there are records.
     */
    private void endOperation() {
        // Cancelling mCountDownTimer is final; onOpen builds a new Timer for the next round.
        log.d("endOperation");
        mCountDownTimer.cancel();
        m_llSameSwitch.setVisibility(View.VISIBLE);
        m_llStyleSwitch.setVisibility(View.VISIBLE);
        m_rlStartControl.setVisibility(View.VISIBLE);
        m_rlControlPanel.setVisibility(View.GONE);
        m_tvLeftTime.setVisibility(View.GONE);
        if (mRecordList.size() > 0) {
            m_llRecord.setVisibility(View.VISIBLE);
            m_vBottom.setVisibility(View.VISIBLE);
        }
        // Scrolls back to the top so the start button and status are in view again.
        m_scrollView.smoothScrollTo(0, 0);
        m_tvNotice.setVisibility(View.GONE);
    }

    /**
     * Appends one 35dp round avatar with an 8dp left gap to the queue strip; a failed load shows
     * the launcher icon.
     */
    private void addQueueUser(RoomInfo.Player info) {
        FilletImageView imageView = new FilletImageView(this);
        Picasso.with(LiveRoomActivity.this).load(info.getPic())
                .resize(D.getDp(35), D.getDp(35))
                .transform(new CircleTransform())
                .error(R.mipmap.ic_launcher)
                .into(imageView);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(D.getDp(35), LinearLayout.LayoutParams.MATCH_PARENT);
        lParams.setMargins(D.getDp(8), 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(lParams);
        imageView.mRoundRadius = D.getDp(50);
        m_llUserContainer.addView(imageView);
    }

    private ImageView iv_catch;
    private TextView catch_bg;
    private TextView up_bg;
    private TextView down_bg;
    private TextView left_bg;
    private TextView right_bg;


    /**
     * Rebuilds the same-style strip. The current room is removed from the list first, and the loop
     * breaks right after the removal, so only the first match is dropped and iteration does not
     * continue over the changed list. mSameIdleNum is reset here and counted by addSameStyleRoom.
     */
    private void initSameRoomList(List<RoomInfo> list) {
        m_llSameRoomContainer.removeAllViews();
        mSameIdleNum = 0;
        for (RoomInfo info : list) {
            if (info.getPlatRoomId().equals(mRoomInfo.getPlatRoomId())) {
                list.remove(info);
                break;
            }
        }
        for (final RoomInfo info : list) {
            addSameStyleRoom(info);
        }
    }

    /**
     * Inflates one room tile: the status 空闲中 (idle) shows the idle flag and adds to mSameIdleNum,
     * and any other status shows as in game. Clicking finishes this screen and opens a new room
     * screen with that room as its "room_info" extra.
     */
    private void addSameStyleRoom(final RoomInfo info) {
        View item_view = LayoutInflater.from(this).inflate(R.layout.item_room_same_style, null);
        TextView tv_flag = (TextView) item_view.findViewById(R.id.tv_flag);
        ImageView im_flag = (ImageView) item_view.findViewById(R.id.im_flag);
        ImageView im_icon = (ImageView) item_view.findViewById(R.id.im_icon);
        switch (info.getStatus()) {
            case "空闲中":
                tv_flag.setText("空闲中");
                im_flag.setImageResource(R.mipmap.idle);
                mSameIdleNum++;
                break;
            default:
                tv_flag.setText("游戏中");
                im_flag.setImageResource(R.mipmap.normal);
                break;
        }
        Picasso.with(LiveRoomActivity.this).load(info.getPlaToy().getUrl())
                .resize(D.getDp(72), D.getDp(72))
                .into(im_icon);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(D.getDp(11), 0, 0, 0);
        item_view.setLayoutParams(lParams);
        item_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(LiveRoomActivity.this, LiveRoomActivity.class);
                intent.putExtra("room_info", info);
                startActivity(intent);
            }
        });
        m_llSameRoomContainer.addView(item_view);
    }

    /**
     * Countdown pulse scales 2.2x to 1.4x over 1 s, repeated 10 times, so it runs 11 s and
     * rewrites the seconds at each start and repeat, since CountDownTimerTask stops writing them
     * at 10. The auto-start pulse runs 6 times the same way and shows autoStartCount.
     */
    public void initAnimation() {
        mLTAnimation = new ScaleAnimation(2.2f, 1.4f, 2.2f, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mLTAnimation.setDuration(1000);//设置动画持续时间
        mLTAnimation.setRepeatCount(10);//设置重复次数
        mLTAnimation.setFillAfter(true);
        mLTAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                m_tvLeftTime.setText(mLeftTime + "\"");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                m_tvLeftTime.setText(mLeftTime + "\"");
            }
        });

        mAutoStartAnimation = new ScaleAnimation(1.5f, 1.1f, 1.5f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAutoStartAnimation.setDuration(1000);
        mAutoStartAnimation.setRepeatCount(5);//设置重复次数
        mAutoStartAnimation.setFillAfter(true);
        mAutoStartAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                m_tvAutoStart.setText(autoStartCount + "");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                m_tvAutoStart.setText(autoStartCount + "");
            }
        });
    }

    /**
     * Leaving the screen stops polling, the video, the auto-start countdown and the balance
     * refresh. The quit notice goes out only when no round runs, so a round in progress keeps its
     * socket and countdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        log.d("onPause()");
        mIsPause = true;
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
        if (!mIsOnMachine) {
            updateOperation(MANUAL_TYPE_QUIT);
        }
        if (mWwjVideoView != null) {
            mWwjVideoView.disconnectVideo();
        }
        mAutoConnTimer.cancel();
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }

        m_llAutoStart.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts what onPause stopped: the video, the enter notice when not in a round, a room and
     * chat poll every 5 s after 2 s, records when no round runs, and a balance refresh every 0.5
     * s. New Timers are made because cancelled ones cannot be reused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsPause = false;
        btnClickCount = 0;
        showVideo(mRoomInfo.getVideoUrl());
        if (!mIsOnMachine) {
            updateOperation(MANUAL_TYPE_ENTER);
        }
        log.d("onResume() balance = " + (mUserInfo.getGold() + mUserInfo.getGoldGiving()));
        mUpdateTimer = new Timer(true);
        mUpdateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 2000, 5000);

        m_tvBalance.setText("余额：" + (mUserInfo.getGold() + mUserInfo.getGoldGiving()) + "币");
        m_scrollView.smoothScrollTo(0, 0);

        if (mLeftTime == 0) {
            getRecordList();
        }

        // refreshCount is reset so the balance refresh runs its full six ticks again.
        refreshCount = 0;
        mRefreshTimer = new Timer(true);
        mRefreshTimer.scheduleAtFixedRate(new RefreshTimerTask(), 500, 500);

        // Rebinding covers onStop having unbound the service.
        if (CacheConfig.getBg_Mic() && !isBind) {
            bindService();
        }
        // An empty label keeps the text; the button stays off until video is on.
        setStartBtn("", true);
    }

    /**
     * Tears down the socket, pay dialog, avatars, service binding, timers and sound effects. The
     * pay dialog is checked because it exists only when onCreate found a session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        // A room opened from this one has already set itself.
        if (mInstance == this) {
            mInstance = null;
        }
        if (mWebSocket != null) {
            mWebSocket.close();
        }
        if (payDialog != null) {
            payDialog.destroy();
        }
        if (m_llUserContainer != null) {
            m_llUserContainer.removeAllViews();
        }
        if (isBind) {
            unbindService(conn);
            isBind = false;
        }
        if (mDelayTimer != null) {
            mDelayTimer.cancel();
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
        if (mSoundEffect != null) {
            mSoundEffect.cancel();
        }
    }

    public static LiveRoomActivity getInstance() {
        return mInstance;
    }


    /**
     * Opens the game socket for the address from Room.join, closing any earlier socket first;
     * nothing happens while a round is live or when the address is null. Callbacks run on the
     * socket's own thread, so flags are set there at once while view work goes through
     * runOnUiThread.
     */
    private void connectWebSocket(String wsUrl) {
        log.d("connectWebSocket = " + mIsOnMachine);
        if (!mIsOnMachine && wsUrl != null) {
            if (mWebSocket != null) {
                mWebSocket.close();
            }
            try {
                mWebSocket = new WebSocketClient(new URI(wsUrl), new WebSocketProtocolWwj("wwj")) {
                    // The server accepted the player, so the round starts: the start notice goes
                    // out, the price is taken from gold (not from gifted gold) on the local copy,
                    // for example gold 50 and price 20 leave 30, the clock is set to 30 s and the
                    // steering layout appears.
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        log.d("onOpen = " + handshakedata.getHttpStatus());
                        mIsOnMachine = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_llWaitMask.setVisibility(View.GONE);
                                setStartBtn("开始抓娃娃", true);

                                updateOperation(MANUAL_TYPE_START_PLAY);

                                //显示剩余Balance
                                mUserInfo.setGold(mUserInfo.getGold() - mPrice);
                                m_tvBalance.setText("余额：" + (mUserInfo.getGold() + mUserInfo.getGoldGiving()) + "币");
                                if (isOpenSound) {
                                    mSoundEffect.startBnt();
                                }
                                mLeftTime = 30;
                                mTotalTime = 30;
                                m_tvLeftTime.setText(mTotalTime + "s");
                                mProgressBarTime.setMax(mTotalTime);
                                mProgressBarTime.setProgress(0);
                                startOperation();
                                // Fixed-rate ticks from delay 0: the first tick fires at once and
                                // takes the clock to 29.
                                mCountDownTimer = new Timer(true);
                                mCountDownTimer.scheduleAtFixedRate(new CountDownTimerTask(), 0, 1000);
                            }
                        });
                    }

                    @Override
                    public void onMessage(final String message) {
                        log.d("onMessage = " + message);
                        // Any message containing "result:" ends the round; only the exact text
                        // "result:1" counts as a catch, so "result:0" or anything else shows the
                        // miss card. The card shows before endOperation restores the idle layout
                        // and the end notice goes out.
                        if (message != null && message.contains("result:")) {
                            mIsOnMachine = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLeftTime = 0;
                                    showCatchResult("result:1".equals(message));
                                    endOperation();
                                    updateOperation(MANUAL_TYPE_END_PLAY);
                                }
                            });
                        }
                    }

                    @Override
                    public void onClose(final int code, final String reason, boolean remote) {
                        log.d("onClose = " + reason + ",code = " + code);
                        // Still on the machine means no result came: the round ends as after one.
                        final boolean inRound = mIsOnMachine;
                        mIsOnMachine = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_llWaitMask.setVisibility(View.GONE);
                                if (inRound) {
                                    mLeftTime = 0;
                                    endOperation();
                                    updateOperation(MANUAL_TYPE_END_PLAY);
                                    // With no result overlay to close, the controls that
                                    // startOperation disabled come back here; the start button
                                    // with the next room poll.
                                    m_llPay.setFocusable(true);
                                    m_tvChat.setFocusable(true);
                                }
                            }
                        });
                    }

                    // An error clears the round flag, hides the mask and sends the end notice; the
                    // layout is left as it is.
                    @Override
                    public void onError(Exception ex) {
                        log.d("onError");
                        ex.printStackTrace();
                        mIsOnMachine = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_llWaitMask.setVisibility(View.GONE);
                                updateOperation(MANUAL_TYPE_END_PLAY);
                            }
                        });
                    }
                };
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // connect starts the handshake on the library's own thread; the callbacks above report
            // the outcome.
            mWebSocket.connect();
        }
    }

    /**
     * Moves reach the socket only during a round; outside one they are logged and dropped.
     */
    private void sendWSMessage(String msg) {
        log.d("sendWSMessage = " + msg);
        if (mIsOnMachine) {
            mWebSocket.send(msg);
        }
    }

    /**
     * Click routing: back, the same-style toggle (opening it also fetches the list), start, and
     * the catch button, which sends "c" and ends the clock at once.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                backPage();
                break;
            case R.id.ll_same_style:
                if (m_isShowSameStyle) {
                    m_isShowSameStyle = false;
                    m_imStyleSwitch.setImageResource(R.mipmap.same_refresh);
                    m_tvStyleSwitch.setText("更多同款机器");
                    mSameRoomPanel.setVisibility(View.GONE);
                } else {
                    m_isShowSameStyle = true;
                    m_imStyleSwitch.setImageResource(R.mipmap.same_close);
                    m_tvStyleSwitch.setText("关闭同款列表");
                    mSameRoomPanel.setVisibility(View.VISIBLE);
                    getSameList();
                }
                break;
            case R.id.tv_coin:
                startGame();
                break;
            case R.id.im_catch:
                sendWSMessage("c");
                m_tvLeftTime.clearAnimation();
                mLeftTime = 0;
                m_tvLeftTime.setVisibility(View.GONE);
                if (m_tvNotice.getVisibility() == View.GONE) {
                    m_tvNotice.setText("已下抓，请等待游戏结果...");
                    m_tvNotice.setVisibility(View.VISIBLE);
                }
                // Progress is filled right away since the clock is now 0.
                mProgressBarTime.setProgress(mTotalTime);
                MobclickAgent.onEvent(this, "oper_catch");
                break;
            default:
                break;
        }
    }

    /**
     * A press sends the lowercase letter for the direction, swaps in the pressed image and plays
     * the press sound; release or cancel restores the normal image and plays the hover sound.
     * Returns false so the view still handles the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        String strKeyDown = null;
        String strKeyUp = null;
        int iPressBackground = 0;
        int iBackground = 0;
        switch (view.getId()) {
            case R.id.btn_up:
                strKeyDown = "w";
                strKeyUp = "W";
                iBackground = R.mipmap.btn_op_up;
                iPressBackground = R.mipmap.btn_op_up_pressed;
                break;
            case R.id.btn_left:
                strKeyDown = "a";
                strKeyUp = "A";
                iBackground = R.mipmap.btn_op_left;
                iPressBackground = R.mipmap.btn_op_left_pressed;
                break;
            case R.id.btn_right:
                strKeyDown = "d";
                strKeyUp = "D";
                iBackground = R.mipmap.btn_op_right;
                iPressBackground = R.mipmap.btn_op_right_pressed;
                break;
            case R.id.btn_down:
                strKeyDown = "s";
                strKeyUp = "S";
                iBackground = R.mipmap.btn_op_down;
                iPressBackground = R.mipmap.btn_op_down_pressed;
                break;
            default:
                break;
        }
        if (strKeyDown != null && strKeyUp != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    log.d("ACTION_DOWN");
                    sendWSMessage(strKeyDown);
                    if (iPressBackground != 0) {
                        view.setBackgroundResource(iPressBackground);
                    }
                    if (isOpenSound) {
                        mSoundEffect.downBnt();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (iBackground != 0) {
                        view.setBackgroundResource(iBackground);
                    }
                    if (isOpenSound) {
                        mSoundEffect.hoverBnt();
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Back handling. During a round a confirm dialog appears whose button only closes it, so the
     * screen stays, and true reports the key as handled. Otherwise the screen finishes and false
     * is returned.
     */
    private boolean backPage() {
        if (mLeftTime > 0) {
            AlertDialog.Builder bindBuilder = new AlertDialog.Builder(this, R.style.TransparentDialog);
            mQuitDialog = bindBuilder.setView(null).create();
            View item_view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
            TextView tvConfirm = (TextView) item_view.findViewById(R.id.tv_confirm);
            final View tvConfirm_bg = item_view.findViewById(R.id.confirm_bg_selection);

            tvConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        tvConfirm_bg.setVisibility(View.VISIBLE);
                    } else {
                        tvConfirm_bg.setVisibility(View.GONE);
                    }
                }
            });
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mQuitDialog.cancel();
                    mQuitDialog = null;
                }
            });
            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(D.getDp(300),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The content view is set after show because AlertDialog builds its own layout when
            // first shown, which would replace earlier content.
            mQuitDialog.show();
            mQuitDialog.setContentView(item_view, lParams);
        } else {
            finish();
            return false;
        }
        return true;
    }

    /**
     * Fills and shows the result card. An open quit dialog closes first. A catch shows the toy and
     * hides the auto-start row; a miss shows the balance and starts a 5-step auto-restart
     * countdown unless the screen is paused. The card's views come from the activity layout, so
     * their listeners are set again on each call.
     */
    private void showCatchResult(boolean isOK) {
        if (mQuitDialog != null) {
            mQuitDialog.cancel();
            mQuitDialog = null;
        }

        LinearLayout llBk = (LinearLayout) findViewById(R.id.ll_bk);
        ImageView im_catch = (ImageView) findViewById(R.id.im_catch_top);
        ImageView im_catch_text = (ImageView) findViewById(R.id.im_catch_text);
        ImageView imShow = (ImageView) findViewById(R.id.im_show);
        TextView tvNote = (TextView) findViewById(R.id.tv_note);
        final ImageView tvCancel = (ImageView) findViewById(R.id.tv_cancel);
        tvCancel.setFocusable(true);
        cancel_bg = findViewById(R.id.cancel_bg_selection);
        tvCancel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancel_bg.setVisibility(View.VISIBLE);
                } else {
                    cancel_bg.setVisibility(View.GONE);
                }
            }
        });
        final ImageView tvAgain = (ImageView) findViewById(R.id.tv_again);
        tvAgain.setFocusable(true);
        again_bg = findViewById(R.id.again_bg_selection);
        tvAgain.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    again_bg.setVisibility(View.VISIBLE);
                } else {
                    again_bg.setVisibility(View.GONE);
                }
            }
        });
        ImageView im_close = (ImageView) findViewById(R.id.im_close);
        mIsCatchSuccess = isOK;
        if (isOK) {
            MobclickAgent.onEvent(this, "catch event");

            llBk.setBackgroundDrawable(getResources().getDrawable(R.mipmap.catch_bk));
            imShow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_border_brown));
            Picasso.with(this).load(mRoomInfo.getPlaToy().getUrl())
                    .resize(D.getDp(94), D.getDp(94))
                    .into(imShow);
            im_catch.setImageResource(R.mipmap.catch_ok);
            im_catch_text.setImageResource(R.mipmap.catch_text_ok);
            m_llAutoStart.setVisibility(View.INVISIBLE);

            tvNote.setTextColor(getResources().getColor(R.color.brown_word));
            tvNote.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_brown));
            tvNote.setText("恭喜您成功抓到" + mRoomInfo.getPlaToy().getName() + "一只");

            tvCancel.setImageResource(R.mipmap.catch_cancel);
        } else {
            // autoStartCount starts at 5 and AutoStartTask fires 1 s apart after 1 s, so the
            // restart comes on the sixth tick, about 6 s later.
            autoStartCount = 5;
            m_llAutoStart.setVisibility(View.VISIBLE);
            log.d("showCatchResult mIsPause = " + mIsPause);
            if (!mIsPause) {
                m_tvAutoStart.startAnimation(mAutoStartAnimation);
                mAutoConnTimer = new Timer(true);
                mAutoConnTimer.scheduleAtFixedRate(new AutoStartTask(), 1000, 1000);
            }
            llBk.setBackgroundDrawable(getResources().getDrawable(R.mipmap.catch_bk_fail));
            imShow.setImageResource(R.mipmap.catch_img_fail);
            im_catch.setImageResource(R.mipmap.catch_fail);
            im_catch_text.setImageResource(R.mipmap.catch_text_fail);

            tvNote.setTextColor(getResources().getColor(R.color.blue_word2));
            tvNote.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_blue));

            // The balance shown already includes the deduction made in onOpen.
            tvNote.setText("您还有" + (mUserInfo.getGold() + mUserInfo.getGoldGiving()) + "个币，是否再来一次？");

            tvCancel.setImageResource(R.mipmap.catch_cancel);
        }
        // Close and cancel do the same: hide the card, reload records, stop the auto-restart and
        // give focus back to the start button, restoring the focusability startOperation removed.
        im_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isResultDialogShow = false;
                m_rlResultDialog.setVisibility(View.GONE);
                getRecordList();
                mAutoConnTimer.cancel();
                m_llPay.setFocusable(true);
                m_tvChat.setFocusable(true);
                m_tvStart.setFocusable(true);
                m_tvStart.requestFocus();
                tvCancel.setFocusable(false);
                tvAgain.setFocusable(false);
            }
        });
        btnClickCount = 0;
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isResultDialogShow = false;
                m_rlResultDialog.setVisibility(View.GONE);
                getRecordList();
                mAutoConnTimer.cancel();
                m_llPay.setFocusable(true);
                m_tvChat.setFocusable(true);
                m_tvStart.setFocusable(true);
                m_tvStart.requestFocus();
                tvCancel.setFocusable(false);
                tvAgain.setFocusable(false);
            }
        });
        // Again skips the countdown and goes straight to startGame, which still checks the button
        // state and the balance.
        tvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isResultDialogShow = false;
                if (mIsOnMachine) {
                    iv_catch.requestFocus();
                }
                m_rlResultDialog.setVisibility(View.GONE);
                mAutoConnTimer.cancel();
                startGame();
                tvCancel.setFocusable(false);
                tvAgain.setFocusable(false);
            }
        });
        // Set before showing so room polls calling setStartBtn meanwhile leave focus on the card.
        isResultDialogShow = true;
        m_rlResultDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the result card and its parts through P.toPix2 by editing their layout params in
     * place.
     */
    private void initResultLayoutParams(LinearLayout llBk, ImageView im_catch_text, ImageView imShow, TextView tvNote, ImageView tvCancel, ImageView tvAgain) {
        //parent
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) llBk.getLayoutParams();
        rl.width = P.toPix2(258);
        rl.height = P.toPix2(270);
        //sub
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) imShow.getLayoutParams();
        ll.width = P.toPix2(67);
        ll.height = P.toPix2(67);
        LinearLayout.LayoutParams ll1 = (LinearLayout.LayoutParams) im_catch_text.getLayoutParams();
        ll1.width = P.toPix2(80);
        ll1.height = P.toPix2(18);
        LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) tvNote.getLayoutParams();
        ll2.height = P.toPix2(27);
        LinearLayout.LayoutParams ll3 = (LinearLayout.LayoutParams) m_llAutoStart.getLayoutParams();
        ll3.width = P.toPix2(218);
        ll3.height = P.toPix2(22);
        //Again
        RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) tvAgain.getLayoutParams();
        rl1.width = P.toPix2(93);
        rl1.height = P.toPix2(32);
        RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) tvCancel.getLayoutParams();
        rl2.width = P.toPix2(93);
        rl2.height = P.toPix2(32);
    }

    /**
     * Starts a round from the start button, Again or auto-restart; nothing happens while the
     * button is off. With too little money, for instance 5 gold + 3 gifted = 8 against a price of
     * 10, mIsNoMoney is set and payment opens; otherwise the wait mask shows and Room.join is
     * sent.
     */
    private void startGame() {
        log.d("startGame");
        if (m_isStartBtnEnable) {
            m_scrollView.scrollTo(0, 0);
            if ((mUserInfo.getGold() + mUserInfo.getGoldGiving()) - mPrice < 0) {
                mIsNoMoney = true;
                mHandler.sendEmptyMessage(PLAY_DIALOG);
            } else {
                m_llWaitMask.setVisibility(View.VISIBLE);
                GetGameOperation();
            }
        }
    }


    /**
     * Round length in seconds, set to 30 in onOpen; progress is shown as mTotalTime - mLeftTime.
     */
    private int mTotalTime;

    /**
     * Ticks once a second, lowering mLeftTime on the timer thread and doing view work on the main
     * thread. At 0 or below it stops itself and shows the waiting notice; above 10 it writes the
     * seconds; at exactly 10 it starts the pulse, which writes them from then on. Progress at 20 s
     * left is 30 - 20 = 10.
     */
    class CountDownTimerTask extends TimerTask {
        @Override
        public void run() {
            log.d("Timer mCount down : " + mLeftTime);
            mLeftTime--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLeftTime <= 0) {
                        mLeftTime = 0;
                        mCountDownTimer.cancel();
                        m_tvLeftTime.setVisibility(View.GONE);
                        if (m_tvNotice.getVisibility() == View.GONE) {
                            m_tvNotice.setText("已下抓，请等待游戏结果...");
                            m_tvNotice.setVisibility(View.VISIBLE);
                            m_tvLeftTime.clearAnimation();
                            MobclickAgent.onEvent(LiveRoomActivity.this, "oper_catch");
                        }
                    } else if (mLeftTime > 10) {
                        m_tvLeftTime.setText(mLeftTime + "\"");
                    } else if (mLeftTime == 10) {
                        m_tvLeftTime.startAnimation(mLTAnimation);
                    }
                    mProgressBarTime.setProgress(mTotalTime - mLeftTime);
                }
            });
        }
    }

    /**
     * Polls room info, waits 1 s on the timer thread to space the two requests, then polls chat;
     * scheduled every 5 s from onResume.
     */
    class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            getRoomInfo();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getChatInfo();
        }
    }

    /**
     * Ticks done by the current RefreshTimerTask; onResume resets it.
     */
    private int refreshCount = 0;

    /**
     * Refreshes the balance label every 0.5 s, six times at most: the seventh tick, about 3.5 s
     * in, cancels the timer. While mIsNoMoney is set it stops early and clears the flag once gold
     * plus gifted gold covers mPrice.
     */
    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            log.d("RefreshTimerTask..." + refreshCount);
            refreshCount++;
            if (refreshCount > 6) {
                mRefreshTimer.cancel();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_tvBalance.setText("余额：" + (mUserInfo.getGold() + mUserInfo.getGoldGiving()) + "币");
                        if (mIsNoMoney) {
                            if ((mUserInfo.getGold() + mUserInfo.getGoldGiving()) - mPrice >= 0) {
                                mRefreshTimer.cancel();
                                mIsNoMoney = false;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts autoStartCount down once a second after a miss; at -1 it closes the result card and
     * calls startGame as the Again button would.
     */
    class AutoStartTask extends TimerTask {
        @Override
        public void run() {
            log.d("AutoStartTask...");
            autoStartCount--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoStartCount == -1) {
                        isResultDialogShow = false;
                        if (mIsOnMachine) {
                            iv_catch.requestFocus();
                        }
                        m_rlResultDialog.setVisibility(View.GONE);
                        mAutoConnTimer.cancel();
                        startGame();
                    }
                }
            });
        }
    }

    /**
     * Remaining steps of the auto-restart countdown; showCatchResult sets it to 5 on each miss.
     */
    private int autoStartCount = 5;
    private int btnClickCount = 0;
    /*----------------------------------虚拟按键-----------------------------*/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Remote keys during a round: a D-pad press focuses the matching control and feeds it a
        // synthetic press, and center or enter catches the same way as the catch button. Outside a
        // round the keys fall through to normal focus handling, and super always runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                log.d("---up--->");
                if (mIsOnMachine) {
                    btn_up.requestFocus();
                    emulateTouchEventDown(btn_up);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mIsOnMachine) {
                    log.d("---down--->");
                    btn_down.requestFocus();
                    emulateTouchEventDown(btn_down);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                log.d("---left--->");
                if (mIsOnMachine) {
                    btn_left.requestFocus();
                    emulateTouchEventDown(btn_left);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                log.d("---right--->");
                if (mIsOnMachine) {
                    btn_right.requestFocus();
                    emulateTouchEventDown(btn_right);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mIsOnMachine) {
                    iv_catch.requestFocus();
                    sendWSMessage("c");
                    m_tvLeftTime.clearAnimation();
                    mLeftTime = 0;
                    m_tvLeftTime.setVisibility(View.GONE);
                    if (m_tvNotice.getVisibility() == View.GONE) {
                        m_tvNotice.setText("已下抓，请等待游戏结果...");
                        m_tvNotice.setVisibility(View.VISIBLE);

                    }
                    mProgressBarTime.setProgress(mTotalTime);
                    MobclickAgent.onEvent(this, "oper_catch");
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                log.d("---点击菜单键--->");
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases end the synthetic press for each D-pad direction. With input visible the base
     * handler also sees the release first. Back closes the chat picker if it is open, otherwise
     * backPage's result decides whether the key is consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mIsInputVisible) {
            super.onKeyUp(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                log.d("---up--->");
                if (mIsOnMachine) {
                    emulateTouchEventUp(btn_up);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mIsOnMachine) {
                    log.d("---down--->");
                    emulateTouchEventUp(btn_down);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                log.d("---left--->");
                if (mIsOnMachine) {
                    emulateTouchEventUp(btn_left);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                log.d("---right--->");
                if (mIsOnMachine) {
                    emulateTouchEventUp(btn_right);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mIsOnMachine) {
                    iv_catch.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (mIsOnMachine) {
                    iv_catch.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                log.d("---KEYCODE_BACK back--->");
                if (m_llChatList.isShown()) {
                    m_llChatList.setVisibility(View.GONE);
                    return true;
                }
                return backPage();
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Keeps isBind in step with the service connection.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBind = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBind = true;
        }
    };




    /**
     * The service is unbound whenever the screen stops; onResume binds again when the setting is
     * on.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isBind) {
            unbindService(conn);
            isBind = false;
        }
    }

    /**
     * Builds an ACTION_DOWN at the view's centre in parent coordinates and passes it to
     * touchEvent; the event is recycled right after, as touchEvent keeps no reference.
     */
    private void emulateTouchEventDown(View v) {
        int x = v.getLeft() + (v.getRight() - v.getLeft()) / 2;
        int y = v.getTop() + (v.getBottom() - v.getTop()) / 2;
        long downTime = SystemClock.uptimeMillis();
        final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_DOWN, x, y, 0);
        touchEvent(downEvent, v);
        downEvent.recycle();
        log.d("--------- emulateTouchEvent ----");
    }

    /**
     * Same for ACTION_UP, with the down time also taken at this moment.
     */
    private void emulateTouchEventUp(View v) {
        int x = v.getLeft() + (v.getRight() - v.getLeft()) / 2;
        int y = v.getTop() + (v.getBottom() - v.getTop()) / 2;
        long downTime = SystemClock.uptimeMillis();
        final MotionEvent upEvent = MotionEvent.obtain(downTime,
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        touchEvent(upEvent, v);
        upEvent.recycle();
        log.d("---------emulateTouchEvent = ");
    }

    /**
     * Same direction table as onTouch, driven by the synthetic events from the key handlers. A
     * NullPointerException inside is caught and shown as a toast instead of ending the screen.
     */
    public void touchEvent(MotionEvent event, View view){
        log.d("---------onTouchEvent = " + event.getAction());
        try {
            String strKeyDown = null;
            String strKeyUp = null;
            int iPressBackground = 0;
            int iBackground = 0;
            switch (view.getId()) {
                case R.id.btn_up:
                    strKeyDown = "w";
                    strKeyUp = "W";
                    iBackground = R.mipmap.btn_op_up;
                    iPressBackground = R.mipmap.btn_op_up_pressed;
                    log.d("---------btn_up onTouch = " + event.getAction());
                    break;
                case R.id.btn_left:
                    strKeyDown = "a";
                    strKeyUp = "A";
                    iBackground = R.mipmap.btn_op_left;
                    iPressBackground = R.mipmap.btn_op_left_pressed;
                    break;
                case R.id.btn_right:
                    strKeyDown = "d";
                    strKeyUp = "D";
                    iBackground = R.mipmap.btn_op_right;
                    iPressBackground = R.mipmap.btn_op_right_pressed;
                    break;
                case R.id.btn_down:
                    strKeyDown = "s";
                    strKeyUp = "S";
                    iBackground = R.mipmap.btn_op_down;
                    iPressBackground = R.mipmap.btn_op_down_pressed;
                    log.d("---------btn_down onTouch = " + event.getAction());
                    break;
                default:
                    break;
            }
            if (strKeyDown != null && strKeyUp != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendWSMessage(strKeyDown);
                        if (iPressBackground != 0) {
                            view.setBackgroundResource(iPressBackground);
                        }
                        if (isOpenSound) {
                            mSoundEffect.downBnt();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (iBackground != 0) {
                            view.setBackgroundResource(iBackground);
                        }
                        if (isOpenSound) {
                            mSoundEffect.hoverBnt();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (NullPointerException e) {
            Toast.makeText(this, "Touch Event Exception !", Toast.LENGTH_SHORT).show();
        }
    }

    /*---------- 获取二维码 ---------*/

    private void getQRCode() {
        // Requests app info by POST through HttpThread; the reply arrives in mHandler as
        // Main_GetInfo and supplies the QR image.
        FormBody.Builder build = new FormBody.Builder();
        build.add("action", "Main.getInfo");
        HttpThread.startHttpReqPost(mHandler, ReqType.Main_GetInfo, build);
    }
}
