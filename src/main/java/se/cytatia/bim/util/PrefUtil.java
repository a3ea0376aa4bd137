/*
 * Typed accessors that persist app state through EncPrefUtil, each pairing one string-resource key
 * with a getter and usually a setter. Every setter turns its value into a String, by
 * String.valueOf or concatenation, before calling encryptAndSavePref. The matching getter reads it
 * back through decryptStringPref, decryptBooleanPref, decryptIntPref or decryptLongPref, so a key
 * must be read with the type it was written as. A few keys are used by more than one method:
 * setTransactionId fills two transaction slots, saveUserAgreementVersion also sets the accepted
 * flag, and the clicked-position and start-view keys are checked with hasPref before use.
 */
package se.cytatia.bim.util;

import android.content.Context;

import se.cytatia.bim.R;

/**
 * Holds only static members; each method takes a Context and passes it straight to EncPrefUtil
 * together with the resource id of its key.
 */
public class PrefUtil {

    public static final String encryptionKeyHex = "ENCRYPTION_KEY_PLACEHOLDER";
    /**
     * clearTempTransactionId writes this value rather than removing the key, so after a clear
     * getTempTransactionId returns "0" instead of whatever EncPrefUtil yields for an absent key.
     */
    public static final String ILLEGAL_TRANSACTION_ID = "0";

    // Curr Payment transaction id by register phone
    public static String getTempTransactionId(Context context) {
        String tempId = EncPrefUtil.decryptStringPref(context, R.string.pref_key_curent_payment_transaction_id_key);
        return tempId;
    }

