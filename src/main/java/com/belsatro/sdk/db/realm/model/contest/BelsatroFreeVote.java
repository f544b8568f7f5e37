/*
 * Stores the maxContest and maxParticipant limits and a mobile-only flag as a Realm object filled
 * from JSON by Gson. The getters and setters forward to realmGet$/realmSet$ methods, which a
 * managed Realm proxy overrides to read and write the database.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroFreeVoteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BelsatroFreeVote extends RealmObject
        implements com_belsatro_sdk_db_realm_model_contest_BelsatroFreeVoteRealmProxyInterface {

    /**
     * Declared as -1, a value the int limit fields can hold; the getters return stored values
     * unchanged, so any special reading of -1 happens in calling code.
     */
    public static final int UNLIMITED_VOTES = -1;

    /**
     * Only Realm's generated proxy subclasses are RealmObjectProxy, so an instance built with new
     * skips the context injection.
     */
    public BelsatroFreeVote() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getMaxContest() {
        return realmGet$maxContest();
    }

    public int getMaxParticipant() {
        return realmGet$maxParticipant();
    }

    public boolean isMobileOnly() {
        return realmGet$isMobileOnly();
    }

    public void setMaxContest(int maxContest) {
        realmSet$maxContest(maxContest);
    }

    public void setMaxParticipant(int maxParticipant) {
        realmSet$maxParticipant(maxParticipant);
    }

    public void setMobileOnly(boolean mobileOnly) {
        realmSet$isMobileOnly(mobileOnly);
    }

    @Override
    public boolean realmGet$isMobileOnly() {
        return isMobileOnly;
    }

    @Override
    public int realmGet$maxContest() {
        return maxContest;
    }

    @Override
    public int realmGet$maxParticipant() {
        return maxParticipant;
    }

    @Override
    public void realmSet$isMobileOnly(boolean isMobileOnly) {
        this.isMobileOnly = isMobileOnly;
    }

    @Override
    public void realmSet$maxContest(int maxContest) {
        this.maxContest = maxContest;
    }

    @Override
    public void realmSet$maxParticipant(int maxParticipant) {
        this.maxParticipant = maxParticipant;
    }

    @Expose
    @SerializedName("max_contest")
    private int maxContest;

    @Expose
    @SerializedName("max_participant")
    private int maxParticipant;

    /**
     * Stays false when the JSON has no "is_mobile_only" key, because the no-arg constructor leaves
     * it at the Java default.
     */
    @Expose
    @SerializedName("is_mobile_only")
    private boolean isMobileOnly;
}
