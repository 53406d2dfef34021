package ru.drarano.drcu.db.backups;

import java.util.List;

/**
 * Integer arguments carry the is_deleted and need_download flags, which are stored as INTEGER
 * columns of the backups table.
 */
public interface BackupInfoDao {
    List<BackupInfo> findByDeviceId(String deviceId);

    List<BackupInfo> findByEmail(String email);

    /**
     * Returns a single row, so each device and email pair is expected to have at most one backup.
     */
    BackupInfo findByDeviceAndEmail(String deviceId, String email);

    BackupInfo findByFileId(String fileId);

    BackupInfo findByMac(String mac);

    void insert(BackupInfo backupInfo);

    void updateDeviceInfo(String deviceId, String deviceName, int needDownload);

    void updateDeleted(String fileId, int deleted);

    void updateFilePath(String fileId, String filePath, int need);

    void deleteByFileId(String fileId);
}
