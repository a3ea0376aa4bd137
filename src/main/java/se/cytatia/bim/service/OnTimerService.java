package se.cytatia.bim.service;

public interface OnTimerService {

	/**
	 * Called by TimeTicker once a second with the current time in milliseconds.
	 */
	void onSecondTick(long currentTimeMillis);
}
