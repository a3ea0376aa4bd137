/*
 * Shows point search results with optional section headers for bus stops, addresses and points of
 * interest, plus a favorite star on each row. setNewListItems replaces the contents, takes a fresh
 * unfiltered copy, and records the first row of each type as the place for its header. The filter
 * matches names against that copy, ignoring case, and writes the matches back into the shown list.
 * Rows whose name is the loading text or the no-result text act as placeholders and hide the
 * header and icons.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;

import java.util.ArrayList;

import se.cytatia.resourceutil.TextViewCustomFont;

/**
 * Adapter for a filterable list of points
 */
@SuppressLint("DefaultLocale")
public class SearchPointListAdapter extends ArrayAdapter<Point> implements Filterable {

    private Context context;
    private int layoutResId;
    /**
     * The same list object passed to ArrayAdapter, so the clear and add calls in publishResults
     * change this list too.
     */
    private ArrayList<Point> points;
    /**
     * The unfiltered copy; it is volatile because performFiltering reads it on a worker thread
     * while setNewListItems may replace it on the UI thread.
     */
    private volatile ArrayList<Point> originalPoints;
    private boolean hideHeaders = false;

    /**
     * -1 means no header for that type, since no row position is ever -1.
     */
    private int busStopHeaderPos = -1;
    private int addressHeaderPos = -1;
    private int poiHeaderPos = -1;

    public SearchPointListAdapter(Context context, int layoutResourceId, boolean hideheaders, ArrayList<Point> pointList) {
        super(context, layoutResourceId, pointList);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.hideHeaders = hideheaders;
        this.points = pointList;
        // An empty list gets a single no-result placeholder, which is added to the caller's list
        // object.
        if (points.size() == 0) {
            this.points.add(new Point(getContext().getString(R.string.live_map_list_no_result)));
        }
        // A copy, so later filtering of points never shrinks the source that the filter searches.
        this.originalPoints = new ArrayList<Point>(points);
    }
    
    public SearchPointListAdapter(Context context, int layoutResourceId, ArrayList<Point> pointList) {
        this(context, layoutResourceId, false, pointList);
    }

