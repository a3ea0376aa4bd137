/*
 * Shows the app's settings screen as a list of title and detail rows, and reacts to taps by
 * opening other activities, dialogs or a browser. onActivityCreated stores the hosting
 * MainActivity and then calls setupList, which loads every title string, builds the registered or
 * unregistered setting list and installs a SettingsListAdapter. onItemClick later identifies a
 * tapped row only by comparing its title with those stored strings. The start-view dialog writes
 * its choice to shared preferences, updates the tapped Setting in place and refreshes the adapter,
 * while the language dialog restarts the activity in the new language. handleOldSelectedStartView
 * is a separate static step that moves a value stored under an older preference key into the
 * current start-view setting.
 */
package com.quarozo.Karlstadsbuss.modules.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import se.cytatia.bim.CardListActivity;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.preferences.SetEmailActivity;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.util.ToastUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.DrawerItemInfo;

public class SettingsListFragment extends KBCoreSupportFragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onActivityCreated; the builders and navigation methods read it, so they must not run
     * before that.
     */
    private MainActivity mainActivity;
    private View rootView;
    /**
     * These title fields are filled in setupList and serve both as row titles and as the keys
     * onItemClick matches against, so if two settings had the same title text, a tap on either
     * would run the first matching action.
     */
    private String registerPhoneTitle;
    private String changeEmailTitle;
    private String creditCardsTitle;
    private String removeHistoryTitle;
    private String selectStartViewTitle;
    private String showTermsTitle;
    private String aboutLanguageTitle;
    private String buildVersionTitle;
    private String availabilityTitle;
    private String appIdTitle;
    /**
     * Maps each start-view key stored through PrefUtil to the string resource that names that
     * view; insertion order is kept and becomes the row order of the start-view dialog.
     */
    private static final LinkedHashMap<Integer, Integer> startViewLabels;
    //A flag for handled latestView selectedStartView
    public final static String LATEST_VIEW_FLAG = "latestViewFlag";
    /**
     * Older preference key for the selected start view; only handleOldSelectedStartView reads it,
     * and it deletes the key once the value is moved.
     */
    public final static String STORED_SELECTED_VIEW_INDEX_BACK_DEPRECATED = "storedSelStartViewIndex";
    /**
     * Opened by the availability row, and also used by isBrowserInstalled to check that some
     * activity can handle it.
     */
    private String accessibilityUrl = "https://app.example/customer-service/accessibility-statement/";

    /**
     * Each language option pairs a flag drawable id with a name string id; the language summary
     * and the dialog's click handler both tell the options apart by the string id alone.
     */
    private final Pair<Integer, Integer> swedishLanguage = new Pair<>(R.drawable.flag_sweden,
            R.string.preference_about_app_language_swedish);
    private final Pair<Integer, Integer> englishLanguage = new Pair<>(R.drawable.flag_england,
            R.string.preference_about_app_language_english);

    private SettingsListAdapter settingsAdapter;

    public SettingsListFragment() {
    }

    /**
     * An inner class, so the fragment can assign detail directly when the start view changes; the
     * title never changes and acts as the row's identity in onItemClick.
     */
    public class Setting {
        private String title;
        private String detail;

        public Setting(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }

    static {
        // Rows of the start-view dialog follow this order, from the latest-live entry under key 10
        // first to key 11 last.
        startViewLabels = new LinkedHashMap<>();
        startViewLabels.put(10, R.string.drawer_live_latest);
        startViewLabels.put(0, R.string.drawer_live_start);
        startViewLabels.put(1, R.string.drawer_travel_planner);
        startViewLabels.put(2, R.string.drawer_favorites);
        startViewLabels.put(3, R.string.drawer_buy_tickets);
        startViewLabels.put(9, R.string.drawer_buy_period_tickets);
        startViewLabels.put(4, R.string.drawer_tickets_archive);
        startViewLabels.put(8, R.string.drawer_traffic_info);
        startViewLabels.put(5, R.string.drawer_time_tables);
        startViewLabels.put(11, R.string.drawer_menu);
    }

    /**
     * @return The title shown in the toolbar
     */
    @Override
    protected String toolbarTitle() {
        return getString(R.string.drawer_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is stored before setupList runs because the list builders read preferences
        // through it.
        this.mainActivity = (MainActivity) this.getActivity();
        this.setupList();
    }



    private void setupList() {
        // The titles must be loaded before the lists are built, since both the builders and
        // onItemClick read these fields.
        ListView _listView = (ListView) this.rootView.findViewById(android.R.id.list);

        registerPhoneTitle = getString(R.string.preference_register_new_phone_title);
        changeEmailTitle = getString(R.string.preference_change_email_title);
        creditCardsTitle = getString(R.string.preference_my_credit_cards);
        removeHistoryTitle = getString(R.string.preference_remove_history);
        selectStartViewTitle = getString(R.string.preference_select_start_view);
        showTermsTitle = getString(R.string.preference_show_terms);
        aboutLanguageTitle = getString(R.string.preference_about_app_language);
        appIdTitle = getString(R.string.preference_about_app_id);
        buildVersionTitle = getString(R.string.preference_about_app_build_version);
        availabilityTitle = getString(R.string.preference_about_app_availability);

        // Registration decides whether the adapter gets ten rows or five, and SettingsListAdapter
        // relies on that count to place its headers.
        if(this.isRegistered()) {
            this.settingsAdapter = new SettingsListAdapter(mainActivity, R.layout.row_prefs, this.buildRegisteredSettings());
            _listView.setAdapter(this.settingsAdapter);
        }
        else {
            this.settingsAdapter = new SettingsListAdapter(mainActivity, R.layout.row_prefs, this.buildUnregisteredSettings());
            _listView.setAdapter(this.settingsAdapter);
        }

        _listView.setOnItemClickListener(this);
    }

    /**
     * @return The settings that should show up in the registered user section of the view
     */
    private ArrayList<Setting> buildRegisteredSettings() {
        ArrayList<Setting> _list = new ArrayList<>();

        _list.add(new Setting(registerPhoneTitle,
                getString(R.string.preference_register_new_phone_summary)));

        _list.add(new Setting(changeEmailTitle,
                getString(R.string.preference_change_email_summary)));

        _list.add(new Setting(creditCardsTitle,
                getString(R.string.preference_my_credit_cards_summary)));

        // The common settings add remove history, language and start view at positions 3 to 5,
        // after the three registered-only rows.
        this.addCommonSettings(_list);

        _list.add(new Setting(showTermsTitle,
                getString(R.string.preference_show_terms_summary)));
        _list.add(new Setting(appIdTitle,PrefUtil.getApplicationAppidPref(this.mainActivity)));
        _list.add(new Setting(buildVersionTitle, "5.4.0"));
        // The empty detail leaves this row as a plain link, which onItemClick opens in a browser.
        _list.add(new Setting(availabilityTitle, ""));

        return _list;
    }

    /**
     * @return The settings that should show up in the unregistered section of the view
     */
    private ArrayList<Setting> buildUnregisteredSettings() {
        ArrayList<Setting> _list = new ArrayList<>();
        this.addCommonSettings(_list);

        _list.add(new Setting(buildVersionTitle, "5.4.0"));
        _list.add(new Setting(availabilityTitle, ""));
        return _list;
    }

    /**
     * These setting can be used by both unregistered and registered user
     *
     * @param _list
     */
    private void addCommonSettings(ArrayList<Setting> _list) {
        // Any stored language other than "sv" is summarised as English.
        String currentLanguage = PrefUtil.getApplicationLangPref(this.mainActivity);

        String rmtitle = removeHistoryTitle;
        String rmsummary = getString(R.string.preference_remove_history_summary);
        _list.add(new Setting(rmtitle, rmsummary));

        String planguagetitle = aboutLanguageTitle;
        String planguagesummary = currentLanguage.equals("sv") ? this.mainActivity
                .getString(swedishLanguage.second) : this.mainActivity
                .getString(englishLanguage.second);
        _list.add(new Setting(planguagetitle, planguagesummary));

        SharedPreferences preferences = CoreConstants.getPrefs();


        // With no explicit start view saved and at least one favourite, the summary shows the
        // favourites label (key 2). For example, a fresh install with two favourites reads as
        // favourites.
        if (!PrefUtil.hasStoredSelectedViewIndex(mainActivity) && PointHistory.getFavorites().size() > 0) {
            String startviewtitle = selectStartViewTitle;
            String startviewsummary = getString(startViewLabels
                    .get(2));
            _list.add(new Setting(startviewtitle, startviewsummary));
        }
        //otherwise latest live is the default unless another start view has been selected
        else {
            // A missing flag counts as true, so by default the summary shows the latest-live label
            // (key 10).
            if (preferences.getBoolean(LATEST_VIEW_FLAG, true)) {
                String startviewtitle = selectStartViewTitle;
                String startviewsummary = getString(startViewLabels
                        .get(10));
                _list.add(new Setting(startviewtitle, startviewsummary));
            } else {
                // The saved value is looked up as a key in startViewLabels, so it has to be one of
                // that map's keys for a label to be found.
                int selectedStartView = PrefUtil.getSelectedStartView(this.mainActivity);

                String startviewtitle = selectStartViewTitle;
                String startviewsummary = getString(startViewLabels
                        .get(selectedStartView));

                _list.add(new Setting(startviewtitle, startviewsummary));
            }
        }
    }

    /**
     * @return A list for the flag and name pairs
     */
    private ArrayList<Pair<Integer, Integer>> buildLanguageOptions() {
        ArrayList<Pair<Integer, Integer>> _list = new ArrayList<>();
        _list.add(swedishLanguage);
        _list.add(englishLanguage);
        return _list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles are checked in this order and the first equal one decides the action; a title
        // with no branch, such as app id or build version, does nothing.
        final SettingsListFragment.Setting _setting = (Setting) parent.getItemAtPosition(position);
        final String _title = _setting.getTitle();

        if (_title.equals(registerPhoneTitle)) {
            this.registerNewPhoneNumber();
        } else if (_title.equals(this.changeEmailTitle)) {
            this.openSetEmail();
        } else if (_title.equals(this.creditCardsTitle)) {
            this.openCardList();
        } else if (_title.equals(this.removeHistoryTitle)) {
            this.showRemoveHistoryDialog();
        } else if (_title.equals(this.selectStartViewTitle)) {
            this.showStartViewDialog(_setting);
        } else if (_title.equals(this.showTermsTitle)) {
            this.showUserAgreement();
        } else if (_title.equals(this.aboutLanguageTitle)) {
            this.showLanguageDialog();
        } else if (_title.equals(this.availabilityTitle)){
            // When nothing can handle the URL the tap is ignored, because startActivity would
            // otherwise throw ActivityNotFoundException.
            if (this.isBrowserInstalled()) {
                Intent _browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.accessibilityUrl));
                startActivity(_browserIntent);
            }
        }
    }

    public Boolean isBrowserInstalled() {
        Uri _uri = Uri.parse(this.accessibilityUrl);

        Intent _intent = new Intent(Intent.ACTION_VIEW, _uri);
        //This is a fragment so we get the activity's package manager
        PackageManager _manager = this.getActivity().getPackageManager();
        // resolveActivity returns null when no installed activity can handle the view intent.
        return _intent.resolveActivity(_manager) != null;
    }

    private void showLanguageDialog() {
        final Dialog dialog = new Dialog(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_settings_language_layout, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.dialogListView);
        final ArrayList<Pair<Integer, Integer>> languages = this.buildLanguageOptions();
        listView.setAdapter(new LanguageSettingSpinnerAdapter(getActivity(),
                R.layout.dialog_settings_language_row, languages));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped option is recognised by its name string id. After either change the
                // push token is sent again and the dialog is closed.
                if (languages.get(position).second == R.string.preference_about_app_language_english) {
                    changeLanguage("en");
                } else if (languages.get(position).second == R.string.preference_about_app_language_swedish) {
                    changeLanguage("sv");
                }
                // This runs after changeLanguage has already started the new activity and called
                // finish, which is why the send is delayed and uses the application context.
                sendPushRegistrationTokenToServer();
                dialog.dismiss();
            }


        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Sends the push registration token to the server after a short delay
     */
    protected void sendPushRegistrationTokenToServer() {
        // The context is taken now, while the fragment is still attached, because the runnable may
        // run after the activity has finished.
        final Context ctx = getContext().getApplicationContext();
        // A Handler created without a looper uses the current thread's looper, here the main
        // thread that delivered the click, and the send runs 1000 ms later.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                String pushToken = PrefUtil.getPushRegistrationToken(ctx);
                String phoneNbr = PrefUtil
                        .getRegistredPhoneNumber(ctx);

                ServerCommunicator.getInstance().registerPushToken(pushToken, phoneNbr,
                        new OnHttpModelControlListener.Ignore(),
                        ctx.getResources().openRawResource(R.raw.keystore));
            }
        }, 1000);

    }

    private void showStartViewDialog(final Setting setting) {
        final Dialog dialog = new Dialog(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_settings_language_layout, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.dialogListView);
        // The dialog reuses the language dialog's layouts; its items are the keys of
        // startViewLabels in insertion order.
        final StartViewSettingSpinnerAdapter adapter = new StartViewSettingSpinnerAdapter(getActivity(),
                R.layout.dialog_settings_language_row, SettingsListFragment.startViewLabels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 0 is key 10, which only sets the latest-view flag. Position 2
                // is key 1, which clears the flag and saves 1 as the start view, after which the
                // row's detail becomes the travel planner label.
                if (adapter.getItem(position) == 10) {
                    CoreConstants.getPrefs().edit().putBoolean(LATEST_VIEW_FLAG, true).apply();
                } else {
                    CoreConstants.getPrefs().edit().putBoolean(LATEST_VIEW_FLAG, false).apply();
                    PrefUtil.setSelectedStartView(mainActivity, adapter.getItem(position));
                }
                // The Setting is changed in place and notifyDataSetChanged redraws it, so the list
                // shows the new choice without being rebuilt.
                setting.detail = getActivity().getString(SettingsListFragment.startViewLabels
                        .get(adapter.getItem(position)));
                settingsAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    public void registerNewPhoneNumber() {
        Intent i = new Intent(this.mainActivity, RegisterActivity.class);
        // The action string tells RegisterActivity which flow to run; showUserAgreement starts the
        // same activity with a different action.
        i.setAction("se.cytatia.bim.register_new_phonenumber");
        this.mainActivity.startActivity(i);
    }

    private void changeLanguage(String language) {
        PrefUtil.setApplicationLangPref(this.mainActivity, language);
        // The preference is saved before the restart so that the new activity starts in the chosen
        // language.
        Localizer.update(this.mainActivity, language);

        // Create a new boot intent
        Intent bootActivity = new Intent(this.mainActivity, this.mainActivity.getClass());
        bootActivity.putExtra("action", 6);
        // With these flags the restarted activity replaces the current one instead of stacking on
        // top of it, and finish closes this instance.
        bootActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        this.mainActivity.startActivity(bootActivity);
        this.mainActivity.finish();
    }

    /**
     * @return Whether the application is registered and confirmed with an app id and guid
     */
    private boolean isRegistered() {
        // Registered means confirmed, with a non-empty app id and a guid longer than five
        // characters; anything else gets the shorter list.
        return PrefUtil.getIsApplicationRegistredAndConfirmedPref(this.mainActivity)
                && PrefUtil.getApplicationAppidPref(this.mainActivity).length() > 0
                && PrefUtil.getApplicationGuidPref(this.mainActivity).length() > 5;
    }

    private void showRemoveHistoryDialog() {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(
                R.string.search_delete_history,
                R.string.preference_remove_history_dialog,
                R.string.ticket_list_consumed_dialog_positive_button_str,
                R.string.ticket_list_consumed_dialog_negative_button_str);
        dialog.setCallback(new BimDialogFragmentListener() {

            @Override
            public void onPositiveButton() {
                // Both the search history and the journey search history are cleared in the
                // background, and the toast appears immediately without waiting for them.
                PointHistory.clearSearchHistoryInBackground();
                PointHistory.clearSearchHistoryForJourneysInBackground();
                ToastUtil.showToast(SettingsListFragment.this.getContext(), R.string.cleared_history);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
            }
        });

        dialog.show(this.getActivity().getSupportFragmentManager(), "");
    }

    private void showUserAgreement() {
        Intent i = new Intent(this.mainActivity, RegisterActivity.class);
        i.setAction("se.cytatia.bim.show_last_accepted_user_agreement");
        this.mainActivity.startActivity(i);
    }

    private void openSetEmail() {
        Intent i = new Intent(this.mainActivity, SetEmailActivity.class);
        this.mainActivity.startActivity(i);
    }

    private void openCardList() {
        Intent i = new Intent(this.mainActivity, CardListActivity.class);
        this.mainActivity.startActivity(i);
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_menu;
    }
    /**
     * Moves a start view saved under the older key into the current setting. It returns at once
     * when that key is absent; otherwise it translates the stored index through DrawerItemInfo,
     * removes the old key and saves the result with PrefUtil, so calling it again does nothing.
     */
    public static void handleOldSelectedStartView(Context context) {
        SharedPreferences prefs = CoreConstants.getPrefs();
        if (!prefs.contains(STORED_SELECTED_VIEW_INDEX_BACK_DEPRECATED))
            return;
        // The default of 10 is never used, since the key has just been found present.
        int oldSelectedIndex = prefs.getInt(
                STORED_SELECTED_VIEW_INDEX_BACK_DEPRECATED,
                10);
        oldSelectedIndex = DrawerItemInfo.translateOldDrawerIndexForSettingStartView(
                oldSelectedIndex, 11);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(STORED_SELECTED_VIEW_INDEX_BACK_DEPRECATED);
        edit.apply();
        PrefUtil.setSelectedStartView(context, oldSelectedIndex);
    }
}
