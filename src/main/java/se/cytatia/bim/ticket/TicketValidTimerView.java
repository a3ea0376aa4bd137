/*
 * Draws a countdown as a grey ring near the right edge and a pie slice growing clockwise from 12
 * o'clock as time elapses, with HH:MM:SS text on the left. uppdateCountDownTime seeds the
 * remaining time and the angle per second. Each updatePhysics call then advances the slice by one
 * step and subtracts 1000 ms, so the display keeps real time only if it is called once per second.
 * When the slice completes, or time runs out with the slice past 300°, the ring turns red, thicker
 * and crossed through, the text turns red, and OnBimTimer.onElapsedTime fires. No method here
 * invalidates, so changes appear on the next draw.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.GUIUtils;

public class TicketValidTimerView extends View {

  private int textSize = 0;
  private float radius = 0;
  private float arcInset = 0;
  private int ringColor = 0xFFCECECE;
  private int arcColor = 0xFFCECECE;
  private float strokeWidth = 0;
  private float textX = 0;
  private int textColor = 0xFF000000;

  private float sweepAngle = 0f;
  /**
   * Degrees added per second: 360 divided by the total seconds. For example, one hour (3600 s)
   * gives 0.1° per tick.
   */
  float angleStep = 0f;
  private boolean expired = false;
  private boolean running = false;

  private Paint paint;
  private Typeface typeface;

  long remainingMillis;
  private Context context;
  private OnBimTimer callback;

  /**
   * The only constructor. initViews casts the context to Activity, so it must be one.
   */
  public TicketValidTimerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
  }

  private void initViews() {
    paint = new Paint();

    float paddingRadius = 0;
    float paddingText = 0;
    // Tablets and screens of density 2 or more get 34sp text with 10dp paddings; other screens get
    // 30sp with 5dp.
    if (GUIUtils.isTablet((Activity) context)) {
      // Tablet
      textSize = GUIUtils.getPixels(TypedValue.COMPLEX_UNIT_SP, 34);
      paddingRadius = 10;
      paddingText = 10;
    } else if (context.getResources().getDisplayMetrics().density >= 2) {
      textSize = GUIUtils.getPixels(TypedValue.COMPLEX_UNIT_SP, 34);
      paddingRadius = 10;
      paddingText = 10;
    } else {
      textSize = GUIUtils.getPixels(TypedValue.COMPLEX_UNIT_SP, 30);
      paddingRadius = 5;
      paddingText = 5;
    }

    typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/arial.ttf");

    // The ring radius is 18dp and the stroke 3dp. The paddings are also treated as dp and
    // converted to pixels.
    radius = GUIUtils.convertDpToPixel(18, context);

    strokeWidth = GUIUtils.convertDpToPixel(3, context);
    arcInset = GUIUtils.convertDpToPixel(paddingRadius, context);
    textX = GUIUtils.convertDpToPixel(paddingText, context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawRing(canvas);
    drawArcFill(canvas);
    drawTimerText(canvas);
  }

  public void updatePhysics() {
    // The expired flag guards this branch, so onElapsedTime fires at most once per countdown. The
    // callback must be set before this call or it throws.
    if (!expired && (sweepAngle >= 360f || (remainingMillis <= 0 && sweepAngle > 300f))) {
      ringColor = getResources().getColor(R.color.red_ffc8272f);
      strokeWidth = GUIUtils.convertDpToPixel(4, context);
      expired = true;
      callback.onElapsedTime();

    } else if (remainingMillis >= 0) {
      sweepAngle += angleStep;
    }

    // Unlike expiry, this check has no guard, so onElapsedAnimationTime fires on every call once
    // the remaining time is at or below the negative post-expiry window.
    if (remainingMillis <= -(BimConstants.getTimeToAnimateTemplateAfterExpirationMillis())) {
      callback.onElapsedAnimationTime();
    }
    // Only uppdateCountDownTime sets running, and nothing here clears it. After expiry the counter
    // keeps falling below zero, which the check above relies on.
    if (running) {
      remainingMillis -= 1000;
    }
  }

  private void drawArcFill(Canvas canvas) {
    if (!expired) {
      RectF oval = new RectF();
      // A square of side 2·radius, inset arcInset from the right edge and centred vertically. It
      // shares its centre with the circle in drawRing.
      oval.set(getWidth() - radius * 2 - arcInset, getHeight() / 2 - radius, getWidth() - arcInset, getHeight() / 2 + radius);

      paint.setColor(arcColor);
      paint.setStrokeWidth(strokeWidth);
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setAlpha(255);

      // Android angles run clockwise from 3 o'clock, so 270 starts at 12 o'clock. useCenter true
      // draws a filled pie slice.
      canvas.drawArc(oval, 270, sweepAngle, true, paint);
    }
  }

  private void drawRing(Canvas canvas) {
    paint.setColor(ringColor);
    paint.setAlpha(255);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setAntiAlias(true);
    canvas.drawCircle(getWidth() - radius - arcInset, getHeight() / 2, radius, paint);
    if (expired) {

      // diagonal line through the ring
      float length = (float) (radius / Math.sqrt(2));

      // The offset is radius/√2, which puts both endpoints on the circle at 45°. The result is a
      // diagonal through the centre, from upper left to lower right; a 36px radius gives an offset
      // of about 25.5px.
      float newX = getWidth() - radius - arcInset - length;
      float newY = getHeight() / 2 - length;
      float newX2 = getWidth() - radius - arcInset + length;
      float newY2 = getHeight() / 2 + length;

      canvas.drawLine(newX, newY, newX2, newY2, paint);
    }
  }

  private void drawTimerText(Canvas canvas) {

    if (expired) {
      paint.setColor(getResources().getColor(R.color.red_ffc8272f));
    } else {
      paint.setColor(textColor);
    }
    paint.setAlpha(255);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(textSize);
    paint.setTypeface(typeface);

    paint.setAntiAlias(true);

    String text = formatTime();
    // The baseline sits a third of the text size below the vertical centre, so the digits appear
    // roughly centred.
    canvas.drawText(text, textX, getHeight() / 2 + textSize / 3, paint);

  }

  private String formatTime() {
    if (!expired & running) {
      // For example, 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05". The hours are not
      // capped at two digits.
      long hours = remainingMillis / 3600000;
      long minutes = remainingMillis % 3600000 / 60000;
      long seconds = remainingMillis % 3600000 % 60000 / 1000;

      String strHour = String.valueOf(hours);
      String strMinute = String.valueOf(minutes);
      String strSecond = String.valueOf(seconds);

      if (hours < 10) {
        strHour = "0" + strHour;
      }
      if (minutes < 10) {
        strMinute = "0" + strMinute;
      }
      if (seconds < 10) {
        strSecond = "0" + strSecond;
      }
      return strHour + ":" + strMinute + ":" + strSecond;
    } else {
      return "00:00:00";
    }
  }

  public long getCurentTimerValue() {
    return remainingMillis;
  }

  public void setCalbackListener(OnBimTimer callback) {
    this.callback = callback;
  }

  public void uppdateCountDownTime(long originalTimeMillis, long millsLeft) {
    remainingMillis = millsLeft;

    // For example, an original of 600,000 ms with 540,000 left gives 60 s elapsed and an angleStep
    // of 0.6°.
    long elapsedTimeInSeconds = (originalTimeMillis - millsLeft) / 1000;

    angleStep = 360f / (originalTimeMillis / 1000f);

    // Continuing the example, 60 × 0.6 + 0.6 gives a sweep of 36.6°: the slice is one step ahead
    // of the elapsed time.
    sweepAngle = ((float) elapsedTimeInSeconds * (angleStep)) + angleStep;

    expired = false;
    running = true;
    // The immediate update adds one more step (37.2°) and subtracts 1000 ms (539,000 ms left).
    updatePhysics();
  }

}
