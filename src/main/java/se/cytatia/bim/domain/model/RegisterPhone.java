/*
 * Registration data for a phone: the number, an app id and an app GUID, set either all at once by
 * the three-argument constructor or one by one after the empty constructor.
 */
package se.cytatia.bim.domain.model;

public class RegisterPhone {

    private String phoneNumber;
    private String appId;
    private String appGuid;

    public RegisterPhone() {
    }

    public RegisterPhone(String appId_, String appGuid_, String phoneNumber_) {
        appId = appId_;
        appGuid = appGuid_;
        phoneNumber = phoneNumber_;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppGuid() {
        return appGuid;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    @Override
    public String toString() {
        // Labels are joined with no separators, so the output looks like
        // aId:1appGuid:xphoneNumber:123, and null fields print as null.
        return "aId:" + appId + "appGuid:" + appGuid + "phoneNumber:" + phoneNumber;
    }

}
