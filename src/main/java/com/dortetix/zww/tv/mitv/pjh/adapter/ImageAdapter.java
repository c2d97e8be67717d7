/*
 * Pages a caller-built list of views, pairing each by index with a PagerInfo whose picture URL is
 * loaded into that page. instantiateItem adds the page to the container and skips the image
 * request when mImgUrl shows the same URL was already requested for that position; destroyItem
 * removes the page again. Touches on a page are reported to OnClickImage as press or release
 * states, and a release within 1000 ms of the press also counts as a click. notifyDataSetChanged
 * makes the next getItemPosition calls return POSITION_NONE so the pager rebuilds its pages. mData
 * needs at least as many entries as imageViewsList.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.PagerInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.RoundTransform;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends PagerAdapter {
    private List<View> imageViewsList;
    private List<PagerInfo> mData;
    private Context mContext;
    /**
     * Maps a page position to the URL last requested for it, so re-instantiating an unchanged page
     * does not reload its image.
     */
    private Map<Integer, String> mImgUrl = new HashMap<>();
    private int mChildCount = 0;
    /**
     * Press time shared by every page; each ACTION_DOWN overwrites it.
     */
    private long beforTime = 0;
    private OnClickImage mCallback;

    public ImageAdapter(Context ct, List<View> list, List<PagerInfo> data) {
        super();
        this.imageViewsList = list;
        this.mData = data;
        mContext = ct;
    }

    @Override
    public int getCount() {
        return imageViewsList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View v = imageViewsList.get(position);
        container.setBackgroundResource(R.drawable.shape_round_red4);
        // 设置图标
        ImageView iv = (ImageView) v.findViewById(R.id.iv_page_item);
        // 判断是否需要重新设置图片资源
        if (!TextUtils.equals(mData.get(position).getPicUrl(), mImgUrl.get(position))) {
            Picasso.with(mContext).load(mData.get(position).getPicUrl()).transform(new RoundTransform(18.0F)).resize(P.toPix2(330), P.toPix2(160)).centerCrop().error(
                    R.mipmap.default_banner1).into(iv);
        }

        mImgUrl.put(position, mData.get(position).getPicUrl());

        // onTouch 回调: 0 表示按下, 1 表示抬起
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beforTime = System.currentTimeMillis();
                        if (mCallback != null) {
                            mCallback.onTouch(0);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mCallback != null) {
                            long curTime = System.currentTimeMillis();
                            // For example, a press at t and a release at t+800 ms fires onClick
                            // and then onTouch(1); a release at t+1200 ms only fires onTouch(1).
                            if(curTime - beforTime < 1000){
                                mCallback.onClick(position);
                            }
                            mCallback.onTouch(1);
                        }
                        break;
                    // A cancelled gesture, e.g. one a parent view takes over, is reported as a
                    // release without a click.
                    case MotionEvent.ACTION_CANCEL:
                        if (mCallback != null) {
                            mCallback.onTouch(1);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mCallback != null) {
                            mCallback.onTouch(0);
                        }
                        break;
                }
                // Returning true consumes every event, so the page never runs its own click
                // handling.
                return true;
            }
        });
        container.addView(v);
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // Set before the base call, because the pager queries getItemPosition for its current
        // pages when it is notified.
        mChildCount = getCount();

        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Counts down once per query: with 3 pages, the first 3 calls return POSITION_NONE and
        // later calls fall back to the default.
        if (mChildCount > 0) {
            mChildCount--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    public interface OnClickImage{
        void onClick(int pos);
        void onTouch(int state);
    }

    public void setOnClickCallBack(OnClickImage onClickImage){
        mCallback = onClickImage;
    }
}
