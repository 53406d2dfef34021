/*
 * Checks an HTTP update server for newer firmware for a product and downloads the image into the
 * app's files directory. checkForUpdate reads the server's dislocation list to find the product's
 * folder, then takes a version from that folder's exclude file or, failing that, from its latest
 * file, and fetches that version's .des description to build a FirmwareInfo that is returned only
 * when newer than the installed version. downloadFirmware streams the file named by that
 * FirmwareInfo to update.bin, reporting progress to a listener that can abort, and matchesChecksum
 * verifies that same file afterwards. dislocationFound remembers whether the last check found the
 * product's folder.
 */
package ru.drarano.drcu.update;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.FileUtils;
import ru.drarano.drcu.R;
import ru.drarano.drcu.UsageLevel;
import ru.drarano.drcu.update2.FirmwareInfo;

public class FirmwareDownloader {

	private static final String logTag = AppLog.prefixTag("FwDownloader");

	/**
	 * Returning false from onProgress aborts the download; downloadFirmware then throws
	 * UpdateException.
	 */
	public interface ProgressListener {
		boolean onProgress(UsageLevel level);
	}

	//Set once the product's folder has been found in the dislocation file
	private boolean dislocationFound = false;

	/**
	 * Static, so it is shared by every instance, and each constructor call resets it to false;
	 * volatile so a write on one thread is seen by others.
	 */
	public static volatile boolean cancelled = false;

