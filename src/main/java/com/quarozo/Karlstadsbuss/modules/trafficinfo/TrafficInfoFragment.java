/*
 * One tab page that lists traffic notices in an expandable list, or shows an empty message whose
 * body string resource is passed in as an argument. setupView can be called before the view
 * exists; in that case the list is kept in pendingInfos and applied when onCreateView inflates the
 * layout.
 */
package com.quarozo.Karlstadsbuss.modules.trafficinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;

import java.util.ArrayList;

import se.cytatia.resourceutil.TextViewCustomFont;

public class TrafficInfoFragment extends KBCoreSupportFragment {

	private View rootView;
	private boolean showMenuLogo;
	// In case created before info retrieved
	ArrayList<TrafficInfo> pendingInfos;
	
	/**
	 * viewModeResId is stored under "noinfostring" and read back in setupView's empty case.
	 * showMenuLogo is kept both in a field and in the arguments, because the system restores only
	 * the arguments when it recreates a fragment.
	 */
	public static TrafficInfoFragment newInstance(int viewModeResId, boolean showMenuLogo) {
		final TrafficInfoFragment fragment = new TrafficInfoFragment();
		fragment.showMenuLogo = showMenuLogo;
		Bundle data = new Bundle();
		data.putInt("noinfostring", viewModeResId);
		data.putBoolean("showMenuLogo", showMenuLogo);
		fragment.setArguments(data);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		showMenuLogo = getArguments().getBoolean("showMenuLogo");
		rootView = inflater.inflate(R.layout.fragment_trafficinfo, container, false);
		if (pendingInfos != null) {
			setupView(pendingInfos);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected int logoResId() {
		return showMenuLogo ? R.drawable.ic_menu : R.drawable.ic_back;
	}

	@Override
	protected String toolbarTitle() {
		return getString(R.string.action_warning);
	}

	public void setupView(final ArrayList<TrafficInfo> trafficInfos) {
		// Before onCreateView the list is only stored; only the latest list is kept.
		if (rootView == null) {
			pendingInfos = trafficInfos;
			return;
		}

		// The spinner is hidden on every call, including when the list is empty.
		rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

		ExpandableListView expandableList = (ExpandableListView) rootView.findViewById(R.id.expandableListViewTrafficInformation);
		expandableList.setDivider(null);
		
		// With no notices, the empty view gets its text and no adapter is set.
		if (trafficInfos.isEmpty()) {
			View emptyView = rootView.findViewById(android.R.id.empty);	
			TextViewCustomFont title = (TextViewCustomFont)rootView.findViewById(R.id.textViewEmptyTitle);
			TextViewCustomFont body = (TextViewCustomFont)rootView.findViewById(R.id.textViewEmptyBody);
			
			emptyView.setVisibility(View.VISIBLE);
			title.setText(R.string.traffic_info_no_data_title);
			body.setText(getArguments().getInt("noinfostring"));
			expandableList.setEmptyView(emptyView);
		} else {
			final TrafficInformationAdapter adapter = new TrafficInformationAdapter(getActivity(), trafficInfos);
			expandableList.setAdapter(adapter);
			// The adapter also handles group and child taps.
			expandableList.setOnGroupClickListener(adapter);
			expandableList.setOnChildClickListener(adapter);
		}
	}
}
