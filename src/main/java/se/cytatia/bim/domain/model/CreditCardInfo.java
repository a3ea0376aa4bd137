/*
 * Serializable record of a stored payment card: a transaction id, a name, a hash of the card
 * number, the masked number, card type, validity date and hash creation date, all as strings, plus
 * an active flag. Setters fill the fields, and isSanityCheckOk reports whether the fields needed
 * to describe the card are all present.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

public class CreditCardInfo implements Serializable {
	/**
	 * Fixed serial version; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String transactionId;
 private String name;
 private String panHash;
 private String creditCardMaskedNumber;
 private String creditCardType;
 private String creditCardValidDate;
 private String panHashCreateDate;
 private boolean active;
 
 
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public String getPanHashCreateDate() {
	return panHashCreateDate;
}
public void setPanHashCreateDate(String panHashCreateDate) {
	this.panHashCreateDate = panHashCreateDate;
}

 public String getTransactionId() {
	return transactionId;
}
public void setTransactionId(String transactionId) {
	this.transactionId = transactionId;
}
public String getPanHash() {
	return panHash;
}
public void setPanHash(String panHash) {
	this.panHash = panHash;
}
public String getCreditCardMaskedNumber() {
	return creditCardMaskedNumber;
}
public void setCreditCardMaskedNumber(String creditCardMaskedNumber) {
	this.creditCardMaskedNumber = creditCardMaskedNumber;
}
public String getCreditCardType() {
	return creditCardType;
}
public void setCreditCardType(String creditCardType) {
	this.creditCardType = creditCardType;
}
public String getCreditCardValidDate() {
	return creditCardValidDate;
}
public void setCreditCardValidDate(String creditCardValidDate) {
	this.creditCardValidDate = creditCardValidDate;
}
public boolean isActive() {
	return active;
}
public void setActive(boolean active) {
	this.active = active;
}
/**
 * Only tests for null, so an empty string still passes; name, transaction id and creation date are
 * not required. Example: a card with every field set except the type returns false.
 */
public boolean isSanityCheckOk() {
	return ((panHash != null) && (creditCardMaskedNumber != null) && 
			(creditCardType != null) && (creditCardValidDate != null));
}


 
}
