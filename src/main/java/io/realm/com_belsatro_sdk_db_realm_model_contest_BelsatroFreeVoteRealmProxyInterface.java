/*
 * Declares accessor pairs for free-vote limits: an isMobileOnly flag and int maxContest and
 * maxParticipant values.
 */
package io.realm;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroFreeVote that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroFreeVoteRealmProxyInterface {

    boolean realmGet$isMobileOnly();

    int realmGet$maxContest();

    int realmGet$maxParticipant();

    void realmSet$isMobileOnly(boolean isMobileOnly);

    void realmSet$maxContest(int maxContest);

    void realmSet$maxParticipant(int maxParticipant);
}
