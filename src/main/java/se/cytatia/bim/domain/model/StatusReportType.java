/*
 * Status report for one ticket: the ticket id and UUID, an int report type meant to match
 * TICKET_ACTIVATED or TICKET_VALID_TIME_PASSED, and a server local time as a long. It is built
 * whole by the four-argument constructor, or empty and then filled through setters.
 */
package se.cytatia.bim.domain.model;

/**
 * Status report objects used for sending to the backend to report changes like TicketStatus-Activated
 */
public class StatusReportType {
	
    public static final int TICKET_ACTIVATED = 0;
    public static final int TICKET_VALID_TIME_PASSED = 1;
    
    private String ticketId;
    private int statusType;
    private long serverLocalTime;
    
    private String ticketUuid;
    
    public StatusReportType() {
    }
    /**
     * Arguments come as id, UUID, type, time; swapping the two strings still compiles.
     */
    public StatusReportType(String ticketId_, String ticketUuid_, int statusType_, long serverLocalTime_) {
    	ticketId=ticketId_;
    	ticketUuid=ticketUuid_;
    	statusType=statusType_;
    	serverLocalTime=serverLocalTime_;
    }
	public String getTicketId() {
		return ticketId;
	}
	public void setTicketId(String ticketId_) {
		this.ticketId = ticketId_;
	}
	public String getTicketUuid() {
		return ticketUuid;
	}
	public void setTicketUuid(String TicketUuid_) {
		this.ticketUuid = TicketUuid_;
	}
	public int getStatusType() {
		return statusType;
	}
	public void setStatusType(int statusType_) {
		this.statusType = statusType_;
	}
	public long getServerLocalTime() {
		return serverLocalTime;
	}
	public void setServerLocalTime(long serverLocalTime_) {
		this.serverLocalTime = serverLocalTime_;
	}
    
}
