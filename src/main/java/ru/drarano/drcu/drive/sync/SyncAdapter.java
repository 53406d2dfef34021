/*
 * Two-way sync of device config files between app storage under "configs" and a Drive folder, with
 * a backup table mapping Drive file ids to local files per account. runSync runs fixed steps: read
 * Drive changes since the stored token, apply Drive deletions locally, push app-side deletions to
 * Drive, upload local files missing on Drive, then download either the whole Drive tree (no token
 * yet) or only changed and flagged files. Notification progress advances between steps, and the
 * new token is saved only after every step succeeds, so a failed run repeats from the old token.
 */
package ru.drarano.drcu.drive.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarano.drcu.AppFileStorage;
import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.DrcuApp;
import ru.drarano.drcu.R;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.data.DeviceSummary;
import ru.drarano.drcu.db.backups.BackupInfo;
import ru.drarano.drcu.db.backups.BackupRepository;
import ru.drarano.drcu.db.backups.BackupRepositoryFactory;
import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager.SyncStatus;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.sync.drive.DriveService;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
  private static final String TAG = AppLog.prefixTag("SyncAdapter");

  private final BackupRepository backupDao;
  private final Context          context;
  private final DeviceDatabaseHelper deviceDatabase;

  /**
   * Per-run state set in runSync and read by the helpers; accountName keys the stored token, the
   * sync time and every backup query.
   */
  private String                 accountName;
  private DriveService           driveApi;
  /**
   * Filled by fetchAllChanges and written to prefs only at the end of a successful run.
   */
  private String                 newChangesToken;
  /**
   * Set by attachService, which SyncService calls on creation; runSync uses it without a null
   * check, so attachService must run before any sync.
   */
  private SyncStatusNotificationManager statusNotifier;

  SyncAdapter(Context context) {
    super(context, true);
    this.context = context;
    backupDao = BackupRepositoryFactory.getRepository(context);
    deviceDatabase = DeviceDatabaseHelper.getInstance(context);
  }

  /**
   * For example folder "dev1" and file "a.cfg" give "configs/dev1/a.cfg" where the separator is
   * "/", a path relative to the app files dir.
   */
  private String buildConfigPath(String deviceMac, String fileName) {
    return "configs" + File.separator + deviceMac + File.separator + fileName;
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    AppLog.logVerbose(TAG, "-------- SYNC START --------");
    // The framework's account is only logged; the sync runs against the Google sign-in's account,
    // and nothing happens without a sign-in.
    GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
    if (signInAccount == null) {
      return;
    }
    AppLog.logVerbose(TAG, "Sync account " + account.name);
    runSync(signInAccount.getAccount());
  }

  void attachService(Service service) {
    statusNotifier = ((DrcuApp) context.getApplicationContext()).getSyncStatusManager();
    statusNotifier.setService(service);
  }

  private void runSync(Account account) {
    accountName = account.name;
    // An empty stored token marks the first sync for this account.
    String changesToken = Prefs.getCustomString(context, accountName);
    try {
      driveApi = DriveService.create(context, account);

      statusNotifier.setStatus(SyncStatus.SYNCING);

      // get app drive folder
      AppLog.logVerbose(TAG, "Get DRIVE config dir");
      com.google.api.services.drive.model.File rootFolder = driveApi.getConfigsFolder();
      statusNotifier.updateNotification(SyncStatus.SYNCING, 5);

      // fetch changes from drive
      AppLog.logVerbose(TAG, "Get DRIVE changes");
      List<Change> driveChanges = fetchAllChanges(changesToken);
      statusNotifier.updateNotification(SyncStatus.SYNCING, 15);

      // delete local files deleted from drive
      AppLog.logVerbose(TAG, "Delete LOCAL files deleted from DRIVE");
      deleteLocallyDeletedFiles(driveChanges);
      statusNotifier.updateNotification(SyncStatus.SYNCING, 25);

      // delete drive files which were deleted locally (via app)
      AppLog.logVerbose(TAG, "Delete DRIVE files that were deleted LOCALLY");
      deleteRemotelyDeletedFiles();
      statusNotifier.updateNotification(SyncStatus.SYNCING, 40);

      // upload files to drive
      AppLog.logVerbose(TAG, "Upload NEW files");
      File[] configFolders = AppFileStorage.listConfigFiles(context);
      uploadLocalFiles(configFolders, rootFolder);
      statusNotifier.updateNotification(SyncStatus.SYNCING, 70);

      // This checks the token read before fetchAllChanges, so a first run still walks the full
      // tree even though fetchAllChanges obtained a start token.
      if (changesToken.isEmpty()) {
        // first sync
        AppLog.logVerbose(TAG, "Download NEW files FIRST TIME");
        downloadNewFiles(rootFolder.getId(), "configs");
      } else {
        AppLog.logVerbose(TAG, "Download NEW files from DRIVE changes");
        downloadFilesFromDriveChanges(driveChanges);

        AppLog.logVerbose(TAG, "Download NEW files from LOCAL changes");
        statusNotifier.updateNotification(SyncStatus.SYNCING, 90);
        downloadFilesFromLocalChanges();
      }

      saveChangesToken();

      statusNotifier.updateNotification(SyncStatus.SYNCING, 100);
      Prefs.setSyncTime(context, accountName, System.currentTimeMillis());
      statusNotifier.setStatus(SyncStatus.COMPLETED);

      AppLog.logVerbose(TAG, "-------- SYNC END --------");
    } catch (IOException e) {
      handleSyncError(e);
    }
  }

  /**
   * Pages through changes from the given token, or from a fresh start token when none is stored,
   * collecting them all; the loop stops when a page has no next-page token, and newChangesToken
   * keeps the value from the last page read.
   */
  private List<Change> fetchAllChanges(String changesToken) throws IOException {
    List<Change> allChanges = new ArrayList<>();

    if (changesToken == null || changesToken.isEmpty()) {
      // first request. get start token
      changesToken = driveApi.getStartToken();
    }

    while (changesToken != null) {
      ChangeList changes = driveApi.getChanges(changesToken);
      allChanges.addAll(changes.getChanges());
      changesToken = changes.getNextPageToken();
      newChangesToken = changes.getNewStartPageToken();
    }

    return allChanges;
  }

  /**
   * Handles backups the app marked deleted for this account: removes any local copy, deletes the
   * Drive file, and drops the record in finally, so the record goes even when the Drive delete
   * fails, which is only logged.
   */
  private void deleteRemotelyDeletedFiles() {
    List<BackupInfo> backupList = backupDao.findDeletedByEmail(accountName);
    for (BackupInfo backupInfo: backupList) {
      try {
        File file = new File(context.getFilesDir(), backupInfo.getFilePath());
        if (file.exists()) {
          AppLog.logVerbose(TAG, "delete local file which is uploaded with different account (not synced with first account)");
          file.delete();
        }
        driveApi.deleteFile(backupInfo.getFileId());
      } catch (IOException e) {
        AppLog.logError(TAG, "deleteLocalDeletedFilesFromRemote error " + e.getMessage());
      } finally {
        deleteBackupRecord(backupInfo.getFileId());
      }
    }
  }

  /**
   * Picks a message resource by exception type and stores it in COMPLETED_ERROR's progress field;
   * socket and host errors also rebind the process to Wi-Fi. A SocketTimeoutException is an
   * InterruptedIOException, not a SocketException, so a timeout ends up with sync_cancelled.
   */
  private void handleSyncError(IOException e) {
    AppLog.logError(TAG, "SYNC ERROR IOException " + e);
    AppLog.logError(TAG, "-------- SYNC ERROR --------");

    if (e instanceof SocketException || e instanceof UnknownHostException) {
      ConnectionHelper.bindProcessToWifi(context);
      statusNotifier.setStatus(SyncStatus.COMPLETED_ERROR.setProgress(R.string.network_error));
    } else if (e instanceof HttpResponseException) {
      statusNotifier.setStatus(SyncStatus.COMPLETED_ERROR.setProgress(R.string.google_drive_error));
    } else if (e instanceof InterruptedIOException){
      statusNotifier.setStatus(SyncStatus.COMPLETED_ERROR.setProgress(R.string.sync_cancelled));
    } else {
      statusNotifier.setStatus(SyncStatus.COMPLETED_ERROR.setProgress(R.string.sync_error));
    }
  }

  private void saveChangesToken() throws IOException {
    // The start token of the last changes page, so changes made on Drive during this sync are seen next time.
    if (newChangesToken != null) {
      Prefs.putCustomString(context, accountName, newChangesToken);
    }
  }

  /**
   * Removed entries are skipped; a folder change creates a folder directly under configs by its
   * name only when isUserFolder accepts it, and every other file goes through downloadFile.
   */
  private void downloadFilesFromDriveChanges(List<Change> driveChanges) throws IOException {
    for (Change change: driveChanges) {
      if (!change.getRemoved()) {
        if (change.getFile().getMimeType().equals("application/vnd.google-apps.folder")) {
          AppLog.logVerbose(TAG, "downloadFilesFromChanges create folder locally " + change.getFile().getName());
          if (driveApi.isUserFolder(change.getFile().getName())) {
            AppFileStorage.createDirectory(context, "configs" + File.separator + change.getFile().getName());
          }
        } else {
          downloadFile(change.getFile());
        }
      }
    }
  }

  /**
   * Fetches every backup flagged for redownload for this account, clearing the flag by file name
   * after each success; a failed download is logged and keeps its flag, so a later run retries it.
   */
  private void downloadFilesFromLocalChanges() {
    List<BackupInfo> backupList = backupDao.findNeedDownloadByEmail(accountName);
    for (BackupInfo backupInfo: backupList) {
      AppLog.logVerbose(TAG, "Download file " + backupInfo.getFileName());
      try {
        driveApi.downloadFile(context, backupInfo.getFileId(), backupInfo.getFilePath());
        backupDao.setNeedDownload(backupInfo.getFileName(),0);
      } catch (IOException e) {
        AppLog.logError(TAG, "downloadFilesFromLocalChanges error " + e.getMessage());
      }
    }
  }

  /**
   * Walks the Drive tree depth first, mirroring the relative path, e.g. a folder "dev1" under the
   * root gives "configs/dev1"; a missing local folder is created only when isUserFolder accepts
   * its name, but recursion into it happens either way.
   */
  private void downloadNewFiles(String folderId, String relativePath) throws IOException {
    List<com.google.api.services.drive.model.File> driveFiles = driveApi.listFiles(folderId);
    if (driveFiles == null || driveFiles.isEmpty()) {
      return;
    }

    for (com.google.api.services.drive.model.File file : driveFiles) {
      String childPath = relativePath + "/" + file.getName();
      boolean isFileExists = AppFileStorage.fileExists(context, childPath);
      if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
        if (!isFileExists && driveApi.isUserFolder(file.getName())) {
          AppLog.logVerbose(TAG, "downloadNewFiles create folder locally " + childPath);
          AppFileStorage.createDirectory(context, childPath);
        }
        downloadNewFiles(file.getId(), childPath);
      } else {
        downloadFile(file);
      }
    }
  }

  /**
   * The local path comes from the file's app properties, not its Drive location. A file with no
   * size is skipped, an empty one is removed from Drive and the table, an existing local file is
   * not overwritten, and a record is inserted only when none exists for this name and account.
   */
  private void downloadFile(com.google.api.services.drive.model.File file) throws IOException {
    Map<String, String> properties = file.getAppProperties();
    String deviceMac = properties.get("folderName");
    String deviceName = properties.get("deviceName");
    String deviceId = properties.get("deviceId");
    String localPath = buildConfigPath(deviceMac, file.getName());

    boolean isFileExists = new File(context.getFilesDir(), localPath).exists();
    BackupInfo backupInfo = backupDao.findByFileNameAndEmail(file.getName(), accountName);

    if (file.getSize() == null) {
      return;
    }

    if (file.getSize() == 0) {
      AppLog.logVerbose(TAG, "delete file with no content from drive");
      driveApi.deleteFile(file.getId());
      backupDao.deleteById(file.getId());
      return;
    }

    if (!isFileExists) {
      AppLog.logVerbose(TAG, "Download file " + file.getName());
      driveApi.downloadFile(context, file.getId(), localPath);
    }

    if (backupInfo == null) {
      saveBackupRecord(file.getId(), file.getName(), deviceId, deviceName, deviceMac, accountName);
    }
  }

  private void deleteBackupRecord(String driveId) {
    AppLog.logVerbose(TAG, "Delete Backup");
    backupDao.deleteById(driveId);
  }

  private void deleteLocallyDeletedFiles(List<Change> driveChanges) {
    File[] folders = AppFileStorage.listConfigFiles(context);
    for (Change change: driveChanges) {
      if (change.getRemoved()) {
        deleteLocalCopies(folders, change.getFileId());
      }
    }
  }

  /**
   * Looks up the backup by Drive id and, for each listed config folder holding a file of that
   * name, deletes it, removes the record and sets the need-download flag by name, which
   * downloadFilesFromLocalChanges acts on; ids with no record are ignored.
   */
  private void deleteLocalCopies(File[] folders, String fileId) {
    BackupInfo backupInfo = backupDao.findById(fileId);
    if (backupInfo == null) {
      return;
    }

    for (File file : folders) {
      File fileToDelete = new File(file.getAbsoluteFile() + File.separator + backupInfo.getFileName());
      if (fileToDelete.exists() && fileToDelete.delete()) {
        AppLog.logVerbose(TAG, "Delete file " + backupInfo.getFileName());
        deleteBackupRecord(backupInfo.getFileId());
        backupDao.setNeedDownload(backupInfo.getFileName(), 1);
      }
    }
  }

  private void saveBackupRecord(String fileId, String filename, String deviceId, String deviceName, String folderName, String email) {
    AppLog.logVerbose(TAG, "Save Backup " + filename);
    // The stored path is built as downloadFile builds it, relative to the app files dir.
    backupDao.insert(new BackupInfo(fileId, filename, deviceId, deviceName, folderName, email, buildConfigPath(folderName, filename)));
  }

  /**
   * Mirrors the local tree onto Drive: a directory is matched or created under the current Drive
   * folder and descended into with that folder as root; a plain file is uploaded and recorded only
   * when findFile returns null for its name, so existing Drive files are never replaced.
   */
  private void uploadLocalFiles(File [] folders, com.google.api.services.drive.model.File root) throws IOException {
    if (folders == null) {
      return;
    }

    for (File file : folders) {
      com.google.api.services.drive.model.File driveFile = driveApi.findFile(file.getName());
      if (file.isFile()) {

        if (driveFile == null) {
          // For nested files root is the Drive folder named after the local directory, so that
          // directory name is the lookup key.
          DeviceSummary summary = deviceDatabase.getDeviceSummary(root.getName());
          String deviceName;
          String deviceId;
          if (summary == null) {
            // With no device summary, details come from an existing backup for the same folder
            // name, and stay empty without one.
            BackupInfo backupInfo = backupDao.findByDeviceMac(root.getName());
            deviceId = backupInfo == null ? "" : backupInfo.getDeviceId();
            deviceName = backupInfo == null ? "" : backupInfo.getDeviceName();
          } else {
            deviceId = summary.getDeviceId();
            deviceName = summary.getDeviceName();
          }
          driveFile = driveApi.uploadFile(root, file, deviceName, deviceId);
          saveBackupRecord(driveFile.getId(), file.getName(), deviceId, deviceName, root.getName(), accountName);
        }
      } else {
        if (driveFile == null) {
          AppLog.logVerbose(TAG, "create folder drive " + file.getPath());
          driveFile = driveApi.createFolder(file.getName(), root.getId());
        }
        // listFiles returns null for a directory it cannot read, which the null check at the top
        // turns into a no-op.
        uploadLocalFiles(file.listFiles(), driveFile);
      }
    }
  }
}
