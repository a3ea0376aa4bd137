/*
 * Draws a list of journeys, one row per element, and reuses row views through a holder kept in
 * each view's tag. Each bind sets the departure and arrival times, the date and the total time. It
 * grays out journeys that are not possible, shows a deviation icon picked by priority, and fills a
 * grid with the connecting line icons. The adapter reads the same list object it was given, so a
 * change the caller makes to that list appears after the next notifyDataSetChanged.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;

import java.util.List;

import se.cytatia.resourceutil.DeviationIcon;
import se.cytatia.resourceutil.TextViewCustomFont;

/**
 * Adapter for a list of journeys
 */
public class JourneyListAdapter extends ArrayAdapter<Journey> {

    private Context context;
    private int layoutResId;
    /**
     * The same list reference that is handed to ArrayAdapter; getCount, getItem and getView all
     * read it directly.
     */
    private List<Journey> journeys;

    public JourneyListAdapter(Context context, int layoutResourceId, List<Journey> journeyList) {
        super(context, layoutResourceId, journeyList);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.journeys = journeyList;
    }

    @Override
    public int getCount() {
        return journeys.size();
    }

    @Override
    public Journey getItem(int position) {
        return journeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so a row's ID changes when items are added or removed
        // above it.
        return position;
    }

    /**
     * Returns the live backing list, so edits to it change what the adapter shows.
     */
    public List<Journey> getListItems() {
        return journeys;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JourneyRowHolder holder;
        if (convertView == null) {
            // Inflated without a parent and without attaching, since the ListView adds the row
            // itself.
            convertView = LayoutInflater.from(context).inflate(layoutResId, null, false);
            holder = new JourneyRowHolder();
            holder.arrivalTime = (TextViewCustomFont) convertView.findViewById(R.id.row_arrival_time);
            holder.departureTime = (TextViewCustomFont) convertView.findViewById(R.id.row_departure_time);
            holder.warningIcon = (ImageView) convertView.findViewById(R.id.imageViewWarning);
            holder.departureDate = (TextViewCustomFont) convertView.findViewById(R.id.row_departure_date);
            holder.travelDuration = (TextViewCustomFont) convertView.findViewById(R.id.row_travel_duration);
            holder.connectedLines = (GridLayout) convertView.findViewById(R.id.row_container_connected_lines);
            // The holder goes in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (JourneyRowHolder) convertView.getTag();
        }

        Journey journey = journeys.get(position);

        int color;
        // The color is set on every bind because a recycled row still carries the color from its
        // previous journey.
        if (journey.isPossible()) {
            color = Color.BLACK;
        } else {
            color = getContext().getResources().getColor(R.color.kb_gray);
        }

        holder.departureTime.setTextColor(color);
        holder.arrivalTime.setTextColor(color);
        holder.travelDuration.setTextColor(color);

        holder.departureTime.setText(journey.getDepartureTime());
        holder.departureDate.setText(journey.getDepartureDate());
        holder.arrivalTime.setText(journey.getArrival());
        holder.travelDuration.setText(journey.getTotalTime());

        // Visibility is set in both branches because a recycled row may still show the icon from
        // an earlier journey.
        if (journey.hasDeviations()) {
            holder.warningIcon.setImageResource(DeviationIcon.getPrioResource(journey.getDeviationPrio()));
            holder.warningIcon.setVisibility(View.VISIBLE);
        } else {
            holder.warningIcon.setVisibility(View.GONE);
        }

        // The icons in the grid are rebuilt from this journey's line connections on every bind.
        KBLineNumberUtils.addLineIcons(context, holder.connectedLines, journey.getLineConnections());

        return convertView;
    }

    /**
     * Caches the row's child views so they are looked up only when a row is first inflated.
     */
    static class JourneyRowHolder {
        TextViewCustomFont arrivalTime;
        TextViewCustomFont departureTime;
        ImageView warningIcon;
        TextViewCustomFont departureDate;
        TextViewCustomFont travelDuration;
        GridLayout connectedLines;
    }

}
