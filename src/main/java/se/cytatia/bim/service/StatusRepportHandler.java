/*
 * Queues ticket status reports in the local database and uploads them to the server, clearing the
 * stored queue when the server answers with data. Both public entry points reload the whole queue
 * from the database into the shared statusReports field before sendStatusReports passes it on.
 * Each upload therefore carries every report still stored, not only the newest one. Errors and
 * cancellations leave the rows in place, so a later checkIfThereIsStatusReportToReport call sends
 * them again.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

public class StatusRepportHandler implements OnHttpModelControlListener{
	
	private static StatusRepportHandler instance;
	
	private DatabaseAdapter databaseAdapter=null;
	/**
	 * Holds the last list read from the database; sendStatusReports sends whatever this field
	 * holds, so it must be loaded before each send.
	 */
	private ArrayList<StatusReportType> statusReports;
	private Context context;
	
	
	public StatusRepportHandler(Context context){
		
		this.context=context;
		databaseAdapter=DatabaseAdapter.getInstance(context);
		
		
	}
	
	public static StatusRepportHandler getInstance(Context context){
		if (instance == null) {
			instance = new StatusRepportHandler(context);
		}
		return instance;
		
	}
	
public synchronized void checkIfThereIsStatusReportToReport(){
		
		statusReports= databaseAdapter.getStatusRepports();
		
		// An empty or null queue makes no server call.
		if(statusReports!=null && statusReports.size()>0){
			sendStatusReports();
		}
		
	}

public void registerTicketStatus(StatusReportType statusReportType){
	
	// The new report is stored before sending, so it stays queued if the upload fails; reloading
	// afterwards lets older unsent reports go out with it.
	databaseAdapter.addStatus(statusReportType);
	
	statusReports= databaseAdapter.getStatusRepports();
	
	if(statusReports==null){
		statusReports = new ArrayList<StatusReportType>();
	}
	
	sendStatusReports();
	
	
	
}

private void sendStatusReports() {
	
	String userAppID = PrefUtil.getApplicationAppidPref(context);
	
	String applicationGuid=PrefUtil.getApplicationGuidPref(context);
	
	final InputStream keyStoreStream =  context.getResources().openRawResource(R.raw.keystore);
	
	ServerCommunicator.getInstance().registerTicketStatus(userAppID, applicationGuid, statusReports, keyStoreStream, this);
	
}

@Override
public void onData(Object data, Object extra) {
	
	// Any data response counts as acceptance, and every stored report is deleted.
	databaseAdapter.deleteAllRowsStatusRepportTable();
	
	
}

@Override
public void onCancel() {
	
}

@Override
public void onError(SHError e) {
	
}


	
	

}
