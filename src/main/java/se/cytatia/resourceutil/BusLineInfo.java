/*
 * Maps bus line numbers to the drawable and color resources that represent them, and puts those
 * icons on views. A static table keyed by line number covers known lines. getLineIconResId and
 * getLineColorResId fall back by numeric range for numbers missing from it. For a TextView,
 * numbers that land on a fallback color get a generated icon: drawTextToBitmap copies the fallback
 * bitmap and paints the number on it in the condensed font from FontUtils.
 */
package se.cytatia.resourceutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class BusLineInfo {

    /**
     * Negative keys for the unknown and walking entries of the table.
     */
    public static final int UNKNOWN = -20;
    public static final int WALKING = -10;

    /**
     * Key 58 and the extra key -58 hold two icons for the same line, and getLineIconResId picks
     * between them by the current time. Several lines share one color resource: 11 to 13 share
     * one, and every positive key from 51 up shares another.
     */
    private static final SparseArray<LineInfoHolder> lineInfoHolders = new SparseArray<>();
    static {
        lineInfoHolders.put(UNKNOWN, new LineInfoHolder(R.drawable.line_unknown, R.color.lineUnknown));
        lineInfoHolders.put(WALKING, new LineInfoHolder(R.drawable.line_walking, R.color.lineWalking));
        lineInfoHolders.put(1, new LineInfoHolder(R.drawable.line_1, R.color.line1));
        lineInfoHolders.put(2, new LineInfoHolder(R.drawable.line_2, R.color.line2));
        lineInfoHolders.put(3, new LineInfoHolder(R.drawable.line_3, R.color.line3));
        lineInfoHolders.put(4, new LineInfoHolder(R.drawable.line_4, R.color.line4));
        lineInfoHolders.put(5, new LineInfoHolder(R.drawable.line_5, R.color.line5));
        lineInfoHolders.put(6, new LineInfoHolder(R.drawable.line_6, R.color.line6));
        lineInfoHolders.put(7, new LineInfoHolder(R.drawable.line_7, R.color.line7));
        lineInfoHolders.put(8, new LineInfoHolder(R.drawable.line_8, R.color.line8));
        lineInfoHolders.put(11, new LineInfoHolder(R.drawable.line_11, R.color.lineAbove10));
        lineInfoHolders.put(12, new LineInfoHolder(R.drawable.line_12, R.color.lineAbove10));
        lineInfoHolders.put(13, new LineInfoHolder(R.drawable.line_13, R.color.lineAbove10));
        lineInfoHolders.put(20, new LineInfoHolder(R.drawable.line_20, R.color.line20));
        lineInfoHolders.put(23, new LineInfoHolder(R.drawable.line_23, R.color.line23));
        lineInfoHolders.put(24, new LineInfoHolder(R.drawable.line_24, R.color.line24));
        lineInfoHolders.put(51, new LineInfoHolder(R.drawable.line_51, R.color.lineAbove50));
        lineInfoHolders.put(52, new LineInfoHolder(R.drawable.line_52, R.color.lineAbove50));
        lineInfoHolders.put(53, new LineInfoHolder(R.drawable.line_53, R.color.lineAbove50));
        lineInfoHolders.put(56, new LineInfoHolder(R.drawable.line_56, R.color.lineAbove50));
        lineInfoHolders.put(57, new LineInfoHolder(R.drawable.line_57, R.color.lineAbove50));
        lineInfoHolders.put(58, new LineInfoHolder(R.drawable.line_s, R.color.lineAbove50));
        lineInfoHolders.put(-58, new LineInfoHolder(R.drawable.line_58, R.color.lineAbove50));
        lineInfoHolders.put(59, new LineInfoHolder(R.drawable.line_59, R.color.lineAbove50));
        lineInfoHolders.put(61, new LineInfoHolder(R.drawable.line_61, R.color.lineAbove50));
        lineInfoHolders.put(62, new LineInfoHolder(R.drawable.line_62, R.color.lineAbove50));
        lineInfoHolders.put(63, new LineInfoHolder(R.drawable.line_63, R.color.lineAbove50));
        lineInfoHolders.put(64, new LineInfoHolder(R.drawable.line_64, R.color.lineAbove50));
        lineInfoHolders.put(90, new LineInfoHolder(R.drawable.line_90, R.color.lineAbove50));
        lineInfoHolders.put(91, new LineInfoHolder(R.drawable.line_91, R.color.lineAbove50));
        lineInfoHolders.put(92, new LineInfoHolder(R.drawable.line_92, R.color.lineAbove50));
        lineInfoHolders.put(93, new LineInfoHolder(R.drawable.line_93, R.color.lineAbove50));
        lineInfoHolders.put(94, new LineInfoHolder(R.drawable.line_94, R.color.lineAbove50));
        lineInfoHolders.put(95, new LineInfoHolder(R.drawable.line_95, R.color.lineAbove50));
        lineInfoHolders.put(96, new LineInfoHolder(R.drawable.line_96, R.color.lineAbove50));
        lineInfoHolders.put(97, new LineInfoHolder(R.drawable.line_97, R.color.lineAbove50));
        lineInfoHolders.put(98, new LineInfoHolder(R.drawable.line_98, R.color.lineAbove50));
        lineInfoHolders.put(99, new LineInfoHolder(R.drawable.line_99, R.color.lineAbove50));
    }

    public static void addLineNumberIcon(TextView textView, int lineNumber) {
        textView.setBackgroundDrawable(null);
        Context context = textView.getContext();
        int colorResId = getLineColorResId(lineNumber);
        // True only for the two fallback colors used below 70; the Varmlands fallback is tested
        // separately below because it takes black text and the smaller size.
        boolean needsCustomIcon = colorResId == R.color.lineUnknownPurple || colorResId == R.color.lineUnknownBlack;

        int iconResId = getLineIconResId(lineNumber);
        if(needsCustomIcon || getLineColorResId(lineNumber) == R.color.lineVarmlands) {
            int textColor = colorResId == R.color.lineVarmlands ? Color.BLACK : Color.WHITE;
            boolean centerText = colorResId != R.color.lineVarmlands;
            Bitmap bitmap = drawTextToBitmap(context, iconResId, "" + lineNumber, textColor, centerText);
            Resources resources = context.getResources();
            textView.setBackgroundDrawable(new BitmapDrawable(resources, bitmap));
        }
        else {
            textView.setText("");
            textView.setBackgroundDrawable(textView.getContext().getResources().getDrawable(getLineIconResId(lineNumber)));
        }
    }

    /**
     * Uses the same icon lookup as the TextView version but never draws the number on it.
     */
    public static void addLineNumberIcon(ImageView imageView, int lineNumber) {
        imageView.setImageDrawable(null);
        int resourceId = getLineIconResId(lineNumber);
        imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(resourceId));
    }

    /**
     * For numbers missing from the table, 70 and above get the Varmlands icon, below 50 the purple
     * icon (this includes negatives that are not table keys), and 50 to 69 the black one.
     */
    private static int getLineIconResId(int lineNumber) {
        LineInfoHolder holder = lineInfoHolders.get(lineNumber);

        if (lineNumber == 58 && new GregorianCalendar().before(new GregorianCalendar(2018, 11, 9, 4, 30))){
            holder = lineInfoHolders.get(-58);
        }

        if (holder != null) {
            return holder.getIconResId();
        }
        else if (lineNumber >= 70) {
            return R.drawable.line_varmlands;
        }
        else if (lineNumber < 50) {
            return R.drawable.line_unknown_purple;
        }
        else {
            return R.drawable.line_unknown_black;
        }
    }

    /**
     * Uses the same range fallback as getLineIconResId but has no time check.
     */
    public static int getLineColorResId(int lineNumber) {
        LineInfoHolder holder = lineInfoHolders.get(lineNumber);
        if (holder != null) {
            return holder.getColorResId();
        }
        else if (lineNumber >= 70) {
            return R.color.lineVarmlands;
        }
        else if (lineNumber < 50) {
            return R.color.lineUnknownPurple;
        }
        else {
            return R.color.lineUnknownBlack;
        }
    }

    /**
     * Pairs one icon resource id with one color resource id; neither is changed after
     * construction.
     */
    public static class LineInfoHolder {

        private int iconResId;
        private int colorResId;

        public LineInfoHolder(int icon, int color) {
            this.iconResId = icon;
            this.colorResId = color;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getColorResId() {
            return colorResId;
        }

    }

    /**
     * Returns a mutable copy of the decoded resource with the text drawn on it. If any step
     * throws, it returns null; for example, a resource that cannot be decoded leaves bitmap null,
     * and getConfig then fails.
     */
    public static Bitmap drawTextToBitmap(Context context, int bitmapResId, String text, int textColor, boolean centerText){
        try{
            Resources resources = context.getResources();
            float scale = resources.getDisplayMetrics().density;

            Bitmap bitmap = BitmapFactory.decodeResource(resources, bitmapResId);
            // Some decoded bitmaps report no config; in that case ARGB_8888 is used so the copy
            // still has a valid pixel format.
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            // Decoded resources are immutable, and a Canvas can only draw on a mutable bitmap, so
            // this copy is required.
            bitmap = bitmap.copy(bitmapConfig, true);

            // The size is in dp and is scaled by display density below. With density 2 the
            // centered case is 120 px, and the other case is 76 px, or 62 px for numbers longer
            // than three characters.
            int textSize;
            if(centerText){
                textSize = 60;
            }else{
                textSize = (text.length() > 3) ? 31 : 38;
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(textColor);
            paint.setTextSize((int) (textSize * scale));
            paint.setTypeface(FontUtils.getFGCondensed(context));
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            float textXPos;
            float textYPos;
            // In both branches the horizontal position is a third of the free width. The second
            // branch uses integer division, so with a 101-px bitmap and 40-px text it gives 20
            // instead of 20.33. The vertical baseline divides bitmap height plus text height by 2,
            // or by 1.75, which places the baseline lower.
            if(centerText){
                textXPos = (bitmap.getWidth() - bounds.width()) / 3F;
                textYPos = (bitmap.getHeight() + bounds.height()) / 2F;
            }else{
                textXPos = (bitmap.getWidth() - bounds.width()) / 3;
                textYPos = (bitmap.getHeight() + bounds.height()) / 1.75f;
            }

            canvas.drawText(text, textXPos, textYPos, paint);

            return bitmap;
        }catch (Exception e) {
            return null;
        }

    }

}
