/*
 * A departures list variant that starts disengaged: its factory turns mShouldEngageFragment off,
 * so the inherited lifecycle skips loading, polling and menu setup. create() runs the parent's
 * onActivityCreated path by hand and switches the logo to a collapse icon; back presses reach the
 * supplied listener only while engaged.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.os.Bundle;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;

public class ExpandedDeparturesListFragment extends DeparturesListFragment {

	private OnBackPressedListener backPressedListener;

	public interface OnBackPressedListener {

		public void onBackPressed();
	}

	public static ExpandedDeparturesListFragment newInstance(OnBackPressedListener backPressedListener, Point mPoint) {

		ExpandedDeparturesListFragment fragment = new ExpandedDeparturesListFragment();

		fragment.mPoint = mPoint;
		fragment.backPressedListener = backPressedListener;
		fragment.setShouldEngageFragment(false);

		final Bundle bundle = new Bundle();
		bundle.putString("StopId", mPoint.getId() + "");
		bundle.putString("StopName", mPoint.getName());
		fragment.setArguments(bundle);

		return fragment;
	}

	public void create() {
		// Needs mActivity, so the fragment must be attached first; the load runs only if
		// engagement was turned on beforehand.
		super.onActivityCreated(null);
		mActivity.setLogoDrawable(R.drawable.ic_collapse);
	}

	public void setShouldEngageFragment(boolean mShouldEngageFragment) {
		this.mShouldEngageFragment = mShouldEngageFragment;
	}

	@Override
	protected String toolbarTitle() {
		return super.toolbarTitle();
	}

	@Override
	protected int logoResId() {
		return R.drawable.ic_menu;
	}

	public void performRefresh() {
        mController.sendRequest(mActivity);
	}

	@Override
	public boolean handleOnBackPressed() {
		if (mShouldEngageFragment) {
			backPressedListener.onBackPressed();
			return true;
		}
		return false;
	}

}
