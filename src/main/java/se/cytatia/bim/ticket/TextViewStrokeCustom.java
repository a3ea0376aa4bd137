/*
 * A plain View that draws a ticket id in an OCR-B asset font as white text, right-aligned near the
 * bottom-right corner. A translucent black outline is drawn beneath the fill only on non-tablet
 * screens with density above 1.5. Both paints are fully reconfigured on every onDraw. setTicketId
 * only stores the string and does not request a redraw. The context must be an Activity because
 * onDraw casts it.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.util.GUIUtils;

public class TextViewStrokeCustom extends View {
  private String ticketId = "";
  /**
   * The typeface is loaded from assets once per instance, during field initialisation, before any
   * constructor body runs.
   */
  Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");
  Paint strokePaint = new Paint();
  Paint fillPaint = new Paint();
  private Context context;
  /**
   * Base text size in sp. dimensionToPixels converts it using the system display metrics.
   */
  private final int baseSize = 15;
  private float offset = 2.0f;

  public TextViewStrokeCustom(Context context) {
    super(context);
    this.context = context;
  }

  public TextViewStrokeCustom(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public TextViewStrokeCustom(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int y = getHeight();
    int x = getWidth();

    // Recomputed in pixels on every draw as 2dp. The 2.0f initial value is replaced before it is
    // ever used.
    offset = GUIUtils.convertDpToPixel(2.0f, context);

    strokePaint.setARGB(100, 0, 0, 0);
    strokePaint.setTextAlign(Paint.Align.RIGHT);
    strokePaint.setTextSize(dimensionToPixels(TypedValue.COMPLEX_UNIT_SP, baseSize));
    strokePaint.setTypeface(typeface);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(5);

    fillPaint.setARGB(255, 255, 255, 255);
    fillPaint.setTextAlign(Paint.Align.RIGHT);
    fillPaint.setTextSize(dimensionToPixels(TypedValue.COMPLEX_UNIT_SP, baseSize));
    fillPaint.setTypeface(typeface);

    float size = fillPaint.getTextSize();
    // On a tablet neither this branch nor the next draws a stroke, so only the white fill appears.
    // The same holds at density 1.5 or lower.
    if (GUIUtils.isTablet((Activity) context)) {
      // Tablet
    } else if (context.getResources().getDisplayMetrics().density > 1.5) {
      // x is the right edge minus one text size plus the offset; the baseline is half a text size
      // above the bottom. For example, width 300, height 100, size 45px and offset 6px give x 261
      // and baseline 77.5.
      canvas.drawText(ticketId, x - size + offset, y - size / 2, strokePaint);
    }
    canvas.drawText(ticketId, x - size + offset, y - size / 2, fillPaint);
  }

  /**
   * Scales dp by densityDpi / 160. For example, 2dp at 320 dpi gives 4px.
   */
  public static float convertDpToPixel(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float px = dp * (metrics.densityDpi / 160f);
    return px;
  }

  /**
   * Uses the system's display metrics rather than the view's context, and truncates the converted
   * size to an int.
   */
  int dimensionToPixels(int unit, float size) {
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    int pixels = (int) TypedValue.applyDimension(unit, size, metrics);
    return pixels;
  }

  /**
   * Does not call invalidate, so the new id shows on the next draw for some other reason.
   */
  public void setTicketId(String ticketId) {
    this.ticketId = ticketId;
  }

}
