/*
 * BackupInfoDatabase_Impl is the concrete Room database for schema version 1 with a single backups
 * table. createOpenHelper creates the table, checks an existing table against the expected
 * columns, and forwards lifecycle events to registered callbacks. It also lazily creates one
 * BackupDaoImpl, tracks changes on backups, and clears that table inside a transaction.
 */
package ru.drarano.drcu.db.backups;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackupInfoDatabase_Impl extends BackupInfoDatabase {
  /**
   * The field is volatile so the check outside the lock in backupDao sees a fully constructed DAO.
   */
  private volatile BackupInfoDao dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate(1) sets the schema version. The first hash argument passed to RoomOpenHelper is the
    // same identity hash that is written into room_master_table below.
    RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // file_id is the primary key and file_path is the only nullable column. The flag columns
        // are INTEGER NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `backups` (`file_id` TEXT NOT NULL, `file_name` TEXT NOT NULL, `device_id` TEXT NOT NULL, `device_name` TEXT NOT NULL, `device_mac` TEXT NOT NULL, `email` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL, `need_download` INTEGER NOT NULL, `file_path` TEXT, PRIMARY KEY(`file_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single identity row even if this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '86e3bde9cde20ee43f07396cc91600ce')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `backups`");
        // After the table is dropped, each registered callback is told about the destructive
        // migration.
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker is initialised before user callbacks
        // run, so those callbacks see a ready database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // No FTS tables are declared here, so only whatever triggers DBUtil finds are dropped.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsBackups = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        // The fourth argument is the primary key position, which is 1 for file_id and 0 for every
        // other column.
        _columnsBackups.put("file_id", new androidx.room.util.TableInfo.Column("file_id", "TEXT", true, 1, null, 1));
        _columnsBackups.put("file_name", new androidx.room.util.TableInfo.Column("file_name", "TEXT", true, 0, null, 1));
        _columnsBackups.put("device_id", new androidx.room.util.TableInfo.Column("device_id", "TEXT", true, 0, null, 1));
        _columnsBackups.put("device_name", new androidx.room.util.TableInfo.Column("device_name", "TEXT", true, 0, null, 1));
        _columnsBackups.put("device_mac", new androidx.room.util.TableInfo.Column("device_mac", "TEXT", true, 0, null, 1));
        _columnsBackups.put("email", new androidx.room.util.TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsBackups.put("is_deleted", new androidx.room.util.TableInfo.Column("is_deleted", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("need_download", new androidx.room.util.TableInfo.Column("need_download", "INTEGER", true, 0, null, 1));
        // notNull is false here, matching the nullable file_path in the CREATE statement.
        _columnsBackups.put("file_path", new androidx.room.util.TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysBackups = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesBackups = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoBackups = new androidx.room.util.TableInfo("backups", _columnsBackups, _foreignKeysBackups, _indicesBackups);
        final androidx.room.util.TableInfo _existingBackups = androidx.room.util.TableInfo.read(db, "backups");
        // Any difference in columns, foreign keys or indices returns a failed result carrying both
        // schema texts.
        if (! _infoBackups.equals(_existingBackups)) {
          return new RoomOpenHelper.ValidationResult(false, "backups(ru.drarano.drcu.db.backups.BackupInfo).\n"
                  + " Expected:\n" + _infoBackups + "\n"
                  + " Found:\n" + _existingBackups);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "86e3bde9cde20ee43f07396cc91600ce", "c02f9f5f882d62da7ae81015b7aa6e75");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory set on the builder, using the database name from config.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is registered with an empty list because it needs no type converters.
    _typeConvertersMap.put(BackupInfoDao.class, BackupDaoImpl.emptyClassList());
    return _typeConvertersMap;
  }

  @Override
  public BackupInfoDao backupDao() {
    if (dao != null) {
      return dao;
    } else {
      // The DAO is checked again under the lock so two threads cannot each create one.
      synchronized(this) {
        if(dao == null) {
          dao = new BackupDaoImpl(this);
        }
        return dao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the backups table is observed, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "backups");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `backups`");
      super.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, ending the transaction rolls back the delete.
      super.endTransaction();
    }
  }
}
