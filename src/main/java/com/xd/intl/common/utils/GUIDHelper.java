/*
 * Keeps a device id in two mirrored files: one in the app's private files directory, and one in
 * shared external storage keyed by client id, which exists only when both storage permissions are
 * granted. init creates the directory and empty files and records them in the singleton's fields,
 * and getUID must follow it, since with both fields null it reads nothing and returns "". getUID
 * prefers the external copy and copies whichever value it finds into the other file. It never
 * creates an id itself, so a value must be written to one of the files by other means before it
 * returns anything.
 */
package com.xd.intl.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public enum GUIDHelper {
    INSTANCE;

    /**
     * The leading dot gives a hidden directory name, and getSimpleName makes it ".tds_GUIDHelper",
     * so the internal file ends up at <filesDir>/.tds_GUIDHelper/GUID.
     */
    private static final String TAG = ".tds_" + GUIDHelper.class.getSimpleName();

    private static final String GUID_KEY = "GUID";

    /**
     * 内部存储缓存文件
     */
    private File mInternalCacheFile;

    /**
     * 外部存储缓存文件，可能为null
     */
    private File mExternalCacheFile;


    public void init(Context context, String clientId) {
        // Both fields start null in a new process, so setup always runs on the first call; later
        // calls are no-ops as long as either file still exists.
        if (mExternalCacheFile != null && mExternalCacheFile.exists() ||
                mInternalCacheFile != null && mInternalCacheFile.exists()) {
            return;
        }
        initInternalFile(context);
        initExternalFile(context, clientId);
    }

    /**
     * 是否有写和读外部存储权限
     */
    private boolean checkWriteReadPermission(Context context) {
        int writePermissionCheck = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions must be granted; with only one of them, the external file is skipped
        // entirely.
        return writePermissionCheck == PackageManager.PERMISSION_GRANTED
                && readPermissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private void initInternalFile(Context context) {
        final String cacheDir = context.getFilesDir() + File.separator + TAG;
        try {
            File cacheDirFile = new File(cacheDir);
            // exists() is checked first because mkdirs() returns false for a directory that
            // already exists; if neither holds, mInternalCacheFile stays null and getUID skips
            // this copy.
            if (cacheDirFile.exists() || cacheDirFile.mkdirs()) {
                mInternalCacheFile = new File(cacheDir + File.separator + GUID_KEY);
                if (mInternalCacheFile.exists()) {
                    TDSLogger.i("GUID internal file is exists");
                } else {
                    // A newly created file is empty, which readGUIDFromFile reads back as null.
                    boolean createNewFile = mInternalCacheFile.createNewFile();
                    TDSLogger.i("GUID internal file createNewFile result: " + createNewFile);
                }
            }
        } catch (Exception e) {
            TDSLogger.e("GUIDHelper init internalFile error: " + e.getMessage());
        }
    }

    private void initExternalFile(Context context, String clientId) {
        // 外部存储权限
        boolean storagePermission = checkWriteReadPermission(context);
        // Without permission mExternalCacheFile stays null, so getUID relies on the internal file
        // alone.
        if (!storagePermission) {
            TDSLogger.i("No write and read storage permission!");
            return;
        }
        // External copy is shared storage; the file name carries the client id so several games can
        // keep separate ids in one folder.
        final String cacheDir = Environment.getExternalStorageDirectory() + File.separator + TAG;
        try {
            File cacheDirFile = new File(cacheDir);
            if (cacheDirFile.exists() || cacheDirFile.mkdirs()) {
                // For example, client id "abc" gives .tds_GUIDHelper/GUID_abc under the external
                // storage root.
                mExternalCacheFile = new File(cacheDir + File.separator + GUID_KEY + "_" + clientId);
                if (mExternalCacheFile.exists()) {
                    TDSLogger.i("GUID external file is exists");
                } else {
                    boolean createNewFile = mExternalCacheFile.createNewFile();
                    TDSLogger.i("GUID external file createNewFile result: " + createNewFile);
                }
            }
        } catch (Exception e) {
            TDSLogger.e("GUIDHelper init externalFile error: " + e.getMessage());
        }
    }


    public String getUID() {
        String uid = "";
        if (mExternalCacheFile != null) {
            uid = readGUIDFromFile(mExternalCacheFile.getAbsolutePath());
            TDSLogger.i("read external cache uid: " + uid);
        }
        // TextUtils.isEmpty treats null as empty, so a missing, unreadable or empty external file
        // falls through to the internal one.
        if (!TextUtils.isEmpty(uid)) {
            if (mInternalCacheFile != null) {
                // Copying the external value inward overwrites any different internal value, so
                // the shared copy wins when the two disagree.
                writeGUIDToFile(mInternalCacheFile.getAbsolutePath(), uid);
            }
            return uid;
        }

        if (mInternalCacheFile != null) {
            uid = readGUIDFromFile(mInternalCacheFile.getAbsolutePath());
            TDSLogger.i("read internal cache uid: " + uid);
        }
        if (!TextUtils.isEmpty(uid)) {
            if (mExternalCacheFile != null) {
                // Restores the external file from the internal one, for example after the shared
                // copy was emptied while permission is still granted.
                writeGUIDToFile(mExternalCacheFile.getAbsolutePath(), uid);
            }
            return uid;
        }
        return "";
    }

    private String readGUIDFromFile(String filePath) {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
            // Only the first line is returned; an empty file yields null.
            return bufferedReader.readLine();
        } catch (IOException e) {
            TDSLogger.e(e.getMessage());
        }
        return null;
    }

    private void writeGUIDToFile(String filePath, String guid) {
        // FileWriter without append truncates first, so the file holds exactly this value
        // afterwards.
        try (FileWriter writer = new FileWriter(filePath)) {
            writer.write(guid);
        } catch (IOException e) {
            TDSLogger.e(e.getMessage());
        }
    }
}
