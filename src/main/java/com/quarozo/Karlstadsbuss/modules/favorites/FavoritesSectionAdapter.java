/*
 * Backs the favorites list with one flat list holding both favorites and synthetic header rows,
 * plus a sorted set of header indices that picks one of the two row layouts for each position.
 * Drops from the drag list move entries in place, and saveFavorites persists the order without
 * headers on a background task. Editing mode shows a remove icon on each favorite row; tapping it
 * slides in a confirmation panel, only one of which is tracked at a time in pendingRemoveView.
 * Accepting the panel deletes the favorite and asks the fragment to reload the whole list.
 */
package com.quarozo.Karlstadsbuss.modules.favorites;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mobeta.android.dslv.DragSortListView;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Favorite;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;

import java.util.ArrayList;
import java.util.TreeSet;

import se.cytatia.resourceutil.TextViewCustomFont;

public class FavoritesSectionAdapter extends BaseAdapter implements DragSortListView.DropListener {

    /**
     * Favorites and header rows in display order; headers are the entries added through
     * addSectionHeaderItem.
     */
    private ArrayList<Favorite> items = new ArrayList<>();
    /**
     * Indices of header rows in items. drop never changes them, so headers must stay at these
     * indices; SectionController reads this same set.
     */
    private TreeSet<Integer> dividerPositions = new TreeSet<>();
    private LayoutInflater inflater;
    private FavoritesListFragment fragment;
    private boolean editingMode;
    /**
     * The confirmation panel currently shown, or null; slid back when another row's icon is tapped
     * and cleared when its slide-out ends.
     */
    private View pendingRemoveView;

