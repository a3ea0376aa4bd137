// Stand-in for com.sleepbot.datetimepicker.time.RadialPickerLayout, the time picker's clock
// view: here Android's TimePicker, handed to OnTimeSetListener.onTimeSet as the original is.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
