/*
 * Creates and opens files under the app's private files directory, and every path argument is
 * taken as relative to that directory. The configs subdirectory is created on first access, so
 * listing config files needs no separate setup call.
 */
package ru.drarano.drcu;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppFileStorage {

    public static void createDirectory(Context context, String dirName) {
        File file = new File(context.getFilesDir(), dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private static File getConfigsDirectory(Context context) {
        File configsDir = new File(context.getFilesDir() + File.separator + "configs");
        if (!configsDir.exists()) {
            configsDir.mkdirs();
        }
        return configsDir;
    }

    /**
     * Returns null instead of throwing when the file can't be created, for example when a parent
     * directory in filePath is missing. An existing file is truncated by the FileOutputStream.
     */
    public static OutputStream openOutputStream(Context context, String filePath) {
        File fl = new File(context.getFilesDir(), filePath);
        OutputStream fOut = null;
        try{
            fl.createNewFile();
            fOut = new FileOutputStream(fl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fOut;
    }

    public static File[] listConfigFiles(Context context) {
        // read all files from directory
        File configsDir = getConfigsDirectory(context);
        if (configsDir != null) {
            return configsDir.listFiles();
        } else {
            return new File[0];
        }
    }

    public static boolean fileExists(Context context, String path) {
        File file = new File(context.getFilesDir(), path);
        return file.exists();
    }
}
