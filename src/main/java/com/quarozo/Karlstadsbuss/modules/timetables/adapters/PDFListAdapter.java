/*
 * Renders each PDF entry as a list row, reusing row views through a holder kept in the view tag. A
 * row shows the entry name, an optional validity span, an icon and a downloaded marker. The icon
 * depends on the entry tag: a tag that parses as an integer becomes a line-number icon through
 * BusLineInfo, and any other tag is looked up in a static drawable table that has a fallback
 * entry.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDF;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import se.cytatia.resourceutil.BusLineInfo;

/**
 * This adapter is used by the reused timetable lists.
 *
 */
@SuppressLint("SimpleDateFormat")
public class PDFListAdapter extends ArrayAdapter<PDF> {

	private Context context;
	private int layoutResId;
	private List<PDF> pdfs;

	/**
	 * Maps non-numeric tags to line map drawables; getIconResource reads the "unknown_icon" key as
	 * its fallback, so that key must stay in the table.
	 */
	private static final HashMap<String, Integer> iconResources = new HashMap<String, Integer>();

	static {
		iconResources.put("unknown_icon", R.drawable.special_linemap);
        iconResources.put("Baslinjer", R.drawable.base_linemap);
        iconResources.put("Centrumlinjer", R.drawable.centrum_linemap);
        iconResources.put("Hockeybussar", R.drawable.hockey_linemap);
        iconResources.put("Speciallinjer", R.drawable.special_linemap);
        iconResources.put("Batbussar", R.drawable.boat_bus_linemap);
	}

	public PDFListAdapter(Context context, int layoutResId, List<PDF> pdfs) {
		super(context, layoutResId, pdfs);
		this.context = context;
		this.layoutResId = layoutResId;
		this.pdfs = pdfs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PDF pdf = pdfs.get(position);
        Log.i("TRACE", pdf.getTag()+ " Name:" + pdf.getName());
		ViewHolder viewHolder;
		View v = convertView;
		
		// A recycled view that has no tag is inflated fresh as well, so the else branch only
		// handles views that already carry a holder.
		if(v == null || v.getTag() == null) {
			v = LayoutInflater.from(context).inflate(layoutResId, null, false);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)v.getTag();
		}
		viewHolder.title.setText(pdf.getName());
		
		// Visibility is set in both branches because a recycled row keeps whatever state its
		// previous entry left; the same reasoning applies to the downloaded marker below.
		if(pdf.getValidFrom() == null) {
			viewHolder.validity.setVisibility(View.GONE);
		}else {
			viewHolder.validity.setVisibility(View.VISIBLE);
			
			// The row text is the localized label, a space, then the from and to dates in
			// year-month-day form, joined by a dash with spaces around it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			viewHolder.validity.setText(context.getString(R.string.pdf_valid_label).toString() + " " + sdf.format(pdf.getValidFrom()) + "  -  " + sdf.format(pdf.getValidTo()));
		}

		// Numeric tags are bus lines; anything else is a line map category
		try {
			// For example, a tag of "3" gives line icon 3, while "Baslinjer" throws here and takes
			// the drawable path; a null tag also throws, and HashMap.get(null) then returns null,
			// so the fallback icon is used.
			int lineNbr = Integer.parseInt(pdf.getTag());
			BusLineInfo.addLineNumberIcon(viewHolder.icon, lineNbr);
		} catch (NumberFormatException e) {
			viewHolder.icon.setBackgroundResource(getIconResource(pdf.getTag()));
		}
		
		if(pdf.isDownloaded()) {
			viewHolder.downloadedIcon.setVisibility(View.VISIBLE);
		}else {
			viewHolder.downloadedIcon.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	/**
	 * Returns the drawable for a category tag; a tag that is not in the table gets the
	 * "unknown_icon" entry, which is the special line map.
	 */
	private int getIconResource(String pdfTag) {
		Integer integer = iconResources.get(pdfTag);
		if(integer != null) {
			return integer;
		}else {
			return iconResources.get("unknown_icon");
		}
		
	}

	/**
	 * Holds the row's child views so each inflated row runs findViewById only once.
	 */
	class ViewHolder {
		ImageView downloadedIcon;
		ImageView pdfLogo;
		TextView title;
		TextView validity;
		TextView icon;
		
		public ViewHolder(View view) {
			icon = (TextView)view.findViewById(R.id.row_pdf_icon);
			title = (TextView)view.findViewById(R.id.row_pdf_title);
			validity = (TextView)view.findViewById(R.id.row_pdf_validity_span);
			downloadedIcon = (ImageView)view.findViewById(R.id.row_pdf_downloaded_icon);
			pdfLogo = (ImageView)view.findViewById(R.id.row_pdf_icon_pdf_logo);
		}
	}
}
