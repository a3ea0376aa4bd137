/*
 * Does the same job as the AsyncTask dispatcher without needing a Looper. send starts a plain
 * Thread that builds a BimServerQuestion, blocks on it, and then calls the control listener and
 * the message listener from that thread. The callbacks therefore run on the background thread, not
 * on the main thread.
 */
package se.cytatia.bim.http.model.control;

import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimServerQuestionNonLooperDispatcher implements ServerMessage {
	private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
	
	private BimServerQuestion serverQuestion;
	private String name;
	private final List<NameValuePair> params;
	private final OnHttpModelControlListener controlListener;
	private ServerMessageListener listener;
	private boolean cancelled;
	private String stackTrace;
	private final BimParser parser;
	private final InputStream keystoreStream;

	
	public BimServerQuestionNonLooperDispatcher(String name, List<NameValuePair> params,  BimParser parser, InputStream keystoreStream,
			OnHttpModelControlListener controlListener) {
		this.name = name;
		this.params = params;
		this.parser = parser;
		this.keystoreStream = keystoreStream;
		this.controlListener = controlListener;
	}
	
	@Override
	public void cancel() {
		// Only sets the flag and does not stop a request that is already running. The flag is read
		// after the request returns, and an error still takes precedence over onCancel.
		this.cancelled = true;
	}

	@Override
	public void send(final ServerMessageListener listener) {
		this.listener = listener;
		// Every call starts a new thread and a new request, and it appends the fixed pairs to the
		// same params list again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				serverQuestion = new BimServerQuestion(parser, params, keystoreStream);

				SHError error = serverQuestion.sendMessageBlocking();

				// Throwables from the control listener are swallowed so the message listener is
				// still notified; they are logged and reported only when debug logging is on.
				try {
					// Without a control listener only the message listener below is told that this
					// message finished.
					if (controlListener != null) {
						if (error != null) {
							controlListener.onError(error);
						} else if (cancelled) {
							controlListener.onCancel();
						} else {
							controlListener.onData(serverQuestion.getData(), "");
						}
					}
				} catch (Throwable t) {
					if (isDebugLogging()) {
						Log.w("BimServerQuestionNonLooperDispatcher", "Unhandled throwable in response listener: " + t.getMessage());
						t.printStackTrace();
						if (t instanceof Exception) {
							AnalyticsTracker.getInstance().reportException((Exception) t);
						}
					}
				}
				
				if (BimServerQuestionNonLooperDispatcher.this.listener != null) {
					BimServerQuestionNonLooperDispatcher.this.listener.onMessageHandled(BimServerQuestionNonLooperDispatcher.this);
				}
			}
		}).start();
	}

	@Override
	public void attachStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
		
	}

	@Override
	public String getName() {
		return name;
	}


	@Override
	public String toString() {
		return name;
	}
	
	static boolean isDebugLogging() {
		return debugLogging;
	}
	
	@Override
	public String getStackTrace() {
		return stackTrace;
	}


}
