/*
 * A View whose background is a horizontal two-colour gradient taken from a TicketPattern. Over it,
 * a grid of faint arrow bitmaps, rotated to the pattern's direction, scrolls in steps. setTemplate
 * posts a message to a Handler, so setNewTemplate runs later on the handler's looper. Until a
 * template, or none via setNoTemplate, has been applied, onDraw draws nothing. Each onDraw may
 * advance the scroll through physicsAnimationCalc, then draws the tiles and invalidates again
 * until stopAnimation. Setting needsLayout makes the next physics call recompute the tile geometry
 * for the current direction.
 */
package se.cytatia.bim.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.TicketPattern;

public class TicketTemplateAnimationView extends View {

  /**
   * <p>Register the a TicketPattern so that the arrow animation will
   * follow the color(s)</p>
   * 
   * obj.what = {@link #SET_NEW_TEMPLATE}
   * obj.obj = TicketPattern 
   */
 protected static final int SET_NEW_TEMPLATE = 0x101;

  private final String logTag = TicketTemplateAnimationView.class.getSimpleName();
  private static final boolean debugLog = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
  boolean needsLayout = true;
  /**
   * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
   * that constructs the view. The handler holds the view only weakly.
   */
  private final TemplateHandler2 handler = new TemplateHandler2(this);
  private AnimationDirection direction = AnimationDirection.MOVE_45_DEG;

  private boolean bitmapLoaded = false;
  private Bitmap arrowBitmap;
  /**
   * Steps per tile: stepSize is tileWidth / 33, so one tile is covered in 33 advancing frames.
   */
  private final int segmentCount = 33;

  /**
   * Canvas translation applied before the rotation in drawAnimation. It starts at the
   * per-direction origin and moves by stepSize per frame.
   */
  private float offsetX = 0;
  private float offsetY = 0;

  private float tileWidth = 0;
  private float spanX = 0;
  private float spanY = 0;
  private int tilesAcross = 0;
  private int tilesDown = 0;
  private float startX = 0;
  private float startY = 0;
  private Paint paint = new Paint();

  private Resources resources;
  private float stepSize = 0;
  private boolean animationStopped;

  /**
   * Distance moved since the last snap back. It is reset to 0 each time a full tile has been
   * covered.
   */
  private float travelled = 0;

  /**
   * The shader is rebuilt from the current colours whenever the drawable is resized. Stops at 0.3
   * and 0.7 with CLAMP leave the left 30% solid colorStart and the right 30% solid colorEnd.
   */
  ShapeDrawable.ShaderFactory gradientFactory = new ShapeDrawable.ShaderFactory() {

    @Override
    public Shader resize(int width, int height) {

      LinearGradient linearGradient = new LinearGradient(0, 0, width, 0, new int[] { colorStart, colorEnd }, new float[] { 0.3f,
          0.7f }, Shader.TileMode.CLAMP);
      return linearGradient;
    }
  };

  private int colorStart;
  private int colorEnd;
  private boolean physicsStarted;
  private boolean hasTemplate;
  /**
   * Starts paused. Because physicsStarted is false, the first onDraw still runs one physics step
   * to lay out the tiles.
   */
  private boolean paused = true;

  public TicketTemplateAnimationView(Context context) {
    super(context);
    needsLayout = true;
    resources = context.getResources();
    loadArrowBitmap();
  }

