/*
 * Two-step date and time picker that returns the chosen moment as epoch milliseconds through
 * Callback. The create overloads default to the current time from DateTimeUtils and to the default
 * time zone. The date fragment opens preset to that moment; once a date is set, it opens the time
 * fragment with the date as text and the same moment, zone and callbacks. The time fragment joins
 * the date and time, converts them in the zone and checks the result round-trips before reporting
 * it. Callbacks are held only in fields, so a fragment the system recreates closes itself.
 */
package br.com.lordetia.esmeralda.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.acra.ACRA;

public class DateTimePickerDialog {

    public interface Callback {
        void onDateTimeSelected(long unix);
    }

    public interface ErrorCallback {
        void onDateTimeError(String message);
    }

    public static void create(FragmentActivity fragmentActivity, Callback callback){
        create(
            fragmentActivity,
            DateTimeUtils.now(fragmentActivity.getApplicationContext()),
            TimeZone.getDefault(),
            callback
        );
    }

    public static void create(FragmentActivity fragmentActivity, long unix, Callback callback){
        create(fragmentActivity, unix, TimeZone.getDefault(), callback);
    }

    /**
     * With no error callback, a failure from the time step is sent to ACRA.
     */
    public static void create(FragmentActivity fragmentActivity, long unix, TimeZone timeZone, Callback callback){
        create(fragmentActivity, unix, timeZone, callback, null);
    }

    public static void create(FragmentActivity fragmentActivity, long unix, TimeZone timeZone, Callback callback, ErrorCallback errorCallback){
        DatePickerFragment fragment = new DatePickerFragment(fragmentActivity, unix, timeZone, callback, errorCallback);
        // The tag "dateTimePicker" names the date step; the time step uses "timePicker".
        fragment.show(fragmentActivity.getSupportFragmentManager(), "dateTimePicker");
    }

    public static class DatePickerFragment
        extends DialogFragment
        implements android.app.DatePickerDialog.OnDateSetListener  {

        private final FragmentActivity mFragmentActivity;
        private final Callback mCallback;
        private final ErrorCallback mErrorCallback;
        private final long mUnix;
        private final TimeZone mTimezone;

        /**
         * The one the system uses when it recreates the picker; without a callback it closes.
         */
        public DatePickerFragment(){
            this(null, 0, null, null, null);
        }

        public DatePickerFragment(FragmentActivity fragmentActivity, long unix, Callback callback){
            this(fragmentActivity, unix, TimeZone.getDefault(), callback);
        }

        public DatePickerFragment(FragmentActivity fragmentActivity, long unix, TimeZone timeZone, Callback callback){
            this(fragmentActivity, unix, timeZone, callback, null);
        }

        /**
         * unix is used only to preset the pickers; what is returned is built from the user's
         * choice.
         */
        public DatePickerFragment(FragmentActivity fragmentActivity, long unix, TimeZone timeZone, Callback callback, ErrorCallback errorCallback){
            mFragmentActivity = fragmentActivity;
            mCallback = callback;
            mUnix = unix;
            mTimezone = timeZone;
            mErrorCallback = errorCallback;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dismissIfRecreated(this, mCallback);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the given time as the default date in the picker
            Calendar c = Calendar.getInstance(mTimezone);
            // Year, month and day are read in the given zone, so the same instant can preset a
            // different day in another zone.
            c.setTimeInMillis(mUnix);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new android.app.DatePickerDialog(requireContext(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months start at 0, so one is added. For example, year 5, month 0, day 7
            // becomes "0005-01-07".
            String date = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month+1, day);
            // The time step is opened through the stored activity's fragment manager, not this
            // fragment's.
            new TimePickerFragment(date, mUnix, mTimezone, mCallback, mErrorCallback).show(mFragmentActivity.getSupportFragmentManager(), "timePicker");
        }
    }

    public static class TimePickerFragment
        extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

        private final String mDateString;
        private final Callback mCallback;
        private final ErrorCallback mErrorCallback;
        private final long mUnix;
        private final TimeZone mTimezone;

        /**
         * The one the system uses when it recreates the picker; without a callback it closes.
         */
        public TimePickerFragment(){
            this(null, 0, null, null, null);
        }

        public TimePickerFragment(String dateString, long unix, Callback callback){
            this(dateString, unix, TimeZone.getDefault(), callback);
        }

        public TimePickerFragment(String dateString, long unix, TimeZone timeZone, Callback callback){
            this(dateString, unix, timeZone, callback, null);
        }

        public TimePickerFragment(String dateString, long unix, TimeZone timeZone, Callback callback, ErrorCallback errorCallback){
            mDateString = dateString;
            mCallback = callback;
            mUnix = unix;
            mTimezone = timeZone;
            mErrorCallback = errorCallback;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dismissIfRecreated(this, mCallback);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the given time as the default values for the picker
            Calendar c = Calendar.getInstance(mTimezone);
            // Hour and minute are read in the given zone; the 12- or 24-hour display follows the
            // device setting.
            c.setTimeInMillis(mUnix);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Produces the "yyyy-MM-dd HH:mm" text that the next line parses.
            String dateTime = String.format(Locale.ROOT, "%s %02d:%02d", mDateString, hourOfDay, minute);
            try {
                long unix = DateTimeUtils.convertToTime(dateTime, "yyyy-MM-dd HH:mm", mTimezone);
                // Formatting the parsed value again in the same zone must give the same text. A
                // wall-clock time that the zone skips, such as one inside a forward clock change,
                // comes back as a different string and is reported as an error.
                if(!dateTime.equals(DateTimeUtils.format(unix, "yyyy-MM-dd HH:mm", mTimezone.getID())))
                    throw new IllegalArgumentException("A data/hora selecionada não existe no fuso oficial.");
                // This is reached only when mCallback is set; recreated fragments have already
                // closed in onCreate.
                mCallback.onDateTimeSelected(unix);
            }catch (Exception e){
                if(mErrorCallback != null){
                    mErrorCallback.onDateTimeError(e.getMessage());
                }else{
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }

    /**
     * A picker the system recreates (rotation, process restore) has lost the screen's callback,
     * so it closes without showing; the user opens it again.
     */
    private static void dismissIfRecreated(DialogFragment fragment, Callback callback) {
        // Turning off showsDialog before dismissing keeps the fragment from creating and showing
        // its dialog.
        if (callback == null) {
            fragment.setShowsDialog(false);
            fragment.dismiss();
        }
    }

}
