package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;

/**
 * Makes a clock synch request to the server.
 */
public class ClockSyncDispatcher {

    private static final boolean debug = BimConstants.DEBUG_TIME_KEEPING;
    private ServerCommunicator serverCommunicator;
    /**
     * Starts at 1, grows by one per response over the server's limit and returns to 1 on an
     * accepted one. It is sent with every request.
     */
    private int tooLongCount = 1;
    private AtomicBoolean requestInProgress = new AtomicBoolean(false);
    private ClockSyncDispatchListener listener;
    private String requestPath;
    private TimeKeeperValues timeKeeperValues;
    private long requestStartTime;
    private String requestKey;

    static boolean isDebug() {
        return debug;
    }

    public ClockSyncDispatcher(ServerCommunicator serverCommunicator, String clockSynchPath, String clockSynchKey, TimeKeeperValues timeKeeperValues) {
        this.serverCommunicator = serverCommunicator;
        this.requestPath = clockSynchPath;
        this.requestKey = clockSynchKey;
        this.timeKeeperValues = timeKeeperValues;
    }

    public void setListener(ClockSyncDispatchListener listener) {
        this.listener = listener;
    }

    /**
     * Makes clock synch request to server.
     *
     * A new request is ignored if there already is an ongoing request
     * dispatched.
     * 
     * @param publicKey
     *            Stream passed on to the server communicator with the request
     * @return false if not dispatching because another request is ongoing.
     */
    public boolean dispatchClockSync(InputStream publicKey) {
        // getAndSet lets only one request be in flight. The flag is cleared when onData or onError
        // arrives.
        if (!requestInProgress.getAndSet(true)) { // return old value & set true
            // Measured on elapsedRealtime, so wall-clock changes during the request don't affect
            // the duration.
            requestStartTime = SystemClock.elapsedRealtime();
            serverCommunicator.sendClockSync(MessagePolicy.FAST_LANE, requestPath, requestKey, tooLongCount, timeKeeperValues.getLastClockSyncRequestDuration(), publicKey, new ClockSyncResponseListener());
            return true;
        } else {
            if (BimConstants.DEBUG_TIME_KEEPING) {
                Log.d("ClockSyncDispatcher", "Not dispatching clock sync - a request is already ongoing");
            }
            return false;
        }
    }

    class ClockSyncResponseListener implements OnHttpModelControlListener {

        @Override
        public void onData(Object data, Object postData) {
            // Cleared before the listener runs, so a listener may dispatch a new request from its
            // callback.
            requestInProgress.set(false);
            long timeWhenSynchCompleted = SystemClock.elapsedRealtime();
            long requestDuration = timeWhenSynchCompleted - requestStartTime;
            if (ClockSyncDispatcher.isDebug() && requestDuration < 0) {
                Log.w("ClockSyncDispatcher", "Last sync duration is negative: " + requestDuration);
            }
            timeKeeperValues.setLastClockSyncRequestDuration(requestDuration);
            // The data must be a ClockSynchResponse, and any other type throws here.
            ClockSynchResponse response = (ClockSynchResponse) data;
            // A duration equal to the limit still counts as accepted. On success, the server time
            // is paired with the completion uptime, not the start.
            if (requestDuration > response.getMinAcceptableClockSyncRequestTimeMs()) {
                tooLongCount++;
                if (listener != null) {
                    listener.onClockSyncTookTooLong();
                }
            } else {
                tooLongCount = 1;
                if (listener != null) {
                    listener.onClockSyncSuccess(response.getCurrentDateTimeUTC(), timeWhenSynchCompleted);
                }
            }
        }

        @Override
        public void onError(SHError error) {
            requestInProgress.set(false);
            if (listener != null) {
                listener.onClockSyncError(error);
            }
        }

        @Override
        public void onCancel() {

        }

    };

    public interface ClockSyncDispatchListener {

        /**
         * Called when clock synch request was successful.
         */
        public void onClockSyncSuccess(long utcTimeReturnedByServer, long timeWhenSynchCompleted);

        /**
         * Called when the clock synch request took longer than the server's
         * accepted request time.
         */
        public void onClockSyncTookTooLong();

        /**
         * Called when clock synch request failed for some reason.
         */
        public void onClockSyncError(SHError error);

    }
}
