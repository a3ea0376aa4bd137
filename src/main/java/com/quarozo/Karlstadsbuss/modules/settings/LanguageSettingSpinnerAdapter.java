/*
 * Renders each language option as a row with a flag image and a name, taking both from resource
 * ids held in a Pair whose first value is a drawable id and whose second is a string id. getView
 * inflates the row layout only when no recycled view is given and caches its two child views in a
 * ViewHolder tag, so later calls just look up the pair and bind it.
 */
package com.quarozo.Karlstadsbuss.modules.settings;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;

import java.util.List;

public class LanguageSettingSpinnerAdapter extends ArrayAdapter<Pair<Integer, Integer>> {

    private Context context;
    private int rowLayout;
    private List<Pair<Integer, Integer>> languages;
    private LayoutInflater inflater;

    /**
     * The same list is passed to ArrayAdapter and kept here, so getView reads positions from the
     * list the adapter counts.
     */
    public LanguageSettingSpinnerAdapter(Context context, int rowLayout,
                                         List<Pair<Integer, Integer>> languages) {
        super(context, rowLayout, languages);
        this.context = context;
        this.rowLayout = rowLayout;
        this.languages = languages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder();
            holder.labelView = (TextView) convertView
                    .findViewById(R.id.dialog_settings_language_row_name);
            holder.flagView = (ImageView) convertView
                    .findViewById(R.id.dialog_settings_language_row_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Pair<Integer, Integer> language = languages.get(position);

        // A drawable id of 0 means the option has no flag, so no image is loaded for it.
        if (language.first != 0) {
            holder.flagView.setImageDrawable(context.getResources().getDrawable(language.first));
        }
        String str = context.getString(language.second);

        holder.labelView.setText(str);
        return convertView;
    }

    public static class ViewHolder {
        TextView labelView; // name
        ImageView flagView;
    }
}
