package se.cytatia.bim.ticket;

/**
 * Callbacks of TicketValidTimerView's countdown.
 */
public interface OnBimTimer {

  /** The ticket's valid time has run out. */
  void onElapsedTime();

  /** The time the template animates after expiry has run out. */
  void onElapsedAnimationTime();
}
