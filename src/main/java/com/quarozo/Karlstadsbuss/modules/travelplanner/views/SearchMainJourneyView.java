/*
 * Shows the journey search form: from and to stops, time, date, an arrival or departure choice, a
 * via marker and a list of favorite and recent journeys. Each tap is forwarded to the
 * ViewListener, and the listener pushes results back through the setters. setSearchHistory merges
 * the stored favorites with the given recent journeys and rebuilds the list one row at a time
 * through addHistoryRow. addHistoryRow relies on historyRowCount matching each row's index in the
 * merged list. Long-pressing a recent row opens a confirm dialog, and its positive button reports
 * that journey to the listener.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.Favorite;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.resourceutil.FabricEventConstants;
import se.cytatia.resourceutil.TextViewCustomFont;

/**
 * Custom view containing TextViews and text entry box used for inputting a start- and destination
 * point, time and date.
 * 
 */

public class SearchMainJourneyView extends KBRelativeLayout implements View.OnClickListener
{
    private final int timeoutMs = 500;
    private int       historyLimit;

    private TextView arrivalButton, departureButton, fromPointText, toPointText, timeText,
            dateText, viaText;
    private Button searchButton;

    private LinearLayout historyContainer, moreOptionsContainer;
    /**
     * Counts the rows added since the last rebuild, and addHistoryRow uses it as the index of the
     * current journey in the merged list. It must be reset whenever the container is cleared.
     */
    private int          historyRowCount = 0;

    /**
     * Must be set through setViewListener before any click, since every handler calls it without a
     * null check.
     */
    protected ViewListener mViewListener;

    /**
     * Callbacks the hosting screen implements; the view only reports actions and leaves any change
     * of search state to the listener, which then calls the setters below.
     */
    public interface ViewListener
    {

        public void onArrivalClicked();

        public void onDepartureClicked();

        public void showDatePicker();

        public void showTimePicker();

        public void onSwitchPoint();

        public void onMoreOptionsButtonClicked();

        public void onChooseStationClicked(boolean isFromPoint);

        public void onSearchButtonClicked();

        public void onSearchHistoryItemClicked(FavoriteJourney journey);

        public void onSearchHistoryItemLongClicked(FavoriteJourney journey);
    }

    public SearchMainJourneyView(Context context)
    {
        super(context);
    }

    public SearchMainJourneyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SearchMainJourneyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        // Looks up the child views once the layout is inflated and routes all their clicks to
        // onClick; the layout must contain every id looked up here.
        super.onFinishInflate();

        this.fromPointText = (TextView) findViewById(R.id.editTextFrom);
        this.toPointText = (TextView) findViewById(R.id.editTextTo);
        this.timeText = (TextView) findViewById(R.id.editTextTime);
        this.dateText = (TextView) findViewById(R.id.editTextDate);
        Button switchButton = (Button) findViewById(R.id.buttonSwitch);
        this.historyContainer = (LinearLayout) findViewById(R.id.linear_container);
        this.searchButton = (Button) findViewById(R.id.searchButton);
        this.moreOptionsContainer = (LinearLayout) findViewById(R.id.moreOptions);
        this.arrivalButton = (TextView) findViewById(R.id.arr_btn);
        this.departureButton = (TextView) findViewById(R.id.dep_btn);
        this.viaText = (TextView) findViewById(R.id.viaIsActive);

        this.arrivalButton.setOnClickListener(this);
        this.departureButton.setOnClickListener(this);
        this.fromPointText.setOnClickListener(this);
        this.toPointText.setOnClickListener(this);
        this.timeText.setOnClickListener(this);
        this.dateText.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        this.moreOptionsContainer.setOnClickListener(this);
        this.historyLimit = 5;

        // Appends the localized now and today words to whatever label text the layout gives these
        // fields; setTimeText and setDateText later replace the whole text.
        this.timeText.setText(this.timeText.getText().toString() + " "
                + getContext().getString(R.string.search_depart_time_now));

