package se.cytatia.bim.domain.model;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Contains all the information about tickets in the app.
 *
 */
public class Ticket implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Both constants must be true for the debug logging in this class to run.
   */
  private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

  private long dbTicketId;
  private String from;
  private String to;
  private String ticketId;
  private String ticketGUID;
  private long ticketCreateDateTime;
  private long activationValidTime;
  private String price;
  private String type;

  private long oldFormatActivationTimeStamp;
  private long oldFormatActivationEndTimeStamp;
  private long minimumValidityDuration;
  private String fromBigZone;
  private String toBigZone;
  private boolean isFerry;

  /**
   * Matched ignoring case against the type name in setTypeIconId, to pick a black icon id when
   * none is given.
   */
  private final String typeDuoFamily = "Duo/Familj";
  private final String typeSchoolYouth = "Skolungdom";
  private final String typeCombined = "Ung/Stu/Sen";
  private final String typeAdult = "Vuxen";

  /**
   * -1 means no icon id. It stays -1 when setTypeIconId gets 0 and the type name matches none of
   * the known names.
   */
  private int typeIconId = -1;


  private final ArrayList<String> zoneList = new ArrayList<String>();
  /**
   * Cleared by setOldTimeFormatInfo. When false, the remaining time is read from
   * oldFormatActivationEndTimeStamp instead of the activation fields.
   */
  private boolean usesUtcTimeStamps = true;
  /**
   * Minutes from midnight in the server time zone. A negative value means unset, so the minimum
   * validity duration alone sets the end.
   */
  private int explicitValidityEndTime = -1;
  private TicketStatus status = TicketStatus.INACTIVE;

  /**
   * 0 means not activated. build only derives activationValidTime when this is above 0.
   */
  private long activationTimeStampUtc = 0L;

  /**
   * Private, so tickets are only made through Builder.
   */
  private Ticket() {
  }

  public enum TicketStatus {
    /**
     * Ordinals are the ints read by setStatus and getStatus(int): ACTIVE 0, INACTIVE 1, CONSUMED
     * 2. Reordering the constants changes what stored values mean.
     */
    ACTIVE, INACTIVE, CONSUMED;
  }

  /**
   * Builder class for creation of a ticket object.
   *
   */
  public static class Builder {
    /**
     * Set to null by build, so one builder makes one ticket. Setter calls after build throw
     * NullPointerException, and a second build returns null.
     */
    private Ticket ticket;

    /**
     * Default constructor.
     */
    public Builder() {
      ticket = new Ticket();
    }

    public Builder addZone(String zone) {
      ticket.addZone(zone);
      return this;
    }

    public Builder setDbTicketId(int ticketID) {
      ticket.setDbTicketId(ticketID);
      return this;
    }

    /**
     * Sets the activation time stamp in UTC.
     *
     * @param activationTimeStampUtc
     * @return
     */
    public Builder setActivationTimeStampUtc(long activationTimeStampUtc) {
      ticket.setActivationTimeStampUtc(activationTimeStampUtc);
      return this;
    }

    public Builder setExplicitValidityEndTime(int explicitValidityEndTime) {
      ticket.setExplicitValidityEndTime(explicitValidityEndTime);
      return this;
    }

    public Builder setFrom(String from) {
      ticket.setFrom(from);
      return this;
    }

    public Builder setMinimumValidityDuration(long minimumValidityDuration) {
      ticket.setMinimumValidityDuration(minimumValidityDuration);
      return this;
    }

    public Builder setOldTimeFormatInfo(long oldActivationTimeStamp, long oldActivationEndTimeStamp) {
      ticket.setOldTimeFormatInfo(oldActivationTimeStamp, oldActivationEndTimeStamp);
      return this;
    }

    public Builder setPrice(String price) {
      ticket.setPrice(price);
      return this;
    }

    public Builder setStatus(int ticketStatusInt) {
      ticket.setStatus(ticketStatusInt);
      return this;
    }

    /**
     * Assumes ticketCreateTime is UTC.
     *
     * @param ticketCreateTime
     * @return
     */
    public Builder setTicketCreateTime(long ticketCreateTime) {
      ticket.setTicketCreateDateTime(ticketCreateTime);
      return this;
    }

    public Builder setTicketUUID(String id) {
      ticket.setTicketGUID(id);
      return this;
    }

    public Builder setTicketId(String ticketId) {
      ticket.setTicketId(ticketId);
      return this;
    }

    public Builder setTo(String to) {
      ticket.setTo(to);
      return this;
    }

    /**
     * Call after setTypeName: with id 0 the icon is derived from the type name already set.
     */
    public Builder setTypeIconId(int typeIconId) {
      ticket.setTypeIconId(typeIconId);
      return this;
    }

    public Builder setTypeName(String type) {
      ticket.setType(type);
      return this;
    }

    public Builder setUsesUtcTimeStamps(boolean usesUtcTimeStamps) {
      ticket.setUsesUtcTimeStamps(usesUtcTimeStamps);
      return this;
    }

    /**
     * Builds the ticket object.
     *
     * @return
     */
    public Ticket build() {
      if (ticket == null) {
        return null;
      } else {
        // Derived here rather than in a setter, so it uses the validity settings whatever order
        // they were given in.
        if (ticket.activationTimeStampUtc > 0) {
          // get full activation time for the calculated time set in each ticket object
          ValidTime calculatedActivationTime = ticket.getCalculatedActivationTime(ticket.activationTimeStampUtc);
          // Stored as a length, so getActivationEndTimeStampUtc gives activation time plus this.
          ticket.activationValidTime = (calculatedActivationTime.getEnd() - calculatedActivationTime.getStart());
        }
        final Ticket returnedTicket = ticket;
        ticket = null;
        return returnedTicket;
      }
    }

	public Builder setFromBigZone(String fromBigZone) {
	    ticket.setFromBigZone(fromBigZone);
	    return this;
	}
	    
	public Builder setToBigZone(String toBigZone) {
	    ticket.setToBigZone(toBigZone);
	    return this;
	}
  
	public Builder setIsFerry(boolean isFerry) {
	    ticket.setIsFerry(isFerry);
	    return this;
	}
    
  }

  /**
   * Activates the ticket now and stores the activation time in the db.
   *
   * @param databaseAdapter
   * @param context
   */
  public void activateTicket(DatabaseAdapter databaseAdapter, Context context) {
    // elapsedRealtime is unaffected by changes to the device wall clock. It is the input to the
    // server-time deduction.
    activationTimeStampUtc = TimeKeeper.getInstance(context).deduceServerUTCTime(SystemClock.elapsedRealtime());
    // Length from activation to the calculated end, so getActivationEndTimeStampUtc returns that
    // end.
    activationValidTime = getCalculatedActivationTime(activationTimeStampUtc).getEnd() - activationTimeStampUtc;

    // The fields above are set before the write, so this object matches the stored activation
    // time.
    databaseAdapter.uppdateTicketStatusWithStartEndValidTime(get_Id(), TicketStatus.ACTIVE, activationTimeStampUtc);

    if (debugLogging) {
      Log.d("Ticket", "activationTimeStamp: " + DateTimeUtil.getDateTimeInUtc(activationTimeStampUtc) + " server local now: "
        + DateTimeUtil.getUnspecifiedTimeZoneDateTime(TimeKeeper.getInstance(context).getCurrentServerLocalTime()));
      Log.d("Ticket", "activationEndTimeStamp: " + getActivationEndTimeStampUtc());
    }
  }

  /**
   * Calculates the ticket activation time based on the activation date of the ticket along with
   * the explicit validity end time (minutes from midnight) if set, otherwise the minimum validity duration in minutes.
   * If the explicit end time is closer than the minimum validity duration, the end is moved to the next day.
   *
   * @param activationTimeUtc
   *
   * @return The resulting activation time.
   */
  public ValidTime getCalculatedActivationTime(long activationTimeUtc) {
    long activationEnd = 0L;
    // Example: activation at 23:00, explicit end 270 (04:30), minimum 60. Today's 04:30 is 1110
    // minutes back, below 60, so the end moves to 04:30 the next day.
    if (explicitValidityEndTime >= 0) {
      Calendar endActivationCal = Calendar.getInstance(TimeKeeper.getServerTimeZone());
      endActivationCal.setTimeInMillis(activationTimeUtc);
      // Set the time to zero and add the minutes of the explicit end time.
      endActivationCal.set(Calendar.HOUR_OF_DAY, 0);
      endActivationCal.set(Calendar.MINUTE, 0);
      endActivationCal.set(Calendar.SECOND, 0);
      int endTimeMinutes = explicitValidityEndTime;
      // Calendar is lenient by default, so minutes over 59 spill into hours: 270 becomes 04:30.
      endActivationCal.set(Calendar.MINUTE, endTimeMinutes);
      // Minutes from activation to that end. The value is negative when that time of day has
      // already passed.
      float minTime = (endActivationCal.getTimeInMillis() - activationTimeUtc) / (1000f * 60);
      if ((minTime) < minimumValidityDuration) {
        // Leniency also carries 31 December over into the next year.
        endActivationCal.set(Calendar.DAY_OF_YEAR, endActivationCal.get(Calendar.DAY_OF_YEAR) + 1);
      }
      activationEnd = endActivationCal.getTimeInMillis();
    } else {
      // Example: a minimum of 90 minutes adds 5,400,000 ms.
      activationEnd = activationTimeUtc + (minimumValidityDuration * 60l * 1000l);
    }

    return new ValidTime(activationTimeUtc, activationEnd);
  }

  /**
   * Sets ticket consumed in the db / correct place based on database rules.
   *
   * @param context
   */
  public void ticketConsumed(Context context) {
    if (debugLogging) {
      Log.d("Ticket", "ticketConsumed:");
    }
    // Only the stored status changes; this object's status field keeps its value.
    TicketHandler.getInstance(context).uppdateTicketStatus(get_Id(), TicketStatus.CONSUMED);
  }

  /**
   * Returns the time remaining of the ticket activation period given the argument nowTimeUtc.
   *
   * @param nowTimeUtc
   *          what time it is now
   * @return
   */
  public long getRemainingActivationTime(long nowTimeUtc) {
    long nextPossibleAccessToBus;
    // For a ticket never activated, the end is 0, so the result is negative. It also turns
    // negative once the end has passed.
    if (usesUtcTimeStamps) {
      nextPossibleAccessToBus = getActivationEndTimeStampUtc() - nowTimeUtc;
    } else {
      nextPossibleAccessToBus = oldFormatActivationEndTimeStamp - nowTimeUtc;
    }
    return nextPossibleAccessToBus;
  }

  /**
   * Get the from area.
   *
   * @return
   */
  public String getFrom() {
    return from;
  }

  /**
   * Set the from area.
   *
   * @param from_
   */
  private void setFrom(String from_) {
    from = from_;
  }

  /**
   * Get the to area.
   *
   * @return
   */
  public String getTo() {
    return to;
  }

  /**
   * Set the to area.
   *
   * @param to_
   */
  private void setTo(String to_) {
    to = to_;
  }

  /**
   * Get the ticket id.
   *
   * @return
   */
  public String getTicketId() {
    return ticketId;
  }

  /**
   * Set the ticket id.
   *
   * @param ticketId_
   */
  private void setTicketId(String ticketId_) {
    ticketId = ticketId_;
  }

  /**
   * Get the ticket UUID.
   *
   * @return
   */
  public String getTicketGUID() {
    return ticketGUID;
  }

  /**
   * Set the ticket UUID.
   *
   * @param ticketGUID_
   */
  private void setTicketGUID(String ticketGUID_) {
    ticketGUID = ticketGUID_;
  }

  /**
   * Gets the time when the ticket was activated. Time is in UTC.
   *
   * @return
   */
  public long getActivationTimeStampUtc() {
    return activationTimeStampUtc;
  }

  /**
   * Sets the time when the ticket was activated in UTC.
   *
   * @param activationTimeStampUtc_
   */
  private void setActivationTimeStampUtc(long activationTimeStampUtc_) {
    activationTimeStampUtc = activationTimeStampUtc_;
  }

  /**
   * Get the ticket status.
   *
   * @return
   */
  public TicketStatus getStatus() {
    return status;
  }

  /**
   * Set the ticket status.
   *
   * @param ticketStatusInt
   */
  private void setStatus(int ticketStatusInt) {

    // No break, and an unknown int leaves the current status (INACTIVE by default) unchanged.
    for (TicketStatus tempStatus : TicketStatus.values()) {
      if (ticketStatusInt == tempStatus.ordinal()) {
        status = tempStatus;
      }
    }
  }

  /**
   * Get ticket status based on parameter.
   *
   * @param ticketStatusInt
   * @return
   */
  public static TicketStatus getStatus(int ticketStatusInt) {
    // Unknown ints fall back to INACTIVE.
    TicketStatus tempStatus = TicketStatus.INACTIVE;
    for (TicketStatus status1 : TicketStatus.values()) {
      if (ticketStatusInt == status1.ordinal()) {
        tempStatus = status1;
        break;
      }
    }
    return tempStatus;
  }

  /**
   * If the id is 0 and a type name is set, the icon id is derived from the type name.
   */
  private void setTypeIconId(int typeIconId_) {
    // Relies on type already being set. A 0 with no matching name leaves typeIconId unchanged.
    if (typeIconId_ == 0 && !TextUtils.isEmpty(type)) {
      if (type.equalsIgnoreCase(typeAdult)) {
        typeIconId = TicketType.ICON_ID_ADULT_BLACK;
      } else if (type.equalsIgnoreCase(typeCombined)) {
        typeIconId = TicketType.ICON_ID_COMBINED_TYPE_BLACK;
      } else if (type.equalsIgnoreCase(typeSchoolYouth)) {
        typeIconId = TicketType.ICON_ID_SCHOOL_YOUTH_BLACK;
      } else if (type.equalsIgnoreCase(typeDuoFamily)) {
        typeIconId = TicketType.ICON_ID_DUO_FAMILY_BLACK;
      }
    } else {
      typeIconId = typeIconId_;
    }
  }

  /**
   * Get the type Id.
   *
   * @return
   */
  public int getTypeIconId() {
    return typeIconId;
  }

  /**
   * Get the price.
   *
   * @return
   */
  public String getPrice() {
    return price;
  }

  /**
   * Set the price.
   *
   * @param price_
   */
  private void setPrice(String price_) {
    price = price_;
  }

  /**
   * Get the type.
   *
   * @return
   */
  public String getType() {
    return type;
  }

  /** @return index in db. */
  public long get_Id() {
    return dbTicketId;
  }

  /**
   * Sets the index in db.
   *
   * @param id
   */
  private void setDbTicketId(int id) {
    // The int id is widened to the long field.
    dbTicketId = id;
  }

  /**
   * Get the length of the activation period.
   *
   * @return
   */
  public long getActivationValidTime() {
    return activationValidTime;
  }

  /**
   * Returns the time stamp in UTC when the ticket expires counted from when the ticket was activated.
   *
   * @return
   */
  public long getActivationEndTimeStampUtc() {
    // Before activation and with no build-time derivation, both parts are 0, so this returns 0.
    return getActivationTimeStampUtc() + getActivationValidTime();
  }

  /**
   * Set extra info used by old timeframe.
   *
   * @param ticketExistingTimeStampUtc
   * @param ticketEndTimeStampUtc
   */
  private void setOldTimeFormatInfo(long ticketExistingTimeStampUtc, long ticketEndTimeStampUtc) {
    // Also switches the ticket to the old format. Whichever of this and setUsesUtcTimeStamps runs
    // last decides the format.
    usesUtcTimeStamps = false;
    oldFormatActivationTimeStamp = ticketExistingTimeStampUtc;
    oldFormatActivationEndTimeStamp = ticketEndTimeStampUtc;
  }

  public boolean isOldTimeFormat() {
    return !usesUtcTimeStamps;
  }

  public long getOldFormatActivationTimeStamp() {
    return oldFormatActivationTimeStamp;
  }

  public long getOldFormatActivationEndTimeStamp() {
    return oldFormatActivationEndTimeStamp;
  }

  /** Assign whether the ticket uses the new time format. */
  private void setUsesUtcTimeStamps(boolean usesUtcTimeStamps_) {
    usesUtcTimeStamps = usesUtcTimeStamps_;
  }

  /**
   * Get the ticket create time.
   *
   * @return
   */
  public long getTicketCreateDateTime() {
    return ticketCreateDateTime;
  }

  /**
   * Set the ticket create time.
   *
   * @param ticketCreateDateTime
   */
  private void setTicketCreateDateTime(long ticketCreateDateTime) {
    this.ticketCreateDateTime = ticketCreateDateTime;
  }

  private void addZone(String zone) {
    zoneList.add(zone);
  }

  public ArrayList<String> getZoneList() {
    // Returns the live list; changes by callers affect this ticket.
    return zoneList;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof Ticket) {
      String compareUUID = ((Ticket) object).getTicketGUID();
      // Equality is by GUID. Two tickets whose GUIDs are both null or empty also count as equal.
      if (ticketGUID != null && ticketGUID.equals(compareUUID)) {
        return true;
      }
      return TextUtils.isEmpty(compareUUID) && TextUtils.isEmpty(ticketGUID);
    }
    // Objects that are not tickets, including null, are never equal here.
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    // Consistent with equals: null and empty GUIDs share one hash.
    return TextUtils.isEmpty(ticketGUID) ? 0 : ticketGUID.hashCode();
  }

  private void setType(String type_) {
    type = type_;
  }

  public boolean needsPatternRefresh(long ticketActivationTimeUtc, long patternEndTimeUtc) {
    final ValidTime activationTimePeriod = getCalculatedActivationTime(ticketActivationTimeUtc);
    // True when the calculated end lies after the pattern's end.
    return (activationTimePeriod.getEnd() > patternEndTimeUtc);
  }

  private void setExplicitValidityEndTime(int explicitValidityEndTime) {
    this.explicitValidityEndTime = explicitValidityEndTime;
  }

  private void setMinimumValidityDuration(long minimumValidityDuration) {
    this.minimumValidityDuration = minimumValidityDuration;
  }

  public long getMinimumValidityDuration() {
    return minimumValidityDuration;
  }

  public int getExplicitValidityEndTime() {
    return explicitValidityEndTime;
  }
  

  /**
   * Is the ticket a time period or number of days (day ticket).
   *
   * @return
   */
  public boolean isPeriod() {
    // Integer division: 119 gives 1 and false, while 120 gives 2 and true.
    long minutes = getMinimumValidityDuration() / 60l;
    return minutes > 1;
  }

public void setFromBigZone(String fromBigZone){
	this.fromBigZone = fromBigZone;
}

public void setToBigZone(String toBigZone){
	this.toBigZone = toBigZone;
}

public void setIsFerry(boolean isFerry){
	this.isFerry = isFerry;
}

public String getFromBigZone(){
	return fromBigZone;
}

public String getToBigZone(){
	return toBigZone;
}

public boolean getIsFerry(){
	return isFerry;
}

}
