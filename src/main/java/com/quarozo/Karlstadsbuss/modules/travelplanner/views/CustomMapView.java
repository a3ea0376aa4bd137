/*
 * Map view that, once given its enclosing ScrollView, stops that scroll view from intercepting
 * touches from a press until its release, so drags move the map rather than the page.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class CustomMapView extends MapView {

	/**
	 * Stays null until setParentScrollView is called, and while null, touches go straight to
	 * MapView.
	 */
	private ScrollView parentScrollView;
	
	public CustomMapView(Context context) {
		super(context);
	}

	public CustomMapView(Context context, AttributeSet set) {
		super(context, set);
	}
	public CustomMapView(Context context, AttributeSet set, int i) {
		super(context, set, i);
	}
	public CustomMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}
	
	public void setParentScrollView(ScrollView scrollView) {
		this.parentScrollView = scrollView;
	}
	  
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Keep the parent scroll view from stealing touches while the map is being dragged.
		if(parentScrollView != null) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					parentScrollView.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					parentScrollView.requestDisallowInterceptTouchEvent(false);
			}
		}
		super.dispatchTouchEvent(ev);
		// The map's own dispatch result is ignored, and the event is always reported as handled.
		return true;
	}

}
