/*
 * Renders one list that shows favourite points first and recently searched points after them, with
 * a section header on the first row of each part. The constructor copies both lists into allItems,
 * and getItem and getCount read only that combined list, so row positions index favourites, then
 * recents. Each row's star icon toggles a point's favourite state and saves it through
 * PointHistory in the background. It then reloads the favourites and calls the owning fragment's
 * onListChanged so the fragment can rebuild the list. A Point with an empty name is drawn as a
 * message row instead of a stop.
 */
package com.quarozo.Karlstadsbuss.modules.live.list.recent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;

import java.util.ArrayList;

import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class RecentListAdapter extends ArrayAdapter<Point> {

    /**
     * Callback for when the shown favourites change; the adapter calls it on its fragment after a
     * star toggle.
     */
    public interface ListChangedListener {
        public void onListChanged();
    }

    private RecentListFragment fragment;
    private ArrayList<Point> favorites;
    private int layoutResId;
    /**
     * Favourites followed by recents, built once in the constructor; changes made to the two
     * source lists after construction are not reflected here.
     */
    private ArrayList<Point> allItems;
    private ArrayList<Point> recents;

    public RecentListAdapter(RecentListFragment fragment, int resource, ArrayList<Point> favorites, ArrayList<Point> recents) {
        // The superclass gets only the favourites list, but getItem and getCount are overridden
        // below to use allItems instead.
        super(fragment.getActivity(), resource, favorites);
        this.fragment = fragment;
        this.layoutResId = resource;
        this.favorites = favorites;
        this.recents = recents;
        allItems = new ArrayList<Point>();
        allItems.addAll(this.favorites);
        allItems.addAll(this.recents);
    }

    public ArrayList<Point> getAllItems() {
        return allItems;
    }

    /**
     * Positions run over favourites first: with 2 favourites and 3 recents, positions 0 and 1 are
     * favourites and 2 to 4 are recents.
     */
    @Override
    public Point getItem(int position) {
        return allItems.get(position);
    }

    @Override
    public int getCount() {
        return allItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Point point = getItem(position);
        ViewHolder holder;
        // Rows are recycled, so every visual property below is set on both branches; otherwise a
        // reused row would keep the header, padding or icon of the point it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(layoutResId, null, false);
            holder = new ViewHolder();
            holder.titleView = (TextViewCustomFont) convertView.findViewById(R.id.row_title);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favoriteIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With no favourites the first row starts the recents part, so it gets the recents header;
        // position 0 also equals favorites.size() then, but this branch is checked first.
        if (position == 0) {
            convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            if(favorites.size()==0){
                ((TextView)convertView.findViewById(R.id.header)).setText(R.string.favorites_recents_header);
            }else {
                ((TextView) convertView.findViewById(R.id.header)).setText(R.string.favorites_favorites_header);
            }
        } else if (position == favorites.size()) {
            // Reached at the first recent row, index favorites.size(); with one favourite that is
            // position 1.
            convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.header)).setText(R.string.favorites_recents_header);
        } else {
            convertView.findViewById(R.id.header).setVisibility(View.GONE);
        }

        // An empty name marks the message row that the fragment inserts when there are no
        // favourites but there is history; it gets no icon or star, and 16dp vertical padding with
        // one extra pixel on top instead of 12dp.
        if (point.getName().equals("")) {
            convertView.setBackgroundResource(R.color.truewhite);
            holder.titleView.setText(fragment.getString(R.string.favorites_no_favs));
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            int paddingY = (int) DeviceUtils.convertDpToPixel(16f, fragment.getActivity());
            int paddingX = (int) DeviceUtils.convertDpToPixel(20f, fragment.getActivity());
            holder.titleView.setPadding(paddingX, paddingY + 1, paddingX, paddingY);
            holder.favoriteIcon.setVisibility(View.GONE);
        } else {
            convertView.setBackgroundResource(R.drawable.list_row_style);
            holder.titleView.setText(point.getName());
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(point.getSearchedPointIconRes(), 0, 0, 0);
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            int paddingY = (int) DeviceUtils.convertDpToPixel(12f, fragment.getActivity());
            int paddingX = (int) DeviceUtils.convertDpToPixel(20f, fragment.getActivity());
            holder.titleView.setPadding(paddingX, paddingY, paddingX, paddingY);
        }
        // Recomputed on each bind from the favourites list, using Point equality, so the point's
        // flag follows the list rather than any earlier value.
        if (favorites.contains(point)) {
            holder.favoriteIcon.setImageResource(R.drawable.fav_sel);
            point.setFavorite(true);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.fav);
            point.setFavorite(false);
        }

        final ViewHolder finalHolder = holder;
        // A new listener on each bind replaces the one left from the row's previous point, so a
        // tap acts on the point currently shown.
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon changes at once, without waiting for the background save to finish.
                point.setFavorite(!point.isFavorite());
                if (point.isFavorite()) {
                    PointHistory.addPointToFavoritesInBackground(point);
                    finalHolder.favoriteIcon.setImageResource(R.drawable.fav_sel);
                } else {
                    finalHolder.favoriteIcon.setImageResource(R.drawable.fav);
                    PointHistory.removeFavoritePointInBackground(point);
                }
                // Favourites are refetched rather than edited locally; the fragment's
                // onListChanged then builds a fresh adapter from them.
                PointHistory.getPoints(0, new PointHistory.OnListRetrievedListener() {
                    @Override
                    public void onListRetrieved(ArrayList<Point> list) {
                        favorites = list;
                        fragment.onListChanged();
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Holds the row's title and star views in the row tag so recycled rows skip findViewById for
     * them.
     */
    static class ViewHolder {
        TextViewCustomFont titleView;
        ImageView favoriteIcon;
    }

}
