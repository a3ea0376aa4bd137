/*
 * Shows a fixed four-row contact list and turns a tapped row into an outgoing intent: the dialer
 * for the two phone rows, an email chooser for the feedback row, and a page view for the
 * social-network row. The view is inflated in onCreateView and filled in onActivityCreated, which
 * also caches the host activity and the localized row titles. onItemClick later identifies the
 * tapped row by comparing its title with those cached strings, so the titles must be loaded before
 * any click arrives.
 */
package com.quarozo.Karlstadsbuss.modules.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;

import java.util.ArrayList;

import se.cytatia.bim.util.ToastUtil;

public class ContactListFragment extends KBCoreSupportFragment implements AdapterView.OnItemClickListener {

	/**
	 * Kept from onCreateView so that setupList can find the list later, once the activity exists.
	 */
	private View view;
	private MainActivity mainActivity;
	private String trafficControlTitle;
	private String facebookTitle;
	private String customerSupportTitle;
	private String userFeedbackTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_contacts, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast assumes this fragment is hosted by MainActivity; any other host throws
		// ClassCastException here.
		mainActivity = (MainActivity) getActivity();
		setupList();
	}

	private void setupList() {
		final ListView list = (ListView) view.findViewById(android.R.id.list);
		// Titles are cached in fields because onItemClick matches rows by them; if two titles were
		// equal, both rows would go to the first branch that matches.
		trafficControlTitle = getString(R.string.contact_trafic_control_title);
		facebookTitle = getString(R.string.contact_facebook_title);
		customerSupportTitle = getString(R.string.contact_customer_support_title);
		userFeedbackTitle = getString(R.string.contact_user_feedback_title);

		final ContactsListAdapter listAdapter = new ContactsListAdapter(mainActivity, R.layout.row_prefs, buildContactList());
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
	}

	private ArrayList<ContactInfo> buildContactList() {
		// The order matters because the adapter puts section headers above positions 0 and 3, so
		// the first three rows form the contact section and the feedback row at index 3 starts the
		// second one.
		ArrayList<ContactInfo> objects = new ArrayList<ContactInfo>();
		objects.add(new ContactInfo(customerSupportTitle, getString(R.string.contact_customer_support_phone)));
		objects.add(new ContactInfo(trafficControlTitle, getString(R.string.contact_trafic_control_phone)));
		objects.add(new ContactInfo(facebookTitle, getString(R.string.contact_facebook)));
		objects.add(new ContactInfo(userFeedbackTitle, getString(R.string.contact_user_feedback_summary)));
		return objects;
	}

	// Opens the page in the Facebook app when installed, otherwise in the browser.
	private Intent facebookIntent() {
		try {
			// The returned info is unused; the branch depends only on whether this lookup throws,
			// as it does when the package is not installed.
			getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://touch.facebook.com/examplebuscompany"));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {
		// The adapter's getItem returns ContactInfo, so this cast holds for every row.
		ContactInfo contactInfo = (ContactInfo) parent.getItemAtPosition(position);
		String contactTitle = contactInfo.title;
		// Each branch compares the localized title with equals, so a row whose title matches none
		// of the cached strings does nothing.
		if (contactTitle.equals(customerSupportTitle) || contactTitle.equals(trafficControlTitle)) {
			dialContact(contactInfo);
		} else if (contactTitle.equals(userFeedbackTitle)) {
			String emailAddress = getString(R.string.contact_user_feedback_email);
			sendFeedbackEmail(emailAddress);
		} else if (contactTitle.equals(facebookTitle)) {
			Intent facebook = facebookIntent();
			mainActivity.startActivity(facebook);
			mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void dialContact(ContactInfo contact) {
		// The row's detail holds the phone number; trim removes surrounding spaces before it
		// becomes a tel: URI, and ACTION_DIAL only opens the dialer with the number filled in,
		// without placing the call.
		String url = "tel:" + contact.getDetail().trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(url));
		mainActivity.startActivity(intent);
		mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void sendFeedbackEmail(String emailAddress) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// An ActivityNotFoundException from this start becomes a short toast instead of a
			// crash.
			startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_user_feedback_email_choose_client)));
		} catch (ActivityNotFoundException ex) {
			ToastUtil.showToast(getContext(), R.string.contact_user_feedback_email_no_client);
		}
	}

	/**
	 * Holds a row's title and the text shown under it, which dialContact also reads as the phone
	 * number.
	 */
	public class ContactInfo {

		private String title;
		private String detail;

		public ContactInfo(String title, String detail) {
			this.title = title;
			this.detail = detail;
		}

		public String getTitle() {
			return this.title;
		}

		public String getDetail() {
			return this.detail;
		}

	}

	/**
	 * Overrides from the base fragment that return this screen's title string and its menu icon
	 * resource.
	 */
	@Override
	protected String toolbarTitle() {
		return getString(R.string.drawer_contact);
	}

	@Override
	protected int logoResId() {
		return R.drawable.ic_menu;
	}
}
