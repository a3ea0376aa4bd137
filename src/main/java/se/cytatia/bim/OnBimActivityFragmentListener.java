package se.cytatia.bim;

import android.support.v7.app.ActionBar;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.CreditCardInfo;

public interface OnBimActivityFragmentListener extends OnFragmentActivityListener {

	public void onMessage(int messageId);

	public ActionBar getBimActionBar();

	/**
	 * The stored cards, as a new list the caller may change.
	 */
	public ArrayList<CreditCardInfo> getPanHash();

	/**
	 * The pan hash of the active stored card, or null when none is active.
	 */
	public String getActiveCardhash();

	public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo);
}
