/*
 * Turns each client request into a list of name/value pairs and hands it, with a response parser,
 * to one shared queue. The pairs start with the message code under key m. Every public request
 * method builds its pairs, then calls dispatch or dispatchByThread with that same code as the
 * message name. The queue uses that name to replace, skip or cancel messages of one kind.
 * dispatchByThread checks whether the caller is on the main looper and wraps the request in one of
 * two dispatcher classes, both queued under the chosen MessagePolicy, while the listener and
 * InputStream given by the caller are passed through to that dispatcher.
 */
package se.cytatia.bim.http.model.control;

import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.http.model.parser.ClockSynchParser;
import se.cytatia.bim.http.model.parser.CurrentUserAgreementParser;
import se.cytatia.bim.http.model.parser.GetCreditcardInfoParser;
import se.cytatia.bim.http.model.parser.GetPaidTicketsIfStatusOkParser;
import se.cytatia.bim.http.model.parser.GetRefreshTicketPatternParser;
import se.cytatia.bim.http.model.parser.LogAlarmParser;
import se.cytatia.bim.http.model.parser.OkToActivateTicketParser;
import se.cytatia.bim.http.model.parser.PreparePaymentParser;
import se.cytatia.bim.http.model.parser.PushParser;
import se.cytatia.bim.http.model.parser.RegisterCodeParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedDistributedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterPhoneParser;
import se.cytatia.bim.http.model.parser.RegisterTicketStatusParser;
import se.cytatia.bim.http.model.parser.SendTicketReceiptParser;
import se.cytatia.bim.http.model.parser.SwishParser;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.http.model.parser.TicketTypeParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.datastructure.NameValuePairListBuilder;

public class ServerCommunicator {
	/**
	 * Debug logging of dispatches is on only when both the general debug flag and the
	 * log-everything flag are set; being static final, it is fixed for the life of the process.
	 */
	private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
	/**
	 * Created on the first getInstance call and reused afterward, so every caller shares one
	 * instance and therefore one message queue.
	 */
	private static ServerCommunicator instance;
	/**
	 * The single queue every request goes through, so requests from all callers are ordered here
	 * by their MessagePolicy, except FAST_LANE messages, which the queue sends at once.
	 */
	private ServerMessageQueue messageQueue = new ServerMessageQueue();

	private ServerCommunicator() {

	}

	public static ServerCommunicator getInstance() {
		if (instance == null) {
			instance = new ServerCommunicator();
		}
		return instance;
	}

