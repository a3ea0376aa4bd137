/*
 * Shows favorite points followed by recent points in one list. A section header sits on the first
 * row and on the first recent row. The combined list allItems is built once in the constructor,
 * and getItem and getCount read it. A point with an empty name is drawn as the "no favorites"
 * placeholder row. Tapping a row's star toggles the point in PointHistory, then reloads the
 * favorites and calls searchView.onListChanged so the owning view can rebuild the list.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchPointView;

import java.util.ArrayList;

import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class RecentListAdapter extends ArrayAdapter<Point> {

    /**
     * Supplies the context for inflating and strings, and receives onListChanged after a favorite
     * changes.
     */
    private SearchPointView searchView;
    private ArrayList<Point> recents;
    private ArrayList<Point> favorites;
    private ArrayList<Point> allItems;
    private int layoutResId;

    public RecentListAdapter(SearchPointView searchPointView, int layoutResourceId, ArrayList<Point> favs, ArrayList<Point> recs) {
        // ArrayAdapter gets only the favorites, but getItem and getCount are overridden to read
        // allItems instead.
        super(searchPointView.getContext(), layoutResourceId, favs);
        this.searchView = searchPointView;
        this.layoutResId = layoutResourceId;
        this.favorites = favs;
        this.recents = recs;
        
        // Order is favorites then recents, so index favorites.size() is the first recent; with 2
        // favorites and 3 recents, rows 0 and 1 are favorites and rows 2 to 4 are recents.
        this.allItems = new ArrayList<>();
        allItems.addAll(favorites);
        allItems.addAll(recents);
    }

    public ArrayList<Point> getAllItems() {
        return allItems;
    }

    @Override
    public Point getItem(int position) {
        return allItems.get(position);
    }

    @Override
    public int getCount() {
        return allItems.size();
    }

    /**
     * Callback for telling the owner that the favorites have changed.
     */
    public interface ListChangedListener {
        public void onListChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Point point = getItem(position);

        RecentRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(searchView.getContext()).inflate(layoutResId, null, false);
            holder = new RecentRowHolder();
            holder.title = (TextViewCustomFont) convertView.findViewById(R.id.row_title);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favoriteIcon);
            convertView.setTag(holder);
        } else {
            holder = (RecentRowHolder) convertView.getTag();
        }
        
        int paddingDp;
        int padding;
        
        // The header is set on every bind because rows are recycled. At row 0 with no favorites
        // the list starts with recents, so that header reads as the recents header.
        if (position == 0) {
            convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            if (favorites.size() == 0)
                ((TextView) convertView.findViewById(R.id.header).findViewById(R.id.header)).setText(R.string.favorites_recents_header);
            else
                ((TextView) convertView.findViewById(R.id.header).findViewById(R.id.header)).setText(R.string.favorites_favorites_header);
        }
        else if (position == favorites.size()) {
            // Reached only when favorites is not empty, because when it is empty the first recent
            // is row 0 and the branch above has already taken it; with 2 favorites this header is
            // on row 2.
            convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.header).findViewById(R.id.header)).setText(R.string.favorites_recents_header);
        }
        else
            convertView.findViewById(R.id.header).setVisibility(View.GONE);

        // An empty name marks the placeholder row: no icon and no star, white background and
        // larger vertical padding.
        if (point.getName().equals("")) {
            convertView.setBackgroundResource(R.color.truewhite);
            holder.title.setText(searchView.getContext().getString(R.string.favorites_no_favs));
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
            holder.favoriteIcon.setVisibility(View.GONE);
            paddingDp = 16;
            // Paddings are given in dp and converted to pixels for the current screen density.
            padding = (int) DeviceUtils.convertDpToPixel(paddingDp, searchView.getContext());
            paddingDp = 20;
            int paddingSides = (int) DeviceUtils.convertDpToPixel(paddingDp, searchView.getContext());
            // The top padding is one pixel more than the bottom.
            holder.title.setPadding(paddingSides, padding+1, paddingSides, padding);
        } else {
            convertView.setBackgroundResource(R.drawable.list_row_style);
            holder.title.setText(point.getName());
            holder.title.setCompoundDrawablesWithIntrinsicBounds(point.getSearchedPointIconRes(), 0, 0,0);
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            paddingDp = 12;
            padding = (int) DeviceUtils.convertDpToPixel(paddingDp, searchView.getContext());
            paddingDp = 20;
            int paddingSides = (int) DeviceUtils.convertDpToPixel(paddingDp, searchView.getContext());
            holder.title.setPadding(paddingSides, padding, paddingSides, padding);
        }

        // The star is decided by membership in favorites (by equals) and written back to the
        // point, so the click handler toggles from the state that is shown.
        if (favorites.contains(point)) {
            holder.favoriteIcon.setImageResource(R.drawable.fav_sel);
            point.setFavorite(true);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.fav);
            point.setFavorite(false);
        }
        
        // A final copy lets the anonymous listener reach this row's holder.
        final RecentRowHolder finalHolder = holder;
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add/remove to favorites
                point.setFavorite(!point.isFavorite());
                // Tests the value just toggled: true adds the point to favorites and false removes
                // it, each in the background, with the star image changed to match.
                if (point.isFavorite()) {
                	PointHistory.addPointToFavoritesInBackground(point);
                    finalHolder.favoriteIcon.setImageResource(R.drawable.fav_sel);
                }
                else {
                    finalHolder.favoriteIcon.setImageResource(R.drawable.fav);
                	PointHistory.removeFavoritePointInBackground(point);
                }
                
                // Reloads the favorites through PointHistory and replaces the favorites field,
                // then asks the search view to react to the change.
                PointHistory.getPoints(0, new PointHistory.OnListRetrievedListener() {
                    @Override
                    public void onListRetrieved(ArrayList<Point> points) {
                        favorites = points;
                        searchView.onListChanged();
                    } 
                });
                
            }
        });
        
        return convertView;
    }
    
    /**
     * Holder for the row views
     */
    static class RecentRowHolder {
        TextViewCustomFont title;
        ImageView favoriteIcon;
    }

}
