/*
 * Adds no behaviour of its own to the sliding panel's simple slide listener.
 */
package com.quarozo.Karlstadsbuss.core.views;

public class CustomPanelSlideListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
}
