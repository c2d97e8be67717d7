/*
 * Lists recharge options from PayInfo, each row showing the gold amount, an optional bonus and the
 * price. As rows are bound, their containers are collected in rlStyle, so selectorStyle can move
 * focus to a row by index and store a view that becomes focusable once the last row gains focus.
 * Row clicks report their position to OnFocusItem. notifyDataSetChanged empties rlStyle so it
 * refills as rows bind again, which means selectorStyle only finds rows that getView has already
 * bound.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFocusItem;
import com.dortetix.zww.tv.mitv.pjh.data.PayInfo;

import java.util.ArrayList;
import java.util.List;

public class LvPayAdapter extends BaseAdapter{
    private List<PayInfo> mPayList;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Holder of the row bound most recently; it is reassigned on every getView call.
     */
    private MyDialogHolder mdHolder;
    private OnFocusItem mFocusCallBack;
    /**
     * Row containers in the order first bound; an index matches a list position only when rows are
     * first bound in order.
     */
    private List<RelativeLayout> rlStyle = new ArrayList<>();
    /**
     * Stored by selectorStyle; stays null until that is called.
     */
    private View btnCancel;

    public LvPayAdapter(Context ct, List<PayInfo> list){
        mContext = ct;
        mPayList = list;
        inflater = LayoutInflater.from(mContext);
        rlStyle.clear();
    }


    @Override
    public int getCount() {
        return mPayList.size();
    }

    @Override
    public Object getItem(int i) {
        return mPayList.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call, but it is used only when there is no view to
        // reuse.
        View root = inflater.inflate(R.layout.item_lv_pay, null);
        PayInfo pi = mPayList.get(position);

        if (view == null) {
            // 通过LayoutInflater获得布局文件转成View对象,, 在将此view带一个真正的对象
            view = root;
            mdHolder = new MyDialogHolder(root); //初始化MyDialogHolder
            view.setTag(mdHolder);
        } else {
            mdHolder = (MyDialogHolder) view.getTag();
        }

        // 赋值
        if (pi.getBonusGold() != 0){
            mdHolder.tv_detail.setText(pi.getBonusGold()+"币");
            mdHolder.tv_name.setText("充"+pi.getGold()+"币送");
            mdHolder.tv_detail.setVisibility(View.VISIBLE);
        }else {
            mdHolder.tv_detail.setVisibility(View.GONE);
            mdHolder.tv_name.setText(pi.getGold()+"");
        }
        // Runs even when the detail is hidden, so a hidden detail may still hold earlier text from
        // a reused row.
        changeTextColor(mdHolder.tv_detail);

        mdHolder.tv_pay.setText("¥"+pi.getCurrency());

        // The contains check keeps a reused container from being added twice.
        if (!rlStyle.contains(mdHolder.rl)){
            rlStyle.add(mdHolder.rl);
        }

        mdHolder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFocusCallBack != null){
                    mFocusCallBack.onClickFocus(position);
                }
            }
        });

        mdHolder.rl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only the last row acts; with 5 options, focusing position 4 makes the stored
                // view focusable, and nothing happens before selectorStyle has stored one.
                if (hasFocus && position == mPayList.size() -1){
                    if (btnCancel != null){
                        btnCancel.setFocusable(true);
                    }
                }
            }
        });
        return view;
    }

    private class MyDialogHolder{
        TextView tv_name, tv_detail, tv_pay;
        RelativeLayout rl;

        public MyDialogHolder(View root){
            rl = (RelativeLayout) root.findViewById(R.id.rl_pay_item);
            tv_name = (TextView) root.findViewById(R.id.tv_name_dialog_item);
            tv_detail = (TextView) root.findViewById(R.id.tv_detail_dialog_item);
            tv_pay = (TextView) root.findViewById(R.id.tv_pay_enter_item);
        }
    }

    private void changeTextColor(TextView textView){
        String txt = textView.getText().toString();
        // Colors every character but the last, e.g. "20币" gets "20" in red and leaves "币"
        // unstyled; text of one character or less is left as it is.
        if (txt.length() > 1){
            SpannableStringBuilder b = new SpannableStringBuilder(txt);
            ForegroundColorSpan redS = new ForegroundColorSpan(Color.parseColor("#e42348"));
            b.setSpan(redS,0,txt.length() - 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(b);
        }
    }

    public void selectorStyle(int pos,View view){
        // An index beyond the rows collected so far moves no focus, but the view is still stored.
        if (rlStyle.size() > pos){
            rlStyle.get(pos).requestFocus();
        }
        btnCancel = view;
    }

    public void setFocusCall(OnFocusItem onFocusItem){
        this.mFocusCallBack = onFocusItem;
    }

    @Override
    public void notifyDataSetChanged() {
        rlStyle.clear();
        super.notifyDataSetChanged();
    }
}
