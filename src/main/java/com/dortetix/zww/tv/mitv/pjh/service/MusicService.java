package com.dortetix.zww.tv.mitv.pjh.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.dortetix.zww.tv.mitv.R;

/**
 * Background music of the room screen: plays res/raw/bg_music in a loop while LiveRoomActivity is
 * bound (it binds only when the background-music setting is on).
 */
public class MusicService extends Service {
    private final IBinder mBinder = new Binder();
    private MediaPlayer mPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(this, R.raw.bg_music);
            if (mPlayer != null) {
                mPlayer.setLooping(true);
                mPlayer.start();
            }
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopMusic();
        return false;
    }

    @Override
    public void onDestroy() {
        stopMusic();
        super.onDestroy();
    }

    private void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
