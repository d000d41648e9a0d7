/*
 * Lays out sliding drawers whose closed handles sit side by side in one row, coordinated through a
 * static list shared by all instances. Each drawer built with the two-argument constructor is
 * appended to that list, and the next drawer places its handle after the last entry. When a touch
 * on one handle starts a drawer, the others are closed and brought to the front, and while any
 * drawer is moving every touch is intercepted. Opening widens the handle, shows its label, pads a
 * header container and broadcasts an action carrying the view id. Closing reverses these steps.
 */
package com.selravan.plus360admin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.selravan.plus360admin.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDrawer extends SlidingDrawer implements SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener {
    /**
     * onDrawerOpened appends an underscore and the drawer's view id to this base, so each drawer
     * has its own broadcast action.
     */
    public static final String ACTION_OPEN_DRAWER = "com.selravan.plus360admin.ui.CustomDrawer_ACTION_OPEN_DRAWER";
    /**
     * Only drawers built with the two-argument constructor are added here. The list is never
     * pruned, only replaced by resetDrawers.
     */
    private static List<CustomDrawer> customDrawers = new ArrayList<CustomDrawer>();
    private static float scale = 0.0f;
    private int handleLeftPosition;
    private boolean expandableHeader;

    public CustomDrawer(final Context context, final AttributeSet attrs) {
        // The chained constructor computes the handle position before this drawer is added, so the
        // last list entry is the previous drawer, not this one.
        this(context, attrs, 0);

        customDrawers.add(this);
        scale = context.getResources().getDisplayMetrics().density;
    }

    public CustomDrawer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The density is needed by getPixels() below, also for the very first drawer
        scale = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomDrawer, 0, 0);

        try {
            // Worked example at density 2.0. The first drawer gets 10 + 10 = 20 px. The next gets
            // 20 + 96 + 10 = 126 px, because getPixels(48) truncates 96.5 to 96.
            this.handleLeftPosition = getPixels(5);

            if (customDrawers.size() > 0) {
                CustomDrawer previousDrawer = customDrawers.get(customDrawers.size() - 1);
                // 48 is the size of the image/text content
                this.handleLeftPosition = previousDrawer.getHandlePosition() + getPixels(48);
            }

            this.handleLeftPosition += getPixels(5); // Add margin between handles
            // Index 1 of the CustomDrawer styleable is the expandable header flag
            this.expandableHeader = a.getBoolean(R.styleable.CustomDrawer_expandableHeader, false);
        } finally {
            a.recycle();
        }

        setOnDrawerOpenListener(this);
        setOnDrawerCloseListener(this);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View handle = getHandle();
        View content = getContent();
        int handleWidth = handle.getMeasuredWidth();
        int handleHeight = handle.getMeasuredHeight();
        int handleLeftPosition = getHandlePosition();
        int handleRightPosition = handleLeftPosition + handleWidth;

        // When open, the handle stretches from the left edge to its old right edge. Its first
        // child is moved back to the stored position so the visible content does not shift.
        if (isOpened()) {
            handle.layout(0, handle.getTop(), handleRightPosition, handle.getBottom());
            ViewGroup rl = (ViewGroup) handle;
            View rlChild = rl.getChildAt(0);
            rlChild.layout(handleLeftPosition, rlChild.getTop(), handleLeftPosition + rlChild.getMeasuredWidth(), rlChild.getBottom());
        } else {
            handle.layout(handleLeftPosition, handle.getTop(), handleRightPosition, handle.getBottom());
        }

        if (isOpened()) {
            // The open content is shortened at the bottom by top plus half the handle height. For
            // example, top 0, bottom 800 and handle height 100 make the content end at 750.
            content.layout(left, handle.getBottom(), right, bottom - (top + handleHeight / 2));
        } else {
            content.layout(left, handle.getBottom(), right, bottom);
        }

    }

    /**
     * Drawers are matched by view id. Any drawer whose id equals neverClose is skipped for both
     * closing and raising.
     */
    private void closeOpenCustomDrawers(final int neverClose) {
        for (CustomDrawer drawer : customDrawers) {
            // Close all other open drawers
            if (neverClose != drawer.getId() && drawer.isOpened()) {
                drawer.animateClose();
            }

            // Make sure all other drawers are brought to the front. leave the one I'm clicking on in
            // its normal order
            if (neverClose != drawer.getId()) {
                drawer.bringToFront();
            }
        }
    }

    private boolean areDrawersOpen() {
        for (CustomDrawer drawer : customDrawers) {
            if (drawer.isOpened()) {
                return true;
            }
        }
        return false;
    }

    private boolean areDrawersMoving() {
        for (CustomDrawer drawer : customDrawers) {
            if (drawer.isMoving()) {
                return true;
            }
        }
        return false;
    }

    private void toggleExpandableLayout() {
        // Only drawers flagged expandableHeader change the table padding. The check covers every
        // registered drawer, so the padding keeps the handle height until all drawers are closed.
        if (this.expandableHeader) {
            if (areDrawersOpen()) {
                RelativeLayout parentLayout = (RelativeLayout) getParent().getParent();
                RelativeLayout tableLayout = (RelativeLayout) parentLayout.findViewById(R.id.dashboard_layout_relativetable);
                // Precondition: the grandparent must be a RelativeLayout that contains a view with
                // this id.
                tableLayout.setPadding(0, getHandle().getMeasuredHeight(), 0, 0);
            } else {
                RelativeLayout parentLayout = (RelativeLayout) getParent().getParent();
                RelativeLayout tableLayout = (RelativeLayout) parentLayout.findViewById(R.id.dashboard_layout_relativetable);
                // The 5 here is raw pixels and is not passed through getPixels.
                tableLayout.setPadding(0, 5, 0, 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent me) {
        boolean handled;

        // While any drawer animates, every touch is intercepted, so this drawer's children do not
        // receive it.
        if (areDrawersMoving()) {
            handled = true;
        } else {
            handled = super.onInterceptTouchEvent(me);

            if (handled) {
                // When SlidingDrawer takes the gesture, the other drawers are closed and raised
                // before this one moves.
                this.closeOpenCustomDrawers(getId());
            }
        }
        return handled;
    }

    @Override
    public void onDrawerOpened() {
        // Add padding to the header container to make room for the open drawer
        View parentLayout = (View) getParent();
        View headerLayout = parentLayout.findViewById(R.id.dashboard_layout_headercontainer);
        // This adds 48 dp of bottom padding, and onDrawerClosed subtracts the same amount. Opens
        // and closes must stay paired or the padding drifts.
        headerLayout.setPadding(headerLayout.getPaddingLeft(), headerLayout.getPaddingTop(), headerLayout.getPaddingRight(), headerLayout.getPaddingBottom()
                + getPixels(48));

        // Broadcast that this drawer has been opened
        Intent opened = new Intent();
        opened.setAction(ACTION_OPEN_DRAWER + "_" + getId());
        getContext().sendBroadcast(opened);

        View handleView = getHandle();
        handleView.getLayoutParams().width = LayoutParams.FILL_PARENT;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        ViewGroup rl = (ViewGroup) handleView;
        // The label is the handle's second child. It is hidden on close and shown here.
        View rlChild = rl.getChildAt(1);

        if (rlChild != null) {
        	rlChild.setVisibility(View.VISIBLE);
        	
        	// Set the position of the drawer label content (The text and/or image)
        	RelativeLayout.LayoutParams rlChildLP = (RelativeLayout.LayoutParams) rlChild.getLayoutParams();
        	// The label is measured against the full screen size so its natural width is known
        	// before a side is chosen.
        	rlChild.measure(metrics.widthPixels, metrics.heightPixels);
        	
        	rlChildLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	
        	// Position image and text to the left if there is enough room before the handle, else position it to the right of the handle.
        	if( (rlChild.getMeasuredWidth() + getPixels(20)) < handleView.getLeft()) {
	        	rlChild.setPadding(getPixels(10), 0, 0, getPixels(2)); // Add left margin of 10
        	}
        	else {
	        	rlChild.setPadding(handleView.getRight() + getPixels(10), 0, getPixels(10), getPixels(2)); // Add left margin of 10 and right margin of 10
        	}
        	
        	rlChild.setLayoutParams(rlChildLP);
        }
        
        // Set color of drawer label area
        handleView.setBackgroundDrawable(getDrawerLabelGradient());

        toggleExpandableLayout();
    }

    private GradientDrawable getDrawerLabelGradient() {
        int[] colors = { getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_start), // Transparent
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_stop1), // Transparent
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_stop2), // Transparent
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_end) }; // Transparent

        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    @Override
    public void onDrawerClosed() {
        View parentLayout = (View) getParent();
        View headerLayout = parentLayout.findViewById(R.id.dashboard_layout_headercontainer);
        headerLayout.setPadding(headerLayout.getPaddingLeft(), headerLayout.getPaddingTop(), headerLayout.getPaddingRight(), headerLayout.getPaddingBottom()
                - getPixels(48));

        View handleView = getHandle();
        LayoutParams layoutParams = handleView.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        handleView.setLayoutParams(layoutParams);

        ViewGroup rl = (ViewGroup) handleView;
        View rlChild = rl.getChildAt(1);
        
        if (rlChild != null) {
        	rlChild.setVisibility(View.GONE);
        }

        int handleWidth = handleView.getMeasuredWidth();
        int handleLeftPosition = getHandlePosition();
        int handleRightPosition = handleLeftPosition + handleWidth;

        // The handle is placed at its stored position right away, with its last measured width,
        // instead of waiting for the next onLayout.
        handleView.layout(handleLeftPosition, handleView.getTop(), handleRightPosition, handleView.getBottom());

        handleView.setBackgroundDrawable(null);
        toggleExpandableLayout();
    }

    public int getHandlePosition() {
        return handleLeftPosition;
    }

    public void setHandlePosition(final int handlePosition) {
        this.handleLeftPosition = handlePosition;
    }

    private static int getPixels(final int dipValue) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. For example, 5 dp at scale
        // 1.5 gives 8 px.
        return (int) (dipValue * scale + 0.5);
    }

    public static void resetDrawers() {
        // The list is replaced rather than cleared. Every drawer then iterates the new list, so
        // older drawers are no longer closed, raised or checked, and the next drawer built starts
        // at the first-handle position.
        customDrawers = new ArrayList<CustomDrawer>();
    }
}
