package se.cytatia.bim.db;

/**
 * Told by DatabaseAdapter, on the writing thread, whenever the stored tickets change.
 */
public interface TicketsChangedListener {

	void onTicketsChanged();
}
