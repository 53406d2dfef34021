/*
 * Builds a multipart/form-data body around a firmware file and streams it to an output, reporting
 * percentage progress as it goes. Subclasses supply the form field name. getUploadSize counts the
 * same header, file and closing boundary that writeFirmware writes, so a caller can size the
 * request before streaming, and the progress listener can stop the upload.
 */
package ru.drarano.drcu.status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.device.RouterConnection;
import ru.drarano.drcu.update.UpdateException;

public abstract class FirmwareUploader implements RouterConnection {
    private static final String logTag = AppLog.prefixTag("FwUpdater");

    protected String firmwarePath;
    protected RouterConnection.StatusCheck progressListener;

    /**
     * The boundary "*****" must match getContentType and the closing marker used in getUploadSize
     * and writeFirmware; the file name is fixed.
     */
    private String buildPartHeader() {
        return String.format(
            "--*****\r\n" +
            "Content-Disposition: form-data; name=\"%s\"; filename=\"dsysinit.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n" +
            "\r\n",
            getFieldName());
    }

    /**
     * Returns the listener's stop decision. With totalSize 2000 and totalLoaded 500, the ratio is
     * 20.0 and the percentage is 25.
     */
    private boolean reportProgress(int totalLoaded, int totalSize) {
        if (progressListener != null) {
            double percentageRatio = totalSize / 100.0;
            int percentage = (int)(totalLoaded / percentageRatio);
            return progressListener.shouldStop(percentage);
        }

        return false;
    }

    protected abstract String getFieldName();

    protected String getContentType() {
        return "multipart/form-data;boundary=*****";
    }

    protected int getUploadSize(String filePath) {
        // Must equal the bytes writeFirmware writes: part header, file body and closing boundary.
        return (int) (buildPartHeader().getBytes().length + "\r\n--*****--\r\n".getBytes().length + new File(filePath).length());
    }

    protected void writeFirmware(String filePath, int totalSize, OutputStream output) throws IOException, UpdateException {
        int totalLoaded = 0;

        byte[] partBuffer = buildPartHeader().getBytes();
        output.write(partBuffer);
        totalLoaded += partBuffer.length;
        if (reportProgress(totalLoaded, totalSize))
            return;

        File firmware = new File(filePath);

        try (InputStream fis = new FileInputStream(firmware)) {
            byte[] fileBuffer = new byte[16 * 1024];
            int bytesRead;
            // Progress is reported each time another 100000 bytes are passed; with 16384-byte
            // reads, the first report comes after 7 reads at 114688 bytes.
            int threshold = 100000;
            while((bytesRead = fis.read(fileBuffer)) > 0) {
                output.write(fileBuffer, 0, bytesRead);
                totalLoaded += bytesRead;

                if (totalLoaded > threshold) {
                    threshold += 100000;

                    if (reportProgress(totalLoaded, totalSize)) {
                        // A stop during the file body throws, while a stop after the header or
                        // trailer returns quietly without flushing.
                        throw new UpdateException();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from the file loop is logged, and the trailer is still written.
            AppLog.logErrorWithCause(logTag, "Fw upload error", e);
        }

        partBuffer = "\r\n--*****--\r\n".getBytes();
        output.write(partBuffer);
        totalLoaded += partBuffer.length;
        if (reportProgress(totalLoaded, totalSize))
            return;

        output.flush();
    }
}
