/*
 * Runs the main lobby screen: it loads a banner list and a room list from the server and shows
 * them as a looping banner pager above a four-column room grid. ApiClient.send posts each reply to
 * the shared handler, which routes it by arg1: 6 for rooms and 16 for banners. RefreshThread polls
 * the room list every 5 s behind the requestingRooms guard. PagerThread posts pageTurnWhat every 4
 * s so the pager turns on the main thread, and IdleTask sends event 3001 each second. onCreate
 * must call setupBanners before initViews so pagerViews exists for the adapter, and bindTopButtons
 * before the idle timer starts.
 */
package com.dortetix.zww.tv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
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

import okhttp3.FormBody;

import com.dangbei.update.Update;
import com.dortetix.zww.tv.e.LogUtil;
import com.dortetix.zww.tv.pjh.a.BannerPagerAdapter;
import com.dortetix.zww.tv.pjh.a.PackAdapter;
import com.dortetix.zww.tv.pjh.activity.HUserPackActivity;
import com.dortetix.zww.tv.pjh.activity.MiguPayActivity;
import com.dortetix.zww.tv.pjh.activity.SettingActivity;
import com.dortetix.zww.tv.pjh.activity.WebActivity;
import com.dortetix.zww.tv.pjh.b.EventSender;
import com.dortetix.zww.tv.pjh.b.RoomClickListener;
import com.dortetix.zww.tv.pjh.c.ApiResult;
import com.dortetix.zww.tv.pjh.c.BannerItem;
import com.dortetix.zww.tv.pjh.c.RoomInfo;
import com.dortetix.zww.tv.pjh.d.AddressDao;
import com.dortetix.zww.tv.pjh.e.ApiClient;
import com.dortetix.zww.tv.pjh.e.ResponseParser;
import com.dortetix.zww.tv.pjh.f.AddressCache;
import com.dortetix.zww.tv.pjh.f.AppExitHelper;
import com.dortetix.zww.tv.pjh.f.PrefsUtil;
import com.dortetix.zww.tv.pjh.f.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.BannerDialog;
import com.dortetix.zww.tv.pjh.view.PayDialog;
import com.dortetix.zww.tv.pjh.view.SessionDialog;
import com.zendarel.tv.box.api.MiGuTvInterface;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static flags are shared with other screens and outlive this instance; every other field belongs
 * to one activity instance and is reset in initViews, onResume or onStop.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * When another screen sets this to true, the next onResume finishes this activity; initViews
     * sets it back to false.
     */
    public static boolean finishRequested = false;
    public static boolean shouldRefresh = true;
    /**
     * Chooses when queued popup banners appear: initPromoDialog sets 1 when the promo dialog is
     * shown and otherwise 3. With 3, onBannersLoaded shows the popups, and with 2, onResume shows
     * them and then resets the value to 0.
     */
    public static int showType = 0;
    /**
     * Static so the collapsed or expanded state of the banner area outlives this activity
     * instance.
     */
    private static boolean titleHidden = false;
    /**
     * Backs the room grid; it is changed only in place with clear and addAll, so the same list
     * object handed to PackAdapter keeps seeing the current rooms.
     */
    private List<RoomInfo> rooms = new ArrayList();
    /**
     * One dot per real banner; dot i is lit when pager position i + 1 is selected.
     */
    private List<ImageView> indicatorViews = new ArrayList();
    /**
     * Filled by ResponseParser.parseBanners. Once setupBanners runs with more than one item, it
     * holds a wrap copy at each end, so list index equals pager position.
     */
    private List<BannerItem> banners = new ArrayList();
    private BannerDialog promoDialog;
    private boolean loadingFlag = false;
    /**
     * True from the moment a Room.list request is sent until its reply, an error or onStop; while
     * it is true, requestRoomList sends nothing.
     */
    private boolean requestingRooms = false;
    private RelativeLayout viewPagerLayout;
    /**
     * Shown when a charge banner is clicked and the SDK type does not select the separate pay
     * activity.
     */
    private PayDialog loadingDialog;
    private PackAdapter roomAdapter;
    private AVLoadingIndicatorView loadingView;
    /**
     * Pager position used by the auto-turn; the handler sets it to the current item plus one
     * before moving there.
     */
    private int pageIndex = 1;
    /**
     * True only while a promo dialog opened for a pending AddressCache entry is up; its dismissal
     * then sends the user into a random type "15" room.
     */
    private boolean sessionChecking = false;
    private BannerPagerAdapter bannerAdapter;
    private ViewPager viewPager;
    private List<View> pagerViews;
    private ImageView titleToggleImage;
    private TextView emptyText;
    private GridView roomGrid;
    /**
     * Read from preferences in onCreate and compared with equals in the handler and onDestroy, so
     * it must not be null.
     */
    private String sdkType;
    /**
     * The room adapter itself; IdleTask sends event 3001 through it.
     */
    private EventSender eventSender;
    private RefreshThread refreshThread;
    /**
     * Queue of popup banner dialogs: only the head is shown, and its dismissal removes it and
     * shows the next one.
     */
    private List<BannerDialog> bannerDialogs = new ArrayList();
    /**
     * Created as a daemon timer in initViews and cancelled in onDestroy.
     */
    private Timer idleTimer;
    private ScrollView scrollView;
    private RelativeLayout leftLayout;
    private ImageView rightImage;
    /**
     * Status "1" banners collected by onBannersLoaded for popups; it is only appended to, never
     * cleared.
     */
    private List<BannerItem> pendingBanners = new ArrayList();
    /**
     * Created on the main thread as an activity field, so handleMessage runs on the main thread
     * and may touch views. Replies use what 1 for errors with the request code in arg1, and any
     * other what with arg1 6 or 16 for success. The local codes chargeWhat, roomsUpdatedWhat and
     * pageTurnWhat are tested before arg1.
     */
    @SuppressLint({"HandlerLeak"})
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages sent with sendEmptyMessage carry no obj, so result is null there, but those
            // branches never read it.
            String result = (String) msg.obj;
            if (1 == msg.what) {
                Toast.makeText(MainActivity.this, "请求错误：" + result,
                        Toast.LENGTH_SHORT).show();
                // A failed room-list request is no longer in flight, so later polls may send again.
                if (msg.arg1 == 6) {
                    MainActivity.this.requestingRooms = false;
                }
            } else if (MainActivity.this.chargeWhat == msg.what) {
                // One SDK type opens MiguPayActivity for charging; any other type shows
                // loadingDialog.
                if (MainActivity.this.sdkType.equals("咪咕")) {
                    Intent gotoMiGuPay = new Intent(MainActivity.this, MiguPayActivity.class);
                    MainActivity.this.startActivity(gotoMiGuPay);
                    return;
                } else {
                    MainActivity.this.loadingDialog.show();
                    return;
                }
            } else if (msg.what == MainActivity.this.roomsUpdatedWhat) {
                return;
            } else {
                // Moves one page forward from what is actually shown: if the current item is 2,
                // pageIndex becomes 3 and the pager goes to 3. onPageSelected then turns a wrap
                // copy back into a real page.
                if (msg.what == MainActivity.this.pageTurnWhat) {
                    if (MainActivity.this.viewPager != null) {
                        MainActivity.this.pageIndex = MainActivity.this.viewPager.getCurrentItem() + 1;
                        MainActivity.this.viewPager.setCurrentItem(MainActivity.this.pageIndex);
                        return;
                    }
                    return;
                }
                // A successful reply is routed by the request code passed to ApiClient.send;
                // replies with code 14 from the logout request fall to the default case and are
                // ignored.
                switch (msg.arg1) {
                    case 6:
                        // Records the scroll position before the grid is shown, hidden or resized.
                        MainActivity.this.savedScrollY = MainActivity.this.scrollView.getScrollY();
                        MainActivity.this.loadingView.setVisibility(View.GONE);
                        List<RoomInfo> rooms = new ArrayList();
                        // Parses into a fresh local list so that this.rooms stays unchanged until
                        // updateRooms decides whether anything differs.
                        ApiResult result2 = ResponseParser.parseRooms(result,
                                rooms);
                        // A reply without a code counts as success, the same as code "0".
                        if (result2.getCode() == null
                                || result2.getCode().equals("0")) {
                            if (rooms.size() > 0) {
                                MainActivity.this.roomGrid.setVisibility(View.VISIBLE);
                                MainActivity.this.emptyText.setVisibility(View.GONE);
                                MainActivity.this.updateRooms(rooms);
                            } else {
                                MainActivity.this.roomGrid.setVisibility(View.GONE);
                                MainActivity.this.emptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The session error code opens the shared session dialog instead of
                            // the generic failure toast.
                            if ("ERR_SESSION_000001".equals(result2.getCode())) {
                                SessionDialog.getInstance(MainActivity.this).show();
                            } else {
                                Toast.makeText(MainActivity.this,
                                        "获取房间列表失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                            MainActivity.this.roomGrid.setVisibility(View.GONE);
                            MainActivity.this.emptyText.setVisibility(View.VISIBLE);
                            MainActivity.this.emptyText.setText("数据获取失败");
                        }
                        // The requestingRooms guard is cleared here, on a failed room-list request
                        // and in onStop, so the next Room.list request goes out only after the
                        // last one has been answered.
                        MainActivity.this.requestingRooms = false;
                        // Safe to clear because updateRooms copied the elements into this.rooms
                        // with addAll and keeps no reference to this list.
                        rooms.clear();
                        return;
                    case 16:
                        // Unlike the room reply, banners are parsed straight into the field, so
                        // onBannersLoaded works on the parsed list.
                        ApiResult result3 = ResponseParser.parseBanners(result,
                                MainActivity.this.banners);
                        if (result3.getCode() == null
                                || result3.getCode().equals("0")) {
                            MainActivity.this.onBannersLoaded();
                            return;
                        } else if ("ERR_SESSION_000001".equals(result3.getCode())) {
                            SessionDialog.getInstance(MainActivity.this).show();
                            return;
                        } else {
                            Toast.makeText(MainActivity.this,
                                    "获取轮播图失败",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                    default:
                        return;
                }
            }
        }
    };
    /**
     * Local message codes, kept apart from the error code 1 that ApiClient replies use.
     */
    private final int roomsUpdatedWhat = 100;
    private final int pageTurnWhat = 200;
    private final int chargeWhat = 1000;
    /**
     * While true, IdleTask sends no idle events; it is set by onPause, onStop and an open popup
     * dialog, and cleared in onResume and initViews.
     */
    private boolean isPaused = false;
    /**
     * pendingPage and pendingJump hold a jump out of a wrap copy; it is made without animation
     * once scrolling has stopped, because jumping during a page change would cut the animation
     * short.
     */
    private int pendingPage = 0;
    private boolean pendingJump = false;
    /**
     * True while the user drags the pager; PagerThread skips its turn then.
     */
    private boolean isScrolling = false;
    /**
     * The page change listener keeps the endless loop working and keeps the indicator dots in step
     * with the page shown.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int statuCode) {
            // ViewPager scroll states are 0 idle, 1 dragging and 2 settling; at idle the pending
            // wrap jump is done.
            if (statuCode == 0) {
                if (MainActivity.this.pendingJump) {
                    MainActivity.this.pendingJump = false;
                    MainActivity.this.viewPager.setCurrentItem(MainActivity.this.pendingPage, false);
                }
                MainActivity.this.isScrolling = false;
                return;
            }
            // When settling begins, the auto-turn thread is replaced so the next automatic turn
            // comes a full 4 s after this one.
            if (2 == statuCode) {
                MainActivity.this.isScrolling = false;
                if (MainActivity.this.pagerThread != null) {
                    MainActivity.this.pagerThread.stop();
                }
                MainActivity.this.pagerThread = new PagerThread();
                return;
            }
            MainActivity.this.isScrolling = true;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Jump back into the real pages when one of the wrap-around copies is reached
            if (MainActivity.this.banners.size() > 0) {
                // Example with real banners A, B, C stored as [C, A, B, C, A]: position 0 jumps to
                // 3 (size 5 - 2), the real C, and position 4 is greater than 3, so it jumps to 1,
                // the real A.
                if (position < 1) {
                    MainActivity.this.pendingJump = true;
                    MainActivity.this.pendingPage = MainActivity.this.banners.size() - 2;
                } else if (position > MainActivity.this.banners.size() - 2) {
                    MainActivity.this.pendingJump = true;
                    MainActivity.this.pendingPage = 1;
                }
            }
            // At a wrap copy no dot matches or the match is out of range, so no dot is lit until
            // the jump lands on a real page.
            for (int i = 0; i < MainActivity.this.indicatorViews.size(); i++) {
                if (i == position - 1) {
                    MainActivity.this.indicatorViews.get(i).setBackgroundResource(R.drawable.shape_round_doc_on);
                } else {
                    MainActivity.this.indicatorViews.get(i).setBackgroundResource(R.drawable.shape_round_doc_off);
                }
            }
        }
    };
    private PagerThread pagerThread;
    private int savedScrollY = 0;
    private boolean autoPlay = true;
    private long lastBackTime = 0;

    /**
     * Runs on the timer thread once a second and sends event 3001 only while the screen is not
     * paused and focus is not on the banner area or either top button.
     */
    class IdleTask extends TimerTask {
        IdleTask() {
        }

        @Override
        public void run() {
            if (!MainActivity.this.isPaused && !MainActivity.this.viewPagerLayout.isFocused() && !MainActivity.this.leftLayout.isFocused() && !MainActivity.this.rightImage.isFocused()) {
                MainActivity.this.eventSender.sendEvent(3001);
            }
        }
    }

    /**
     * Each instance owns one worker thread that starts in the constructor; stop clears running and
     * interrupts the thread, so a sleeping thread wakes with InterruptedException and returns. A
     * stopped instance is not restarted: callers make a new PagerThread.
     */
    public class PagerThread {
        public Thread thread;
        public boolean running = true;

        public PagerThread() {
            startThread();
        }

        private void startThread() {
            if (this.thread != null) {
                stop();
            }
            this.thread = new Thread() {
                @Override
                public void run() {
                    while (PagerThread.this.running) {
                        try {
                            // Wraps the index back to the first real page when it reaches the last
                            // view; with 5 views, 4 becomes 1.
                            if (MainActivity.this.pagerViews.size() - 1 == MainActivity.this.pageIndex) {
                                MainActivity.this.pageIndex = 1;
                            }
                            sleep(4000);
                            // The worker only posts a message, because the ViewPager may be
                            // changed only on the main thread where the handler runs.
                            if (MainActivity.this.autoPlay && !MainActivity.this.isScrolling) {
                                MainActivity.this.handler.sendEmptyMessage(MainActivity.this.pageTurnWhat);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    return;
                }
            };
            this.thread.start();
        }

        public void stop() {
            this.running = false;
            this.thread.interrupt();
        }
    }

    /**
     * Builds one popup banner dialog. Dismissing it moves the queue on to the next dialog, and
     * tapping its image enters the target room and closes every queued dialog at once.
     */
    private BannerDialog createBannerDialog(String bannerUrl, final String roomId) {
        BannerDialog bannerDialog = new BannerDialog(this);
        bannerDialog.setListener(new BannerDialog.BannerDialogListener() {
            @Override
            public void onDismiss() {
                LogUtil.log("------- mBannerDialog onDismiss ---------");
                MainActivity.this.leftLayout.requestFocus();
                // Index 0 is the dialog being dismissed, since only the head of the queue is ever
                // shown.
                if (MainActivity.this.bannerDialogs.size() > 0) {
                    MainActivity.this.bannerDialogs.remove(0);
                }
                if (MainActivity.this.bannerDialogs.size() > 0) {
                    MainActivity.this.bannerDialogs.get(0).show();
                    MainActivity.this.isPaused = true;
                }
                MainActivity.this.isPaused = false;
            }

            @Override
            public void onClickImage() {
                LogUtil.log("------- mBannerDialog onClickIV ---------");
                MainActivity.this.enterRoom(roomId);
                for (BannerDialog dialog : MainActivity.this.bannerDialogs) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                MainActivity.this.bannerDialogs.clear();
                MainActivity.this.leftLayout.requestFocus();
                MainActivity.this.isPaused = false;
            }
        });
        bannerDialog.imageUrl = bannerUrl;
        return bannerDialog;
    }

    /**
     * Keeps only banners that have started, end more than 1 s from now, and whose order equals
     * their 1-based place counted from the end of the list. For example, with three items the last
     * must have order 1 and the first order 3. Status "0" items replace the pager list in reverse
     * order; status "1" items are queued as popups. If no status "0" item passes, the list is left
     * unfiltered.
     */
    private void onBannersLoaded() {
        int k = 0;
        if (this.banners.size() > 0) {
            // Status "0" items go to the pager, status "1" items are shown as popup dialogs
            List<BannerItem> enabledBanners = new ArrayList();
            for (int i = this.banners.size() - 1; i >= 0; i--) {
                k++;
                long minus = System.currentTimeMillis();
                if (this.banners.get(i).getEndTime() - minus > 1000 && this.banners.get(i).getBeginTime() - minus < 0 && k == this.banners.get(i).getOrder() && this.banners.get(i).getStatus().equals("0")) {
                    enabledBanners.add(this.banners.get(i));
                } else if (this.banners.get(i).getEndTime() - minus > 1000 && this.banners.get(i).getBeginTime() - minus < 0 && k == this.banners.get(i).getOrder() && this.banners.get(i).getStatus().equals("1")) {
                    this.pendingBanners.add(this.banners.get(i));
                }
            }
            if (enabledBanners.size() > 0) {
                this.banners.clear();
                this.banners.addAll(enabledBanners);
            }
        }
        // Popups are shown here only when the promo dialog did not open in onCreate.
        if (showType == 3) {
            this.bannerDialogs.clear();
            for (BannerItem banner : this.pendingBanners) {
                this.bannerDialogs.add(createBannerDialog(banner.getImage(), banner.getTarget()));
            }
            if (this.bannerDialogs.size() > 0) {
                this.bannerDialogs.get(0).show();
                this.isPaused = true;
            }
        }
        // The lists must be filled before the adapter is notified, and only then can the pager be
        // moved to a position that exists.
        setupBanners();
        this.bannerAdapter.notifyDataSetChanged();
        if (this.viewPager != null) {
            // Position 1 is the first real banner when wrap copies exist; a single banner has no
            // copies and sits at 0.
            if (this.pagerViews.size() > 1) {
                this.viewPager.setCurrentItem(1);
            } else {
                this.viewPager.setCurrentItem(0);
            }
        }
    }

    private void addPageListener(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(this.pageChangeListener);
    }

    /**
     * The id "jionRoom" picks a random loaded room; any other id enters the room whose id matches.
     * With no rooms or no match, nothing happens.
     */
    private void enterRoom(String id) {
        if (id.equals("jionRoom")) {
            if (this.rooms.size() > 0) {
                RoomInfo targetRoom = this.rooms.get(new Random().nextInt(this.rooms.size()));
                // Only the two playable status strings may enter; any other status, null included,
                // is shown in a toast instead.
                if (targetRoom.getStatus() == null || !(targetRoom.getStatus().equals("空闲中") || targetRoom.getStatus().equals("游戏中"))) {
                    Toast.makeText(this, "房间" + targetRoom.getStatus(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent roomIntent = new Intent(this, LiveRoomActivity.class);
                roomIntent.putExtra("room_info", targetRoom);
                startActivity(roomIntent);
                return;
            }
            return;
        }
        if (this.rooms.size() > 0) {
            for (RoomInfo roomInfo : this.rooms) {
                if (roomInfo.getId() != null && roomInfo.getId().equals(id)) {
                    if (roomInfo.getStatus() == null || !(roomInfo.getStatus().equals("空闲中") || roomInfo.getStatus().equals("游戏中"))) {
                        Toast.makeText(this, "房间" + roomInfo.getStatus(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent gotoRoom = new Intent(this, LiveRoomActivity.class);
                    gotoRoom.putExtra("room_info", roomInfo);
                    startActivity(gotoRoom);
                    return;
                }
            }
        }
    }

    /**
     * When both lists have the same size, the room lists are compared position by position on user
     * id, name, avatar, status and level, and the grid is refreshed only if one differs. These
     * values must be non-null, since equals is called on them. A change in size always replaces
     * the list: 8 rooms becoming 9 rebuilds even if the first 8 are equal.
     */
    private void updateRooms(List<RoomInfo> newRooms) {
        boolean update = false;
        if (newRooms.size() == this.rooms.size()) {
            // Each new room is compared with the old room at the same position.
            for (int i = 0; i < newRooms.size(); i++) {
                RoomInfo room = newRooms.get(i);
                RoomInfo oldRoom = this.rooms.get(i);
                RoomInfo.RoomDetail detail1 = room.getDetail();
                RoomInfo.RoomDetail detail2 = oldRoom.getDetail();
                if (!detail1.getUserId().equals(detail2.getUserId()) || !room.getName().equals(oldRoom.getName()) || !detail1.getAvatar().equals(detail2.getAvatar()) || !room.getStatus().equals(oldRoom.getStatus()) || !detail1.getLevel().equals(detail2.getLevel())) {
                    update = true;
                    break;
                }
            }
            if (update) {
                this.rooms.clear();
                this.rooms.addAll(newRooms);
                // The grid height is recomputed before notifying, so every row of the new count
                // fits.
                resizeRoomGrid();
                this.roomAdapter.notifyDataSetChanged();
                this.handler.sendEmptyMessage(this.roomsUpdatedWhat);
                return;
            }
            return;
        }
        this.rooms.clear();
        this.rooms.addAll(newRooms);
        resizeRoomGrid();
        this.roomAdapter.notifyDataSetChanged();
        this.handler.sendEmptyMessage(this.roomsUpdatedWhat);
    }

    private void startRefreshThread() {
        this.refreshThread = new RefreshThread();
    }

    /**
     * Adds one page view per banner and, when there is more than one banner, two more for the wrap
     * copies. For example, [A, B, C] becomes [A, B, C, A] and then gets get(size - 2) = C inserted
     * at 0, giving [C, A, B, C, A] and 5 views. pagerViews is not cleared, so each call appends.
     */
    private void setupBanners() {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (this.pagerViews == null) {
            this.pagerViews = new ArrayList();
        }
        for (BannerItem img : this.banners) {
            this.pagerViews.add(inflater.inflate(R.layout.item_image, null));
        }
        // Add a copy of the last item in front and of the first item at the end for endless paging
        if (this.banners.size() > 1) {
            View lastStartView = inflater.inflate(R.layout.item_image, null);
            this.pagerViews.add(lastStartView);
            View firstEndView = inflater.inflate(R.layout.item_image, null);
            this.pagerViews.add(firstEndView);
            List<BannerItem> list = this.banners;
            list.add(list.get(0));
            list = this.banners;
            list.add(0, list.get(list.size() - 2));
        }
        // Dots are built after the copies are added, so buildIndicators subtracts the two copies
        // again.
        buildIndicators();
    }

    private void requestBillboard() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Main.billboard");
        // The reply reaches the handler with request code 16.
        ApiClient.send(this.handler, 16, params);
    }

    /**
     * Sets D-pad focus paths between the two top buttons and down to the banner area, and routes
     * their clicks to onClick.
     */
    private void bindTopButtons() {
        this.leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
        this.rightImage = (ImageView) findViewById(R.id.iv_right);
        this.leftLayout.setOnClickListener(this);
        this.rightImage.setOnClickListener(this);
        this.leftLayout.setNextFocusDownId(R.id.rl_viewpager);
        this.leftLayout.setNextFocusRightId(R.id.iv_right);
        this.rightImage.setNextFocusDownId(R.id.rl_viewpager);
        this.rightImage.setNextFocusLeftId(R.id.rl_left);
    }

    /**
     * If AddressCache has a pending entry, the promo dialog is shown once, the pending flag is
     * cleared and showType becomes 1; otherwise showType becomes 3. onCreate runs on the main
     * thread, so the banner reply cannot be handled before showType is set here.
     */
    private void initPromoDialog() {
        this.sessionChecking = false;
        this.promoDialog = new BannerDialog(this);
        this.promoDialog.setListener(new BannerDialog.BannerDialogListener() {
            @Override
            public void onDismiss() {
                if (MainActivity.this.sessionChecking) {
                    MainActivity.this.promoDialog.dismiss();
                    List<RoomInfo> site = new ArrayList();
                    for (int i = 0; i < MainActivity.this.rooms.size(); i++) {
                        // Only rooms whose type is "15" take part in the random pick; with none,
                        // the dialog just closes.
                        if (MainActivity.this.rooms.get(i).getType() != null && MainActivity.this.rooms.get(i).getType().equals("15")) {
                            site.add(MainActivity.this.rooms.get(i));
                        }
                    }
                    if (site.size() > 0) {
                        RoomInfo targetRoom = site.get(new Random().nextInt(site.size()));
                        if (targetRoom.getStatus() == null || !(targetRoom.getStatus().equals("空闲中") || targetRoom.getStatus().equals("游戏中"))) {
                            Toast.makeText(MainActivity.this, "房间" + targetRoom.getStatus(), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent roomIntent = new Intent(MainActivity.this, LiveRoomActivity.class);
                            roomIntent.putExtra("room_info", targetRoom);
                            MainActivity.this.startActivity(roomIntent);
                        }
                    }
                    MainActivity.this.sessionChecking = false;
                }
            }

            @Override
            public void onClickImage() {
            }
        });
        showType = 0;
        if (AddressCache.hasPending()) {
            this.sessionChecking = true;
            this.promoDialog.showDefault();
            showType = 1;
            AddressCache.setPending(false);
            return;
        }
        showType = 3;
    }

    /**
     * Binds the views, adapters and click paths, then starts the idle timer. It needs
     * viewPagerLayout, leftLayout and rightImage set before the timer's first run, which happens
     * at once.
     */
    private void initViews() {
        finishRequested = false;
        this.requestingRooms = false;
        this.loadingDialog = new PayDialog(this);
        this.loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_main);
        this.scrollView = (ScrollView) findViewById(R.id.scroll_main);
        this.scrollView.smoothScrollTo(0, 0);
        this.titleToggleImage = (ImageView) findViewById(R.id.iv_right_pager);
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title_pager);
        this.viewPager = (ViewPager) findViewById(R.id.iv_page_main);
        ImageView refreshIconImage = (ImageView) findViewById(R.id.iv_right_main);
        TextView refreshText = (TextView) findViewById(R.id.tv_right_pager);
        this.emptyText = (TextView) findViewById(R.id.tv_empty_main);
        this.roomGrid = (GridView) findViewById(R.id.gv_list_main);
        this.roomGrid.setHorizontalSpacing(ScreenUtil.dp(2));
        this.roomGrid.setVerticalSpacing(ScreenUtil.dp(2));
        resizeRoomGrid();
        // The adapter receives this.rooms itself, which is why the list is only ever changed in
        // place.
        this.roomAdapter = new PackAdapter(this, 1, this.rooms);
        this.roomGrid.setAdapter(this.roomAdapter);
        this.eventSender = this.roomAdapter;
        this.roomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes this.rooms directly, since the grid shows the list in the
                // same order.
                RoomInfo info = MainActivity.this.rooms.get(position);
                if (info.getStatus() == null || !(info.getStatus().equals("空闲中") || info.getStatus().equals("游戏中"))) {
                    Toast.makeText(MainActivity.this, "房间" + info.getStatus(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent itemIntent = new Intent(MainActivity.this, LiveRoomActivity.class);
                itemIntent.putExtra("room_info", info);
                MainActivity.this.startActivity(itemIntent);
            }
        });
        this.roomAdapter.setClickListener(new RoomClickListener() {
            @Override
            public void onRoomClick(int position) {
                RoomInfo info = MainActivity.this.rooms.get(position);
                if (info.getStatus() == null || !(info.getStatus().equals("空闲中") || info.getStatus().equals("游戏中"))) {
                    Toast.makeText(MainActivity.this, "房间" + info.getStatus(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent itemIntent = new Intent(MainActivity.this, LiveRoomActivity.class);
                itemIntent.putExtra("room_info", info);
                MainActivity.this.startActivity(itemIntent);
            }
        });
        // Clicks on the banner area act on the current pager position; because the copies keep
        // indices aligned, banners.get(position) is the page shown. Type "1" opens a web page,
        // type "2" with target "charge" starts charging, and type "3" enters a room.
        this.viewPagerLayout = (RelativeLayout) findViewById(R.id.rl_viewpager);
        this.viewPagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = MainActivity.this.viewPager.getCurrentItem();
                LogUtil.log("--------- position vp = " + position);
                BannerItem bannerItem = MainActivity.this.banners.get(position);
                if (bannerItem.getStatus() != null && bannerItem.getStatus().equals("0")) {
                    if (bannerItem.getType().equals("1")) {
                        Intent intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("web_title", bannerItem.getTitle());
                        intent.putExtra("web_url", bannerItem.getTarget());
                        MainActivity.this.startActivity(intent);
                    } else if (bannerItem.getType().equals("2")) {
                        if (bannerItem.getTarget().equals("charge")) {
                            MainActivity.this.handler.sendEmptyMessage(MainActivity.this.chargeWhat);
                        }
                    } else if (bannerItem.getType().equals("3")) {
                        MainActivity.this.enterRoom(bannerItem.getTarget());
                    }
                }
            }
        });
        resizeViewPager();
        titleLayout.setOnClickListener(this);
        refreshIconImage.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        setupBannerPager();
        // Selecting grid position 0 or 1 sends focus up to the banner area.
        this.roomGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.log("-------- position = " + position);
                if (position <= 1) {
                    MainActivity.this.viewPagerLayout.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.isPaused = false;
        // The timer is a daemon timer, its first run is immediate and it repeats every 1000 ms.
        this.idleTimer = new Timer(true);
        this.idleTimer.scheduleAtFixedRate(new IdleTask(), 0, 1000);
    }

    /**
     * The width is the mean of the stored panel width and the screen width less 24 dp; for
     * example, a panel of 600 px and a screen of 1920 px with 24 dp = 48 px gives (600 + 1872) / 2
     * = 1236 px. The height is fixed at 190 dp.
     */
    private void resizeViewPager() {
        int imgHeight = ScreenUtil.dp(190);
        int imgWidth = PrefsUtil.getPanelWidth(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.viewPagerLayout.getLayoutParams();
        params.width = (imgWidth + (ScreenUtil.screenWidth() - ScreenUtil.dp(24))) / 2;
        params.height = imgHeight;
    }

    /**
     * Sizes the grid to show every row without its own scrolling inside the ScrollView: rows are
     * the room count divided by 4, rounded up, each 190 dp + 2 dp high. For example, 9 rooms give
     * 3 rows, and 0 rooms give height 0.
     */
    private void resizeRoomGrid() {
        int panelHeight = ScreenUtil.dp(190);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.roomGrid.getLayoutParams();
        // Four rooms per row
        params.height = (ScreenUtil.dp(2) + panelHeight) * (this.rooms.size() % 4 == 0 ? this.rooms.size() / 4 : (this.rooms.size() / 4) + 1);
        params.setMargins(ScreenUtil.dp(10), ScreenUtil.dp(10), ScreenUtil.dp(10), 0);
        this.roomGrid.setLayoutParams(params);
    }

    /**
     * Connects the adapter and page listener and starts the auto-turn thread if none is running
     * yet.
     */
    private void setupBannerPager() {
        this.bannerAdapter = new BannerPagerAdapter(this, this.pagerViews, this.banners);
        this.viewPager.setAdapter(this.bannerAdapter);
        if (this.pagerViews.size() > 1) {
            this.viewPager.setCurrentItem(1);
        } else {
            this.viewPager.setCurrentItem(0);
        }
        addPageListener(this.viewPager);
        this.bannerAdapter.setListener(new BannerPagerAdapter.BannerPagerListener() {
            @Override
            public void onBannerClick(int position) {
                BannerItem bannerItem = MainActivity.this.banners.get(position);
                if (bannerItem.getStatus() != null && bannerItem.getStatus().equals("0")) {
                    if (bannerItem.getType().equals("1")) {
                        Intent intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("web_title", bannerItem.getTitle());
                        intent.putExtra("web_url", bannerItem.getTarget());
                        MainActivity.this.startActivity(intent);
                    } else if (bannerItem.getType().equals("2")) {
                        if (bannerItem.getTarget().equals("charge")) {
                            MainActivity.this.handler.sendEmptyMessage(MainActivity.this.chargeWhat);
                        }
                    } else if (bannerItem.getType().equals("3")) {
                        MainActivity.this.enterRoom(bannerItem.getTarget());
                    }
                }
            }

            // A report of page 0 stops auto play and a report of page 1 resumes it with a fresh
            // thread; any other value leaves the thread stopped.
            @Override
            public void onBannerSelected(int currentPage) {
                if (MainActivity.this.pagerThread != null) {
                    MainActivity.this.pagerThread.stop();
                }
                if (currentPage == 0) {
                    MainActivity.this.autoPlay = false;
                } else if (currentPage == 1) {
                    MainActivity.this.autoPlay = true;
                    MainActivity.this.pagerThread = new PagerThread();
                }
            }
        });
        LogUtil.log("------- pagerThread created --------- " + this.pagerThread);
        if (this.pagerThread == null) {
            this.pagerThread = new PagerThread();
        }
    }

    /**
     * Adds one dot per real banner, with the first one lit. With a single banner, count stays 1,
     * because copies exist only when there are two or more.
     */
    private void buildIndicators() {
        LinearLayout llDocParent = (LinearLayout) findViewById(R.id.ll_img_doc);
        LinearLayout.LayoutParams docParams = new LinearLayout.LayoutParams(ScreenUtil.dp(8), ScreenUtil.dp(8));
        int count = this.banners.size();
        if (this.banners.size() > 1) {
            count -= 2;
        }
        for (int i = 0; i < count; i++) {
            ImageView doc = new ImageView(this);
            doc.setBackgroundResource(R.drawable.shape_round_doc_off);
            if (i == 0) {
                doc.setBackgroundResource(R.drawable.shape_round_doc_on);
            }
            docParams.setMargins(ScreenUtil.dp(6), 0, ScreenUtil.dp(6), 0);
            llDocParent.addView(doc, docParams);
            this.indicatorViews.add(doc);
        }
    }

    private void refreshRooms() {
        requestRoomList();
    }

    /**
     * Skips the send while an earlier request is unanswered, so the 5 s poll never stacks requests
     * behind a slow reply.
     */
    private void requestRoomList() {
        if (!this.requestingRooms) {
            this.requestingRooms = true;
            FormBody.Builder params = new FormBody.Builder();
            params.add("action", "Room.list");
            params.add("dir", "1");
            // The reply reaches the handler with request code 6.
            ApiClient.send(this.handler, 6, params);
        }
    }

    private void requestLogout() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("action", "Main.logout");
        ApiClient.send(this.handler, 14, params);
    }

    private void initHelper() {
        AddressDao.getInstance(this).clear();
    }

    /**
     * Back must be pressed twice within 2000 ms to exit; a press at t + 1500 after the first
     * exits, while one at t + 2500 shows the toast again. On exit the logout request is handed to
     * ApiClient just before System.exit ends the process.
     */
    private void exitApp() {
        if (System.currentTimeMillis() - this.lastBackTime > 2000) {
            Toast.makeText(getApplicationContext(), "再次点击退出", Toast.LENGTH_SHORT).show();
            this.lastBackTime = System.currentTimeMillis();
            return;
        }
        AppExitHelper.getInstance(this).release();
        requestLogout();
        finish();
        System.exit(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_right_main:
            case R.id.tv_right_pager:
                refreshRooms();
                return;
            case R.id.rl_title_pager:
                // Toggles the banner area and swaps the arrow icon; the state is static, so it
                // outlives this instance.
                if (titleHidden) {
                    this.viewPagerLayout.setVisibility(View.VISIBLE);
                    this.titleToggleImage.setImageResource(R.mipmap.item_top_close);
                    titleHidden = false;
                    return;
                }
                this.viewPagerLayout.setVisibility(View.GONE);
                this.titleToggleImage.setImageResource(R.mipmap.item_top_open);
                titleHidden = true;
                return;
            case R.id.rl_left:
                startActivity(new Intent(this, SettingActivity.class));
                return;
            case R.id.iv_right:
                startActivity(new Intent(this, HUserPackActivity.class));
                return;
            default:
                return;
        }
    }

    /**
     * The constructor starts a worker that calls requestRoomList and then sleeps 5 s for as long
     * as running stays true. Clearing running in onStop ends the loop after the current sleep, and
     * any exception also ends it.
     */
    private class RefreshThread {
        public boolean running = true;

        public RefreshThread() {
            startLoop();
        }

        private void startLoop() {
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (RefreshThread.this.running) {
                            MainActivity.this.requestRoomList();
                            sleep(5000);
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * The order matters: setupBanners creates pagerViews before initViews hands it to the adapter,
     * and bindTopButtons sets the views that the idle timer reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddressCache.init(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.h_activity_main);
        // The banner reply is handled on the main thread only after onCreate returns, so the views
        // set up in initViews exist by then.
        requestBillboard();
        setupBanners();
        startRefreshThread();
        bindTopButtons();
        initPromoDialog();
        initViews();
        initHelper();
        this.sdkType = PrefsUtil.getString(this, "SDK_TYPE");
        // The update check runs only for the second SDK type; an install failure shows a toast.
        if (!this.sdkType.equals("咪咕") && this.sdkType.equals("当贝")) {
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
        }
    }

    /**
     * Dismisses every dialog it owns and stops the idle timer, so no work scheduled here outlives
     * the screen.
     */
    @Override
    protected void onDestroy() {
        this.loadingDialog.dismiss();
        if (this.promoDialog != null) {
            this.promoDialog.dismiss();
        }
        for (BannerDialog dialog : this.bannerDialogs) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        this.bannerDialogs.clear();
        super.onDestroy();
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
        }
        // The banner pager loops until stopped, so it is ended with the screen.
        if (this.pagerThread != null) {
            this.pagerThread.stop();
        }
        // Only the SDK type that uses MiGuTvInterface needs its exit call.
        if (this.sdkType.equals("咪咕")) {
            MiGuTvInterface.exit(this, false, null);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed on key up, so the base class never sees it.
            case KeyEvent.KEYCODE_BACK:
                exitApp();
                LogUtil.log("---back--->");
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Pausing stops idle events until onResume clears the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.isPaused = true;
        LogUtil.log("---------onPause isPause = " + this.isPaused);
    }

    /**
     * Restarts work that onStop ended. A new RefreshThread is made because onStop nulls the field;
     * auto play and scroll state are reset; and with showType 2 the queued popups are shown once
     * before showType returns to 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // finish does not return early, so the rest of this method still runs on the way out.
        if (finishRequested) {
            finish();
        }
        // On the first resume the thread from onCreate is still set, so no second poller starts.
        if (this.refreshThread == null) {
            this.refreshThread = new RefreshThread();
        }
        LogUtil.log("---------- onResume = " + this.refreshThread.running);
        if (this.handler != null) {
            // handleMessage returns on roomsUpdatedWhat without doing anything.
            this.handler.sendEmptyMessage(this.roomsUpdatedWhat);
        }
        this.isPaused = false;
        this.autoPlay = true;
        this.isScrolling = false;
        LogUtil.log("----------mShowType = " + showType + "----- mBannerImg size = " + this.pendingBanners.size());
        if (showType == 2) {
            this.bannerDialogs.clear();
            for (BannerItem banner : this.pendingBanners) {
                this.bannerDialogs.add(createBannerDialog(banner.getImage(), banner.getTarget()));
            }
            if (this.bannerDialogs.size() > 0) {
                this.bannerDialogs.get(0).show();
                this.isPaused = true;
            }
            showType = 0;
        }
        // viewPagerLayout is null only if initViews has not run.
        if (this.viewPagerLayout != null) {
            this.viewPagerLayout.setFocusable(true);
        }
    }

    /**
     * Ends room polling and auto play while the screen is hidden. Clearing requestingRooms lets
     * the new poller started in onResume send at once, even if a reply is still outstanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.refreshThread != null) {
            this.refreshThread.running = false;
        }
        this.requestingRooms = false;
        this.autoPlay = false;
        this.isPaused = true;
        this.refreshThread = null;
        if (this.scrollView != null) {
            this.savedScrollY = this.scrollView.getScrollY();
        }
        LogUtil.log("---------onStop isPause = " + this.isPaused);
    }
}
