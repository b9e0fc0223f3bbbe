// Stands in for SlideDateTimeListener of the SlideDateTimePicker library (com.github.jjobes,
// not served here): hears the date and time picked in a SlideDateTimePicker.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    /** The user pressed OK; the date lies within the picker's minimum and maximum. */
    public abstract void onDateTimeSet(Date date);

    /** The user pressed Cancel or dismissed the dialog. */
    public void onDateTimeCancel() {
    }
}
