/*
 * Reacts to system volume-change broadcasts by reading the current music-stream volume and passing
 * it to up to two listeners held in static slots. Slot 2 is notified before slot 1.
 */
package com.dortetix.zww.tv.mitv.pjh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class MyVolumeReceiver extends BroadcastReceiver {

    /**
     * These are static so every receiver instance the system creates reaches the same listeners.
     * Each setter replaces its slot, and passing null empties it.
     */
    private static VolumeCallBack mCallBack1, mCallBack2;
    private AudioManager am;

    @Override
    public void onReceive(Context context, Intent intent) {
        am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));//获取系统音量
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {//判断Action
            float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);//获取系统当前音量值

            if (mCallBack2 != null) {
                mCallBack2.onChangeVolume(volumeCurrent);
            }
            if (mCallBack1 != null) {
                mCallBack1.onChangeVolume(volumeCurrent);
            }
        }
    }

    public static void setVolumeCallBack1(VolumeCallBack callBack) {
        mCallBack1 = callBack;
    }

    public static void setVolumeCallBack2(VolumeCallBack callBack) {
        mCallBack2 = callBack;
    }

    public interface VolumeCallBack {
        void onChangeVolume(float volume);
    }
}
