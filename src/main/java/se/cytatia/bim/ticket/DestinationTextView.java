/*
 * A TextView that shows a destination in upper case, followed by an optional suffix in
 * parentheses, and trims the destination so that both fit the view's width. setDestinationText
 * only stores the two strings. The text is built and set in onSizeChanged, so new values become
 * visible only after the next size change.
 */
package se.cytatia.bim.ticket;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class DestinationTextView extends TextView {
  private String destination;
  private String suffix;

  public DestinationTextView(Context context) {
    super(context);
    destination = "";
    suffix = "";
  }

  public DestinationTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    destination = "";
    suffix = "";
  }

  public DestinationTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    destination = "";
    suffix = "";
  }

  /**
   * Null or empty input becomes "". Upper-casing uses the English locale, so the result does not
   * depend on the device's language.
   */
  public void setDestinationText(String destination, String suffix) {
    this.destination = (TextUtils.isEmpty(destination) ? "" : destination.toUpperCase(Locale.ENGLISH));
    this.suffix = (TextUtils.isEmpty(suffix) ? "" : suffix.toUpperCase(Locale.ENGLISH));
  }

  /**
   * With no suffix, the destination is returned untrimmed. With a suffix and a width of 0 (before
   * layout), nothing can be measured, so "" is returned.
   */
  private CharSequence buildText() {
    if (TextUtils.isEmpty(suffix)) {
      return destination;
    } else {
      if (getWidth() == 0) {
        return "";
      }

      String s = destination;

      String suffixWrapped = " (" + suffix + ")";

      // shorten the destination until it fits together with the suffix
      while (s.length() > 0 && getPaint().measureText(s + suffixWrapped) > this.getWidth()) {
        // Drops two characters per pass. For example, "MALMOE" becomes "MALM", then "MA", then "".
        // If even the suffix alone is too wide, the loop stops at length 0 and only " (SUFFIX)" is
        // returned.
        s = s.substring(0, Math.max(0, s.length() - 2));
      }
      return s + suffixWrapped;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Runs after super, so getWidth() inside buildText already reports the new width w.
    CharSequence text = buildText();
    setText(text);
  }

}
