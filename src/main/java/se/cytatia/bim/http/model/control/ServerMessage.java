package se.cytatia.bim.http.model.control;

/**
 * A request that ServerMessageQueue sends one at a time. send hands over the listener that must
 * be told, through onMessageHandled, once the message is done.
 */
public interface ServerMessage {

	String getName();

	void send(ServerMessageListener listener);

	void cancel();

	void attachStackTrace(String stackTrace);

	String getStackTrace();
}
