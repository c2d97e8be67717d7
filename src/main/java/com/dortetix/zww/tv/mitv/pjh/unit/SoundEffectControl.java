/*
 * Plays four short UI sound samples through one SoundPool. The constructor loads the samples and
 * reads the music-stream volume. Each public play method starts a thread that, once any sample has
 * finished loading, posts a message to a handler, which plays the matching sample at the current
 * volume and priority. The volume is kept current through MyVolumeReceiver's second callback slot,
 * and cancel releases the pool, after which play requests and volume updates are ignored.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.receiver.MyVolumeReceiver;

import java.util.HashMap;
import java.util.Map;

public class SoundEffectControl {
    private Context mContext;
    private SoundPool mSound;
    /**
     * One map holds two kinds of ids: sample ids under the *_LOAD_ID keys, set in init, and the
     * latest stream id returned by play under the matching *_PLAY_ID keys.
     */
    private Map<Integer, Integer> mStreamId = new HashMap<>();
    /**
     * Set by the load-complete listener as soon as any one sample reports, not when all four are
     * loaded.
     */
    private boolean isLoading = false;//资源是否已经加载完成
    /**
     * Raised by one on each accepted play request, so each later sound is passed a higher priority
     * than the ones before it.
     */
    private int priority = 1;

    /**
     * The music-stream level as AudioManager reports it, passed unchanged as both the left and the
     * right volume to play.
     */
    private float volumeCurrent;

    public SoundEffectControl(Context context) {
        mContext = context;
        init();
    }

    //播放ID
    private final int SOUND_DOWN_PLAY_ID = 100;
    private final int SOUND_MOVE_PLAY_ID = 200;
    private final int SOUND_START_PLAY_ID = 300;
    private final int SOUND_HOVER_PLAY_ID = 400;

    //加载ID
    private final int SOUND_DOWN_LOAD_ID = 500;
    private final int SOUND_MOVE_LOAD_ID = 600;
    private final int SOUND_START_LOAD_ID = 700;
    private final int SOUND_HOVER_LOAD_ID = 800;

    /**
     * 按钮按下音效
     */
    public void downBnt() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (isLoading) {
                    mHandler.sendEmptyMessage(SOUND_DOWN_PLAY_ID);
                    priority = priority + 1;
                    // A press also calls moveBnt, so both the press sample and the move sample are
                    // requested.
                    moveBnt();
                }
            }
        }.start();
    }

    /**
     * 按钮松开音效
     */
    public void loosenBnt() {

    }

    /**
     * 移动切换按钮音效
     */
    public void moveBnt() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (isLoading) {
                    mHandler.sendEmptyMessage(SOUND_MOVE_PLAY_ID);
                    priority = priority + 1;
                }
            }
        }.start();
    }

    /**
     * 开始抓娃娃按钮音效
     */
    public void startBnt() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (isLoading) {
                    mHandler.sendEmptyMessage(SOUND_START_PLAY_ID);
                    priority = priority + 1;
                }
            }
        }.start();
    }

    /**
     * 悬浮挑选娃娃操作音效
     */
    public void hoverBnt() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (isLoading) {
                    mHandler.sendEmptyMessage(SOUND_HOVER_PLAY_ID);
                    priority = priority + 1;
                }
            }
        }.start();
    }


    /**
     * 循环播放按钮音效
     */
    public void circulationBnt() {
    }

    public void soleBnt() {

    }

    /**
     * After release the handler finds mSound null and ignores play messages. The pool is not
     * rebuilt, since init only runs from the constructor.
     */
    public void cancel() {
        if (mSound != null) {
            mSound.release();
            mSound = null;
        }
    }

    public void onPause(int StreamId) {
        if (mSound != null) {
            mSound.pause(StreamId);
        }
    }

    public void onResume(int StreamId) {
        if (mSound != null) {
            mSound.resume(StreamId);
        }
    }

    public void onStop(int StreamId) {
        if (mSound != null) {
            mSound.stop(StreamId);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int playId;
            if (mSound != null) {
                switch (msg.what) {
                    //播放ID
                    case SOUND_DOWN_PLAY_ID:
                        // A loop count of 0 plays the sample once and a rate of 1 is normal speed.
                        // The returned stream id is kept under the play key.
                        playId = mSound.play(mStreamId.get(SOUND_DOWN_LOAD_ID), volumeCurrent, volumeCurrent, priority, 0, 1L);
                        mStreamId.put(SOUND_DOWN_PLAY_ID, playId);
                        break;
                    case SOUND_MOVE_PLAY_ID:
                        playId = mSound.play(mStreamId.get(SOUND_MOVE_LOAD_ID), volumeCurrent, volumeCurrent, priority, 0, 1L);
                        mStreamId.put(SOUND_MOVE_PLAY_ID, playId);
                        break;
                    case SOUND_START_PLAY_ID:
                        playId = mSound.play(mStreamId.get(SOUND_START_LOAD_ID), volumeCurrent, volumeCurrent, priority, 0, 1L);
                        mStreamId.put(SOUND_START_PLAY_ID, playId);
                        break;
                    case SOUND_HOVER_PLAY_ID:
                        playId = mSound.play(mStreamId.get(SOUND_HOVER_LOAD_ID), volumeCurrent, volumeCurrent, priority, 0, 1L);
                        mStreamId.put(SOUND_HOVER_PLAY_ID, playId);
                        break;
                }
            }
        }
    };

    private void init() {
        if (mSound == null) {
            // One stream per sample, so the move sound does not cut off the press sound.
            mSound = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            mStreamId.clear();
            mStreamId.put(SOUND_DOWN_LOAD_ID, mSound.load(mContext, R.raw.app_bnt, 1));
            mStreamId.put(SOUND_MOVE_LOAD_ID, mSound.load(mContext, R.raw.circulation, 1));
            mStreamId.put(SOUND_START_LOAD_ID, mSound.load(mContext, R.raw.start_game, 1));
            mStreamId.put(SOUND_HOVER_LOAD_ID, mSound.load(mContext, R.raw.hover, 1));
        }
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        mSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                isLoading = true;
            }
        });
        // The slot holds a single callback, so only the most recently constructed instance
        // receives volume changes. After cancel, updates are dropped because mSound is null.
        MyVolumeReceiver.setVolumeCallBack2(new MyVolumeReceiver.VolumeCallBack() {
            @Override
            public void onChangeVolume(float volume) {
                if (mSound != null) {
                    volumeCurrent = volume;
                }
            }
        });
    }
}
