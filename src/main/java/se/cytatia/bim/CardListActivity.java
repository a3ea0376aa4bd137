package se.cytatia.bim;

import android.os.Bundle;

import se.cytatia.bim.fragment.CardListFragment;

/**
 * Lists the saved payment cards (CardListFragment): delete one with a long press, or all.
 */
public class CardListActivity extends ToolbarFragmentActivity {

	@Override
	protected int getMainLayoutResId() {
		return R.layout.card_list_activity;
	}

	@Override
	protected int getToolBarResId() {
		return R.id.toolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideCustomActionBar();
		// The fragment sets the title when it attaches.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CardListFragment()).commit();
		}
	}
}
