/*
 * Routes stored card PAN hash records through DatabaseAdapter behind a lazily created singleton.
 * Each method fetches DatabaseAdapter.getInstance(context) again before delegating, so the field
 * only holds the adapter from the most recent call.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CreditCardHandler {


	private static CreditCardHandler instance;
	private DatabaseAdapter databaseAdapter = null;
	private Context context;

	public CreditCardHandler(Context context) {
		this.context = context;
		databaseAdapter = DatabaseAdapter.getInstance(context);
	}
	
	/**
	 * The first call creates the instance with its context; later calls return that instance and
	 * ignore their argument. The constructor is public, so separate instances can still be built
	 * with new.
	 */
	public static CreditCardHandler getInstance(Context context) {
		if( instance==null )
			instance = new CreditCardHandler(context);
		return instance;
	}

	public void addPanHash(CreditCardInfo creditCardHash) {
		// Re-fetched on every call rather than relying on the adapter captured in the constructor.
		databaseAdapter = DatabaseAdapter.getInstance(context);
		databaseAdapter.addPanHash(creditCardHash);
	}
	
	public ArrayList<CreditCardInfo> getPanHash() {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		return databaseAdapter.getPanHash();
	}

	public CreditCardInfo getActiveCreditCardInfo(){
		databaseAdapter = DatabaseAdapter.getInstance(context);
		return databaseAdapter.getActiveCreditCardInfo();
	}

	public void setActiveCreditCardInfo(CreditCardInfo creditCardHash) {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		databaseAdapter.setActiveCreditCardInfo(creditCardHash);
	}

	public void deleteAllCreditCardInfoTable() {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		databaseAdapter.deleteAllCreditCardInfoTable();
	}

	public void deletePanHash(String panHash) {
		databaseAdapter = DatabaseAdapter.getInstance(context);
		databaseAdapter.deletePanHash(panHash);
    }
  
}
