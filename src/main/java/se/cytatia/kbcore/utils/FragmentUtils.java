/*
 * Holds one process-wide mutable flag, false by default.
 */
package se.cytatia.kbcore.utils;

public class FragmentUtils {
	public static boolean mDisableFragmentAnimations;
}
