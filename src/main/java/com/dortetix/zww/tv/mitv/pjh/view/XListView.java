package com.dortetix.zww.tv.mitv.pjh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh at the top and load-more at the end.
 *
 * A refresh starts when the list, already at its top, is pulled down far enough by touch, or when
 * D-pad UP is pressed on the first row. While it runs, a header row at position 0 shows a hint;
 * stopRefresh hides it again. Reaching the last row calls onLoadMore once per arrival.
 *
 * The header row stays in the list (empty and unselectable when hidden), so adapter rows start at
 * position 1.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE_DP = 60;

    private final TextView mHeaderHint;
    private final float mPullThreshold;
    private IXListViewListener mListViewListener;
    /**
     * The caller's scroll listener. The list keeps its own listener installed and passes every
     * event on to this one.
     */
    private OnScrollListener mScrollListener;
    private boolean mEnablePullRefresh = false;
    private boolean mEnablePullLoad = false;
    private boolean mPullRefreshing = false;
    private boolean mLoadMoreCalled = false;
    private float mLastY;
    private float mPullDistance;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PULL_DISTANCE_DP,
                getResources().getDisplayMetrics());

        // The hint sits in a LinearLayout, which measures to zero height while the hint is gone.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        mHeaderHint = new TextView(context);
        mHeaderHint.setText("正在加载...");
        mHeaderHint.setGravity(Gravity.CENTER);
        mHeaderHint.setPadding(0, padding, 0, padding);
        mHeaderHint.setVisibility(GONE);
        LinearLayout header = new LinearLayout(context);
        header.addView(mHeaderHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                checkLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    /**
     * Ends a running refresh: hides the header and tells the adapter that its rows may have
     * changed, since a refresh usually adds rows to the adapter's list.
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderHint.setVisibility(GONE);
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns whether a refresh was started: it needs refresh enabled, a listener, and no refresh
     * already running.
     */
    private boolean startRefresh() {
        if (!mEnablePullRefresh || mPullRefreshing || mListViewListener == null) {
            return false;
        }
        mPullRefreshing = true;
        mHeaderHint.setVisibility(VISIBLE);
        mListViewListener.onRefresh();
        return true;
    }

    /**
     * Called from onScroll, which runs during layout, so onLoadMore is posted to run after it.
     */
    private void checkLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean atEnd = totalItemCount > getHeaderViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (!atEnd) {
            mLoadMoreCalled = false;
        } else if (mEnablePullLoad && !mLoadMoreCalled && mListViewListener != null) {
            mLoadMoreCalled = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mEnablePullLoad && mListViewListener != null) {
                        mListViewListener.onLoadMore();
                    }
                }
            });
        }
    }

    /**
     * The hidden header has no height, so the list is also at its top when the first adapter row
     * is the first child and starts at the top edge.
     */
    private boolean isAtTop() {
        return getFirstVisiblePosition() <= getHeaderViewsCount()
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    /**
     * Pull distance is summed from all touch moves while the list is at its top; the list itself
     * still gets every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean pulled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                mPullDistance = isAtTop() ? Math.max(0f, mPullDistance + dy) : 0;
                break;
            case MotionEvent.ACTION_UP:
                pulled = mPullDistance > mPullThreshold;
                mPullDistance = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPullDistance = 0;
                break;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (pulled) {
            startRefresh();
        }
        return handled;
    }

    /**
     * Callers count the rows of their own adapter; the refresh header stands before the first.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(getHeaderViewsCount() + position);
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(getHeaderViewsCount() + position, value);
    }

    /**
     * UP on the first row starts a refresh. The key is used up when the refresh added rows or is
     * still running; when it found nothing, UP moves on as usual, so focus can leave the list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFirstRowSelected()) {
            int count = getCount();
            if (startRefresh() && (mPullRefreshing || getCount() != count)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isFirstRowSelected() {
        int selected = getSelectedItemPosition();
        if (selected >= 0) {
            return selected <= getHeaderViewsCount();
        }
        return isAtTop();
    }
}
