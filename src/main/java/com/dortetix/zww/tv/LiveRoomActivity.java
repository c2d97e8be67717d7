/*
 * Runs one room of a remote claw game on a landscape, remote-driven screen: it plays the room's
 * live video, shows the queue and the current player, polls room info and chat, and lets the user
 * start a paid round and steer the claw. Every HTTP request goes through HttpClient with a request
 * code, and the reply comes back to uiHandler, whose switch on that code drives the next step; a
 * round runs startGame, then joinRoom, then the handler's 101 case, then connectWebSocket. While
 * the socket is open, D-pad keys and touches become one-letter socket commands, a 30-second
 * countdown runs, and a message containing "result:" ends the round and opens the result overlay.
 * Timers for polling, balance refresh, countdown and auto-restart are recreated in onResume,
 * onOpen and showCatchResult and cancelled in onPause and onDestroy, and flags such as connected,
 * catchCountdown, dialogShown and waitingForCoins are shared between these paths.
 */
package com.dortetix.zww.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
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
import android.text.TextUtils;
import android.util.TypedValue;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.dortetix.zww.tv.adapter.RecordAdapter;
import com.dortetix.zww.tv.bean.ChatItem;
import com.dortetix.zww.tv.bean.RecordItem;
import com.dortetix.zww.tv.net.HttpClient;
import com.dortetix.zww.tv.net.JsonParser;
import com.dortetix.zww.tv.net.WsDraft;
import com.dortetix.zww.tv.util.AppUtil;
import com.dortetix.zww.tv.util.DensityUtil;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.pjh.activity.MiguPayActivity;
import com.dortetix.zww.tv.pjh.bean.RoomInfo;
import com.dortetix.zww.tv.pjh.bean.UserInfo;
import com.dortetix.zww.tv.pjh.util.AddressCache;
import com.dortetix.zww.tv.pjh.util.CircleTransform;
import com.dortetix.zww.tv.pjh.util.PrefsUtil;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.util.SoundPlayer;
import com.dortetix.zww.tv.pjh.service.MusicService;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.dortetix.zww.tv.pjh.view.StrokeTextView;
import com.dortetix.zww.tv.view.RoundProgressBar;
import com.valrelio.wawaji.sdk.WwjVideoListener;
import com.valrelio.wawaji.sdk.WwjVideoView;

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

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Also serves as the click and touch listener for its own controls; onClick and onTouch both
 * switch on the view id.
 */
