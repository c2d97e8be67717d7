/*
 * Watches one download-manager task and, once it reports success, opens the package installer on a
 * fixed file in the public Downloads folder. Each received broadcast stores the context and, from
 * a short-lived thread, posts a status-check message with a one-second delay. The handler then
 * runs the check on the looper it was created on. The check queries the task by its id, logs the
 * status and, on success, calls the install step.
 */
package com.dortetix.zww.tv.mitv.pjh.receiver;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dortetix.zww.tv.mitv.util.log;

import java.io.File;

public class UpgradeReceiver extends BroadcastReceiver {

    private Context mContext;
    private DownloadManager mDownManager;
    private long mTaskID;
    private final int CHECK_STATUS = 3000;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_STATUS:
                    checkDownloadStatus();
                    break;
            }
        }
    };

    public UpgradeReceiver(DownloadManager downloadManager, long taskID) {
        mDownManager = downloadManager;
        mTaskID = taskID;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message m=new Message();
                m.what=CHECK_STATUS;
                mHandler.sendMessageDelayed(m,1000);
            }
        }).start();
    }

    /**
     * 检查下载中的任务状态
     */
    private void checkDownloadStatus() {
        // An id of 0 or a missing manager skips the check entirely. The cursor is closed whether
        // or not it held a row.
        if (mTaskID != 0 && mDownManager != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mTaskID);
            Cursor c = mDownManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        log.d(">>>下载暂停");
                    case DownloadManager.STATUS_PENDING:
                        log.d(">>>下载延迟");
                    case DownloadManager.STATUS_RUNNING:
                        log.d(">>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        log.d(">>>下载完成");
                        // The installed file is always Downloads/upgrade, not a path read from the
                        // query row.
                        String downloadPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "upgrade";
                        installAPK(mContext,new File(downloadPath) );
                        break;
                    case DownloadManager.STATUS_FAILED:
                        log.d(">>>下载失败");
                        break;
                }
            }
            c.close();
        }
    }


    protected void installAPK(Context context, File file) {
        if (mContext!=null&&file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri uri = Uri.parse("file://" + file.toString());

            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            // This flag is needed because the receiver's context is not an Activity, and starting
            // an activity from such a context without it is refused.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

}
