/*
 * Binds a list of chat messages to rows that each hold a left bubble and a right bubble, only one
 * of which is shown per row. Messages whose type is "0" use the right bubble with the user's
 * picture from BaseActivity.mUserInfo. Every other type uses the left bubble with the
 * customer-service picture from BaseActivity.mConfigInfo. Rows are reused through a holder kept in
 * the view tag, and the caller's list is read directly on every count and bind.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.ChatDataInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.CircleTransform;
import com.dortetix.zww.tv.mitv.util.D;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter{
    private List<ChatDataInfo> mList = new ArrayList<ChatDataInfo>();;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Overwritten on every getView call, so it refers to the holder of the row bound most
     * recently, not to any particular row.
     */
    private MyHolder myHolder;

    public FeedbackAdapter(Context mContext,List<ChatDataInfo> mList) {
        super();
        // Keeps the caller's list itself rather than a copy, so changes the caller makes show up
        // once the list view rebinds.
        this.mList = mList;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_lv_feedback, null);
            myHolder = new MyHolder(convertView);
            convertView.setTag(myHolder);
        }else{
            myHolder=(MyHolder) convertView.getTag();
        }

        ChatDataInfo info = mList.get(position);

        // TextUtils.equals is null-safe, so a null or any other type value falls through to the
        // customer-service side.
        if(TextUtils.equals(info.getMsgType(),"0")){
            // 自己
            Picasso.with(mContext).load(BaseActivity.mUserInfo.getPic()).transform(new CircleTransform())
                    .resize(D.getDp(120), D.getDp(120)).error(R.mipmap.ic_launcher).into(myHolder.ivPicRight);
            myHolder.tvMsgRight.setText(info.getMsg());

            // Both sides are set on every bind because a recycled row may still show the other
            // side from its previous message.
            myHolder.rlLeft.setVisibility(View.GONE);
            myHolder.rlRight.setVisibility(View.VISIBLE);
        }else{
            // 客服
            String mCustomerUrl = BaseActivity.mConfigInfo.getCustomerUrl();
            // With an empty URL no load is issued, so a recycled row's left image keeps the
            // picture it showed before.
            if(!TextUtils.isEmpty(mCustomerUrl)){
                Picasso.with(mContext).load(mCustomerUrl).transform(new CircleTransform())
                        .resize(D.getDp(120), D.getDp(120)).error(R.mipmap.ic_launcher).into(myHolder.ivPicLeft);
            }
            myHolder.tvMsgLeft.setText(info.getMsg());

            myHolder.rlLeft.setVisibility(View.VISIBLE);
            myHolder.rlRight.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the six child views once per inflated row so later binds skip the findViewById
     * lookups.
     */
    private class MyHolder{
        TextView tvMsgLeft;
        ImageView ivPicLeft;
        TextView tvMsgRight;
        ImageView ivPicRight;

        RelativeLayout rlLeft;
        RelativeLayout rlRight;

        MyHolder(View view){
            tvMsgLeft = (TextView) view.findViewById(R.id.tv_content_left);
            ivPicLeft = (ImageView) view.findViewById(R.id.iv_left);
            tvMsgRight = (TextView) view.findViewById(R.id.tv_content_right);
            ivPicRight = (ImageView) view.findViewById(R.id.iv_right);
            rlLeft = (RelativeLayout) view.findViewById(R.id.rl_left);
            rlRight = (RelativeLayout) view.findViewById(R.id.rl_right);
        }
    }
}
