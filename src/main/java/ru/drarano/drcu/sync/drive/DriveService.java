package ru.drarano.drcu.sync.drive;

import android.accounts.Account;
import android.content.Context;

import e.b.b.a.b.g_2;
import e.b.b.a.b.x;
import e.b.b.b.a.a;
import e.b.b.b.a.c.c;
import e.b.b.b.a.c.d_2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.drarano.drcu.AppFileStorage;
import ru.drarano.drcu.R;

/**
 * Wraps Drive calls that are all limited to the appDataFolder space, which is the only scope
 * requested.
 */
public class DriveService {

    private final a drive;
    private final Account account;

    private DriveService(a drive, Account account) {
        this.drive = drive;
        this.account = account;
    }

    public static DriveService create(Context context, Account account) {
        return new DriveService(DriveClientFactory.buildDrive(context, account), account);
    }

    // Escapes a value for use inside a quoted Drive query string
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslash added for each quote.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private List<c> findFilesByName(String name) throws IOException {
        String query = String.format("name = '%s' and trashed = false", escapeQueryValue(name));
        a.c.d_2 request = drive.n().e();
        request.E("appDataFolder");
        request.D(query);
        request.C("files(id,appProperties,name,mimeType,size)");
        d_2 result = request.h();
        // An empty result is reported as null rather than an empty list, so callers must check for
        // null.
        if (result != null && result.k() != null && !result.k().isEmpty()) {
            return result.k();
        }
        return null;
    }

    /**
     * Sets the signed-in account's address with the organizer role as extra properties on the file
     * metadata.
     */
    private void addOrganizerPermission(c driveFile) {
        driveFile.e("type", "user");
        driveFile.e("emailAddress", account.name);
        driveFile.e("role", "organizer");
    }

    public c uploadFile(c parentFolder, File file, String deviceName, String deviceId) throws IOException {
        c driveFile = new c();
        driveFile.u(file.getName());
        // The new file has exactly one parent, the given folder, and its folder name and device
        // details are stored in appProperties.
        driveFile.v(Collections.singletonList(parentFolder.l()));
        driveFile.s(new HashMap<String, String>() {
            {
                put("folderName", parentFolder.o());
                put("deviceName", deviceName);
                put("deviceId", deviceId);
            }
        });
        addOrganizerPermission(driveFile);

        File file1 = new File(file.getPath());
        g_2 fileContent = new g_2("application/json", file1);
        // The requested fields match those returned by the list queries, so uploaded and listed
        // files carry the same data.
        return drive.n().b(driveFile, fileContent).C("id,appProperties,name,mimeType,size").h();
    }

    public c createFolder(String name, String parentId) throws IOException {
        c driveFile = new c();
        driveFile.u(name);
        driveFile.v(Collections.singletonList("appDataFolder"));
        addOrganizerPermission(driveFile);
        driveFile.t("application/vnd.google-apps.folder");
        // A non-empty parentId replaces the appDataFolder parent; null or empty keeps the folder
        // at the top of app data.
        if (parentId != null && !parentId.isEmpty()) { driveFile.v(Collections.singletonList(parentId)); }
        return drive.n().a(driveFile).C("id,name").h();
    }

    public void deleteFile(String fileId) throws IOException {
        drive.n().c(fileId).h();
    }

    public void downloadFile(Context context, String fileId, String fileName) throws IOException {
        OutputStream outputStream = AppFileStorage.openOutputStream(context, fileName);
        if (outputStream != null) {
            // Nothing is downloaded when the local output stream cannot be opened.
            drive.n().d(fileId).j(outputStream);
        }
    }

    public e.b.b.b.a.c.b getChanges(String pageToken) throws IOException {
        a.b.b_2 request = drive.m().b(pageToken);
        request.E("appDataFolder");
        request.C("newStartPageToken,nextPageToken,changes(removed,fileId,file(id,appProperties,name,mimeType,size))");
        // The boolean flag is set to true on the changes request.
        request.D((Boolean) true);
        return request.h();
    }

    /**
     * Returns null, not an empty list, when the folder has no untrashed children.
     */
    public List<c> listFiles(String folderId) throws IOException {
        String query = String.format("trashed = false and '%s' in parents", escapeQueryValue(folderId));
        a.c.d_2 request = drive.n().e();
        request.E("appDataFolder");
        request.D(query);
        request.C("files(id,appProperties,name,mimeType,size)");
        d_2 result = request.h();
        if (result != null && result.k() != null && !result.k().isEmpty()) {
            return result.k();
        }
        return null;
    }

    public c getConfigsFolder() throws IOException {
        c findFolder = findFolder("configs");
        // Creates the configs folder on first use, so later calls find it and get the same folder.
        return findFolder == null ? createFolder("configs", null) : findFolder;
    }

    public String getStartToken() throws IOException {
        return drive.m().a().h().k();
    }

    public c findFile(String name) throws IOException {
        List<c> list = findFilesByName(name);
        if (list != null) {
            // When several files share the name, only the first one returned is used.
            return list.get(0);
        }
        return null;
    }

    public c findFolder(String name) throws IOException {
        String query = "name = '" + escapeQueryValue(name) + "' and trashed = false and mimeType = 'application/vnd.google-apps.folder'";
        a.c.d_2 request = drive.n().e();
        request.E("appDataFolder");
        request.C("files(id, name)");
        request.D(query);
        d_2 result = request.h();
        if (result != null && result.k() != null && !result.k().isEmpty()) {
            // Returns the first matching folder; the loop never goes past one element.
            for (c driveFile : result.k()) {
                return driveFile;
            }
        }
        return null;
    }

    public boolean isUserFolder(String folderName) {
        // Every folder except the one named "App Data" counts as a user folder; a null name
        // throws.
        return !folderName.equals("App Data");
    }

    private static class DriveClientFactory {

        private static final x transport = e.b.b.a.a.a.b.a.a();
        private static final e.b.b.a.c.c jsonFactory = e.b.b.a.c.j.a.j();

        private static a buildDrive(Context context, Account account) {
            com.google.api.client.googleapis.b.a.b.a.a credential = com.google.api.client.googleapis.b.a.b.a.a.d(context,
                    Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            credential.c(account);
            return new a.a_2(transport, jsonFactory, credential).m(httpRequest -> {
                credential.b(httpRequest);
                // Both timeouts are 40000 milliseconds, 40 seconds, and are set after the
                // credential has initialized the request.
                httpRequest.t(40000);
                httpRequest.z(40000);
            }).k(context.getString(R.string.app_name)).j();
        }
    }
}
