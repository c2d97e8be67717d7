package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;

import java.util.List;

/**
 * Rows of one column of the region picker (province, city or district): each row is a one-line
 * TextView with the region name. The blank padding entries MySpinner adds have an empty name and
 * show as empty rows of the same height.
 */
public class MySpinnerAdapter extends BaseAdapter {
    private Context mContext;
    private List<RegionInfo> mList;

    public MySpinnerAdapter(Context context, List<RegionInfo> list) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView instanceof TextView) {
            tv = (TextView) convertView;
        } else {
            tv = new TextView(mContext);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    mContext.getResources().getDisplayMetrics());
            tv.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            tv.setPadding(padding, padding, padding, padding);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        tv.setText(mList.get(position).getCityName());
        return tv;
    }
}
