// Stand-in for the changed date picker of com.fourmob.datetimepicker (flavienlaurent's
// datetimepicker as the app's build had it): a dialog with Android's DatePicker, OK, Cancel and a
// Today button that reports the current date with usingCurrentDate set. Month is 0-based, as in
// java.util.Calendar. The Today label is the app's string.
package com.fourmob.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.quarozo.Karlstadsbuss.R;

import java.util.Calendar;

/**
 * Unlike the fourmob library, whose dialog draws its own calendar and year list, this stub shows
 * the platform DatePicker inside an AlertDialog.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int month, int day, boolean usingCurrentDate);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private int minYear = -1;
    private int maxYear = -1;

    /**
     * The vibrate argument is ignored here, while the library uses it to give a short vibration
     * when a day or year is picked.
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    public void setYearRange(int minYear, int maxYear) {
        if (maxYear < minYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker picker = new DatePicker(getActivity());
        if (minYear != -1) {
            Calendar min = Calendar.getInstance();
            min.clear();
            min.set(minYear, Calendar.JANUARY, 1);
            Calendar max = Calendar.getInstance();
            max.clear();
            max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
            picker.setMinDate(min.getTimeInMillis());
            picker.setMaxDate(max.getTimeInMillis());
        }
        picker.init(year, month, day, null);

        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picker.clearFocus();
                        listener.onDateSet(DatePickerDialog.this, picker.getYear(), picker.getMonth(),
                                picker.getDayOfMonth(), false);
                    }
                })
                .setNeutralButton(R.string.search_depart_date_today, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar now = Calendar.getInstance();
                        listener.onDateSet(DatePickerDialog.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH), true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
