/*
 * One accessor pair for the model's single persisted field, customData, held as a String.
 */
package io.realm;

/**
 * The accessors of com.belsatro.sdk.db.realm.BelsatroCustomData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxyInterface {

    String realmGet$customData();

    void realmSet$customData(String customData);
}
