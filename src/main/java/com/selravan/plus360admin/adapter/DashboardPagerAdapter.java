package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.fragment.AbstractViewPagerFragment;
import com.selravan.plus360admin.fragment.DashboardFragment;
import com.selravan.plus360admin.fragment.DisciplineFragment;
import com.selravan.plus360admin.fragment.NotificationFragment;
import com.selravan.plus360admin.fragment.StudentFragment;
import com.selravan.plus360admin.model.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the different fragments in the app.
 */
public class DashboardPagerAdapter extends FragmentStatePagerAdapter {

	/* Static integers to handle the display of different fragments. */
	public static final int STUDENT = 0;
	/**
	 * These constants name a page kind, not a page index. Positions index into views, which leaves
	 * out pages the user lacks permission for.
	 */
	public static final int DASHBOARD = 1;
	public static final int NOTIFICATION = 2;
	public static final int DISCIPLINE = 3;

	private Fragment[] fragments;
	private Context context;
	private List<Integer> views = new ArrayList<Integer>();

	/**
	 * Constructor for pager adapter. Fragments to display depend on the users privileges.
	 * @param fm
	 * @param context
	 * @param accessControlFacade
     */
	public DashboardPagerAdapter(FragmentManager fm, Context context, AccessControlFacade accessControlFacade) {
		super(fm);

		this.context = context;
		// Determine how many fragments to display depending on user privileges.
		if (accessControlFacade.hasReadPermission(Permission.PERM_STUDENT)) {
			views.add(STUDENT);
		}

		// The dashboard is always added, so there is at least one page.
		views.add(DASHBOARD);

		if (accessControlFacade.hasReadPermission(Permission.PERM_NOTIFICATIONS)) {
			views.add(NOTIFICATION);
		}

		if (accessControlFacade.hasReadWritePermission(Permission.PERM_DISCIPLINE_ENTRY)) {
			views.add(DISCIPLINE);
		}

		// The cache is sized once, so the page set stays fixed for the adapter's lifetime.
		fragments = new Fragment[views.size()];
	}

	/**
	 * Get the {@link AbstractViewPagerFragment} associated with a
	 * specified position.
	 *
	 * @param position The position to return.
	 * @return Fragment for position 'position'.
	 */
	@Override
	public Fragment getItem(int position) {
		// Created lazily and cached until destroyItem clears the slot.
		if(fragments[position] == null) {
			fragments[position] = createFragment(position);
		}
		return fragments[position];
	}

	/**
	 * Get number of pages.
	 *
	 * @return The number of pages available in this adapter.
	 */
	@Override
	public int getCount() {
		return views.size();
	}

	/**
	 * Get the page title for the top strip of items on the screen.
	 *
	 * @param position The position of the title requested.
	 * @return String title for top of activity that corresponds to tab
	 *         position.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		// Builds a throwaway fragment only to read its title resource. It is neither cached nor
		// shown.
		AbstractViewPagerFragment fragment = createFragment(position);
		int titleResId = fragment.getTitleResourceId();
		return context.getString(titleResId);
	}

    /**
     * Creates fragment that is associated with specified position.
     *
     * @param position The position to return.
     * @return {@link AbstractViewPagerFragment} of the associated position.
     */
	private AbstractViewPagerFragment createFragment(int position) {
		// views.get returns an Integer. Comparing it with an int constant unboxes it, so this
		// compares values rather than references.
		if (views.get(position) == STUDENT) {
			return new StudentFragment();
		} else if (views.get(position) == DASHBOARD) {
			return new DashboardFragment();
		} else if (views.get(position) == DISCIPLINE) {
			return new DisciplineFragment();
		} else if (views.get(position) == NOTIFICATION) {
			return new NotificationFragment();
		} else {
			Log.e(this.getClass().getName(), "Invalid pager position!");
			// A kind not listed above logs and yields null.
			return null;
		}
	}

	/**
     * Fully destroys the fragment and releases the cached reference to it.
     *
     * @param container The containing View from which the page will be removed.
     * @param position The position of the page to be removed.
     * @param object The page object to be removed.
     */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Clearing the slot makes the next getItem build a fresh fragment rather than reuse the
		// destroyed one.
		super.destroyItem(container, position, object);

		// Release the object.
	    fragments[position] = null;
    }

	/**
     * Get the fragment for the given position.
     *
     * @param position The position to get the fragment for.
     * @return The requested fragment.
     */
	public Fragment getFragment(int position) {
		// Null if the page has not been created yet or has been destroyed.
		return fragments[position];
	}
}
