/*
 * Outcome of preparing a payment: a transaction id, a URL, an int status, and error or agreement
 * details. The status is written only through setPreparePaymentStatus and read back only through
 * the three isStatus checks, as there is no plain status getter.
 */
package se.cytatia.bim.domain.model;

/**
 * Information about the status of a payment.
 * 
 * 
 */
public class PreparePayment {
  /**
   * Status values; STATUS_ERROR has no matching check, so a status of 1 makes all three isStatus
   * methods return false.
   */
  public static final int STATUS_OK = 0;
  public static final int STATUS_ERROR = 1;
  public static final int STATUS_NEW_USER_AGREEMENT = 2;
  public static final int STATUS_NEW_PRICES = 3;
  private String transactionId;
  private String url;
  private int status;
  private String errorTitle;
  private String errorBody;
  private int newUserAgreementId;

  public String getTransactionId() {
    return transactionId;
  }

  /**
   * Stores the transaction id that getTransactionId returns, despite the setter's name.
   */
  public void setPaymentId(String transactionId_) {
    transactionId = transactionId_;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String ulr_) {
    url = ulr_;
  }

  public void setPreparePaymentStatus(int status_) {
    status = status_;
  }

  public boolean isStatusOk() {
    return status == STATUS_OK;
  }

  public boolean isStatusNewAgreement() {
	    return status == STATUS_NEW_USER_AGREEMENT;
  }

  public void setErrorTitle(String errorTitle_) {
    errorTitle = errorTitle_;
  }

  public void setErrorBody(String errorBody_) {
    errorBody = errorBody_;
  }

  public void setUserAgreementID(int newUserAgreementId_) {
    newUserAgreementId = newUserAgreementId_;
  }

  public String getErrorTitle() {
    return errorTitle;
  }

  public String getErrorBody() {
    return errorBody;
  }

  public int getNewUserAgreementID() {
    return newUserAgreementId;
  }

	public boolean isStatusUpdatedPrices() {
		return status == STATUS_NEW_PRICES;
	}

  
}
