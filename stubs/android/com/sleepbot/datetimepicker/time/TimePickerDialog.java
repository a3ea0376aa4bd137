// Stand-in for the changed time picker of com.sleepbot.datetimepicker (flavienlaurent's
// datetimepicker as the app's build had it): a dialog with a RadialPickerLayout (Android's
// TimePicker), OK, Cancel and a Now button that reports the current time with usingCurrentTime
// set. The Now label is the app's string.
package com.sleepbot.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quarozo.Karlstadsbuss.R;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, boolean usingCurrentTime);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    /**
     * The vibrate flag is ignored here, while the library's dialog uses it to vibrate as the hour
     * and minute are picked.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode,
                                               boolean vibrate) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout picker = new RadialPickerLayout(getActivity());
        picker.setIs24HourView(is24HourMode);
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute);

        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picker.clearFocus();
                        listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute(), false);
                    }
                })
                .setNeutralButton(R.string.search_depart_time_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar now = Calendar.getInstance();
                        listener.onTimeSet(picker, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