        this.dateText.setText(this.dateText.getText().toString() + " "
                + getContext().getString(R.string.search_depart_date_today));
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by comparing the clicked view with the stored views; the station callback
        // learns which field was tapped from the boolean.
        if (v == this.fromPointText || v == this.toPointText)
        {
            this.mViewListener.onChooseStationClicked(v == this.fromPointText);
        }
        else if (v == this.timeText)
        {
            this.mViewListener.showTimePicker();
        }
        else if (v == this.dateText)
        {
            this.mViewListener.showDatePicker();
        }
        else if (v == this.searchButton)
        {
            // The listener is notified first, then a search analytics event is logged.
            this.mViewListener.onSearchButtonClicked();
            FabricEventConstants
                    .triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_TYPE_SEARCH);
        }
        else if (v == this.moreOptionsContainer)
        {
            this.mViewListener.onMoreOptionsButtonClicked();
        }
        else if (v == this.arrivalButton)
        {
            this.mViewListener.onArrivalClicked();
        }
        else if (v == this.departureButton)
        {
            this.mViewListener.onDepartureClicked();
        }
        else
        {
            // have we got something to switch?
            if (this.fromPointText.getText().length() > 0
                    || this.toPointText.getText().length() > 0)
            {
                // This branch is reached for the switch button or any view not matched above. The
                // swap is only requested when at least one stop field holds text, so with both
                // fields empty nothing happens.
                this.mViewListener.onSwitchPoint();
            }
        }
    }

    public void setViewListener(ViewListener viewListener)
    {
        this.mViewListener = viewListener;
    }

    public void setSelectedFromPointText(String text)
    {
        this.fromPointText.setText(text);
    }

    public void setSelectedToPointText(String text)
    {
        this.toPointText.setText(text);
    }

    public void setTimeText(String text)
    {
        // Rebuilds the full text as the localized prefix, a space and the given text, which drops
        // the default now suffix set in onFinishInflate.
        this.timeText.setText(getContext().getString(R.string.search_depart_time) + " " + text);
    }

    public void setDateText(String text)
    {
        this.dateText.setText(getContext().getString(R.string.search_depart_date) + " " + text);
    }

    public void setViaPoint()
    {
        this.viaText.setVisibility(VISIBLE);
    }

    public void resetViaPoint()
    {
        // INVISIBLE rather than GONE keeps the marker's space, so the surrounding layout does not
        // shift when a via point is toggled.
        this.viaText.setVisibility(INVISIBLE);
    }

    /**
     * Updates the search history by re-drawing all the rows inside the history linear layout.
     * 
     * @param history
     */
    public void setSearchHistory(final ArrayList<FavoriteJourney> history)
    {
        // Rows are built inside the favorites callback, so the list is only redrawn once favorites
        // are delivered; history must not be null.
        PointHistory.getJourneyFavorites(new PointHistory.OnJourneyListRetrievedListener<Favorite>()
        {
            @Override
            public void onJourneyListRetrieved(ArrayList<Favorite> favorites)
            {
                ArrayList<FavoriteJourney> temp = new ArrayList<>();
                // The placeholder row, with null from and to, is added only when there are no
                // favorites but at least one recent journey. With both lists empty, the container
                // is just left empty.
                if (favorites.size() == 0 && history.size() != 0)
                {
                    // add "no favorites" placeholder row
                    Favorite favorite = new Favorite(new FavoriteJourney(null, null, null));
                    favorites.add(favorite);
                }

                // Reverses the stored favorite order before display, so favorites A, B, C are
                // drawn as C, B, A.
                Collections.reverse(favorites);

                for (Favorite fav : favorites)
                {
                    // Copies each favorite into a new FavoriteJourney from its from, to and via
                    // points. The favorites come first in temp and the recent journeys follow.
                    temp.add(new FavoriteJourney(fav.getJourney().getFromPoint(), fav.getJourney()
                            .getToPoint(), fav.getJourney().getViaPoint()));
                }

                temp.addAll(history);

                // Clearing the views and resetting the counter together keeps historyRowCount
                // equal to the index of the next journey in temp, which the header check in
                // addHistoryRow needs.
                if (SearchMainJourneyView.this.historyContainer.getChildCount() > 0)
                {
                    SearchMainJourneyView.this.historyContainer.removeAllViews();
                    SearchMainJourneyView.this.historyRowCount = 0;
                }

                for (FavoriteJourney journey : temp)
                {
                    addHistoryRow(journey, temp);
                }
            }
        });

    }

    /**
     * Adds a new from/to row to the history container.
     * 
     * @param journey
     */
    private void addHistoryRow(final FavoriteJourney journey, ArrayList<FavoriteJourney> list)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the row gets its layout params when it is added to the
        // container at the end.
        View commuteRow = inflater.inflate(R.layout.row_item_search_history, null);

        TextView fromPoint = (TextView) commuteRow.findViewById(R.id.row_from);
        TextView toPoint = (TextView) commuteRow.findViewById(R.id.row_to);

        // determine header visibility
        boolean showFavoriteHeader = false, showHistoryHeader = false;

        // The first row gets the favorites header unless its journey is recent, in which case it
        // gets the recents header. Later rows get the recents header only where a recent journey
        // follows a non-recent one. For favorite, favorite, recent, recent, headers appear on row
        // 0 (favorites) and row 2 (recents).
        if (this.historyRowCount == 0)
        {
            // no row exists yet, show the first header
            showFavoriteHeader = !journey.isRecent();
            showHistoryHeader = !showFavoriteHeader;
        }
        else
        {
            // list must be the same merged list the rows are built from, in the same order, or
            // this compares the wrong previous journey.
            FavoriteJourney previousJourney = list.get(this.historyRowCount - 1);

            showHistoryHeader = journey.isRecent() && !previousJourney.isRecent();
        }

        if (showFavoriteHeader)
        {
            // set favorite header to visible
            commuteRow.findViewById(R.id.searchTitle).setVisibility(VISIBLE);
            ((TextViewCustomFont) commuteRow.findViewById(R.id.searchTitle))
                    .setText(R.string.favorites_favorites_header);
        }
        else if (showHistoryHeader)
        {
            // set history header to visible
            commuteRow.findViewById(R.id.searchTitle).setVisibility(VISIBLE);
            ((TextViewCustomFont) commuteRow.findViewById(R.id.searchTitle))
                    .setText(R.string.favorites_recents_header);
        }
        else
        {
            // header not to be shown, hide it
            commuteRow.findViewById(R.id.searchTitle).setVisibility(GONE);
        }

        // Both points null marks the placeholder row, which gets no click handlers and so cannot
        // be selected.
        if (journey.getFromPoint() == null && journey.getToPoint() == null)
        {
            // no favorites exist, show such text and hide divider
            commuteRow.findViewById(R.id.row_divider).setVisibility(GONE);
            fromPoint.setText(getContext().getString(R.string.favorites_no_favs));
            toPoint.setText("");
        }
        else
        {
            // show divider
            commuteRow.findViewById(R.id.row_divider).setVisibility(VISIBLE);
            // Outside the placeholder case both points must be non-null, since their names are
            // read directly.
            fromPoint.setText(journey.getFromPoint().getName());
            toPoint.setText(journey.getToPoint().getName());

            // show the row as selectable
            commuteRow.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (journey.getFromPoint() == null && journey.getToPoint() == null)
                    {
                        return;
                    }
                    // Logs whether the search came from a recent or a favorite row, then hands the
                    // journey to the listener.
                    if (journey.isRecent())
                    {
                        // type is recent
                        FabricEventConstants
                                .triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_TYPE_RECENT);
                    }
                    else
                    {
                        FabricEventConstants
                                .triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_TYPE_FAVORITE);
                    }
                    SearchMainJourneyView.this.mViewListener.onSearchHistoryItemClicked(journey);
                }
            });

            commuteRow.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Only recent rows can be deleted; returning false for favorites leaves the
                    // long press unconsumed.
                    if (!journey.isRecent())
                    {
                        return false;
                    }
                    else
                    {
                        Vibrator vibrate = (Vibrator) getContext().getSystemService(
                                Context.VIBRATOR_SERVICE);
                        // Vibrates for 100 ms as feedback before the delete confirmation appears.
                        vibrate.vibrate(100);
                        showDeleteHistoryDialog(v, journey);

                        return true;
                    }
                }
            });
        }

        this.historyContainer.addView(commuteRow);
        this.historyRowCount++;
    }

    private void showDeleteHistoryDialog(View row, final FavoriteJourney journey)
    {
        // The listener hears about the journey only on the positive button; the negative button
        // and dismissal leave the history unchanged. The context must be a KBCoreActivity to reach
        // its fragment manager.
        final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.search_delete_history,
                R.string.search_delete_history_summary,
                R.string.ticket_list_consumed_dialog_positive_button_str,
                R.string.ticket_list_consumed_dialog_negative_button_str);
        dialog.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onDismiss()
            {
            }

            @Override
            public void onPositiveButton()
            {
                SearchMainJourneyView.this.mViewListener.onSearchHistoryItemLongClicked(journey);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButton()
            {
                dialog.dismiss();
            }
        });

        dialog.show(((KBCoreActivity) getContext()).getSupportFragmentManager(), "");
    }

    public void swapBusStopTexts()
    {
        // Keeps the from text before it is overwritten, so it can be written into the to field
        // afterwards.
        CharSequence temp = this.fromPointText.getText();
        this.fromPointText.setText(this.toPointText.getText());
        this.toPointText.setText(temp);
    }

    public void setSearchBtnEnabled()
    {
        this.searchButton.setEnabled(true);
    }

    public void setSearchBtnDisabled()
    {
        this.searchButton.setEnabled(false);
    }
}
