package com.quarozo.Karlstadsbuss.core.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sliding up panel with the calls the app's views make, handed on to the panel library's
 * panel states. Sliding enabled means the panel can be dragged; the calls below move it anyway.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSlidingEnabled(boolean enabled) {
        setTouchEnabled(enabled);
    }

    public void collapsePanel() {
        setPanelState(PanelState.COLLAPSED);
    }

    public void expandPanel() {
        setPanelState(PanelState.EXPANDED);
    }

    public void hidePanel() {
        setPanelState(PanelState.HIDDEN);
    }

    public void showPanel() {
        if (isPanelHidden()) {
            setPanelState(PanelState.COLLAPSED);
        }
    }

    public boolean isPanelHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    public boolean isPanelExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }
}
