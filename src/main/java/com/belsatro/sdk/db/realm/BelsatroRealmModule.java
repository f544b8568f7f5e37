package com.belsatro.sdk.db.realm;

/**
 * The schema module of the SDK, handed to the Realm configuration: it stands for all model classes
 * of com.belsatro.sdk.db.realm.
 */
public class BelsatroRealmModule {
}
