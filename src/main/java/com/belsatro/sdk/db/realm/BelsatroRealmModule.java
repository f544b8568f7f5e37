package com.belsatro.sdk.db.realm;

import io.realm.annotations.RealmModule;

/**
 * The schema module of the SDK, handed to the Realm configuration: it stands for all model classes
 * of com.belsatro.sdk.db.realm.
 */
@RealmModule(library = true, allClasses = true)
public class BelsatroRealmModule {
}
