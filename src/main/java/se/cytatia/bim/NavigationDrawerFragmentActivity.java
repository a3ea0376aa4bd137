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

	/** The menu icon opens the drawer; any other icon goes back. */
	@Override
	protected void setupActionBar(Drawable drawable) {
		super.setupActionBar(drawable);
		setToolbarNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLogoResId == R.drawable.ic_menu) {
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
