/*
 * Base for the app's screens: onCreate paints the window background, blacks out the status bar on
 * Lollipop and later, inflates the subclass layout, wires the subclass toolbar as the support
 * action bar and applies the saved or device-derived language. Subclasses choose the layout and
 * toolbar through the two abstract id methods, returning 0 to skip either step. The title,
 * navigation icon and custom action-bar helpers all work on the stored toolbar, so they need a
 * nonzero toolbar id. The navigation icon calls onBackPressed, letting subclasses route it through
 * their own back handling.
 */
package se.cytatia.bim;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.resourceutil.BusLineInfo;
import se.cytatia.resourceutil.FontUtils;
import se.cytatia.resourceutil.SystemBarTintManager;

public abstract class ToolbarFragmentActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares the last logo id set by setLogoDrawable; subclasses read it
     * to tell which icon the home button shows; -1 until the first call.
     */
    public static int mLogoResId = -1;
    private Toolbar toolbar;

    protected SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.kb_light_blue));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // The layout comes first because the toolbar is looked up in it by id right after.
        int mainLayoutId = getMainLayoutResId();
        if (mainLayoutId != 0) {
            setContentView(mainLayoutId);
        }

        int toolbarId = getToolBarResId();
        if (toolbarId != 0) {
            setupToolbar((Toolbar) findViewById(toolbarId));
        }

        final String langPref = PrefUtil.getApplicationLangPref(this);
        // An empty preference means no language has been chosen yet: devices set to Swedish get
        // "sv", all others "en", and the choice is saved so later starts take the else branch.
        if (langPref.isEmpty()) {
            final String language = Locale.getDefault().getLanguage();
            if (language.equals("sv")) {
                setApplicationLanguage("sv");
            } else {
                setApplicationLanguage("en");
            }
        } else {
            // Uses the stored value as is, so a saved language wins over the device locale.
            Localizer.update(this, langPref);
        }
    }

    protected abstract int getToolBarResId();

    protected abstract int getMainLayoutResId();

    private void setApplicationLanguage(final String language) {
        PrefUtil.setApplicationLangPref(this, language);
        Localizer.update(this, language);
    }

    /**
     * Not called from onCreate; subclasses call it to get a translucent, black-tinted status bar
     * on KitKat and later.
     */
    protected void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(getResources().getColor(R.color.black));
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            // offset the content by the action bar height and the system bar insets
            int actionBarDefault = (int) getResources().getDimension(R.dimen.actionBarSize);

            // Top padding adds the actionBarSize dimension to the status bar inset, e.g. 56 px
            // plus 24 px gives 80 px, so content starts below both bars; right and bottom take the
            // system bar insets.
            window.getDecorView().findViewById(android.R.id.content)
                    .setPadding(0, actionBarDefault + config.getPixelInsetTop(false), config.getPixelInsetRight(),
                            config.getPixelInsetBottom());
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        this.toolbar.setVisibility(View.VISIBLE);
        // Must precede setLogoDrawable, because setupActionBar reads getSupportActionBar, which is
        // backed by this toolbar only after this call.
        setSupportActionBar(this.toolbar);
        setLogoDrawable(R.drawable.ic_back);
        // + elevation support
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.actionbar_elevation));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the toolbar is pushed down by the actionBarPadding dimension,
            // leaving room for the status bar.
            int statusBarHeight = (int) getResources().getDimension(R.dimen.actionBarPadding);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    @Override
    public void setTitle(int id) {
        // Needs the toolbar set up and its layout to contain the title view; the typeface is
        // reapplied on each call.
        TextView textView = (TextView) toolbar.findViewById(R.id.text_view_toolbar_title);
        textView.setTypeface(FontUtils.getFGBook(this));
        textView.setText(getString(id));
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView = (TextView) toolbar.findViewById(R.id.text_view_toolbar_title);
        textView.setTypeface(FontUtils.getFGBook(this));
        textView.setText(title);
    }

    public void setLogoDrawable(int resId) {
        // Stored before the drawable is applied, so handlers reading mLogoResId see the new icon.
        mLogoResId = resId;
        setupActionBar(getResources().getDrawable(mLogoResId));
    }

    protected void setupActionBar(Drawable drawable) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(drawable);
        // Each call replaces the previous navigation listener; clicks go through onBackPressed so
        // subclass overrides apply.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

    }

    protected int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the theme's complex dimension to pixels; stays 0 if the theme does not
            // resolve actionBarSize.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Returns the status bar height
     */
    protected int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, so the method then
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean isCustomActionBarVisible() {
        View customActionBar = toolbar.findViewById(R.id.custom_ab);
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return customActionBar.getVisibility() == View.VISIBLE;
    }

    public void hideCustomActionBar() {
        View customActionBar = toolbar.findViewById(R.id.custom_ab);
        // Reverses both show methods: the standard bar returns and the search field is hidden; the
        // route icon is not reset here.
        customActionBar.setVisibility(View.GONE);
        View standardActionBar = toolbar.findViewById(R.id.standard_ab);
        standardActionBar.setVisibility(View.VISIBLE);
        View searchField = toolbar.findViewById(R.id.editTextSearch);
        searchField.setVisibility(View.GONE);
    }

    public View showCustomActionBarWithSearchBar() {
        toolbar.findViewById(R.id.custom_ab).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.standard_ab).setVisibility(View.GONE);
        toolbar.findViewById(R.id.editTextSearch).setVisibility(View.VISIBLE);
        ImageView iconView = (ImageView) toolbar.findViewById(R.id.route_icon_actionbar);
        iconView.setImageResource(R.drawable.ic_search);
        iconView.setVisibility(View.VISIBLE);
        AutoCompleteTextView searchBar = (AutoCompleteTextView) toolbar.findViewById(R.id.editTextSearch);
        // Clears any adapter left from an earlier use so old suggestions don't appear; the caller
        // gets the field back to attach its own adapter and listeners.
        searchBar.setAdapter(null);
        return searchBar;
    }

    public void showCustomActionBarWithIcon(int lineNumber) {
        toolbar.findViewById(R.id.custom_ab).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.standard_ab).setVisibility(View.GONE);
        toolbar.findViewById(R.id.editTextSearch).setVisibility(View.GONE);
        ImageView iconView = (ImageView) toolbar.findViewById(R.id.route_icon_actionbar);
        // BusLineInfo draws the icon for the given line number into the same image view the search
        // variant uses.
        BusLineInfo.addLineNumberIcon(iconView, lineNumber);
        iconView.setVisibility(View.VISIBLE);
    }

    public void setToolbarNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    public void setToolbarNavigationOnClickListener(View.OnClickListener onClickListener) {
        toolbar.setNavigationOnClickListener(onClickListener);
    }
}
