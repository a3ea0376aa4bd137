/*
 * Plain holder for server clock data used in clock synchronisation: three long values, each set
 * and read through its own getter and setter, with no checks or conversion between them.
 */
package se.cytatia.bim.domain.model;

/**
 * Information from the server about the time, used for clock synchronisation.
 *
 */
public class ClockSynchResponse {
  long currentDateTimeUTC;
  /**
   * A millisecond value from the server, kept exactly as given; nothing in this class compares it
   * with the other two times.
   */
  long minAcceptableClockSyncRequestTimeMs;
  long currentDateTimeLocal;
  
  public long getCurrentDateTimeLocal() {
    return currentDateTimeLocal;
  }
  public void setCurrentDateTimeLocal(long currentDateTimeLocal_) {
    currentDateTimeLocal = currentDateTimeLocal_;
  }
  public long getCurrentDateTimeUTC() {
    return currentDateTimeUTC;
  }
  public void setCurrentDateTimeUTC(long currentDateTimeUTC_) {
    currentDateTimeUTC = currentDateTimeUTC_;
  }
  public long getMinAcceptableClockSyncRequestTimeMs() {
    return minAcceptableClockSyncRequestTimeMs;
  }
  public void setMinAcceptableClockSyncRequestTimeMs(long minAcceptableClockSyncRequestTimeMs_) {
    minAcceptableClockSyncRequestTimeMs = minAcceptableClockSyncRequestTimeMs_;
  }
  
  
}
