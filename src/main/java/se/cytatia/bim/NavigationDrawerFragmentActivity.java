package se.cytatia.bim;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import se.cytatia.karlstadsbuss.menudrawermodule.MenuDrawerController;

/**
 * Base for toolbar screens with the menu drawer. The subclass layout holds a DrawerLayout with id
 * drawer_layout and the drawer's ListView with id left_drawer; the subclass implements
 * MenuDrawerController.MenuDrawerListener to get the menu clicks.
 */
public abstract class NavigationDrawerFragmentActivity extends ToolbarFragmentActivity {

	protected MenuDrawerController mMenuDrawerController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built after the base has set the layout and the language, so the drawer titles come in
		// the app language.
		mMenuDrawerController = new MenuDrawerController(this, (DrawerLayout) findViewById(R.id.drawer_layout),
				(ListView) findViewById(R.id.left_drawer));
	}

	/**
	 * The menu icon opens the drawer; any other icon goes back. The icon is this screen's own, taken
	 * when it is set: the static mLogoResId holds whatever another activity set last.
	 */
	@Override
	protected void setupActionBar(Drawable drawable) {
		super.setupActionBar(drawable);
		final int logoResId = mLogoResId;
		setToolbarNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (logoResId == R.drawable.ic_menu) {
					mMenuDrawerController.toggleDrawerLayout();
				} else {
					onBackPressed();
				}
			}
		});
	}

	public MenuDrawerController getMenuDrawerController() {
		return mMenuDrawerController;
	}
}
