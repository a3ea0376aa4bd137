package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * TicketType class to describe a type of ticket.
 *
 */
public class TicketType implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final int ICON_ID_ADULT = 1;

  public static final int ICON_ID_DUO_FAMILY = 3;

  public static final int ICON_ID_SCHOOL_YOUTH = 5;

  public static final int ICON_ID_COMBINED_TYPE = 6;

  /**
   * Black icon ids are the plain ids plus 10, giving 11, 13, 15 and 16. Ticket maps type names to
   * these.
   */
  public static final int ICON_ID_ADULT_BLACK = ICON_ID_ADULT + 10;

  public static final int ICON_ID_DUO_FAMILY_BLACK = ICON_ID_DUO_FAMILY + 10;

  public static final int ICON_ID_SCHOOL_YOUTH_BLACK = ICON_ID_SCHOOL_YOUTH + 10;

  public static final int ICON_ID_COMBINED_TYPE_BLACK = ICON_ID_COMBINED_TYPE + 10;

  private String name;

  private double price;

  private double vat;

  private int id;

  private int numberOfTickets;

  private int iconId;

  private String shortDescription;

  private double discountAmount;

  private int nbrOfDiscountedTickets;
  
  private ArrayList<Period> periods;

  /**
   * Default constructor.
   */
  public TicketType() {

  }

  /**
   * Constructor for TicketType update.
   *
   * @param name_
   * @param price_
   * @param vat_
   */
  public TicketType(String name_, double price_, double vat_) {
    name = name_;
    price = price_;
    vat = vat_;
    // Starts with no reserved tickets.
    numberOfTickets = 0;
    discountAmount = 0;
  }

  /**
   * Get ticket name.
   *
   * @return
   */
  public String getName() {
    return name;
  }

  /**
   * Set ticket name.
   *
   * @param name_
   */
  public void setName(String name_) {
    name = name_;
  }

  /**
   * Get ticket price.
   *
   * @return
   */
  public double getPrice() {
    return price;
  }

  /**
   * Set ticket price.
   *
   * @param price_
   */
  public void setPrice(double price_) {
    price = price_;
  }

  /**
   * Get ticket Vat.
   *
   * @return
   */
  public double getVat() {
    return vat;
  }

  /**
   * Set ticket Vat.
   *
   * @param vat_
   */
  public void setVat(double vat_) {
    vat = vat_;
  }

  /**
   * Increments the number of tickets.
   */
  public void reservTicketForPurchase() {
    // Has no upper limit.
    numberOfTickets += 1;
  }

  /**
   * Removes one ticket reservation.
   */
  public void removeReservedTicket() {
    // Never goes below 0, so removing from a zero count leaves it at 0.
    numberOfTickets -= 1;
    if (numberOfTickets < 0) {
      numberOfTickets = 0;
    }
  }

  /**
   * Removes all ticket reservations.
   */
  public void clearTickets() {
    numberOfTickets = 0;
    // Discounts are reset with the count; otherwise getTotalPrice would be negative with zero
    // tickets.
    setNbrOfDiscountedTickets(0);
  }

  /**
   * Get the number of reserved tickets.
   *
   * @return
   */
  public int getNumberOfTickets() {
    return numberOfTickets;
  }

  /**
   * Get total price.
   *
   * @return
   */
  public double getTotalPrice() {
    // Discounted tickets are left out: 3 tickets, 1 discounted, at price 26 give 52.
    return (numberOfTickets - nbrOfDiscountedTickets) * price;
  }

  /**
   * Get the id.
   *
   * @return
   */
  public int getId() {
    return id;
  }

  /**
   * Set the id value.
   *
   * @param id_
   */
  public void setId(int id_) {
    id = id_;
  }

  /**
   * Returns the id for the icon for this ticket.
   *
   * @return
   */
  public int getIconId() {
    return iconId;
  }

  /**
   * Sets icon to use.
   *
   * @param iconId_
   */
  public void setIconId(int iconId_) {
    iconId = iconId_;
  }

  /**
   * This is the description that should be shown in the productlist.
   *
   * @param shortDescription_
   */
  public void setShortDescription(String shortDescription_) {
    shortDescription = shortDescription_;
  }

  /**
   * Gets the description that should be shown in the productlist.
   *
   * @return
   */
  public String getShortDescription() {
    return shortDescription;
  }

  /**
   * Set number of discount tickets.
   *
   * @param nbrOfDiscountedTickets_
   */
  public void setNbrOfDiscountedTickets(int nbrOfDiscountedTickets_) {
    nbrOfDiscountedTickets = nbrOfDiscountedTickets_;
  }

  public int getNbrOfDiscountedTickets() {
    return nbrOfDiscountedTickets;
  }

  /**
   * Get the discounted price.
   *
   * @return
   */
  public double getDiscountedPrice() {
    // Covers only the discounted tickets: 1 discounted at price 26 gives 26.
    return nbrOfDiscountedTickets * price;
  }

    public void setPeriods(ArrayList<Period> periods_) {
        // Stored as the same reference; null until set.
        periods = periods_;
    }
    
    public ArrayList<Period> getPeriods() {
        return periods;
    }
}
