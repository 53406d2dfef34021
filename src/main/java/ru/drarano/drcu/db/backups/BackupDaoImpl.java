/*
 * Implements BackupInfoDao on a Room database that holds the `backups` table, turning rows into
 * BackupInfo objects and BackupInfo objects into rows. Inserts go through an insertion adapter
 * that binds all nine columns and runs inside a transaction. Updates and deletes bind their
 * arguments into shared prepared statements, run them in a transaction and then hand them back.
 * Lookups bind into a pooled RoomSQLiteQuery, find cursor columns by name and build BackupInfo
 * objects from the rows. The two flags are stored differently: is_deleted is written and read as a
 * plain int, while need_download is a boolean stored as 1 or 0.
 */
package ru.drarano.drcu.db.backups;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupDaoImpl implements BackupInfoDao {
  /**
   * Database that every statement, query and transaction in this class runs against; the
   * constructor passes this same instance to each statement holder.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE used by insert(); its bind() fills one placeholder per column from
   * a BackupInfo's getters.
   */
  private final EntityInsertionAdapter<BackupInfo> __insertionAdapterOfBackupInfo;

  /**
   * Each prepared statement below is borrowed with acquire() and handed back with release(), so it can be
   * reused across calls; returning it in finally keeps a failed update from holding it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeleted;

  /**
   * Sets need_download on every row with a given file name, whatever its email.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateNeedDownload;

  /**
   * Sets need_download on rows with a given file name whose email differs from the one passed in.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateNeedDownloadExcludingEmail;

  /**
   * Removes rows by file_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Builds the holders for the insert, update and delete statements, each tied to the given
   * database, so the DAO methods can reuse them on every call.
   */
  public BackupDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBackupInfo = new EntityInsertionAdapter<BackupInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that when an insert clashes with a primary-key or unique constraint,
        // SQLite deletes the existing row and writes this one, so insert() also overwrites a
        // stored entry.
        return "INSERT OR REPLACE INTO `backups` (`file_id`,`file_name`,`device_id`,`device_name`,`device_mac`,`email`,`is_deleted`,`need_download`,`file_path`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BackupInfo value) {
        if (value.getFileId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFileId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceId());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceName());
        }
        if (value.getDeviceMac() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceMac());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmail());
        }
        // is_deleted is stored as whatever int the entity holds, with no conversion;
        // findDeletedByEmail later matches only the value 1.
        stmt.bindLong(7, value.getIsDeleted());
        final int _tmp;
        // The boolean becomes 1 for true and 0 for false. The lookups turn it back with != 0, and
        // findNeedDownloadByEmail filters on the value 1.
        _tmp = value.isNeedDownload() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.getFilePath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFilePath());
        }
      }
    };
    this.__preparedStmtOfUpdateDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is is_deleted, file_name, email; updateDeleted binds them in that
        // order even though its own parameters start with email.
        return "UPDATE backups SET is_deleted = ? WHERE file_name = ? AND email = ?";
      }
    };
    this.__preparedStmtOfUpdateNeedDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no email condition, so one call changes the flag for that file name under every
        // email, unlike the excluding-email variant below.
        return "UPDATE backups SET need_download = ? WHERE file_name = ?";
      }
    };
    this.__preparedStmtOfUpdateNeedDownloadExcludingEmail = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In SQL, a row whose email is NULL gives NULL for `email != ?` and so is not updated; a
        // null email argument likewise updates no row.
        return "UPDATE backups SET need_download = ? WHERE file_name = ? AND email != ?";
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row whose file_id equals the argument; if no row matches, nothing changes
        // and no error is raised.
        return "DELETE FROM backups WHERE file_id = ?";
      }
    };
  }

  /**
   * Runs the adapter's INSERT OR REPLACE for one entity, with values taken from the entity's
   * getters by bind().
   */
  @Override
  public void insert(final BackupInfo entity) {
    // Room guard that throws if this blocking method is called from inside a suspending
    // transaction; each overridden DAO method starts with the same check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Writes inside a transaction; setTransactionSuccessful() marks it successful, and if the insert throws,
      // endTransaction() ends the transaction without it having run, so nothing is committed.
      __insertionAdapterOfBackupInfo.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates all rows that share fileName, across every email. needDownload is stored as given, so
   * only 1 and 0 line up with the boolean read-back and with the need_download = 1 filter.
   */
  @Override
  public void updateNeedDownload(final String fileName, final int needDownload) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNeedDownload.acquire();
    // SQLite binding positions count from 1.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, needDownload);
    _argIndex = 2;
    // A null name is bound as SQL NULL, and since `file_name = NULL` is never true in SQL, the
    // update then matches no row; the same holds for every null argument bound into an =
    // comparison in this class.
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    // Binding happens before the transaction starts; the transaction wraps only
    // executeUpdateDelete, whose count of affected rows is dropped, so callers cannot tell whether
    // any row matched.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally, after endTransaction, hands the statement back even when the update
      // throws; every caller rebinds all placeholders before executing, so earlier values are not
      // reused.
      __preparedStmtOfUpdateNeedDownload.release(_stmt);
    }
  }

  /**
   * Sets is_deleted on the rows that match both the file name and the email. Parameters arrive as
   * (email, fileName, isDeleted) but are bound as 1 isDeleted, 2 fileName and 3 email to fit the
   * UPDATE's placeholders; swapping them would match the wrong rows without any error.
   */
  @Override
  public void updateDeleted(final String email, final String fileName, final int isDeleted) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, isDeleted);
    _argIndex = 2;
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    // Email goes last, matching the final ? in the WHERE clause.
    _argIndex = 3;
    if (email == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, email);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDeleted.release(_stmt);
    }
  }

  /**
   * Returns the first row whose file_id matches, or null when none does; the query has no LIMIT,
   * so any further matching rows are ignored.
   */
  @Override
  public BackupInfo findById(final String fileId) {
    final String _sql = "SELECT * FROM backups WHERE file_id = ?";
    // Takes a pooled query object sized for one argument; release() in the finally block below
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread and returns an open cursor, which the finally block
    // closes even when mapping throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = CursorUtil.getColumnIndexOrThrow(_cursor, "device_mac");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "need_download");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final BackupInfo _result;
      // moveToFirst() is false on an empty result, which gives null rather than an exception.
      if (_cursor.moveToFirst()) {
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final String _tmpDeviceMac;
        if (_cursor.isNull(_cursorIndexOfDeviceMac)) {
          _tmpDeviceMac = null;
        } else {
          _tmpDeviceMac = _cursor.getString(_cursorIndexOfDeviceMac);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        // The constructor takes the seven string columns; the two flags are set afterwards through
        // setters.
        _result = new BackupInfo(_tmpFileId,_tmpFileName,_tmpDeviceId,_tmpDeviceName,_tmpDeviceMac,_tmpEmail,_tmpFilePath);
        _result.setIsDeleted(_cursor.getInt(_cursorIndexOfIsDeleted));
        final boolean _tmpNeedDownload;
        // Any non-zero stored value reads as true: 1 gives true, 0 gives false, 2 gives true.
        _tmpNeedDownload = _cursor.getInt(_cursorIndexOfNeedDownload) != 0;
        _result.setNeedDownload(_tmpNeedDownload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Sets need_download on every row named fileName except those with the given email. Example:
   * rows for "a.bak" with emails x, y and NULL, called with email x, update only the y row,
   * because NULL != x is not true in SQL.
   */
  @Override
  public void updateNeedDownloadExcludingEmail(final String email, final String fileName,
      final int needDownload) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNeedDownloadExcludingEmail.acquire();
    int _argIndex = 1;
    // needDownload is bound first because SET comes before WHERE in the statement text.
    _stmt.bindLong(_argIndex, needDownload);
    _argIndex = 2;
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    _argIndex = 3;
    if (email == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, email);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNeedDownloadExcludingEmail.release(_stmt);
    }
  }

  /**
   * Deletes by file_id inside a transaction, in the same bind, execute and release order as the
   * update methods.
   */
  @Override
  public void deleteByFileId(final String fileID) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    if (fileID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileID);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Returns the first row that has both the given file name and the given email, or null; a null
   * for either argument finds nothing, because = never matches NULL.
   */
  @Override
  public BackupInfo findByFileNameAndEmail(final String fileName, final String email) {
    final String _sql = "SELECT * FROM backups where file_name = ? AND email = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    _argIndex = 2;
    if (email == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email);
    }
    __db.assertNotSuspendingTransaction();
    // Same cursor handling as findById: the cursor is closed and the query released in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = CursorUtil.getColumnIndexOrThrow(_cursor, "device_mac");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "need_download");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final BackupInfo _result;
      // Only the first matching row is mapped; if one file name and email pair appears on several
      // rows, the others are ignored.
      if (_cursor.moveToFirst()) {
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final String _tmpDeviceMac;
        if (_cursor.isNull(_cursorIndexOfDeviceMac)) {
          _tmpDeviceMac = null;
        } else {
          _tmpDeviceMac = _cursor.getString(_cursorIndexOfDeviceMac);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _result = new BackupInfo(_tmpFileId,_tmpFileName,_tmpDeviceId,_tmpDeviceName,_tmpDeviceMac,_tmpEmail,_tmpFilePath);
        _result.setIsDeleted(_cursor.getInt(_cursorIndexOfIsDeleted));
        final boolean _tmpNeedDownload;
        _tmpNeedDownload = _cursor.getInt(_cursorIndexOfNeedDownload) != 0;
        _result.setNeedDownload(_tmpNeedDownload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * LIMIT 1 returns at most one row with this MAC; with no ORDER BY, which row comes back when
   * several backups share the MAC is left to SQLite.
   */
  @Override
  public BackupInfo findByMac(final String deviceMac) {
    final String _sql = "SELECT * FROM backups where device_mac = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceMac);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = CursorUtil.getColumnIndexOrThrow(_cursor, "device_mac");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "need_download");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final BackupInfo _result;
      // Null if no backup has this MAC; otherwise the single row is mapped like the other finders
      // do.
      if (_cursor.moveToFirst()) {
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final String _tmpDeviceMac;
        if (_cursor.isNull(_cursorIndexOfDeviceMac)) {
          _tmpDeviceMac = null;
        } else {
          _tmpDeviceMac = _cursor.getString(_cursorIndexOfDeviceMac);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _result = new BackupInfo(_tmpFileId,_tmpFileName,_tmpDeviceId,_tmpDeviceName,_tmpDeviceMac,_tmpEmail,_tmpFilePath);
        _result.setIsDeleted(_cursor.getInt(_cursorIndexOfIsDeleted));
        final boolean _tmpNeedDownload;
        _tmpNeedDownload = _cursor.getInt(_cursorIndexOfNeedDownload) != 0;
        _result.setNeedDownload(_tmpNeedDownload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BackupInfo> findDeletedByEmail(final String email) {
    // Matches is_deleted = 1 exactly, so a row given is_deleted 2 through updateDeleted is not
    // listed.
    final String _sql = "SELECT * FROM backups WHERE is_deleted = 1 AND email = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (email == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = CursorUtil.getColumnIndexOrThrow(_cursor, "device_mac");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "need_download");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      // Starts with capacity equal to the row count, so the list does not grow while it fills.
      final List<BackupInfo> _result = new ArrayList<BackupInfo>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext() reaches each row once; with no
      // rows the loop never runs.
      while(_cursor.moveToNext()) {
        final BackupInfo _item;
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final String _tmpDeviceMac;
        if (_cursor.isNull(_cursorIndexOfDeviceMac)) {
          _tmpDeviceMac = null;
        } else {
          _tmpDeviceMac = _cursor.getString(_cursorIndexOfDeviceMac);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        // Each row gets a new BackupInfo built the same way as in the single-row finders, with the
        // flags set after construction.
        _item = new BackupInfo(_tmpFileId,_tmpFileName,_tmpDeviceId,_tmpDeviceName,_tmpDeviceMac,_tmpEmail,_tmpFilePath);
        _item.setIsDeleted(_cursor.getInt(_cursorIndexOfIsDeleted));
        final boolean _tmpNeedDownload;
        _tmpNeedDownload = _cursor.getInt(_cursorIndexOfNeedDownload) != 0;
        _item.setNeedDownload(_tmpNeedDownload);
        _result.add(_item);
      }
      // An empty result gives an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the rows for this email whose need_download is exactly 1, the value that bind() writes
   * for true.
   */
  @Override
  public List<BackupInfo> findNeedDownloadByEmail(final String email) {
    final String _sql = "SELECT * FROM backups WHERE need_download = 1 AND email = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (email == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = CursorUtil.getColumnIndexOrThrow(_cursor, "device_mac");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "need_download");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final List<BackupInfo> _result = new ArrayList<BackupInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BackupInfo _item;
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final String _tmpDeviceMac;
        if (_cursor.isNull(_cursorIndexOfDeviceMac)) {
          _tmpDeviceMac = null;
        } else {
          _tmpDeviceMac = _cursor.getString(_cursorIndexOfDeviceMac);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _item = new BackupInfo(_tmpFileId,_tmpFileName,_tmpDeviceId,_tmpDeviceName,_tmpDeviceMac,_tmpEmail,_tmpFilePath);
        _item.setIsDeleted(_cursor.getInt(_cursorIndexOfIsDeleted));
        final boolean _tmpNeedDownload;
        _tmpNeedDownload = _cursor.getInt(_cursorIndexOfNeedDownload) != 0;
        _item.setNeedDownload(_tmpNeedDownload);
        _result.add(_item);
      }
      // As with the deleted list, no match gives an empty list.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an immutable empty list; adding to it throws UnsupportedOperationException.
   */
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
