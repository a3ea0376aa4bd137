package se.cytatia.bim;

import se.cytatia.bim.domain.model.Ticket;

public interface OnBimArchiveActivityFragmentListener extends OnBimActivityFragmentListener {

	/**
	 * Opens the active ticket at pos; activateTicket tells that it was just activated.
	 */
	public void onStartTicket(int pos, boolean activateTicket);

	/**
	 * The ticket at pos has no valid template: the templates are refreshed before it is activated.
	 */
	public void onStartTicketNoValidPattern(int pos, Ticket ticket);

	public void onStartConsumedTicket(int pos);
}
