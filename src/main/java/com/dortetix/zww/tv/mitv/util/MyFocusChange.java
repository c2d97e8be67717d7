package com.dortetix.zww.tv.mitv.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * TV focus highlight: the view gets its focused background and grows slightly while it has focus,
 * and returns to its normal background and size when focus leaves.
 */
public class MyFocusChange implements View.OnFocusChangeListener {
    private final View mView;
    private final Drawable mNormal;
    private final Drawable mFocused;

    /**
     * The focused background is the given resource; without focus the view keeps the background
     * it had when this was made.
     */
    public MyFocusChange(View view, int focusedRes) {
        this(view, view.getBackground(), view.getResources().getDrawable(focusedRes));
    }

    public MyFocusChange(View view, int normalRes, int focusedRes) {
        this(view, view.getResources().getDrawable(normalRes), view.getResources().getDrawable(focusedRes));
    }

    public MyFocusChange(View view, Drawable normal, Drawable focused) {
        mView = view;
        mNormal = normal;
        mFocused = focused;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mView.setBackgroundDrawable(mFocused);
            mView.animate().scaleX(1.05f).scaleY(1.05f).start();
        } else {
            mView.setBackgroundDrawable(mNormal);
            mView.animate().scaleX(1.0f).scaleY(1.0f).start();
        }
    }
}
