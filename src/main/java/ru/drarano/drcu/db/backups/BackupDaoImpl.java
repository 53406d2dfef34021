package ru.drarano.drcu.db.backups;

import android.database.Cursor;

import androidx.room.b0;
import androidx.room.n0;
import androidx.room.q0;
import androidx.room.t0;
import androidx.room.w0.b;
import androidx.room.w0.c;

import d.o.a.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the backups table. Every write runs inside its own transaction, and every read
 * closes its cursor and releases its query statement in a finally block, so a thrown exception
 * leaks neither.
 */
public final class BackupDaoImpl implements BackupInfoDao {
  private final n0 __db;

  /**
   * Binds a BackupInfo to the nine placeholders in column order; the index in each bind call must
   * match the position of its column in the INSERT text.
   */
  private final b0<BackupInfo> __insertionAdapterOfBackupInfo;

  /**
   * Each prepared statement below is borrowed with a() and handed back with f(), so it can be
   * reused across calls; returning it in finally keeps a failed update from holding it.
   */
  private final t0 __preparedStmtOfUpdateDeleted;

  private final t0 __preparedStmtOfUpdateNeedDownload;

  private final t0 __preparedStmtOfUpdateNeedDownloadExcludingEmail;

  private final t0 __preparedStmtOfDeleteById;

  public BackupDaoImpl(n0 __db) {
    this.__db = __db;
    this.__insertionAdapterOfBackupInfo = new b0<BackupInfo>(__db) {
      @Override
      public String d() {
        // OR REPLACE means a second insert with an existing key overwrites the whole row instead
        // of failing, so callers can use insert as an upsert.
        return "INSERT OR REPLACE INTO `backups` (`file_id`,`file_name`,`device_id`,`device_name`,`device_mac`,`email`,`is_deleted`,`need_download`,`file_path`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(f_2 stmt, BackupInfo value) {
        // Null fields are bound as SQL NULL rather than skipped, so a replaced row loses any value
        // the new object leaves null.
        if (value.getFileId() == null) {
          stmt.y(1);
        } else {
          stmt.p(1, value.getFileId());
        }
        if (value.getFileName() == null) {
          stmt.y(2);
        } else {
          stmt.p(2, value.getFileName());
        }
        if (value.getDeviceId() == null) {
          stmt.y(3);
        } else {
          stmt.p(3, value.getDeviceId());
        }
        if (value.getDeviceName() == null) {
          stmt.y(4);
        } else {
          stmt.p(4, value.getDeviceName());
        }
        if (value.getDeviceMac() == null) {
          stmt.y(5);
        } else {
          stmt.p(5, value.getDeviceMac());
        }
        if (value.getEmail() == null) {
          stmt.y(6);
        } else {
          stmt.p(6, value.getEmail());
        }
        // is_deleted is stored as the raw int from the entity, so any value passes through; the
        // read queries below only match rows where it equals 1.
        stmt.T(7, value.getIsDeleted());
        final int _tmp;
        // need_download is a boolean in the entity but an integer column: true is stored as 1,
        // false as 0.
        _tmp = value.isNeedDownload() ? 1 : 0;
        stmt.T(8, _tmp);
        if (value.getFilePath() == null) {
          stmt.y(9);
        } else {
          stmt.p(9, value.getFilePath());
        }
      }
    };
    this.__preparedStmtOfUpdateDeleted = new t0(__db) {
      @Override
      public String d() {
        return "UPDATE backups SET is_deleted = ? WHERE file_name = ? AND email = ?";
      }
    };
    this.__preparedStmtOfUpdateNeedDownload = new t0(__db) {
      @Override
      public String d() {
        return "UPDATE backups SET need_download = ? WHERE file_name = ?";
      }
    };
    this.__preparedStmtOfUpdateNeedDownloadExcludingEmail = new t0(__db) {
      @Override
      public String d() {
        // A NULL email never satisfies "email != ?" in SQL, so rows with a NULL email are left
        // unchanged, and binding a null argument updates no row at all.
        return "UPDATE backups SET need_download = ? WHERE file_name = ? AND email != ?";
      }
    };
    this.__preparedStmtOfDeleteById = new t0(__db) {
      @Override
      public String d() {
        return "DELETE FROM backups WHERE file_id = ?";
      }
    };
  }

  @Override
  public void insert(final BackupInfo entity) {
    // Checks the database may be used from this thread before opening a transaction.
    __db.b();
    __db.c();
    try {
      // Writes inside a transaction; y() marks it successful, and if the insert throws, g() ends
      // the transaction without y() having run, so nothing is committed.
      __insertionAdapterOfBackupInfo.h(entity);
      __db.y();
    } finally {
      __db.g();
    }
  }