public class LiveRoomActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Live stream view; its listener in initViews sets videoReady, which setStartButton needs
     * before the start button can be enabled.
     */
    private WwjVideoView videoView;
    //--------------Left
    private LinearLayout payLayout;
    private TextView coinText;
    private TextView balanceText;

    private LinearLayout backLayout;
    private TextView delayText;
    /**
     * Length of a round in seconds, set to 30 in onOpen; it is the progress bar's max, so progress
     * is always maxCatchTime minus catchCountdown.
     */
    private int maxCatchTime;
    //--------------Middle
    private RelativeLayout controllerLayout;
    private TextView catchBgSelection;
    private ImageView upButton;
    private ImageView downButton;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView catchButton;
    private StrokeTextView timerText;
    private RoundProgressBar catchProgress;
    private RelativeLayout waitingLayout;
    private TextView upBgSelection;
    private TextView downBgSelection;
    private TextView leftBgSelection;
    private TextView rightBgSelection;
    //--------------Right
    private LinearLayout styleSwitchLayout;
    private ImageView sameStyleIcon;
    private TextView sameStyleText;
    private TextView coinSelectionBg;
    //---------------
    private RelativeLayout startControl;
    private RelativeLayout sameListLayout;
    private NestedScrollView scrollView;
    private LinearLayout recordLayout;
    private LinearLayout dollDetailLayout;
    private TextView playerName;
    private TextView idleNumText;
    private TextView sameNumText;
    private TextView noticeText;
    private TextView queueCountText;
    private ImageView headImage;
    private TextView autoStartText;
    private LinearLayout topContainer;
    private LinearLayout sameStyleLayout;
    private RelativeLayout dialogMask;
    private View bottomView;
    private LinearLayout autoStartLayout;
    private EditText messageInput;
    private LinearLayout chatContainer;
    private LinearLayout chatLayout;

    private LinearLayout roomContainer;
    private LinearLayout waitMask;

    private ImageView btnSwap;

    private ListView recordList;
    private RecordAdapter recordAdapter;

    private RelativeLayout playerInfoLayout;
    private SoundPlayer soundPlayer;

    /**
     * Top-up dialog used for handler message 1000 and released in onDestroy.
     */
    private PayDialog resultView;
    /**
     * Seconds left in the current round; 0 means no round is counting down. confirmExit blocks
     * leaving while it is above 0, and the records reply and onResume show records only when it is
     * 0.
     */
    private int catchCountdown = 0;
    private Timer mainTimer = new Timer(true);
    /**
     * A java.util.Timer cannot take new tasks once cancelled, so each restarted timer is replaced
     * by a new daemon Timer before scheduling (onResume, onOpen, showCatchResult).
     */
    private Timer countdownTimer = new Timer(true);
    private Timer balanceTimer = new Timer(true);
    private Timer refreshTimer = new Timer(true);
    private Timer autoStartTimer = new Timer(true);
    /**
     * Connection to the machine for one round, created anew by connectWebSocket; sendWsMessage
     * writes to it only while connected is true.
     */
    private WebSocketClient webSocket;

    /**
     * Read from preferences under SDK_TYPE in initViews; the top-up handler compares it with one
     * fixed value to choose between a separate pay activity and PayDialog.
     */
    private String sdkType;
    /**
     * Socket address from the Room.join reply, or null when none was parsed; onVideoSuccess
     * enables start only once it is known or coins are being awaited.
     */
    private String wsUrl;
    /**
     * True from the socket's onOpen until a result message, an error or a close. It decides
     * whether keys steer the claw or move focus, whether onPause and onResume report quit and
     * enter, and whether a session error logs the user out.
     */
    private boolean connected = false;
    /**
     * Set by the video listener; while false, setStartButton always draws the start button
     * disabled.
     */
    private boolean videoReady = false;

    /**
     * User name of the other player whose turn refreshRoomView last handled; empty when nobody
     * plays. It keeps the player's name and avatar from being reloaded on every poll.
     */
    private String currentRoomKey = "";

    private ScaleAnimation countdownAnim;
    private ScaleAnimation autoStartAnim;

    /**
     * Tracks the music-service binding so onStop and onDestroy unbind only after a bind and
     * onResume binds again only when needed.
     */
    private boolean serviceBound = false;
    /**
     * The callbacks are empty because no binder is used; binding with BIND_AUTO_CREATE is what
     * creates the service and keeps it running while the activity is bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * True while the result overlay is up; updateFocusMode and onKeyUp use it to keep D-pad focus
     * on the overlay's cancel and again buttons.
     */
    private boolean dialogShown = false;
    /**
     * Filled from the Room.sameList reply; refreshSameList removes the current room from it, so
     * the count shown in sameNumText covers only the other rooms.
     */
    private List<RoomInfo> sameRoomList = new ArrayList<RoomInfo>();
    private List<RecordItem> recordItems = new ArrayList<RecordItem>();
    private RoomInfo roomInfo = new RoomInfo();
    /**
     * Coins one round costs, parsed from the room's price in onCreate; startGame compares it with
     * the balance and onOpen subtracts it locally.
     */
    private int price;
    /**
     * Comma-joined names of up to three queued players from the last avatar row built; the row is
     * rebuilt only when this string changes.
     */
    private String lastPlayerKey = "";
    /**
     * Number of idle same-style rooms, reset by refreshSameList and increased by addSameStyleItem.
     */
    private int idleCount = 0;
    /**
     * Set when the balance cannot cover price; RefreshTask clears it once the balance is enough,
     * and onVideoSuccess enables start while it is set.
     */
    private boolean waitingForCoins = false;

    /**
     * Read from AddressCache in onCreate; gates the start and move sounds.
     */
    private boolean soundEnabled = true;
    /**
     * True between onPause and onResume; showCatchResult skips the auto-restart countdown while it
     * is set.
     */
    private boolean paused = false;

    /**
     * Codes sent as the type parameter of Room.playerManual: enter on resume, start when the
     * socket opens, end on a result or socket error, quit on pause.
     */
    private final int typeEnter = 1;

    private final int typeStartPlay = 2;

    private final int typeEndPlay = 3;

    //---------------
    private final int typeQuit = 4;
    private final int delayMs = 1000;
    /**
     * Copy of the last chat list received; the 109 reply aligns it with each new list to find how
     * many messages are new.
     */
    private List<ChatItem> chatList = new ArrayList<>();
    /**
     * Returned by the scroll view's touch listener, so while it is true the scroll view consumes
     * touches without scrolling.
     */
    private boolean scrollLocked = false;
    /**
     * Quick phrases turned into tappable labels in initViews; a tap sends the phrase through
     * sendChat under the same five-second limit as typed text.
     */
    private String chatPhrases[] = {"棒棒哒", "666", "加油", "让我来一下", "👏","必中","厉害","23333","求开光"};

    private TextView coinBgSelection;
    private View cancelBgSelection;
    private View againBgSelection;
    private ImageView cancelButton;
    private ImageView againButton;
    //--------------------

    private boolean caught = false;

    /**
     * Reports the player's state for this room with GET Room.playerManual. The reply returns as
     * request code 103; the handler's switch has no 103 case, so a success changes nothing on
     * screen, while a failure still shows the error toast.
     */
    private void sendPlayerOperation(int optType) {
        LogUtil.info("updateOperation = " + optType);
        Map<String, String> map = new HashMap<>();
        map.put("action", "Room.playerManual"); //标识
        map.put("roomId", roomInfo.getRoomId());
        map.put("type", String.valueOf(optType));
        HttpClient.get(uiHandler, 103, map);
    }

    /**
     * Lets D-pad keys drive the same path as finger presses: it builds an ACTION_DOWN at the
     * view's centre and hands it to dispatchTouch, which sends the move letter. The event is
     * recycled right after, so dispatchTouch must not keep a reference to it.
     */
    private void emulateTouch(final View v) {

        // Centre in parent coordinates: a button with left 100 and right 180 gives x = 100 + 80 /
        // 2 = 140.
        int x = v.getLeft() + (v.getRight() - v.getLeft()) / 2;
        int y = v.getTop() + (v.getBottom() - v.getTop()) / 2;

        long downTime = SystemClock.uptimeMillis();
        MotionEvent eventDown = MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_DOWN, x, y, 0);
        dispatchTouch(eventDown, v);
        eventDown.recycle();
        LogUtil.log("--------- emulateTouchEvent ----");
    }
    //----------------------

    @SuppressLint("HandlerLeak")
    private  Handler uiHandler;

    /**
     * Time of the last chat attempt, accepted or refused; sendChat measures its five-second limit
     * from here.
     */
    private long lastChatTime;
    /**
     * Limits the too-fast toast to at most one per five seconds.
     */
    private long lastToastTime = 0L;

    private Dialog dialog;

    /**
     * Seconds before a lost round restarts on its own; reset to 5 when the loss overlay opens and
     * decremented by AutoStartTask until it reaches -1.
     */
    private int autoStartCountdown = 5;
    /**
     * Runs of RefreshTask since the last onResume; the task cancels its timer after six balance
     * refreshes.
     */
    private int refreshCount = 0;
    private int resumeCount = 0;

    /**
     * Appends one 35dp circular avatar with an 8dp left gap to the queue row; a failed load shows
     * the launcher icon. Height -1 is MATCH_PARENT, so the avatar spans the row's height.
     */
    private void addTopAvatar(RoomInfo.PlayerInfo playerInfo) {
        ImageView imageView = new ImageView(this);
        Picasso.with(this).load(playerInfo.getAvatar()).resize(DensityUtil.dp2px(35),
                DensityUtil.dp2px(35)).transform(new CircleTransform()).error(R.mipmap.ic_launcher).into(imageView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2px(35), -1);
        params.setMargins(DensityUtil.dp2px(8), 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(params);
        topContainer.addView(imageView);
    }

    /**
     * Inflates one card for another room of the same style with its idle or busy badge, its doll
     * image and a click that replaces this screen with a LiveRoomActivity for that room. Idle
     * cards raise idleCount, which the 104 reply displays after the row is built.
     */
    private void addSameStyleItem(RoomInfo room) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_room_same_style, null);
        TextView stateText = view.findViewById(R.id.tv_flag);
        ImageView stateImage = view.findViewById(R.id.im_flag);
        ImageView headImage = view.findViewById(R.id.im_icon);
        // Only the exact idle status text counts as idle; any other status, including an unknown
        // one, is shown as in play.
        switch (room.getStatus()) {
            case "空闲中":
                stateText.setText("空闲中");
                stateImage.setImageResource(R.mipmap.idle);
                idleCount++;
                break;
            default:
                stateText.setText("游戏中");
                stateImage.setImageResource(R.mipmap.normal);
                break;
        }
        Picasso.with(this).load(room.getDoll().getImage()).resize(DensityUtil.dp2px(72), DensityUtil.dp2px(72)).into(headImage);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(DensityUtil.dp2px(11), 0, 0, 0);
        view.setLayoutParams(params);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes before the new one starts, and the room travels in the same
                // room_info extra that onCreate reads.
                finish();
                Intent intent = new Intent(LiveRoomActivity.this, LiveRoomActivity.class);
                intent.putExtra("room_info", room);
                startActivity(intent);
            }
        });
        roomContainer.addView(view);
    }

    /**
     * Starts the stream with the h264 parameter appended; the URL must already carry a query
     * string, since the suffix begins with an ampersand. A null URL or view does nothing.
     */
    private void playVideo(final String url) {
        if (videoView != null && url != null) {
            LogUtil.log("showVideo = " + url + "&stream=h264");
            videoView.connectVideo(url + "&stream=h264");
        }
    }

    /**
     * Adds one chat line as a small white label on a translucent background, joining name and text
     * with a full-width colon.
     */
    private void appendChatLine(String userName, String content) {
        String line = userName+"："+content;
        TextView tv;
        // Keeps at most five lines: with five shown, the oldest is removed before the new one is
        // added, so the count stays at five.
        if (chatContainer.getChildCount() > 4) {
            chatContainer.removeViewAt(0);
        }
        tv = new TextView(this);
        tv.setText(line);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setPadding(DensityUtil.dp2px(6), 0, DensityUtil.dp2px(6), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, DensityUtil.dp2px(16));
        params.setMargins(0, DensityUtil.dp2px(6), 0, 0);
        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_bk_black_alpha2));
        chatContainer.addView(tv, params);
    }

    private boolean startEnabled;
    /**
     * Sets the start button's label and look; an empty hint keeps the current label. startGame
     * checks startEnabled, so a button drawn disabled also refuses to start a round.
     */
    private void setStartButton(String hint, boolean isEnable) {
        if (!AppUtil.isEmpty(hint)) {
            coinText.setText(hint);
        }
        // Without a playing video the button is never enabled, whatever the caller asked;
        // onVideoSuccess enables it later.
        if (!videoReady) {
            LogUtil.logWithTag("setStartBtn"," isEnable = false");
            isEnable = false;
        }
        startEnabled = isEnable;
        if (isEnable) {
            coinText.setTextColor(getResources().getColor(R.color.yellow_word));
            coinText.setBackgroundResource(R.mipmap.btn_start);
        } else {
            coinText.setTextColor(getResources().getColor(R.color.gray_word2));
            coinText.setBackgroundResource(R.mipmap.btn_start_gray);
        }
    }

    /**
     * Rebuilds the same-style row after removing the current room by roomId. The removal changes
     * the caller's list, and the loop breaks right after it so the for-each iterator is never
     * advanced over the changed list. Example: rooms A, B and C with this room being B leave cards
     * A and C, and the list's size then reads 2.
     */
    private void refreshSameList(List<RoomInfo> roomInfoList) {
        roomContainer.removeAllViews();
        idleCount = 0;
        for (RoomInfo room : roomInfoList) {
            if (room.getRoomId().equals(roomInfo.getRoomId())) {
                roomInfoList.remove(room);
                break;
            }
        }
        for (RoomInfo room : roomInfoList) {
            addSameStyleItem(room);
        }
    }

    /**
     * Fills the result overlay, which lives in the activity layout, for a win or a loss, wires its
     * close, cancel and again buttons, then shows the mask and moves D-pad focus onto the overlay.
     * An open exit-confirm dialog is cancelled first so it does not stay above the overlay.
     */
    private void showCatchResult(boolean isSucc) {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        LinearLayout bkLayout = findViewById(R.id.ll_bk);
        ImageView catchTop = findViewById(R.id.im_catch_top);
        ImageView resultText = findViewById(R.id.im_catch_text);
        ImageView imageView = findViewById(R.id.im_show);
        TextView noteText = findViewById(R.id.tv_note);
        cancelButton = findViewById(R.id.tv_cancel);
        cancelBgSelection = findViewById(R.id.cancel_bg_selection);
        cancelButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancelBgSelection.setVisibility(View.VISIBLE);
                } else {
                    cancelBgSelection.setVisibility(View.GONE);
                }
            }
        });
        againButton = findViewById(R.id.tv_again);
        againBgSelection = findViewById(R.id.again_bg_selection);
        againButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    againBgSelection.setVisibility(View.VISIBLE);
                } else {
                    againBgSelection.setVisibility(View.GONE);
                }
            }
        });
        ImageView close = findViewById(R.id.im_close);
        caught = isSucc;
        if(caught){
            MobclickAgent.onEvent(this, "catch event");
            bkLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.catch_bk));
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_border_brown));
            Picasso.with(this).load(roomInfo.getDoll().getImage()).resize(DensityUtil
                    .dp2px(94), DensityUtil.dp2px(94)).into(imageView);
            catchTop.setImageResource(R.mipmap.catch_ok);
            resultText.setImageResource(R.mipmap.catch_text_ok);
            autoStartLayout.setVisibility(View.INVISIBLE);
            noteText.setTextColor(getResources().getColor(R.color.brown_word));
            noteText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_brown));
            noteText.setText("恭喜您成功抓到" + roomInfo.getDoll().getName() + "一只");
            cancelButton.setImageResource(R.mipmap.catch_cancel);
        }else{
            autoStartCountdown = 5;
            autoStartLayout.setVisibility(View.VISIBLE);
            LogUtil.log("showCatchResult mIsPause = " + paused);
            if (!paused) {
                autoStartText.startAnimation(autoStartAnim);
                autoStartTimer = new Timer(true);
                autoStartTimer.scheduleAtFixedRate(new AutoStartTask(), 1000, 1000);
            }
            bkLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.catch_bk_fail));
            imageView.setImageResource(R.mipmap.catch_img_fail);
            catchTop.setImageResource(R.mipmap.catch_fail);
            resultText.setImageResource(R.mipmap.catch_text_fail);
            noteText.setTextColor(getResources().getColor(R.color.blue_word2));
            noteText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_blue));
            // The balance shown is the local value, which onOpen already reduced by the price of
            // this round.
            noteText.setText("您还有" + LoginActivity.userInfo.getBalance() + "个币，是否再来一次？");
            cancelButton.setImageResource(R.mipmap.catch_cancel);
        }
        // Closing hides the overlay, returns focus to the catch button during a round or to the
        // start button otherwise, reloads the records and stops any auto-restart.
        close.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         dialogShown = false;
                                         if (connected) {
                                             catchButton.requestFocus();
                                         } else {
                                             coinText.requestFocus();
                                             coinSelectionBg.setVisibility(View.VISIBLE);
                                         }
                                         dialogMask.setVisibility(View.GONE);
                                         requestRoomRecords();
                                         autoStartTimer.cancel();
                                     }
                                 }
        );
        resumeCount = 0;
        // Cancel does what close does and then always leaves focus on the start button with its
        // highlight.
        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogShown = false;
                                                if (connected) {
                                                    catchButton.requestFocus();
                                                } else {
                                                    coinText.requestFocus();
                                                    coinSelectionBg.setVisibility(View.VISIBLE);
                                                }
                                                dialogMask.setVisibility(View.GONE);
                                                requestRoomRecords();
                                                autoStartTimer.cancel();
                                                coinText.requestFocus();
                                                coinSelectionBg.setVisibility(View.VISIBLE);
                                            }
                                        }
        );
        // Again does what close does but starts the next round through startGame instead of
        // reloading records; startGame still checks the button state and the balance.
        againButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               dialogShown = false;
                                               if (connected) {
                                                   catchButton.requestFocus();
                                               } else {
                                                   coinText.requestFocus();
                                                   coinSelectionBg.setVisibility(View.VISIBLE);
                                               }
                                               dialogMask.setVisibility(View.GONE);
                                               autoStartTimer.cancel();
                                               startGame();
                                           }
                                       }
        );
        // Set before updateFocusMode(false), which then gives focus to the again button; onKeyUp
        // reads this flag to steer between cancel and again.
        dialogShown = true;
        dialogMask.setVisibility(View.VISIBLE);
        updateFocusMode(false);
    }

    /**
     * Two chat lists match when their sizes are equal and the strings built from each item's user
     * name followed by its content, in order, are equal. Example: [(a, hi)] and [(a, hi)] both
     * build "ahi"; lists of different sizes never match.
     */
    private boolean chatListEquals(List<ChatItem> theList, List<ChatItem> otherList){
        boolean value = false;
        if(theList.size()==otherList.size()){
            String listOneStr = "";
            String listTwoStr = "";
            for (int i = 0; i < theList.size(); i++) {
                listOneStr += theList.get(i).getUserName();
                listOneStr += theList.get(i).getContent();

                listTwoStr += otherList.get(i).getUserName();
                listTwoStr += otherList.get(i).getContent();
            }
            value = listOneStr.equals(listTwoStr);
        }
        return value;
    }

    /**
     * Release counterpart of emulateTouch: sends an ACTION_UP at the view centre through
     * dispatchTouch, which restores the normal image and stops the move sound; no socket command
     * is sent on release.
     */
    private void emulateTouchUp(final View view) {
        int x = view.getLeft() + (view.getRight() - view.getLeft()) / 2;
        int y = view.getTop() + (view.getBottom() - view.getTop()) / 2;

        MotionEvent eventDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0);
        dispatchTouch(eventDown, view);
        eventDown.recycle();
        LogUtil.log("---------emulateTouchEvent = ");
    }

    /**
     * Switches which controls can take D-pad focus. In game mode with no overlay, the top bar
     * (pay, start, back, swap) is focusable and the overlay buttons are not; otherwise the
     * reverse, and the again button gets focus and its highlight. The overlay buttons stay null
     * until the first result, hence the null checks.
     */
    private void updateFocusMode(boolean isGameFocusMode) {
        if(isGameFocusMode&&!dialogShown) {
            payLayout.setFocusable(true);
            coinText.setFocusable(true);
            backLayout.setFocusable(true);
            btnSwap.setFocusable(true);
            if (cancelButton != null) {
                cancelButton.setFocusable(false);
            }
            if (againButton != null) {
                againButton.setFocusable(false);
            }
        }else{
            payLayout.setFocusable(false);
            coinText.setFocusable(false);
            backLayout.setFocusable(false);
            btnSwap.setFocusable(false);
            if(cancelButton!=null) {
                cancelButton.setFocusable(true);
            }
            if(againButton!=null){
                againButton.setFocusable(true);
                againBgSelection.setVisibility(View.VISIBLE);
                againButton.requestFocus();
            }
        }
    }

    /**
     * Posts a chat message unless it is empty or comes within five seconds of the previous
     * attempt. Returns false only when throttled, so callers keep the typed text then; empty text
     * returns true and sends nothing.
     */
    private boolean sendChat(String content){
        boolean isSent = true;
        if (!AppUtil.isEmpty(content)) {
            long nowTime = System.currentTimeMillis();
            // A refused attempt still moves lastChatTime, so repeated tries keep the window shut.
            // Example: a message at 0 ms, a try at 3000 ms is refused, and the next is accepted
            // only from 8000 ms.
            if (nowTime - lastChatTime < 5000) {
                if (nowTime - lastToastTime > 5000) {
                    lastToastTime = nowTime;
                    Toast.makeText(LiveRoomActivity.this, "您说话太快", 0).show();
                }
                lastChatTime = nowTime;
                isSent = false;
            } else {
                lastChatTime = nowTime;
                Map<String, String> map = new HashMap<>();
                map.put("action", "Room.chat"); //标识
                map.put("roomId", roomInfo.getRoomId());
                try {
                    map.put("content", URLDecoder.decode(content, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    // text with a stray '%' is not URL-encoded, send it as typed
                    map.put("content", content);
                }
                // The reply comes back as code 108, whose case fetches the chat list at once so
                // the new line appears without waiting for the next poll.
                HttpClient.post(uiHandler, 108, map); // 发送弹幕消息
            }
        }
        return isSent;
    }

    /**
     * Redraws the queue row, the queue count and the current-player box from roomInfo, which the
     * 106 reply refills on every poll. Another player's turn turns the start label into the
     * disabled queue label; no current player enables start.
     */
    private void refreshRoomView() {
        String userName = LoginActivity.userInfo.getUserName();
        String nowKey = roomInfo.getCurrentPlayer().getUserName();
        LogUtil.log("setRoomView =" + roomInfo.getCurrentPlayer().getNickName() + ",mWebSocketUrl = " + wsUrl);
        LogUtil.log("setRoomView =" + nowKey + ",current = " + currentRoomKey);
        int pCount = AppUtil.toInt(roomInfo.getPlayerCount());
        String playerNames = "";
        // Only the first three players count: players u1 and u2 build the key ",u1,u2".
        for (int i = 0; i < roomInfo.getPlayers().size() && i < 3; i++) {
            playerNames = playerNames + "," + ((RoomInfo.PlayerInfo) roomInfo.getPlayers().get(i)).getUserName();
        }
        if (lastPlayerKey == null || !lastPlayerKey.equals(playerNames)) {
            lastPlayerKey = playerNames;
            topContainer.removeAllViews();
            boolean hasMe = false;
            int i;
            for (i = 0; i < roomInfo.getPlayers().size() && i < 3; i++) {
                addTopAvatar((RoomInfo.PlayerInfo) roomInfo.getPlayers().get(i));
                String tempName = ((RoomInfo.PlayerInfo) roomInfo.getPlayers().get(i)).getUserName();
                if (userName != null && userName.equals(tempName)) {
                    hasMe = true;
                }
            }
            // the local player is shown even before the room list contains them
            if (i < 3 && !hasMe) {
                RoomInfo.PlayerInfo playerInfo = new RoomInfo.PlayerInfo();
                playerInfo.setAvatar(LoginActivity.userInfo.getAvatar());
                addTopAvatar(playerInfo);
                // Example: two listed players, neither being this user, and a server count of 2
                // give three avatars and a shown count of 3.
                pCount++;
            }
        }
        // The count shown is never below 1.
        if (pCount == 0) {
            pCount++;
        }
        LogUtil.log("pCount = " + pCount);
        queueCountText.setText(pCount + "人");
        // A non-null nickname for the current player means someone holds the machine.
        if (roomInfo.getCurrentPlayer().getNickName() != null) {
            LogUtil.info("setRoomView true ");
            // Name and avatar are reloaded only when the current player differs from the one last
            // handled.
            if (nowKey == null || !nowKey.equals(currentRoomKey)) {
                playerInfoLayout.setVisibility(View.VISIBLE);
                playerName.setText(roomInfo.getCurrentPlayer().getNickName());
                Picasso.with(this).load(roomInfo.getCurrentPlayer().getAvatar()).resize(DensityUtil.dp2px(32),
                                                                         DensityUtil.dp2px
                                                                                     (32)).transform
                                (new CircleTransform()).error(R.mipmap.ic_launcher).into(headImage);
            }
            // When that player is someone else, remember them and, if the button still shows the
            // start label, switch it to the disabled queue label; any other label is left as it
            // is.
            if (userName == null || !userName.equals(nowKey)) {
                currentRoomKey = nowKey;
                if (coinText.getText().toString().equals("开始抓娃娃")) {
                    setStartButton("前面还有1人", false);
                }
            }
        } else {
            // Nobody playing: hide the player box, enable start (still subject to videoReady) and
            // forget the last player.
            LogUtil.log("setRoomView false ");
            if (roomInfo.getCurrentPlayer().getNickName() == null || userName != null && userName.equals(nowKey)) {
                playerInfoLayout.setVisibility(View.GONE);
                setStartButton("开始抓娃娃", true);
            }
            currentRoomKey = "";
        }
    }

    /**
     * Opens the machine socket for one round; does nothing while connected is already true or when
     * url is null. Socket callbacks run on the client's own thread, so every view change is posted
     * with runOnUiThread.
     */
    private void connectWebSocket(String url) {
        LogUtil.log("connectWebSocket = " + connected);
        if (!connected && url != null) {
            try {
                webSocket = new WebSocketClient(new URI(url), new WsDraft("wwj")) {
                    @Override
                    public void onOpen(ServerHandshake handshakeData) {
                        LogUtil.log("onOpen = " + handshakeData.getHttpStatus());
                        // connected is set on the socket thread before the posted UI work, so
                        // D-pad keys steer as soon as the connection opens.
                        connected = true;
                        runOnUiThread(() -> {
                            waitMask.setVisibility(View.GONE);
                            setStartButton("开始抓娃娃", true);
                            sendPlayerOperation(typeStartPlay);
                            // The price comes off the local balance right away, so the balance
                            // text and the loss overlay show the new amount before the next poll.
                            LoginActivity.userInfo.setBalance(LoginActivity.userInfo.getBalance() - price);
                            balanceText.setText("余额：" + LoginActivity.userInfo.getBalance() + "币");
                            // Here, we start the game and play the game start music.
                            if (soundEnabled) {
                                soundPlayer.playStartSound();
                            }
                            // Each round lasts 30 seconds; CountdownTask first runs with no delay
                            // and then each second, so the first tick already shows 29.
                            catchCountdown = 30;
                            maxCatchTime = 30;
                            timerText.setText(maxCatchTime + "s");
                            catchProgress.setMax(maxCatchTime);
                            catchProgress.setProgress(0);
                            showOperationView();
                            countdownTimer = new Timer(true);
                            countdownTimer.scheduleAtFixedRate(new CountdownTask(), 0, 1000);
                        });
                    }

                    @Override
                    public void onMessage(String message) {
                        LogUtil.log("onMessage = " + message);
                        // Only messages containing "result:" matter; exactly "result:1" counts as
                        // a win, and any other result text, for example "result:0", as a loss.
                        if (message != null && message.contains("result:")) {
                            // Cleared before the posted UI work so key presses stop steering
                            // immediately.
                            connected = false;
                            runOnUiThread(() -> {
                                catchCountdown = 0;
                                showCatchResult("result:1".equals(message));
                                showEndOperationView();
                                sendPlayerOperation(typeEndPlay);
                            });
                        }
                    }

                    // An error reports the end code and hides the wait mask; no result overlay is
                    // shown.
                    @Override
                    public void onError(Exception ex) {
                        LogUtil.log("onError");
                        ex.printStackTrace();
                        connected = false;
                        runOnUiThread(() -> {
                            waitMask.setVisibility(View.GONE);
                            sendPlayerOperation(typeEndPlay);
                        });
                    }

                    // A close only clears connected and hides the mask; no end code is sent from
                    // here.
                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        LogUtil.log("onClose = " + reason + ",code = " + code);
                        connected = false;
                        runOnUiThread(() -> waitMask.setVisibility(View.GONE));
                    }
                };
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
            webSocket.connect();
        }
    }

    /**
     * serviceBound records whether the bind was accepted, so unbinding happens only after a
     * successful bind.
     */
    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Writes one command to the socket; commands are dropped while not connected. Moves are the
     * letters w, a, s and d, and the catch is c.
     */
    private void sendWsMessage(String msg) {
        LogUtil.log("sendWSMessage = " + msg);
        if (connected) {
            this.webSocket.send(msg);
        }
    }

    /**
     * Looks up and configures the views, wires focus highlights and the D-pad focus chain, fills
     * the quick chat phrases and sets up the video view and its listener. It runs in onCreate
     * before uiHandler exists and sends no request itself; its listeners send requests later.
     */
    @SuppressLint("WrongViewCast")
    private void initViews() {
        sdkType = PrefsUtil.getString(this, "SDK_TYPE");
        recordAdapter = new RecordAdapter(this, recordItems);
        //--------------------
        btnSwap = findViewById(R.id.btn_swap);
        btnSwap.setOnClickListener(this);
        btnSwap.setVisibility(View.GONE);
        //---------
        controllerLayout = findViewById(R.id.rl_controller);
        controllerLayout.setVisibility(View.GONE);
        //----------------------
        timerText = findViewById(R.id.tv_left_time);
        timerText.setStroke(R.color.black, 6);
        timerText.setVisibility(View.GONE);
        catchProgress = findViewById(R.id.pb_catch);
        //----------------------
        coinText = findViewById(R.id.tv_coin);
        coinSelectionBg = findViewById(R.id.tv_bg_selection);
        // Focus is shown by separate highlight views that focus listeners show and hide next to
        // each control.
        coinText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    coinSelectionBg.setVisibility(View.VISIBLE);
                }else{
                    coinSelectionBg.setVisibility(View.GONE);
                }
            }
        });
        coinText.setOnClickListener(this);
        coinText.requestFocus();
        coinSelectionBg.setVisibility(View.VISIBLE);
        // Left and right focus chain for the top bar: back, start, pay.
        coinText.setNextFocusLeftId(R.id.ll_back);
        coinText.setNextFocusRightId(R.id.ll_pay);

        payLayout = findViewById(R.id.ll_pay);
        coinBgSelection = findViewById(R.id.ll_bg_selection);
        payLayout.setOnClickListener(this);
        payLayout.setNextFocusLeftId(R.id.tv_coin);
        payLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    coinBgSelection.setVisibility(View.VISIBLE);
                }else{
                    coinBgSelection.setVisibility(View.GONE);
                }
            }
        });
        //-------------------------
        catchButton = findViewById(R.id.im_catch);
        catchBgSelection = findViewById(R.id.catch_bg_selection);
        catchButton.setOnClickListener(this);
        // The direction and catch highlights are only hidden here, when focus leaves the control.
        catchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    catchBgSelection.setVisibility(View.GONE);
                }
            }
        });
        //------------------------------
        sameStyleLayout = findViewById(R.id.ll_same_style);
        sameStyleLayout.setOnClickListener(this);
        //----------------------
        backLayout = findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        backLayout.setNextFocusRightId(R.id.tv_coin);
        //-----------------
        upButton = findViewById(R.id.btn_up);
        upBgSelection = findViewById(R.id.up_bg_selection);
        upButton.setNextFocusUpId(R.id.ll_back);
        upButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    upBgSelection.setVisibility(View.GONE);
                }
            }
        });
        //-----
        downButton = findViewById(R.id.btn_down);
        downBgSelection = findViewById(R.id.down_bg_selection);
        downButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    downBgSelection.setVisibility(View.GONE);
                }
            }
        });
        //------
        leftButton = findViewById(R.id.btn_left);
        leftBgSelection = findViewById(R.id.left_bg_selection);
        leftButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    leftBgSelection.setVisibility(View.GONE);
                }
            }
        });
        //--------
        rightButton = findViewById(R.id.btn_right);
        rightBgSelection = findViewById(R.id.right_bg_selection);
        rightButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    rightBgSelection.setVisibility(View.GONE);
                }
            }
        });
        //-----------------------------
        roomContainer = findViewById(R.id.ll_room_container);
        topContainer = findViewById(R.id.ll_top_container);
        playerInfoLayout = findViewById(R.id.rl_player_info);
        playerInfoLayout.setVisibility(View.GONE);
        playerInfoLayout.getBackground().setAlpha(100);
        //----------------------------
        sameListLayout = findViewById(R.id.rl_same_list);
        //---------------------
        styleSwitchLayout = findViewById(R.id.ll_style_switch);
        styleSwitchLayout.setAlpha(0.7f);
        sameStyleIcon = findViewById(R.id.im_style_switch);
        sameStyleText = findViewById(R.id.tv_style_switch);
        startControl = findViewById(R.id.rl_start_control);
        recordLayout = findViewById(R.id.ll_record);
        recordLayout.setVisibility(View.GONE);
        dollDetailLayout = findViewById(R.id.ll_doll_detail);
        dollDetailLayout.setVisibility(View.GONE);
        waitMask = findViewById(R.id.ll_wait_mask);
        waitMask.setVisibility(View.GONE);
        // An empty click listener makes the mask clickable so it swallows clicks meant for views
        // behind it while a join is in progress.
        waitMask.setOnClickListener(v -> {

        });
        TextView priceText = findViewById(R.id.tv_price);
        // A price of 0 or less shows the label without a number.
        if (price > 0) {
            priceText.setText("本次：" + price + "币");
        } else {
            priceText.setText("本次： 币");
        }
        balanceText = findViewById(R.id.tv_balance);
        waitingLayout = findViewById(R.id.rl_waiting);
        delayText = findViewById(R.id.tv_delay);
        delayText.setVisibility(View.GONE);
        queueCountText = findViewById(R.id.tv_queue_count);
        recordList = findViewById(R.id.lv_record);

        recordList.setFocusable(false);
        recordList.setAdapter(recordAdapter);
        playerName = findViewById(R.id.tv_name);
        idleNumText = findViewById(R.id.tv_idle_num);
        sameNumText = findViewById(R.id.tv_same_num);

        bottomView = findViewById(R.id.v_bottom);

        scrollView = findViewById(R.id.scroll_view);
        // Returning scrollLocked consumes the touch while it is true, so the scroll view does not
        // move.
        scrollView.setOnTouchListener((view, motionEvent) -> scrollLocked);
        headImage = findViewById(R.id.im_head);
        soundPlayer = new SoundPlayer(this);

        RelativeLayout rlVideo = findViewById(R.id.rl_video);
        noticeText = findViewById(R.id.tv_notice);
        noticeText.setVisibility(View.GONE);
        autoStartText = findViewById(R.id.tv_auto_start);
        dialogMask = findViewById(R.id.rl_dialog_bk);
        dialogMask.getBackground().setAlpha(150);
        // Swallows clicks so the controls behind the result overlay cannot be tapped while it is
        // up.
        dialogMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        autoStartLayout = findViewById(R.id.ll_auto_start);
        messageInput = findViewById(R.id.et_message);
        // Enter on key down sends the typed text and is consumed either way; the field is cleared
        // only if sendChat accepted the message.
        messageInput.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View v, int keyCode, KeyEvent event) {
                                              if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {//修改回车键功能
                                                  String msg = messageInput.getText().toString();
                                                  boolean sent = sendChat(msg);
                                                  if (sent) {
                                                      messageInput.setText("");
                                                  }
                                                  return true;
                                              }
                                              return false;
                                          }
                                      }
        );
        Button send = findViewById(R.id.bt_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = messageInput.getText().toString();
                boolean sent = sendChat(msg);
                if (sent) {
                    messageInput.setText("");
                }
            }
        });
        chatContainer = findViewById(R.id.ll_chat_contain);
        chatLayout = findViewById(R.id.ll_chat);
            LinearLayout lvChatList = findViewById(R.id.ll_chat_list);
            // Each quick phrase becomes a tappable 18sp label in the chat phrase list.
            for (int i = 0; i < chatPhrases.length; i++) {
                TextView tv = new TextView(this);
                tv.setText(chatPhrases[i]);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setPadding(DensityUtil.dp2px(6), DensityUtil.dp2px(6), DensityUtil.dp2px(6), DensityUtil.dp2px(6));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendChat(tv.getText().toString());
                    }
                });
                lvChatList.addView(tv);
                /******************************** 视频播放 ***********************************/
                waitingLayout.setVisibility(View.VISIBLE);
                videoView = findViewById(R.id.ww_video_container);
                LogUtil.log("height = " + ScreenUtil.getScreenHeight());
                // The video keeps a 480:640 width-to-height ratio at full screen height: a
                // 720-pixel-high screen gives 720 * 480 / 640 = 540 pixels.
                int width = ScreenUtil.getScreenHeight() * 480 / 640;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                videoView.setLayoutParams(params);
                videoView.setVideoListener(new WwjVideoListener() {
                    @Override
                    public void onShowLoading() {
                        LogUtil.log("onShowLoading()");
                    }

                    @Override
                    public void onHideLoading() {
                        LogUtil.log("onHideLoading()");
                    }

                    @Override
                    public void onVideoSuccess() {
                        LogUtil.log("onVideoSuccess()");
                        waitingLayout.setVisibility(View.GONE);
                        videoReady = true;
                        // Enables start when the label is the start label and a socket address is
                        // known, or while coins are being awaited; the empty hint keeps the
                        // current label.
                        if ((coinText.getText().toString().equals("开始抓娃娃") && wsUrl != null)||waitingForCoins) {
                            LogUtil.log(" setStartBtn true");
                            setStartButton("", true);
                        }
                    }

                    // Failure shows a toast and clears videoReady, which keeps setStartButton from
                    // enabling start.
                    @Override
                    public void onVideoFailed() {
                        LogUtil.log("onVideoFailed()");
                        Toast.makeText(LiveRoomActivity.this, "直播失败", Toast.LENGTH_LONG).show();
                        videoReady = false;
                    }
                });
            }
    }

    /**
     * Asks to join this room with GET Room.join; the reply, code 101, carries the socket address.
     * Without a room id there is nothing to join, so only the wait mask shown by startGame is
     * hidden.
     */
    private void joinRoom() {
        LogUtil.info("getWebSocket roomid = " + roomInfo.getRoomId());
        if (!AppUtil.isEmpty(roomInfo.getRoomId())) {
            Map<String, String> map = new HashMap<>();
            map.put("roomId", roomInfo.getRoomId());
            map.put("action", "Room.join"); //标识
            HttpClient.get(uiHandler, 101, map);
        } else {
            waitMask.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the other rooms of the same style; the reply is code 104, which rebuilds the row and
     * its counts.
     */
    private void requestSameList() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "Room.sameList"); //标识
        map.put("roomId", roomInfo.getRoomId());
        HttpClient.get(uiHandler, 104, map);
    }

    /**
     * Fetches recent records using the record room id rather than the room id; the reply is code
     * 105.
     */
    private void requestRoomRecords() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "Room.roomRecords"); //标识
        map.put("roomId", roomInfo.getRecordRoomId());
        HttpClient.get(uiHandler, 105, map);
    }

    /**
     * Fetches the room state as code 106; BalanceTask calls it every five seconds while the
     * activity is resumed.
     */
    private void requestRoomInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "Room.info"); //标识
        map.put("roomId", roomInfo.getRoomId());
        HttpClient.get(uiHandler, 106, map);
    }

    /**
     * Fetches the latest chat list as code 109; called by BalanceTask and after each sent message.
     */
    private void requestChatMessages() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "Room.getChatMessage"); //标识
        map.put("roomId", roomInfo.getRoomId());
        HttpClient.get(uiHandler, 109, map);
    }

    /**
     * True while the same-style list is open; toggled by the same-style button and closed by
     * showOperationView when a round starts.
     */
    private boolean sameListShown;

    /**
     * Switches to round mode: closes the same-style list if open, hides the start area, records
     * and details, and shows the direction controls and timer with focus on the up button.
     */
    private void showOperationView() {
        if (sameListShown) {
            sameListShown = false;
            sameStyleIcon.setImageResource(R.mipmap.same_refresh);
            sameStyleText.setText("更多同款机器");
            sameListLayout.setVisibility(View.GONE);
        }
        sameStyleLayout.setVisibility(View.GONE);
        styleSwitchLayout.setVisibility(View.GONE);
        startControl.setVisibility(View.GONE);
        controllerLayout.setVisibility(View.VISIBLE);
        upButton.requestFocus();
        recordLayout.setVisibility(View.GONE);
        dollDetailLayout.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.GONE);
    }

    /**
     * Returns to the lobby layout after a result: restores the start area and same-style buttons,
     * shows the records only when there are any, hides the controls, timer and waiting notice, and
     * scrolls to the top.
     */
    private void showEndOperationView() {
        LogUtil.log("endOperation");
        sameStyleLayout.setVisibility(View.VISIBLE);
        styleSwitchLayout.setVisibility(View.VISIBLE);
        startControl.setVisibility(View.VISIBLE);
        controllerLayout.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
        if (recordItems.size() > 0) {
            recordLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
        }
        scrollView.smoothScrollTo(0, 0);
        noticeText.setVisibility(View.GONE);
    }

    /**
     * Leaves the room only when no round is counting down. During a round it shows a 300dp dialog
     * whose only button closes it, so back cannot abandon a running round; after the catch,
     * catchCountdown is 0 and leaving is allowed.
     */
    private void confirmExit() {
        if (catchCountdown > 0) {
            dialog = new AlertDialog.Builder(LiveRoomActivity.this, R.style.TransparentDialog).setView(null).create();
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
            TextView confirmText = view.findViewById(R.id.tv_confirm);
            View confirmBg = view.findViewById(R.id.confirm_bg_selection);
            confirmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b){
                        confirmBg.setVisibility(View.VISIBLE);
                    }else{
                        confirmBg.setVisibility(View.GONE);
                    }
                }
            });
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    dialog = null;
                }
            });
            // setContentView is called after show, since an AlertDialog builds its own content
            // when it is first shown.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DensityUtil.dp2px(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
            dialog.setContentView(view, params);
        } else {
            finish();
        }
    }

    /**
     * Entry point for a round from the start button, the again button and the auto-restart.
     * Nothing happens unless startEnabled is set; then it either asks for a top-up when the
     * balance cannot pay, or shows the wait mask and joins the room.
     */
    private void startGame() {
        LogUtil.log("startGame");
        if (startEnabled) {
            scrollView.scrollTo(0, 0);
            // Example: balance 10 and price 15 give -5, so the top-up path is taken; balance 15
            // and price 15 give 0 and the round starts.
            if (LoginActivity.userInfo.getBalance() - price < 0) {
                waitingForCoins = true;
                // not enough coins: the handler opens the top-up page
                uiHandler.sendEmptyMessage(1000);
            } else {
                waitMask.setVisibility(View.VISIBLE);
                joinRoom();
            }
        }
    }

    /**
     * Ticks the round timer each second from countdownTimer. Above 10 it writes the seconds, at
     * exactly 10 it starts the pulsing animation, whose listener writes the last ten seconds, and
     * at 0 it stops its own timer and shows the waiting notice.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.log("Timer mCount down : " + catchCountdown);
            // Decremented on the UI thread, like every view update, so it cannot overwrite the 0
            // that a catch press sets there.
            runOnUiThread(() -> {
                catchCountdown--;
                if (catchCountdown <= 0) {
                    catchCountdown = 0;
                    countdownTimer.cancel();
                    timerText.setVisibility(View.GONE);
                    // The notice and the analytics event come from here only when time ran out; a
                    // catch press has already shown the notice and logged the event itself.
                    if (noticeText.getVisibility() == View.GONE) {
                        noticeText.setText("已下抓，请等待游戏结果...");
                        noticeText.setVisibility(View.VISIBLE);
                        timerText.clearAnimation();
                        MobclickAgent.onEvent(LiveRoomActivity.this, "oper_catch");
                    }
                } else if (catchCountdown > 10) {
                    timerText.setText(catchCountdown + "\"");
                } else if (catchCountdown == 10) {
                    timerText.startAnimation(countdownAnim);
                }
                // Progress counts elapsed seconds: with 12 of 30 left it shows 18.
                catchProgress.setProgress(maxCatchTime - catchCountdown);
            });
        }
    }

    /**
     * Polls the room every five seconds after a two-second delay, as scheduled in onResume: room
     * info first, then chat one second later. The sleep blocks only the timer's own thread.
     */
    class BalanceTask extends TimerTask {
        @Override
        public void run() {
            requestRoomInfo();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestChatMessages();
        }
    }


    /**
     * Refreshes the balance text every half second after onResume for six runs and cancels its
     * timer on the seventh, about 3.5 seconds in. It stops early once a pending top-up covers the
     * price, clearing waitingForCoins.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.log("RefreshTimerTask..." + refreshCount);
            refreshCount++;
            if (refreshCount > 6) {
                refreshTimer.cancel();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        balanceText.setText("余额：" + LoginActivity.userInfo.getBalance() + "币");
                        if(waitingForCoins&&LoginActivity.userInfo.getBalance()-price>=0) {
                            refreshTimer.cancel();
                            waitingForCoins = false;
                        }
                    }
                });
            }
        }
    }

    class AutoStartTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.log("AutoStartTask...");
            // Decremented on the timer thread and read on the UI thread; starting from 5, the
            // sixth run reaches -1, which hides the overlay, restores focus and calls startGame.
            autoStartCountdown--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(autoStartCountdown==-1){
                        dialogShown = false;
                        if (connected) {
                            catchButton.requestFocus();
                        } else {
                            coinText.requestFocus();
                            coinSelectionBg.setVisibility(View.VISIBLE);
                        }
                        dialogMask.setVisibility(View.GONE);
                        autoStartTimer.cancel();
                        startGame();
                    }
                }
            });
        }
    }

    /**
     * Prompt that cannot be cancelled; confirming replaces the shared user info with an empty
     * UserInfo and opens the login screen without finishing this activity.
     */
    protected void showLoginExpired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("登录信息过期，请重新登录");
        builder.setTitle("提示");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                LoginActivity.userInfo = new UserInfo();
                Intent intent = new Intent(LiveRoomActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Handles a real or emulated press on one of the four direction buttons: on down it sends the
     * button's lowercase letter, shows the pressed image and starts the move sound; on up or
     * cancel it restores the image and stops the sound. Other views and actions do nothing.
     */
    public void dispatchTouch(MotionEvent event, View view) {
        LogUtil.log("---------onTouchEvent = " + event.getAction());
        try {
            int defaultRes = 0, pressedRes = 0;
            String key = null;
            String keyDown = null;

            switch (view.getId()) {
                case R.id.btn_up:
                    key = "w";
                    keyDown = "W";
                    defaultRes = R.mipmap.btn_op_up;
                    pressedRes = R.mipmap.btn_op_up_pressed;
                    LogUtil.log("---------btn_up onTouch = " + event.getAction());
                    break;
                case R.id.btn_left:
                    key = "a";
                    keyDown = "A";
                    defaultRes = R.mipmap.btn_op_left;
                    pressedRes = R.mipmap.btn_op_left_pressed;
                    break;
                case R.id.btn_right:
                    key = "d";
                    keyDown = "D";
                    defaultRes = R.mipmap.btn_op_right;
                    pressedRes = R.mipmap.btn_op_right_pressed;
                    break;
                case R.id.btn_down:
                    key = "s";
                    keyDown = "S";
                    defaultRes = R.mipmap.btn_op_down;
                    pressedRes = R.mipmap.btn_op_down_pressed;
                    LogUtil.log("---------btn_down onTouch = " + event.getAction());
                    break;
            }

            if (key != null && keyDown != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendWsMessage(key);
                        if (pressedRes != 0)
                            view.setBackgroundResource(pressedRes);
                        if (soundEnabled) {
                            soundPlayer.playMoveSound();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (defaultRes != 0)
                            view.setBackgroundResource(defaultRes);
                        if (soundEnabled) {
                            soundPlayer.stopMoveSound();
                        }
                        break;
                }

            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the handling ends as a short toast instead of a
            // crash.
            Toast.makeText(LiveRoomActivity.this, "Touch Event Exception !", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Builds the two pulsing animations; both are created only in onCreate's logged-in branch and
     * are used when a round reaches ten seconds or a round is lost.
     */
    public void initAnimations() {

        // Shrinks the timer from 2.2x to 1.4x around its centre once a second; 10 repeats give 11
        // plays covering the last ten seconds, and the listener rewrites the text from
        // catchCountdown at each start and repeat.
        countdownAnim = new ScaleAnimation(2.2f, 1.4f, 2.2f, 1.4f,
                                           Animation.RELATIVE_TO_SELF, 0.5f,
                                           Animation.RELATIVE_TO_SELF, 0.5f);
        countdownAnim.setDuration(1000);//动画播放时间
        countdownAnim.setRepeatCount(10);//动画重复次数   0：不重复

        countdownAnim.setFillAfter(true);//动画播放完后是否返回到原位(true:不返回)
        countdownAnim.setAnimationListener(new Animation.AnimationListener() {//动画监听
            @Override
            public void onAnimationStart(Animation animation) {
                timerText.setText(catchCountdown + "\"");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                timerText.setText(catchCountdown + "\"");
            }
        });

        //-----------------
        autoStartAnim = new ScaleAnimation(1.5f, 1.1f, 1.5f, 1.1f,
                                           Animation.RELATIVE_TO_SELF, 0.5f,
                                           Animation.RELATIVE_TO_SELF, 0.5f);
        // One second per play with 5 repeats gives six plays, matching the auto-restart count from
        // 5 down to 0 that the listener writes.
        autoStartAnim.setDuration(1000);//动画播放时间
        autoStartAnim.setRepeatCount(5);//动画重复次数   0：不重复
        autoStartAnim.setFillAfter(true);//动画播放完后是否返回到原位(true:不返回)
        autoStartAnim.setAnimationListener(new Animation.AnimationListener() {//动画监听
            @Override
            public void onAnimationStart(Animation animation) {
                autoStartText.setText("" + autoStartCountdown);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                autoStartText.setText("" + autoStartCountdown);
            }
        });
    }

    /**
     * Routed through confirmExit so a running round cannot be left with back.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Click router for the controls that register this activity as their listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                confirmExit();
                break;
            // The same-style button toggles the list; opening it also refreshes its contents from
            // the server.
            case R.id.ll_same_style:
                if (sameListShown) {
                    sameListShown = false;
                    sameStyleIcon.setImageResource(R.mipmap.same_refresh);
                    sameStyleText.setText("更多同款机器");
                    sameListLayout.setVisibility(View.GONE);
                } else {
                    sameListShown = true;
                    sameStyleIcon.setImageResource(R.mipmap.same_close);
                    sameStyleText.setText("关闭同款列表");
                    sameListLayout.setVisibility(View.VISIBLE);
                    requestSameList();
                }
                break;
            case R.id.tv_coin:
                startGame();
                break;
            // Catch: sends c, stops the timer display, sets catchCountdown to 0 so the next
            // CountdownTask tick cancels its timer, and fills the progress bar; the center and
            // enter keys in onKeyDown do the same.
            case R.id.im_catch:
                sendWsMessage("c");
                timerText.clearAnimation();
                catchCountdown = 0;
                timerText.setVisibility(View.GONE);
                if (noticeText.getVisibility() == View.GONE) {
                    noticeText.setText("已下抓，请等待游戏结果...");
                    noticeText.setVisibility(View.VISIBLE);
                }
                catchProgress.setProgress(maxCatchTime);
                MobclickAgent.onEvent(this, "oper_catch");
                break;
            // The pay button uses the same top-up message 1000 as a short balance in startGame.
            case R.id.ll_pay:
                uiHandler.sendEmptyMessage(1000);
                break;
        }
    }

    /**
     * Builds the screen for the room in the room_info extra, then creates uiHandler, then, only
     * when a token exists, loads settings, the pay dialog, animations and the first same-style
     * row. uiHandler must exist before onResume, whose requests reply to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.log("onCreate");
        // Landscape only, with either landscape direction allowed by the sensor.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_live_room_landscape);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        AppUtil.initActivity(LiveRoomActivity.this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.bar_layout).setVisibility(View.GONE);
        }
        //获取RoomInfo
        roomInfo = (RoomInfo) getIntent().getSerializableExtra("room_info");
        // The room's price text becomes an int before initViews, which shows it on the price
        // label.
        price = AppUtil.toInt(roomInfo.getPrice());
        initViews();
        refreshRoomView();
        // Central reply handler for every request and the top-up message; created on the main
        // thread, it updates views directly.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int type = msg.what;
                String result = (String) msg.obj;
                // what: 1 = request failed, 0 = request succeeded, 1000 = top-up needed
                if (type == 1) {
                    waitMask.setVisibility(View.GONE);
                    Toast.makeText(LiveRoomActivity.this, msg.arg1 + "请求返回错误：" + result, Toast.LENGTH_SHORT).show();
                } else if (type == 0) {
                    int what = msg.arg1;
                    switch (what) {
                        // Join reply: an address starts the socket; without one the round cannot
                        // start, so the mask goes and start shows the disabled queue label.
                        case 101:
                            wsUrl = JsonParser.parseWsUrl(result);
                            LogUtil.log("REQ_TYPE_GET_WS = " + result);
                            LogUtil.info("------ wsUrl = " + wsUrl);
                            if (wsUrl == null) {
                                waitMask.setVisibility(View.GONE);
                                connected = false;
                                setStartButton("前面还有1人", false);
                            } else {
                                connectWebSocket(wsUrl);
                            }
                            break;
                        case 105:
                            JsonParser.parseRecords(result, recordItems);
                            // Records are shown only outside a round, and the list gets a fixed
                            // height of 76dp per record: three records make it 228dp.
                            if (recordItems.size() > 0) {
                                if (catchCountdown == 0) {
                                    recordLayout.setVisibility(View.VISIBLE);
                                    bottomView.setVisibility(View.VISIBLE);
                                }
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup
                                                                                                         .LayoutParams.MATCH_PARENT, recordItems
                                                                                                         .size() * DensityUtil.dp2px(76));
                                recordList.setLayoutParams(params);
                            }
                            recordAdapter.notifyDataSetChanged();
                            break;
                        // Same-style reply: the list is replaced, refreshSameList drops this room
                        // and rebuilds the cards, and the counts are read afterwards so they match
                        // the rebuilt row.
                        case 104:
                            sameRoomList.clear();
                            JsonParser.parseSameRooms(result, sameRoomList);
                            refreshSameList(sameRoomList);
                            idleNumText.setText("" + idleCount);
                            sameNumText.setText("" + sameRoomList.size());
                            break;
                        case 106:
                            LogUtil.log("REQ_TYPE_GET_ROOM_INFO = " + result);
                            String errCode = JsonParser.parseRoomInfo(result, roomInfo);
                            // parseRoomInfo updates roomInfo in place and returns an error code. A
                            // session error while no round is open stops polling and shows the
                            // login prompt; otherwise the view is redrawn.
                            if ("ERR_SESSION_000001".equals(errCode) && !connected) {
                                balanceTimer.cancel();
                                showLoginExpired(); //登录信息过期，请重新登录
                            } else {
                                refreshRoomView();
                            }
                            break;
                        // Chat reply: works out how many messages at the end of the new list are
                        // not yet shown and appends only those.
                        case 109:
                            LogUtil.log("REQ_TYPE_GET_CHAT_INFO = " + result);
                            List<ChatItem> newestList = new ArrayList<ChatItem>();
                            JsonParser.parseChatMessages(result, newestList, LoginActivity.userInfo.getUserId());
                            if (newestList != null) {
                                // First trim the old copy from the front so it is no longer than
                                // the new list.
                                while (chatList.size() > newestList.size()) {
                                    chatList.remove(0);
                                }
                                // find how many of the newest messages are not shown yet
                                int diff = 0;
                                // Tries a growing number of new tail items: undo the previous try,
                                // append the last diff items of the new list, trim from the front,
                                // stop when the copy equals the new list. Example: shown [A, B, C]
                                // and new [B, C, D]; diff 1 appends D, trimming gives [B, C, D],
                                // which matches, so only D reaches the screen.
                                while (!chatListEquals(chatList, newestList)) {
                                    LogUtil.log("!mChatList.equals(chatList) diff = " + diff);
                                    for (int i = diff; i > 0; i--) {
                                        LogUtil.log("mChatList.remove tmpDiff = " + i);
                                        chatList.remove(chatList.size() - 1);
                                    }
                                    diff++;
                                    for (int i = diff; i > 0; i--) {
                                        LogUtil.log("mChatList.add tmpDiff = " + i);
                                        chatList.add(newestList.get(newestList.size() - i));
                                    }
                                    while (chatList.size() > newestList.size()) {
                                        chatList.remove(0);
                                    }
                                }
                                LogUtil.log("mChatList == chatList diff = " + diff);
                                // diff 0 means nothing is new. From an empty copy every item of
                                // the new list is appended, oldest first, since only a full copy
                                // matches.
                                if (diff > 0) {
                                    int i;
                                    for(i=newestList.size()-diff;i<newestList.size();i++) {
                                        appendChatLine(newestList.get(i).getUserName(), newestList.get(i).getContent());
                                    }
                                }
                            }
                            break;
                        case 108:
                            LogUtil.log("REQ_TYPE_SEND_CHAT_MESSAGE = " + result);
                            requestChatMessages();
                            break;
                    }
                } else if (type == 1000) {
                    // Top-up: one SDK type opens a separate pay activity, any other value shows
                    // PayDialog.
                    if (TextUtils.equals(sdkType, "咪咕")) {
                        Intent intent = new Intent(LiveRoomActivity.this, MiguPayActivity.class);
                        startActivity(intent);
                    } else {
                        // A room opened without a token has no pay dialog yet.
                        if (resultView == null) {
                            resultView = new PayDialog(LiveRoomActivity.this);
                        }
                        resultView.showDialog();
                    }
                }
            }
        };

        // Without a token only the login prompt is shown. Sound, music, the pay dialog, the
        // animations and the same-style list are set up only in the else branch; the top-up
        // message creates the pay dialog when it is missing.
        if (LoginActivity.userInfo.getToken() == null) {
            // 登录信息过期
            showLoginExpired();
        } else {
            // Decides up front whether the start path must wait for a top-up.
            if (LoginActivity.userInfo.getBalance() - price >= 0) {
                waitingForCoins = false;
            } else {
                waitingForCoins = true;
            }

            // Sound and music choices come from AddressCache; music plays through the bound
            // service.
            soundEnabled = AddressCache.isSoundEnabled();
            if (AddressCache.isMusicEnabled()) {
                bindMusicService();
            }
            resultView = new PayDialog(this);
            initAnimations();
            if (MainActivity.showType == 1) {
                MainActivity.showType = 2;
            }
            // The room from the intent already carries its same-style rooms, so the row is filled
            // without a request.
            refreshSameList(roomInfo.getSameRooms());
        }
    }

    /**
     * Releases the pay dialog, clears the avatar row, unbinds music if still bound, cancels the
     * timers and releases the sounds.
     */
    @Override
    protected void onDestroy() {
        if (resultView != null) {
            resultView.release();
        }
        super.onDestroy();
        LogUtil.log("onDestroy");
        if (topContainer != null) topContainer.removeAllViews();
        //-----------
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        mainTimer.cancel();
        countdownTimer.cancel();
        balanceTimer.cancel();
        refreshTimer.cancel();
        soundPlayer.release();
    }

    /**
     * D-pad handling for remotes. Each press first calls updateFocusMode(false) while connected
     * with the controls visible, else updateFocusMode(true). While connected, direction keys focus
     * and press the matching button and center or enter catches; otherwise they fall through to
     * normal focus movement.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(upButton.getVisibility()==View.VISIBLE&&connected) {
            updateFocusMode(false);
        }else {
            updateFocusMode(true);
        }
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                LogUtil.log("---back--->");
                confirmExit();
                // Consumed here, so onBackPressed does not run confirmExit a second time.
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                LogUtil.log("---up--->");
                if(connected) {
                    upButton.requestFocus();
                    emulateTouch(upButton);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(connected) {
                    LogUtil.log("---down--->");
                    downButton.requestFocus();
                    emulateTouch(downButton);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                LogUtil.log("---left--->");
               if(connected) {
                   leftButton.requestFocus();
                   emulateTouch(leftButton);
               }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                LogUtil.log("---right--->");
                if(connected) {
                    rightButton.requestFocus();
                    emulateTouch(rightButton);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(connected) {
                    catchButton.requestFocus();
                    sendWsMessage("c");
                    timerText.clearAnimation();
                    catchCountdown = 0;
                    timerText.setVisibility(View.GONE);
                    if (noticeText.getVisibility() == View.GONE) {
                        noticeText.setText("已下抓，请等待游戏结果...");
                        noticeText.setVisibility(View.VISIBLE);
                    }
                    catchProgress.setProgress(maxCatchTime);
                    MobclickAgent.onEvent(this, "oper_catch");
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                LogUtil.log("---点击菜单键--->");
                break;
        }
        // Every key except back still reaches the default handling, so focus movement also runs
        // after the press.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Release half of the D-pad handling: while connected it releases the emulated press, then
     * with the result overlay up sends up and left to cancel and down and right to again, else
     * focuses the catch button. Without a connection focus returns to the start button.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(connected) {
                    catchButton.requestFocus();
                }else{
                    coinText.requestFocus();
                    coinSelectionBg.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                LogUtil.log("---up--->");
                if(connected) {
                    emulateTouchUp(upButton);
                    if(dialogShown&&againButton!= null && cancelButton!=null) {
                        cancelButton.setFocusable(true);
                        cancelButton.requestFocus();
                        againButton.setFocusable(false);
                    }else {
                        if(cancelButton!=null) {
                            cancelButton.setFocusable(false);
                        }
                        catchButton.requestFocus();
                    }
                }else{
                    coinText.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(connected) {
                    LogUtil.log("---down--->");
                    emulateTouchUp(downButton);
                    if(dialogShown&&againButton!= null && cancelButton!=null) {
                        againButton.setFocusable(true);
                        againButton.requestFocus();
                        cancelButton.setFocusable(false);
                    }else {
                        if(againButton!=null) {
                            againButton.setFocusable(false);
                        }
                        catchButton.requestFocus();
                    }
                }else{
                    coinText.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                LogUtil.log("---left--->");
                if(connected) {
                    emulateTouchUp(leftButton);
                    if(dialogShown&&againButton!= null && cancelButton!=null) {
                        cancelButton.setFocusable(true);
                        cancelButton.requestFocus();
                        againButton.setFocusable(false);
                    }else {
                        if(cancelButton!=null) {
                            cancelButton.setFocusable(false);
                        }
                        catchButton.requestFocus();
                    }
                }else{
                    coinText.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                LogUtil.log("---right--->");
                if(connected) {
                    emulateTouchUp(rightButton);
                    if(dialogShown&&againButton!= null && cancelButton!=null) {
                        againButton.setFocusable(true);
                        againButton.requestFocus();
                        cancelButton.setFocusable(false);
                    }else {
                        if(againButton!=null) {
                            againButton.setFocusable(false);
                        }
                        catchButton.requestFocus();
                    }
                }else{
                    coinText.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if(connected){
                    catchButton.requestFocus();
                }else{
                    coinText.requestFocus();
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stops polling, the balance refresh and the auto-restart when the screen leaves the
     * foreground, and reports quit unless a round is open; paused keeps a later loss from starting
     * the auto-restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log("onPause()");
        paused = true;
        if (balanceTimer != null) {
            balanceTimer.cancel();
        }
        if (!connected) {
            sendPlayerOperation(typeQuit);
        }
        autoStartTimer.cancel();
        if (refreshTimer != null) refreshTimer.cancel();
        autoStartLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts polling, the short balance refresh and music, reports entering the room when no
     * round is open, and reloads records outside a round. The final setStartButton still depends
     * on videoReady.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        resumeCount = 0;
        if (!connected) {
            sendPlayerOperation(typeEnter);
        }

        LogUtil.log("onResume() balance = " + LoginActivity.userInfo.getBalance());
        // New Timer objects are needed here because onPause cancelled the previous ones.
        balanceTimer = new Timer(true);
        balanceTimer.scheduleAtFixedRate(new BalanceTask(), 2000, 5000);
        balanceText.setText("余额：" + LoginActivity.userInfo.getBalance() + "币");
        scrollView.smoothScrollTo(0, 0);
        if(catchCountdown==0){
            requestRoomRecords();
        }
        refreshCount = 0;
        refreshTimer = new Timer(true);
        refreshTimer.scheduleAtFixedRate(new RefreshTask(), 500, 500);
        if (AddressCache.isMusicEnabled() && !serviceBound) {
            bindMusicService();
        }
        setStartButton("", true);
    }

    /**
     * Unbinds music when the activity is no longer visible; onResume binds again if music is on.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Same mapping as dispatchTouch for touch listeners on the direction buttons, without the
     * exception guard. Returns false so the view's own touch handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int defaultRes = 0, pressedRes = 0;
        String key = null;
        String keyDown = null;
        switch (view.getId()) {
            case R.id.btn_up:
                key = "w";
                keyDown = "W";
                defaultRes = R.mipmap.btn_op_up;
                pressedRes = R.mipmap.btn_op_up_pressed;
                break;
            case R.id.btn_left:
                key = "a";
                keyDown = "A";
                defaultRes = R.mipmap.btn_op_left;
                pressedRes = R.mipmap.btn_op_left_pressed;
                break;
            case R.id.btn_right:
                key = "d";
                keyDown = "D";
                defaultRes = R.mipmap.btn_op_right;
                pressedRes = R.mipmap.btn_op_right_pressed;
                break;
            case R.id.btn_down:
                key = "s";
                keyDown = "S";
                defaultRes = R.mipmap.btn_op_down;
                pressedRes = R.mipmap.btn_op_down_pressed;
                break;
        }
        View currentView = view;
        if (key != null && keyDown != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log("ACTION_DOWN");
                    sendWsMessage(key);
                    if (pressedRes != 0)
                        currentView.setBackgroundResource(pressedRes);
                    if (soundEnabled) {
                        soundPlayer.playMoveSound();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (defaultRes != 0)
                        currentView.setBackgroundResource(defaultRes);
                    if (soundEnabled) {
                        soundPlayer.stopMoveSound();
                    }
                    break;
            }

        }
        return false;
    }
}
