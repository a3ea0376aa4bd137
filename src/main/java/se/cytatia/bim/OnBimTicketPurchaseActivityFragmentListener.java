/*
 * Declares the callbacks a ticket purchase screen offers its fragments: purchases blocked by
 * outdated prices, an unregistered user or an outdated user agreement, and a delayed progress bar
 * toggle.
 */
package se.cytatia.bim;

import se.cytatia.bim.domain.model.PreparePayment;

public interface OnBimTicketPurchaseActivityFragmentListener extends OnBimActivityFragmentListener
{
	public void onPurchaseWithOutdatedPrices(final PreparePayment preparePayment);

	public void onPurchaseWithUnregisteredUser(final PreparePayment preparePayment);
	
	public void onPurchaseWithOutdatedUserAgreement(final PreparePayment preparePayment);
	
	public void enableProgressBarWithDelay(boolean doEnableProgressbar);
	
	
}
