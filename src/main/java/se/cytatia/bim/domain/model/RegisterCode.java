/*
 * Pair of message strings, a short one and a detailed one, set together by the only constructor
 * and replaceable afterwards through setters. There is no no-argument constructor.
 */
package se.cytatia.bim.domain.model;

public class RegisterCode {
    private String message;
    private String detailedMessage;
    
    public RegisterCode(String message_, String detailedMessage_){
        message=message_;
        detailedMessage=detailedMessage_;
    }
    
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getDetailedMessage() {
        return detailedMessage;
    }
    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

}
