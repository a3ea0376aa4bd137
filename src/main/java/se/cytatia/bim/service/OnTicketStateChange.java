/*
 * Argument-less callback that implementers receive when ticket state changes.
 */
package se.cytatia.bim.service;

public interface OnTicketStateChange {

	void OnTicketStateChanged();
}
