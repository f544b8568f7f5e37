// Stand-in for Realm Java's io.realm.RealmConfiguration and its Builder (in-memory io.realm, see Realm.java).
package io.realm;

import java.io.File;

/**
 * Keeps only the file name; modules, schema version, migration and UI-thread settings are accepted
 * and ignored, whereas Realm applies them.
 */
public class RealmConfiguration {
    private final String name;

    private RealmConfiguration(Builder b) {
        name = b.name;
    }

    public String getRealmFileName() {
        return name;
    }

    public String getPath() {
        File dir = Realm.filesDir();
        return dir == null ? name : new File(dir, name).getAbsolutePath();
    }

    public static class Builder {
        private String name = "default.realm";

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
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
