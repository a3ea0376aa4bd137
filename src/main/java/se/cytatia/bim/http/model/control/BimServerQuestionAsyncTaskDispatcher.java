/*
 * Runs a BimServerQuestion on an AsyncTask worker thread and reports the outcome to the control
 * listener on the main thread, then tells the message listener that this message is done. send
 * stores the message listener and starts the task, and doInBackground builds the question and
 * blocks on it. onPostExecute then picks exactly one control callback, checking error first, then
 * cancel, then data.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimServerQuestionAsyncTaskDispatcher extends AsyncTask<Void, Integer, SHError> implements ServerMessage {
private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
	
	private BimServerQuestion serverQuestion;
	private String name;
	private List<NameValuePair> params;
	private OnHttpModelControlListener controlListener;
	private ServerMessageListener listener;
	private boolean cancelled;
	private String stackTrace;
	private BimParser parser;
	private InputStream keystoreStream;

	
	public BimServerQuestionAsyncTaskDispatcher(String name , List<NameValuePair> params, BimParser parser, InputStream keystoreStream ,
			OnHttpModelControlListener controlListener) {
		this.name = name;
		this.params = params;
		this.parser = parser;
		this.keystoreStream = keystoreStream;
		this.controlListener = controlListener;

	}

	@Override
	protected SHError doInBackground(Void... params) {
		serverQuestion = new BimServerQuestion(parser, this.params, keystoreStream);
		return serverQuestion.sendMessageBlocking();
	}

	@Override
	protected void onPostExecute(SHError result) {
		// Throwables from the control listener are swallowed so the message listener below is
		// still notified; they are logged and reported only when debug logging is on.
		try {
			if (controlListener != null) {
				if (result != null) {
					controlListener.onError(result);
				} else if (cancelled) {
					controlListener.onCancel();
				} else {
					controlListener.onData(serverQuestion.getData(), "" );
				}
			}
		} catch (Throwable t) {
			if (debugLogging) {
				Log.w("BimServerQuestionAsyncTaskDispatcher", "Unhandled exception in response listener: " + t.getMessage());
				t.printStackTrace();
				if (t instanceof Exception) {
					AnalyticsTracker.getInstance().reportException((Exception) t);
				}
			}
		}
		// Reached also when controlListener is null.
		if (listener != null) {
			listener.onMessageHandled(this);
		}
	}

	@Override
	protected void onCancelled(SHError result) {
		// Routing cancellation through onPostExecute keeps a single path, so both listeners are
		// still told; when the question returned an error, onError wins over onCancel.
		cancelled = true;
		onPostExecute(result);
	}

	@Override
	public void cancel() {
		cancelled = true;
		// Passing false lets a request that is already running finish, and the cancelled flag then
		// decides the callback.
		super.cancel(false);
	}
	
	@Override
	public void send(ServerMessageListener listener) {
		this.listener = listener;
		// An AsyncTask can be executed only once, so each dispatcher can be sent only once.
		this.execute();
	}
	
	@Override
	public void attachStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getStackTrace() {
		return stackTrace;
	}
	
}
