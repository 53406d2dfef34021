/*
 * Builds a new BackupRepository over the DAO from BackupInfoDatabase.getInstance(context) on each
 * call.
 */
package ru.drarano.drcu.db.backups;

import android.content.Context;

public class BackupRepositoryFactory {
    public static BackupRepository getRepository(Context context) {
        BackupInfoDatabase database = BackupInfoDatabase.getInstance(context);
        return new BackupRepository(database.backupDao());
    }
}
