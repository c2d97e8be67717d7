/*
 * Gives a view a focus animation: gaining focus scales it to 105 percent, losing focus returns it
 * to 100 percent, and an optional callback is told before the animation starts.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.view.View;

public class FocusChangeStyle {
    View mView ;
    private FocusChangeStyle.OnFocusChangeCallBack callBack;
    public FocusChangeStyle(View view){
        this.mView=view;
        // The listener is installed at construction and replaces any focus listener the view
        // already had. The callback is read at event time, so it may be set later.
        onFocusChange();
    }
    public void onFocusChange(){
        mView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (callBack!=null)
                {
                    callBack.OnFocus(view,hasFocus);
                }
                if (hasFocus) {
                    mView.animate().scaleX(1.05f).scaleY(1.05f).start();
                }else {
                    mView.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });
    }
    public void setOnFocusChange(FocusChangeStyle.OnFocusChangeCallBack call)
    {
        callBack=call;
    }

    public interface OnFocusChangeCallBack{
        void OnFocus(View view ,boolean getFocus);
    }
}