    public FavoritesSectionAdapter(FavoritesListFragment fragment) {
        this.fragment = fragment;
        inflater = (LayoutInflater) fragment.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void drop(int from, int to) {
        // Moves one entry without shifting header indices, so drops must stay within a section.
        // drop(1, 2) on [header, A, B, header, C] gives [header, B, A, header, C].
        if (from != to) {
            Favorite item = items.remove(from);
            items.add(to, item);
            notifyDataSetChanged();
        }
    }

    /**
     * Hands the current list to a background task that drops header rows and passes the rest, in
     * display order, to PointHistory.saveFavorites.
     */
    public void saveFavorites() {
        new AsyncTask<ArrayList<Favorite>, Void, ArrayList<Favorite>>() {
            @Override
            protected ArrayList<Favorite> doInBackground(ArrayList<Favorite>... params) {
                return filterHeaders(params);
            }

            protected ArrayList<Favorite> filterHeaders(ArrayList<Favorite>... params) {
                // Works on a shallow copy so the removals leave the adapter's own list untouched.
                ArrayList<Favorite> tmpList = (ArrayList<Favorite>) params[0].clone();
                // Walking from the end keeps the indices still to be visited in place while rows
                // are removed.
                for (int i = tmpList.size() - 1; i >= 0; i--) {
                    Favorite favorite = tmpList.get(i);
                    if (favorite.getId().equals("header")) {
                        tmpList.remove(favorite);
                    }
                }
                PointHistory.saveFavorites(tmpList);
                return tmpList;
            }
        }.execute(items);
    }

    public TreeSet<Integer> getDivPositions() {
        return dividerPositions;
    }

    public void addItem(final Favorite item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final Favorite item) {
        items.add(item);
        // The header's index is its position when appended, which holds because rows are only ever
        // appended while building.
        dividerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a favorite row and type 1 a header row; getItemViewType returns only these two
        // values.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return dividerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Favorite getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when a drag reorders items.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.row_favorites, null);
                    holder.textView = (TextViewCustomFont) convertView.findViewById(R.id.live_list_row_title);
                    holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favoriteIcon);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.live_list_alphabetical_header, null);
                    holder.textView = (TextViewCustomFont) convertView.findViewById(R.id.header_letter);
                    break;
            }
            // The holder is stored under a resource-id key; recycled views come back only for the
            // same view type, so the cached holder matches its layout.
            convertView.setTag(R.layout.row_favorites, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.layout.row_favorites);
        }


        final Favorite favorite = getItem(position);
        switch (type) {
            case 0:
                if (favorite.isPoint()) {
                    if (favorite.getPoint() != null) {
                        // A point without a name shows an empty string rather than failing.
                        String name = "";
                        if (favorite.getPoint() != null) {
                            name = favorite.getPoint().getName();
                        }
                        holder.textView.setText(name);
                    }
                } else {
                    if (favorite.getJourney() != null) {
                        // A journey shows as "from - to" with an empty side for a missing end,
                        // such as "A - ".
                        String startPointName = "";
                        String endPointName = "";
                        if (favorite.getJourney().getFromPoint() != null) {
                            startPointName = favorite.getJourney().getFromPoint().getName();
                        }
                        if (favorite.getJourney().getToPoint() != null) {
                            endPointName = favorite.getJourney().getToPoint().getName();
                        }
                        holder.textView.setText(startPointName + " - " + endPointName);
                    }
                }
                // Recycled rows can still show another item's removal confirmation, so binding a
                // row hides it and drops the pending reference when it belongs to this row.
                View removeConfirmView = convertView.findViewById(R.id.removeConfirmView);
                if (removeConfirmView == pendingRemoveView) {
                    pendingRemoveView = null;
                }
                removeConfirmView.setVisibility(View.GONE);
                // In editing mode rows get a white background, a divider and the remove icon.
                if (editingMode) {
                    convertView.findViewById(R.id.layout).setBackgroundColor(Color.WHITE);
                    convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                    // Set again on each bind so the listener captures this position's favorite.
                    holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View clickedView) {
                            // A panel still open on another row is slid away first; its slide-out
                            // end listener hides it and clears pendingRemoveView.
                            if (pendingRemoveView != null) {
                                ((View) pendingRemoveView.getParent().getParent()).findViewById(R.id.layout).startAnimation(slideInFromRight());
                                pendingRemoveView.startAnimation(slideOutToLeft());
                            }

                            // The 300 ms delay outlasts the 200 ms slide-out, so the previous
                            // panel's end listener clears pendingRemoveView before the new panel
                            // is stored here; without the delay the new reference would be nulled.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The icon's grandparent is the row; from it the row content
                                    // slides out to the right while the panel slides in from the
                                    // left.
                                    pendingRemoveView = ((View) clickedView.getParent().getParent()).findViewById(R.id.removeConfirmView);

                                    ((View) pendingRemoveView.getParent().getParent()).findViewById(R.id.layout).startAnimation(slideOutToRight());
                                    pendingRemoveView.startAnimation(slideInFromLeft());
                                    pendingRemoveView.setVisibility(View.VISIBLE);

                                    pendingRemoveView.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View clickedView) {
                                            ((View) pendingRemoveView.getParent().getParent()).findViewById(R.id.layout).startAnimation(slideInFromRight());
                                            pendingRemoveView.startAnimation(slideOutToLeft());
                                        }
                                    });
                                    pendingRemoveView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View clickedView) {
                                            // The removal runs in the background, and the fragment
                                            // reloads the full list through the controller, which
                                            // replaces this adapter.
                                            PointHistory.removeFavoriteInBackground(favorite);
                                            fragment.onListChanged();
                                        }
                                    });
                                }
                            }, 300);
                        }
                    });
                } else {
                    // Recycled rows may come from editing mode, so the normal style is restored
                    // and the icon and divider hidden.
                    convertView.findViewById(R.id.layout).setBackgroundResource(R.drawable.list_row_style);
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                    holder.favoriteIcon.setVisibility(View.GONE);
                }
                break;
            case 1:
                // The header's text is the name of the placeholder point it was built with.
                if (favorite.getPoint() != null) {
                    holder.textView.setText(favorite.getPoint().getName());
                }
                break;
        }
        return convertView;
    }

    public class ViewHolder {
        public TextViewCustomFont textView;
        public ImageView favoriteIcon;
    }

    /**
     * Offsets are fractions of the parent's width: from one full width to the right back to rest
     * over 200 ms, speeding up.
     */
    private Animation slideInFromRight() {
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    private Animation slideOutToLeft() {
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Used only on pendingRemoveView; the field is read when the slide ends, so it hides
            // and clears whichever panel is pending then.
            @Override
            public void onAnimationEnd(Animation animation) {
                pendingRemoveView.setVisibility(View.GONE);
                pendingRemoveView = null;
            }
        });
        return translateAnimation;
    }

    private Animation slideInFromLeft() {
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Moves the row content from rest to one full parent width to the right, clearing space for
     * the panel.
     */
    private Animation slideOutToRight() {
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +0.0f, Animation.RELATIVE_TO_PARENT,
                +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so they pick up the mode.
     */
    public void startEditingMode() {
        editingMode = true;
        notifyDataSetChanged();
    }

    public void stopEditingMode() {
        // Only the reference is dropped; rebinding in getView hides any panel still shown.
        pendingRemoveView = null;
        editingMode = false;
        notifyDataSetChanged();
    }
}
