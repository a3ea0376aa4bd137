/*
 * Shows the live departures for one stop as a list and, while the fragment is engaged, re-requests
 * them every five seconds. The static factory stores the stop and copies its id and name into the
 * arguments, which later feed the toolbar title, the controller's first load and the routes
 * screen. A DeparturesListController is created once with this fragment and the stop, and sends
 * the requests. showDepartures and the error, toast and favorite-icon methods are not called
 * within this class; they receive results from outside it. The timer starts in onActivityCreated
 * and onResume and stops in onPause and before opening a route, and the menu items captured in
 * onCreateOptionsMenu are toggled by the show, hide and gray-out methods.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import se.cytatia.kbcore.utils.DeviceUtils;
import com.quarozo.Karlstadsbuss.core.views.BusStopListView;
import com.quarozo.Karlstadsbuss.modules.live.BusDeparture;
import com.quarozo.Karlstadsbuss.modules.trafficinfo.TrafficInfoPagerFragment;

import java.util.ArrayList;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.ToastUtil;
import se.cytatia.resourceutil.FabricEventConstants;

public class DeparturesListFragment extends KBCoreSupportFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach and handed to the controller for every request and load.
	 */
	protected KBCoreActivity mActivity;
	/**
	 * When false, onActivityCreated, onResume and onCreateOptionsMenu skip loading, polling and
	 * menu setup.
	 */
	protected boolean mShouldEngageFragment;
	/**
	 * Set only by the factories; it is not written into the arguments, which hold just its id and
	 * name as strings.
	 */
	protected Point mPoint;

	private BusStopListView listView;
	private DeparturesListAdapter adapter;
	private MenuItem refreshItem;
	private MenuItem refreshWarningItem;
	private MenuItem favoriteItem;
    private MenuItem liveListItem;
	private View noDeparturesHeader;
	protected DeparturesListController mController;
	private View rootView;

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the fragment
	 * and runs refreshRunnable there.
	 */
	private Handler handler = new Handler();

	/**
	 * Guards startTimer and stopTimer so at most one refreshRunnable is pending from them, however
	 * often the lifecycle calls startTimer.
	 */
	private boolean timerRunning;
	/**
	 * Read only by showActionBtns to decide whether the traffic warning item is shown; set through
	 * setShowTrafficInfo.
	 */
	private boolean showTrafficInfo;

	/**
	 * Each run sends one request and then posts itself again 5000 ms later, so polling continues
	 * until stopTimer removes it. Any exception from the request removes the pending callback and
	 * ends the chain.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				mController.sendRequest(mActivity);
				handler.postDelayed(this, 5000L);
			} catch (Exception ignored) {
                handler.removeCallbacks(this);
			}
		}
	};

	/**
	 * The id becomes a string by concatenation, e.g. id 1234 is stored as "1234". An analytics
	 * event is logged on every call.
	 */
	public static DeparturesListFragment newInstance(Point point) {

		DeparturesListFragment fragment = new DeparturesListFragment();
		fragment.mPoint = point;
		fragment.mShouldEngageFragment = true;
		final Bundle bundle = new Bundle();
		bundle.putString("StopId", point.getId() + "");
		bundle.putString("StopName", point.getName());
		fragment.setArguments(bundle);
		FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_LIVE_TYPE_DEPARTURES_LIST);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept across onCreateView calls, so a recreated view reuses the same
		// list and its adapter instead of inflating again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_departures_list, container, false);
			listView = (BusStopListView) rootView.findViewById(R.id.list);
		}

		// Created only once and needs mPoint, so the factory must have set the stop before the
		// view is created.
		if (mController == null) {
            mController = new DeparturesListController(this, mPoint);
		}

		return rootView;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast requires the host to be a KBCoreActivity; any other host throws
		// ClassCastException here.
		mActivity = (KBCoreActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mShouldEngageFragment) {
			// When the adapter already exists, viewed event ids are reloaded and the rows redrawn
			// before the new load starts.
			if (adapter != null) {
				adapter.loadViewedEventIds();
				adapter.notifyDataSetChanged();
			}
			startTimer();
            // A host that is not a MainActivity, or has no button, only prints the exception, so
            // the load below still runs.
            try {
                ((MainActivity)getActivity()).getOrangeMagicButton().showOrangeButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
			mController.loadDepartures(mActivity, getArguments());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the fragment is not in the foreground; onResume restarts it.
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mShouldEngageFragment) {
			// onActivityCreated also calls startTimer; the timerRunning guard keeps the second
			// call from posting twice.
			startTimer();
		}
	}

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).getOrangeMagicButton().hideOrangeButtonWithFade();
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mShouldEngageFragment) {
			super.onCreateOptionsMenu(menu, inflater);
			// Scans every menu item and keeps the four it knows by id; any it does not find stay
			// null, which the show and hide methods check.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getItemId() == R.id.action_refresh_departure_list) {
					refreshItem = menu.getItem(i);
				}
                else if (menu.getItem(i).getItemId() == R.id.action_refresh_departure_warning) {
					refreshWarningItem = menu.getItem(i);
				} else if (menu.getItem(i).getItemId() == R.id.action_live_list) {
                    liveListItem = menu.getItem(i);
                } else if (menu.getItem(i).getItemId() == R.id.action_add_favorite_departure) {
                    favoriteItem = menu.getItem(i);
                }
			}
			showActionBtns();
		}
	}

	/**
	 * The favorite icon is only switched to the selected icon here, never back;
	 * setFavoriteButtonIcon handles both states. The refresh item is re-enabled, undoing
	 * grayOutRefreshBtn, and the warning item is shown only when showTrafficInfo is true and is
	 * never hidden here.
	 */
	public void showActionBtns() {
		if (favoriteItem != null) {
			favoriteItem.setVisible(true);
			if (PointHistory.containsFavoritePoint(mPoint)) {
				favoriteItem.setIcon(R.drawable.fav_sel_bar);
			}
		}
		if (refreshItem != null) {
			refreshItem.setEnabled(true);
			refreshItem.setVisible(true);
			refreshItem.setIcon(R.drawable.ic_action_refresh);
		}
		if (refreshWarningItem != null && showTrafficInfo) {
			refreshWarningItem.setVisible(true);
		}
		if (liveListItem != null) {
			liveListItem.setVisible(false);
		}

	}

	/**
	 * liveListItem is left untouched, unlike in showActionBtns.
	 */
	public void hideActionBtns() {
		if (favoriteItem != null) {
            favoriteItem.setVisible(false);
        }
		if (refreshItem != null) {
			refreshItem.setVisible(false);
		}
		if (refreshWarningItem != null) {
			refreshWarningItem.setVisible(false);
		}
	}

	/**
	 * Disables refresh and shows the grey icon until showActionBtns runs again.
	 */
	public void grayOutRefreshBtn() {
		if (refreshItem != null) {
			refreshItem.setEnabled(false);
			refreshItem.setIcon(R.drawable.ic_action_refresh_grey);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items are matched by identity against the captured items. Returning false for every item
		// leaves the selection open to other handlers as well.
		if (item == favoriteItem) {
			mController.toggleFavorite();
		} else if (item == refreshItem) {
			mController.sendRequest(mActivity);
		} else if (item == refreshWarningItem) {
			replaceFragment(TrafficInfoPagerFragment.newInstance(false));
		}

		return false;
	}

	public void stopTimer() {
		if (timerRunning) {
			timerRunning = false;
			handler.removeCallbacks(refreshRunnable);
		}
	}

	public void startTimer() {
		if (!timerRunning) {
			timerRunning = true;
			handler.postDelayed(refreshRunnable, 5000L);
		}
	}

	@SuppressLint("InflateParams")
	void showDepartures(ArrayList<BusDeparture> departureList, int selectedPosition) {

		// The placeholder header is added only while the list has no header views, so repeated
		// empty results do not stack it. The adapter is cleared first because ListView before API
		// 19 accepts header views only while it has no adapter, and the empty ArrayAdapter is then
		// set so the header is displayed.
		if (departureList.size() == 0) {
			if (listView.getHeaderViewsCount() == 0) {
				noDeparturesHeader = LayoutInflater.from(mActivity).inflate(R.layout.row_bus_no_departures, null, false);
				listView.setAdapter(null);
				listView.addHeaderView(noDeparturesHeader, null, false);
				listView.setAdapter(new ArrayAdapter<>(mActivity, R.layout.row_bus_no_departures));
				showActionBtns();
			}
			hideProgressBar();
		} else {
			// The scroll state is captured before the new adapter is set and is restored only if
			// the list already had an adapter; on the first display it is null and setupListView
			// jumps to selectedPosition instead.
			listView.removeHeaderView(noDeparturesHeader);
			adapter = new DeparturesListAdapter(mActivity, R.layout.row_bus_departure, departureList);

			Parcelable listState = listView.onSaveInstanceState();
			setupListView(measureListHeight(), selectedPosition, listAdapterChanged() ? listState : null);
			showActionBtns();
		}
	}

	private boolean listAdapterChanged() {
		return listView.getAdapter() != null;
	}

	/**
	 * Inflates every row fresh and measures it with no size limits, summing the heights; e.g. five
	 * rows of 120 px give 600.
	 */
	private int measureListHeight() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}
		return totalHeight;
	}

	/**
	 * The list is set on the adapter before measuring the screen, so the filler row is appended to
	 * the data of the adapter already shown.
	 */
	private void setupListView(int listHeight, final int selectableRowPosition, Parcelable savedInstanceState) {

		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		int screenHeight = DeviceUtils.getScreenDimens(mActivity).y;

		// A filler row is added only when the rows are shorter than the screen, and the scroll bar
		// is hidden then. For example, a 1920 screen and 600 of rows pass 1920 - 600 + 64 = 1384
		// to convertDpToPixel as the filler height.
		if (screenHeight > listHeight) {

			listView.setVerticalScrollBarEnabled(false);

			// Filler cell so the list can scroll the selected row to the top
			BusDeparture mockedDeparture = new BusDeparture((int) DeviceUtils.convertDpToPixel((screenHeight
					- listHeight) + 64, mActivity));
			adapter.mAllItems.add(mockedDeparture);
			adapter.notifyDataSetChanged();

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (firstVisibleItem >= selectableRowPosition) {
						listView.setSelection(selectableRowPosition);
					}
				}
			});
		}

		// Without saved state the list jumps to the selectable row unless it is -1; with saved
		// state the earlier scroll position is restored instead.
		if (savedInstanceState == null) {
			if (selectableRowPosition != -1) {
				listView.setSelection(selectableRowPosition);
			}
		} else {
			listView.onRestoreInstanceState(savedInstanceState);
		}
		hideProgressBar();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		BusDeparture currentDeparture = adapter.getItem(position);

		// Null items and the filler row do nothing when clicked.
		if (currentDeparture == null || currentDeparture.isMockedListviewCell()) {
			return;
		}

		// Polling stops before the routes screen replaces this one.
		stopTimer();

		openRoutesList(currentDeparture);
	}

	private void openRoutesList(BusDeparture currentDeparture) {
		// The stop id passed on is the string stored in the arguments by the factory.
		replaceFragment(RoutesListFragment.newInstance(getArguments().getString("StopId"),
				currentDeparture));
	}

	@Override
	public void hideProgressBar() {
        // Needs rootView, so it can only run after onCreateView.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

    public void setupActionbar() {
        setTitle(getArguments().getString("StopName"));
        showActionBtns();
    }

    @Override
    protected String toolbarTitle() {
        return (getArguments().getString("StopName"));
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

    public Point getPoint() {
		return mPoint;
	}

	public void setShowTrafficInfo(boolean showTrafficInfo) {
		this.showTrafficInfo = showTrafficInfo;
	}

	/**
	 * Does nothing before onAttach has set mActivity.
	 */
	public void showErrorDialogFragment(SHError error, boolean ableToRetry) {
		if (mActivity != null) {
			mActivity.showErrorDialogFragment(error, ableToRetry);
		}
	}

	public void setFavoriteButtonIcon(boolean isFavorite) {
		// Unlike showActionBtns this does not check for null, so it expects onCreateOptionsMenu to
		// have captured the favorite item.
		favoriteItem.setIcon(isFavorite ? R.drawable.fav_sel_bar : R.drawable.fav_bar);
	}

	public void showToast(int stringResource) {
		ToastUtil.showToast(getContext(), stringResource);
	}

}
