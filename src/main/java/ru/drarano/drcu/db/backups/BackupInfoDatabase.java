/*
 * BackupInfoDatabase keeps one process-wide Room database stored in "backups.db" and hands out its
 * BackupInfoDao.
 */
package ru.drarano.drcu.db.backups;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class BackupInfoDatabase extends RoomDatabase {
    public abstract BackupInfoDao backupDao();

    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile BackupInfoDatabase instance;

    public static BackupInfoDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (BackupInfoDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(
                            context.getApplicationContext(),
                            BackupInfoDatabase.class,
                            "backups.db"
                    ).build();
                }
            }
        }
        return instance;
    }
}
