package com.dortetix.zww.tv.mitv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.MainActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily check-in reminder, started by LoginActivity while its login is still in progress. It waits
 * (checking once a second, for at most a minute) for the session of that login; then, if the
 * player has not checked in today, it posts the reminder that MainActivity.initNotification()
 * describes, which opens MainActivity; then it stops.
 */
public class NoticeService extends Service {
    private static final String CHANNEL_ID = "check_in";
    private static final int MAX_CHECKS = 60;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A session already held belongs to an earlier login; the login in progress brings a new one.
        final String oldSession = BaseActivity.mUserInfo.getSession();
        mHandler.postDelayed(new Runnable() {
            private int checks;

            @Override
            public void run() {
                UserInfo user = BaseActivity.mUserInfo;
                if (user.getSession() == null || user.getSession().equals(oldSession)) {
                    if (++checks < MAX_CHECKS) {
                        mHandler.postDelayed(this, 1000);
                    } else {
                        stopSelf(startId);
                    }
                    return;
                }
                if (!isCheckedInToday(user.getLastCheckInTime())) {
                    postNotification();
                }
                stopSelf(startId);
            }
        }, 1000);
        return START_NOT_STICKY;
    }

    /**
     * Same rule as MainActivity.isNeedCheckInShow: a last check-in on today's yyyyMMdd date, or
     * later than now, counts as checked in; 0 means never.
     */
    private boolean isCheckedInToday(long lastCheckInTime) {
        if (lastCheckInTime <= 0) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        if (lastCheckInTime > currentTime) {
            return true;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        return dateFormat.format(new Date(currentTime)).equals(dateFormat.format(new Date(lastCheckInTime)));
    }

    private void postNotification() {
        log.d("NoticeService post check-in reminder");
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence contentTitle = "疯狂抓娃娃";
        CharSequence contentText = "今天还没有来抓娃娃进行签到哦！快快上线签到领取今天的奖励吧！";

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int piFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, piFlags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, contentTitle,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis() + 60 * 60 * 1000);
        manager.notify(0, builder.build());
    }
}
