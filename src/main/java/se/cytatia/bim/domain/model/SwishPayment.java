/*
 * Immutable pair of a payment request token and a transaction id, both fixed by the constructor,
 * with no setters.
 */
package se.cytatia.bim.domain.model;

public class SwishPayment {

  private final String paymentRequestToken;
  private final String transactionId;

  public SwishPayment(String paymentRequestToken_, String transactionId_) {
    paymentRequestToken = paymentRequestToken_;
    transactionId = transactionId_;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public String getPaymentRequestToken() {
    return paymentRequestToken;
  }
}
