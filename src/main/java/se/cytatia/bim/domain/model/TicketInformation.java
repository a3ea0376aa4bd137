/*
 * Serializable holder for a ticket's from and to area names with their int ids, a zone name and a
 * list of zone strings. Every field is set through its own setter.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Information about the from and to areas and zones of a ticket.
 *
 */
public class TicketInformation implements Serializable {

  private static final long serialVersionUID = 1L;
  private String from;
  private String to;
  private String zone;
  private int fromId;
  private int toId;
  /**
   * Has no default list: it stays null until setTicketZoneList is called, and the getter returns
   * the stored list itself rather than a copy.
   */
  private ArrayList<String> ticketZoneList;

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public String getZone() {
    return zone;
  }

  public void setZone(String zone) {
    this.zone = zone;
  }

  public ArrayList<String> getTicketZoneList() {
    return ticketZoneList;
  }

  public void setTicketZoneList(ArrayList<String> ticketZoneList) {
    this.ticketZoneList = ticketZoneList;
  }

  public int getFromId() {
    return fromId;
  }

  public void setFromId(int fromId) {
    this.fromId = fromId;
  }

  public int getToId() {
    return toId;
  }

  public void setToId(int toId) {
    this.toId = toId;
  }

}
