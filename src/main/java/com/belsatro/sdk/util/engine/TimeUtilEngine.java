/*
 * Formats, parses and compares dates: UTC server timestamps, local display patterns, relative
 * "ago" labels and readable debug durations. Each fixed pattern lives in a
 * ThreadLocalDateFormatter, so every thread lazily builds its own SimpleDateFormat on the first
 * get() and never shares one, because SimpleDateFormat is not thread-safe. The parse methods
 * return null on empty input or a ParseException and log a warning, while stringToDate rethrows
 * instead. The shouldUpdate overloads all funnel into the key-and-milliseconds form, which
 * compares elapsed wall-clock time with a threshold.
 */
package com.belsatro.sdk.util.engine;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtilEngine {
    /**
     * Log tag for the warnings written when parsing fails.
     */
    private static final String TAG = "TimeEngine";

    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String SERVER_DATE_FORMAT_SHORT = "HH:mm:ss'Z'";

    /**
     * Server patterns are pinned to UTC and English so output and parsing do not change with the
     * device locale or zone; the quoted Z is only a literal, so the zone comes from setTimeZone
     * and not from the text.
     */
    private static final ThreadLocalDateFormatter serverTimeFormat      = new ThreadLocalDateFormatter(SERVER_DATE_FORMAT, TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
    private static final ThreadLocalDateFormatter serverTimeFormatShort = new ThreadLocalDateFormatter(SERVER_DATE_FORMAT_SHORT, TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
    /**
     * These formatters use the default locale captured when the class loads and the default zone
     * of the thread that first calls get(), so their output follows device settings.
     */
    private static final ThreadLocalDateFormatter serverBirthdayFormat  = new ThreadLocalDateFormatter("yyyy");
    private static final ThreadLocalDateFormatter dateFormat            = new ThreadLocalDateFormatter("dd.MM.yyyy");
    private static final ThreadLocalDateFormatter dateAndTimeFormat     = new ThreadLocalDateFormatter("dd.MM.yyyy HH:mm");
    private static final ThreadLocalDateFormatter clockTimeFormat       = new ThreadLocalDateFormatter("HH:mm");
    private static final ThreadLocalDateFormatter dayOfWeekFormat       = new ThreadLocalDateFormatter("EE");
    private static final ThreadLocalDateFormatter birthdayUiFormat      = new ThreadLocalDateFormatter("MMMM d, yyyy");
    private static final ThreadLocalDateFormatter yearDateFormat        = new ThreadLocalDateFormatter("yyyy-MM-dd");


    /**
     * Builds the long label from plural resources. Under 61 s gives "just now", then minutes,
     * hours, days up to 7, then weeks, months or years. For example, 100 days gives weeks = 14,
     * which is between 5 and 52, so months = 14 / 4 = 3 and the result is "3 months ago"; 400 days
     * gives weeks = 57, so years = 400 / 365 = 1.
     */
    private String timeSinceLong(Date date) {
        if (date == null) {
            return null;
        }

        // Calculate difference
        long diffms = System.currentTimeMillis() - date.getTime();

        // A date ahead of the current clock gives a negative difference and is shown as "just now"
        // rather than a negative count.
        if (diffms < 0) {
            return BelsatroSettings.getString(R.string.belsatro_just_now);
        }

        TimeUnit unit = TimeUnit.MILLISECONDS;

        // toSeconds truncates, so anything up to 60,999 ms counts as just now.
        if (unit.toSeconds(diffms) <= 60) {
            return BelsatroSettings.getString(R.string.belsatro_just_now);
        }

        long minutes = unit.toMinutes(diffms);

        String formattedDuration;

        // Each unit is recomputed from diffms with truncation, not from the previous unit, so 119
        // minutes gives 1 hour.
        if (minutes >= 60) {
            long hours = unit.toHours(diffms);

            if (hours >= 24) {
                long days = unit.toDays(diffms);

                if (days > 7) {
                    long weeks = days / 7;

                    if (weeks > 52) {
                        weeks = days / 365;

                        // The quantity helper receives the singular and plural resource ids, the
                        // count as an int for choosing between them, and the long value as the
                        // format argument.
                        formattedDuration = BelsatroSettings.getQuantityString(R.string.belsatro_year,
                                R.string.belsatro_years, (int) weeks, weeks);
                    } else if (weeks > 5 && weeks < 52) {
                        weeks /= 4;  // fake weeks to months
                        int resId = R.string.belsatro_months;
                        // The same resource id is passed for both singular and plural, so the
                        // months label does not change with the count.
                        formattedDuration = BelsatroSettings.getQuantityString(resId, resId, (int) weeks, weeks);
                    } else {
                        formattedDuration = BelsatroSettings.getQuantityString(R.string.belsatro_week,
                                R.string.belsatro_weeks, (int) weeks, weeks);
                    }

                } else {
                    formattedDuration = BelsatroSettings.getQuantityString(R.string.belsatro_day,
                            R.string.belsatro_days, (int) days, days);
                }
            } else {
                formattedDuration = BelsatroSettings.getQuantityString(R.string.belsatro_hour,
                        R.string.belsatro_hours, (int) hours, hours);
            }
        } else {
            formattedDuration = BelsatroSettings.getQuantityString(R.string.belsatro_minute,
                    R.string.belsatro_minutes, (int) minutes, minutes);
        }

        // The localized "ago" word is appended after a single space to every result except "just
        // now".
        return formattedDuration + " " + BelsatroSettings.getString(R.string.belsatro_ago);
    }

    /**
     * @param date the date to be checked.
     * @return A short string describing how long ago the `date` happened relative to now
     * or null if date is null.
     * EG : 2 years ago, 2h ago
     */
    private String timeSinceShort(Date date) {
        if (date == null) {
            return null;
        }

        // Calculate difference

        Long diffms = System.currentTimeMillis() - date.getTime();

        if (diffms < 0) {
            return BelsatroSettings.getString(R.string.belsatro_just_now);
        }

        TimeUnit unit = TimeUnit.MILLISECONDS;

        long seconds = unit.toSeconds(diffms);

        String formattedDuration;

        // Unlike the long form, the first minute shows the seconds count: 45 s gives the seconds
        // string with 45.
        if (seconds <= 60) {
            formattedDuration = BelsatroSettings.getString(R.string.belsatro_time_sec, seconds);
        } else {
            long minutes = unit.toMinutes(diffms);

            if (minutes >= 60) {
                long hours = unit.toHours(diffms);

                if (hours >= 24) {
                    long days = unit.toDays(diffms);

                    // The short form has no months step, so 100 days gives 14 weeks, and anything
                    // over 52 weeks switches to whole years.
                    if (days > 7) {
                        long weeks = days / 7;

                        if (weeks > 52) {
                            weeks = days / 365;

                            formattedDuration = BelsatroSettings.getString(R.string.belsatro_time_years, weeks);
                        } else {
                            formattedDuration = BelsatroSettings.getString(R.string.belsatro_time_weeks, weeks);
                        }

                    } else {
                        formattedDuration = BelsatroSettings.getString(R.string.belsatro_time_days, days);
                    }
                } else {
                    formattedDuration = BelsatroSettings.getString(R.string.belsatro_time_hours, hours);
                }
            } else {
                formattedDuration = BelsatroSettings.getString(R.string.belsatro_time_min, minutes);
            }
        }

        return formattedDuration + " " + BelsatroSettings.getString(R.string.belsatro_ago);
    }

    // ############################################################################
    // Public Methods

    /**
     * Add 0 in Timer if less than 10.
     *
     * @param time the count number
     * @return the count number for time with leading zero.
     */
    public String addZeroToLessThanTen(int time) {
        // The leading zero is added only below 10, so 7 gives "07" and 12 gives "12".
        return ("" + ((time < 10) ? "0" : "") + time);
    }

    /**
     * Format the system time into desired date format.
     *
     * @return the formatted time string.
     */
    public String customFormattedTime(String dateFormat) {
        // A new formatter is built on each call because the pattern comes from the caller; an
        // invalid pattern throws IllegalArgumentException and falls back to "d MMMM yyyy". Both
        // patterns use the default locale and zone.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            return formatter.format(getDateNow());
        } catch (Exception e) {
            return new SimpleDateFormat("d MMMM yyyy").format(getDateNow());
        }
    }

    public String formatClockTime(Date date) {
        if (date == null) {
            return null;
        }
        // Returns hours and minutes in 24-hour form in the device zone, so 14:05 stays "14:05".
        return clockTimeFormat.get().format(date);
    }

    /**
     *
     * @return dd.MM.yyyy
     */
    public String formatDate(Date date) {
        return dateFormat.get().format(date);
    }

    /**
     *
     * @return dd.MM.yyyy HH:mm
     */
    public String formatDateAndTime(Date date) {
        if (date == null) {
            return null;
        }
        return dateAndTimeFormat.get().format(date);
    }

    /**
     *
     * @return EE
     */
    public String formatDayOfWeek(Date date) {
        if (date == null) {
            return null;
        }
        return dayOfWeekFormat.get().format(date);
    }

    public String formatServerTime(Date date) {
        if (date == null) {
            return null;
        }
        return serverTimeFormat.get().format(date);
    }

    public String formatServiceBirthday(Date date) {
        if (date == null) {
            return null;
        }
        // Only the year is written, in the device zone.
        return serverBirthdayFormat.get().format(date);
    }

    /**
     *
     * @return format MMMM d, yyyy
     */
    public String formatUiBirthday(Date date) {
        return birthdayUiFormat.get().format(date);
    }

    /**
     * @return get Calendar
     */
    public Calendar getCalendarNow() {
        return Calendar.getInstance();
    }

    /**
     * Get date format for now.
     *
     * @return Date now
     */
    public Date getDateNow() {
        return new Date();
    }

    /**
     * Truncates the current time to the start of its minute, for example 10:15:42.500 becomes
     * 10:15:00.000 in the default zone.
     */
    public Date getDateNowLastMinute() {
        final Calendar calendarNow = getCalendarNow();
        calendarNow.set(Calendar.SECOND, 0);
        calendarNow.set(Calendar.MILLISECOND, 0);
        return calendarNow.getTime();
    }

    /**
     * Get current time in Millis.
     *
     * @return the current time in Millis
     */
    public long getMsNow() {
        return System.currentTimeMillis();
    }

    public long getUnixTimestamp(Date date) {
        // Integer division drops the milliseconds, so 1,500 ms gives 1.
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime());
    }

    /**
     * Splits a millisecond duration into days, hours, minutes, seconds and milliseconds and joins
     * only the nonzero parts with commas. For example, 3,723,004 ms gives "1h, 2min, 3s, 4ms".
     */
    public String logTime(long time) {
        int ms = (int) (time % 1000);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(time) % 60);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(time) % 60);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(time) % 24);
        int days = (int) TimeUnit.MILLISECONDS.toDays(time);
        StringBuilder s = new StringBuilder();
        if (days > 0) {
            s.append(days);
            s.append(" days");
        }
        if (hours > 0) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(hours);
            s.append("h");
        }
        if (minutes > 0) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(minutes);
            s.append("min");
        }
        if (seconds > 0) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(seconds);
            s.append("s");
        }
        if (ms > 0) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(ms);
            s.append("ms");
        }
        // Zero, and any negative input whose parts are all zero or negative, falls through to the
        // raw value: 0 gives "0ms" and -5 gives "-5ms".
        if (s.length() == 0) {
            s.append(time);
            s.append("ms");
        }
        return s.toString();
    }

    public String logTimeFrom(long ms) {
        // ms is an earlier System.currentTimeMillis() reading; the result is the readable time
        // elapsed since then.
        return logTime(System.currentTimeMillis() - ms);
    }

    public String logTimeFromNano(final long ns) {
        // ns must come from System.nanoTime, whose origin is arbitrary, so only the difference has
        // meaning; it is printed raw with no unit breakdown.
        return String.format("%dns", System.nanoTime() - ns);
    }

    public Date parseBirthDate(String serverTime) {
        if (TextUtils.isEmpty(serverTime)) {
            return null;
        }
        try {
            // The year-only pattern yields January 1 of that year in the default zone;
            // DateFormat.parse(String) may stop before the end of the text, so trailing characters
            // after the year do not cause a failure.
            return serverBirthdayFormat.get().parse(serverTime);
        } catch (ParseException e) {
            QLog.w(e, TAG, "Error parsing birthday");
            return null;
        }
    }

    public Date parseServerTime(String serverTime) {
        if (CTextUtils.isEmpty(serverTime)) {
            return null;
        }
        try {
            return serverTimeFormat.get().parse(serverTime);
        } catch (ParseException e) {
            QLog.w(e, TAG, "unable to parse serverTime[%s]", serverTime);
            return null;
        }
    }

    public Date parseServerTimeShort(String serverTimeShort) {
        if (CTextUtils.isEmpty(serverTimeShort)) {
            return null;
        }
        try {
            // With only time fields, the parsed Date falls on the epoch day in UTC, so it carries
            // a time of day and no real date.
            return serverTimeFormatShort.get().parse(serverTimeShort);
        } catch (ParseException e) {
            QLog.w(e, TAG, "unable to parse serverTimeShort[%s]", serverTimeShort);
            return null;
        }
    }

    public Date parseUnixTimestamp(Number seconds) {
        // longValue truncates fractions, so 1.9 seconds becomes 1,000 ms.
        return new Date(TimeUnit.SECONDS.toMillis(seconds.longValue()));
    }

    public boolean shouldUpdate(long lastTimeMs, long maxDiffMs) {
        return shouldUpdate(null, lastTimeMs, maxDiffMs);
    }

    public Date stringToDate(String s) {
        try {
            final DateFormat dateFormat = yearDateFormat.get();
            return dateFormat.parse(s);
        } catch (final ParseException e) {
            // Unlike the parse methods, a malformed "yyyy-MM-dd" string here surfaces as an
            // unchecked exception to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @param date or null
     * @param longVariant EG : 2 years ago vs 2y ago
     * @return time ago
     */
    public String timeAgo(Date date, boolean longVariant) {
        return longVariant ? timeSinceLong(date) : timeSinceShort(date);
    }

    public String timeFormatShort(Date time) {
        // Builds a fresh formatter per call in the default locale and zone, giving the same
        // pattern as clockTimeFormat.
        SimpleDateFormat shortFormat = new SimpleDateFormat("HH:mm");
        return shortFormat.format(time);
    }

    public String timeServerFormat(Date time) {
        // Gives the same UTC server string as formatServerTime.
        return serverTimeFormat.get().format(time);
    }

    public String yMDFormat(Date ts) {
        return yearDateFormat.get().format(ts);
    }

    public long getUnixTimestamp(Calendar birthDate) {
        return TimeUnit.MILLISECONDS.toSeconds(birthDate.getTimeInMillis());
    }

    public boolean shouldUpdate(Date lastTime, long maxDiffMs) {
        return shouldUpdate(null, lastTime, maxDiffMs);
    }

    public boolean shouldUpdate(String key, Date lastTime, long maxDiffMs) {
        // A null lastTime counts as never updated, so the answer is true without reading the
        // clock.
        return lastTime == null || shouldUpdate(key, lastTime.getTime(), maxDiffMs);
    }

    public boolean shouldUpdate(String key, long lastTimeMs, long maxDiffMs) {
        // True once elapsed time reaches the threshold: last 1,000, now 6,000 and max 5,000 give
        // 5,000 >= 5,000, so true.
        return System.currentTimeMillis() - lastTimeMs >= maxDiffMs;
    }

    // ############################################################################
    // Classes

    public static class ThreadLocalDateFormatter extends ThreadLocal<DateFormat> {
        /**
         * Locale.getDefault() is read once, when the formatter is constructed, so later locale
         * changes do not reach it.
         */
        private Locale timeLocal = Locale.getDefault();

        private final String format;
        private final TimeZone timeZone;

        public ThreadLocalDateFormatter(String format) {
            this.format = format;
            timeZone = null;
        }

        public ThreadLocalDateFormatter(String format, TimeZone timeZone) {
            this.format = format;
            this.timeZone = timeZone;
        }

        public ThreadLocalDateFormatter(String format, TimeZone timeZone, Locale loc) {
            this.format = format;
            this.timeZone = timeZone;
            timeLocal = loc;
        }

        /**
         * ThreadLocal calls this once per thread on the first get(), so each thread formats with
         * its own instance; without a zone the formatter keeps the default zone at creation.
         */
        @Override
        public DateFormat initialValue() {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, timeLocal);
            if (timeZone != null) {
                simpleDateFormat.setTimeZone(timeZone);
            }
            return simpleDateFormat;
        }
    }
}
