/*
 * Draws a column of section labels over the list's right edge, taken from the adapter's
 * SectionIndexer, and turns touches in that column into jumps. setFastScrollEnabled only sets the
 * flag that shows or hides this column. draw and onTouchEvent both start from getIndexSections, so
 * an off flag, a missing indexer or no sections leaves plain ListView behaviour.
 */
package com.quarozo.Karlstadsbuss.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.quarozo.Karlstadsbuss.R;

/**
 * A ListView that, with fast scroll enabled, shows the adapter's sections as an index down its
 * right edge; touching a letter jumps to the position the adapter gives for that section.
 */
public class IndexableListView extends ListView {

    private boolean indexEnabled;
    /**
     * True from a down press inside the index column until up or cancel, so drags that leave the
     * column keep scrolling.
     */
    private boolean indexing;
    private Paint indexPaint;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        indexEnabled = enabled;
        invalidate();
    }

    @Override
    public boolean isFastScrollEnabled() {
        return indexEnabled;
    }

    /**
     * With header or footer views, ListView wraps the adapter, so the SectionIndexer is looked for
     * on the wrapped one.
     */
    private SectionIndexer getSectionIndexer() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getIndexSections() {
        SectionIndexer indexer = getSectionIndexer();
        if (!indexEnabled || indexer == null || indexer.getSections() == null || indexer.getSections().length == 0) {
            return null;
        }
        return indexer.getSections();
    }

    /**
     * The column is 24dp wide; at density 2 that is 48 pixels.
     */
    private float getIndexWidth() {
        return 24 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getIndexSections();
        if (sections == null) {
            return;
        }
        if (indexPaint == null) {
            indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indexPaint.setTextAlign(Paint.Align.CENTER);
            indexPaint.setColor(getResources().getColor(R.color.kb_gray));
        }
        float width = getIndexWidth();
        // Each section gets an equal slice of the full height: 1200 pixels over 24 sections gives
        // a step of 50.
        float step = (float) getHeight() / sections.length;
        // The text fits both slice and column: with step 50 and width 48, min(40, 28.8) gives
        // 28.8.
        indexPaint.setTextSize(Math.min(step * 0.8f, width * 0.6f));
        float x = getWidth() - width / 2;
        // ascent is negative, so this baseline centres the glyphs vertically in the first slice;
        // later slices add step * i.
        float baseline = step / 2 - (indexPaint.ascent() + indexPaint.descent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), x, step * i + baseline, indexPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = getIndexSections();
        if (sections != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a press in the column starts indexing; other presses go on to the
                    // normal list handling.
                    if (event.getX() >= getWidth() - getIndexWidth()) {
                        indexing = true;
                        scrollToSection(sections.length, event.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (indexing) {
                        scrollToSection(sections.length, event.getY());
                        return true;
                    }
                    break;
                // The up or cancel that ends an index drag is consumed too, so the list never sees
                // a stray release.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (indexing) {
                        indexing = false;
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void scrollToSection(int sectionCount, float y) {
        // The touch y maps to a slice: y 600 of height 1200 with 24 sections gives section 12; the
        // clamp covers drags above or below the view.
        int section = (int) (y / getHeight() * sectionCount);
        section = Math.max(0, Math.min(sectionCount - 1, section));
        // getPositionForSection counts adapter rows only, so the header views are added to land on
        // the right list row.
        setSelection(getSectionIndexer().getPositionForSection(section) + getHeaderViewsCount());
    }
}
