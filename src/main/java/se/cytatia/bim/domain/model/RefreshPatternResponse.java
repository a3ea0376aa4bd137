package se.cytatia.bim.domain.model;

import java.util.ArrayList;

/**
 * The response of a pattern refresh.
 * 
 * 
 */
public class RefreshPatternResponse {
  /**
   * Public fields with no defaults; templateList is null until assigned.
   */
  public ArrayList<TicketPattern> templateList;
  public String ticketId;
}
