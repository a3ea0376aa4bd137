/*
 * Sends server messages one at a time in arrival order: a message is sent only on reaching the
 * head of a LinkedList. It stays at the head until it calls back onMessageHandled, which removes
 * it and sends the next one. The policy given to queue decides whether a message is appended,
 * replaces all messages of its name, is dropped when one of that name is present, or bypasses the
 * list and is sent at once. All list access is synchronized on the list itself, and send is called
 * while that lock is held. With the debug flag on, each step is also recorded with a timestamp and
 * a queue snapshot in an in-memory log.
 */
package se.cytatia.bim.http.model.control;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.DateTimeUtil;

public class ServerMessageQueue implements ServerMessageListener {
	private final static boolean debugLogging = BimConstants.DEBUG_SERVER_COMMUNICATION;
	/**
	 * Static and package-private, so it applies to every queue; when set, enqueue stores the
	 * caller's stack trace as text on the message.
	 */
	static boolean attachStackTraces;

	private final LinkedList<ServerMessage> messages = new LinkedList<ServerMessage>();
	/**
	 * Created only when debug logging is on; each logDebugEntry call adds two timestamped lines,
	 * the entry itself and the queue contents at that moment.
	 */
	private List<String> debugLog;
	/**
	 * While true, sendFirst sends nothing, yet messages are still added to the list.
	 */
	private boolean paused;

	public ServerMessageQueue() {
		if (debugLogging) {
			debugLog = new ArrayList<String>();
			logDebugEntry("Queue created");
		}
	}

	public void queue(ServerMessage message) {
		queue(message, MessagePolicy.DEFAULT);
	}

	public void queue(ServerMessage message, MessagePolicy messagePolicy) {
		if (debugLogging) {
			logDebugEntry("Request queue " + message.getName() + " " + messagePolicy.name());
		}

		switch (messagePolicy) {
		case DEFAULT:
			enqueue(message);
			break;
		case REPLACE:
			replaceAndEnqueue(message);
			break;
		case IGNORE_IF_ONGOING:
			enqueueIfAbsent(message);
			break;
		case FAST_LANE:
			if (debugLogging) {
				Log.d(ServerMessageQueue.class.getSimpleName(), "Sending fast lane message directly: " + message.toString());
			}
			if (debugLogging) {
				logDebugEntry("Fastlane send: " + message);
			}
			// Sent with a null listener and never added to the list, so it is sent even while
			// paused and does not take part in the one-at-a-time order.
			message.send(null);
			break;
		}
	}

	private void logDebugEntry(String entry) {
		if (debugLogging) {
			debugLog.add(withTimestamp(entry));
			debugLog.add(withTimestamp(describeQueue()));
		}
	}

	private String withTimestamp(String entry) {
		return DateTimeUtil.getUnspecifiedTimeZoneFullDateTime(System.currentTimeMillis()) + " " + entry;
	}

