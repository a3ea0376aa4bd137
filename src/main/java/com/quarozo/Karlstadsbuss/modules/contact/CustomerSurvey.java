/*
 * Asks the user once, after more than 21 days since the first app start, whether to take a survey
 * whose link comes from a web service. start reads a persisted flag and, if it is unset, runs a
 * timer that posts showSurveyTask to the UI thread after 4 seconds and then every minute. That
 * task marks the question as asked, fetches the survey status in the background and, if the survey
 * is active with an http or https link, shows a dialog whose Yes button opens the link in a
 * browser. stop cancels the timer and persists the flag, so it must run for the question to stay
 * suppressed on later launches.
 */
package com.quarozo.Karlstadsbuss.modules.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.cytatia.bim.util.ToastUtil;

/**
 * Class that handles the presentation of a customer survey.
 */
public class CustomerSurvey {

	/**
	 * Filled by the background fetch and read by the Yes button, which exists only after
	 * onPostExecute has run.
	 */
	private String surveyUrl = "";
	private String surveyBaseUrl = "http://manager.sitester.com/admin/appservice.aspx?id=";
	private String surveyId = "YOUR_SURVEY_ID";

	private Activity activity;
	private Timer timer;
	public long initialStartDelayInSeconds = 4;
	/**
	 * Static, so every instance in the process shares it; start overwrites it with the persisted
	 * value.
	 */
	public static boolean alreadyShowedQuestion = false;

	public static final String PREFS_NAME = "PreferenceFile";

	public CustomerSurvey(Activity activity) {
		this.activity = activity;
	}

	public void start() {
		try {
			SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			alreadyShowedQuestion = settings.getBoolean("alreadyShowedQuestion", false);

			if (alreadyShowedQuestion) {
				return;
			}

			timer = new Timer();
			// Delays are in milliseconds: with the default of 4 seconds, the first check runs at
			// 4000 ms and then every 60000 ms until stop cancels the timer. The task itself runs
			// on the timer's own thread.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					postSurveyCheck();
				}

			}, initialStartDelayInSeconds * 1000 /* Initial delay */, 1 * 60 * 1000 /* Interval */);

		} catch (Exception e) {
			ToastUtil.showToast(activity, ("Exception: " + e.getLocalizedMessage()));
		}
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		try {
			SharedPreferences.Editor settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

			// Saves whatever the static flag holds, so a question asked in this session, or a
			// fetch that found nothing to show, keeps the survey from being asked on later
			// launches.
			settings.putBoolean("alreadyShowedQuestion", alreadyShowedQuestion);
			settings.apply();
		} catch (Exception e) {
			ToastUtil.showToast(activity, ("Exception: " + e.getLocalizedMessage()));
		}
	}

	private void postSurveyCheck() {
		try {
			// The check leads to UI work, so it is handed from the timer thread to the main
			// thread.
			activity.runOnUiThread(showSurveyTask);
		} catch (Exception e) {
			ToastUtil.showToast(activity, ("Exception: " + e.getLocalizedMessage()));
		}
	}

	private boolean shouldShowSurvey() {
		Date today = new Date();

		// A missing start date reads as 0, which makes the check below pass straight away.
		long appStartDate = CoreConstants.getPrefs().getLong("firstApplicationStartDate", 0);

		// 21 × 86,400,000 ms = 1,814,400,000, which still fits in an int, so the product does not
		// overflow before it is widened to long.
		long TWENTYONE_DAYS_IN_MILLIS = 21 * 24 * 60 * 60 * 1000;

		// True only once more than 21 days have passed since the stored start; a start 22 days ago
		// passes, while one 20 days ago does not.
		if ((today.getTime() - TWENTYONE_DAYS_IN_MILLIS) > appStartDate) {
			return true;
		}

		return false;
	}

	private void openSurvey(String surveyUrl) {
		if (!isWebUrl(surveyUrl)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		activity.startActivity(i);
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		// The scheme check ignores case, so HTTP also passes, while a string with no scheme fails.
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	private Runnable showSurveyTask = new Runnable() {

		public void run() {
			try {
				// Still In Flight ...
				if (alreadyShowedQuestion) {
					return;
				}

				if (!shouldShowSurvey()) {
					return;
				}

				// Set before the network call, so later timer ticks return early while the request
				// is in flight. It stays true even when the fetch fails or reports the survey
				// inactive; only a failed dialog show resets it.
				alreadyShowedQuestion = true;

				new AsyncTask<String, Integer, Boolean>() {

					@Override
					protected Boolean doInBackground(String... params) {
						return fetchSurveyStatus(params);
					}

					@Override
					protected void onPostExecute(Boolean shouldShow) {
						showSurveyDialog(shouldShow);
					}

					protected Boolean fetchSurveyStatus(String... params) {
						try {
							boolean shouldShow = true;
							String url = "";

							URL siteURL = new URL(params[0]);
							InputStream inputStream = siteURL.openStream();

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] bytes = new byte[16 * 1024];
							int length = 0;
							while ((length = inputStream.read(bytes, 0, bytes.length)) != -1) {
								baos.write(bytes, 0, length);
							}
							baos.flush();

							String json = new String(baos.toByteArray());
							// The response is wrapped in brackets so that a single JSON object
							// parses as a one-element array.
							JSONArray jsonArray = new JSONArray("[" + json + "]");

							inputStream.close();

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(0);
								String shouldShowStr = jsonObject.getString("Active");
								// Only the exact string true in Active counts, and the result also
								// requires an http or https URL.
								shouldShow = shouldShowStr.equals("true");
								url = jsonObject.getString("URL");
							}
							surveyUrl = url;

							return shouldShow && isWebUrl(url);
						} catch (IOException | JSONException e) {
							e.printStackTrace();
						}

						return false;
					}

					protected void showSurveyDialog(Boolean shouldShow) {

						if (shouldShow) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

							alertDialog.setTitle(activity.getString(R.string.survey_title));
							alertDialog.setMessage(activity.getString(R.string.survey_message));

							alertDialog.setPositiveButton(activity.getString(R.string.survey_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									openSurvey(surveyUrl);
								}
							});

							alertDialog.setNegativeButton(activity.getString(R.string.survey_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});

							// Not cancelable, so the dialog closes only through Yes or No.
							alertDialog.setCancelable(false);

							try {
								alertDialog.show();
							} catch (Exception e) {
								// Clearing the flag after a failed show lets the next timer tick
								// try again, as long as the timer is still running.
								alreadyShowedQuestion = false;
							}
						}
					}
				}.execute(surveyBaseUrl + surveyId);
			} catch (Exception e) {
				ToastUtil.showToast(activity, ("Exception: " + e.getLocalizedMessage()));
			}
		}
	};

}
