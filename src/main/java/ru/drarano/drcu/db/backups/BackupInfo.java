/*
 * Holds one backup record: seven strings fixed at construction, plus two mutable flags, isDeleted
 * and needDownload, that only the setters change. Nothing is validated, so any of the strings may
 * be null.
 */
package ru.drarano.drcu.db.backups;

/**
 * One row of the backups table: a config file kept locally and on Drive.
 */
public class BackupInfo {
    private final String fileId;
    private final String fileName;
    private final String deviceId;
    private final String deviceName;
    private final String deviceMac;
    private final String email;
    private final String filePath;
    /**
     * An int rather than a boolean; it stays 0 until setIsDeleted is called, because the
     * constructor does not set it.
     */
    private int isDeleted;
    /**
     * False until setNeedDownload(true) is called.
     */
    private boolean needDownload;

    public BackupInfo(String fileId, String fileName, String deviceId, String deviceName,
                      String deviceMac, String email, String filePath) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.email = email;
        this.filePath = filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getEmail() {
        return email;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isNeedDownload() {
        return needDownload;
    }

    public void setNeedDownload(boolean needDownload) {
        this.needDownload = needDownload;
    }
}