	private String describeQueue() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		synchronized (messages) {
			for (ServerMessage message : messages) {
				builder.append(" ").append(message.getName());
			}
		}
		builder.append(" ]");
		return builder.toString();
	}

	private void enqueue(ServerMessage message) {
		if (attachStackTraces) {
			message.attachStackTrace(Arrays.toString(Thread.currentThread().getStackTrace()));
		}

		synchronized (messages) {
			messages.add(message);
			if (debugLogging) {
				Log.d(ServerMessageQueue.class.getSimpleName(), "Adding message to queue " + message.toString());
				logDebugEntry("Added " + message);
			}
			// Size 1 right after adding means the list was empty and nothing was in flight, so
			// this message is sent now; otherwise it waits for onMessageHandled to advance the
			// queue. sendFirst takes the same monitor again, which Java's reentrant locks allow.
			if (messages.size() == 1) {
				sendFirst();
			}
		}
	}

	private void enqueueIfAbsent(ServerMessage message) {
		if (debugLogging) {
			Log.d(ServerMessageQueue.class.getSimpleName(), "Adding message if one with same name doesn't exist.");
		}
		boolean sameMessageExists = false;
		synchronized (messages) {
			for (ServerMessage existingMessage : messages) {
				// Names match here ignoring case, and the head counts even if it is already in
				// flight, so a second request of one kind is dropped while another is pending or
				// running.
				if (existingMessage.getName().equalsIgnoreCase(message.getName())) {
					sameMessageExists = true;
					break;
				}
			}
			if (sameMessageExists) {
				if (debugLogging) {
					Log.d(ServerMessageQueue.class.getSimpleName(),
							"Message with same name already exists, dropping message: " + message.toString());
					logDebugEntry("Dropping message: " + message);
				}
			}
		}
		if (!sameMessageExists) {
			enqueue(message);
		}
	}

	private void replaceAndEnqueue(ServerMessage message) {
		if (debugLogging) {
			Log.d(ServerMessageQueue.class.getSimpleName(), "Adding exclusive message. Removing others with same name: " + message.getName());
		}
		// Cancel matches names exactly, so all same-named messages, an in-flight head included,
		// are cancelled and removed before this one is appended.
		cancelOngoingAndQueuedMessages(message.getName());
		enqueue(message);
	}

	private void sendFirst() {
		if (paused) {
			if (debugLogging) {
				Log.d(ServerMessageQueue.class.getSimpleName(), "Not sending message since communication is paused");
			}
			return;
		}
		ServerMessage message;
		synchronized (messages) {
			if (messages.size() > 0) {
				// The head is sent but not removed; it stays first until onMessageHandled takes it
				// out, which keeps later messages waiting.
				message = messages.getFirst();
				if (debugLogging) {
					Log.d(ServerMessageQueue.class.getSimpleName(), "Sending message: " + message.toString());
					logDebugEntry("Sending: " + message);
				}
				message.send(this);
			}
		}
	}

	/*
	 * Callback for ServerMessage, called once the message has been handled. Removes it and sends the next one in the queue.
	 */
	@Override
	public void onMessageHandled(ServerMessage message) {
		ServerMessage handledMessage;
		synchronized (messages) {
			// Only the head finishing advances the queue. A non-head message that reports back is
			// just removed, and nothing new is sent. This also means a message already removed by
			// a cancel changes nothing if it reports back later.
			handledMessage = messages.peek();
			if (debugLogging && message != handledMessage) {
				Log.d(ServerMessageQueue.class.getSimpleName(), "Message that was handled was not the first in the queue. Something is wrong.");
			}
			messages.remove(message);
			if (debugLogging) {
				Log.d(ServerMessageQueue.class.getSimpleName(), "Message handled and removed from queue " + message.toString());
				logDebugEntry("Message handled and removed: " + message);
			}
		}
		if (message == handledMessage) {
			sendFirst();
		}
	}

	public String toDebugString() {
		StringBuilder builder = new StringBuilder();
		synchronized (messages) {
			builder.append("--- Message queue diagnostics ---\n");
			builder.append(paused ? "Queue is paused" : "Queue is active");
			int size = messages.size();
			builder.append("\nSize: ").append(size);
			for (int i = 0; i < messages.size(); i++) {
				ServerMessage message = messages.get(i);
				builder.append("\n").append(i).append(": ").append(message.toString());
			}
		}
		return builder.toString();
	}

	/*
	 * Makes sure that all messages (ongoing or in the queue) with the specified name are cancelled and removed from the queue.
	 */
	public void cancelOngoingAndQueuedMessages(String name) {
		if (debugLogging) {
			Log.d(ServerMessageQueue.class.getSimpleName(), "Request to cancel ongoing and queued messages with name: " + name);
			logDebugEntry("Request cancel " + name);
		}

		synchronized (messages) {
			// The old head is remembered so the new head is sent only when the old head was among
			// those removed and messages remain; e.g. [ts78, s14] cancelled for ts78 leaves [s14]
			// and sends s14 right away.
			ServerMessage head = messages.peek();
			Iterator<ServerMessage> iterator = messages.iterator();
			while (iterator.hasNext()) {
				ServerMessage message = iterator.next();
				if (name.equals(message.getName())) {
					message.cancel();
					if (debugLogging) {
						Log.d(ServerMessageQueue.class.getSimpleName(), "cancelling and removing " + message.toString());
						logDebugEntry("Cancelling " + message);
					}
					iterator.remove();
				}
			}
			if (head != null && !messages.isEmpty() && messages.peek() != head) {
				sendFirst();
			}
		}
	}
}
