/*
 * Wraps a Drive client scoped to the app's hidden appDataFolder space, which holds configuration
 * files. Files are found by name or parent, uploaded as JSON with device metadata in
 * appProperties, downloaded into app storage, deleted, and tracked through the changes feed.
 * create builds a client for the given account through DriveClientFactory, and every list and
 * changes query is restricted to appDataFolder. Lookups return null instead of an empty list when
 * nothing matches.
 */
package ru.drarano.drcu.sync.drive;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.drarano.drcu.AppFileStorage;
import ru.drarano.drcu.R;
import ru.drarano.drcu.prefs.Prefs;

public class DriveService {

    private final Drive drive;
    /**
     * Its name is written as the emailAddress field by addOrganizerPermission.
     */
    private final Account account;

    private DriveService(Drive drive, Account account) {
        this.drive = drive;
        this.account = account;
    }

    public static DriveService create(Context context, Account account) {
        return new DriveService(DriveClientFactory.buildDrive(context, account), account);
    }

    // Escapes a value for use inside a quoted Drive query string
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so it's becomes it\'s and a trailing
        // backslash cannot end up escaping the closing quote.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private List<com.google.api.services.drive.model.File> findFilesByName(String name) throws IOException {
        String query = String.format("name = '%s' and trashed = false", escapeQueryValue(name));
        Drive.Files.List request = drive.files().list();
        request.setSpaces("appDataFolder");
        request.setQ(query);
        request.setFields("files(id,appProperties,name,mimeType,size)");
        FileList result = request.execute();
        // An empty or missing file list is reported as null, which findFile relies on.
        if (result != null && result.getFiles() != null && !result.getFiles().isEmpty()) {
            return result.getFiles();
        }
        return null;
    }

    /**
     * Stores type, emailAddress and role as generic fields on the file metadata object through
     * set.
     */
    private void addOrganizerPermission(com.google.api.services.drive.model.File driveFile) {
        driveFile.set("type", "user");
        driveFile.set("emailAddress", account.name);
        driveFile.set("role", "organizer");
    }

    /**
     * The Drive file takes the local file's name and sits under parentFolder. Its appProperties
     * record the folder name, device name and device id, and it is uploaded with an
     * application/json content type. The returned metadata holds only the requested fields.
     */
    public com.google.api.services.drive.model.File uploadFile(com.google.api.services.drive.model.File parentFolder, File file, String deviceName, String deviceId) throws IOException {
        com.google.api.services.drive.model.File driveFile = new com.google.api.services.drive.model.File();
        driveFile.setName(file.getName());
        driveFile.setParents(Collections.singletonList(parentFolder.getId()));
        driveFile.setAppProperties(new HashMap<String, String>() {
            {
                put("folderName", parentFolder.getName());
                put("deviceName", deviceName);
                put("deviceId", deviceId);
            }
        });
        addOrganizerPermission(driveFile);

        FileContent fileContent = new FileContent("application/json", file);
        return drive.files().create(driveFile, fileContent).setFields("id,appProperties,name,mimeType,size").execute();
    }

    public com.google.api.services.drive.model.File createFolder(String name, String parentId) throws IOException {
        com.google.api.services.drive.model.File driveFile = new com.google.api.services.drive.model.File();
        driveFile.setName(name);
        // The parent defaults to the appDataFolder root and is replaced by parentId when one is
        // given; getConfigsFolder passes null, so configs is created at the root.
        driveFile.setParents(Collections.singletonList("appDataFolder"));
        addOrganizerPermission(driveFile);
        driveFile.setMimeType("application/vnd.google-apps.folder");
        if (parentId != null && !parentId.isEmpty()) { driveFile.setParents(Collections.singletonList(parentId)); }
        return drive.files().create(driveFile).setFields("id,name").execute();
    }

    public void deleteFile(String fileId) throws IOException {
        drive.files().delete(fileId).execute();
    }

    public void downloadFile(Context context, String fileId, String fileName) throws IOException {
        // When no output stream can be opened, nothing is downloaded and no error is raised;
        // otherwise the stream is closed after the download, even on failure.
        OutputStream outputStream = AppFileStorage.openOutputStream(context, fileName);
        if (outputStream != null) {
            try (outputStream) {
                drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
        }
    }

    public ChangeList getChanges(String pageToken) throws IOException {
        // Lists changes since pageToken, including removals. Callers continue with nextPageToken
        // and keep newStartPageToken for the next poll, while getStartToken supplies the first
        // token.
        Drive.Changes.List request = drive.changes().list(pageToken);
        request.setSpaces("appDataFolder");
        request.setFields("newStartPageToken,nextPageToken,changes(removed,fileId,file(id,appProperties,name,mimeType,size))");
        request.setIncludeRemoved(true);
        return request.execute();
    }

    public List<com.google.api.services.drive.model.File> listFiles(String folderId) throws IOException {
        String query = String.format("trashed = false and '%s' in parents", escapeQueryValue(folderId));
        Drive.Files.List request = drive.files().list();
        request.setSpaces("appDataFolder");
        request.setQ(query);
        request.setFields("files(id,appProperties,name,mimeType,size)");
        FileList result = request.execute();
        if (result != null && result.getFiles() != null && !result.getFiles().isEmpty()) {
            return result.getFiles();
        }
        return null;
    }

    public com.google.api.services.drive.model.File getConfigsFolder() throws IOException {
        com.google.api.services.drive.model.File findFolder = findFolder("configs");
        // Returns the first non-trashed configs folder, creating one at the root only when none
        // exists.
        return findFolder == null ? createFolder("configs", null) : findFolder;
    }

    public String getStartToken() throws IOException {
        return drive.changes().getStartPageToken().execute().getStartPageToken();
    }

    public com.google.api.services.drive.model.File findFile(String name) throws IOException {
        List<com.google.api.services.drive.model.File> list = findFilesByName(name);
        if (list != null) {
            return list.get(0);
        }
        return null;
    }

    public com.google.api.services.drive.model.File findFolder(String name) throws IOException {
        String query = "name = '" + escapeQueryValue(name) + "' and trashed = false and mimeType = 'application/vnd.google-apps.folder'";
        Drive.Files.List request = drive.files().list();
        request.setSpaces("appDataFolder");
        request.setFields("files(id, name)");
        request.setQ(query);
        FileList result = request.execute();
        if (result != null && result.getFiles() != null && !result.getFiles().isEmpty()) {
            // The loop returns the first match on its first pass.
            for (com.google.api.services.drive.model.File driveFile : result.getFiles()) {
                return driveFile;
            }
        }
        return null;
    }

    public boolean isUserFolder(String folderName) {
        // Every folder name except "App Data" counts as a user folder, and a null name throws.
        return !folderName.equals("App Data");
    }

    private static class DriveClientFactory {

        /**
         * This transport and JSON factory are shared by every client the factory builds.
         */
        private static final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        private static final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        // The Drive service's root URL, unless the "drive_root_url" setting names another server.
        private static String rootUrl(Context context) {
            String rootUrl = Prefs.getCustomString(context, "drive_root_url");
            return rootUrl.isEmpty() ? Drive.DEFAULT_ROOT_URL : rootUrl;
        }

        private static Drive buildDrive(Context context, Account account) {
            // The credential is limited to the drive.appdata scope and bound to the given account.
            // Each request is initialized with it and given 40-second connect and read timeouts.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                    Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccount(account);
            return new Drive.Builder(transport, jsonFactory, credential).setHttpRequestInitializer(httpRequest -> {
                credential.initialize(httpRequest);
                httpRequest.setConnectTimeout(40000);
                httpRequest.setReadTimeout(40000);
            }).setApplicationName(context.getString(R.string.app_name)).setRootUrl(rootUrl(context)).build();
        }
    }
}
