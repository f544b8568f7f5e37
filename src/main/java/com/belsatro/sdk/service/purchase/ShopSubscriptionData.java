/*
 * Holds one subscription offer (store ID, price in micros and as display text, ISO 8601 period)
 * filled through chained setters. It derives two things from the period string: its length in
 * milliseconds and a localized label. Both derivations parse the same shape, a leading letter, a
 * whole number and one unit letter W, M or Y. The period must be set before either getter is
 * called.
 */
package com.belsatro.sdk.service.purchase;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ShopSubscriptionData {
    /**
     * Convert the ISO 8601 Duration string to a Date.
     * Works with W, M and Y
     *
     * @param duration ISO 8601 Duration string.
     * @return Date
     */
    private static Date durationToDate(String duration) {
        // Drops the first and last character, so "P3M" gives 3; a value with more than one unit,
        // such as "P1Y2M", leaves "1Y2" and parseInt throws NumberFormatException.
        int amount = Integer.parseInt(duration.substring(1, duration.length() - 1));
        char dividerChar = duration.charAt(duration.length() - 1);
        // Starting at epoch zero makes getTime() equal to the period length itself; an
        // unrecognised unit letter leaves it at 0.
        Date date = new Date(0);
        switch (dividerChar) {
            case 'W':
                date.setTime(TimeUnit.DAYS.toMillis(7) * amount);
                return date;
            case 'M':
                // Months count as 30 days, so "P3M" gives 90 days, 7,776,000,000 ms; years are
                // likewise fixed at 365 days.
                date.setTime(TimeUnit.DAYS.toMillis(30) * amount);
                return date;
            case 'Y':
                date.setTime(TimeUnit.DAYS.toMillis(365) * amount);
                return date;
        }
        return date;
    }

    public ShopSubscriptionData() {
    }

    private String iso8601Duration;
    private String playId;
    private long priceMicros;
    private String priceString;

    public String getDurationString() {
        return ShopSubscriptionData.getDurationString(iso8601Duration);
    }

    public String getPlayId() {
        return playId;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getPriceString() {
        return priceString;
    }

    /**
     * Period length in milliseconds, e.g. "P1W" returns 604,800,000.
     */
    public long getSubscriptionPeriod() {
        return durationToDate(iso8601Duration).getTime();
    }

    public ShopSubscriptionData setIso8601Duration(String iso8601Duration) {
        this.iso8601Duration = iso8601Duration;
        return this;
    }

    public ShopSubscriptionData setPlayId(String key) {
        this.playId = key;
        return this;
    }

    public ShopSubscriptionData setPriceMicros(long price) {
        this.priceMicros = price;
        return this;
    }

    public ShopSubscriptionData setPriceString(String priceString) {
        this.priceString = priceString;
        return this;
    }

    /**
     * Convert the duration string to a string usable in the UI
     *
     * @param duration ISO 8601 Duration string.
     * @return String that can be used in the UI
     */
    private static String getDurationString(String duration) {
        // Same parsing as durationToDate: "P2W" gives amount 2 and unit 'W', and the amount is
        // passed both to pick the plural form and as its format argument.
        int amount = Integer.parseInt(duration.substring(1, duration.length() - 1));
        char dividerChar = duration.charAt(duration.length() - 1);
        switch (dividerChar) {
            case 'W':
                return BelsatroSettings.getQuantityString(R.string.belsatro_week, R.string.belsatro_weeks, amount, amount);
            case 'M':
                return BelsatroSettings.getQuantityString(R.string.belsatro_month, R.string.belsatro_months, amount, amount);
            case 'Y':
                // A single year uses its own string rather than the singular of the plural pair.
                if (amount == 1) {
                    return BelsatroSettings.getString(R.string.belsatro_time_year);
                }
                return BelsatroSettings.getQuantityString(R.string.belsatro_year, R.string.belsatro_years, amount, amount);
        }
        // Units other than W, M and Y yield null, so code showing this label has to handle a null
        // result.
        return null;
    }
}
