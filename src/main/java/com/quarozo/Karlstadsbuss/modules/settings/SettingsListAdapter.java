/*
 * Binds SettingsListFragment.Setting items to preference rows that show a title and a detail line,
 * and adds dividers, group header labels and backgrounds chosen only by row position. The fragment
 * builds either a ten-row list for registered users or a five-row list for unregistered ones, and
 * getView tells them apart by list size. The position rules here therefore depend on the exact
 * order in which the fragment adds its settings.
 */
package com.quarozo.Karlstadsbuss.modules.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<SettingsListFragment.Setting> {
    private Context context;
    private int rowLayout;
    private List<SettingsListFragment.Setting> settings;

    public SettingsListAdapter(Context context, int rowLayout, List<SettingsListFragment.Setting> settings) {
        super(context, rowLayout, settings);
        this.context = context;
        this.rowLayout = rowLayout;
        this.settings = settings;
    }

    /**
     * Counts straight from the list the fragment built, so when the fragment edits a Setting and
     * calls notifyDataSetChanged, the new detail is what gets drawn.
     */
    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public SettingsListFragment.Setting getItem(int i) {
        return settings.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(rowLayout, null, false);

            holder = new ViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.prefs_title);
            holder.detailView = (TextView) convertView.findViewById(R.id.prefs_detail);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The divider and header label are looked up on every call rather than cached in the
        // ViewHolder, and every branch below sets the divider's visibility, so a recycled row does
        // not keep the previous row's divider.
        View divider = convertView.findViewById(R.id.divider);

        if (position == 0 || position == 1 || position == 3 || position == 4 || position == 5 || position == 6 || position == 7) {
            // These rows have a divider
            divider.setVisibility(View.VISIBLE);

            // And a header label to differentiate between list item groups
            TextView header_label = (TextView) convertView.findViewById(R.id.header_label);
            convertView.setBackgroundResource(R.drawable.list_row_style);

            // Five rows means the unregistered list: remove history, language, start view, build
            // version and availability. Header 0 therefore sits above remove history and header 3
            // above build version, while positions 1 and 4 hide the divider again.
            if (settings.size() == 5) {
                // Unregistered user has less rows so set them specifically
                if (position == 0) {
                    header_label.setText(context.getString(R.string.preference_user_info));
                } else if (position == 3) {
                    header_label.setText(context.getString(R.string.preference_about));
                    convertView.setBackgroundResource(R.color.truewhite);
                } else {
                    divider.setVisibility(View.GONE);
                }
            } else {
                // The registered order is register phone, change email, credit cards, remove
                // history, language, start view, terms, app id, build version and availability.
                // Headers go above positions 0, 4, 5 and 6, and positions 1, 3 and 7 fall through
                // to hide the divider.
                if (position == 0) {
                    header_label.setText(context.getString(R.string.preference_user_info));
                } else if (position == 4) {
                    header_label.setText(context.getString(R.string.preference_language));
                } else if (position == 5) {
                    header_label.setText(context.getString(R.string.preference_start_view));
                } else if (position == 6) {
                    header_label.setText(context.getString(R.string.preference_about));
                } else {
                    divider.setVisibility(View.GONE);
                }
            }
        } else {
            // These don't have a divider
            divider.setVisibility(View.GONE);

            // In the ten-row list these are the build version and availability rows; in the
            // five-row list no position reaches 8.
            if (position == 8 || position == 9) {
                convertView.setBackgroundResource(R.color.truewhite);
            }
        }

        SettingsListFragment.Setting setting = settings.get(position);
        holder.titleView.setText(setting.getTitle());
        holder.detailView.setText(setting.getDetail());
        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        TextView detailView;
    }
}
