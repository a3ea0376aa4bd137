package com.quarozo.Karlstadsbuss.core.utils;

/**
 * The flag starts false, and since it is not final any code can toggle it at runtime.
 */
public class FragmentUtils {
	
	/* Whether fragment animations are disabled */
	public static boolean mDisableFragmentAnimations = false;
	
	
}
