/*
 * Drives a firmware update over HTTP against the host stored in firmwarePath. authorize installs a
 * fresh process-wide cookie store and logs in with a GET. upload posts the image to fwupdate.cgi
 * and records how long to wait. beginUpdate first asks index.cgi for update info and then posts
 * the start request. HttpURLConnection uses the default cookie handler, so any cookies set by the
 * login reply go out with the later requests, and getStatus reports the recorded wait in seconds.
 */
package ru.drarano.drcu.router.somovd3;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.device.DeviceException;
import ru.drarano.drcu.device.RouterConnection;
import ru.drarano.drcu.status.FirmwareUploader;
import ru.drarano.drcu.update.UpdateException;

public class FirmwareUpdater extends FirmwareUploader {
    private final static String logTag2 = AppLog.prefixTag("SomovFwUpdater");
    /**
     * Milliseconds to wait after the upload; only upload sets it, and it is 0 until then.
     */
    private int intervalMs;

    public FirmwareUpdater(String ip) {
        // The inherited firmwarePath field stores the host given here; every URL in this class is
        // built from it.
        firmwarePath = ip;
    }

    private void checkFirmware() throws DeviceException {
        OutputStream outputStream = null;
        BufferedWriter writer = null;
        try {
            // Posts the getinfo action with 15 second timeouts. Only HTTP 200 is accepted, and
            // only when its JSON answer_status passes ResponseParser.isAnswerSuccess. I/O failures
            // and malformed JSON are both rethrown as DeviceException with the cause attached.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(String.format("http://%s/index.cgi", firmwarePath))
                    .openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setReadTimeout(15_000);
            urlConnection.setConnectTimeout(15_000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            outputStream = urlConnection.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8.name()));
            String parameter = "target=fwupdate&action=getinfo";
            writer.write(parameter);
            writer.flush();

            if (urlConnection.getResponseCode() != 200) {
                throw new DeviceException("No response");
            }
            String answer = AppUtils.readStream(urlConnection.getInputStream());
            if (!ResponseParser.isAnswerSuccess(answer)) {
                throw new DeviceException("Bad firmware");
            }

        } catch (IOException e) {
            throw new DeviceException("Connection problem", e);
        } catch (JSONException e) {
            throw new DeviceException("Bad response", e);
        } finally {
            // The writer is closed before its underlying stream. A failed close is only logged, so
            // it cannot replace the result or an exception already thrown.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    AppLog.logErrorWithCause(logTag2, "Writer close error", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLog.logErrorWithCause(logTag2, "Output stream close error", e);
                }
            }
        }
    }

    private void startUpdate() throws DeviceException {
        // Posts the update action with short 2 second timeouts, and a 200 body is read and
        // discarded. The SocketTimeoutException catch must stay ahead of the IOException one
        // because it is a subclass; a timeout returns normally, as if the request had gone
        // through.
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(String.format("http://%s/index.cgi", firmwarePath))
                    .openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(2000);
            urlConnection.setConnectTimeout(2000);
            urlConnection.setDoOutput(true);
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8.name()));
            String parameter = "target=fwupdate&action=update";
            writer.write(parameter);
            writer.flush();
            writer.close();

            final int code = urlConnection.getResponseCode();
            if (code == 200) {
                AppUtils.readStream(urlConnection.getInputStream());
            }

            outputStream.close();
        } catch (UnsupportedEncodingException e) {
            throw new DeviceException("Unsupported encoding", e);
        } catch (SocketTimeoutException ignored) {
            //a timeout here is tolerated
        } catch (IOException e) {
            throw new DeviceException("Connection problem", e);
        }
    }

    //public

    @Override
    public void upload(String file, RouterConnection.StatusCheck callback) throws DeviceException, UpdateException {
        // Stores the callback in the inherited progressListener before any network work.
        progressListener = callback;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(String.format("http://%s/fwupdate.cgi", firmwarePath))
                    .openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5_000);
            urlConnection.setReadTimeout(5_000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", getContentType());
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Expect", "100-continue");
            int uploadSize = getUploadSize(file);
            // Fixed-length streaming sends the body without buffering it in memory.
            // HttpURLConnection fails the request if writeFirmware writes a different number of
            // bytes than getUploadSize returned.
            urlConnection.setFixedLengthStreamingMode(uploadSize);
            urlConnection.setDoOutput(true);
            OutputStream outputStream = urlConnection.getOutputStream();
            writeFirmware(file, uploadSize, outputStream);
            outputStream.close();

            String answer = AppUtils.readStream(urlConnection.getInputStream());

            urlConnection.disconnect();
            // A plain "ok" body means a fixed wait of 5 * 60 * 1000 = 300000 ms. Any other body
            // must be JSON with an integer "duration" taken as milliseconds, so {"duration":
            // 90000} makes getStatus() return 90.
            if ("ok".equals(answer.trim())) {
                intervalMs = 5 * 60 * 1000;
            } else {
                intervalMs = ResponseParser.parseDuration(answer);
            }

        } catch (MalformedURLException e) {
            throw new DeviceException("Address error: " + firmwarePath, e);
        } catch (IOException e) {
            throw new DeviceException("Connection error", e);
        } catch (JSONException e) {
            throw new DeviceException("Error parsing update time", e);
        }
    }

    @Override
    public void beginUpdate() throws DeviceException {
        // The update request is sent only if the info check passes; a failed check throws before
        // startUpdate runs.
        checkFirmware();
        startUpdate();
    }

    @Override
    public void authorize(String login, String password) throws DeviceException {
        String authFormat = "http://%s/index.cgi?update_login=%s&update_password=%s&check_auth=y";
        // Replaces the process-wide default cookie handler, discarding cookies from any earlier
        // login in this process.
        CookieHandler.setDefault(new CookieManager());
        HttpURLConnection urlConnection = null;
        try {
            // Login and password are URL-encoded as UTF-8 into the query string. The body is read
            // only to complete the request, and any failure, including an HTTP error status,
            // becomes a DeviceException.
            String address = String.format(authFormat, this.firmwarePath,
                    URLEncoder.encode(login, StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(password, StandardCharsets.UTF_8.name()));
            urlConnection = (HttpURLConnection) new URL(address).openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            AppUtils.readStream(urlConnection.getInputStream());

        } catch (Exception e) {
            throw new DeviceException("Authorization error", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public int getStatus() {
        // Integer division drops any sub-second remainder, so 90500 ms reports 90.
        return intervalMs / 1000;
    }

    @Override
    protected String getFieldName() {
        // The field name this override supplies to the FirmwareUploader base.
        return "firmware";
    }
}
