/*
 * Defines the short code strings that identify each server request type, and maps a code back to
 * its constant name for readable logs. The codes are plain strings, and getPrettyName tells them
 * apart only by full string equality.
 */
package se.cytatia.bim.constants;

public class BimNetworkMessages {
	/**
	 * Values must stay distinct. getPrettyName takes the first branch whose code equals the input,
	 * so two constants sharing a value would both print the earlier name.
	 */
	public static final String SEND_TICKET_RECEIPT = "tr63";
	public static final String REGISTER_PHONE = "rp36";
	public static final String UPDATE_PHONE_NUMBER = "sw28";
	public static final String GET_TICKET_TYPES = "td21";
	public static final String REFRESH_TICKET_PATTERN = "ar17";
	public static final String GET_OK_TO_ACTIVATE_TICKET = "ac43";
	public static final String TICKET_SYNC_V2 = "ts78";
	public static final String LOG_ALARM = "lw81";
	public static final String REGISTER_ACTIVATION_CODE = "qp87";
	public static final String GET_CREDIT_CARD_INFO = "ci18";
	public static final String PREPARE_PAYMENT_NEW_CARD = "pw56";
	public static final String PREPARE_PAYMENT_NEW_CARD_PERIOD = "pw57";
	public static final String BUY_TICKETS_WITH_PREREGISTERED_CARD = "bt19";
	public static final String REGISTER_TICKET_STATUS = "s14";
	public static final String REGISTER_FETCHED_TICKETS_BY_TRANSACTION = "f33";
	public static final String REGISTER_FETCHED_DISTRIBUTED_TICKETS = "f34";
	public static final String CLOCK_SYNC = "cs42";
	public static final String GET_CURRENT_USER_AGREEMENT = "ua93";
	public static final String PREPARE_PAYMENT_PREREGISTERED_CARD = "pe72";
	public static final String PREPARE_PAYMENT_PREREGISTERED_CARD_PERIOD = "pe74";
	public static final String PAY_WITH_SWISH = "ps11";
	public static final String GET_TICKET_TYPES_FOR_PERIOD_TICKET = "td23";
	public static final String GET_PAID_TICKETS_IF_STATUS_OK = "qc59";
	public static final String REGISTER_PUSH_TOKEN = "rp01";

	/**
	 * Walks an if/else chain comparing the argument with each known code. The argument must be
	 * non-null, because equals is called on it. Prefixes don't matter: "rp36" and "rp01" start the
	 * same but resolve to REGISTER_PHONE and REGISTER_PUSH_TOKEN.
	 */
	public static String getPrettyName(String transaction) {
		// Returned when no branch matches. Four declared codes have no branch: both *_PERIOD
		// prepare-payment codes, GET_TICKET_TYPES_FOR_PERIOD_TICKET, and the pay code declared
		// just before it. These, and any unknown string, print as "?".
		String pretty = "?";
		if (transaction.equals(SEND_TICKET_RECEIPT)) {
			pretty = "SEND_TICKET_RECEIPT";
		} else if (transaction.equals(CLOCK_SYNC)) {
			pretty = "CLOCK_SYNC";
		} else if (transaction.equals(GET_CURRENT_USER_AGREEMENT)) {
			pretty = "GET_CURRENT_USER_AGREEMENT";
		} else if (transaction.equals(GET_PAID_TICKETS_IF_STATUS_OK)) {
			pretty = "GET_PAID_TICKETS_IF_STATUS_OK";
		} else if (transaction.equals(GET_CREDIT_CARD_INFO)) {
			pretty = "GET_CREDIT_CARD_INFO";
		} else if (transaction.equals(REFRESH_TICKET_PATTERN)) {
			pretty = "REFRESH_TICKET_PATTERN";
		} else if (transaction.equals(GET_TICKET_TYPES)) {
			pretty = "GET_TICKET_TYPES";
		} else if (transaction.equals(PREPARE_PAYMENT_PREREGISTERED_CARD)) {
			pretty = "PREPARE_PAYMENT_PREREGISTERED_CARD";
		} else if (transaction.equals(PREPARE_PAYMENT_NEW_CARD)) {
			pretty = "PREPARE_PAYMENT_NEW_CARD";
		} else if (transaction.equals(REGISTER_ACTIVATION_CODE)) {
			pretty = "REGISTER_ACTIVATION_CODE";
		} else if (transaction.equals(REGISTER_FETCHED_TICKETS_BY_TRANSACTION)) {
			pretty = "REGISTER_FETCHED_TICKETS_BY_TRANSACTION";
		} else if (transaction.equals(REGISTER_FETCHED_DISTRIBUTED_TICKETS)) {
			pretty = "REGISTER_FETCHED_DISTRIBUTED_TICKETS";
		} else if (transaction.equals(REGISTER_PHONE)) {
			pretty = "REGISTER_PHONE";
		} else if (transaction.equals(UPDATE_PHONE_NUMBER)) {
			pretty = "UPDATE_PHONE_NUMBER";
		} else if (transaction.equals(TICKET_SYNC_V2)) {
			// This label uses a space rather than an underscore, so log searches for the constant
			// name won't find it.
			pretty = "TICKET_SYNC V2";
		} else if (transaction.equals(REGISTER_TICKET_STATUS)) {
			pretty = "REGISTER_TICKET_STATUS";
		} else if (transaction.equals(GET_OK_TO_ACTIVATE_TICKET)) {
			pretty = "GET_OK_TO_ACTIVATE_TICKET";
		} else if (transaction.equals(LOG_ALARM)) {
			pretty = "LOG_ALARM";
		} else if (transaction.equals(REGISTER_PUSH_TOKEN)) {
			pretty = "REGISTER_PUSH_TOKEN";
		} else if (transaction.equals(BUY_TICKETS_WITH_PREREGISTERED_CARD)) {
			pretty = "BUY_TICKETS_WITH_PREREGISTERED_CARD";
		}

		return pretty;
	}
}
