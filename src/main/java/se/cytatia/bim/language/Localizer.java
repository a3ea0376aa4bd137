/*
 * Keeps the app-wide language code and the localized strings in static fields. update checks a
 * language code, stores it and applies it to the resource configuration, and then reloads the
 * error texts and ticket type names from the resources. The getters and translateTicketTypeName
 * return those cached values, so they reflect the last update call. Before any update the error
 * texts keep their Swedish defaults and the ticket type names are null.
 */
package se.cytatia.bim.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;

/**
 * This class manages localizations on things that the server may send
 */
public class Localizer {
    public static final String LANGUAGE_CODE_SWEDISH = "sv";
    public static final String LANGUAGE_CODE_ENGLISH = Locale.ENGLISH.getLanguage();

    /**
     * Starts as Swedish and is replaced only through update.
     */
    private static String language = LANGUAGE_CODE_SWEDISH;
    private static String defaultCommunicationErrorTitle = "Kommunikationsfel";
    private static String defaultErrorBody = "V\u00e4nligen f\u00f6rs\u00f6k igen.";
    private static String defaultInternalErrorTitle = "Internt fel";
    private static String invalidResponseFromServerTitle = "Felaktigt svar fr\u00e5n server";
    /**
     * Filled by loadTicketTypeNames; these stay null until update has run.
     */
    private static String ticketTypeAdult;
    private static String ticketTypeChild;
    private static String ticketTypeDuo;
    private static String ticketTypeYouStuSen;
    private static String ticketTypeSchoolChild;

    private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

    private Localizer() {
        // Hidden constructor
    }

    /**
     * Any code missing from Locale.getISOLanguages, including null, is replaced by sv before it is
     * stored, so language always holds a code from that list.
     */
    public static void update(Context context, String language) {
        if (!isSupportedLanguage(language)) {
            if (debugLogging)
                Log.e("LanguageUpdater", "Language parameter does not represent a supported language: " + language);
            language = LANGUAGE_CODE_SWEDISH;
        }

        Localizer.language = language;

        // The application context is updated first so that app-wide resources change; on Android N
        // and later the passed context is updated as well.
        applyLocale(language, context.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applyLocale(language, context);
        }
    }

    private static void applyLocale(String language, Context context) {
        Locale locale = new Locale(language);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // From Android N on, setLocale is used; on older versions the public locale field is set
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        }
        else {
            config.locale = locale;
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context.createConfigurationContext(config);
        }
        // The strings are read again after each configuration change, so the cached texts follow
        // the new locale. On Android N and later this happens twice per update, once for each
        // context.
        loadDefaultMessages(res);
        loadTicketTypeNames(res);
    }

    private static void loadTicketTypeNames(Resources res) {
        ticketTypeAdult = res.getString(R.string.ticket_types_adult);
        ticketTypeChild = res.getString(R.string.ticket_types_child);
        ticketTypeDuo = res.getString(R.string.ticket_types_duo);
        ticketTypeYouStuSen = res.getString(R.string.ticket_types_you_stu_sen);
        ticketTypeSchoolChild = res.getString(R.string.ticket_types_school_child);

    }

    /**
     * A linear scan with exact, case-sensitive matching, so SV is rejected while sv passes.
     */
    private static boolean isSupportedLanguage(String language) {
        boolean getLanguageParamRepresentsSupportedLanguage = false;

        String[] availableLanguages = Locale.getISOLanguages();

        for (String aLanguage : availableLanguages) {
            if (aLanguage.equals(language)) {
                getLanguageParamRepresentsSupportedLanguage = true;
                break;
            }
        }

        return getLanguageParamRepresentsSupportedLanguage;
    }

    public static String getLanguage() {
        return language;
    }

    private static void loadDefaultMessages(Resources res) {
        defaultCommunicationErrorTitle = res.getString(R.string.default_communication_error_title);
        defaultErrorBody = res.getString(R.string.default_error_body);
        defaultInternalErrorTitle = res.getString(R.string.default_internal_error_title);
        invalidResponseFromServerTitle = res.getString(R.string.invalid_response_from_server_title);
    }

    public static String getDefaultCommunicationErrorTitle() {
        return defaultCommunicationErrorTitle;
    }

    public static String getDefaultErrorBody() {
        return defaultErrorBody;
    }

    public static String getDefaultInternalErrorTitle() {
        return defaultInternalErrorTitle;
    }

    public static String getInvalidResponseFromServerTitle() {
        return invalidResponseFromServerTitle;
    }

    /**
     * Trims the input and matches it case-insensitively against the Swedish ticket type names, so
     * the input barn with spaces around it maps to the child name. Any other input, including null
     * or empty, is returned unchanged and untrimmed. Before update has run, a match returns null.
     */
    public static CharSequence translateTicketTypeName(String ticketTypeName) {
        if (!TextUtils.isEmpty(ticketTypeName)) {
            String trimmedName = ticketTypeName.trim();
            if (trimmedName.equalsIgnoreCase("Vuxen")) {
                return ticketTypeAdult;
            }
            else if (trimmedName.equalsIgnoreCase("Barn")) {
                return ticketTypeChild;
            }
            else if (trimmedName.equalsIgnoreCase("Duo/Familj")) {
                return ticketTypeDuo;
            }
            else if (trimmedName.equalsIgnoreCase("Ung/Stu/Sen")) {
                return ticketTypeYouStuSen;
            }
            else if (trimmedName.equalsIgnoreCase("Skolungdom")) {
                return ticketTypeSchoolChild;
            }
        }
        return ticketTypeName;
    }
}
