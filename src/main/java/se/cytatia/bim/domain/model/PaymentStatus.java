/*
 * Result of a payment lookup: an int status code meant to match one of the five constants, a title
 * and body text, a Swish flag, and the tickets and templates for the payment. Tickets and
 * templates are appended one at a time, and the getters return the live lists, so a caller's
 * changes to them alter this object.
 */
package se.cytatia.bim.domain.model;

import java.util.ArrayList;

/**
 * The status of a payment along with its tickets and templates.
 * 
 * 
 */
public class PaymentStatus {
    /**
     * Codes stored in status; setStatus accepts any int, so values outside 0 to 4 are not
     * rejected.
     */
    public static final int PENDING = 0;
    public static final int CANCELLED = 1;
    public static final int CONFIRMED = 2;
    public static final int FAILED = 3;
    public static final int EXPIRED = 4;

    private String transactionId;
    private int status;
    private String title;
    private String boody;
    private boolean swish;
    /**
     * Both lists start empty and are never reassigned, so their getters never return null.
     */
    private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
    private ArrayList<TicketPattern> templateList = new ArrayList<TicketPattern>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status_) {
        this.status = status_;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title_) {
        title = title_;
    }

    public String getBoody() {
        return boody;
    }

    public void setBoody(String boody_) {
        boody = boody_;
    }

    public void addTicket(Ticket ticket_) {
        ticketList.add(ticket_);
    }

    public void setIsSwish(boolean isSwish_) {
        swish = isSwish_;
    }

    public boolean isSwish() {
        return swish;
    }

    public ArrayList<Ticket> getTicketList() {
        return ticketList;
    }
    
    public void addTempalte(TicketPattern pattern_){
        templateList.add(pattern_);
    }
    public ArrayList<TicketPattern> getTemplateList() {
        return templateList;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId_) {
        transactionId = transactionId_;
    }
}