	/**
	 * Fetches host/folder/exclude and looks for the current version in it; the text after that
	 * version up to the next ';' is the version to offer instead, e.g. "1.2.3 1.2.5;" with current
	 * "1.2.3" gives "1.2.5". An empty value becomes "no_update"; a missing file, a non-200
	 * response, an unlisted version or a format error all give null.
	 */
	private String getExcludedVersion(String firmwareVersion, String folder, String host) {
		HttpURLConnection connection = null;
		String excludeInfo = null;
		try {
			connection = (HttpURLConnection) new URL(
					String.format("http://%s/%s/exclude", host, folder))
					.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				excludeInfo = readStream(connection.getInputStream());
			}
		} catch (Exception e) {
			AppLog.logVerboseWithCause(logTag,
					"Exclude file not found", e);
			return null;
		} finally {
			if (connection != null){
				connection.disconnect();
			}
		}
		if (excludeInfo != null) {
			try {
				// This is a substring test, so a version that appears inside a longer one also
				// matches.
				if (excludeInfo.contains(firmwareVersion)) {
					String newVersion = extractValue(excludeInfo, firmwareVersion);
					if ("".equals(newVersion)) {
						return "no_update";
					}
					return newVersion;
				}
			} catch (Exception e) {
				AppLog.logVerboseWithCause(logTag,
						"Exclude file format error", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the trimmed text between "link:" and the next ';', e.g. "link: 1.4.0;" gives
	 * "1.4.0"; with no ';' after it, substring throws, and checkForUpdate does not catch that.
	 */
	private static String parseLatestLink(String content) {
		int i = content.indexOf("link:") + 5;
		int i2 = content.indexOf(";", i);
		return content.substring(i, i2).trim();
	}

	/**
	 * A line qualifies when it has ": " and ';' and its first space-separated token, up to the
	 * colon, equals productId; the folder runs from the first '/' up to the first ';', e.g. "X1:
	 * /fw/x1;" gives "/fw/x1". The leading slash is kept, so downloadFirmware joins host and
	 * folder with no slash between them. Returns null if no line matches.
	 */
	private static String findFolder(String dislocationInfo, String productId) {
		String[] lines = dislocationInfo.split("\n");
		for (String line : lines){
			if (line.contains(": ") && line.contains(";")){
				String[] elements = line.split(" ");
				int firstIndexOf = elements[0].indexOf(":");
				if (firstIndexOf == -1){
					continue;
				}
				String prefix = elements[0].substring(0, firstIndexOf);
				if (productId.equals(prefix)){
					int i = line.indexOf("/");
					int i2 = line.indexOf(";");
					if (i > -1 && i2 > -1 && i2 > i){
						String folder = line.substring(i, i2);
						return folder;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The fileVersion from latest or exclude names the file, e.g. "1.4.0" with extension "bin"
	 * gives "1.4.0.bin", while the description's own "version" field becomes the firmware version
	 * compared later.
	 */
	private FirmwareInfo buildFirmwareInfo(String host, String info, String folder,
											String version) {
		String extension = extractValue(info, "extension");
		String firmwareVersion = extractValue(info, "version");
		String md5 = extractValue(info, "md5sum");
		return new FirmwareInfo(folder, version + "." + extension,
				firmwareVersion, md5, host);
	}

	/**
	 * Finds the first occurrence of the key (the second argument), skips the key plus one
	 * separator character and returns the trimmed text up to the next ';', e.g. key "md5sum" in
	 * "md5sum: abc;" gives "abc". Throws StringIndexOutOfBoundsException when no ';' follows.
	 */
	private static String extractValue(String dislocationInfo, String productId) {
		int i = dislocationInfo.indexOf(productId) + productId.length() + 1;
		int i2 = dislocationInfo.indexOf(";", i);
		return dislocationInfo.substring(i, i2).trim();
	}

	/**
	 * Every line, including the last, gets a "\n" appended, and the bytes are decoded with the
	 * platform default charset.
	 */
	private String readStream(InputStream is) throws IOException {
		InputStream in = new BufferedInputStream(is);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String str;
		while ((str = reader.readLine()) != null) {
			sb.append(str).append("\n");
		}
		reader.close();
		in.close();
		return sb.toString();
	}

	public FirmwareDownloader() {
		cancelled = false;
	}

	public FirmwareInfo checkForUpdate(String firmwareVersion,
									   String productId, String host) {
		// Reset first so wasDislocationFound reports only on this call.
		dislocationFound = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					String.format("http://%s/dislocation", host))
					.openConnection();

			String dislocationInfo = readStream(connection.getInputStream());
			connection.disconnect();
			AppLog.logVerbose(logTag, "Dislocation file: " + dislocationInfo);
			String folder = findFolder(dislocationInfo, productId);
			// A null folder means the product is not listed; dislocationFound stays false so
			// callers can tell this apart from "no newer version".
			if (folder == null) {
				return null;
			} else {
				this.dislocationFound = true;
			}
			String fileVersion = getExcludedVersion(firmwareVersion, folder, host);
			AppLog.logVerbose(logTag, "Exclude file: " + fileVersion);
			// A version from the exclude file overrides the latest link, and "no_update" stops the
			// check entirely.
			if (fileVersion != null) {
				if (fileVersion.equals("no_update")){
					return null;
				}
			} else {
				connection = (HttpURLConnection) new URL(String.format(
						"http://%s/%s/latest", host, folder)).openConnection();
				String content = readStream(connection.getInputStream());
				connection.disconnect();
				AppLog.logVerbose(logTag, "Latest file: " + content);
				fileVersion = parseLatestLink(content);
			}
			connection = (HttpURLConnection) new URL(String.format(
					"http://%s/%s/%s.des", host, folder, fileVersion))
					.openConnection();
			String content = readStream(connection.getInputStream());
			AppLog.logVerbose(logTag, "Description file: " + content);
			connection.disconnect();
			FirmwareInfo info = buildFirmwareInfo(host, content, folder,
					fileVersion);
			// Returns null both when the described version is not newer and when any IOException
			// occurred; other exceptions from parsing propagate to the caller.
			if (info.isNewerThan(firmwareVersion)) {
				return info;
			}
		} catch (IOException e) {
			AppLog.logErrorWithCause(logTag,
					"Exception while checking updates:", e);
		}
		return null;
	}

	/**
	 * Makes up to 10 probes 500 ms apart; each probe can itself wait up to 10 s to connect and 10
	 * s to read. An interrupt is only logged, and the loop moves on to the next attempt.
	 */
	public boolean waitForServer(String host) {
		for (int i = 0; i < 10; i++) {
			try {
				if (isServerAvailable(host)) {
					return true;
				}
				Thread.sleep(500);
				if (i==9) {
					return false;
				}
			} catch (InterruptedException e) {
				AppLog.logVerbose(logTag, "InterruptedException while checking server availability");
			}
		}
		return false;

	}

	/**
	 * Checks the update.bin that downloadFirmware writes, through FileUtils.md5Matches.
	 */
	public boolean matchesChecksum(Context context, String checksum) {
		File directory = context.getFilesDir();
		File file = new File(directory, "update.bin");
		return FileUtils.md5Matches(checksum, file);
	}

	/**
	 * A SocketException becomes UpdateException2 carrying a localized message, and a listener
	 * abort is rethrown as UpdateException. Any other failure is only logged, so the caller then
	 * sees a partial or stale update.bin and must rely on matchesChecksum.
	 */
	public void downloadFirmware(FirmwareInfo firmwareInfo, Context context,
								 ProgressListener progressListener)
			throws UpdateException, UpdateException2 {
		HttpURLConnection connection = null;
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			connection = (HttpURLConnection) new URL(String.format(
					"http://%s%s/%s", firmwareInfo.getHost(),
					firmwareInfo.getFolder(), firmwareInfo.getFileName()))
					.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			in = connection.getInputStream();
			// getContentLength returns -1 when the server sends no length; progress is then
			// reported as a byte count alone.
			long length = connection.getContentLength();
			File directory = context.getFilesDir();
			File file = new File(directory, "update.bin");
			fos = new FileOutputStream(file);
			byte buffer[] = new byte[4096];
			long total = 0;
			// Progress is reported each time the running total passes another 100,000 bytes: with
			// 4096-byte reads the first report comes at 102,400 bytes, after which the threshold
			// moves to 200,000.
			long next = 100 * 1000;
			int count;
			while ((count = in.read(buffer)) > 0) {
				total += count;
				if (total > next) {
					if (progressListener != null) {
						UsageLevel level;
						if (length == -1) {
							level = new UsageLevel(total);
						} else {
							level = new UsageLevel(total, length);
						}
						// On abort, the current chunk is not written and the finally block closes
						// update.bin without deleting it.
						if (!progressListener.onProgress(level)) {
							throw new UpdateException();
						}
					}
					next += 100 * 1000;
				}
				fos.write(buffer, 0, count);
			}
		} catch (SocketException se) {
			throw new UpdateException2(context
					.getString(R.string.unable_to_connect_to_server),
					firmwareInfo);
		} catch (UpdateException qe) {
			throw qe;
		} catch (Exception e) {
			AppLog.logWarningWithCause(logTag,
					"Download update error", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				// a failed close is ignored
			}
		}
	}

	public boolean wasDislocationFound() {
		return dislocationFound;
	}

	/**
	 * Counts the server as available only on a 200 reply to /dislocation whose body does not start
	 * with "<!DOCTYPE" in any letter case. A timeout or any other IOException gives false.
	 */
	public boolean isServerAvailable(String host) {
		HttpURLConnection connection = null;
		String str = null;
		try {
			connection = (HttpURLConnection) new URL(String.format(
					"http://%s/dislocation", host))
					.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				str = readStream(connection.getInputStream());
			}
			connection.disconnect();
		} catch (SocketTimeoutException ste) {
			return false;
		} catch (IOException e) {
			AppLog.logVerboseWithCause(logTag, "Unable to connect to server: " + host, e);
		} finally {
			if (connection != null){
				connection.disconnect();
			}
		}
		if (str == null) {
			return false;
		}
		// an HTML page is not a dislocation file
        return !str.toUpperCase().startsWith("<!DOCTYPE".toUpperCase());
    }

}
