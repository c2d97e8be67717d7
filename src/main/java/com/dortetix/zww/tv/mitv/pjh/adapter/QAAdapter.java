/*
 * A ListView adapter that turns a list of QuestionInfo into one TextView row per question. The
 * list is held by reference, so changes to it appear once notifyDataSetChanged is called.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.data.QuestionInfo;

import java.util.List;

/**
 * FAQ rows: each row is a TextView with the question. Rows are neither focusable nor clickable
 * themselves, so the ListView keeps the D-pad selection and reports clicks to its item click
 * listener.
 */
public class QAAdapter extends BaseAdapter {
    private Context mContext;
    private List<QuestionInfo> mList;

    public QAAdapter(Context context, List<QuestionInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to its item only while the list
        // order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        // A recycled row is reused as it is. Its padding, gravity and text size were set when it
        // was built, so only the text is replaced.
        if (convertView instanceof TextView) {
            tv = (TextView) convertView;
        } else {
            tv = new TextView(mContext);
            // 16dp and 12dp are converted to pixels for the screen density. At a density of 2.0,
            // 16dp becomes 32 px and 12dp becomes 24 px, with any fraction dropped by the int
            // cast.
            int horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    mContext.getResources().getDisplayMetrics());
            int vertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    mContext.getResources().getDisplayMetrics());
            tv.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            tv.setPadding(horizontal, vertical, horizontal, vertical);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        tv.setText(mList.get(position).getQuestion());
        return tv;
    }
}