  @Override
  public void updateNeedDownload(final String fileName, final int needDownload) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfUpdateNeedDownload.a();
    int _argIndex = 1;
    _stmt.T(_argIndex, needDownload);
    _argIndex = 2;
    // A null file name binds NULL, and "file_name = NULL" never matches in SQL, so the call then
    // changes nothing.
    if (fileName == null) {
      _stmt.y(_argIndex);
    } else {
      _stmt.p(_argIndex, fileName);
    }
    __db.c();
    try {
      // s() executes the UPDATE; its affected-row count is discarded, so a call that matches no
      // row is indistinguishable from one that does.
      _stmt.s();
      __db.y();
    } finally {
      __db.g();
      __preparedStmtOfUpdateNeedDownload.f(_stmt);
    }
  }

  @Override
  public void updateDeleted(final String email, final String fileName, final int isDeleted) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfUpdateDeleted.a();
    int _argIndex = 1;
    _stmt.T(_argIndex, isDeleted);
    _argIndex = 2;
    if (fileName == null) {
      _stmt.y(_argIndex);
    } else {
      _stmt.p(_argIndex, fileName);
    }
    _argIndex = 3;
    if (email == null) {
      _stmt.y(_argIndex);
    } else {
      _stmt.p(_argIndex, email);
    }
    __db.c();
    try {
      _stmt.s();
      __db.y();
    } finally {
      __db.g();
      __preparedStmtOfUpdateDeleted.f(_stmt);
    }
  }

  @Override
  public BackupInfo findById(final String fileId) {
    final String _sql = "SELECT * FROM backups WHERE file_id = ?";
    final q0 _statement = q0.n(_sql, 1);
    int _argIndex = 1;
    if (fileId == null) {
      _statement.y(_argIndex);
    } else {
      _statement.p(_argIndex, fileId);
    }
    __db.b();
    // The false argument skips the row-count check ahead of the query, and the null passes no
    // cancellation signal.
    final Cursor _cursor = c.b(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name, so a reordered table schema still maps correctly.
      final int _cursorIndexOfFileId = b.e(_cursor, "file_id");
      final int _cursorIndexOfFileName = b.e(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = b.e(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = b.e(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = b.e(_cursor, "device_mac");
      final int _cursorIndexOfEmail = b.e(_cursor, "email");
      final int _cursorIndexOfIsDeleted = b.e(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = b.e(_cursor, "need_download");
      final int _cursorIndexOfFilePath = b.e(_cursor, "file_path");
      final BackupInfo _result;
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
        // Only seven fields go through the constructor; the two flags are applied afterwards
        // through setters.
        _result = new BackupInfo(_tmpFileId,_tmpFileName,_tmpDeviceId,_tmpDeviceName,_tmpDeviceMac,_tmpEmail,_tmpFilePath);
        _result.setIsDeleted(_cursor.getInt(_cursorIndexOfIsDeleted));
        final boolean _tmpNeedDownload;
        // Any nonzero value reads as true, so a stored 2 also counts as needing download.
        _tmpNeedDownload = _cursor.getInt(_cursorIndexOfNeedDownload) != 0;
        _result.setNeedDownload(_tmpNeedDownload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.x();
    }
  }

  @Override
  public void updateNeedDownloadExcludingEmail(final String email, final String fileName,
      final int needDownload) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfUpdateNeedDownloadExcludingEmail.a();
    int _argIndex = 1;
    _stmt.T(_argIndex, needDownload);
    _argIndex = 2;
    if (fileName == null) {
      _stmt.y(_argIndex);
    } else {
      _stmt.p(_argIndex, fileName);
    }
    _argIndex = 3;
    if (email == null) {
      _stmt.y(_argIndex);
    } else {
      _stmt.p(_argIndex, email);
    }
    __db.c();
    try {
      _stmt.s();
      __db.y();
    } finally {
      __db.g();
      __preparedStmtOfUpdateNeedDownloadExcludingEmail.f(_stmt);
    }
  }

  @Override
  public void deleteByFileId(final String fileID) {
    __db.b();
    final f_2 _stmt = __preparedStmtOfDeleteById.a();
    int _argIndex = 1;
    if (fileID == null) {
      _stmt.y(_argIndex);
    } else {
      _stmt.p(_argIndex, fileID);
    }
    __db.c();
    try {
      _stmt.s();
      __db.y();
    } finally {
      __db.g();
      __preparedStmtOfDeleteById.f(_stmt);
    }
  }

  @Override
  public BackupInfo findByFileNameAndEmail(final String fileName, final String email) {
    final String _sql = "SELECT * FROM backups where file_name = ? AND email = ?";
    final q0 _statement = q0.n(_sql, 2);
    int _argIndex = 1;
    if (fileName == null) {
      _statement.y(_argIndex);
    } else {
      _statement.p(_argIndex, fileName);
    }
    _argIndex = 2;
    if (email == null) {
      _statement.y(_argIndex);
    } else {
      _statement.p(_argIndex, email);
    }
    __db.b();
    final Cursor _cursor = c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = b.e(_cursor, "file_id");
      final int _cursorIndexOfFileName = b.e(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = b.e(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = b.e(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = b.e(_cursor, "device_mac");
      final int _cursorIndexOfEmail = b.e(_cursor, "email");
      final int _cursorIndexOfIsDeleted = b.e(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = b.e(_cursor, "need_download");
      final int _cursorIndexOfFilePath = b.e(_cursor, "file_path");
      final BackupInfo _result;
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
      _statement.x();
    }
  }

  @Override
  public BackupInfo findByMac(final String deviceMac) {
    // LIMIT 1 returns an arbitrary row when several backups share a MAC address, since no ORDER BY
    // is given.
    final String _sql = "SELECT * FROM backups where device_mac = ? LIMIT 1";
    final q0 _statement = q0.n(_sql, 1);
    int _argIndex = 1;
    if (deviceMac == null) {
      _statement.y(_argIndex);
    } else {
      _statement.p(_argIndex, deviceMac);
    }
    __db.b();
    final Cursor _cursor = c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = b.e(_cursor, "file_id");
      final int _cursorIndexOfFileName = b.e(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = b.e(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = b.e(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = b.e(_cursor, "device_mac");
      final int _cursorIndexOfEmail = b.e(_cursor, "email");
      final int _cursorIndexOfIsDeleted = b.e(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = b.e(_cursor, "need_download");
      final int _cursorIndexOfFilePath = b.e(_cursor, "file_path");
      final BackupInfo _result;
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
      _statement.x();
    }
  }

  @Override
  public List<BackupInfo> findDeletedByEmail(final String email) {
    final String _sql = "SELECT * FROM backups WHERE is_deleted = 1 AND email = ?";
    final q0 _statement = q0.n(_sql, 1);
    int _argIndex = 1;
    if (email == null) {
      _statement.y(_argIndex);
    } else {
      _statement.p(_argIndex, email);
    }
    __db.b();
    final Cursor _cursor = c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = b.e(_cursor, "file_id");
      final int _cursorIndexOfFileName = b.e(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = b.e(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = b.e(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = b.e(_cursor, "device_mac");
      final int _cursorIndexOfEmail = b.e(_cursor, "email");
      final int _cursorIndexOfIsDeleted = b.e(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = b.e(_cursor, "need_download");
      final int _cursorIndexOfFilePath = b.e(_cursor, "file_path");
      // The list is presized to the cursor's row count, so adding items never grows it.
      final List<BackupInfo> _result = new ArrayList<BackupInfo>(_cursor.getCount());
      // moveToNext starts from before the first row, so the first record is not skipped.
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
      return _result;
    } finally {
      _cursor.close();
      _statement.x();
    }
  }

  @Override
  public List<BackupInfo> findNeedDownloadByEmail(final String email) {
    final String _sql = "SELECT * FROM backups WHERE need_download = 1 AND email = ?";
    final q0 _statement = q0.n(_sql, 1);
    int _argIndex = 1;
    if (email == null) {
      _statement.y(_argIndex);
    } else {
      _statement.p(_argIndex, email);
    }
    __db.b();
    final Cursor _cursor = c.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = b.e(_cursor, "file_id");
      final int _cursorIndexOfFileName = b.e(_cursor, "file_name");
      final int _cursorIndexOfDeviceId = b.e(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = b.e(_cursor, "device_name");
      final int _cursorIndexOfDeviceMac = b.e(_cursor, "device_mac");
      final int _cursorIndexOfEmail = b.e(_cursor, "email");
      final int _cursorIndexOfIsDeleted = b.e(_cursor, "is_deleted");
      final int _cursorIndexOfNeedDownload = b.e(_cursor, "need_download");
      final int _cursorIndexOfFilePath = b.e(_cursor, "file_path");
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
      return _result;
    } finally {
      _cursor.close();
      _statement.x();
    }
  }

  /**
   * Always returns an empty list.
   */
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
