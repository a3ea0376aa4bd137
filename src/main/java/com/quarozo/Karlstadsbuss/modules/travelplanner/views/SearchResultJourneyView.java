package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;
import com.quarozo.Karlstadsbuss.modules.travelplanner.adapters.JourneyListAdapter;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;

import se.cytatia.bim.http.SHError;
import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.CustomTypefaceSpan;
import se.cytatia.resourceutil.FontUtils;

/**
 * Journey results: a header with the from/to names, a list of journeys that loads earlier
 * journeys when pulled down and later ones when pulled up, and a buy button.
 */
public class SearchResultJourneyView extends KBRelativeLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    public interface ViewListener {

        void openDetailedView(Journey journey);

        void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView);

        void onBuyButtonClicked();
    }

    protected ViewListener mViewListener;

    private PullToRefreshListView pullToRefreshListView;
    private JourneyListAdapter adapter;
    private ArrayList<Journey> journeys = new ArrayList<>();
    private TextView fromAndToText;
    private View buyButton;
    private View progressBar;

    public SearchResultJourneyView(Context context) {
        super(context);
    }

    public SearchResultJourneyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultJourneyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fromAndToText = (TextView) findViewById(R.id.textViewFromAndToName);
        buyButton = findViewById(R.id.buy_button);
        progressBar = findViewById(R.id.progressBar);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);

        adapter = new JourneyListAdapter(getContext(), R.layout.row_search_result_journey, journeys);
        pullToRefreshListView.setAdapter(adapter);
        pullToRefreshListView.setOnItemClickListener(this);
        pullToRefreshListView.setOnRefreshListener(this);
        // Nothing to pull from until the first journeys have come.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        buyButton.setOnClickListener(this);
        buyButton.setEnabled(false);
    }

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            mViewListener.onBuyButtonClicked();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has the pull header above the journeys, so the item is taken through the
        // parent, which accounts for it.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Journey) {
            mViewListener.openDetailedView((Journey) item);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        mViewListener.onPullDownToRefresh(refreshView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        mViewListener.onPullUpToRefresh(refreshView);
    }

    /**
     * Shows the journeys of a search. Later journeys (pullUp) go after the shown ones, earlier
     * ones and those of the first search before them; journeys already shown are skipped.
     */
    public void setupListView(ArrayList<Journey> newJourneys, boolean pullUp) {
        progressBar.setVisibility(GONE);
        pullToRefreshListView.onRefreshComplete();

        int insertAt = pullUp ? journeys.size() : 0;
        for (Journey journey : newJourneys) {
            if (!isShown(journey)) {
                journeys.add(insertAt++, journey);
            }
        }
        adapter.notifyDataSetChanged();

        pullToRefreshListView.setMode(journeys.isEmpty() ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.BOTH);
    }

    private boolean isShown(Journey journey) {
        for (Journey shown : journeys) {
            if (shown.getFromDate().equals(journey.getFromDate()) && shown.getToDate().equals(journey.getToDate())
                    && Arrays.equals(shown.getLineConnections(), journey.getLineConnections())) {
                return true;
            }
        }
        return false;
    }

    public void enableBuyButton() {
        buyButton.setEnabled(true);
    }

    public void disableBuyButton() {
        buyButton.setEnabled(false);
    }

    /**
     * On the first search only: when no journey leaves on the searched day ("yyyy-MM-dd HH:mm"),
     * a dialog tells the user so.
     */
    public void showInfoDialogIfNoJourneysOnSearchDate(String dateAndTime, SearchResult searchResult, boolean firstLoad) {
        if (firstLoad && !searchResult.containsJourneyOfDate(dateAndTime.split(" ")[0])) {
            showErrorDialog(new SHError(getContext().getString(R.string.search_result_no_journeys_title),
                    getContext().getString(R.string.search_result_no_journeys_text)), true);
        }
    }

    /**
     * The departure date and time ("yyyy-MM-dd HH:mm") of the last journey shown.
     */
    public String getLatestDate() {
        return journeys.get(journeys.size() - 1).getFromDate();
    }

    /**
     * The departure date and time ("yyyy-MM-dd HH:mm") of the first journey shown.
     */
    public String getEarliestDate() {
        return journeys.get(0).getFromDate();
    }

    /**
     * The list's height in pixels; before the first layout, the screen below the toolbar.
     */
    public int getListViewHeight() {
        int height = pullToRefreshListView.getHeight();
        if (height == 0) {
            height = DeviceUtils.getScreenDimens(getContext()).y - DeviceUtils.getActionBarHeight(getContext());
        }
        return height;
    }

    /**
     * viaName may be null; when given, the via part follows the destination.
     */
    public void setFromAndToText(String fromName, String toName, String viaName) {
        SpannableString fromSpannable = createRouteSpannable(getContext().getString(R.string.search_result_from) + " ", fromName);
        SpannableString toSpannable = createRouteSpannable(getContext().getString(R.string.search_result_to) + " ", toName);

        if (viaName != null) {
            SpannableString viaSpannable = createRouteSpannable(" via ", viaName);
            fromAndToText.setText(TextUtils.concat(fromSpannable, " ", toSpannable, viaSpannable));
        } else {
            fromAndToText.setText(TextUtils.concat(fromSpannable, " ", toSpannable));
        }
    }

    /**
     * The prefix gets the book typeface in light blue, the name the medium typeface.
     */
    private SpannableString createRouteSpannable(String text, String name) {
        SpannableString ss = new SpannableString(text + name);
        ss.setSpan(new CustomTypefaceSpan("sans-serif", FontUtils.getFGBook(getContext())), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.kb_light_blue)), 0, text.length(), 0);
        ss.setSpan(new CustomTypefaceSpan("sans-serif", FontUtils.getFGMedium(getContext())), text.length(),
                text.length() + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
