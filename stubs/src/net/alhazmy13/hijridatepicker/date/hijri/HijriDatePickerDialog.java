// Stand-in for the alhazmy13 HijriDatePickerDialog: a dialog with year/month/day pickers (Umm al-Qura) that calls back onDateSet.
package net.alhazmy13.hijridatepicker.date.hijri;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

/**
 * Builds an alert dialog holding year, month and day number pickers, clamping the starting values
 * into range; the year and month pickers re-run updateDays on each change, so the day picker's
 * maximum follows the chosen month's length. OK hands the picked year, 0-based month and day to
 * the listener, and a non-zero accent color tints both buttons once shown.
 */
public class HijriDatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(HijriDatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    // The years the Umm al-Qura tables of the calendar library cover.
    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1600;

    private OnDateSetListener listener;
    private int year = MIN_YEAR;
    private int month;
    private int day = 1;
    private int accentColor;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    /** monthOfYear is 0-based, as in the callback. */
    public static HijriDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        HijriDatePickerDialog dialog = new HijriDatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) months[i] = String.valueOf(i + 1);
        yearPicker = picker(context, MIN_YEAR, MAX_YEAR, year, null);
        monthPicker = picker(context, 0, 11, month, months);
        dayPicker = picker(context, 1, 30, day, null);
        updateDays();
        NumberPicker.OnValueChangeListener onChange = (picker, oldValue, newValue) -> updateDays();
        yearPicker.setOnValueChangedListener(onChange);
        monthPicker.setOnValueChangedListener(onChange);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.addView(yearPicker);
        row.addView(monthPicker);
        row.addView(dayPicker);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(row)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null)
                        listener.onDateSet(this, yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (accentColor != 0) dialog.setOnShowListener(d -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
        });
        return dialog;
    }

    private static NumberPicker picker(Context context, int min, int max, int value, String[] labels) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(labels);
        picker.setValue(Math.max(min, Math.min(max, value)));
        return picker;
    }

    /** Days run 1..length of the chosen Hijri month (an instance: the static lengthOfMonth needs the tables loaded first). */
    private void updateDays() {
        dayPicker.setMaxValue(new UmmalquraCalendar(yearPicker.getValue(), monthPicker.getValue(), 1).lengthOfMonth());
    }
}
