/*
 * Lists the start-view choices in a dialog, using the keys of a start-view-to-label map as the
 * adapter items and looking up each key's string resource when a row is drawn. The keys follow the
 * map's iteration order, so a LinkedHashMap such as the fragment's shows them in insertion order.
 * getItem(position) gives the selected start-view key back to the click handler.
 */
package com.quarozo.Karlstadsbuss.modules.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StartViewSettingSpinnerAdapter extends ArrayAdapter<Integer> {

    private Context context;
    private int rowLayout;
    private HashMap<Integer, Integer> labels;
    private LayoutInflater inflater;

    public StartViewSettingSpinnerAdapter(Context context, int rowLayout,
                                          HashMap<Integer, Integer> labels_) {
        // Copies the keys into a new list; the label map itself is kept only for lookups in
        // getView.
        super(context, rowLayout, new ArrayList<>(labels_.keySet()));
        this.context = context;
        this.rowLayout = rowLayout;
        this.labels = labels_;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder();
            holder.labelView = (TextView) convertView
                    .findViewById(R.id.dialog_settings_language_row_name); // name
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.dialog_settings_language_row_image); // image

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns the key at this position. For example, position 0 of the fragment's map
        // gives key 10, which resolves to the drawer_live_latest label.
        int labelResource = this.labels.get(this.getItem(position));

        String str = context.getString(labelResource);
        holder.labelView.setText(str);
        return convertView;
    }

    public static class ViewHolder {
        TextView labelView; // name
        ImageView iconView;
    }
}
