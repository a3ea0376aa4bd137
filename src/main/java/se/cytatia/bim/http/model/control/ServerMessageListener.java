/*
 * Receives each ServerMessage back through onMessageHandled once its sending has finished.
 */
package se.cytatia.bim.http.model.control;

public interface ServerMessageListener {

	void onMessageHandled(ServerMessage message);
}
