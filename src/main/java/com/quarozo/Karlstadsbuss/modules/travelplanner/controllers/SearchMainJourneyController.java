/*
 * Runs the journey search form: from, to and via points, arrival or departure, picked date and
 * time, and the recent-search list. create must be called first. It wires the view, then restores
 * stops from the saved Bundle or from the last-used points in shared preferences. It also loads
 * the history, may fill in the current position, defaults to departure and reads the via point
 * from the stored advanced options. Picker callbacks keep the time as "HH:mm" and the date as
 * "yyyy-MM-dd", with null meaning now or today. A search checks both points, records the journey
 * in the history (at most 25 entries, newest first) and opens the results with a "date time"
 * string.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.controllers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLocationUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourneyDeserializer;
import com.quarozo.Karlstadsbuss.core.allpoints.OnPointSelectedListener;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMainJourneyFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMoreOptionsFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchResultJourneyFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.AdvancedOptions;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchMainJourneyView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.cytatia.bim.util.ToastUtil;

@SuppressLint("SimpleDateFormat")
public class SearchMainJourneyController implements DatePickerDialog.OnDateSetListener, OnPointSelectedListener, SearchMainJourneyView.ViewListener,
		TimePickerDialog.OnTimeSetListener
{
	private SearchMainJourneyFragment fragment;
	private SearchMainJourneyView view;

	private Point fromPoint;
	private Point toPoint;

	private int searchType; // 0 = arrival, 1 = departure

	/**
	 * Null in either field means the current time or today's date is used when the search runs.
	 */
	private String timeText;
	private String dateText;
	private Date departureDate;

	/**
	 * Set when buildDateTimeString filled in the current time or date, so clearDefaultDateTime can
	 * drop those values again.
	 */
	private boolean usingNowTime;
	private boolean usingTodayDate;

	private Point viaPoint;

	/**
	 * Newest entry first, capped at 25 by saveToHistory.
	 */
	private ArrayList<FavoriteJourney> searchHistory;

	/**
	 * Kept so applyMyPositionIfNeeded can tell which side was restored.
	 */
	private Bundle savedState;

	public void create(SearchMainJourneyFragment searchMainJourneyFragment, SearchMainJourneyView searchMainJourneyView, Bundle savedInstanceState)
	{
		fragment = searchMainJourneyFragment;
		view = searchMainJourneyView;
		this.savedState = savedInstanceState;

		view.setViewListener(this);
		// Stops are restored before applyMyPositionIfNeeded, which depends on whether fromPoint is
		// already set.
		restoreStops(savedInstanceState);
		clearDefaultDateTime();
		loadSearchHistory();
		applyMyPositionIfNeeded();
		// Each create resets the search type to departure (1).
		onDepartureClicked();
		AdvancedOptions advancedOptions = loadAdvancedOptions();
		// Default: No via point.
		if (advancedOptions != null && advancedOptions.getViaPoint() != null)
		{
			view.setViaPoint();
			viaPoint = advancedOptions.getViaPoint();
		} else
		{
			view.resetViaPoint();
		}
	}

	private void applyMyPositionIfNeeded()
	{
		// Runs when no from point exists or a saved state exists. With a saved state it goes on
		// only if the state holds a single "point". The position then goes to the side opposite
		// isFromStop. Without a saved state it becomes the from point.
		if (fromPoint == null || savedState != null)
		{
			if (savedState == null || savedState.getString("point") != null)
			{
				// Returns early while the fragment is not attached to an activity.
				if (fragment.getActivity() == null)
				{
					return;
				}

				LatLng latLng = LocationHandler.getInstance(fragment.getContext()).getLatLng();

				if (latLng != null)
				{
					// The position is only used when network location is enabled.
					if (KBLocationUtils.isNetworkLocationEnabled(fragment.getContext()))
					{
						Point point = new Point(fragment.getString(R.string.search_my_position), latLng);
						if (savedState != null)
						{
							onPointSelected(point, !savedState.getBoolean("isFromStop"));
						} else
						{
							onPointSelected(point, true);
						}
					}
				}
			}
		}
	}

	@Override
	public void onSearchButtonClicked()
	{
		// Both points are required before searching.
		if (fromPoint == null || toPoint == null)
		{
			ToastUtil.showToast(fragment.getContext(), R.string.search_users_have_not_chosen_both_stops);
			return;
		}

		// Points with the same coordinates are rejected even if their names differ.
		if ((fromPoint.getLatitude() == toPoint.getLatitude() && fromPoint.getLongitude() == toPoint.getLongitude()))
		{
			ToastUtil.showToast(fragment.getContext(), R.string.search_users_have_chosen_identical_from_to_busstops);
			return;
		}

		// The journey enters the history before the results screen replaces this one.
		saveToHistory();
		openResults();
	}

	@Override
	public void onMoreOptionsButtonClicked()
	{
		fragment.replaceFragment(SearchMoreOptionsFragment.newInstance());
	}

	private AdvancedOptions loadAdvancedOptions()
	{
		// This reads the same key that SearchMoreOptionsController writes. An empty default means
		// nothing is stored, and the method then returns null.
		SharedPreferences prefs = CoreConstants.getPrefs();
		String advancedOptionJson = prefs.getString(SearchMoreOptionsController.ADVANCED_OPTIONS_KEY, "");
		if (!advancedOptionJson.isEmpty())
		{
			Gson gson = new Gson();
			AdvancedOptions advancedOptions = gson.fromJson(advancedOptionJson, AdvancedOptions.class);
			return advancedOptions;
		} else
		{
			return null;
		}
	}

	@Override
	public void onArrivalClicked()
	{
		searchType = 0;
	}

	@Override
	public void onDepartureClicked()
	{
		searchType = 1;
	}

	private void openResults()
	{
		// Both points are saved as the latest, so the next create without a saved state loads them
		// back.
		saveLatestPoint(true, fromPoint);
		saveLatestPoint(false, toPoint);
		fragment.replaceFragment(SearchResultJourneyFragment.newInstance(fromPoint, toPoint, searchType, buildDateTimeString(), viaPoint));
	}

	@Override
	public void onChooseStationClicked(boolean isFromStop)
	{
		fragment.showSelectStationActivity(isFromStop);
	}

	@Override
	public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, boolean usingCurrentTime)
	{
		if (!usingCurrentTime)
		{
			try
			{
				// Parsing "H:m" and formatting as "HH:mm" pads the numbers, e.g. hour 7 and minute
				// 5 give "7:5", which becomes "07:05".
				SimpleDateFormat displaySdf = new SimpleDateFormat("H:m");
				Date date = displaySdf.parse(hourOfDay + ":" + minute);
				SimpleDateFormat serverSdf = new SimpleDateFormat("HH:mm");
				timeText = serverSdf.format(date);
				view.setTimeText(timeText);
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// Choosing the current time clears timeText so buildDateTimeString uses the time of
			// the search.
			timeText = null;
			view.setTimeText(fragment.getString(R.string.search_depart_time_now));
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int days, boolean usingCurrentDate)
	{
		if (!usingCurrentDate)
		{
			try
			{
				month++; // the picker's month is 0-based
				String monthString = month + "";
				String dayOfMonthString = days + "";

				// Month and day are padded to two digits, e.g. month index 2 and day 5 become "03"
				// and "05", so year + "0305" parses with "yyyyMMdd".
				if (month < 10)
				{
					monthString = 0 + monthString;
				}

				if (days < 10)
				{
					dayOfMonthString = 0 + dayOfMonthString;
				}

				SimpleDateFormat serverSdf = new SimpleDateFormat("yyyyMMdd");
				departureDate = serverSdf.parse(year + (monthString) + dayOfMonthString);
				SimpleDateFormat serverSdf2 = new SimpleDateFormat("yyyy-MM-dd");
				// departureDate keeps the parsed date, dateText the server form, and the label
				// shows day and short month name.
				dateText = serverSdf2.format(departureDate);
				SimpleDateFormat displaySdf = new SimpleDateFormat("d MMM");
				view.setDateText(displaySdf.format(departureDate));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}

		} else
		{
			// Choosing today clears both date fields so buildDateTimeString uses the date of the
			// search.
			departureDate = null;
			dateText = null;
			view.setDateText(fragment.getString(R.string.search_depart_date_today));
		}
	}

	@Override
	public void showTimePicker()
	{
		// The picker opens at the current hour and minute.
		Calendar c = Calendar.getInstance();

		TimePickerDialog ti = TimePickerDialog.newInstance(this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true, false);
		ti.show(fragment.getActivity().getSupportFragmentManager(), "timepicker");
	}

	@Override
	public void showDatePicker()
	{
		Calendar c = Calendar.getInstance();

		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
		// Only the current and the next year can be picked.
		datePickerDialog.setYearRange(c.get(Calendar.YEAR), c.get(Calendar.YEAR) + 1);
		datePickerDialog.show(fragment.getActivity().getSupportFragmentManager(), "datepicker");
	}

	private void saveToHistory()
	{
		// Journeys with a coordinate point, such as the current position, are not added to the
		// history.
		if (!fromPoint.isCoordinate() && !toPoint.isCoordinate())
		{
			new AsyncTask<FavoriteJourney, Void, FavoriteJourney>()
			{
				@Override
				protected FavoriteJourney doInBackground(FavoriteJourney... params)
				{
					return saveJourney(params);
				}

				private void addToHistory(FavoriteJourney job)
				{
					FavoriteJourney temporaryJob = null;
					// An earlier entry with the same id is removed so the journey moves to the top
					// instead of appearing twice.
					for (FavoriteJourney j : searchHistory)
					{
						if (j.getId().equals(job.getId()))
						{
							temporaryJob = j;
						}
					}
					if (temporaryJob != null)
					{
						searchHistory.remove(temporaryJob);
					}
					searchHistory.add(0, job);

					// The list is capped at 25 by dropping the last, oldest entry.
					if (searchHistory.size() > 25)
					{
						searchHistory.remove(searchHistory.size() - 1);
					}
				}

				protected FavoriteJourney saveJourney(FavoriteJourney... params)
				{
					FavoriteJourney job = params[0];
					job.setIsRecent(true);

					SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
					Gson gson = new Gson();

					addToHistory(job);
					// The whole list is written as JSON under the key that loadSearchHistory
					// reads.
					editor.putString("journeysSearchHistory", gson.toJson(searchHistory));
					editor.apply();

					return job;
				}
			}.execute(new FavoriteJourney(fromPoint, toPoint, viaPoint));
		}
	}

	private void loadSearchHistory()
	{
		SharedPreferences prefs = CoreConstants.getPrefs();
		// History entries are read with FavoriteJourneyDeserializer.
		Gson gson = new GsonBuilder().registerTypeAdapter(FavoriteJourney.class, new FavoriteJourneyDeserializer()).create();
		// The "null" default matches what Gson writes for a null list, and either way the list
		// stays empty.
		String history = prefs.getString("journeysSearchHistory", "null");

		searchHistory = new ArrayList<>();
		if (!history.equals("null"))
		{
			searchHistory = gson.fromJson(history, new TypeToken<ArrayList<FavoriteJourney>>()
			{
			}.getType());
		}

		view.setSearchHistory(searchHistory);
	}

	private void restoreStops(Bundle bundle)
	{
		// A saved Bundle holds either one point under "point" for the side named by isFromStop, or
		// both points under "fromPoint" and "toPoint".
		if (bundle != null)
		{
			boolean isFromStop = bundle.getBoolean("isFromStop");
			String stringPoint = bundle.getString("point");

			if (stringPoint != null)
			{
				Point p = new Gson().fromJson(stringPoint, Point.class);
				if (isFromStop)
				{
					fromPoint = p;
					onPointSelected(fromPoint, true);
				} else
				{
					toPoint = p;
					onPointSelected(toPoint, false);
				}
			} else
			{
				Point fromPoint = new Gson().fromJson(bundle.getString("fromPoint"), Point.class);
				Point toPoint = new Gson().fromJson(bundle.getString("toPoint"), Point.class);
				this.fromPoint = fromPoint;
				onPointSelected(this.fromPoint, true);
				this.toPoint = toPoint;
				onPointSelected(this.toPoint, false);
			}
		} else
		{
			// Without a saved state the points come from the last search; "null" means that side
			// was never stored.
			SharedPreferences prefs = CoreConstants.getPrefs();
			String latestFromPointJson = prefs.getString("latestFromPoint", "null");
			String latestToPointJson = prefs.getString("latestToPoint", "null");

			Gson gson = new Gson();

			if (!latestFromPointJson.equals("null"))
			{
				onPointSelected(gson.fromJson(latestFromPointJson, Point.class), true);
			}

			if (!latestToPointJson.equals("null"))
			{
				onPointSelected(gson.fromJson(latestToPointJson, Point.class), false);
			}
		}
	}

	private String buildDateTimeString()
	{
		// Missing parts are filled from the current clock and flagged, so the result is always
		// "yyyy-MM-dd HH:mm".
		if (timeText == null)
		{
			usingNowTime = true;
			departureDate = new Date();
			SimpleDateFormat serverSdf2 = new SimpleDateFormat("HH:mm");
			timeText = serverSdf2.format(departureDate);
		}

		if (dateText == null)
		{
			usingTodayDate = true;
			departureDate = new Date();
			SimpleDateFormat serverSdf2 = new SimpleDateFormat("yyyy-MM-dd");
			dateText = serverSdf2.format(departureDate);
		}

		return dateText + " " + timeText;

	}

	@Override
	public void onPointSelected(Point point, boolean isFromPoint)
	{
		if (isFromPoint)
		{
			this.fromPoint = point;
			view.setSelectedFromPointText(point.getName());
		} else
		{
			this.toPoint = point;
			view.setSelectedToPointText(point.getName());
		}

		// The search button is enabled only when both points are set and not equal by equals.
		if (fromPoint != null && toPoint != null && !this.fromPoint.equals(this.toPoint))
		{
			view.setSearchBtnEnabled();
		} else
		{
			view.setSearchBtnDisabled();
		}
	}

	private void saveLatestPoint(boolean isFromPoint, Point point)
	{
		SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
		Gson gson = new Gson();

		if (isFromPoint)
		{
			editor.putString("latestFromPoint", gson.toJson(point));
		} else
		{
			editor.putString("latestToPoint", gson.toJson(point));
		}
		editor.apply();
	}

	@Override
	public void onSwitchPoint()
	{
		// Swaps the stored points together with their labels; the via point stays as it is.
		Point tmp = fromPoint;
		this.fromPoint = toPoint;
		this.toPoint = tmp;
		view.swapBusStopTexts();
	}

	@Override
	public void onSearchHistoryItemClicked(FavoriteJourney job)
	{
		// Only from and to come from the history entry; the current viaPoint is used, and
		// saveToHistory moves the entry to the top.
		onPointSelected(job.getFromPoint(), true);
		onPointSelected(job.getToPoint(), false);
		saveToHistory();
		openResults();
	}

	@Override
	public void onSearchHistoryItemLongClicked(FavoriteJourney job)
	{
		// The shortened list is saved through PointHistory and shown again.
		searchHistory.remove(job);
		PointHistory.removeSearchHistoryItem(searchHistory);
		view.setSearchHistory(searchHistory);
	}

	private void clearDefaultDateTime()
	{
		// Only values that buildDateTimeString filled in are cleared; times and dates the user
		// picked are kept.
		if (usingNowTime)
		{
			usingNowTime = false;
			timeText = null;
		}
		if (usingTodayDate)
		{
			usingTodayDate = false;
			dateText = null;
		}
	}
}
