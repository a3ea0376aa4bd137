/*
 * Binds BusRoute items to rows that draw a route as a vertical line with one circle per stop, all
 * in one route colour. Filler items become blank light-blue rows of their own height, and real
 * rows get back the layout height recorded on the first bind. A row's position picks the line
 * segments: the first row shows only the lower one, the last real stop only the upper one, and
 * others both. trailingCellCount marks where the last real stop sits, so setUsesMockedCell must be
 * called when a filler row is appended.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.modules.live.BusRoute;

import java.util.ArrayList;

import se.cytatia.resourceutil.TextViewCustomFont;

public class RoutesListAdapter extends ArrayAdapter<BusRoute> {

	private Context context;
	private int colorResId;
	private int layoutResId;
	/**
	 * Distance from the end of mAllItems to the last real stop: 1 means the final item, 2 when a
	 * filler follows. E.g. ten items with a filler give 10 - 2 = 8, so the ninth row gets only the
	 * upper segment.
	 */
	private int trailingCellCount = 1;
	protected ArrayList<BusRoute> mAllItems;
	/**
	 * -1 until the first bind, then the container height from the layout; used to undo a filler's
	 * height when a recycled filler row is bound again as a real stop.
	 */
	private int originalHeight;

	public RoutesListAdapter(Context context, int layoutResId, ArrayList<BusRoute> items, int colorResId) {
		super(context, layoutResId, items);
		this.context = context;
		this.layoutResId = layoutResId;
		this.colorResId = colorResId;
		// The same list object is handed to the superclass and kept here, so rows added to
		// mAllItems are the ones the adapter counts.
		this.mAllItems = items;
		originalHeight = -1;
	}

	public ArrayList<BusRoute> getAllItems() {
		return mAllItems;
	}

	/**
	 * Holds the looked-up child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RelativeLayout container;
		TextViewCustomFont rowName;
		TextViewCustomFont rowTime;
		View topImage;
		View bottomImage;
		View circleImage;

		private ViewHolder() {
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BusRoute information = getItem(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResId, null, false);
			viewHolder = new ViewHolder();

			viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			viewHolder.rowName = (TextViewCustomFont) convertView.findViewById(R.id.row_name);
			viewHolder.rowTime = (TextViewCustomFont) convertView.findViewById(R.id.row_time);
			viewHolder.topImage = convertView.findViewById(R.id.generic_route_image_top);
			viewHolder.bottomImage = convertView.findViewById(R.id.generic_route_image_bottom);
			viewHolder.circleImage = convertView.findViewById(R.id.generic_route_image_circle);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The cast requires the container to sit directly inside a LinearLayout in the row layout.
		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.container
				.getLayoutParams();
		if (originalHeight == -1) {
			originalHeight = layoutParams.height;
		}
		// Filler parts are made invisible rather than gone, so the row keeps the height taken from
		// getCellHeight.
		if (information.isMockedListviewCell()) {
			layoutParams.height = information.getCellHeight();
			viewHolder.circleImage.setVisibility(View.INVISIBLE);
			viewHolder.bottomImage.setVisibility(View.INVISIBLE);
			viewHolder.topImage.setVisibility(View.INVISIBLE);
			viewHolder.rowName.setVisibility(View.INVISIBLE);
			viewHolder.rowTime.setVisibility(View.INVISIBLE);
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.color.kb_light_blue));
		} else {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.color.truewhite));
			// Rows are recycled, so height, visibility, background and colours are all set again
			// for every real stop, undoing any filler settings.
			layoutParams.height = originalHeight;
			viewHolder.rowName.setVisibility(View.VISIBLE);
			viewHolder.rowTime.setVisibility(View.VISIBLE);

			viewHolder.rowName.setText(information.getName());
			viewHolder.rowTime.setText(information.getTime());

			/*
			 * Gray out stops already departed from
			 */
			if (information.hasDeparted()) {
				viewHolder.rowName.setTextColor(context.getResources().getColor(R.color.labels_outgrayed));
				viewHolder.rowTime.setTextColor(context.getResources().getColor(R.color.labels_outgrayed));
			} else {
				viewHolder.rowName.setTextColor(Color.BLACK);
				viewHolder.rowTime.setTextColor(Color.BLACK);
			}

			// The layout must give these views a ColorDrawable or GradientDrawable background, or
			// the casts throw.
			ColorDrawable topDrawable = (ColorDrawable) viewHolder.topImage.getBackground();
			ColorDrawable bottomDrawable = (ColorDrawable) viewHolder.bottomImage.getBackground();

			/* Paints line and circle color */
			GradientDrawable circleDrawable = (GradientDrawable) viewHolder.circleImage.getBackground();
			topDrawable.setColor(context.getResources().getColor(colorResId));
			bottomDrawable.setColor(context.getResources().getColor(colorResId));
			circleDrawable.setColor(context.getResources().getColor(colorResId));
			viewHolder.circleImage.setVisibility(View.VISIBLE);

			// A single-item list matches the first branch, so its only row shows just the lower
			// segment.
			if (position == 0) {
				viewHolder.bottomImage.setVisibility(View.VISIBLE);
				viewHolder.topImage.setVisibility(View.INVISIBLE);
			} else if (position == mAllItems.size() - trailingCellCount) {
				viewHolder.topImage.setVisibility(View.VISIBLE);
				viewHolder.bottomImage.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.topImage.setVisibility(View.VISIBLE);
				viewHolder.bottomImage.setVisibility(View.VISIBLE);
			}

		}
		// Applies the height change made to the params above.
		viewHolder.container.setLayoutParams(layoutParams);

		return convertView;
	}

	/**
	 * Makes the row before the last one the end of the line; there is no method that sets the
	 * count back to 1.
	 */
	public void setUsesMockedCell() {
		trailingCellCount = 2;
	}
}
