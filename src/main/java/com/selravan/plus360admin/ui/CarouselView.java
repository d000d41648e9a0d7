/*
 * Shows a horizontal list that swaps itself for a sibling "no results" text view when its adapter
 * is invalidated with zero items, and swaps back otherwise. The observer is registered on the
 * adapter while the view is attached to a window and removed on detach. The adapter must therefore
 * be set before attachment.
 */
package com.selravan.plus360admin.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.selravan.plus360admin.R;

public class CarouselView extends HorizontalListView {

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            checkNoResults();
        }

        private void checkNoResults() {
            CarouselView carouselView = CarouselView.this;
            // The message view is looked up through the parent, so it must be a sibling in the
            // same container with the id student_no_results.
            TextView noResultsView = (TextView) ((View) carouselView.getParent()).findViewById(R.id.student_no_results);

            if (carouselView.getAdapter().getCount() == 0) {
                carouselView.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            } else {
                noResultsView.setVisibility(View.GONE);
                carouselView.setVisibility(View.VISIBLE);
            }
        }
    };

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CarouselView.this.getAdapter().registerDataSetObserver(dataSetObserver);
    }
    
    @Override
	protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	CarouselView.this.getAdapter().unregisterDataSetObserver(dataSetObserver);
	
    }
    
	public void scrollToIndex(int index) {
		mScroller.abortAnimation();
		// This assumes every item is as wide as the first attached child. For example, a 120 px
		// child and index 3 scroll to 360 px.
		super.scrollTo(getChildAt(0).getWidth() * index);
	}
}
