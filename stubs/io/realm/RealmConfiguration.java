/*
 * Stands in for Realm (io.realm, which runs only on Android devices): where a Realm lives. Part of a
 * small in-memory replacement: the data is kept in memory under the file's path; the encryption key
 * and schema version are kept but not applied.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final String path;
    final byte[] encryptionKey;
    final long schemaVersion;

    private RealmConfiguration(Builder builder) {
        this.path = builder.path;
        this.encryptionKey = builder.encryptionKey;
        this.schemaVersion = builder.schemaVersion;
    }

    public static class Builder {
        private final String path;
        private byte[] encryptionKey;
        private long schemaVersion;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            path = new File(Realm.applicationContext.getFilesDir(), "default.realm").getPath();
        }

        public Builder schemaVersion(long version) {
            this.schemaVersion = version;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            this.encryptionKey = key;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
