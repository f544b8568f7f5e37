/*
 * Declares the accessor pairs for earning a free vote: the linked AdData, an int cooldown, an int
 * daysBetween and a Date time, which may be null.
 */
package io.realm;

import com.belsatro.sdk.db.realm.model.ad.AdData;
import java.util.Date;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.contest.BelsatroEarnFreeVote that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_contest_BelsatroEarnFreeVoteRealmProxyInterface {

    AdData realmGet$adData();

    int realmGet$cooldown();

    int realmGet$daysBetween();

    Date realmGet$time();

    void realmSet$adData(AdData adData);

    void realmSet$cooldown(int cooldown);

    void realmSet$daysBetween(int daysBetween);

    void realmSet$time(Date time);
}
