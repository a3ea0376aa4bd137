/*
 * Hosts the traffic info pager. It inflates the pager layout and, once the activity exists,
 * creates a TrafficInfoController that builds the tabs and fetches data. On detach it clears the
 * handler's listener so the controller gets no further callbacks.
 */
package com.quarozo.Karlstadsbuss.modules.trafficinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;

public class TrafficInfoPagerFragment extends KBCoreSupportFragment {

	private static final String ARG_SHOW_MENU_LOGO = "showMenuLogo";

	private boolean showMenuLogo;
	private KBRelativeLayout layout;
	
	public static TrafficInfoPagerFragment newInstance(boolean showMenuLogo) {
		final TrafficInfoPagerFragment fragment = new TrafficInfoPagerFragment();
		fragment.showMenuLogo = showMenuLogo;
		Bundle args = new Bundle();
		args.putBoolean(ARG_SHOW_MENU_LOGO, showMenuLogo);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (KBRelativeLayout) inflater.inflate(R.layout.fragment_trafficinfo_pager, container, false);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The controller is created here rather than in onCreateView because its constructor uses
		// getActivity. It is not stored in a field; the handler's listener reference keeps it
		// reachable.
		new TrafficInfoController(this, layout, showMenuLogo());
	}

	private boolean showMenuLogo() {
		final Bundle args = getArguments();
		// The value in the arguments wins; the field is used only when there are no arguments or
		// no stored key.
		return args != null ? args.getBoolean(ARG_SHOW_MENU_LOGO, showMenuLogo) : showMenuLogo;
	}

	@Override
	protected int logoResId() {
		return showMenuLogo() ? R.drawable.ic_menu : R.drawable.ic_back;
	}

	@Override
	protected String toolbarTitle() {
		return getString(R.string.action_warning);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((KBCoreActivity)getActivity()).getTrafficInfoHandler().setDataRetrievedListener(null);
	}
}
