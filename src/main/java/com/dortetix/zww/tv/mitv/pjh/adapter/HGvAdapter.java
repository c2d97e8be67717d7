/*
 * Fills an order grid with ToyInfo cells, but only when the adapter type is H_ORDER_TYPE; for any
 * other type getView binds nothing and returns the view it was given. For each cell, getView
 * builds or reuses a MyCHolder, sets the image alignment, binds the picture and badges, marks the
 * cell as selected when its position string is in mPosList, sets the down-focus target, and routes
 * clicks to the OnFocusCall callback. mFocusDownPos is derived from the list size in the
 * constructor and again in notifyDataSetChanged. Callers that change mtList or mPosList should
 * call notifyDataSetChanged so cells are rebound and the threshold is recomputed.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HGvAdapter extends BaseAdapter{
    private Context mContext;
    private List<ToyInfo> mtList;
    /**
     * Holds positions as decimal strings, e.g. "4", because initChooseStyle matches them with
     * position + ""; a duplicate entry does no harm since only contains is checked.
     */
    public List<String> mPosList = new ArrayList<>();// 记录选中的位置
    public static final int H_ORDER_TYPE = 3;
    private int mType = 0;
    /**
     * First position that gets the explicit down target, computed as size/2+1 with integer
     * division; for 7 items that is 3+1 = 4, so positions 4 to 6 point down.
     */
    private int mFocusDownPos = 0;
    private LayoutInflater inflater;
    private OnFocusCall onFocusItem;

    public HGvAdapter(Context ct, List<ToyInfo> list, int type){
        mContext = ct;
        this.mtList = list;
        mType = type;
        // The list must be non-null here, because its size is read at construction.
        mFocusDownPos = mtList.size()/2+1;
        mPosList.clear();
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mtList.size();
    }

    @Override
    public Object getItem(int position) {
        return mtList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The holder stays null for any other type, and every use of it below sits behind the same
        // type check.
        MyCHolder mCHolder = null;
        ToyInfo mt = null;
        if (mType == H_ORDER_TYPE) {
            // The item is fetched only for the order type; setChooseData dereferences it.
            mt = mtList.get(position);
        }

        if (view == null) {
            // 通过LayoutInflater获得布局文件转成View对象,, 在将此view带一个真正的对象
            if (mType == H_ORDER_TYPE) {
                view = inflater.inflate(R.layout.h_item_gv_order, null);
                mCHolder = new MyCHolder(view); //初始化MyCHolder
                view.setTag(mCHolder);
            }
        } else {
            if (mType == H_ORDER_TYPE) {
                mCHolder = (MyCHolder) view.getTag();
            }
        }
        // 设置控件信息
        if (mType == H_ORDER_TYPE) {
            // Every visual state is set on each bind, in both branches, so a recycled cell never
            // keeps the alignment, badges or selection of its earlier position.
            setLayoutParams(position, mCHolder.img);
            setChooseData(mCHolder, mt);
            initChooseStyle(position, mCHolder);
            // Only rows in the lower part of the grid get the explicit down target. Other rows
            // keep the default focus search, also in a view recycled from a lower row.
            if (position >= mFocusDownPos) {
                mCHolder.rl.setNextFocusDownId(R.id.tv_enter_choose_h);
            } else {
                mCHolder.rl.setNextFocusDownId(View.NO_ID);
            }

            // Captured as final so the anonymous listener can hand the whole cell, not just rl, to
            // the callback.
            final View root = view;
            // The listener is replaced on every bind so a recycled cell reports its current
            // position, not the one it was first built for.
            mCHolder.rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onFocusItem != null) {
                        onFocusItem.onClickFocus(position,root);
                    }
                }
            });
        }
        return view;
    }

    private void setChooseData(MyCHolder mcHolder, ToyInfo toyInfo) {
        if (mType == H_ORDER_TYPE) {
            // The picture is requested at the size P.toPix2 gives for 102 by 82, and the default
            // toy image is shown if loading fails.
            Picasso.with(mContext).load(toyInfo.getPic()).resize(P.toPix2(102), P.toPix2(82)).error(R.mipmap.default_wawa).into(mcHolder.img);
        }
        mcHolder.name.setText(toyInfo.getName());
        mcHolder.time.setText(toyInfo.getCreateTime());

        // The free-postage badge shows only when freeMail is exactly "1"; null, empty or any other
        // value hides it.
        if (!TextUtils.isEmpty(toyInfo.getFreeMail()) && TextUtils.equals(toyInfo.getFreeMail(), "1")){
            //包邮
            mcHolder.freePostage.setVisibility(View.VISIBLE);
        }else {
            mcHolder.freePostage.setVisibility(View.GONE);
        }
        if (toyInfo.getMailType() == 1){
            mcHolder.singlePost.setVisibility(View.GONE);
        }else {
            mcHolder.singlePost.setVisibility(View.GONE);
        }

        // TextUtils.equals accepts null, so a missing item type simply hides the prize badge.
        if (TextUtils.equals(toyInfo.getItemType(),"1")){
            mcHolder.prize.setVisibility(View.VISIBLE);
        }else {
            mcHolder.prize.setVisibility(View.GONE);
        }
    }

    /**
     * 设置控件信息
     */
    private void setLayoutParams(int pos,ImageView img){
        // The cast requires the image's parent to be a RelativeLayout; addRule with 0 clears a
        // rule, which is how the opposite alignment is dropped.
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) img.getLayoutParams();

        // Even positions align the image right and odd positions align it left; a recycled view
        // drops the rule of its earlier position.
        if (pos%2 == 0){
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }else {
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    /**
     * 初始化选中样式
     */
    private void initChooseStyle(int position, MyCHolder mCHolder) {
        // Selected cells get a red image background and the "on" check icon; all others get gray
        // and the "off" icon.
        if (mPosList.size() > 0 && mPosList.contains(position + "")) {
            mCHolder.img.setBackgroundColor(mContext.getResources().getColor(R.color.color_word_red));
            mCHolder.img_choose.setImageResource(R.mipmap.item_gv_choose_on);
        } else {
            mCHolder.img.setBackgroundColor(mContext.getResources().getColor(R.color.color_gray_bg1));
            mCHolder.img_choose.setImageResource(R.mipmap.item_gv_choose_off);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Recomputed after the base call so the down-focus threshold follows the current list
        // size, e.g. growing from 4 to 10 items moves it from 3 to 6.
        mFocusDownPos = mtList.size()/2+1;
    }

    /**
     * Built once per inflated cell; its constructor fixes the container and image sizes through
     * P.toPix2, so binds never resize them.
     */
    private class MyCHolder {
        ImageView img, img_choose;
        public TextView name, time, singlePost, freePostage, prize;
        RelativeLayout rl;

        MyCHolder(View root){
            img = (ImageView) root.findViewById(R.id.iv_pic_choose_h);
            img_choose = (ImageView) root.findViewById(R.id.iv_item_choose_h);
            name = (TextView) root.findViewById(R.id.tv_name_choose_h);
            time = (TextView) root.findViewById(R.id.tv_time_choose_h);
            rl = (RelativeLayout) root.findViewById(R.id.rl_gv_item_choose_h);
            singlePost = (TextView) root.findViewById(R.id.tv_single_post);
            freePostage = (TextView) root.findViewById(R.id.tv_free_postage);
            prize = (TextView) root.findViewById(R.id.tv_prize_choose);

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            rlParams.height = P.toPix2(120);
            rlParams.width = P.toPix2(105);

            RelativeLayout.LayoutParams rlParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
            rlParams1.height = P.toPix2(82);
            rlParams1.width = P.toPix2(105);


            // The font is loaded from assets for each new holder; if it cannot be loaded the two
            // badges keep their default typeface.
            try {
                Typeface tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/W9.TTF");
                singlePost.setTypeface(tf);
                freePostage.setTypeface(tf);
            }catch (Exception e){
                // 字体加载失败时保留默认字体
            }
        }
    }

    public void setOnFocusItem(OnFocusCall callBack){
        onFocusItem = callBack;
    }

    /**
     * Receives the clicked position and the root view of that cell.
     */
    public interface OnFocusCall{
        void onClickFocus(int pos,View view);
    }
}