    public static void clearTempTransactionId(Context context) {
        // Only the phone-registration slot is reset; the credit-card slot filled by
        // setTransactionId keeps the old id, so getTransactionIdForStoringCreditCard still returns
        // it.
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_curent_payment_transaction_id_key, ILLEGAL_TRANSACTION_ID);
    }

    /**
     * The same id goes into both slots, so right after this call getTempTransactionId and
     * getTransactionIdForStoringCreditCard return the same value; they only diverge once
     * clearTempTransactionId runs.
     */
    public static void setTransactionId(Context context, String transactionId) {
        // Curr Payment transaction id by register phone
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_curent_payment_transaction_id_key, transactionId);

        // Curr Payment transaction id by storing a credit card.
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_curent_payment_transaction_for_storing_credit_card_id_key, transactionId);
    }

    public static String getTransactionIdForStoringCreditCard(Context context) {
        // No method in this class clears or separately sets this slot; its value changes only
        // through setTransactionId.
        String tempId = EncPrefUtil.decryptStringPref(context, R.string.pref_key_curent_payment_transaction_for_storing_credit_card_id_key);
        return tempId;
    }

    public static boolean isUserUserAgreementAcepted(Context context) {
        // Read as a boolean, so the flag must have been written as String.valueOf of a boolean, as
        // saveUserAgreementVersion and saveUserAcceptedUserAgreementVersion do.
        boolean isAccepted = EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_user_agreement_accepted);
        return isAccepted;
    }

    public static int getLastAcceptedUserAgreementVersion(Context context) {
        // The version is kept as decimal text: 3 is written as "3" and read back here as the int
        // 3.
        int version = EncPrefUtil.decryptIntPref(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr);
        return version;
    }

    /**
     * Writes the version first and then forces the accepted flag to "true", so this single call
     * records acceptance of a given version.
     */
    public static void saveUserAgreementVersion(Context context, int currentVersion) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr, String.valueOf(currentVersion));
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_user_agreement_accepted, String.valueOf(true));
    }

    public static void saveUserAcceptedUserAgreementVersion(Context context, boolean saveAccepted) {
        // Changes only the flag; the stored version stays as it was, so passing false here leaves
        // getLastAcceptedUserAgreementVersion returning the last saved version.
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_user_agreement_accepted, String.valueOf(saveAccepted));
    }

    /**
     * Kept under its own key, apart from the user-agreement flag; none of the user-agreement
     * methods read or write it.
     */
    public static boolean isPurchaseAgreementAcepted(Context context) {
        boolean isAccepted = EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_user_purchase_agreement_accepted);
        return isAccepted;
    }

    public static void setIsPurchaseAgreementAcepted(Context context, boolean setAccepted) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_user_purchase_agreement_accepted, String.valueOf(setAccepted));
    }

    public static String getAutheticationPinCode(Context context) {
        // The pin code is stored as the given String; its retry counter lives under a separate key
        // and is not reset by setAutheticationPinCode.
        String pinCode = EncPrefUtil.decryptStringPref(context, R.string.pref_key_autheticaton_pin_code_key);
        return pinCode;
    }

    public static void setAutheticationPinCode(Context context, String pinCode) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_autheticaton_pin_code_key, pinCode);
    }

    public static int getAutheticationPinCodeRetries(Context context) {
        int retries = EncPrefUtil.decryptIntPref(context, R.string.pref_key_autheticaton_pin_code_retries);
        return retries;
    }

    public static void setAutheticationPinCodeRetries(Context context, int retries) {
        // Retries are saved as decimal text, so 2 becomes "2"; any int, negatives included, is
        // written unchanged.
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_autheticaton_pin_code_retries, String.valueOf(retries));
    }

    public static String getRegistredPhoneNumber(Context context) {
        String phoneNumber = EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_phone_number_key);
        return phoneNumber;
    }

    public static void setRegistredPhoneNumber(Context context, String phonenumber) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_phone_number_key, phonenumber);
    }

    /**
     * Stored under a key of its own; no method here moves this value into the registered phone
     * number, so the two are set independently.
     */
    public static String getNewRegistredPhoneNumber(Context context) {
        String newPhoneNumber = EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_new_phone_number_key);
        return newPhoneNumber;
    }

    public static void setNewRegistredPhoneNumber(Context context, String newPhonenumber) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_new_phone_number_key, newPhonenumber);
    }

    public static Boolean getIsInitiated(Context context) {
        Boolean isInitiated = EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_init_register_phone_initiated_key);
        return isInitiated;
    }

    public static void setIsInitiated(Context context, Boolean isInitiated) {
        // A null isInitiated goes through String.valueOf(Object) and is saved as the text "null";
        // the same holds for setIsApplicationRegistredAndConfirmedPref.
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_init_register_phone_initiated_key, String.valueOf(isInitiated));
    }

    public static String getCurrentActionToPref(Context context) {
        String currentAction = EncPrefUtil.decryptStringPref(context, R.string.pref_register_activity_current_start_action);
        return currentAction;
    }

    public static void setCurrentActionToPref(Context context, String currentAction) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_register_activity_current_start_action, currentAction);
    }

    public static String getJtkToPref(Context context) {
        String JTK = EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_ticket_purchase_journey_ticket_key_key);
        return JTK;
    }

    public static void setJtkToPref(Context context, String Jtk) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_ticket_purchase_journey_ticket_key_key, Jtk);
    }

    public static String getApplicationLangPref(Context context) {
        String lang = EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_lang_key);
        return lang;
    }

    public static void setApplicationLangPref(Context context, String lang) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_lang_key, lang);
    }

    public static String getApplicationAppidPref(Context context) {
        String appId = EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_appid_key);
        // If the decrypted value is the empty string, "0" is returned in its place; any other
        // value, "0" included, is returned as read.
        if (appId.equals("")){
            appId = "0";
        }
        return appId;
    }

    public static void setApplicationAppidPref(Context context, String appId) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_appid_key, appId);
    }

    public static String getApplicationGuidPref(Context context) {
        String Guid = EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_guid_key);
        return Guid;
    }

    public static void setApplicationGuidPref(Context context, String Guid) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_guid_key, Guid);
    }

    public static Boolean getIsApplicationRegistredAndConfirmedPref(Context context) {
        Boolean isReg = EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_application_is_registred_and_confirmed_key);
        return isReg;
    }

    public static void setIsApplicationRegistredAndConfirmedPref(Context context, Boolean isReg) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_is_registred_and_confirmed_key, String.valueOf(isReg));
    }

    /**
     * Stored as decimal text via String.valueOf and read back with decryptLongPref; the two other
     * long values below follow the same pattern, each under its own key.
     */
    public static long get_rt_utc_Pref(Context context) {
        long rt_utc = EncPrefUtil.decryptLongPref(context, R.string.pref_key_rt_utc_key);
        return rt_utc;
    }

    public static void set_rt_utc_Pref(Context context, long rt_utc) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_rt_utc_key, String.valueOf(rt_utc));
    }

    public static long get_st_Pref(Context context) {
        long st = EncPrefUtil.decryptLongPref(context, R.string.pref_key_st_key);
        return st;
    }

    public static void set_st_Pref(Context context, long st) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_st_key, String.valueOf(st));
    }

    public static long get_rt_Pref(Context context) {
        long rt = EncPrefUtil.decryptLongPref(context, R.string.pref_key_rt_key);
        return rt;
    }

    public static void set_rt_Pref(Context context, long rt) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_rt_key, String.valueOf(rt));
    }

    public static String getStoredLibraryVersionPref(Context context) {
        String stored_library_version = EncPrefUtil.decryptStringPref(context, R.string.pref_key_stored_library_version_key);
        return stored_library_version;
    }

    public static void setStoredLibraryVersionPref(Context context, String stored_library_version) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_stored_library_version_key, stored_library_version);
    }

    public static String getEmailPref(Context context) {
        String email = EncPrefUtil.decryptStringPref(context, R.string.pref_key_email);
        return email;
    }

    public static void setEmailPref(Context context, String email) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_email, email);
    }

    public static void setHasMigratedToSqlCipher3(Context context, boolean isMigrated){
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_has_migrated_to_sqlcipher_3, String.valueOf(isMigrated));
    }

    public static boolean getHasMigratedToSqlCipher3(Context context){
        return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_has_migrated_to_sqlcipher_3);
    }

    /**
     * The argument is written unchanged as decimal text under the UTC key; no time-zone conversion
     * happens here.
     */
    public static void setMinimumAllowedServerUtcTime(Context context, long minimumAllowedServerTimeWithTimeZone) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_minimum_allowed_server_utc_time, String.valueOf(minimumAllowedServerTimeWithTimeZone));
    }

    public static long getMinimumAllowedServerUtcTime(Context context) {
        return EncPrefUtil.decryptLongPref(context, R.string.pref_key_minimum_allowed_server_utc_time);
    }

    /**
     * Like the other long values, the duration is stored as decimal text, so 250 becomes "250".
     */
    public static void setLastClockSyncRequestDuration(Context context, long duration) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_last_synch_duration_key, String.valueOf(duration));
    }

    public static long getLastClockSyncRequestDuration(Context context) {
        return EncPrefUtil.decryptLongPref(context, R.string.pref_key_last_synch_duration_key);
    }

    public static void setTimeOfLastSuccessfulSync(Context context, long time) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_last_synch_time_sample_key, String.valueOf(time));
    }

    public static long getTimeOfLastSuccessfulSync(Context context) {
        return EncPrefUtil.decryptLongPref(context, R.string.pref_key_last_synch_time_sample_key);
    }

    public static boolean getClockSyncNeeded(Context context) {
        return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_is_clock_synch_needed_key);
    }

    public static void setClockSyncNeeded(Context context, boolean isClockSyncNeeded) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_is_clock_synch_needed_key, String.valueOf(isClockSyncNeeded));
    }

    public static boolean getClockCanBeTrusted(Context context) {
        return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_can_clock_be_trusted_key);
    }

    public static void setClockCanBeTrusted(Context context, boolean canClockBeTrusted) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_can_clock_be_trusted_key, String.valueOf(canClockBeTrusted));
    }

    public static boolean getShutdownHandled(Context context) {
        return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_shutdown_handled_key);
    }

    public static void setShutdownHandled(Context context, boolean shutdownHandled) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_shutdown_handled_key, String.valueOf(shutdownHandled));
    }

    /**
     * Tests only whether the key exists, not its value; after clearClickedPosition removes the key
     * this returns false, while a stored position of 0 still counts as present.
     */
    public static boolean hasClickedPosition(Context context) {
        return EncPrefUtil.hasPref(context, R.string.pref_key_clicked_position_key);
    }

    public static void setClickedPosition(Context context, int position) {
        // Concatenating with "" gives the same decimal text as String.valueOf, so 5 becomes "5".
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_clicked_position_key, "" + position);
    }

    public static int getClickedPosition(Context context) {
        // Reads the key without a presence check, so for an absent key the result is whatever
        // decryptIntPref returns; hasClickedPosition tells the two cases apart.
        return EncPrefUtil.decryptIntPref(context, R.string.pref_key_clicked_position_key);
    }

    public static void clearClickedPosition(Context context) {
        // Removes the key instead of writing a marker value as clearTempTransactionId does, which
        // is what lets hasClickedPosition return false afterwards.
        EncPrefUtil.removeSavedPref(context, R.string.pref_key_clicked_position_key);
    }

    public static void setPushRegistrationToken(Context context, String token) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_push_registration_token, token);
    }

    public static String getPushRegistrationToken(Context context) {
        return EncPrefUtil.decryptStringPref(context, R.string.pref_key_push_registration_token);
    }

    /**
     * This and setHasRegisteredForPushToFalse write "true" and "false" under the same key that
     * hasRegisteredForPush reads.
     */
    public static void setHasRegisteredForPush(Context context) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_has_registered_for_push, String.valueOf(true));
    }

    public static void setHasRegisteredForPushToFalse(Context context) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_has_registered_for_push, String.valueOf(false));
    }

    public static boolean hasRegisteredForPush(Context context) {
        return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_has_registered_for_push);
    }

    public static boolean hasStoredSelectedViewIndex(Context context){
        return EncPrefUtil.hasPref(context, R.string.pref_stored_selected_view_id);
    }

    /**
     * Checks presence before reading, so an absent key gives 11 while any stored value, 0
     * included, comes back as saved; after setSelectedStartView(ctx, 4) this returns 4.
     */
    public static int getSelectedStartView(Context context) {
        if (EncPrefUtil.hasPref(context, R.string.pref_stored_selected_view_id)) {
            return EncPrefUtil.decryptIntPref(context, R.string.pref_stored_selected_view_id);
        }else{
            // Default start view when none has been stored
            return 11;
        }
    }

    public static void setSelectedStartView(Context context, int selectedViewIndex) {
        EncPrefUtil.encryptAndSavePref(context, R.string.pref_stored_selected_view_id, String.valueOf(selectedViewIndex));
    }

}
