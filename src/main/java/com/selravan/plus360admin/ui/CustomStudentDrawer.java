package com.selravan.plus360admin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawers of the student details screen. Each drawer spans the screen down to its bottom
 * edge, and its handle sits on the menu bar in the slot relayoutDrawers gives it. Handles that do
 * not fit on the menu bar go to rows above it, which showMore shows and showLess hides again.
 */
public class CustomStudentDrawer extends SlidingDrawer implements SlidingDrawer.OnDrawerOpenListener {
    /**
     * Holds every drawer inflated since the last resetDrawers, in layout order.
     */
    private static List<CustomStudentDrawer> customDrawers = new ArrayList<CustomStudentDrawer>();
    private static boolean showingMore = false;
    /**
     * Height of one row of handles: the menu bar's height before showMore grows it.
     */
    private static int rowHeight;
    private int handleLeftPosition;
    /**
     * 0 for the menu bar row, 1 and up for the rows that only showMore shows.
     */
    private int row;

    public CustomStudentDrawer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        customDrawers.add(this);
        setOnDrawerOpenListener(this);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // SlidingDrawer centres the handle; move it back to its own slot
        View handle = getHandle();
        handle.layout(handleLeftPosition, handle.getTop(), handleLeftPosition + handle.getMeasuredWidth(), handle.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent me) {
        // While any drawer is animating, every touch is taken so no other drawer can be grabbed
        if (areDrawersMoving()) {
            return true;
        }

        boolean handled = super.onInterceptTouchEvent(me);
        if (handled) {
            for (CustomStudentDrawer drawer : customDrawers) {
                if (drawer != this) {
                    if (drawer.isOpened()) {
                        drawer.animateClose();
                    }
                    // The other handles stay above this drawer's content once it is open
                    drawer.bringToFront();
                }
            }
        }
        return handled;
    }

    @Override
    public void onDrawerOpened() {
        // Same action as CustomDrawer sends. The student details receiver is not exported, so the
        // broadcast is kept inside this app.
        Intent opened = new Intent(CustomDrawer.ACTION_OPEN_DRAWER + "_" + getId());
        opened.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(opened);
    }

    private static boolean areDrawersMoving() {
        for (CustomStudentDrawer drawer : customDrawers) {
            if (drawer.isMoving()) {
                return true;
            }
        }
        return false;
    }

    public static void resetDrawers() {
        customDrawers = new ArrayList<CustomStudentDrawer>();
        showingMore = false;
    }

    /**
     * Gives each drawer that is not GONE a slot of 48 dp plus a 5 dp margin, left to right in
     * layout order, starting 10 dp from the left edge like CustomDrawer. When they do not all fit
     * on one row, the last slot of each row is left to the show-more button and the remaining
     * drawers are hidden on the rows above until showMore.
     */
    public static void relayoutDrawers(final Activity activity, final View showMoreButton) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int margin = (int) (5 * metrics.density + 0.5);
        int slot = (int) (48 * metrics.density + 0.5) + margin;

        List<CustomStudentDrawer> shownDrawers = new ArrayList<CustomStudentDrawer>();
        for (CustomStudentDrawer drawer : customDrawers) {
            if (drawer.getVisibility() != View.GONE) {
                shownDrawers.add(drawer);
            }
        }

        int perRow = (metrics.widthPixels - 2 * margin) / slot;
        if (shownDrawers.size() <= perRow) {
            showMoreButton.setVisibility(View.GONE);
        } else {
            showMoreButton.setVisibility(View.VISIBLE);
            perRow = Math.max(1, perRow - 1);
        }

        for (int i = 0; i < shownDrawers.size(); i++) {
            CustomStudentDrawer drawer = shownDrawers.get(i);
            drawer.row = i / perRow;
            drawer.handleLeftPosition = 2 * margin + (i % perRow) * slot;
            drawer.setVisibility(drawer.row == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        showingMore = false;
    }

    public static boolean isShowingMore() {
        return showingMore;
    }

    /**
     * Grows the menu bar upwards by one row per extra row of handles and shows those drawers,
     * each lifted by its row's height so its handle sits on its row.
     */
    public static void showMore(final View menuBar) {
        rowHeight = menuBar.getHeight();
        int rows = 1;

        for (CustomStudentDrawer drawer : customDrawers) {
            if (drawer.row > 0 && drawer.getVisibility() != View.GONE) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) drawer.getLayoutParams();
                params.bottomMargin = drawer.row * rowHeight;
                drawer.setLayoutParams(params);
                drawer.setVisibility(View.VISIBLE);
                rows = Math.max(rows, drawer.row + 1);
            }
        }

        menuBar.getLayoutParams().height = rows * rowHeight;
        menuBar.requestLayout();
        showingMore = true;
    }

    /**
     * Closes and hides the drawers of the extra rows and gives the menu bar back its height.
     */
    public static void showLess(final View menuBar) {
        for (CustomStudentDrawer drawer : customDrawers) {
            if (drawer.row > 0 && drawer.getVisibility() == View.VISIBLE) {
                if (drawer.isOpened()) {
                    drawer.close();
                }
                drawer.setVisibility(View.INVISIBLE);
            }
        }

        menuBar.getLayoutParams().height = rowHeight;
        menuBar.requestLayout();
        showingMore = false;
    }

    public static void closeOpenCustomDrawers() {
        for (CustomStudentDrawer drawer : customDrawers) {
            if (drawer.isOpened()) {
                drawer.animateClose();
            }
        }
    }
}
