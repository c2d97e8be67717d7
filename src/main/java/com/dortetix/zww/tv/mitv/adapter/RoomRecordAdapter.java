/*
 * ListView adapter that shows one row per PlayerInfo in the given list: the name, a converted
 * catch time and a round avatar. Rows are recycled through a ViewHolder stored in each view's tag.
 * The list reference is kept as given, so callers that change it must notify the adapter.
 */
package com.dortetix.zww.tv.mitv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.data.PlayerInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.CircleTransform;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.Func;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RoomRecordAdapter extends BaseAdapter {

    private Context mContext;
    private List<PlayerInfo> mRecordList;
    private LayoutInflater inflater;

    public RoomRecordAdapter(Context context, List<PlayerInfo> list) {
        this.mContext = context;
        this.mRecordList = list;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // The row count follows the list's current size at each call.
        return mRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows carry no distinct ids.
        return 0;
    }

    private class ViewHolder {
        TextView tv_name;
        ImageView im_icon;
        TextView tv_time;
        ViewHolder(View root) {

            tv_name = (TextView) root.findViewById(R.id.tv_user_name);
            im_icon = (ImageView) root.findViewById(R.id.im_head);
            tv_time = (TextView) root.findViewById(R.id.tv_time);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlayerInfo info = mRecordList.get(position);

        ViewHolder holder = null;
        // Inflating with a null parent drops the layout params of the XML root, which is why
        // explicit AbsListView params are set right after.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_catch_record, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  D.getDp(75));//设置ListView的子项布局参数，宽充满屏幕，高75dp
            convertView.setLayoutParams(params);
            holder = new ViewHolder(convertView);
            // Storing the holder lets a recycled convertView skip the three findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All fields are rewritten on every bind, since a recycled row still shows the previous
        // player's data.
        holder.tv_name.setText(info.getName());
        holder.tv_time.setText(Func.changeTimeToWhen(Func.longValue(info.getCatchTime())));
        //调用Picasso加载头像，缩放后裁成圆形，失败时显示默认图标
        Picasso.with(mContext).load(info.getHeadUrl())
                .resize(D.getDp(48), D.getDp(48))
                .transform(new CircleTransform())
                .error(R.mipmap.ic_launcher)
                .into(holder.im_icon);

        return convertView;
    }
}
