/*
 * Declares the same int maxContest and maxParticipant pairs as the free-vote model, with an
 * isAnonymous flag in place of isMobileOnly.
 */
package io.realm;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroPaidVote that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroPaidVoteRealmProxyInterface {

    boolean realmGet$isAnonymous();

    int realmGet$maxContest();

    int realmGet$maxParticipant();

    void realmSet$isAnonymous(boolean isAnonymous);

    void realmSet$maxContest(int maxContest);

    void realmSet$maxParticipant(int maxParticipant);
}
