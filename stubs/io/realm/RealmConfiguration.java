// Stand-in for Realm Java's io.realm.RealmConfiguration and its Builder (in-memory io.realm, see Realm.java).
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final String name;
    private final long schemaVersion;
    private final boolean deleteIfMigrationNeeded;
    private final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        name = b.name;
        schemaVersion = b.schemaVersion;
        deleteIfMigrationNeeded = b.deleteIfMigrationNeeded;
        migration = b.migration;
    }

    public String getRealmFileName() {
        return name;
    }

    public String getPath() {
        File dir = Realm.filesDir();
        return dir == null ? name : new File(dir, name).getAbsolutePath();
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteIfMigrationNeeded;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private boolean deleteIfMigrationNeeded;
        private RealmMigration migration;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder modules(Object module, Object... more) {
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allow) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public Builder schemaVersion(long version) {
            this.schemaVersion = version;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteIfMigrationNeeded = true;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
