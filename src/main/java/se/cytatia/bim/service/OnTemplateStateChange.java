package se.cytatia.bim.service;

import se.cytatia.bim.domain.model.TicketPattern;

public interface OnTemplateStateChange {

	/**
	 * @param pattern the template to show now, or null when there is none.
	 */
	void OnTemplateStateChanged(TicketPattern pattern);
}
