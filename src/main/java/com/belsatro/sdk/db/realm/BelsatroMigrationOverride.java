package com.belsatro.sdk.db.realm;

import io.realm.RealmConfiguration;

/**
 * Lets the app take over the schema migration at init.
 */
public interface BelsatroMigrationOverride {

    /**
     * @return true when this override has configured the migration on the builder itself, false to
     * use the SDK's own migration
     */
    boolean overrideMigration(RealmConfiguration.Builder builder, int oldVersion, int newVersion);
}
