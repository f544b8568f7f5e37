/*
 * Holds a day interval, a cooldown and a time as a Gson- and Realm-mapped object, plus a static
 * helper that finds the start of the latest interval.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;

public class BelsatroRenewFreeVote extends RealmObject {

    @Expose
    @SerializedName("days_between")
    private int daysBetween;

    @Expose
    @SerializedName("cooldown")
    private int cooldown;

    @Expose
    @SerializedName("time")
    private Date time;

    public BelsatroRenewFreeVote() {}

    /**
     * Sets today's date to newRenewDate's time of day, then steps back daysBetween days, or one
     * day fewer if that time has already passed today. With daysBetween 7 and 09:00, a call at
     * 14:00 on the 10th returns 09:00 on the 4th, and a call at 08:00 on the 10th returns 09:00 on
     * the 3rd.
     */
    public static Date getLastRenewResetTime(int daysBetween, Date newRenewDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(newRenewDate);

        Date nowDate = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowDate);
        now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        now.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        boolean alreadyPast = now.getTime().before(nowDate);

        now.add(Calendar.DAY_OF_YEAR, alreadyPast ? -daysBetween+1: -daysBetween);
        Date date = now.getTime();
        return date;
    }

    public int getCooldown() {
        return cooldown;
    }

    public int getDaysBetween() {
        return daysBetween;
    }

    public Date getTime() {
        return time;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    public void setDaysBetween(int daysBetween) {
        this.daysBetween = daysBetween;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
