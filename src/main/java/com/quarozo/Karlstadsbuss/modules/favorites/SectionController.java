/*
 * Limits drag-and-drop in the favorites list to favorite rows and keeps a dragged row inside its
 * own section. It reads the header indices from the adapter's shared set: a drag never starts on a
 * header row, and during a drag each header row on screen clamps the floating row's y so it cannot
 * cross it. The floating row is a newly built row view with a section background that grows taller
 * as the finger moves toward the right edge.
 */
package com.quarozo.Karlstadsbuss.modules.favorites;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.quarozo.Karlstadsbuss.R;

import java.util.TreeSet;

import se.cytatia.kbcore.utils.DeviceUtils;

public class SectionController extends DragSortController {

    DragSortListView listView;
    private FavoritesSectionAdapter adapter;
    private TreeSet<Integer> dividerPositions;
    private Context context;
    /**
     * Adapter position of the dragged row, set when the float view is made; decides on which side
     * of each header the row is held.
     */
    private int floatPosition;
    /**
     * Original float view height, read once so scaling is based on it and not on an already
     * enlarged height.
     */
    private int floatViewHeight = -1;

    public SectionController(Context context, DragSortListView listView, FavoritesSectionAdapter adapter) {
        // The handle id and both modes are passed as given; removal by dragging is turned off.
        super(listView, R.id.item_row_root, 0, 0);
        this.context = context;
        this.setRemoveEnabled(false);

        this.listView = listView;

        this.adapter = adapter;
        dividerPositions = adapter.getDivPositions();
    }

    @Override
    public int startDragPosition(MotionEvent ev) {

        int res = super.dragHandleHitPosition(ev);

        // Header rows can never be dragged.
        if (dividerPositions.contains(res)) {
            return -1;
        }

        int width = listView.getWidth();
        // Only touches in the rightmost 100 dp start a drag; if 100 dp converts to 300 px on a
        // 1080 px wide list, x must be above 780.
        if ((int) ev.getX() > width - DeviceUtils.convertDpToPixel(100, context)) {
            return res;
        }

        return -1;
    }

    @Override
    public View onCreateFloatView(int position) {

        // position is the position of the item being dragged.
        floatPosition = position;

        // A null convertView gives a new row, so the float view does not share a recycled list
        // row.
        View itemView = adapter.getView(position, null, listView);

        // Rows before the last header use one background and rows after it the other; with headers
        // at {0, 3, 5}, position 4 gets the first and position 6 the second.
        if (position < dividerPositions.last()) {
            itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_handle_section1));
        } else {
            itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_handle_section2));
        }
        // 10000 is the highest Drawable level.
        itemView.getBackground().setLevel(10000);

        return itemView;
    }

    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {

        // touch.x and touch.y gives the current touch coordinate.

        int pos = listView.getFirstVisiblePosition();

        int dragdiheight = listView.getDividerHeight();

        if (floatViewHeight == -1) {
            floatViewHeight = floatView.getHeight();
        }

        for (Integer divPos : dividerPositions) {

            // getChildAt takes an index among visible children, hence the offset by the first
            // visible position; it returns null when the header is off screen, and no clamp is
            // applied for that header.
            View divView = listView.getChildAt(divPos - pos);

            if (touch.x > (listView.getWidth() / 2)) {

                // On a 1000 px wide list, touch x 900 gives (900 - 500) / 200 = 2.0, doubling the
                // height, while x 550 gives 0.25 and max keeps the original height.
                float scale = (float) (touch.x - listView.getWidth() / 2) / (float) (listView.getWidth() / 5);

                ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                lp.height = Math.max(floatViewHeight, (int) (scale * floatViewHeight));

                floatView.setLayoutParams(lp);
            }

            if (divView != null) {
                if (floatPosition > divPos) {
                    // don't allow floating View to go above
                    // section divider
                    final int limit = divView.getBottom() + dragdiheight;
                    if (position.y < limit) {
                        position.y = limit;
                    }
                } else {
                    // don't allow floating View to go below
                    // section divider
                    final int limit = divView.getTop() - dragdiheight - floatView.getHeight();
                    if (position.y > limit) {
                        position.y = limit;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        // do nothing
    }
}
