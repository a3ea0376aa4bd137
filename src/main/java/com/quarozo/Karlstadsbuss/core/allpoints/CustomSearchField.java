/*
 * An autocomplete text field that, in online mode, gathers suggestions from three sources and
 * hands them to an OnDataChangedListener as stop or history points, addresses and points of
 * interest. Empty text loads recent searches from PointHistory. Text with more than one non-blank
 * character also sends an address query to the server, and the local stop list is filtered unless
 * a deletion has just emptied the field. Each result path replaces its share of the three lists
 * and calls notifyDataChanged. initiateOnlineSearch must run first.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLog;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.core.http.SearchAddressParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import se.cytatia.bim.http.SHError;
import se.cytatia.resourceutil.FontUtils;

public class CustomSearchField extends AutoCompleteTextView implements View.OnClickListener {

  public static final int ONLINE_SEARCH = 1;
  public static final int OFFLINE_SEARCH = 2;
  /**
   * Cap on suggestions: stop filtering ends at five matches, and limitResults trims history to
   * five.
   */
  private final int maxResults = 5;
  private int searchMode;
  private ListView suggestionList;

  private TextWatcher textWatcher;
  private Context context;
  private ArrayList<Point> addresses;
  private ArrayList<Point> pointsOfInterest;
  private ArrayList<Point> stops;
  private boolean ignoreTextChange;
  private OnDataChangedListener dataChangedListener;

  public CustomSearchField(Context context) {
    super(context);
  }

  public CustomSearchField(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomSearchField(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Keeps at most one watcher registered through this method, because the previously added one is
   * removed before the new one is attached.
   */
  @Override
  public void addTextChangedListener(TextWatcher watcher) {
    if (textWatcher != null) {
      removeTextChangedListener(textWatcher);
    }
    textWatcher = watcher;
    super.addTextChangedListener(watcher);
  }

  public void setState(int state) {
    this.searchMode = state;
  }

  /**
   * Prepares online mode and must precede any click or text change in that mode, because those
   * paths use suggestionList, context, stops and dataChangedListener; the three result lists start
   * empty.
   */
  public void initiateOnlineSearch(Context context, ListView listView, ArrayList<Point> stops,
      OnDataChangedListener listener) {
    this.context = context;
    this.suggestionList = listView;
    this.stops = stops;
    setState(ONLINE_SEARCH);
    setHint(this.context.getString(R.string.search_hint_online));
    setHintTextColor(Color.parseColor("#888888"));
    setTypeface(FontUtils.getFGBook(this.context));
    historyPoints = new ArrayList<Point>();
    addresses = new ArrayList<Point>();
    pointsOfInterest = new ArrayList<Point>();
    dataChangedListener = listener;
    setOnClickListener(this);
  }

  /**
   * Offline mode sets only the context, hint and font, and leaves the listener, list view and
   * stops unset; clicks and text changes then do nothing, because searchMode is not ONLINE_SEARCH.
   */
  public void initiateOfflineSearch(Context context) {
    this.context = context;
    setState(OFFLINE_SEARCH);
    setHint(this.context.getString(R.string.search_hint_online));
    setHintTextColor(Color.parseColor("#888888"));
    setTypeface(FontUtils.getFGBook(this.context));
  }

  public void clearText() {

  }

  /**
   * Reopens the suggestion list. With empty text it reloads history; otherwise it replays
   * onTextChanged with lengthBefore 0, so the current text is searched again without entering the
   * cleared-text branch.
   */
  @Override
  public void onClick(View v) {
    KBLog.i("spx", "onClick");
    if (searchMode == ONLINE_SEARCH) {
      suggestionList.setVisibility(VISIBLE);
      if (this.getText().length() == 0) {
        getFiveMostRecentSearches();
      } else {
        onTextChanged(getText(), 0, 0, getText().length());
      }
    }
  }

  /**
   * Reads the search history off the main thread, then on the main thread trims it to maxResults
   * and publishes it as the first list.
   */
  private void getFiveMostRecentSearches() {
    new AsyncTask<Void, Void, ArrayList<Point>>() {

      @Override
      protected void onPostExecute(ArrayList<Point> points) {
        showRecentSearches(points);
      }

      @Override
      protected ArrayList<Point> doInBackground(Void... params) {
        return loadRecentSearches(params);
      }

      protected ArrayList<Point> loadRecentSearches(Void... params) {
        return PointHistory.getSearchHistory();
      }

      protected void showRecentSearches(ArrayList<Point> points) {
        super.onPostExecute(points);
        limitResults(points);
        updateFromHistory(points);
      }

    }.execute();
  }

  private ArrayList<Point> historyPoints;

  private void updateFromHistory(ArrayList<Point> points) {
    KBLog.i("spx", "updateFromHistory");
    KBLog.i("spx", "recent list size " + points.size());
    for (Point point : points) {
      KBLog.i("spx", "                      history " + point.getName());
    }
    historyPoints = points;
    // Resetting the addresses and points of interest here keeps earlier server results from
    // showing next to the history.
    addresses = new ArrayList<Point>();
    pointsOfInterest = new ArrayList<Point>();
    notifyDataChanged();
  }

  private void updateFromStops(ArrayList<Point> points) {
    KBLog.i("spx", "updateFromBussStops");
    KBLog.i("spx", "stops list size " + points.size());
    for (Point point : points) {
      KBLog.i("spx", "                     stops " + point.getName());
    }
    // Stop matches take the first list's slot and replace the history, while addresses and points
    // of interest from an earlier server query stay as they are.
    historyPoints = points;
    notifyDataChanged();
  }

  private void updateFromAddressSearch(ArrayList<Point> addresses,
      ArrayList<Point> pointsOfInterest) {
    KBLog.i("spx", "ADDRESS search success");
    KBLog.i("spx", "ADDRESS list size " + addresses.size());
    for (Point addr : addresses) {
      KBLog.i("spx", "                     address " + addr.getName());
    }
    KBLog.i("spx", "poi list size " + pointsOfInterest.size());
    for (Point poi : pointsOfInterest) {
      KBLog.i("spx", "                     pois " + poi.getName());
    }
    this.addresses = addresses;
    this.pointsOfInterest = pointsOfInterest;
    notifyDataChanged();
  }

  /**
   * Reports the three current lists; dataChangedListener is assigned only by initiateOnlineSearch.
   */
  private void notifyDataChanged() {
    dataChangedListener.dataChanged(historyPoints, addresses, pointsOfInterest);
  }

  public interface OnDataChangedListener {

    void dataChanged(ArrayList<Point> bussStops, ArrayList<Point> addresses,
        ArrayList<Point> pointsOfInterest);
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    KBLog.i("spx", "     text changed " + text);
    if (ignoreTextChange) {
      ignoreTextChange = false;
      return;
    }
    if (searchMode == ONLINE_SEARCH) {
      // A deletion that leaves the field empty (lengthBefore > 0) shows the history instead and
      // skips stop filtering.
      if (lengthBefore > 0 && text.length() == 0) {
        getFiveMostRecentSearches();
        return;
      } else if ((text + "").trim().length() > 1) {
        searchAddresses((text + ""));
      }
      AsyncTask<ArrayList<Point>, Void, ArrayList<Point>> task = new AsyncTask<ArrayList<Point>, Void, ArrayList<Point>>() {


        @Override
        protected void onPostExecute(ArrayList<Point> points) {
          showSuggestions(points);
        }

        @Override
        protected ArrayList<Point> doInBackground(ArrayList<Point>... params) {
          return searchStops(params);
        }

        protected ArrayList<Point> searchStops(ArrayList<Point>... params) {
          Log.i("TRACE", "doInBackground");
          ArrayList<Point> filteredStops = new ArrayList<Point>();
          try {
            for (Iterator<Point> iterator = params[0].iterator(); iterator.hasNext(); ) {
              Point point = iterator.next();
              // Case-insensitive substring match of the stop name against the text captured from
              // onTextChanged; for example, "tor" matches a stop named "Stortorget".
              if (point.getName().toLowerCase().contains(text.toString().toLowerCase())) {
                filteredStops.add(point);
              }
              // The check runs after each add, so the scan ends as soon as five matches exist, and
              // later stops are never examined.
              if (filteredStops.size() == maxResults) {
                break;
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          return filteredStops;
        }

        protected void showSuggestions(ArrayList<Point> points) {
          super.onPostExecute(points);
          Log.i("TRACE", "onPostExecute");
          // An empty match list is not published, so the previous suggestions remain when no stop
          // matches.
          if (points.size() != 0) {
            updateFromStops(points);
          }
        }
      };
      if (stops != null) {
        task.execute(stops);
      }
    }
  }

  /**
   * Trims the list in place through the subList view: for example, 8 points become the first 5,
   * and shorter lists are left untouched.
   */
  private void limitResults(ArrayList<Point> points) {
    if (points.size() > maxResults) {
      points.subList(maxResults, points.size()).clear();
    }
  }

  /**
   * Sends the text as parameter p0 of the tpap request; SearchAddressParser turns the reply into
   * addresses and points of interest for the listener.
   */
  private void searchAddresses(final String searchText) {
    KBLog.i("spx", "ADDRESS");
    final HashMap<String, String> params = new HashMap<String, String>();
    params.put("p0", searchText);
    CommunicatorParams communicatorParams = new CommunicatorParams("tpap", params);
    Communicator.getInstance().sendServerQuestion(context, communicatorParams,
        new ResponseHandler<AddressAndPointsOfInterest>(
            new OnResponseListener<AddressAndPointsOfInterest>() {
              @Override
              public void onDataSuccess(Response<AddressAndPointsOfInterest> response) {
                ArrayList<Point> addresses = response.getParsedObject().getAddresses();
                ArrayList<Point> pointsOfInterest =
                    response.getParsedObject().getPointsOfInterest();
                updateFromAddressSearch(addresses, pointsOfInterest);
              }

              @Override
              public void onDataFailure(SHError shError) {
                // On failure both lists are replaced with empty ones, which clears results from an
                // earlier query.
                updateFromAddressSearch(new ArrayList<Point>(),
                    new ArrayList<Point>());
              }
            },
            new SearchAddressParser()));
  }

}
