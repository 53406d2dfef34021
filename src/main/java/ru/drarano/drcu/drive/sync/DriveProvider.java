package ru.drarano.drcu.drive.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider of authority ru.drarano.drcu.drive that the sync framework needs for SyncAdapter;
 * the synced data are files and backups.db, so it holds nothing.
 */
public class DriveProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // True reports a successful start; there is nothing to set up.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Every query returns no cursor and every change reports 0 rows, because nothing is stored.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
