/*
 * Turns the system volume-change broadcast into a music-stream level from 0 to just under 1 and
 * passes it to up to two listeners.
 */
package com.dortetix.zww.tv.pjh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * 监听系统音量变化 并通知已注册的监听
 */
public class MyVolumeReceiver extends BroadcastReceiver {
    private AudioManager audioManager;
    /**
     * Both listener fields are static, so they are shared by every receiver instance; setting one
     * to null stops calls to that slot.
     */
    private static VolumeListener firstListener;
    private static VolumeListener secondListener;


    public interface VolumeListener {
        void onVolumeChanged(float volume);
    }

    public static void setSecondListener(VolumeListener listener) {
        MyVolumeReceiver.secondListener = listener;
    }

    public static void setFirstListener(VolumeListener listener) {
        MyVolumeReceiver.firstListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            // 系统设定的最大音量
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 当前音量 / (最大音量 + 1)
            float value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (max + 1);
            if (firstListener != null) {
                firstListener.onVolumeChanged(value);
            }
            if (secondListener != null) {
                secondListener.onVolumeChanged(value);
            }
        }

    }
}
