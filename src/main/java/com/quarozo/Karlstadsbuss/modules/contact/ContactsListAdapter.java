/*
 * Binds each contact entry to a reused row layout, filling in a title and a detail text, and shows
 * a labelled section header above the first and fourth rows. Rows are recycled through a
 * ViewHolder stored in the row's tag, so the header's visibility has to be set again for every
 * position, not only for the positions that show it.
 */
package com.quarozo.Karlstadsbuss.modules.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;

import java.util.List;

public class ContactsListAdapter extends ArrayAdapter<ContactListFragment.ContactInfo> {

	private int layoutResId;
	private Context context;
	/**
	 * Its own reference to the list passed in; the count, item lookups and binding all read from
	 * it.
	 */
	private List<ContactListFragment.ContactInfo> items;

	public ContactsListAdapter(Context context, int layoutResourceId, List<ContactListFragment.ContactInfo> data) {
		super(context, layoutResourceId, data);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = data;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ContactListFragment.ContactInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal their positions; for example, the third row gets id 2.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		// Only a freshly inflated row looks up its text views; a recycled row reuses the holder
		// stored in its tag.
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutResId, null, false);

			holder = new ViewHolder();
			holder.titleView = (TextView) row.findViewById(R.id.prefs_title);
			holder.detailView = (TextView) row.findViewById(R.id.prefs_detail);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Section headers are shown above the first and the fourth row.
		final View divider = row.findViewById(R.id.divider);
		if (position == 0 || position == 3) {
			divider.setVisibility(View.VISIBLE);
			final TextView headerLabel = (TextView) row.findViewById(R.id.header_label);
			// Position 0 gets the contact-info label and position 3 the feedback label, since the
			// enclosing check admits no other positions.
			String text = context.getString(position == 0 ? R.string.contact_info : R.string.feedback);
			headerLabel.setText(text);
		} else {
			// This must also run on the other rows, because a recycled row may still show the
			// header it had at position 0 or 3.
			divider.setVisibility(View.GONE);
		}
		ContactListFragment.ContactInfo item = items.get(position);
		holder.titleView.setText(item.getTitle());
		holder.detailView.setText(item.getDetail());
		return row;
	}

	static class ViewHolder {

		TextView titleView;
		TextView detailView;

		private ViewHolder() {
		}
	}
}
