/*
 * Fills payment option rows from a PayInfo list, showing each item either as a normal recharge row
 * or as a first-recharge panel. The view type given to the constructor fixes the sizes, margins
 * and backgrounds applied when a row holder is created. The public mType and mFirstId fields
 * decide, on each bind, which item gets the first-recharge panel. getView writes the texts into
 * both panels, then initParamsLayout hides one set of views and shows the other.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.PayInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.P;

import java.util.List;

public class PayAdapter extends BaseAdapter {
    //充值弹出框
    public static final int LAYOUT_DIALOG = 100;
    //充值页
    public static final int LAYOUT_ACTIVITY = 200;
    public static final int LAYOUT_FIRST_PAY = 1;//首次充值
    public static final int LAYOUT_DEFAULT_PAY = 2; //默认为2  非首次充值
    /**
     * Set from outside; with the default LAYOUT_DEFAULT_PAY, no row shows the first-recharge
     * panel.
     */
    public int mType = LAYOUT_DEFAULT_PAY;
    public int mViewType =  LAYOUT_ACTIVITY;
    /**
     * Id of the item shown as the first-recharge panel when mType is LAYOUT_FIRST_PAY.
     */
    public String mFirstId = "0";
    private final LayoutInflater inflater;
    private List<PayInfo> mList;
    /**
     * Holder of the row last bound; initParamsLayout reads it, so it must be assigned before that
     * call.
     */
    private MyHolder myHolder;

    public PayAdapter(Context context, List<PayInfo> list, int type) {
        this.mList = list;
        // The type here is either LAYOUT_DIALOG or anything else, which MyHolder treats as the
        // activity layout.
        mViewType = type;
        inflater = LayoutInflater.from(context);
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
        PayInfo p = mList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pay_activity, null);
            myHolder = new MyHolder(convertView);
            convertView.setTag(myHolder);
        } else
            myHolder = (MyHolder) convertView.getTag();

        // The price goes into both panels because which panel is visible is decided only
        // afterwards.
        myHolder.payFirst.setText("¥" + p.getCurrency());
        myHolder.pay.setText("¥" + p.getCurrency());
        myHolder.gold.setText("充 " + p.getGold() + " ");
        // A zero bonus leaves the giving text as it was from the row's previous contents.
        if (p.getBonusGold() != 0)
            myHolder.giving.setText("送 " + p.getBonusGold());
        myHolder.firstMsg.setText(p.getMemo());
        initParamsLayout(p.getId());
        return convertView;
    }

    private void initParamsLayout(String id) {
        // With mType 1 and mFirstId "3", only the item whose id is "3" gets the first-recharge
        // panel; TextUtils.equals also treats two nulls as equal.
        if ((LAYOUT_FIRST_PAY == mType) && TextUtils.equals(mFirstId, id)) {// first pay
            myHolder.goneView();
        } else {
            myHolder.visibilityView();
        }
    }

    private class MyHolder {
        TextView gold;
        TextView giving;
        TextView pay;

        TextView firstMsg;
        TextView payFirst;

        RelativeLayout rl;
        RelativeLayout rlFirst;

        MyHolder(View view) {
            gold = (TextView) view.findViewById(R.id.tv_name_activity_item);
            giving = (TextView) view.findViewById(R.id.tv_detail_activity_item);
            pay = (TextView) view.findViewById(R.id.tv_pay_enter_item);

            firstMsg = (TextView) view.findViewById(R.id.tv_name_first_item);
            payFirst = (TextView) view.findViewById(R.id.tv_pay_first_item);

            rl = (RelativeLayout) view.findViewById(R.id.rl_pay_activity_item);
            rlFirst = (RelativeLayout) view.findViewById(R.id.rl_first_item);

            // mViewType is read only when a holder is created, so changing it later affects only
            // rows inflated afterwards.
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) rlFirst.getLayoutParams();
            // Both branches set the same heights and backgrounds. The dialog layout differs only
            // in a bottom margin of 25 instead of 36 for payFirst and a left margin of 220 instead
            // of 231 for firstMsg.
            if(mViewType == LAYOUT_DIALOG) {
                rp.height = P.toPix2(240);
                rlFirst.setBackgroundResource(R.mipmap.bg_first_pay_activity);

                rp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                rp.height = P.toPix2(100);
                rl.setBackgroundResource(R.drawable.shape_round_orange);

                rp = (RelativeLayout.LayoutParams) payFirst.getLayoutParams();
                rp.bottomMargin = P.toPix2(25);

                rp = (RelativeLayout.LayoutParams) firstMsg.getLayoutParams();
                rp.leftMargin = P.toPix2(220);
                rp.topMargin = P.toPix2(90);

            }else {
                rp.height = P.toPix2(240);
                rlFirst.setBackgroundResource(R.mipmap.bg_first_pay_activity);

                rp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                rp.height = P.toPix2(100);
                rl.setBackgroundResource(R.drawable.shape_round_orange);

                rp = (RelativeLayout.LayoutParams) payFirst.getLayoutParams();
                rp.bottomMargin = P.toPix2(36);

                rp = (RelativeLayout.LayoutParams) firstMsg.getLayoutParams();
                rp.leftMargin = P.toPix2(231);
                rp.topMargin = P.toPix2(90);
            }
        }

        /**
         * The two visibility methods are exact opposites: this one shows the first-recharge panel
         * and hides the normal row, and visibilityView does the reverse.
         */
        public void goneView() {
            gold.setVisibility(View.GONE);
            giving.setVisibility(View.GONE);
            pay.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);

            rlFirst.setVisibility(View.VISIBLE);
            payFirst.setVisibility(View.VISIBLE);
            firstMsg.setVisibility(View.VISIBLE);
        }

        public void visibilityView() {
            gold.setVisibility(View.VISIBLE);
            giving.setVisibility(View.VISIBLE);
            pay.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);

            rlFirst.setVisibility(View.GONE);
            payFirst.setVisibility(View.GONE);
            firstMsg.setVisibility(View.GONE);
        }
    }
}
