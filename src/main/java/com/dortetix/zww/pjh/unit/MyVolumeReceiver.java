/*
 * Turns each volume-change broadcast into a 0–1 ratio of the music stream and pushes it to up to
 * two callbacks, slot 2 first. The callbacks sit in static fields, so every receiver instance
 * shares them, and each stays set until it is replaced or cleared with null.
 */
package com.dortetix.zww.pjh.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class MyVolumeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager am = (AudioManager)context.getSystemService(context.AUDIO_SERVICE);;
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {//监听音量变化的广播
            // The ratio is current over max as floats, e.g. 6 of 15 gives 0.4; a max of 0 gives
            // NaN or Infinity rather than throwing.
            float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            //当前多媒体音量是：
            float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            //根据上面两个值设置 比率
            float volumeRatio = volumeCurrent / audioMaxVolume;
            if(mCallBack2 != null) {
                mCallBack2.onChangeVolume(volumeRatio);
            }
            if(mCallBack1 != null) {
                mCallBack1.onChangeVolume(volumeRatio);
            }
        }
    }

    private static VolumeCallBack mCallBack1 = null;
    private static VolumeCallBack mCallBack2 = null;

    public static void setVolumeCallBack1(VolumeCallBack callBack) {
        mCallBack1 = callBack;
    }
    public static void setVolumeCallBack2(VolumeCallBack callBack) {
        mCallBack2 = callBack;
    }

    public interface VolumeCallBack {
        void onChangeVolume(float volumeRatio);
    }
}
