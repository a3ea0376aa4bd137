/*
 * Drives a four-digit PIN keypad screen that either sets up a new PIN, entered twice and then
 * stored, or checks an entered PIN against the stored one. Key clicks pass through onClick to
 * appendDigit or deleteLastDigit, then updatePinIndicators recolors one hint per digit, and a
 * fourth digit triggers onPinComplete. Whichever of the two entry layouts is visible decides which
 * buffer a key edits, and the slide animations switch that visibility while isAnimating blocks
 * input. Results reach the host activity through OnBimActivityFragmentListener, which onAttach
 * requires the host to implement.
 */
package se.cytatia.bim.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.resourceutil.FontUtils;

public class PinCodeFragment extends SuperFragment implements
		View.OnClickListener {

	private static final int TRANSLATION_DURATION = 250;
	/**
	 * True from the start of a slide-out until the matching slide-in ends; while set, onClick
	 * ignores every key.
	 */
	private boolean isAnimating;
	private View rootView;
	/**
	 * Set in onCreateView: true when the stored PIN is not exactly four characters, so the screen
	 * asks for a PIN twice instead of verifying one.
	 */
	private boolean isNewPinSetup;
	/**
	 * Digits typed in the first entry layout; appendDigit keeps it at four characters at most.
	 */
	private String enteredPin = "";
	/**
	 * Digits typed in the repeat layout, used only when a new PIN is set up; cleared together with
	 * enteredPin when the repeat layout slides out.
	 */
	private String repeatedPin = "";
	/**
	 * Hint colors stand in for digits: each typed digit turns one indicator from the inactive to
	 * the active color, and the digits themselves are never shown.
	 */
	private int activeHintColor;
	private int inactiveHintColor;
	private TextView repeatThirdDigitView;
	private TextView repeatSecondDigitView;
	private TextView repeatFirstDigitView;
	private TextView repeatFourthDigitView;
	private TextView firstDigitView;
	private TextView secondDigitView;
	private TextView thirdDigitView;
	private TextView fourthDigitView;
	private OnBimActivityFragmentListener activityListener;
	/**
	 * Exactly one of these two layouts is meant to be visible at a time, and code throughout the
	 * class tests firstEntryLayout's visibility to tell which step the user is in.
	 */
	private View firstEntryLayout;
	private View repeatEntryLayout;

	public PinCodeFragment() {
	}

	public static PinCodeFragment newInstance() {

		PinCodeFragment dialogFragment = new PinCodeFragment();

		return dialogFragment;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			this.activityListener = (OnBimActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.card_manager_security_pin_view,
				container, false);

		firstDigitView = (TextView) rootView.findViewById(R.id.authTvOne);
		secondDigitView = (TextView) rootView.findViewById(R.id.authTvTwo);
		thirdDigitView = (TextView) rootView.findViewById(R.id.authTvThree);
		fourthDigitView = (TextView) rootView.findViewById(R.id.authTvFour);

		repeatFirstDigitView = (TextView) rootView
				.findViewById(R.id.authTvOneRepeat);
		repeatSecondDigitView = (TextView) rootView
				.findViewById(R.id.authTvTwoRepeat);
		repeatThirdDigitView = (TextView) rootView
				.findViewById(R.id.authTvThreeRepeat);
		repeatFourthDigitView = (TextView) rootView
				.findViewById(R.id.authTvFourRepeat);

		inactiveHintColor = getResources().getColor(R.color.gray);
		activeHintColor = getResources().getColor(R.color.kb_orange);

		firstEntryLayout = rootView.findViewById(R.id.card_aut_layout);
		repeatEntryLayout = rootView.findViewById(R.id.card_aut_layout_repeat);

		applyKeypadFonts();

		// The mocked status bar view is shown on API 19 (KitKat) and later and removed from layout
		// on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rootView.findViewById(R.id.mockedStatusbar).setVisibility(
					View.VISIBLE);
		} else {
			rootView.findViewById(R.id.mockedStatusbar).setVisibility(
					View.GONE);
		}

		// Any stored value whose length is not 4 means no usable PIN exists yet, so setup mode is
		// chosen.
		isNewPinSetup = PrefUtil.getAutheticationPinCode(getActivity()).length() != 4;

		// In verify mode the entry description is blanked; only setup mode shows it.
		if (!isNewPinSetup) {
			((TextView) rootView.findViewById(R.id.enterPinDescrition))
					.setText("");
		}

		setupKeypadListeners();

		return rootView;
	}

	/**
	 * Registers this fragment as click listener on each direct child of each TableRow in the
	 * keypad grid; views nested deeper, or grid children that are not rows, get no listener.
	 */
	private void setupKeypadListeners() {
		TableLayout t9Grid = (TableLayout) rootView
				.findViewById(R.id.anti_theft_t9_grid);
		for (int i = 0; i < t9Grid.getChildCount(); i++) {
			View v = t9Grid.getChildAt(i);
			if (v instanceof TableRow) {
				TableRow row = (TableRow) v;
				for (int col = 0; col < row.getChildCount(); col++) {
					View key = row.getChildAt(col);
					key.setOnClickListener(PinCodeFragment.this);
				}
			}
		}
	}

	private void applyKeypadFonts() {
		((TextView) rootView.findViewById(R.id.enterPinTitle))
				.setTypeface(FontUtils.getFGMedium(getActivity()));
		((TextView) rootView.findViewById(R.id.enterPinRepeatTitle))
				.setTypeface(FontUtils.getFGMedium(getActivity()));
		((TextView) rootView.findViewById(R.id.enterPinDescrition))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.enterPinRepeatDescrition))
				.setTypeface(FontUtils.getFGBook(getActivity()));

		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_0))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_1))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_2))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_3))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_4))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_5))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_6))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_7))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_8))
				.setTypeface(FontUtils.getFGBook(getActivity()));
		((TextView) rootView.findViewById(R.id.anti_theft_t9_key_9))
				.setTypeface(FontUtils.getFGBook(getActivity()));
	}

	@Override
	public void onClick(View view) {
		// Dropping keys mid-animation keeps a digit from landing in a layout that is sliding away,
		// because appendDigit chooses the buffer by current visibility.
		if (this.isAnimating) {
			return;
		}

		if (view.getId() == R.id.anti_theft_t9_key_0) {
			appendDigit("0");
		} else if (view.getId() == R.id.anti_theft_t9_key_1) {
			appendDigit("1");
		} else if (view.getId() == R.id.anti_theft_t9_key_2) {
			appendDigit("2");
		} else if (view.getId() == R.id.anti_theft_t9_key_3) {
			appendDigit("3");
		} else if (view.getId() == R.id.anti_theft_t9_key_4) {
			appendDigit("4");
		} else if (view.getId() == R.id.anti_theft_t9_key_5) {
			appendDigit("5");
		} else if (view.getId() == R.id.anti_theft_t9_key_6) {
			appendDigit("6");
		} else if (view.getId() == R.id.anti_theft_t9_key_7) {
			appendDigit("7");
		} else if (view.getId() == R.id.anti_theft_t9_key_8) {
			appendDigit("8");
		} else if (view.getId() == R.id.anti_theft_t9_key_9) {
			appendDigit("9");
		} else if (view.getId() == R.id.anti_theft_t9_key_backspace) {
			deleteLastDigit();
		} else if (view.getId() == R.id.anti_theft_t9_key_clear) {
			// The clear key returns early, skipping the indicator refresh and completion check;
			// the slide-out animation clears the indicators itself when it ends.
			handleBackOrClose();
			return;
		}

		updatePinIndicators();

		// Completion is checked against the buffer of the visible step, e.g. typing
		// "1","2","3","4" in the first layout reaches length 4 and calls onPinComplete.
		if (firstEntryLayout.getVisibility() == View.VISIBLE
				&& enteredPin.length() == 4) {
			onPinComplete();
		} else if (repeatedPin.length() == 4) {
			onPinComplete();
		}

	}

	/**
	 * Removes the last digit of the active buffer; on an empty buffer it does nothing, so
	 * backspace can be pressed freely.
	 */
	private void deleteLastDigit() {
		if (firstEntryLayout.getVisibility() == View.VISIBLE) {
			if (enteredPin.length() > 0) {
				enteredPin = new StringBuilder(enteredPin).deleteCharAt(
						enteredPin.length() - 1).toString();
			}
		} else {
			if (repeatedPin.length() > 0) {
				repeatedPin = new StringBuilder(repeatedPin).deleteCharAt(
						repeatedPin.length() - 1).toString();
			}
		}
	}

	/**
	 * In the first step the clear key acts as back and leaves the screen; in the repeat step it
	 * slides the repeat layout out and returns to a fresh first entry.
	 */
	private void handleBackOrClose() {
		if (firstEntryLayout.getVisibility() == View.VISIBLE) {
			getActivity().onBackPressed();
		} else {
			repeatEntryLayout.startAnimation(createSlideOutRightAnimation());
		}
	}

	private void onPinComplete() {
		if (isNewPinSetup) {
			confirmNewPin();
		} else {
			verifyEnteredPin();
		}
	}

	/**
	 * Resets all eight indicators to inactive, then lights the first N of the visible step, e.g.
	 * enteredPin "37" lights the first and second indicators only.
	 */
	private void updatePinIndicators() {
		this.clearTextFields();
		if (firstEntryLayout.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < enteredPin.length(); i++) {
				if (i == 0) {
					firstDigitView.setHintTextColor(activeHintColor);
				} else if (i == 1) {
					secondDigitView.setHintTextColor(activeHintColor);
				} else if (i == 2) {
					thirdDigitView.setHintTextColor(activeHintColor);
				} else if (i == 3) {
					fourthDigitView.setHintTextColor(activeHintColor);
				}
			}
		} else {
			for (int i = 0; i < repeatedPin.length(); i++) {
				if (i == 0) {
					repeatFirstDigitView.setHintTextColor(activeHintColor);
				} else if (i == 1) {
					repeatSecondDigitView.setHintTextColor(activeHintColor);
				} else if (i == 2) {
					repeatThirdDigitView.setHintTextColor(activeHintColor);
				} else if (i == 3) {
					repeatFourthDigitView.setHintTextColor(activeHintColor);
				}
			}
		}
	}

	/**
	 * Digits beyond the fourth are silently dropped, so a buffer never exceeds four characters.
	 */
	private void appendDigit(String digit) {
		if (firstEntryLayout.getVisibility() == View.VISIBLE) {
			if (enteredPin.length() < 4) {
				enteredPin += digit;
			}
		} else {
			if (repeatedPin.length() < 4) {
				repeatedPin += digit;
			}
		}

	}

	protected void clearTextFields() {
		firstDigitView.setHintTextColor(inactiveHintColor);
		secondDigitView.setHintTextColor(inactiveHintColor);
		thirdDigitView.setHintTextColor(inactiveHintColor);
		fourthDigitView.setHintTextColor(inactiveHintColor);

		repeatFirstDigitView.setHintTextColor(inactiveHintColor);
		repeatSecondDigitView.setHintTextColor(inactiveHintColor);
		repeatThirdDigitView.setHintTextColor(inactiveHintColor);
		repeatFourthDigitView.setHintTextColor(inactiveHintColor);
	}

	/**
	 * The first call, with the first layout visible, only starts the slide to the repeat step; the
	 * comparison runs on the second call, once the repeat buffer is full.
	 */
	private void confirmNewPin() {
		if (firstEntryLayout.getVisibility() == View.VISIBLE) {
			firstEntryLayout.startAnimation(createSlideOutLeftAnimation());
			return;
		}

		// Equal entries are saved as the new PIN and 23 is passed to onFinish; a mismatch shows an
		// error dialog and slides back to the first step, which empties both buffers.
		if (enteredPin.compareTo(repeatedPin) == 0) {
			PrefUtil.setAutheticationPinCode(getActivity(), enteredPin);
			activityListener
					.onFinish(23);
		} else {
			showResultDialog(
					R.string.card_outh_dialog_phone_error_title_str,
					R.string.card_outh_dialog_phone_not_identical_str, false);

			handleBackOrClose();
		}
	}

	/**
	 * Reads the stored retry count, which persists across screens, and adds one on each wrong PIN.
	 * With a stored count of 2, one more wrong entry makes it 3 and triggers the lockout branch.
	 */
	private void verifyEnteredPin() {
		if (enteredPin.length() != 4) {
			return;
		}
		String storedPin = PrefUtil.getAutheticationPinCode(getActivity());
		String enteredPin = this.enteredPin;
		int retries = PrefUtil.getAutheticationPinCodeRetries(getActivity());

		if (enteredPin.compareTo(storedPin) == 0) {
			// A correct PIN shows progress, resets the retry count to 0 and passes 8 to onFinish.
			activityListener.enableProgressBar(true);
			PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);

			activityListener
					.onFinish(8);
		} else {
			retries++;
			if (retries >= 3) {
				// On the third failure the counter is reset, the dialog is shown with
				// finishOnPositive set so its OK button passes 18 to onFinish, the stored PIN is
				// overwritten with the default preference string and the credit card info table is
				// deleted.
				PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
				showResultDialog(
						R.string.card_outh_dialog_phone_error_title_str,
						R.string.card_outh_dialog_phone_no_retries_left_str,
						true);

				this.enteredPin = "";
				clearTextFields();

				PrefUtil.setAutheticationPinCode(getActivity(),
						getString(R.string.default_pref_string));
				CreditCardHandler.getInstance(this.getActivity())
						.deleteAllCreditCardInfoTable();

			} else {
				// Below three failures the buffer is emptied and the new count saved, so the user
				// can type again once the dialog is closed.
				this.enteredPin = "";
				PrefUtil.setAutheticationPinCodeRetries(getActivity(), retries);
				showResultDialog(
						R.string.card_outh_dialog_phone_error_title_str,
						R.string.card_outh_dialog_phone_wrong_boody_str, false);
				clearTextFields();
			}
		}
	}

	/**
	 * Slides the repeat layout in from one parent width to the right; it becomes visible when the
	 * animation starts, and at the end the clear key shows the back image and input is unblocked.
	 */
	private Animation createRepeatEntryAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(TRANSLATION_DURATION);
		inFromRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				repeatEntryLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ImageView) rootView
						.findViewById(R.id.anti_theft_t9_key_clear))
						.setImageResource(R.drawable.pin_code_back_btn_selector);
				isAnimating = false;
			}
		});
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Mirror of the repeat slide-in, from the left, for the first layout; at the end the clear key
	 * shows the close image again and input is unblocked.
	 */
	private Animation createFirstEntryAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(TRANSLATION_DURATION);
		inFromLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				firstEntryLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ImageView) rootView
						.findViewById(R.id.anti_theft_t9_key_clear))
						.setImageResource(R.drawable.pin_code_close_btn_selector);
				isAnimating = false;
			}
		});
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Slides the repeat layout out to the right, blocking input from the start. At the end it
	 * hides that layout, empties both buffers, resets the indicators and chains the first layout's
	 * slide-in, which clears isAnimating.
	 */
	private Animation createSlideOutRightAnimation() {
		Animation outRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outRight.setDuration(TRANSLATION_DURATION);
		outRight.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				repeatEntryLayout.setVisibility(View.GONE);
				enteredPin = "";
				repeatedPin = "";

				clearTextFields();

				firstEntryLayout.startAnimation(createFirstEntryAnimation());
			}
		});

		outRight.setInterpolator(new AccelerateInterpolator());
		return outRight;
	}

	/**
	 * Slides the first layout out to the left, blocking input; at the end it hides that layout and
	 * chains the repeat slide-in, so enteredPin stays intact for the later comparison.
	 */
	private Animation createSlideOutLeftAnimation() {
		Animation outLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outLeft.setDuration(TRANSLATION_DURATION);
		outLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				firstEntryLayout.setVisibility(View.GONE);
				repeatEntryLayout
						.startAnimation(createRepeatEntryAnimation());
			}
		});

		outLeft.setInterpolator(new AccelerateInterpolator());

		return outLeft;
	}

	/**
	 * Shows a one-button dialog with the given title and body string resources. Both buttons
	 * dismiss it, and only the positive button with finishOnPositive set also passes 18 to
	 * onFinish.
	 */
	private void showResultDialog(int header, int body,
			final boolean finishOnPositive) {
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(
				header, body, R.string.dialog_ok_label);

		dialog.setCallback(new BimDialogFragmentListener() {

			@Override
			public void onPositiveButton() {
				dialog.dismiss();
				if (finishOnPositive) {
					activityListener
							.onFinish(18);
				}
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {
				// NO-OP
			}
		});
		// Show Dialog
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}

}
