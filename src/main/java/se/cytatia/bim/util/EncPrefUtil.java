/*
 * Stores and reads values in the default SharedPreferences as text encrypted with SimpleCrypto
 * under one shared key. Each preference is addressed by a string resource id resolved through the
 * Context, so writers and readers must pass the same id. The matching decrypt method turns the
 * text back into a string, int, long or boolean. Failures never reach the caller: they are
 * reported to AnalyticsTracker, and the readers fall back to an empty string, 0 or false.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class EncPrefUtil {

	/**
	 * Key used to encrypt and decrypt the stored preference values
	 */
	public static final String sade = "ENCRYPTION_KEY_PLACEHOLDER";

	public static void encryptAndSavePref(final Context context, final int prefKeyRes, final String value) {
		try {
			final String encryptedClientKey = SimpleCrypto.encrypt(sade, value);
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor mDefaultPrefsEditor = sharedPref.edit();
			mDefaultPrefsEditor.putString(context.getString(prefKeyRes), encryptedClientKey);
			// apply() updates memory at once and writes to disk in the background, so a read made
			// right after this call sees the new value.
			mDefaultPrefsEditor.apply();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	public static boolean hasPref(final Context context, final int prefKeyRes) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Only checks that the key exists and decrypts nothing. It has no catch, so a bad resource
		// id throws to the caller.
		return sharedPref.contains(context.getString(prefKeyRes));
	}

	public static void removeSavedPref(final Context context, final int prefKeyRes) {
		try {
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor mDefaultPrefsEditor = sharedPref.edit();
			mDefaultPrefsEditor.remove(context.getString(prefKeyRes));
			mDefaultPrefsEditor.apply();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	public static String decryptStringPref(final Context context, final int prefKeyRes) {
		String retVal = "";
		try {
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String encryptedPref = sharedPref.getString(context.getString(prefKeyRes), "");

			// TextUtils.isEmpty also covers null, so a missing key returns the empty default
			// without calling decrypt.
			if (!TextUtils.isEmpty(encryptedPref)) {
					retVal = SimpleCrypto.decrypt(sade, encryptedPref);
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
		return retVal;
	}

	public static int decryptIntPref(final Context context, final int prefKeyRes) {
		int retVal = 0;
		try {
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String encryptedInt = sharedPref.getString(context.getString(prefKeyRes), "");

			if (encryptedInt.length() > 0) {
					// Decrypted text that is not a decimal int throws NumberFormatException, which
					// is caught below, so the method returns 0; a missing key also gives 0.
					retVal = Integer.parseInt(SimpleCrypto.decrypt(sade, encryptedInt));
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
		return retVal;
	}

	public static long decryptLongPref(final Context context, final int prefKeyRes) {
		long retVal = 0;
		try {
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String encryptedInt = sharedPref.getString(context.getString(prefKeyRes), "");

			if (encryptedInt.length() > 0) {
					retVal = Long.parseLong(SimpleCrypto.decrypt(sade, encryptedInt));
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
		return retVal;
	}

	public static boolean decryptBooleanPref(final Context context, final int prefKeyRes) {
		boolean retVal = false;
		try {
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String encryptedBoolean = sharedPref.getString(context.getString(prefKeyRes), "");

			if (encryptedBoolean.length() > 0) {
					// parseBoolean yields true only for the text true in any letter case; any
					// other text gives false.
					retVal = Boolean.parseBoolean(SimpleCrypto.decrypt(sade, encryptedBoolean));
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
		return retVal;
	}
}
