package se.cytatia.bim.domain.model;

/**
 * Contains information whether it is ok or not to activate a ticket. If not
 * then a reason will be included in the message title and body.
 */

public class OkToActivateTicketResponse {

	/**
	 * Defaults to false, so a response whose flag was never set reads as not OK to activate.
	 */
	private boolean isOkToActivate; // true = OK to activate
	private String messageTitle; // title to display
	private String messageBody; // body to display

	public void setIsOkToActivate(boolean isOkToActivate_) {
		isOkToActivate = isOkToActivate_;
	}

	public boolean getIsOkToActivate() {
		return isOkToActivate;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle_) {
		messageTitle = messageTitle_;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody_) {
		messageBody = messageBody_;
	}
}
