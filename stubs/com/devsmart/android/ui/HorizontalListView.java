/*
 * Stand-in for the HorizontalListView class of the devsmart Android UI library, which the app
 * imports but which is not published in any Maven repository. This is new code written for this
 * build from what the app calls (ui/CarouselView and the alert strip of StudentDetailsActivity):
 * an AdapterView that lays its items out left to right, scrolls them by drag and fling with
 * mScroller, and reports taps through the item click listener.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are laid out left to right at their measured widths, and only the items in view are
 * kept as children. When a jump leaves no child in view, the skipped items are taken to be as
 * wide as the last measured one.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    protected Scroller mScroller;
    private ListAdapter mAdapter;
    private final GestureDetector mGestureDetector;
    /**
     * Views taken out of the layout, kept for reuse per adapter view type.
     */
    private List<List<View>> mRecycledViews = new ArrayList<List<View>>();
    private final Rect mHitRect = new Rect();

    /** Adapter position of the leftmost child. */
    private int mFirstPosition;
    /** Left edge of the leftmost child, in content coordinates. */
    private int mFirstLeft;
    /** Scroll offset wanted by the next layout. */
    private int mNextX;
    /** Largest scroll offset; known once the last item has been laid out. */
    private int mMaxX = Integer.MAX_VALUE;
    private int mLastItemWidth;
    private boolean mDataChanged;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Same scroll position, fresh views
            synchronized (HorizontalListView.this) {
                mDataChanged = true;
            }
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            requestLayout();
        }
    };

    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                synchronized (HorizontalListView.this) {
                    mNextX += (int) distanceX;
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                synchronized (HorizontalListView.this) {
                    mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(mHitRect);
                    if (mHitRect.contains((int) e.getX(), (int) e.getY())) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);

        mRecycledViews = new ArrayList<List<View>>();
        for (int i = 0; i < adapter.getViewTypeCount(); i++) {
            mRecycledViews.add(new ArrayList<View>());
        }
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(final int position) {
    }

    /**
     * Scrolls smoothly so that the content offset x is at the left edge.
     */
    public synchronized void scrollTo(final int x) {
        mScroller.startScroll(mNextX, 0, x - mNextX, 0);
        requestLayout();
    }

    private synchronized void reset() {
        mScroller.forceFinished(true);
        mFirstPosition = 0;
        mFirstLeft = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mDataChanged = true;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Seen here, before any touch listener of the caller can consume the event
        boolean handled = mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    protected synchronized void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }

        if (mDataChanged) {
            removeAllViewsInLayout();
            mMaxX = Integer.MAX_VALUE;
            mDataChanged = false;
        }

        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        if (mNextX < 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }

        fill(mNextX);
        if (mNextX > mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
            fill(mNextX);
        }

        int childLeft = getPaddingLeft() + mFirstLeft - mNextX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            child.layout(childLeft, getPaddingTop(), childLeft + childWidth, getPaddingTop() + child.getMeasuredHeight());
            childLeft += childWidth;
        }

        if (!mScroller.isFinished()) {
            postOnAnimation(mRequestLayout);
        }
    }

    /**
     * Makes the children cover the window [x, x + width) of the content.
     */
    private void fill(final int x) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = mAdapter.getCount();

        removeLeftOf(x);
        // Children right of the window
        while (getChildCount() > 0 && rightEdge() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= x + width) {
            recycle(getChildCount() - 1, mFirstPosition + getChildCount() - 1);
        }

        if (count == 0) {
            mMaxX = 0;
            return;
        }

        if (getChildCount() == 0) {
            if (mLastItemWidth > 0) {
                int skipped = (x - mFirstLeft) / mLastItemWidth;
                mFirstPosition += skipped;
                mFirstLeft += skipped * mLastItemWidth;
            }
            if (mFirstPosition < 0) {
                mFirstPosition = 0;
                mFirstLeft = 0;
            } else if (mFirstPosition >= count) {
                mFirstLeft -= (mFirstPosition - count + 1) * mLastItemWidth;
                mFirstPosition = count - 1;
            }
        }

        int right = rightEdge();
        int nextPosition = mFirstPosition + getChildCount();
        while (nextPosition < count && right < x + width) {
            right += obtainView(nextPosition, -1).getMeasuredWidth();
            nextPosition++;
        }
        if (nextPosition == count) {
            mMaxX = Math.max(0, right - width);
        }

        removeLeftOf(x);
        while (mFirstPosition > 0 && mFirstLeft > x) {
            mFirstPosition--;
            mFirstLeft -= obtainView(mFirstPosition, 0).getMeasuredWidth();
        }
    }

    /**
     * Removes the children that lie wholly left of x.
     */
    private void removeLeftOf(final int x) {
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= x) {
            mFirstLeft += getChildAt(0).getMeasuredWidth();
            recycle(0, mFirstPosition);
            mFirstPosition++;
        }
    }

    private int rightEdge() {
        int right = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        return right;
    }

    private void recycle(final int index, final int position) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        int type = mAdapter.getItemViewType(position);
        if (type >= 0 && type < mRecycledViews.size()) {
            mRecycledViews.get(type).add(child);
        }
    }

    /**
     * Gets the view for position from the adapter, adds it at index (-1 for the end) and measures
     * it.
     */
    private View obtainView(final int position, final int index) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < mRecycledViews.size() && !mRecycledViews.get(type).isEmpty()) {
            List<View> views = mRecycledViews.get(type);
            convertView = views.remove(views.size() - 1);
        }

        View child = mAdapter.getView(position, convertView, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
        mLastItemWidth = child.getMeasuredWidth();
        return child;
    }
}
