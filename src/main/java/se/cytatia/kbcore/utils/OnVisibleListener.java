/*
 * Declares one no-argument callback with no return value.
 */
package se.cytatia.kbcore.utils;

public interface OnVisibleListener {

	public void fragmentIsVisible();
}
