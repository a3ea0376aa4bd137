/*
 * A KBRelativeLayout subclass that only passes the three standard view constructors through, so
 * the layout can be inflated from XML under its own type.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.views;

import android.content.Context;
import android.util.AttributeSet;

import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;

public class PDFParentView extends KBRelativeLayout {
	
	public PDFParentView(Context context) {
		super(context);
	}
	
	public PDFParentView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public PDFParentView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
}
