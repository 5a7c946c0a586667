/*
 * Supplies clock, parsing, formatting and relative-date helpers as static methods. now corrects
 * device time with a server sync offset. The offset is kept either in static fields of
 * NavigationService, paired with the monotonic elapsed clock, or in shared preferences; a
 * preference hit refreshes the static pair. Parsing and formatting go through getDateFormatter,
 * which builds a fresh SimpleDateFormat with an explicit zone on each call. getHumanizedTime
 * combines now, the formatters and getCalendarDaysBetween into Portuguese labels.
 */
package br.com.lordetia.esmeralda.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

    public static final String TAG = "br.com.lordetia.esmeralda.utils.DateTimeUtils";

    /**
     * Prefers the in-memory pair because elapsedRealtime ignores wall-clock changes; e.g. syncTime
     * 1,000,000 stored at elapsed 5,000 and read at elapsed 8,000 gives 1,003,000. If the elapsed
     * clock is not past the stored value, the preferences are tried. With no usable sync, raw
     * system time is returned.
     */
    public static long now(Context context) {
        long currentTime = System.currentTimeMillis();
        long currentElapsed = SystemClock.elapsedRealtime();

        if (NavigationService.syncTime > 0 && NavigationService.syncElapsed > 0) {
            if (currentElapsed > NavigationService.syncElapsed) {
                long delta = currentElapsed - NavigationService.syncElapsed;
                return NavigationService.syncTime + delta;
            }
        }

        SharedPreferences sp = ManagerUtils.getSharedPreferences(context);
        long syncRemoteTime = sp.getLong("syncRemoteMillis", 0);
        long syncLocalTime = sp.getLong("syncLocalMillis", 0);

        // The preference pair was recorded against wall-clock time, so the delta uses
        // currentTimeMillis. The result is cached with the current elapsed value, so later calls
        // take the first branch.
        if (syncRemoteTime > 0 && syncLocalTime > 0) {
            if (currentTime > syncLocalTime) {
                long delta = currentTime - syncLocalTime;
                NavigationService.syncTime = syncRemoteTime + delta;
                NavigationService.syncElapsed = currentElapsed;
                return NavigationService.syncTime;
            }
        }

        return currentTime;
    }

    /**
     * Truncates to a multiple of 86,400,000 ms, which is midnight UTC, not local midnight; e.g.
     * 90,000,000 gives 86,400,000.
     */
    public static long convertToStartOfDay(long millis) {
        long millisPerDay = 86400000;
        return millis - (millis % millisPerDay);
    }

    /**
     * Adds the default zone's standard plus daylight offset in effect at that instant; e.g. at
     * UTC-3 the result is 10,800,000 ms earlier.
     */
    public static long getTimeWithOffset(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return calendar.getTimeInMillis() + offset;
    }

    public static long convertToUTCTime(String datetime) throws ParseException {
        String format = "yyyy-MM-dd HH:mm:ss";
        return convertToUTCTime(datetime, format);
    }

    public static long convertToUTCTime(String datetime, String format) throws ParseException {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        return convertToTime(datetime, format, timeZone);
    }

    public static long convertToTime(String datetime, String format,
                                     TimeZone timeZone) throws ParseException {
        DateFormat dateFormatter = getDateFormatter(format, timeZone);
        return dateFormatter.parse(datetime).getTime();
    }

    public static String formatDate(long millis) {
        String format = "dd/MM/yyyy";
        return format(millis, format);
    }

    /**
     * Reorders hyphen-separated year, month and day text into day/month/year without parsing or
     * validating it.
     */
    public static String formatDate(String datetime) {
        String datetimes[] = datetime.split("-");
        String year = datetimes[0];
        String month = datetimes[1];
        String day = datetimes[2];
        return day + "/" + month + "/" + year;
    }

    public static String formatTime(long millis) {
        String format = "dd/MM/yyyy HH:mm:ss";
        return format(millis, format);
    }

    public static String format(long millis, String format) {
        TimeZone timeZone = TimeZone.getDefault();
        return format(millis, format, timeZone);
    }

    public static String formatUTC(long millis, String format) {
        return format(millis, format, "UTC");
    }

    public static String formatUTCDatabase(long millis) {
        String format = "yyyy-MM-dd HH:mm:ss";
        return formatUTC(millis, format);
    }

    public static String format(long millis, String format, String timeZone) {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        return format(millis, format, tz);
    }

    private static String format(long millis, String format, TimeZone timeZone) {
        DateFormat dateFormatter = getDateFormatter(format, timeZone);
        return dateFormatter.format(new Date(millis));
    }

    private static DateFormat getDateFormatter(String format, TimeZone timeZone) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(timeZone);
        return dateFormat;
    }

    /**
     * Minutes since local midnight of the sync-corrected time; e.g. 14:35 gives 875.
     */
    public static int getCurrentTimeMinutes(Context context) {
        long millis = DateTimeUtils.now(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        return hours * 60 + minutes;
    }

    /**
     * Parses as UTC, so a time-only format such as HH:mm counts from the epoch's midnight; e.g.
     * 02:30 gives 150. A format that includes a date gives minutes since the epoch.
     */
    public static int convertTimeToMinutes(String time,
                                           String format) throws ParseException {
        long timeMillis = convertToUTCTime(time, format);
        long minutesMillis = 1000 * 60;
        long minutes = timeMillis / minutesMillis;
        return (int) minutes;
    }

    public static String getDayOfWeek(Date date) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat(
                "EEEE", new Locale("pt", "BR"));
        return simpleDateformat.format(date);
    }

    public static Date parseDate(String date) throws Exception {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateformat.parse(date);
    }

    /**
     * Zeroes both instants to local midnight, so order does not matter and only calendar days
     * count. Rounding absorbs a daylight-saving hour; e.g. 23:00 one day and 01:00 the next give
     * 1.
     */
    public static long getCalendarDaysBetween(long millisA, long millisB) {
        Calendar calendarA = Calendar.getInstance();
        Calendar calendarB = Calendar.getInstance();
        calendarA.setTimeInMillis(millisA);
        calendarB.setTimeInMillis(millisB);
        calendarA.set(Calendar.HOUR_OF_DAY, 0);
        calendarA.set(Calendar.MINUTE, 0);
        calendarA.set(Calendar.SECOND, 0);
        calendarA.set(Calendar.MILLISECOND, 0);

        calendarB.set(Calendar.HOUR_OF_DAY, 0);
        calendarB.set(Calendar.MINUTE, 0);
        calendarB.set(Calendar.SECOND, 0);
        calendarB.set(Calendar.MILLISECOND, 0);

        long diff = calendarB.getTimeInMillis() - calendarA.getTimeInMillis();
        long days = Math.round(Math.abs(diff) / (double) TimeUnit.DAYS.toMillis(1));

        return days;
    }

    /**
     * Positive for a future date; zero is treated as unset and gives 0.
     */
    public static long getRelativeTime(Context context, long dateInMillis) {
        return dateInMillis == 0 ? 0 : dateInMillis - DateTimeUtils.now(context);
    }

    /**
     * Matches on formatted dd/MM/yyyy text in the default zone, so today, tomorrow and yesterday
     * are calendar days rather than 24-hour spans. Other dates get a resource string chosen by
     * direction and filled with the unsigned day count.
     */
    public static String getHumanizedTime(Context context, long dateInMillis) {
        long now = DateTimeUtils.now(context);

        String datetimeFormat = "dd/MM/yyyy";
        String formattedDate = DateTimeUtils.format(dateInMillis, datetimeFormat);
        String formattedToday = DateTimeUtils.format(now, datetimeFormat);

        long millisPerDay = 86400000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // DAY_OF_MONTH arithmetic rolls across month and year ends. The calendar is reset to now
        // before yesterday is computed.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        String formattedTomorrow = DateTimeUtils.format(calendar.getTimeInMillis(), datetimeFormat);
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String formattedYesterday = DateTimeUtils.format(calendar.getTimeInMillis(), datetimeFormat);

        HashMap<String, String> relativeDates = new HashMap<>();
        relativeDates.put(formattedToday, "Hoje");
        relativeDates.put(formattedTomorrow, "Amanhã");
        relativeDates.put(formattedYesterday, "Ontem");

        for (String date : relativeDates.keySet()) {
            if (formattedDate.equals(date)) {
                return relativeDates.get(date);
            }
        }

        long days = getCalendarDaysBetween(now, dateInMillis);

        long relativeNow = DateTimeUtils.getRelativeTime(context, dateInMillis);

        int stringFormatId = relativeNow > 0 ?
                R.string.os_list_item_limit_date_future :
                R.string.os_list_item_limit_date_past;

        Resources resources = context.getResources();
        return resources.getString(stringFormatId, days);
    }

    public static String formatElapsedTime(long timeInMillis) {
        long[] diff = new long[1];
        return formatElapsedTime(timeInMillis, diff);
    }

    /**
     * Splits seconds into second, minute, hour and unbounded day parts, then takes a window of
     * three consecutive units starting at the largest non-zero one. Zero parts inside the window
     * are dropped, and names get a plural "s". minimumDelay[0] receives the smallest listed unit
     * in ms; e.g. 90,061,000 ms gives 1 dia, 1 hora, 1 minuto with a delay of 60,000.
     */
    public static String formatElapsedTime(long timeInMillis, long[] minimumDelay) {
        long elapsedTime = timeInMillis / 1000;
        String[] units = new String[]{"segundo", "minuto", "hora", "dia"};
        int[] divs = new int[]{60, 60, 24, Integer.MAX_VALUE};
        int[] mods = new int[units.length];

        for (int i = 0; i < mods.length; i++) {
            // Keeps the remainder for this unit and carries the exact quotient to the next one.
            mods[i] = (int) (elapsedTime % divs[i]);
            elapsedTime = (elapsedTime - mods[i]) / divs[i];
        }

        // Merge time into user-friendly list

        List<String> formattedTimeList = new ArrayList<>();
        int maxUnitsToShow = 3; // number of maximum units to show

        boolean firstUnit = false;
        int unitCount = 0;
        int i;
        // The i == 0 test opens the window at seconds when every part is zero, producing "0
        // segundo".
        for (i = mods.length - 1; i >= 0; i--) {
            // Check if first unit with value greater than zero is found
            if (!firstUnit && (mods[i] > 0 || i == 0)) {
                firstUnit = true;
            }

            if (firstUnit) {
                // Only display values greater than zero, or "0 units"
                // when the smallest unit is reached and nothing was counted yet
                if (mods[i] > 0 || unitCount == 0 && i == 0) {
                    String word = units[i];
                    if (mods[i] > 1) {
                        // Add an "s" to make plural
                        word += "s";
                    }
                    formattedTimeList.add(mods[i] + " " + word);
                }
                // Zeros still use up the window, so 1 day and 5 seconds shows only "1 dia".
                unitCount++;
                if (unitCount == maxUnitsToShow) {
                    break;
                }
            }
        }

        // After a break, i is the last listed unit, so the divisors below it scale 1000 ms up to
        // that unit's length. If the loop ends without a break, i is -1 and the delay stays one
        // second.
        minimumDelay[0] = 1000;
        // Convert back to milliseconds
        for (int j = i - 1; j >= 0; j--) {
            minimumDelay[0] *= divs[j];
        }

        return ListUtils.join(formattedTimeList);
    }

    /**
     * Expects H:mm; e.g. 08:45 gives 525. Any further colon parts are ignored.
     */
    public static int parseTimeToMinutes(String time) {
        String[] hours = time.split(":");
        String hourStr = hours[0];
        String minuteStr = hours[1];
        int hour = Integer.parseInt(hourStr);
        int minute = Integer.parseInt(minuteStr);
        return hour * 60 + minute;
    }

    /**
     * Gives whole hours and the leftover minutes, both truncated; e.g. 5,400,000 ms gives "1 horas
     * e 30 minutos".
     */
    public static String millisToHoursAndSecondsString(long millis) {
        return String.format("%d horas e %d minutos",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
        );
    }

}