	/**
	 * Sends the tickets string as p3 with account as p0 and phone as p1 under code bt19; the reply
	 * is read by the same parser class as the qc59 request, which uses the same three keys.
	 */
	public void sendBuyTicketWithPreregisteredCardAsync(String account, String phoneNumber, String tickets,
			OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "bt19").append("p0", account)
				.append("p1", phoneNumber).append("p3", tickets).getList();
		dispatch("bt19", params, new GetPaidTicketsIfStatusOkParser(), inputStream, controlListener);
	}

	public void getCurrentUserAgreementAsync(String uid, String phoneNumber, OnHttpModelControlListener controlListener,
			InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "ua93").append("p0", uid)
				.append("p1", phoneNumber).getList();
		dispatch("ua93", params, new CurrentUserAgreementParser(), inputStream, controlListener);
	}

	public void sendGetPaidTicketsIfStatusOkAsync(String account, String phoneNumber, String tickets, OnHttpModelControlListener isOkToFetchPaidTicketsListener,
			InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "qc59").append("p0", account)
				.append("p1", phoneNumber).append("p3", tickets).getList();
		dispatch("qc59", params, new GetPaidTicketsIfStatusOkParser(), inputStream, isOkToFetchPaidTicketsListener);
	}

	/**
	 * The ordinary and period ticket-type requests differ in code (td21 vs td23), in the extra p2
	 * value "T" on the period request, and in the boolean passed to TicketTypeParser; key t
	 * carries the same literal placeholder in both.
	 */
	public void getTicketTypesForOrdinaryTicket(String account, String station, OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "td21").append("p0", account)
				.append("p1", station).append("t", "JourneyKeyNotUsed").getList();
		dispatch("td21", params, new TicketTypeParser(false), inputStream, controlListener);
	}

	public void getTicketTypesForPeriodTicket(String account, String station, OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "td23").append("p0", account)
				.append("p1", station).append("p2", "T").append("t", "JourneyKeyNotUsed").getList();
		dispatch("td23", params, new TicketTypeParser(true), inputStream, controlListener);
	}

	/**
	 * Phone registration sends the number under p1 with no p0, and adds the device model (u) and
	 * OS version (o) from BimConstants.
	 */
	public void registerPhoneAsync(String phoneNumber, OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "rp36").append("p1", phoneNumber)
				.append("u", BimConstants.PHONE_MODEL).append("o", BimConstants.OS_VERSION).getList();
		dispatch("rp36", params, new RegisterPhoneParser(), inputStream, controlListener);
	}

	public void getOkToActivateTicket(String account, String blms, String ticketGuid, String phoneNumber, OnHttpModelControlListener controlListener,
			InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "ac43").append("p0", account)
				.append("p1", blms).append("p3", ticketGuid).append("p4", phoneNumber).getList();
		dispatch("ac43", params, new OkToActivateTicketParser(), inputStream, controlListener);
	}

	public void getCreditCardInfoAsync(String uid, String phoneNumber, String journeyKey, OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "ci18").append("p0", uid)
				.append("p1", phoneNumber).append("t", journeyKey).getList();
		dispatch("ci18", params, new GetCreditcardInfoParser(), inputStream, controlListener);
	}

	public void refreshTicketPatternAsync(String account, String feu, String ticketGUID, String phoneNumber, OnHttpModelControlListener controlListener,
			InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "ar17").append("p0", account)
				.append("p1", feu).append("p3", ticketGUID).append("p4", phoneNumber).getList();
		dispatch("ar17", params, new GetRefreshTicketPatternParser(), inputStream, controlListener);
	}

	public void payWithSwish(String uid, String verificationId, String phoneNumber, OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "ps11").append("p0", uid)
				.append("p1", verificationId).append("p3", phoneNumber).getList();
		dispatch("ps11", params, new SwishParser(), inputStream, controlListener);
	}

	/**
	 * Card data goes under p1 and the price under p4; p3 and p6 are fixed at "0" and "F", and p8
	 * is "SW" when cardIsSwish is true, otherwise "CC".
	 */
	public void preparePaymentAsync(String uid, String creditCardData, String phonenumber, String ticketPrice, String[] tickets,
			String movieTicketAmount, boolean cardIsSwish, OnHttpModelControlListener controlListener, InputStream inputStream) {
		NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder().append("m", "pw56").append("p0", uid)
				.append("p1", creditCardData).append("p3", "0").append("p4", ticketPrice).append("p5", phonenumber).append("p6", "F")
				.append("p7", movieTicketAmount).append("p8", cardIsSwish ? "SW" : "CC").append("u", BimConstants.PHONE_MODEL)
				.append("o", BimConstants.OS_VERSION);
		// Each ticket is appended as another p4 entry after the price, in array order, so with two
		// tickets the builder receives p4 three times, price first; an empty array adds none, and
		// a null array throws NullPointerException in this loop.
		for (String ticket : tickets) {
			builder.append("p4", ticket);
		}
		List<NameValuePair> params = builder.getList();
		dispatch("pw56", params, new PreparePaymentParser(), inputStream, controlListener);
	}

	/**
	 * Takes two phone parameters: phonenumber is sent as p5 and phoneNumber as p7; card date,
	 * merchant ID and price follow as p8, p9 and p10, p11 carries the SW/CC flag, and no ticket
	 * list is sent.
	 */
	public void preparePeriodPaymentWithNewCreditcardAsync(String uid, String creditCardData, String phonenumber, String creditCardDate,
			String creditCardMerchantID, String ticketPrice, String phoneNumber, boolean cardIsSwish, OnHttpModelControlListener controlListener,
			InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "pw57").append("p0", uid)
				.append("p1", creditCardData).append("p5", phonenumber).append("p7", phoneNumber).append("p8", creditCardDate)
				.append("p9", creditCardMerchantID).append("p10", ticketPrice).append("p11", cardIsSwish ? "SW" : "CC")
				.append("u", BimConstants.PHONE_MODEL).append("o", BimConstants.OS_VERSION).getList();
		dispatch("pw57", params, new PreparePaymentParser(), inputStream, controlListener);
	}

	/**
	 * Registered-card counterpart of pw56 under code pe72: the price stays p4 but the amount moves
	 * to p5, phonenumber to p6 and phoneNumber to p8, and no SW/CC flag is sent. Tickets are
	 * appended as extra p4 entries as in preparePaymentAsync.
	 */
	public void preparePaymentWithPreRegisteredCreditcard(String uid, String creditCardData, String phonenumber, String ticketPrice, String[] tickets,
			String movieTicketAmount, String phoneNumber, OnHttpModelControlListener controlListener, InputStream inputStream) {
		NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder().append("m", "pe72").append("p0", uid)
				.append("p1", creditCardData).append("p3", "0").append("p4", ticketPrice).append("p5", movieTicketAmount).append("p6", phonenumber)
				.append("p7", "F").append("p8", phoneNumber).append("u", BimConstants.PHONE_MODEL).append("o", BimConstants.OS_VERSION);
		for (String ticket : tickets) {
			builder.append("p4", ticket);
		}
		List<NameValuePair> params = builder.getList();
		dispatch("pe72", params, new PreparePaymentParser(), inputStream, controlListener);
	}

	/**
	 * Period payment with a registered card (pe74): here the price goes under p6, the card date,
	 * merchant ID and issuer country code under p9 to p11, and both phone parameters are sent, as
	 * p5 and p8.
	 */
	public void preparePeriodPaymentWithPreRegisteredCreditcard(String uid, String creditCardData, String ticketPrice, String creditCardDate,
			String creditCardMerchantID, String cardIssuerCountryCode, String phonenumber, String phoneNumber,
			OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "pe74").append("p0", uid)
				.append("p1", creditCardData).append("p3", "0").append("p5", phonenumber).append("p6", ticketPrice).append("p8", phoneNumber)
				.append("p9", creditCardDate).append("p10", creditCardMerchantID).append("p11", cardIssuerCountryCode)
				.append("u", BimConstants.PHONE_MODEL).append("o", BimConstants.OS_VERSION).getList();

		dispatch("pe74", params, new PreparePaymentParser(), inputStream, controlListener);
	}

	public void registerActivationCodeAsync(String uid, String activationCode, String phoneNumber, OnHttpModelControlListener controlListener,
			InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "qp87").append("p0", uid).append("p1", activationCode)
				.append("p3", phoneNumber).getList();
		dispatch("qp87", params, new RegisterCodeParser(), inputStream, controlListener);
	}

	public void registerPushToken(String pushToken, String phoneNumber, OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "rp01").append("p0", pushToken).append("p1", phoneNumber)
				.getList();
		dispatch("rp01", params, new PushParser(), inputStream, controlListener);
	}

	public void registerFetchedTicketsAsync(String account, String fetchedTickets, String phoneNumber, OnHttpModelControlListener controlListener,
			InputStream inputStream) {
		// fetchedTickets is sent as one string in p1, and the phone number goes in p2 rather than
		// the p1 or p3 used by most other requests.
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "f33").append("p0", account).append("p1", fetchedTickets)
				.append("p2", phoneNumber).getList();
		dispatch("f33", params, new RegisterFetchedTicketsParser(), inputStream, controlListener);
	}

	public void sendTicketReceipt(String ticketSequenceId, String accountNumber, String receiptText, String phoneNumber,
			OnHttpModelControlListener controlListener, InputStream inputStream) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "tr63").append("p0", ticketSequenceId)
				.append("p1", accountNumber).append("p3", receiptText).append("p4", phoneNumber).getList();
		dispatch("tr63", params, new SendTicketReceiptParser(), inputStream, controlListener);
	}

	/**
	 * Unlike most requests, the caller picks the queue policy; counter and localRequestTime are
	 * sent as decimal strings in p2 and p3, e.g. counter 2 and time 1000 become "2" and "1000".
	 */
	public void sendClockSync(MessagePolicy messagePolicy, String tktBESeq, String phoneNumber, int counter, long localRequestTime, InputStream inputStream,
			OnHttpModelControlListener controlListener) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "cs42").append("p0", tktBESeq).append("p1", phoneNumber)
				.append("p2", String.valueOf(counter)).append("p3", String.valueOf(localRequestTime)).getList();
		dispatchByThread("cs42", params, new ClockSynchParser(), inputStream, controlListener, messagePolicy);
	}

	/**
	 * Requests that do not choose their own policy go through here with MessagePolicy.DEFAULT,
	 * which the queue handles by appending behind every pending message.
	 */
	private void dispatch(String messageName, List<NameValuePair> params, BimParser parser, InputStream inputStream,
			OnHttpModelControlListener controlListener) {
		dispatchByThread(messageName, params, parser, inputStream, controlListener, MessagePolicy.DEFAULT);
	}

	private void dispatchByThread(String messageName, List<NameValuePair> params, BimParser parser, InputStream inputStream,
			OnHttpModelControlListener controlListener, MessagePolicy messagePolicy) {
		// Looper.myLooper() equals the main looper only on the main thread; a background thread
		// without a looper gets null and takes the else branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatchFromUiThread(messageName, params, parser, inputStream, controlListener, messagePolicy);
		} else {
			dispatchFromBackgroundThread(messageName, params, parser, inputStream, controlListener, messagePolicy);
		}
	}

	private void dispatchFromBackgroundThread(String messageName, List<NameValuePair> params, BimParser parser, InputStream inputStream,
			OnHttpModelControlListener controlListener, MessagePolicy messagePolicy) {
		if (debugLogging) {
			// params.get(0) is the m pair in every list built in this class, so the log shows the
			// message code.
			Log.d(ServerCommunicator.class.getSimpleName(), "Running dispatchMessage from background thread: " + params.get(0));
		}
		BimServerQuestionNonLooperDispatcher dispatcher = new BimServerQuestionNonLooperDispatcher(messageName, params, parser, inputStream,
				controlListener);
		messageQueue.queue(dispatcher, messagePolicy);
	}

	private void dispatchFromUiThread(String messageName, List<NameValuePair> params, BimParser parser, InputStream inputStream,
			OnHttpModelControlListener controlListener, MessagePolicy messagePolicy) {
		if (debugLogging) {
			Log.d(ServerCommunicator.class.getSimpleName(), "Running dispatchMessage from ui thread: " + params.get(0));
		}
		// Both dispatch paths queue with the same policy; they differ only in which dispatcher
		// class is built around the request.
		BimServerQuestionAsyncTaskDispatcher dispatcher = new BimServerQuestionAsyncTaskDispatcher(messageName, params, parser, inputStream,
				controlListener);
		messageQueue.queue(dispatcher, messagePolicy);
	}

	/**
	 * Only builds the URL string; nothing is queued or sent.
	 */
	public String buildUserAgreementUrl(int agreementVer) {
		// The version is BimConstants.BUILD_VERSION. E.g. agreementVer 3 gives the server URL followed by
		// "Agreement.aspx?id=3&v=5.4.0&l=" and the current language.
		return BimConstants.getServerUrl() + "Agreement.aspx?id=" + agreementVer + "&v=" + BimConstants.BUILD_VERSION + "&l=" + Localizer.getLanguage();
	}

	/**
	 * @parameter fetchedTicketsAndLocations Send as an array of tickets, for each ticket an array of two strings (index, location). Ex. [["123",
	 *            "Stockholm Centralstation"]]
	 */
	public void reportFetchedDistributedTicketsAsync(String uid, String phoneNumber, List<String[]> fetchedTicketsAndLocations, InputStream inputStream,
			OnHttpModelControlListener onHttpModelControlListener) {
		NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder().append("m", "f34").append("p0", uid).append("p1", phoneNumber);
		// Each inner array gives element 0 as p2 and element 1 as p3, so pairs stay adjacent:
		// [["123","A"],["124","B"]] yields p2 123, p3 A, p2 124, p3 B. An array with fewer than
		// two elements throws ArrayIndexOutOfBoundsException, and an empty list sends only m, p0
		// and p1.
		for (String[] ticketAndLocation : fetchedTicketsAndLocations) {
			builder.append("p2", ticketAndLocation[0]);
			builder.append("p3", ticketAndLocation[1]);
		}

		dispatch("f34", builder.getList(), new RegisterFetchedDistributedTicketsParser(), inputStream, onHttpModelControlListener);
	}

	public void logAlarmWarning(String uid, String alarmGuid, String phonenumber, String komloc, InputStream inputStream,
			OnHttpModelControlListener onHttpModelControlListener) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "lw81").append("p0", uid).append("p1", alarmGuid)
				.append("p2", "W").append("p3", phonenumber).append("p4", komloc).getList();
		// FAST_LANE makes the queue send this warning immediately, outside the list, so it neither
		// waits behind queued messages nor holds them up.
		dispatchByThread("lw81", params, new LogAlarmParser(), inputStream, onHttpModelControlListener, MessagePolicy.FAST_LANE);
	}

	public void sendTicketSync(MessagePolicy messagePolicy, String language, String pipesignerenheter, String status, String phoneNumber, InputStream inputStream,
			ArrayList<Ticket> latestJourneysOrderedList, ArrayList<Ticket> tickets, OnHttpModelControlListener onHttpModelControlListener) {
		// Built on a plain ArrayList instead of the builder. The ordered latest journeys go first
		// as p3 (id) and p4 (GUID) pairs, then every ticket as p5/p6 pairs, with p7 and o last;
		// one journey and two tickets give m, p0, p1, p2, p3, p4, p5, p6, p5, p6, p7, o. Its name
		// ts78 is what registerTicketStatus cancels.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "ts78"));
		params.add(new BasicNameValuePair("p0", language));
		params.add(new BasicNameValuePair("p1", pipesignerenheter));
		params.add(new BasicNameValuePair("p2", status));

		for (Ticket ticket : latestJourneysOrderedList) {
			params.add(new BasicNameValuePair("p3", ticket.getTicketId()));
			params.add(new BasicNameValuePair("p4", ticket.getTicketGUID()));
		}

		for (Ticket ticket : tickets) {
			params.add(new BasicNameValuePair("p5", ticket.getTicketId()));
			params.add(new BasicNameValuePair("p6", ticket.getTicketGUID()));
		}

		params.add(new BasicNameValuePair("p7", phoneNumber));
		params.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));
		dispatchByThread("ts78", params, new TicketSynchParser(), inputStream, onHttpModelControlListener, messagePolicy);
	}

	public void registerTicketStatus(String userId, String uid, ArrayList<StatusReportType> ticketStatusList, InputStream inputStream,
			OnHttpModelControlListener onHttpModelControlListener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "s14"));
		params.add(new BasicNameValuePair("l", Localizer.getLanguage()));
		params.add(new BasicNameValuePair("p0", userId));
		params.add(new BasicNameValuePair("p1", uid));

		// Each status report adds four pairs, p2 to p5 in that order, with status type and server
		// local time turned into strings by String.valueOf; an empty list sends only m, l, p0 and
		// p1.
		for (int i = 0; i < ticketStatusList.size(); i++) {
			StatusReportType statusReport = ticketStatusList.get(i);
			params.add(new BasicNameValuePair("p2", statusReport.getTicketId()));
			params.add(new BasicNameValuePair("p3", statusReport.getTicketUuid()));
			params.add(new BasicNameValuePair("p4", String.valueOf(statusReport.getStatusType())));
			params.add(new BasicNameValuePair("p5", String.valueOf(statusReport.getServerLocalTime())));
		}

		// Any pending ticket sync is dropped before the status report is queued.
		messageQueue.cancelOngoingAndQueuedMessages("ts78");

		// Queued with DEFAULT after the cancel, so the status report waits behind any other
		// pending messages but no longer behind a ts78 sync.
		dispatch("s14", params, new RegisterTicketStatusParser(), inputStream, onHttpModelControlListener);
	}

}
