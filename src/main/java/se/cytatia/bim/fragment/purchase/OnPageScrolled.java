package se.cytatia.bim.fragment.purchase;

import android.support.v4.view.ViewPager;

/**
 * Overriding the two other methods of {@link ViewPager.OnPageChangeListener} is rarely needed so this exists so that one have to
 * implement only what is needed.
 */
public abstract class OnPageScrolled implements ViewPager.OnPageChangeListener {

	/**
	 * Empty so that subclasses only need to implement onPageSelected.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// do nothing
	}

	/**
	 * Empty on purpose; override only when scroll state changes matter.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		// do nothing
	}
}
