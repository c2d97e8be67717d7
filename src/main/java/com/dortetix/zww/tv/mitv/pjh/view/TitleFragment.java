/*
 * Inflates the top title bar once and returns the same view on every later onCreateView call, so
 * its setup is reapplied to the cached view. It fixes the bar height, loads the left and right
 * icons with Picasso at 50 by 50 in P.toPix2 units, scales the left label on focus and applies
 * FocusChangeStyle to the right icon and label.
 */
package com.dortetix.zww.tv.mitv.pjh.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.squareup.picasso.Picasso;

public class TitleFragment extends Fragment {


    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Cached so recreating the fragment reuses the same view; inflation does not attach it to
        // the container.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_top_title, container, false);

        RelativeLayout rl_title = (RelativeLayout) rootView.findViewById(R.id.rl_title_fragment);
        // The cast requires the title layout's parent to be a LinearLayout; any other parent type
        // throws ClassCastException.
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rl_title.getLayoutParams();
        ll.height = P.toPix2(50);


        final RelativeLayout rl_left = (RelativeLayout) rootView.findViewById(R.id.rl_left);
        final ImageView iv_back = (ImageView) rootView.findViewById(R.id.iv_left);
        final TextView tv_left = (TextView) rootView.findViewById(R.id.tv_left);

        final ImageView iv_right = (ImageView) rootView.findViewById(R.id.iv_right);
        final TextView tv_right = (TextView) rootView.findViewById(R.id.tv_right);


        Picasso.with(getActivity()).load(R.mipmap.fragment_top_setting)
                .resize(P.toPix2(50), P.toPix2(50)).into(iv_back);

        Picasso.with(getActivity()).load(R.mipmap.fragment_top_pack)
                .resize(P.toPix2(50), P.toPix2(50)).into(iv_right);

        // Enlarges the left label to 1.05 while its container has focus and returns it to normal
        // size when focus leaves.
        rl_left.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv_left.animate().scaleX(1.05f).scaleY(1.05f).start();
                } else {
                    tv_left.animate().scaleX(1).scaleY(1).start();
                }
            }
        });
        // The created objects are not stored; any effect comes from their constructors.
        new FocusChangeStyle(tv_right);
        new FocusChangeStyle(iv_right);

        // A reused view may still sit in an earlier container, and adding a view that already has
        // a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

}
