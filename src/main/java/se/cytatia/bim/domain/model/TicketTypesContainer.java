/*
 * Holds the ticket types offered for purchase, plus one TicketInformation, two agreement version
 * numbers, customer text and campaign settings, all set and read through plain accessors. Its only
 * behaviour beyond the accessors is clearChosenTickets, which walks every ticket type in the list
 * and asks each one to clear its own tickets. The class is Serializable, so every field value,
 * including the list and its elements, must also be serializable for serialization to succeed.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Contains available TicketTypes. Also contains a TicketInformation.
 */
public class TicketTypesContainer implements Serializable {

    private static final long serialVersionUID = 1L;
    private TicketInformation ticketInfo;
    private int purchaseAgreementVersion;
    private int userAgreementVersion;
    private String customerInformation;
    private boolean returnTicketEnabled;
    private boolean campaignActive;
    private String campaignText;
    private int nbrOfCampaignTicketsToBuy;
    private int nbrOfCampaignTicketsToGet;

    /**
     * Returns the list itself, not a copy, so a caller's changes show up in this container.
     */
    public ArrayList<TicketType> getTicketTypeList() {
        return ticketTypeList;
    }

    /**
     * Replaces the list reference, and clearChosenTickets then iterates the new list; passing null
     * would make that loop throw a NullPointerException.
     */
    public void setTicketTypeList(ArrayList<TicketType> ticketTypeList) {
        this.ticketTypeList = ticketTypeList;
    }

    /**
     * Starts as an empty list, so clearChosenTickets does nothing until ticket types are added or
     * a new list is set.
     */
    private ArrayList<TicketType> ticketTypeList = new ArrayList<TicketType>();

    public TicketInformation getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(TicketInformation info) {
        this.ticketInfo = info;
    }

    public void setPurchaseAgreementVersion(int i) {
        this.purchaseAgreementVersion = i;
    }

    public void setUserAgreementVersion(int i) {
        this.userAgreementVersion = i;
    }

    public void setCustomerInformation(String newCustInfo) {
        this.customerInformation = newCustInfo;
    }

    public String getCustomerInformation() {
        return customerInformation;
    }

    public void setReturnTicketEnabled(boolean hasValue) {
        this.returnTicketEnabled = hasValue;
    }

    public void setNbrOfCampaignTicketsToBuy(int number) {
        this.nbrOfCampaignTicketsToBuy = number;
    }

    public void setNbrOfCampaignTicketsToGet(int number) {
        this.nbrOfCampaignTicketsToGet = number;
    }

    public void setCampaignText(String text) {
        this.campaignText = text;
    }

    public void setCampaignActive(boolean isActive) {
        this.campaignActive = isActive;
    }

    public boolean campaignIsActive() {
        return campaignActive;
    }

    public int getNbrOfCampaignTicketsToBuy() {
        return nbrOfCampaignTicketsToBuy;
    }

    public int getNbrOfCampaignTicketsToGet() {
        return nbrOfCampaignTicketsToGet;
    }

    public void clearChosenTickets() {
        for (TicketType type : ticketTypeList)
            type.clearTickets();
    }

    public String getCampaignText() {
        return campaignText;
    }
}
