/*
 * BackupInfoDao declares lookups, inserts, flag updates and deletes on BackupInfo records. The
 * deleted and need-download flags are passed as int values. Rows are selected by file id, file
 * name, email or MAC.
 */
package ru.drarano.drcu.db.backups;

import java.util.List;

public interface BackupInfoDao {
    BackupInfo findById(String fileId);

    BackupInfo findByFileNameAndEmail(String fileName, String email);

    BackupInfo findByMac(String mac);

    List<BackupInfo> findDeletedByEmail(String email);

    List<BackupInfo> findNeedDownloadByEmail(String email);

    void insert(BackupInfo backupInfo);

    void updateDeleted(String email, String fileName, int deleted);

    void updateNeedDownload(String fileName, int needDownload);

    void updateNeedDownloadExcludingEmail(String email, String fileName, int needDownload);

    void deleteByFileId(String fileId);
}
