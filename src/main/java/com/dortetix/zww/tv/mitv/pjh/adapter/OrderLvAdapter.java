/*
 * Binds a list to rows in one of two modes picked by the type. In MANAGE_ORDER mode each order is
 * shown in an OrderView and its countdown timer is started. Any other type shows at most two toy
 * rows, with name, price and image read from the DataHelper record and the image loaded by
 * Picasso. Started timers are kept in a map keyed by row position, so a position starts only one
 * timer. cancel() stops and forgets them all, and notifyDataSetChanged calls it after refreshing.
 * A callback set through setOnFinish is attached only to timers started after it is set.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.TimeCountDown;
import com.dortetix.zww.tv.mitv.pjh.view.OrderView;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderLvAdapter extends BaseAdapter {
    /**
     * Timers started per row position; a position found here is not started again until cancel()
     * clears the map.
     */
    private Map<Integer, TimeCountDown> mTimeTaskList = new HashMap<>();

    public boolean isInitVisibility = false;
    public static final int MANAGE_ORDER = 0;
    public static final int ORDER_ITEM = 1;
    private Handler mHandler;
    private List<OrderInfo> mOList;
    private List<ToyInfo> mTList;
    private LayoutInflater inflater;
    private Context mContext;
    private int     mType;
    /**
     * mHolder and mLayout hold the row last bound by getView, not one instance per row.
     */
    private MyHolder mHolder;
    private OrderView mLayout;
    private OnFinishCall onFinish;

    /**
     * Only mTList is set and there is no handler, so the type passed should not be MANAGE_ORDER,
     * which reads mOList.
     */
    public OrderLvAdapter(Context context, int type, List<ToyInfo> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mType = type;
        mTList = list;
    }

    public OrderLvAdapter(Context context, List<OrderInfo> list, int type, Handler handler) {
        mHandler = handler;
        mContext = context;
        inflater = LayoutInflater.from(context);
        mType = type;
        mOList = list;
    }

    @Override
    public int getCount() {
        // Toy mode is capped at two rows: 5 toys give a count of 2, and 1 toy gives 1.
        return mType == MANAGE_ORDER ? mOList.size() : mTList.size() > 2 ? 2 : mTList.size();
    }

    @Override
    public Object getItem(int position) {
        return mType == MANAGE_ORDER ? mOList.get(position) : mTList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mV = null;
        OrderInfo oi = null;
        ToyInfo ti = null;
        if( mType == MANAGE_ORDER )
            oi = mOList.get(position);
        else
            ti = mTList.get(position);

        if (mType != MANAGE_ORDER) {
            mV = inflater.inflate(R.layout.item_order_fragment, null);
        } else {
            // In order mode a new OrderView is built on every call; when a recycled view is passed
            // in, the OrderView stored in its tag is used instead.
            mLayout = new OrderView(mContext, oi, mHandler);
        }
        if (convertView == null) {
            if (mType == MANAGE_ORDER) {
                convertView = mLayout.rootView;
                convertView.setTag(mLayout);
            } else {
                convertView = mV;
                mHolder = new MyHolder(convertView);
                convertView.setTag(mHolder);
            }
        } else {
            if (mType == MANAGE_ORDER)
                mLayout = (OrderView) convertView.getTag();
            else
                mHolder = (MyHolder) convertView.getTag();
        }
        if (mType == ORDER_ITEM) {
            // Name, price and image come from the stored record for the toy id; if no record is
            // found, the row's views keep whatever they showed before.
            ToyInfo tf = DataHelper.getInstance(mContext).queryToy(ti.getId());
            if (tf != null) {
                Picasso.with(mContext).load(tf.getPic()).resize(P.toPix2(82), P.toPix2(82)).into(mHolder.img);
                mHolder.name.setText(String.valueOf(tf.getName()));
                // A null or "0" price shows "0 金币"; a price of "10" shows "10 币/次".
                if (tf.getPrice() == null || tf.getPrice().equals("0"))
                    mHolder.detail.setText("0 金币");
                else
                    mHolder.detail.setText((tf.getPrice()) + " 币/次");
            }
        } else {
            log.d("----------- adapter = " + position);
            mLayout.initData(oi);
            mLayout.defaultView();
            // Only the first bind of a position starts its timer; later binds at the same position
            // still run initData and defaultView but leave the running timer alone.
            if (mLayout.mTimeCount != null
                    && mTimeTaskList.keySet().contains(position) == false) {//不在集合内
                mTimeTaskList.put(position, mLayout.mTimeCount);
                // The finish callback is attached only if it was set before this row's timer
                // starts.
                if (onFinish != null) {
                    mLayout.mTimeCount.setOnFinishCall(onFinish);
                }
                mLayout.mTimeCount.start();
            }
        }
        return convertView;
    }

    public void cancel() {
        // Null map values are skipped; clearing the map lets every position start a timer again on
        // its next bind.
        for (TimeCountDown timeTask : mTimeTaskList.values()) {
            if (timeTask != null) {
                timeTask.cancel();
            }
        }
        mTimeTaskList.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Timers are cancelled after super, so rows bound afterwards find an empty map and start
        // their own timers again.
        cancel();
    }

    public void setOnFinish(OnFinishCall  onFinish){
        this.onFinish = onFinish;
    }

    private class MyHolder {
        TextView detail;
        TextView name;
        ImageView img;

        /**
         * The image height is set to the same P.toPix2(82) value used for the Picasso resize, with
         * equal top and bottom padding.
         */
        MyHolder(View view) {
            detail = (TextView) view.findViewById(R.id.tv_detail_item_order);
            name = (TextView) view.findViewById(R.id.tv_name_item_order);
            img = (ImageView) view.findViewById(R.id.iv_order_item);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) img.getLayoutParams();
            rl.height = P.toPix2(82);
            img.setPadding(0, P.toPix2(10), 0, P.toPix2(10));
        }
    }
}