    /**
     * The flag is stored as hideHeaders, so passing true hides the section headers.
     */
    public void setNewListItems(boolean headers, ArrayList<Point> list) {
        hideHeaders = headers;
        // Clearing and refilling, instead of assigning a new list, keeps the list object that
        // ArrayAdapter also holds.
        points.clear();
        points.addAll(list);
        // A new copy, so later filtering searches the new items.
        originalPoints = new ArrayList<Point>(points);
        busStopHeaderPos = -1;
        addressHeaderPos = -1;
        poiHeaderPos = -1;
        // Remember the first position of each point type for the section headers
        for (Point point : points) {
            // Types 0, 1 and 2 match the bus stop, address and POI headers; other types get no
            // header. Positions are reset above and only set while still -1, so the first point
            // of each type sets it. indexOf uses equals, so it returns the first equal point.
            switch (point.getType()) {
                case Point.BUSSTOP:
                    if (busStopHeaderPos == -1)
                        busStopHeaderPos = points.indexOf(point);
                    break;
                case Point.ADDRESS:
                    if (addressHeaderPos == -1)
                        addressHeaderPos = points.indexOf(point);
                    break;
                case Point.POINT_OF_INTEREST:
                    if (poiHeaderPos == -1)
                        poiHeaderPos = points.indexOf(point);
                    break;
            }
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Point getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        SearchPointRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, null, false);
            holder = new SearchPointRowHolder();
            holder.title = (TextView) convertView.findViewById(R.id.row_title);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favoriteIcon);
            convertView.setTag(holder);
        } else {
            holder = (SearchPointRowHolder) convertView.getTag();
        }
        
        final Point point = points.get(position);
        holder.title.setText(point.getName());

        // The loading row is recognized by comparing its name with the loading string, and it
        // shows a progress bar instead of an icon and star.
        if (point.getName().equals(context.getString(R.string.loading))) {
            convertView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.favoriteIcon.setVisibility(View.GONE);
        }
        else
        {
            convertView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(point.getSearchedPointIconRes(), 0, 0, 0);
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        }

        // A point of type -1 gets no icon, overriding the icon set above.
        if (point.getType() == -1) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(point.getSearchedPointIconRes(), 0, 0, 0);
        }
        
        if (!hideHeaders) {
            // A row gets a header only if it is the first of its type; with [stop, stop, address],
            // the stop header is on row 0 and the address header on row 2.
            if (position == busStopHeaderPos || position == addressHeaderPos || position == poiHeaderPos) {
                // Placeholder rows never show a header, even at a header position.
                if (point.getName().equals(context.getString(R.string.loading)) || point.getName().equals(context.getString(R.string.live_map_list_no_result))) {
                    convertView.findViewById(R.id.header).setVisibility(View.GONE);
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.favoriteIcon.setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(point.getSearchedPointIconRes(), 0, 0, 0);
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                }

                if (position == busStopHeaderPos) {
                    ((TextViewCustomFont) convertView.findViewById(R.id.header)).setText(context.getString(R.string.search_adapter_busstops));
                } else if (position == addressHeaderPos) {
                    ((TextViewCustomFont) convertView.findViewById(R.id.header)).setText(context.getString(R.string.search_adapter_addresses));
                } else if (position == poiHeaderPos) {
                    ((TextViewCustomFont) convertView.findViewById(R.id.header)).setText(context.getString(R.string.search_adapter_poi));
                }
            } else {
                convertView.findViewById(R.id.header).setVisibility(View.GONE);
            }
        } else {
            convertView.findViewById(R.id.header).setVisibility(View.GONE);
        }

        // The no-result row never shows a star, whatever the branches above set.
        if (point.getName().equals(context.getString(R.string.live_map_list_no_result))) {
            holder.favoriteIcon.setVisibility(View.GONE);
        }
        else
            holder.favoriteIcon.setVisibility(View.VISIBLE);

        // The star comes from PointHistory's favorites and is written back to the point, so the
        // click handler toggles from the state that is shown.
        if (PointHistory.containsFavoritePoint(point))
        {
            holder.favoriteIcon.setImageResource(R.drawable.fav_sel);
            point.setFavorite(true);
        }
        else
        {
            holder.favoriteIcon.setImageResource(R.drawable.fav);
            point.setFavorite(false);
        }

        final SearchPointRowHolder finalHolder = holder;
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add/remove to favorites
                point.setFavorite(!point.isFavorite());
                if (point.isFavorite()) {
                	PointHistory.addPointToFavoritesInBackground(point);
                    finalHolder.favoriteIcon.setImageResource(R.drawable.fav_sel);
                }
                else {
                    finalHolder.favoriteIcon.setImageResource(R.drawable.fav);
                	PointHistory.removeFavoritePointInBackground(point);
                }
            }
        });

        // Set on every bind, so recycled rows all share the same row background.
        convertView.setBackgroundResource(R.drawable.transparent_list_row_style);
        return convertView;
    }

    static class SearchPointRowHolder {
        TextView title;
        ImageView favoriteIcon;
    }
    
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint leaves values null; publishResults still clears first, so the list
            // ends up empty.
            if ((constraint != null)) {
                ArrayList<Point> tempList = new ArrayList<Point>();
                for (Point point : originalPoints) {
                    // Case-insensitive substring match using the default locale; an empty
                    // constraint matches every point.
                    if (point.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(point);
                    }
                }
                results.values = tempList;
                results.count = tempList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and refills the shown list with the matches.
            clear();
            ArrayList<Point> pointList = (ArrayList<Point>) results.values;
            if (pointList != null) {
                for (int i = 0; i < pointList.size(); i++) {
                    add(pointList.get(i));
                }
                // Zero matches invalidate the data set instead of just signaling a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    };
    
    @NonNull
    @Override
    public Filter getFilter() {
        // Returns the same filter instance every time, so all filtering goes through one object.
        return filter;
    }
}
