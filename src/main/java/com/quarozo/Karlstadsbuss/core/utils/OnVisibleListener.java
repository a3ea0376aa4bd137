package com.quarozo.Karlstadsbuss.core.utils;

/**
 * Interface to activities which are interested of when a fragment
 * becomes visible to the user.
 */

public interface OnVisibleListener {
	/**
	 * It takes no arguments, so implementers cannot tell which fragment became visible.
	 */
	public void fragmentIsVisible();
}
