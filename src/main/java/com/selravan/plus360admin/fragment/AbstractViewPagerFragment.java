/*
 * Adds only a required title resource id to the sliding drawer base.
 */
package com.selravan.plus360admin.fragment;

public abstract class AbstractViewPagerFragment extends AbstractSlidingDrawerFragment {
    public abstract int getTitleResourceId();
}
