/*
 * Binds the drawer rows: titles and icons are parallel lists indexed by row position, and getView
 * inflates or reuses a row layout, then styles it by position. The first row shows an image title
 * and map image instead of text, and the last two rows get a gray background and blue, slightly
 * smaller text.
 */
package se.cytatia.karlstadsbuss.menudrawermodule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import se.cytatia.resourceutil.TextViewCustomFont;

public class DrawerListAdapter extends ArrayAdapter<String>
{
	private int activatedPosition;
	private Context context;
	private int layoutResId;
	private List<String> titles;
	private List<Drawable> icons;

	/**
	 * icons must hold at least as many entries as list, because getView reads icons.get(position)
	 * for every position counted from titles.
	 */
	public DrawerListAdapter(Context context, int textViewResourceId, List<String> list, List<Drawable> icons)
	{
		super(context, textViewResourceId, list);
		this.context = context;
		this.layoutResId = textViewResourceId;
		this.titles = list;
		this.icons = icons;
	}

	@Override
	public int getCount()
	{
		return titles.size();
	}

	@Override
	public String getItem(int position)
	{
		return titles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A ViewHolder stored as the view tag saves the findViewById calls when the list recycles
		// a row.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(layoutResId, null, false);
			holder = new ViewHolder();
			holder.titleView = (TextViewCustomFont) convertView.findViewById(R.id.row_title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.row_icon);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		String title = titles.get(position);
		// Defaults are reapplied on every bind, since a recycled row may carry the first-row or
		// gray styling from its previous position.
		convertView.setBackgroundResource(R.drawable.row_background_blue_selector);
		holder.titleView.setTextColor(context.getResources().getColorStateList(R.color.row_text_black_selector));
		holder.titleView.setTextSize(18.5f);
		convertView.findViewById(R.id.imageViewMap).setVisibility(View.GONE);
		if (position == 0)
		{
			holder.titleView.setVisibility(View.GONE);
			convertView.findViewById(R.id.row_title_image_view).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.imageViewMap).setVisibility(View.VISIBLE);
		}
		else
		{
			holder.titleView.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.row_title_image_view).setVisibility(View.GONE);
			// With 10 titles this styles positions 8 and 9, which in the DrawerItemInfo order are
			// settings and contact.
			if (position >= titles.size() - 2)
			{
				convertView.setBackgroundResource(R.drawable.row_background_gray_selector);
				holder.titleView.setTextSize(18);
				holder.titleView.setTextColor(context.getResources().getColorStateList(R.color.row_text_blue_selector));
			}
		}
		holder.titleView.setDuplicateParentStateEnabled(true);
		holder.titleView.setText(title);
		holder.iconView.setBackgroundDrawable(icons.get(position));
		return convertView;
	}

	public void setItemActivated(int position)
	{
		activatedPosition = position;
	}

	static class ViewHolder
	{
		TextViewCustomFont titleView;
		ImageView iconView;
	}
}
