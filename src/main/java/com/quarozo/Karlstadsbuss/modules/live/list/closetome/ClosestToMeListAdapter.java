/*
 * Binds stops near the user into rows showing the name, the distance from the user and icons for
 * the lines passing the stop. The user's position is read once from LocationHandler when the
 * adapter is made, so distances stay fixed for this adapter's lifetime; the owning fragment makes
 * a new adapter each time it sorts again.
 */
package com.quarozo.Karlstadsbuss.modules.live.list.closetome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;

import java.util.List;

import se.cytatia.resourceutil.TextViewCustomFont;

public class ClosestToMeListAdapter extends ArrayAdapter<Point> {

    private int rowLayoutId;
    private List<Point> points;
    private Context context;
    /**
     * May be null when no location is known, and rows then get no distance text set.
     */
    private LatLng userLocation;

    public ClosestToMeListAdapter(Context context, int resource, List<Point> objects) {
        super(context, resource, objects);

        this.context = context;
        this.rowLayoutId = resource;
        this.points = objects;
        // A later change of location is not seen by this adapter.
        this.userLocation = LocationHandler.getInstance(context).getLatLng();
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
        // The id is just the row position, so it shifts if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClosestRowViewHolder rowViewHolder;

        // Make the row or take a cached one
        if (convertView == null) {
            // Uses the layout given to the constructor, which must contain the title, description
            // and passing-lines views looked up below.
            convertView = LayoutInflater.from(context).inflate(rowLayoutId, null, false);
            rowViewHolder = new ClosestRowViewHolder();
            rowViewHolder.titleView = (TextViewCustomFont) convertView.findViewById(R.id.live_list_row_closest_title);
            rowViewHolder.descriptionView = (TextViewCustomFont) convertView.findViewById(R.id.live_list_row_closest_description);
            rowViewHolder.linesContainer = (GridLayout) convertView.findViewById(R.id.container_passing_lines);
            convertView.setTag(rowViewHolder);
        } else {
            rowViewHolder = (ClosestRowViewHolder) convertView.getTag();
        }

        final Point point = points.get(position);
        rowViewHolder.titleView.setText(point.getName());

        if (userLocation != null)
            rowViewHolder.descriptionView.setText(point.getDistanceDisplayString(userLocation));

        // The passing-lines grid is handed to KBLineNumberUtils on every bind, recycled rows
        // included.
        KBLineNumberUtils.addLineIcons(context, rowViewHolder.linesContainer, point.getLinesPassing());

        return convertView;
    }

    static class ClosestRowViewHolder {
        TextViewCustomFont titleView;
        TextViewCustomFont descriptionView;
        GridLayout linesContainer;
    }
}
