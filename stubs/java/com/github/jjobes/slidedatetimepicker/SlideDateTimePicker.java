// Stands in for SlideDateTimePicker of the SlideDateTimePicker library (com.github.jjobes, not
// served here), a small working replacement: show() opens a dialog (a support DialogFragment, tag
// TAG) holding a DatePicker above a TimePicker, bounded by the minimum and maximum date. OK calls
// the listener's onDateTimeSet with the picked date and time (kept within the bounds), Cancel or
// dismissing calls onDateTimeCancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    public static final int HOLO_DARK = 1;
    public static final int HOLO_LIGHT = 2;

    /** Host side: the tag of the shown dialog fragment (a PickerDialog). */
    public static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final PickerDialog dialog = new PickerDialog();

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Unlike the library, whose show() throws a NullPointerException when no listener was set,
     * this stub opens the dialog anyway, and OK or Cancel then tell nobody.
     */
    public void show() {
        dialog.show(fragmentManager, TAG);
    }

    public static class Builder {

        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.dialog.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.dialog.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            picker.dialog.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            picker.dialog.maxDate = maxDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.dialog.is24HourTime = is24HourTime;
            return this;
        }

        public Builder setTheme(int theme) {
            picker.dialog.theme = theme;
            return this;
        }

        public Builder setTitle(String title) {
            picker.dialog.title = title;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    /** The dialog; its pickers are public for the host side (tests) to set. */
    public static class PickerDialog extends DialogFragment {

        SlideDateTimeListener listener;
        Date initialDate;
        Date minDate;
        Date maxDate;
        /**
         * When setIs24HourTime is never called this stays false, so the stub shows a 12-hour
         * clock, whereas the library then follows the device's 24-hour setting.
         */
        boolean is24HourTime;
        int theme = HOLO_LIGHT;
        String title;

        public DatePicker datePicker;
        public TimePicker timePicker;

        @Override
        @SuppressWarnings("deprecation")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme == HOLO_DARK
                    ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Holo_Light_Dialog);
            Calendar c = Calendar.getInstance();
            c.setTime(clamp(initialDate != null ? initialDate : new Date()));

            datePicker = new DatePicker(builder.getContext());
            if (maxDate != null)
                datePicker.setMaxDate(maxDate.getTime());
            if (minDate != null)
                datePicker.setMinDate(minDate.getTime());
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            timePicker = new TimePicker(builder.getContext());
            timePicker.setIs24HourView(is24HourTime);
            timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(c.get(Calendar.MINUTE));

            LinearLayout layout = new LinearLayout(builder.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            ScrollView scroll = new ScrollView(builder.getContext());
            scroll.addView(layout);

            return builder.setTitle(title)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            Calendar picked = Calendar.getInstance();
                            picked.clear();
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getHour(), timePicker.getMinute());
                            if (listener != null)
                                listener.onDateTimeSet(clamp(picked.getTime()));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (listener != null)
                                listener.onDateTimeCancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface d) {
            super.onCancel(d);
            if (listener != null)
                listener.onDateTimeCancel();
        }

        private Date clamp(Date date) {
            if (minDate != null && date.before(minDate))
                return minDate;
            if (maxDate != null && date.after(maxDate))
                return maxDate;
            return date;
        }
    }
}
