/*
 * Wraps a BackupInfoDao and passes every call to it unchanged, giving callers backup lookups,
 * inserts and flag updates by file, email or device MAC. It adds no caching, checks or threading,
 * so each method blocks on the DAO's database work and returns its result as is.
 */
package ru.drarano.drcu.db.backups;

import java.util.List;

public class BackupRepository {
    private final BackupInfoDao dao;

    public BackupRepository(BackupInfoDao dao) {
        this.dao = dao;
    }

    public void deleteById(String fileID) {
        dao.deleteByFileId(fileID);
    }
    public BackupInfo findById(String fileId) {return dao.findById(fileId);
    }

    public BackupInfo findByFileNameAndEmail(String fileName, String email) {
        return dao.findByFileNameAndEmail(fileName, email);
    }

    public BackupInfo findByDeviceMac(String deviceMac) {
        return dao.findByMac(deviceMac);
    }

    public List<BackupInfo> findDeletedByEmail(String email) {
        return dao.findDeletedByEmail(email);
    }

    public List<BackupInfo> findNeedDownloadByEmail(String email) {
        return dao.findNeedDownloadByEmail(email);
    }

    public void insert(BackupInfo backupInfo) {this.dao.insert(backupInfo);}

    /**
     * Argument order matches the DAO: email, then file name, then the flag value; is_deleted is
     * stored as given, and only 1 counts as deleted in findDeletedByEmail.
     */
    public void setDeleted(String email, String fileName, int is_deleted) {dao.updateDeleted(email, fileName, is_deleted);
    }

    public void setNeedDownload(String fileName, int need_download) {dao.updateNeedDownload(fileName, need_download);
    }

    public void setNeedDownloadExcludingEmail(String email, String fileName, int need_download) {dao.updateNeedDownloadExcludingEmail(email, fileName, need_download);
    }
}
