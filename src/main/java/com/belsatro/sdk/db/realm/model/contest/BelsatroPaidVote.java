/*
 * Gson fills the three fields from JSON keys, and each public accessor forwards to a
 * realmGet$/realmSet$ method that a managed Realm proxy overrides, so reads and writes reach the
 * database rather than the plain fields. Nothing validates the limits: any int, including negative
 * values, is stored and returned as given.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroPaidVoteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for paid-vote limits. It has the same limit fields as BelsatroFreeVote, plus an
 * anonymity flag.
 */
public class BelsatroPaidVote extends RealmObject
        implements com_belsatro_sdk_db_realm_model_contest_BelsatroPaidVoteRealmProxyInterface {

    /**
     * Holds -1, the same value as BelsatroFreeVote.UNLIMITED_VOTES, but the two constants are
     * separate, so changing one leaves the other as it is.
     */
    public static final int UNLIMITED_VOTES = -1;

    /**
     * Context injection runs only for Realm's generated proxy subclasses; a plain instance built
     * with new skips it.
     */
    public BelsatroPaidVote() {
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

    public boolean isAnonymous() {
        return realmGet$isAnonymous();
    }

    public void setAnonymous(boolean anonymous) {
        realmSet$isAnonymous(anonymous);
    }

    public void setMaxContest(int maxContest) {
        realmSet$maxContest(maxContest);
    }

    public void setMaxParticipant(int maxParticipant) {
        realmSet$maxParticipant(maxParticipant);
    }

    @Override
    public boolean realmGet$isAnonymous() {
        return isAnonymous;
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
    public void realmSet$isAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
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
     * Stays false when "is_anonymous" is absent from the JSON, since the no-arg constructor leaves
     * the field at its Java default.
     */
    @Expose
    @SerializedName("is_anonymous")
    private boolean isAnonymous;
}
