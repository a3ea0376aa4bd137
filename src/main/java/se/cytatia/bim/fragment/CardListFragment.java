/*
 * Lists the stored credit cards and lets the user delete one by long-pressing it, or delete all
 * through a clear-all button, each after a confirmation dialog. The list is rebuilt from the card
 * handler's pan-hash collection after each change, and the clear-all button is hidden while that
 * collection is empty. Deleting the last card, or all cards, through this screen also sets the
 * authentication PIN back to the default preference value.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import se.cytatia.bim.R;
import se.cytatia.bim.adapter.CreditCardListAdapter2;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.resourceutil.TextViewCustomFont;

public class CardListFragment extends SuperListFragment {
    private final String logTag = "CardListFragment";
    /**
     * Debug logging is on only when both constants are true.
     */
    private static final boolean debugEnabled = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
    private Button clearAllButton;
    private View rootView;
	
	/**
	 * Replaced by a new adapter on every refresh instead of being updated in place.
	 */
	protected CreditCardListAdapter2 adapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debugEnabled) Log.d(logTag,"onCreateView");
		rootView = inflater.inflate(R.layout.card_list_fragment, container, false);
	    // Must run after the inflate, because it looks up the button in rootView. refreshCardList
	    // later relies on clearAllButton having been set here.
	    setupClearAllButton();
		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A long press vibrates for 100 ms and asks to delete the pressed card. Returning true
        // consumes the press.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                final CreditCardInfo card = (CreditCardInfo) getListView().getItemAtPosition(pos);
                confirmDeleteCard(card);
                return true;
            }
        });
    }

	private void setupClearAllButton() {
	    clearAllButton = (Button) rootView.findViewById(R.id.clear_all_credit_cards_txt);
        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDeleteAllCards();
            }
        });
    }

    private void confirmDeleteAllCards() {
    	final DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(getActivity().getApplicationContext());
    	// The delete confirmation appears only when at least one card exists. Otherwise an
    	// information dialog is shown with only a positive button, since null is passed for the
    	// negative one.
    	if (databaseAdapter.getPanHash().size() > 0) {
    		showConfirmDialog(getString(R.string.preference_delete_credit_cards),getString(R.string.preference_delete_credit_card_confirmation),
    				new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// After the table is cleared, the list is rebuilt, which hides the
							// clear-all button, and then the PIN is reset because no cards remain.
							databaseAdapter.deleteAllCreditCardInfoTable();
							refreshCardList();
						    PrefUtil.setAutheticationPinCode(getActivity(), getString(R.string.default_pref_string));
						}
					}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// nothing to do.. the user presses 'no'..
						}
    			}); 
    	} else {
    		showConfirmDialog(getString(R.string.preference_delete_credit_cards),getString(R.string.preference_delete_credit_card_no_cards),
    			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// nothing to do.. the user presses 'ok'..
					}},
				null); 
    	}
	}

	/**
	 * Inflates the custom dialog layout, hides its text field and puts the title and body into the
	 * two labels. The negative button is added only when a listener for it is given.
	 */
	private void showConfirmDialog(final String title, final String body, final DialogInterface.OnClickListener yesOnClick, final DialogInterface.OnClickListener noOnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_custom_layout, null);
        TextViewCustomFont tv1 = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard);
        TextViewCustomFont tv2 = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard2);
        EditText editText = (EditText) view.findViewById(R.id.editTextSaveCard);
        editText.setVisibility(View.GONE);
        tv1.setText(title);
        tv2.setText(body);

        builder.setPositiveButton(android.R.string.yes, yesOnClick);
        if (noOnClick != null) builder.setNegativeButton(android.R.string.no, noOnClick);
        builder.setView(view);
        builder.show();

    }

    @Override
    public void onResume() {
        // Sets the empty view on each resume, so an empty adapter shows the empty-list view
        // instead of a blank list.
        View emptyView = rootView.findViewById(R.id.card_list_empty_list);
        getListView().setEmptyView(emptyView);
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		if (debugEnabled) Log.d(logTag, "onListItemClick p:" +position);
        super.onListItemClick(l, v, position, id);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first list is built here, after onCreateView has created the clearAllButton that
		// refreshCardList shows or hides.
		refreshCardList();
	}

    private void refreshCardList() {
        // Each refresh builds the adapter from the card handler's current pan-hash collection, so
        // the list matches what is stored at that moment.
        adapter = new CreditCardListAdapter2(getActivity(), R.layout.ticket_purchase_credit_card_dropdown_view, R.id.ticket_purchase_credit_card_row_name, CreditCardHandler.getInstance(getActivity()).getPanHash());
        setListAdapter(adapter);
        if (adapter.getCount() == 0 ) {
            clearAllButton.setVisibility(View.GONE);
        } else {
            clearAllButton.setVisibility(View.VISIBLE);
        }
    }
	
    private void confirmDeleteCard(final CreditCardInfo card) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(card.getName());
        builder.setMessage(getString(R.string.card_list_delete_card_confirmation));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CreditCardHandler.getInstance(getActivity()).deletePanHash(card.getPanHash());
                refreshCardList();
                
                // The PIN is reset only when this deletion leaves zero cards; deleting one card of
                // several keeps the PIN.
                if(CreditCardHandler.getInstance(getActivity()).getPanHash().size() == 0){
                    PrefUtil.setAutheticationPinCode(getActivity(), getString(R.string.default_pref_string));
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do.. the user presses 'no'..
            }
        });
        builder.show();
	}

    /**
     * Sets the host activity's title when attached; onDetach sets it to the preferences title.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Set title in parent activity
        Activity parentActivity = getActivity();
        parentActivity.setTitle(R.string.preference_my_credit_cards);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Set title in parent activity
        Activity parentActivity = getActivity();
        parentActivity.setTitle(R.string.ticket_list_menu_preferences);
    }
}
