/*
 * Shows date and time pickers inside support-library DialogFragments and relays the chosen values
 * to small callback interfaces. Each show method puts the initial values into the fragment's
 * arguments Bundle, sets the callback on the fragment object and shows it under a fixed tag.
 * onCreateDialog reads the Bundle back and builds a themed platform picker dialog with the
 * fragment itself as the listener. The callback lives only in a field, not in the Bundle; the null
 * checks in onDateSet and onTimeSet cover a fragment that has none.
 */
package app.activity.image;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;

public class PickerDialogs {

    /**
     * 显示日期选择器。
     *
     * @param activity 当前活动。
     * @param cb       日期设置回调。
     * @param year     年。
     * @param month    月。
     * @param day      日。
     */
    public static void showDatePicker(android.support.v7.app.AppCompatActivity activity, final DateSetCallback cb, int year, int month, int day) {
        android.support.v4.app.DialogFragment fragment = new DatePickerFragment();

        // Initial values travel in the arguments so onCreateDialog can read them, including when
        // the fragment is recreated.
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);
        ((DatePickerFragment) fragment).setDateCallback(cb);

        fragment.show(activity.getSupportFragmentManager(), "datePicker");
    }

    public static class DatePickerFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // The month is passed straight to DatePickerDialog, which counts months from 0 for
            // January and reports them the same way in onDateSet.
            int year = args.getInt("year");
            int month = args.getInt("month");
            int day = args.getInt("day");

            // Dialog theme follows LocaleManager.isLightTheme for the hosting activity.
            int theme = LocaleManager.isLightTheme(getActivity()) ? R.style.LTheme_Dialog_Light : R.style.LTheme_Dialog;

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), theme, this, year, month, day);
            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Without a callback the chosen date is ignored.
            if (dateCallback != null) {
                dateCallback.onDateSet2(year, month, day);
            }
        }

        public void setDateCallback(DateSetCallback cb) {
            dateCallback = cb;
        }

        private DateSetCallback dateCallback;
    }

    public interface DateSetCallback {
        public void onDateSet2(int year, int month, int day);
    }

    /**
     * 显示时间选择器。
     *
     * @param activity 当前活动。
     * @param cb       时间设置回调。
     * @param hour     时。
     * @param minute   分。
     */
    public static void showTimePicker(android.support.v7.app.AppCompatActivity activity, final TimeSetCallback cb, int hour, int minute) {
        android.support.v4.app.DialogFragment fragment = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        fragment.setArguments(args);
        ((TimePickerFragment) fragment).setTimeCallback(cb);

        fragment.show(activity.getSupportFragmentManager(), "timePicker");
    }

    public static class TimePickerFragment extends android.support.v4.app.DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int hour = args.getInt("hour");
            int minute = args.getInt("minute");

            int theme = LocaleManager.isLightTheme(getActivity()) ? R.style.LTheme_Dialog_Light : R.style.LTheme_Dialog;

            // 12- or 24-hour display follows the device setting; the hour passed in and reported
            // back is 0–23 either way.
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), theme, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
            return dialog;
        }

        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Without a callback the chosen time is ignored.
            if (timeCallback != null) {
                timeCallback.onTimeSet2(hour, minute);
            }
        }

        public void setTimeCallback(TimeSetCallback cb) {
            timeCallback = cb;
        }

        private TimeSetCallback timeCallback;
    }

    public interface TimeSetCallback {
        public void onTimeSet2(int hour, int minute);
    }

}
