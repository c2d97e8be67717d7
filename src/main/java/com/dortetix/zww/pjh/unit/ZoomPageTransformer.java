package com.dortetix.zww.pjh.unit;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomPageTransformer implements ViewPager.PageTransformer {

    private static final String TAG = "PageTransformer";
    //设置最小缩放
    private static final float MIN_SCALE = 0.85f;

    // 设置最小alpha
    private static final float MIN_ALPHA = 0.3f;

    private static final float MAX_SCALE = 1.0F;

    @Override
    public void transformPage(View view, float position) {
        if(position < -1f) {//a页面滑到最左
            // This page is way off-screen to the left.
            //a页面缩放到最小状态
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
            view.setAlpha(MIN_ALPHA);
        } else if( position <= 1f){//显示b到c页面
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (MAX_SCALE - MIN_SCALE);
            if (position > 0) {
                view.setTranslationX(-scaleFactor);
            } else if (position < 0) {
                view.setTranslationX(scaleFactor);
            }
            view.setScaleY(scaleFactor);//这里改变scale之后，布局本身占的位置不会变，所以view中的内容会产生叠影
            view.setScaleX(scaleFactor);
            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (1 - MIN_ALPHA) * (1 - Math.abs(position)));
        } else { // (1,+Infinity]
            //a页面滑到最右
            // This page is way off-screen to the right.
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
            view.setAlpha(MIN_ALPHA);
        }
    }

}
