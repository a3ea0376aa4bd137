/*
 * Backs the searchable list of all stops. The constructor sorts the given points in place, getView
 * draws each row with a letter header at the start of each first-letter group and a favorite star,
 * and AlphabeticalFilter narrows the visible list to names containing the search text. mAllItems
 * keeps the full sorted list, while mFilteredItems holds what getCount, getItem and getView read,
 * so headers and section positions follow the current filter. Tapping a star stores the change
 * through PointHistory, reloads the favorites and asks the owning fragment to rebuild the list
 * through onListChanged.
 */
package com.quarozo.Karlstadsbuss.modules.live.list.allstops;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.views.IndexableListView;

import java.util.ArrayList;
import java.util.Collections;

import se.cytatia.kbcore.utils.StringMatcher;

/**
 * Presents all stops arranged by first letter and gives the possibility to mark a point as favorite item.
 * For easier access to certain points in the list a SectionIndexer is implemented.
 */
public class AlphabeticalListAdapter extends ArrayAdapter<Point> implements Filterable, SectionIndexer {

    /**
     * mFilteredItems starts as the very same list as mAllItems and is replaced, never edited, when
     * a filter result is published.
     */
    protected ArrayList<Point> mAllItems, mFilteredItems;
    private int rowLayoutId;
    private AlphabeticalFilter filter;
    private IndexableListView listView;
    private AlphabeticalListFragment fragment;
    /**
     * Favorites loaded from PointHistory; a row shows as favorite when this list contains its
     * point, so the check depends on Point equality.
     */
    private ArrayList<Point> favoriteItems;

    /**
     * Each character becomes one fast-scroll section, 29 in all, and getPositionForSection uses a
     * section's index to pick the letter here.
     */
    private String sectionLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ"; // List that will define how indexes that should be used for fast scrollbar

    public AlphabeticalListAdapter(AlphabeticalListFragment fragment, int rowLayoutId, ArrayList<Point> items, ArrayList<Point> favoriteItems) {
        super(fragment.getActivity(), rowLayoutId, items);
        // Sorting happens in place on the caller's list, so the fragment's points list is
        // reordered too; header rows rely on this order grouping names by first letter.
        Collections.sort(items, new Point.IndexSectionListItemComparator());
        this.fragment = fragment;
        this.mAllItems = items;
        this.favoriteItems = favoriteItems;
        this.mFilteredItems = items;
        this.rowLayoutId = rowLayoutId;
    }

    public IndexableListView getListView() {
        return listView;
    }

    @Override
    public int getCount() {
        return mFilteredItems.size();
    }

    public ArrayList<Point> getAllItems() {
        return mAllItems;
    }

    public ArrayList<Point> getFilteredItems() {
        return mFilteredItems;
    }

