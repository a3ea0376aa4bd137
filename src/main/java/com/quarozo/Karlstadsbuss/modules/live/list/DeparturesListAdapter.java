/*
 * Shows a stop's departures as list rows, one per BusDeparture, and adds a disabled "no
 * departures" row at the end when the last entry is faded. A departure row is either a spacer for
 * mocked entries, or it is filled with a line icon, stop name, designation, time text in two fonts
 * and a warning icon. The icon's priority depends on which traffic events the user has already
 * viewed. Those viewed ids are loaded from shared preferences once, in the constructor, and every
 * later getView call uses them.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;
import com.quarozo.Karlstadsbuss.modules.live.BusDeparture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;

import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.BusLineInfo;
import se.cytatia.resourceutil.CustomTypefaceSpan;
import se.cytatia.resourceutil.DeviationIcon;
import se.cytatia.resourceutil.FontUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class DeparturesListAdapter extends ArrayAdapter<BusDeparture> {
	public DeparturesListAdapter(Context context, int rowLayoutResourceId, ArrayList<BusDeparture> departures) {
		super(context, rowLayoutResourceId, departures);
		this.context = context;
		this.rowLayoutId = rowLayoutResourceId;
		this.viewedEventIds = new HashSet<Integer>();
		loadViewedEventIds();

		// departuresCopy refers to the same list as departures, so the trailing null is also added
		// to the caller's list.
		ArrayList<BusDeparture> departuresCopy = departures;
		
		// If the last departure is faded, append a "no departures" row.
		if(departuresCopy.get(departuresCopy.size()-1).isFadeCondition()) {
			// The null entry's index is kept so that getView and isEnabled can treat that position
			// on its own.
			noDeparturesPosition = departuresCopy.size();
			departuresCopy.add(null);
		}
		this.mAllItems = departuresCopy;
	}

	public ArrayList<BusDeparture> getAllItems() {
		return this.mAllItems;
	}
	
	private Context context;
	private int rowLayoutId;	
	private int noDeparturesPosition = -1;
	private HashSet<Integer> viewedEventIds;
	protected ArrayList<BusDeparture> mAllItems;
	
	@Override
	public boolean isEnabled(int position) {
		if (noDeparturesPosition == position) {
			return false;
		}
		return super.isEnabled(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if (position == noDeparturesPosition) {
			row = LayoutInflater.from(context).inflate(R.layout.row_bus_no_departures,
					parent, false);
			row.setTag(null);
		} else {
			ViewHolder holder = null;
			BusDeparture busDeparture = mAllItems.get(position);
			// A view is reused only when it carries a ViewHolder tag. The "no departures" row sets
			// its tag to null, so it is never recycled as a departure row.
			if (convertView == null || convertView.getTag() == null) {
				row = LayoutInflater.from(context).inflate(rowLayoutId, null,false);
				holder = new ViewHolder();

				holder.lineNumberView = (TextViewCustomFont) row.findViewById(R.id.row_line_number);
				holder.nameView = (TextViewCustomFont) row.findViewById(R.id.row_name);
				holder.towardsView = (TextViewCustomFont) row.findViewById(R.id.row_towards);
				holder.timeView = (TextViewCustomFont) row.findViewById(R.id.row_time);
				holder.warningView = (ImageView) row.findViewById(R.id.imageViewWarning);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			if (busDeparture.getName() != null) {
				holder.nameView.setText(busDeparture.getName());
			}			
			
			// On hdpi or lower density screens, use a smaller text size so the layout doesn't break.
			if(this.getContext().getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) 
				holder.nameView.setTextSize(17);
			
			LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) holder.lineNumberView.getLayoutParams();
			// Spacer rows take their height from the entry. Texts and the warning are cleared
			// because a recycled view may still show an earlier departure.
			if (busDeparture.isMockedListviewCell()) {
				// Mocked cell, only used to take up space in the list.
				params.height = busDeparture.getCellHeight();
				holder.lineNumberView.setBackgroundDrawable(null);

				holder.nameView.setText(null);
				holder.towardsView.setText(null);
				holder.timeView.setText(null);
				row.setBackgroundDrawable(context.getResources()
						.getDrawable(R.color.kb_light_blue));
				holder.warningView.setVisibility(View.GONE);
			} else {
				row.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.list_row_style));
				BusLineInfo.addLineNumberIcon(holder.lineNumberView, busDeparture.getLineNumber());
				// Real rows reset the symbol height to 30dp, which undoes a spacer height left on
				// a recycled view.
				params.height = (int) DeviceUtils.convertDpToPixel(30, context);

				holder.towardsView
						.setText(context.getString(R.string.departure_list_designation)
								+ " " + busDeparture.getDesignation());
		
				String s = busDeparture.getTimeStringForList(); 
				holder.timeView.setText(styleTimeText(s));
	
				
				// Both branches set all three text colours, because a recycled row may carry the
				// other state's colours.
				if (busDeparture.isFadeCondition()) {
					holder.nameView.setTextColor(context.getResources().getColor(
							R.color.labels_outgrayed));
					holder.towardsView.setTextColor(context.getResources().getColor(
							R.color.labels_outgrayed));
					holder.timeView.setTextColor(context.getResources().getColor(
							R.color.labels_outgrayed));
				} else {
					holder.nameView.setTextColor(Color.BLACK);
					holder.towardsView.setTextColor(context.getResources().getColor(
							R.color.labels_gray_909090));
					holder.timeView.setTextColor(Color.BLACK);
				}
				

				// Set up a warning indicator if needed.
				if (busDeparture.getTrafficInfos() != null
						&& busDeparture.getTrafficInfos().size() > 0) {			
	
					// The icon uses the priority of the first traffic info, in list order, whose
					// event id is not in the viewed set. When all have been viewed, it uses the
					// greyed-out value.
					int prio = busDeparture.getHighestUnshownPrio(viewedEventIds);
					holder.warningView.setImageResource(DeviationIcon.getPrioResource(prio));
					holder.warningView.setVisibility(View.VISIBLE);				
				} else {
					holder.warningView.setVisibility(View.GONE);
				}
			}

			// Set size for symbol height.
			holder.lineNumberView.setLayoutParams(params);
		}

		return row;
	}
	
	/**
	 * Splits the time text at its line break, giving the first line a condensed typeface and the
	 * second a medium one. For a text such as "4 min\n21:11", the first span covers 0 to 6,
	 * including the newline, and the second covers 6 to 11. Text with no line break, as for
	 * departed rows, gets no typeface spans.
	 */
	private Spannable styleTimeText(String s) {
		if(s.contains("\n")) {
			String[] str = s.split("\n");
			
			// Keep the line break at the end of the first part.
			str[0] = str[0]+"\n";
			
			
			Spannable firstPart;
			firstPart = new SpannableString(str[0] + str[1]);
			firstPart.setSpan(new CustomTypefaceSpan("sans-serif", FontUtils.getFGCondensed(getContext())), 0, str[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			firstPart.setSpan(new CustomTypefaceSpan("sans-serif", FontUtils.getFGMedium(getContext())), str[0].length(), str[0].length() + str[1].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return firstPart;
		} else {
			return new SpannableString(s);
		}
	}

	
	static class ViewHolder {
		TextViewCustomFont lineNumberView;
		TextViewCustomFont nameView;
		TextViewCustomFont towardsView;
		TextViewCustomFont timeView;
		ImageView warningView;

		private ViewHolder() {}
	}

	/**
	 * Reads the viewed ids stored as JSON under the traffic info key. A missing value returns the
	 * "null" default, which leaves the current set in place; after construction that set is empty.
	 */
	public void loadViewedEventIds() {
		Gson gson = new Gson();
		String json = CoreConstants.getPrefs().getString(TrafficInfo.VIEWED_EVENT_IDS_KEY, "null");
		if(!json.equals("null")) {
			Type type = new TypeToken<HashSet<Integer>>() {}.getType();
			this.viewedEventIds = gson.fromJson(json, type);
		}
	}	

}
