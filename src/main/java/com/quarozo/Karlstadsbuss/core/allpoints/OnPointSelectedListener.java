/*
 * Callback that receives a selected Point and a zoom-level flag.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

public interface OnPointSelectedListener {
	void onPointSelected(Point point, boolean hasSelectedPointZoomLevel);
}
