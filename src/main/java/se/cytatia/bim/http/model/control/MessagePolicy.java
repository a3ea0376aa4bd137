package se.cytatia.bim.http.model.control;

/**
 * How ServerMessageQueue.queue treats a new message.
 */
public enum MessagePolicy {
	/** Appended behind the queued messages. */
	DEFAULT,
	/** Queued messages with the same name are cancelled and removed first. */
	REPLACE,
	/** Dropped when a message with the same name is already queued. */
	IGNORE_IF_ONGOING,
	/** Sent at once, outside the queue. */
	FAST_LANE
}
