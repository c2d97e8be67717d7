/*
 * Serves two kinds of list rows, chosen by the type given at construction: Records rows show a
 * play-history entry with picture and result, and Coin rows show a balance entry with signed
 * amount. Each constructor fills only one of the two lists, so the type passed must match the
 * constructor used, or getCount and getItem will read the list that was never set. getView fetches
 * the item, inflates or reuses the holder that matches the type, and binds its fields. A type
 * other than Records reads the balance list, but rows are only inflated for Records or Coin.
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

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.BalanceInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RecordsInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LvAdapter extends BaseAdapter {
    public static final int Records = 1;
    public static final int Coin = 2;
    private Context mContext;
    private List<RecordsInfo> mrList;
    private List<BalanceInfo> mbList;
    private LayoutInflater inflater;
    private int mType;


    /**
     * Records constructor; mbList stays null, so type must be Records.
     */
    public LvAdapter(Context ct, List<RecordsInfo> list, int type){
        this.mContext = ct;
        this.mrList = list;
        inflater = LayoutInflater.from(mContext);
        mType = type;
    }

    /**
     * Balance constructor, told apart from the other by argument order; mrList stays null.
     */
    public LvAdapter(Context ct, int type,List<BalanceInfo> list){
        this.mContext = ct;
        this.mbList = list;
        inflater = LayoutInflater.from(mContext);
        mType = type;
    }

    @Override
    public int getCount() {
        // Any type other than Records counts the balance list.
        return mType == Records ? mrList.size() : mbList.size();
    }

    @Override
    public Object getItem(int position) {
        return mType == Records ? mrList.get(position) : mbList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RecordsInfo ri = null;
        BalanceInfo bi = null;
        if (mType == Records){
            ri = mrList.get(position);
        }else {
            bi = mbList.get(position);
        }

        RecordHolder rHolder = null;
        CoinHolder cHolder = null;

        // A recycled view always has the holder of this adapter's single fixed type, so the cast
        // on the reuse path matches.
        if (view == null){
            // 通过LayoutInflater获得布局文件转成View对象,, 在将此view带一个真正的对象
            if (mType == Records){
                view = inflater.inflate(R.layout.item_lv_play_history, null);
                rHolder = new RecordHolder(view);
                view.setTag(rHolder);
            } else if(mType == Coin){
                view = inflater.inflate(R.layout.item_lv_coin, null);
                cHolder = new CoinHolder(view);
                view.setTag(cHolder);
            }
        }else {
            if (mType == Records){
                rHolder = (RecordHolder) view.getTag();
            } else if(mType == Coin){
                cHolder = (CoinHolder) view.getTag();
            }
        }

        // 赋值
        if (mType == Records){
            Picasso.with(mContext).load(ri.getUrl()).resize(P.toPix2(90),P.toPix2(90)).error(R.mipmap.ic_launcher).into(rHolder.pic);
            rHolder.name.setText(ri.getName());
            rHolder.time.setText(ri.getCreateTime());
            // A true result shows "成功" in green; false shows "失败" in red.
            if (ri.getData()){
                rHolder.status.setText("成功");
                rHolder.status.setTextColor(mContext.getResources().getColor(R.color.color_word_green));
            }else {
                rHolder.status.setText("失败");
                rHolder.status.setTextColor(mContext.getResources().getColor(R.color.color_word_red));
            }
        }else if(mType == Coin){
            // Null or empty type and time leave the TextViews untouched rather than blanking them.
            if (bi.getType() != null && !bi.getType().isEmpty()){
                cHolder.name.setText(bi.getType());
            }

            if (bi.getCreateTime() != null && !bi.getCreateTime().isEmpty()){
                cHolder.time.setText(bi.getCreateTime());
            }

            String am;
            // The price block runs only for a non-empty amount; coin type "0" appends "金币", any
            // other value, including null, appends "代币".
            if (bi.getAmount() != null && !bi.getAmount().isEmpty()){
                if(TextUtils.equals(bi.getCoinType(),"0"))
                    am = bi.getAmount()+"金币";
                else
                    am = bi.getAmount()+"代币";
                // For example, amount "20" with coin type "0" that is an expense becomes
                // R.string.subtract formatted with "20金币", in red; a gain uses R.string.add in
                // green.
                if (bi.getIsExpense()){
                    cHolder.price.setText(mContext.getString(R.string.subtract,am));
                    cHolder.price.setTextColor(mContext.getResources().getColor(R.color.color_word_red));
                }else {
                    cHolder.price.setText(mContext.getString(R.string.add,am));
                    cHolder.price.setTextColor(mContext.getResources().getColor(R.color.color_word_green));
                }
            }
        }
        return view;
    }

    /**
     * Sizes the picture to 45 by 45 and the row height to 67 through P.toPix2, once per inflated
     * row.
     */
    private class RecordHolder{
        public TextView name, status, time;
        private RelativeLayout rl;
        public ImageView pic;

        public RecordHolder(View view){
            this.pic = (ImageView) view.findViewById(R.id.iv_pic_history);
            this.name = (TextView) view.findViewById(R.id.tv_name_history);
            this.status = (TextView) view.findViewById(R.id.tv_status_history);
            this.time = (TextView) view.findViewById(R.id.tv_time_history);
            rl = (RelativeLayout) view.findViewById(R.id.rl_lv_record_item);

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) pic.getLayoutParams();
            rlParams.width = P.toPix2(45);
            rlParams.height = P.toPix2(45);

            RelativeLayout.LayoutParams rlParams1 = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            rlParams1.height = P.toPix2(67);
        }
    }

    /**
     * Sets the row height to 56 through P.toPix2, once per inflated row.
     */
    private class CoinHolder{
        public TextView name, time, price;
        private RelativeLayout rl;

        public CoinHolder(View view){
            this.name = (TextView) view.findViewById(R.id.tv_name_coin);
            this.time = (TextView) view.findViewById(R.id.tv_time_coin);
            this.price = (TextView) view.findViewById(R.id.tv_price_coin);
            rl = (RelativeLayout) view.findViewById(R.id.rl_lv_coin_item);

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            rlParams.height = P.toPix2(56);
        }
    }
}
