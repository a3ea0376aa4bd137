package se.cytatia.bim.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list view that calls the OnEmptyListClickListener whenever the user
 * touches the list but not an item.
 */
public class CustomListView extends ListView {

    private OnClickListener onEmptyListClickListener;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Both view-local coordinates are mapped directly to a row
        // position.
        final float x = event.getX();
        final float y = event.getY();

        final int position = pointToPosition((int)x, (int)y);
        // Fires only on ACTION_DOWN outside any item, so once per gesture. The event always
        // continues to ListView afterwards, so scrolling and item clicks still work.
        if (position == INVALID_POSITION && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (onEmptyListClickListener != null) {
                onEmptyListClickListener.onClick(this);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    public void setOnEmptyListClickListener(final OnClickListener onEmptyListClickListener) {
        this.onEmptyListClickListener = onEmptyListClickListener;
    }
}
