/*
 * Callback pair that receives a TicketType on a decrease or an increase.
 */
package se.cytatia.bim.fragment;

import se.cytatia.bim.domain.model.TicketType;

public interface OnTicketPurchaseListener {
	void onDecrease(TicketType ticketType);

	void onIncrease(TicketType ticketType);
}
