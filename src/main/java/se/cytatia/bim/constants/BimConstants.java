/*
 * Holds app-wide static values: debug switches that setupDebugConstants derives from ALLOW_DEBUG,
 * the server URL, device and OS strings built from android.os.Build when the class loads, result
 * and protocol codes, and short log codes grouped in MajorErrors.
 */
package se.cytatia.bim.constants;

import android.content.Context;
import android.os.Build;

public class BimConstants {

	public static boolean ALLOW_DEBUG;

	public static boolean DEBUG_EVERYTHING = false;
	public static boolean DEBUG_SERVER_COMMUNICATION = false;
	public static boolean DEBUG_SERVER_COMMUNICATION_DATA = false;
	public static boolean DEBUG_TIME_KEEPING = false;

	public static final boolean ALLOW_EXTRA_DATA_IN_RESPONSES = true;
	public static final String BIM_NETWORK_LOG_TAG = "BimNetwork";
	
	protected static Context mContext;

	private static BimConstants instance;

	public static String getServerUrl() {
		return SERVER_URL;
	}

	/**
	 * Starts as null, so getServerUrl returns null until something assigns this field.
	 */
	public static String SERVER_URL;




	public static final String PHONE_MODEL = android.os.Build.BRAND + " " + android.os.Build.MODEL;
	public static final String OS_VERSION = android.os.Build.VERSION.RELEASE + " (" + android.os.Build.DISPLAY + ")";

	public static final int SUCCESS_CODE = 0;
	public static final int ERROR_CODE = -1;
	public static final int INVALID_ACTIVATION_ID = 999666;
	
	public static final int PROTOCOL_VERSION = 20;

	public static final String BUILD_VERSION = "5.4.0";

	public interface MajorErrors {
		public static final String TAG = "me";
		public static final String COULDNT_GET_SERVER_TIMEZONE = "t2";
		public static final String MIGRATION_CHECK_NOT_DONE = "v1c";
	}

	/**
	 * DEBUG_EVERYTHING is set first, so both server flags end up equal to ALLOW_DEBUG and all four
	 * flags match it after a call. Classes that copy these flags into static finals when they load
	 * keep the old values, so this must run before they load.
	 */
	public static void setupDebugConstants() {
		DEBUG_EVERYTHING = ALLOW_DEBUG;
		DEBUG_SERVER_COMMUNICATION = ALLOW_DEBUG && DEBUG_EVERYTHING;
		DEBUG_SERVER_COMMUNICATION_DATA = ALLOW_DEBUG && DEBUG_EVERYTHING;
		DEBUG_TIME_KEEPING = ALLOW_DEBUG;
	}

	public static BimConstants getInstance() {
		if (instance == null) {
			instance = new BimConstants();
		}
		return instance;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * 1000 ms × 60 × 240 = 14,400,000 ms, which is four hours.
	 */
	public static long getTimeToAnimateTemplateAfterExpirationMillis() {
		return 1000 * 60 * 240;
	}

}
