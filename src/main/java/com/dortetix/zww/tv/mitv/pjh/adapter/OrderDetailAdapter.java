/*
 * Shows toy pictures in a list, with two sizes picked by the type given at construction:
 * H_ORDER_DETAIL uses 90 by 90, and any other value uses 156 by 154. ImgHolder sets the image view
 * to that size once per row, and getView requests the picture from Picasso at the same size, with
 * the default toy image on failure. getView inflates a new row on every call but keeps it only
 * when there is no row to reuse.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderDetailAdapter extends BaseAdapter{
    public static final int H_ORDER_DETAIL = 0;
    public static final int ORDER_DETAIL = 1;
    private List<ToyInfo> mList;
    private LayoutInflater inflater;
    /**
     * Holder of the row bound most recently; it is reassigned on every getView call.
     */
    private ImgHolder mHolder;
    private Context mContext;
    private int mType;

    public OrderDetailAdapter(Context ct, List<ToyInfo> list,int type){
        mContext = ct;
        mList = list;
        mType = type;
        inflater = LayoutInflater.from(ct);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflated on every call and dropped when convertView is reused.
        View view = inflater.inflate(R.layout.item_image_order, null);
        ToyInfo toy = mList.get(position);

        if (convertView == null) {
            // 通过LayoutInflater获得布局文件转成View对象,, 在将此view带一个真正的对象
            convertView = view;
            mHolder = new ImgHolder(view); //初始化ImgHolder
            convertView.setTag(mHolder);
        } else {
            mHolder = (ImgHolder) convertView.getTag();
        }

        // 赋值
        if (mType == H_ORDER_DETAIL){
            Picasso.with(mContext).load(toy.getPic()).resize(P.toPix2(90),P.toPix2(90)).error(R.mipmap.default_wawa).into(mHolder.img);
        }else {
            Picasso.with(mContext).load(toy.getPic()).resize(P.toPix2(156),P.toPix2(154)).error(R.mipmap.default_wawa).into(mHolder.img);
        }
        return convertView;
    }

    private class ImgHolder{
        ImageView img;

        public ImgHolder(View v){
            img = (ImageView) v.findViewById(R.id.iv_order_item);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
            // The cast requires the image's parent to be a RelativeLayout; any type but
            // H_ORDER_DETAIL gets the large size.
            if (mType == H_ORDER_DETAIL){
                rlParams.width = P.toPix2(90);
                rlParams.height = P.toPix2(90);
            }else {
                rlParams.width = P.toPix2(156);
                rlParams.height = P.toPix2(154);
            }
        }
    }
}