    @Override
    public Point getItem(int position) {
        return mFilteredItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder rowViewHolder;

        // Make the row or take a cached one
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.row_live_alphabetical, null, false);
            rowViewHolder = new RowViewHolder();
            rowViewHolder.titleView = (TextView) convertView.findViewById(R.id.row_title);
            rowViewHolder.favoriteIconView = (ImageView) convertView.findViewById(R.id.favoriteIcon);
            convertView.setTag(rowViewHolder);
        } else {
            rowViewHolder = (RowViewHolder) convertView.getTag();
        }

        final Point point = getItem(position);

        rowViewHolder.titleView.setText(point.getName());

        // Names must be non-empty, since substring(0, 1) throws on an empty name; case is ignored
        // when comparing neighbours.
        String firstChar = point.getName().substring(0, 1).toLowerCase();

        // Row 0 always gets a header; any other row gets one only when its lowercase first letter
        // differs from the row above, so a row starting with "b" after one starting with "a" shows
        // header "B".
        String previousFirstChar = firstChar;
        if (position != 0) {
            previousFirstChar = getItem(position - 1).getName().substring(0, 1).toLowerCase();
        }

        // If the first char differs from the previous element. It should be a section header
        if (position == 0 || !firstChar.equals(previousFirstChar)) {
            ((TextView) convertView.findViewById(R.id.header)).setText(firstChar.toUpperCase());
            convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        } else { 
            convertView.findViewById(R.id.header).setVisibility(View.GONE);
        }

        final RowViewHolder row = rowViewHolder;

        // The favorite flag on the Point is reset from favoriteItems on every bind, so a flag left
        // from an earlier click is overwritten.
        if (favoriteItems.contains(point)) {
            row.favoriteIconView.setImageResource(R.drawable.fav_sel);
            point.setFavorite(true);
        } else {
            row.favoriteIconView.setImageResource(R.drawable.fav);
            point.setFavorite(false);
        }

        // A new listener is set on each bind because recycled rows are reused for other points; it
        // captures this row's point and holder.
        rowViewHolder.favoriteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon changes at once, while the add or remove runs in the background.
                point.setFavorite(!point.isFavorite());

                if (point.isFavorite()) {
                    PointHistory.addPointToFavoritesInBackground(point);
                    row.favoriteIconView.setImageResource(R.drawable.fav_sel);
                } else {
                    row.favoriteIconView.setImageResource(R.drawable.fav);
                    PointHistory.removeFavoritePointInBackground(point);
                }

                // Replaces favoriteItems with a fresh list from PointHistory, then asks the
                // fragment to rebuild, which makes a new adapter.
                PointHistory.getPoints(0, new PointHistory.OnListRetrievedListener() {
                    @Override
                    public void onListRetrieved(ArrayList<Point> points) {
                        favoriteItems = points;
                        fragment.onListChanged();
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Matches the first char of each item against the index letter, going back to
     * earlier sections when nothing matches. Section 0 matches the digits 0-9.
     *
     * @param i index
     */
    @Override
    public int getPositionForSection(int i) {
        // Scans the filtered items for the first whose first character matches the section through
        // StringMatcher.match, and steps back one section when none does. For example, section 2
        // ("C") with no C names falls back to section 1 ("B"), then to section 0; if nothing
        // matches at all the result is 0. Each step walks the whole list, so the cost grows with
        // sections times items.
        for (; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                // Section 0 compares each item against the ten digit strings "0" to "9" instead of
                // the first character of sectionLetters.
                if (i == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(getItem(j).getName().charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else if (StringMatcher.match(String.valueOf(getItem(j).getName().charAt(0)), String.valueOf(sectionLetters.charAt(i)))) {
                    return j;
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position maps to section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // One single-character string per entry of sectionLetters, in the same order that
        // getPositionForSection indexes.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++)
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        return sections;
    }

    /**
     * Returns the filter that matches point names against the search text.
     */
    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every call returns the same filter instance.
        if (filter == null) {
            filter = new AlphabeticalFilter();
        }
        return filter;
    }

    class AlphabeticalFilter extends Filter {

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread; it only reads mAllItems and builds a new list,
            // leaving mFilteredItems to publishResults.
            FilterResults filterResults = new FilterResults();

            // Matching is a case-insensitive substring test, so "ka" keeps every name containing
            // "ka", "Ka" or "KA"; a null or empty constraint restores the full list.
            if (constraint != null && constraint.length() != 0) {
                ArrayList<Point> tempList = new ArrayList<Point>();
                //search content in all points
                for(Point point : mAllItems) {
                    if(point.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(point);
                    }
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            } else {
                filterResults.values = mAllItems;
                filterResults.count = mAllItems.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; if the fragment has lost its activity, the result is
            // dropped.
            Activity activity = fragment.getActivity();

            if(activity == null) {
                return;
            }
            //Reference of textviewNoresult
            View textView = activity.findViewById(R.id.textViewNoResult);

            // The list changes only when the no-result view exists in the activity layout;
            // otherwise the previous items stay shown.
            if(textView !=null)
            {
                // Zero matches show the no-result text and bind an empty list rather than the
                // result's values.
                if(results.count==0)
                {
                    //Make visible(show) textview
                    textView.setVisibility(View.VISIBLE);
                    //make resultant ArrayList instance
                    mFilteredItems = new ArrayList<Point>();
                }
                else{
                    //make Gone textview
                    textView.setVisibility(View.GONE);
                    //Make resultant ArrayList instance
                    mFilteredItems = (ArrayList<Point>) results.values;

                }
                // Redraws the rows so headers and favorite icons are worked out again for the new
                // list.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the row's views in its tag, so findViewById runs only when a row is first inflated.
     */
    static class RowViewHolder {
        TextView titleView;
        ImageView favoriteIconView;
    }

}
