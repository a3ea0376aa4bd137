/*
 * Opens the Settings screen of MainActivity through the drawer under Robolectric and checks its
 * rows: language, start view, history removal, build version with the accessibility link, and the
 * entries shown once a phone is registered. settings() does the drawer steps; tapSetting and
 * shownDetail find a row by comparing each Setting's title with a string resource in the current
 * language and scroll it into view before acting; tapDialogRow picks a row in the most recent list
 * dialog. The language test builds per-locale Resources with resources() and uses onlyIn() to
 * gather the strings that differ between Swedish and English. Screens.freshStart runs before every
 * test, and each test builds its own activity.
 */
package com.quarozo.Karlstadsbuss.modules.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.modules.live.map.LiveMapFragment;

import se.cytatia.bim.CardListActivity;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.preferences.SetEmailActivity;
import se.cytatia.bim.util.PrefUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S4: the Settings screen, reached through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    /** Starts the app and opens Settings from the drawer. */
    private static MainActivity settings() {
        // No extras are passed, so the start view comes from the stored setting; the start-view
        // test relies on this when it starts the app again.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(2000);
        // The first start in a process asks for the location permission.
        shadowOf(activity).clearNextStartedActivities();
        // The drawer opens from the navigation icon, and row 8 of left_drawer is the row this
        // helper taps to reach Settings.
        Screens.tapNavigationIcon(activity);
        Screens.settle(1000);
        Screens.tapRow((ListView) activity.findViewById(R.id.left_drawer), 8);
        Screens.settle(1000);
        return activity;
    }

    /** Taps the settings row with this title. */
    private static void tapSetting(Activity activity, int title) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched on their title text in the current language, so the lookup still
            // works after a language change; the first matching row is used.
            if (((SettingsListFragment.Setting) list.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
                // setSelection scrolls the row into view before the tap, because a ListView has
                // child views only for visible rows.
                list.setSelection(i);
                Screens.settle(100);
                Screens.tapRow(list, i);
                Screens.settle(1000);
                return;
            }
        }
        // Reaching here means no row has this title in the current language.
        throw new AssertionError("no setting " + activity.getString(title));
    }

    /** The detail line of the settings row with this title, scrolled into view. */
    private static String shownDetail(Activity activity, int title) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((SettingsListFragment.Setting) list.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
                list.setSelection(i);
                Screens.settle(100);
                // getChildAt counts visible children only, so the adapter index is shifted by
                // getFirstVisiblePosition: with the row at 5 and the first visible at 3, child 2
                // is read. Its texts come in order, and the text right after the title is taken as
                // the detail.
                List<String> texts = Screens.texts(list.getChildAt(i - list.getFirstVisiblePosition()));
                return texts.get(texts.indexOf(activity.getString(title)) + 1);
            }
        }
        throw new AssertionError("no setting " + activity.getString(title));
    }

    /** Taps a row of the shown list dialog (language or start view). */
    private static void tapDialogRow(int position) {
        // Only the latest dialog is searched, so the list dialog must have just been opened by
        // tapSetting.
        Screens.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), position);
        Screens.settle(1500);
    }

    /** The app's strings in one language that read differently in the other. */
    private static List<String> onlyIn(Activity activity, String language, String other) throws Exception {
        List<String> out = new ArrayList<>();
        Resources mine = resources(activity, language), theirs = resources(activity, other);
        for (Field field : R.string.class.getFields()) {
            // Each R.string field is a static int read by reflection, hence the null receiver, and
            // is looked up in both locales; strings that read the same in both are left out, so
            // only text that reveals the other language stays.
            String text = mine.getString(field.getInt(null));
            if (!text.equals(theirs.getString(field.getInt(null)))) {
                out.add(text);
            }
        }
        return out;
    }

    private static Resources resources(Activity activity, String language) {
        // A copy of the current Configuration is changed, so the activity's own resources keep
        // their locale.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return activity.createConfigurationContext(configuration).getResources();
    }

    @Test
    public void languageChoiceRelaunchesWithEveryTextInThatLanguage() throws Exception {
        Activity activity = settings();
        // Row 0 of the language dialog is expected to give Swedish and row 1 English; each pair is
        // the chosen language and then the other one.
        String[][] choices = {{"sv", "en"}, {"en", "sv"}};
        for (int row = 0; row < 2; row++) {
            tapSetting(activity, R.string.preference_about_app_language);
            tapDialogRow(row);
            // Choosing a language finishes this activity; Screens.current gives the relaunched
            // one, which the loop reuses for the next choice.
            assertTrue(activity.isFinishing());
            activity = Screens.current(activity);
            List<String> texts = Screens.texts(activity.getWindow().getDecorView());
            // The relaunched screen must show the Settings drawer label in the chosen language,
            // and none of its texts may be a string that reads differently in the other language.
            assertTrue(texts.contains(resources(activity, choices[row][0]).getString(R.string.drawer_settings)));
            List<String> foreign = onlyIn(activity, choices[row][1], choices[row][0]);
            for (String text : texts) {
                assertFalse(text, foreign.contains(text));
            }
        }
    }

    @Test
    public void startViewChoiceIsKeptAndTheMenuOpensOnLaterStarts() {
        MainActivity activity = settings();
        tapSetting(activity, R.string.preference_select_start_view);
        // Row 9 of the start-view dialog must be the menu choice, as the row's detail then shows.
        tapDialogRow(9);
        String menu = activity.getString(R.string.drawer_menu);
        assertEquals(menu, shownDetail(activity, R.string.preference_select_start_view));
        activity.finish();

        // A second activity starts on the stored choice; the drawer is still closed after the
        // first settle and open after the second, so it opens only after a delay.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        DrawerLayout drawer = again.get().findViewById(R.id.drawer_layout);
        Screens.settle(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Screens.settle(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Behind the open menu, content holds the LiveMapFragment added under the tag
        // AddedFromMenu.
        assertTrue(again.get().getSupportFragmentManager().findFragmentByTag("AddedFromMenu") instanceof LiveMapFragment);
        // With the menu as start view, Back on the open drawer leaves the app.
        again.get().onBackPressed();
        assertTrue(again.get().isFinishing());

        // A new Settings screen must still show the menu as detail, so the choice was kept.
        assertEquals(menu, shownDetail(settings(), R.string.preference_select_start_view));
    }

    @Test
    public void removingHistoryEmptiesBothHistories() {
        MainActivity activity = settings();
        // One search-history point and a non-empty journeys history are stored first, so the
        // removal has something to clear in each; the settle gives the background add time before
        // the count is read.
        PointHistory.addToSearchHistoryInBackground(new Point(1, 0, "Stora torget", 0, 0, null));
        CoreConstants.getPrefs().edit().putString(PointHistory.JOURNEYS_SEARCH_HISTORY, "[{}]").apply();
        Screens.settle(500);
        assertEquals(1, PointHistory.getSearchHistory().size());

        tapSetting(activity, R.string.preference_remove_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.settle(500);
        assertEquals(0, PointHistory.getSearchHistory().size());
        // The journeys history is left as an empty JSON array, not removed from the preferences.
        assertEquals("[]", CoreConstants.getPrefs().getString(PointHistory.JOURNEYS_SEARCH_HISTORY, null));
    }

    @Test
    public void buildShowsAndTheAccessibilityLinkOpensTheBrowser() {
        MainActivity activity = settings();
        // The build row's detail must read the version name.
        assertEquals("5.4.0", shownDetail(activity, R.string.preference_about_app_build_version));
        // No browser on the phone: the link does nothing.
        tapSetting(activity, R.string.preference_about_app_availability);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An activity with a filter for ACTION_VIEW, the DEFAULT category and the https scheme
        // lets the link resolve, so the second tap must start a view intent for the accessibility
        // statement's address.
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_DEFAULT);
        browsable.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, browsable);
        tapSetting(activity, R.string.preference_about_app_availability);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/customer-service/accessibility-statement/", view.getDataString());
    }

    @Test
    public void registeredPhoneGetsItsEntriesAndAppId() throws Exception {
        // The phone is registered before Settings is built, so the screen opens in the registered
        // state.
        Registration.register(3, "0706000001");
        MainActivity activity = settings();
        String appId = shownDetail(activity, R.string.preference_about_app_id);
        // The app id detail must equal the stored preference and must not be 0.
        assertEquals(PrefUtil.getApplicationAppidPref(activity), appId);
        assertFalse(appId.equals("0"));
        assertEquals("5.4.0", shownDetail(activity, R.string.preference_about_app_build_version));

        // titles, screens and actions are parallel arrays: tapping row i must start screens[i]
        // with actions[i], where null means the intent has no action, and the two rows that open
        // RegisterActivity differ only in their action.
        int[] titles = {R.string.preference_register_new_phone_title, R.string.preference_change_email_title,
                R.string.preference_my_credit_cards, R.string.preference_show_terms};
        Class<?>[] screens = {RegisterActivity.class, SetEmailActivity.class, CardListActivity.class, RegisterActivity.class};
        String[] actions = {"se.cytatia.bim.register_new_phonenumber", null, null, "se.cytatia.bim.show_last_accepted_user_agreement"};
        for (int i = 0; i < titles.length; i++) {
            tapSetting(activity, titles[i]);
            // Robolectric's getNextStartedActivity removes the intent it returns, so each pass
            // sees only the intent from its own tap.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(actions[i], next.getAction());
        }
    }
}
