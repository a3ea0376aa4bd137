/*
 * Holds a process-wide binding to BimService so callers can reach the running instance.
 * bindServices binds with BIND_AUTO_CREATE, which creates the service if needed. The connection
 * callback stores the instance from LocalBinder and sets bound. unBindServices unbinds only while
 * bound, and BimService calls it from both onStopJob and onDestroy.
 */
package se.cytatia.bim.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import se.cytatia.bim.util.AnalyticsTracker;

public class ServiceHandler {
	
	private BimService service = null; 
	/**
	 * Only the connection callbacks below change this flag.
	 */
	boolean bound = false;

	private static ServiceHandler instance;

	public static ServiceHandler getInstance() {
		if( instance==null )
			instance =  new ServiceHandler();
	   	return instance;
	}

	private ServiceHandler() {

	}
	
	/**
	 * Bind a service to this context (activity or application)
	 */
	public void bindServices(Context context) {
		// Every caller shares the single connection object, so each bind from each context goes
		// through the same callbacks.
		context.bindService( new Intent(context, BimService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to BimService, cast the IBinder and get the BimService instance
            BimService.LocalBinder binder = (BimService.LocalBinder) service;
            // The cast only holds for the in-process LocalBinder from BimService.
            ServiceHandler.this.service = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // service keeps the last instance, so getService may still return it after a
            // disconnect.
            bound = false;
        }
    };
    
    /**
     * Unbind the service
     */
    public void unBindServices(Context context) {
        try {
        	if (bound) {
                context.unbindService( connection );
            }
        } catch (Exception e) {
        	// An unbind that throws, such as for a connection not registered with this context, is
        	// reported to analytics instead of propagating.
        	AnalyticsTracker.getInstance().reportException( e );
		}
    }

    /**
     * Null until the first connection has completed.
     */
    public BimService getService() {
    	return service;
	}
}
