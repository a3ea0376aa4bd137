/*
 * Wraps the buy-ticket button from the activity's layout, starting a ticket purchase on click and
 * controlling its visibility and transparency. A click disables the button until
 * enableOrangeMagicButton(true) is called, which MainActivity does on each resume. Visibility
 * changes either by 200 ms fade animations or by setting alpha directly, with very low alpha
 * treated as hidden.
 */
package com.quarozo.Karlstadsbuss;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import se.cytatia.resourceutil.ButtonCustomFont;

public class OrangeMagicButton {

	// Show/hide Orange Magic Button
	public static final float TRANSPARENT_ALPHA_THRESHOLD = 0.1f;

	private ButtonCustomFont orangeButton;
	private MainActivity activity;

	public OrangeMagicButton(MainActivity activity) {
		this.activity = activity;

		// The activity's content view must already be set, or this lookup finds no button.
		orangeButton = (ButtonCustomFont) this.activity.findViewById(R.id.buy_ticket_in_list_button);
		orangeButton.setText(R.string.drawer_buy_tickets);

		orangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrangeMagicButton.this.activity.startTicketPurchase();
				// The button stays disabled until something calls enableOrangeMagicButton(true).
				v.setEnabled(false); // Prevent second click.
			}
		});
	}

	public void enableOrangeMagicButton(boolean enable) {
		orangeButton.setEnabled(enable);
	}

	// Hides the ButtonCustomFont with a fade out animation.
	public void hideOrangeButtonWithFade() {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0f);
		fadeOut.setDuration(200);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Setting GONE and alpha 0 keeps the button hidden after the animation ends; the
				// fade-in methods reset alpha to 1.
				orangeButton.setVisibility(View.GONE);
				orangeButton.setAlpha(0f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		orangeButton.startAnimation(fadeOut);
	}

	// Shows the ButtonCustomFont with a fade in animation.
	public void showOrangeButtonWithFade() {
		orangeButton.setVisibility(View.VISIBLE);
		orangeButton.setAlpha(1f);
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(200);
		orangeButton.startAnimation(fadeIn);
	}

	//Hides the buyTicketInListButton
	public void hideOrangeButton() {
		orangeButton.setVisibility(View.GONE);
	}

	//Shows the buyTicketInListButton
	public void showOrangeButton() {
		// A button that is already visible keeps its current alpha.
		if (!isOrangeButtonVisible()) {
			orangeButton.setVisibility(View.VISIBLE);
			orangeButton.setAlpha(1f);
		}
	}

	public void showOrangeButtonWithAlpha(float alpha) {
		orangeButton.setAlpha(alpha);
		boolean isOrangeVisible = isOrangeButtonVisible();
		// For example, alpha 0.05 hides the button, while 0.1 or more shows it at that alpha.
		if (alpha < TRANSPARENT_ALPHA_THRESHOLD) {
			if (isOrangeVisible) {
				orangeButton.setVisibility(View.GONE);
			}
		} else {
			if (!isOrangeVisible) {
				orangeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	// Sets the alpha of the orangeButton
	public void setOrangeButtonAlpha(float alpha) {
		orangeButton.setAlpha(alpha);
	}

	public boolean isOrangeButtonVisible() {
		return orangeButton.getVisibility() == View.VISIBLE;
	}

}