  public TicketTemplateAnimationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    needsLayout = true;
    resources = context.getResources();
    loadArrowBitmap();
  }

  public TicketTemplateAnimationView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    needsLayout = true;
    resources = context.getResources();
    loadArrowBitmap();
  }

  public void removeBackgroundColor() {
    direction = AnimationDirection.MOVE_45_DEG;
    
    colorStart = 0xFF808080;
    colorEnd = colorStart;
    needsLayout = true;
    applyBackground();
  }

  /**
   * Hands the pattern over through the handler. A null pattern is dropped by handleMessage's obj
   * check, so clearing a template goes through setNoTemplate instead.
   */
  public void setTemplate(TicketPattern colors) {
    if (debugLog) {
      Log.d(logTag, "setTemplate");
    }
    Message m = new Message();
    m.what = SET_NEW_TEMPLATE;
    m.obj = colors;
    handler.sendMessage(m);
  }

  private void setNewTemplate(TicketPattern pattern) {
    if (debugLog) {
      Log.d(logTag, "setNewTemplate");
    }
    if (pattern != null) {
      // The pattern must supply at least two colours. Only the first two are used, as gradient
      // start and end.
      int[] colors = pattern.getColors();
      this.colorStart = colors[0];
      this.colorEnd = colors[1];
      needsLayout = true;
      this.direction = pattern.getAnimationDirection();
      applyBackground();
    } else {
      removeBackgroundColor();
    }
    // Set in both branches, so clearing a template still enables drawing, with the grey fallback.
    hasTemplate = true;
  }

  @SuppressLint("NewApi")
  private void applyBackground() {
    PaintDrawable p = new PaintDrawable();
    p.setShape(new RectShape());
    p.setShaderFactory(gradientFactory);

    // setBackground exists from API 16. Older versions use setBackgroundDrawable with the same
    // drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackground(p);
    } else {
      setBackgroundDrawable(p);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!hasTemplate) {
      return;
    }

    if (!bitmapLoaded) {
      loadArrowBitmap();
      bitmapLoaded = true;
    }

    // The first frame always computes physics so the geometry exists. Later frames step only when
    // neither stopped nor paused. While paused, the loop keeps redrawing the same offsets.
    if (!physicsStarted || !(animationStopped || paused)) {
      onPhysics();
      physicsStarted = true;
    }
    onDrawAnimation(canvas);
    // invalidate schedules the next onDraw, which makes the animation loop frame after frame until
    // stopAnimation.
    if (!animationStopped) {
      invalidate();
    }
  }

  private void loadArrowBitmap() {
    // The constructors already set this flag, so onDraw's reload only runs if the flag was cleared
    // elsewhere.
    bitmapLoaded = true;
    arrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.skanetrafiken_ticket_verification_arrow);
  }

  public void onPhysics() {
    physicsAnimationCalc(direction, direction.getValue());
  }

  public void onDrawAnimation(Canvas canvas) {
    if (canvas != null) {
      drawAnimation(canvas, direction.getValue());
    }
  }

  public void physicsAnimationCalc(AnimationDirection direction, int degreesStart) {
    if (needsLayout) {
      // Math.sin(0.785398163) is sin 45°, about 0.707. A 100px-wide arrow gives a tileWidth of
      // 70.7 and a stepSize of about 2.14.
      tileWidth = (float) (Math.sin(0.785398163) * arrowBitmap.getWidth());
      stepSize = tileWidth / segmentCount;
      //Setup paint with color and stroke styles
      paint.setAntiAlias(true);
      // Alpha 38 of 255 draws the arrows at about 15% opacity.
      paint.setAlpha(38);

      // Projects the view size onto the rotation angle. At -45° on a 400px-wide view, spanX is
      // about -282.8.
      spanX = (float) (Math.sin(Math.toRadians(degreesStart)) * getWidth());
      spanY = (float) (Math.cos(Math.toRadians(degreesStart)) * getHeight());
      // Both counts are based on spanX. With spanX -282.8 and a 100px bitmap, (int) 565.6 / 100 +
      // 4 gives 9 tiles; the extra 4 covers the rotated corners.
      tilesAcross = (int) (Math.abs(spanX) * 2) / arrowBitmap.getWidth() + 4;
      tilesDown = (int) (Math.abs(spanX) * 2) / arrowBitmap.getHeight() + 4;

      // MOVE_0_DEG sizes the grid from the view itself and uses the full bitmap width as the tile.
      // MOVE_180_DEG and MOVE_270_DEG fall to default and keep whatever start and offset values
      // they already had.
      switch (direction) {
      case MOVE_0_DEG: {
        tilesAcross = (getWidth() * 2) / arrowBitmap.getWidth() + 4;
        tilesDown = (getHeight() * 2) / arrowBitmap.getHeight() + 4;
        startX = arrowBitmap.getWidth();
        startY = arrowBitmap.getHeight() / 2;
        offsetX = -startX;
        offsetY = -startY;
        tileWidth = arrowBitmap.getWidth();
        stepSize = tileWidth / segmentCount;
        break;
      }
      case MOVE_45_DEG: {
        startX = arrowBitmap.getWidth() * 3f;
        startY = spanY / 2f;
        offsetX = -startX;
        offsetY = startY;
        break;
      }
      case MOVE_90_DEG: {
        startX = arrowBitmap.getHeight() / 3;
        startY = arrowBitmap.getWidth() * 4;

        offsetX = -startX;
        offsetY = startY;
        tileWidth = arrowBitmap.getWidth();
        stepSize = tileWidth / segmentCount;
        break;
      }
      case MOVE_135_DEG: {
        startX = getWidth() / 1.5f;
        startY = getWidth() + arrowBitmap.getHeight();
        offsetX = startX;
        offsetY = startY;
        break;
      }
      case MOVE_225_DEG: {
        startX = getWidth() * 2;
        startY = 0;

        offsetX = startX;
        offsetY = -startY;
        break;
      }
      case MOVE_315_DEG: {
        startX = 0;
        startY = getWidth();
        offsetX = startX;
        offsetY = -startY;
        break;
      }
      default:
        break;
      }
      // Cleared here, so the geometry stays fixed until setNewTemplate or removeBackgroundColor
      // sets the flag again. A size change does not set it.
      needsLayout = false;
    }

    // advance one step, and jump back once a whole tile has been travelled
    switch (direction) {
    case MOVE_0_DEG: {
      // Within 0.01 of a full tile, the offset snaps back to the start plus the leftover distance
      // plus two steps, and travelled returns to 0. Otherwise the offset moves one stepSize along
      // the direction. With a step of 2.14, the 33rd advance brings travelled to about 70.7 and
      // the next call snaps.
      if ((tileWidth - travelled) < 0.01) {
        travelled -= tileWidth;
        offsetX = -startX + travelled + (2 * stepSize);
        offsetY = -startY;
        travelled = 0;
      } else {
        travelled += stepSize;
        offsetX += stepSize;
        offsetY = -startY;
      }
      break;
    }
    case MOVE_45_DEG: {
      if ((tileWidth - travelled) < 0.01) {
        travelled -= tileWidth;
        offsetX = -startX + travelled + (2 * stepSize);
        offsetY = startY - travelled - (2 * stepSize);
        travelled = 0;
      } else {
        travelled += stepSize;
        offsetX += stepSize;
        offsetY -= stepSize;
      }
      break;
    }
    case MOVE_90_DEG: {
      if ((tileWidth - travelled) < 0.01) {
        travelled -= tileWidth;
        offsetX = -startX;
        offsetY = startY - travelled + (2 * stepSize);
        travelled = 0;
      } else {
        travelled += stepSize;
        offsetY -= stepSize;
      }
      break;
    }
    case MOVE_315_DEG: {
      if ((tileWidth - travelled) < 0.01) {
        travelled -= tileWidth;
        offsetX = startX + travelled + (2 * stepSize);
        offsetY = -startY + travelled + (2 * stepSize);
        travelled = 0;
      } else {
        travelled += stepSize;
        offsetX += stepSize;
        offsetY += stepSize;
      }
      break;
    }
    case MOVE_225_DEG: {
      if ((tileWidth - travelled) < 0.01) {
        travelled -= tileWidth;
        offsetX = startX - travelled - (2 * stepSize);
        offsetY = -startY + travelled + (2 * stepSize);
        travelled = 0;
      } else {
        travelled += stepSize;
        offsetX -= stepSize;
        offsetY += stepSize;
      }
      break;
    }
    case MOVE_135_DEG: {
      if ((tileWidth - travelled) < 0.01) {
        travelled -= tileWidth;
        offsetX = startX - travelled - (2 * stepSize);
        offsetY = startY - travelled - (2 * stepSize);
        travelled = 0;
      } else {
        travelled += stepSize;
        offsetX -= stepSize;
        offsetY -= stepSize;
      }

      break;
    }
    default:
      break;
    }
  }

  public void drawAnimation(Canvas canvas, int degreesStart) {
    // Translating first places the rotation pivot at the offset point, so the grid is laid out
    // along rotated axes starting from there.
    canvas.translate(offsetX, offsetY);
    canvas.rotate(degreesStart);
    
    for (int y = 0; y < tilesDown; y++) {
      for (int x = 0; x < tilesAcross; x++) {
        // Tiles sit at whole-bitmap spacing in the rotated frame, tilesAcross by tilesDown, all
        // drawn with the translucent paint.
        canvas.drawBitmap(arrowBitmap, x * arrowBitmap.getWidth(), y * arrowBitmap.getHeight(), paint);
      }
    }
    
  }

  
  
  /**
   * Pausing only stops the stepping. onDraw keeps invalidating while the view is paused.
   */
  public void pauseAnimation(boolean pause) {
    paused = pause;
  }
  
  /**
   * Ends the invalidate loop after the current frame. Nothing in this class sets the flag back to
   * false.
   */
  public void stopAnimation() {
     
    animationStopped = true;
  }
  
  static class TemplateHandler2 extends Handler {

    private final WeakReference<TicketTemplateAnimationView> viewRef;

    public TemplateHandler2(TicketTemplateAnimationView view) {
      this.viewRef = new WeakReference<TicketTemplateAnimationView>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      // Once the view has been collected, queued messages are ignored.
      TicketTemplateAnimationView view = viewRef.get();
      if (view != null) {
        // Only SET_NEW_TEMPLATE with a non-null pattern is acted on. Every message is then passed
        // to super.
        if (msg.what == TicketTemplateAnimationView.SET_NEW_TEMPLATE) {
          if (msg.obj != null) {
            view.setNewTemplate((TicketPattern) msg.obj);

          }
        }
      }
      super.handleMessage(msg);
    }
  }

  /**
   * Applies the grey fallback directly on the calling thread, without going through the handler.
   */
  public void setNoTemplate() {
    setNewTemplate(null);
  }
}
