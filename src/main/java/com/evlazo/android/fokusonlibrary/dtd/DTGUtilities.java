/*
 * Builds and cleans up paths under filesDir/offline/subdirectory, where a stream's downloaded
 * files and offline manifest are kept. buildLocalPath and buildOfflineUrl call mkdirs before
 * returning a path inside that directory, while buildOfflineFileLocalAsset only computes the path.
 * delete removes the whole directory tree, while deleteStream removes only files whose extension
 * is .dash, .hex or .mpd.
 */
package com.evlazo.android.fokusonlibrary.dtd;

import android.util.Log;

import java.io.File;
import java.util.Locale;

public class DTGUtilities {
    private static final String TAG = "DTGUtilities";

    /**
     * Same name as the literal that buildOfflineUrl appends to the stream directory.
     */
    public static final String OFFLINE_MANIFEST_NAME = "offline.mpd";
    public static final String KID_FILENAME = "kid.hex";

    public static String buildLocalPath(File filesDirAbsolutePath, String offlineStreamSubdirectory, String absolutePathRemote) {

        final File offlineDownloaddir = new File(filesDirAbsolutePath, "offline");
        final File targetdir = new File(offlineDownloaddir.getAbsolutePath(), offlineStreamSubdirectory);

        // Both branches end with mkdirs, so the directory normally exists before a path inside it
        // is returned.
        if (targetdir.exists()) {
            targetdir.delete();
            targetdir.mkdirs();
        } else {
            targetdir.mkdirs();
        }
        Log.d(TAG, "DTD: " + targetdir.getAbsolutePath());
        final String localPath = targetdir.getAbsolutePath();
        String resourcePath = "";

        if( absolutePathRemote != null){
            // Only the last path segment of the remote path is kept, so "a/b/file.mpd" adds
            // "/file.mpd". A null remote path returns the directory path itself.
            if (absolutePathRemote.contains("/")) {
                absolutePathRemote = absolutePathRemote.substring(absolutePathRemote.lastIndexOf("/") + 1);
            }
            resourcePath = File.separator + absolutePathRemote;
        }

        return localPath + resourcePath;
    }

    public static String buildOfflineFileLocalAsset(File filesDirAbsolutePath, String offlineStreamSubdirectory, String filename) {

        final File offlineDownloadDir = new File(filesDirAbsolutePath, "offline");
        final File targetdir = new File(offlineDownloadDir.getAbsolutePath(), offlineStreamSubdirectory);
        // Touches no files, so the directory may not exist yet.
        String localOfflineAssetPath = targetdir.getAbsolutePath()+ File.separator +filename;
        return localOfflineAssetPath;
    }

    public static boolean delete(File filesDirAbsolutePath, String offlineStreamSubdirectory) {
        final File offlineDownloadDir = new File(filesDirAbsolutePath, "offline");
        final File targetdir = new File(offlineDownloadDir.getAbsolutePath(), offlineStreamSubdirectory);

        Log.d(TAG, "DTD: Delete targetdir: " + targetdir.getAbsolutePath());
        // Returns false when the stream directory does not exist.
        if (targetdir.exists()) {
            return deleteDirectory(targetdir);
        }
        return false;
    }

    private static String getFileExtension(File f) {
        String ext = "";
        String fileName = f.getName();
        // The extension includes its dot, so "seg.DASH" gives ".DASH", which the caller
        // lowercases. A name with no dot gives "".
        int i = fileName.lastIndexOf(".");

        if (i == -1)
            return ext;

        ext = fileName.substring(i);

        return ext;
    }

    public static boolean deleteStream(File filesDirAbsolutePath, String offlineStreamSubdirectory) {
        final File offlineDownloaddir = new File(filesDirAbsolutePath, "offline");
        final File targetdir = new File(offlineDownloaddir.getAbsolutePath(), offlineStreamSubdirectory);
        Log.d(TAG, "DTD: Delete targetdir: " + targetdir.getAbsolutePath());
        File[] allContents;

        if (targetdir.exists()) {
            allContents = targetdir.listFiles();
            if (allContents != null) {
                for (File file : allContents) {
                    // Only these three file types are removed. Other files and subdirectories stay
                    // in place.
                    String ext = getFileExtension(file).toLowerCase(Locale.ROOT);
                    if(ext.equals(".dash") || ext.equals(".hex") || ext.equals(".mpd"))
                        file.delete();
                }
             }
        }
        return false;
    }

    public static boolean deleteFile(String localAbsolutePath){
        if(localAbsolutePath != null) {
            File fileToDelete = new File(localAbsolutePath);
            // Returns File.delete's result. A null path returns false without touching the
            // filesystem.
            return fileToDelete.delete();
        }
        return false;
    }

    /**
     * Deletes depth first, removing children before their parent, because File.delete fails on a
     * non-empty directory. Only the top-level delete result is returned.
     */
    private static boolean deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }

    public static String buildOfflineUrl(File filesDirAbsolutePath, String offlineStreamSubdirectory) {

        final File offlineDownloaddir = new File(filesDirAbsolutePath, "offline");
        final File targetdir = new File(offlineDownloaddir.getAbsolutePath(), offlineStreamSubdirectory);

        if (targetdir.exists()) {
            targetdir.delete();
            targetdir.mkdirs();
        } else {
            targetdir.mkdirs();
        }

        Log.d(TAG, "DTD: " + targetdir.getAbsolutePath());

        // Path of the offline manifest inside the stream directory.
        return targetdir.getAbsolutePath() + File.separator + "offline.mpd";
    }

    public static String getFileName(String filePath){
        String fileName = "";
        // A null path returns "". Otherwise the result is the last name component of the path.
        if(filePath!=null) {
            File file = new File(filePath);
            fileName = file.getName();
        }
        return fileName;
    }
}
