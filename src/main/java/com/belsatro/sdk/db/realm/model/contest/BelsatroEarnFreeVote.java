/*
 * Holds an ad reference with cooldown, days-between and time values as a Realm object, filled from
 * JSON by Gson through the annotated fields at the end. The public getters and setters only
 * forward to the realmGet$/realmSet$ pairs. On an instance built with new those pairs read and
 * write the plain fields, while a managed Realm proxy overrides them to reach the database. The
 * class enforces nothing on the values: zero, negative or null values are stored and returned as
 * given.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.ad.AdData;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroEarnFreeVoteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

@SuppressWarnings("ALL")
public class BelsatroEarnFreeVote extends RealmObject
        implements com_belsatro_sdk_db_realm_model_contest_BelsatroEarnFreeVoteRealmProxyInterface {

    /**
     * Only Realm's generated proxy subclasses are RealmObjectProxy, so only they get an object
     * context injected; an instance built with new skips the step.
     */
    public BelsatroEarnFreeVote() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public AdData getAd() {
        return realmGet$adData();
    }

    public int getCooldown() {
        return realmGet$cooldown();
    }

    public int getDaysBetween() {
        return realmGet$daysBetween();
    }

    public Date getTime() {
        return realmGet$time();
    }

    public void setAd(AdData ad) {
        realmSet$adData(ad);
    }

    public void setCooldown(int cooldown) {
        realmSet$cooldown(cooldown);
    }

    public void setDaysBetween(int daysBetween) {
        realmSet$daysBetween(daysBetween);
    }

    public void setTime(Date time) {
        realmSet$time(time);
    }

    /**
     * A managed proxy overrides this and the other realmGet$/realmSet$ methods, so reading the
     * field directly would bypass the database; callers go through the getters above.
     */
    @Override
    public AdData realmGet$adData() {
        return adData;
    }

    @Override
    public int realmGet$cooldown() {
        return cooldown;
    }

    @Override
    public int realmGet$daysBetween() {
        return daysBetween;
    }

    @Override
    public Date realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$adData(AdData adData) {
        this.adData = adData;
    }

    @Override
    public void realmSet$cooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    @Override
    public void realmSet$daysBetween(int daysBetween) {
        this.daysBetween = daysBetween;
    }

    @Override
    public void realmSet$time(Date time) {
        this.time = time;
    }

    @Expose
    @SerializedName("ad")
    private AdData adData;

    @Expose
    @SerializedName("cooldown")
    private int cooldown;

    /**
     * The JSON key "days_between" maps onto this camel-case field, so renaming the field keeps
     * parsing intact but changing the SerializedName does not.
     */
    @Expose
    @SerializedName("days_between")
    private int daysBetween;

    @Expose
    @SerializedName("time")
    private Date time;

}
