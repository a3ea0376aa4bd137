/*
 * Declares public lifecycle hooks an implementer must provide: start, resume, stop and state
 * saving.
 */
package se.cytatia.bim;

import android.os.Bundle;

public interface TicketPurchaseInterface {

    abstract public void onStart();

    abstract public void onResume();

    abstract public void onStop();

    abstract public void onSaveInstanceState(Bundle presses);

}
