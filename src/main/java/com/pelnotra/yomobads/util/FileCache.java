/*
 * Chooses file paths for downloaded ad assets, checks downloaded files against an MD5 digest, and
 * keeps the list of cached file paths in shared preferences so that old files can be deleted.
 * recordCache appends a path to the "cacheads" JSON array, moving an existing entry to the end, so
 * the array runs from oldest to newest. clearOldCaches deletes from the front until ten entries
 * remain, and isFileValid drops both the file and its entry when the digest does not match. Path
 * and preference lookups depend on ActivityTracker; without an activity or application they give
 * an empty path or do nothing.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileCache {

    /**
     * Returns "" only if building the path throws; a failed mkdirs is not checked, and the path is
     * still returned.
     */
    private static String getApkDir(Activity activity) {
        try {
            // From API 24 the installer reads the package through the file provider, so it stays in the
            // app's own folder, where other apps cannot replace it.
            File root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getFilesDir() : Environment.getExternalStorageDirectory();
            File apk = new File(root.getAbsolutePath() + File.separator + "PelnotraApk");
            if (!apk.exists()) {
                apk.mkdirs();
            }

            return apk.getAbsolutePath();
        } catch (Exception e) {
            return  "";
        }
    }

    public static String getCachePath(String name) {
        // Any name ending in "apk", with or without a dot, goes to the package directory; every
        // other name goes to a PelnotraCache folder inside the app cache.
        boolean isApk = name.endsWith("apk");

        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            return "";
        }

        if (isApk) {
            return getApkDir(activity) + File.separator + name;
        }
        String cachePath = "";
        // Uses the external cache when storage is mounted and that directory exists, otherwise the
        // internal cache directory; for example <cache>/PelnotraCache/banner.png.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = activity.getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.exists()) {
                cachePath = externalCacheDir.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(cachePath)) {
            cachePath = activity.getCacheDir().getAbsolutePath();
        }

        if (!TextUtils.isEmpty(cachePath)) {
            cachePath = cachePath + File.separator + "PelnotraCache";

            File cacheDir = new File(cachePath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            return cachePath + File.separator + name;
        } else {
            return "";
        }
    }

    public static void clearOldCaches(){
        SharedPreferences spf = getPrefs();

        if (spf != null) {
            String cacheJson = spf.getString("cacheads", new JSONArray().toString());

            try {
                JSONArray cache = new JSONArray(cacheJson);
                // Example: with 13 entries toDeleteSize is 3, so indices 2, 1 and 0 are removed,
                // leaving the 10 newest. Going backwards keeps each removal from shifting the
                // indices still to be visited.
                int toDeleteSize = cache.length() - 10;
                if (toDeleteSize > 0) {
                    for (int i = toDeleteSize - 1; i >= 0; i--) {
                        JSONObject ad = cache.optJSONObject(i);
                        if (ad != null) {
                            String cachedPath = ad.optString("path");
                            File cachedFile = new File(cachedPath);
                            if (cachedFile.exists()) {
                                cachedFile.delete();
                            }
                        }
                        // The entry is dropped even when its file is already gone or the entry is
                        // not an object, so stale records do not pile up.
                        cache.remove(i);
                    }
                    // The preferences are rewritten only when there were more than ten entries.
                    spf.edit().putString("cacheads", cache.toString()).apply();
                }
            }catch (Exception e){

            }
        }
    }

    /**
     * Returns true only when the file exists and its digest matches. A read error deletes the file
     * but keeps its record, a mismatch deletes both the file and its record, and a missing path
     * returns false without touching anything.
     */
    public static boolean isFileValid(String path, String md5){
        File f = new File(path);
        if(f.exists() && f.isFile()){
            int len = 0 ;
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            FileInputStream fis = null ;
            try {
                digest = MessageDigest.getInstance("MD5");
                fis = new FileInputStream(f) ;
                while((len = fis.read(buffer, 0, 1024))!=-1){
                    digest.update(buffer, 0, len );
                }
                fis.close();
            } catch (Exception e) {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception closeError) {
                }
                if(f.exists()) {
                    f.delete();
                }
                return false ;
            }

            // Signum 1 makes the digest a positive number, and %032x left-pads it to 32 hex
            // digits, so digests with leading zero bytes still compare; the lowercase hex is
            // compared case-sensitively, so the expected md5 must be lowercase.
            String md5Str = String.format("%032x", new BigInteger(1, digest.digest())) ;
            if(md5Str.equals(md5)){
                return true ;
            }else{
                if(f.exists()) {
                    removeCache(path);
                    f.delete();
                }
                return false ;
            }

        }else{
            return false ;
        }
    }

    /**
     * Returns null when no application is tracked; every caller skips its work in that case.
     */
    private static SharedPreferences getPrefs(){
        Application application = ActivityTracker.getApplication();
        if (application == null){
            return null;
        }
        return application.getSharedPreferences("pelnotra_caches", Context.MODE_PRIVATE);
    }

    public static void recordCache(String path) {
        SharedPreferences spf = getPrefs();

        if (spf != null) {
            String cacheJson = spf.getString("cacheads", new JSONArray().toString());

            try {
                JSONArray cache = new JSONArray(cacheJson);
                int index = -1;
                // If the same path appears more than once, only the last match is removed before
                // the new entry is appended.
                for (int i = 0; i < cache.length(); i++) {
                    JSONObject ad = cache.optJSONObject(i);
                    if (ad != null) {
                        String cachedPath = ad.optString("path");
                        if (path.equals(cachedPath)) {
                            index = i;
                        }
                    }
                }
                if (index != -1) {
                    cache.remove(index);
                }
                JSONObject ad = new JSONObject();
                ad.put("path", path);
                // Appending at the end keeps the newest entry last, which is the order
                // clearOldCaches relies on.
                cache.put(ad);
                spf.edit().putString("cacheads", cache.toString()).apply();
            } catch (Exception e) {

            }
        }
    }

    private static void removeCache(String path){
        if (TextUtils.isEmpty(path)){
            return;
        }

        SharedPreferences spf = getPrefs();

        if (spf != null) {
            String cacheJson = spf.getString("cacheads", new JSONArray().toString());

            try {
                JSONArray cache = new JSONArray(cacheJson);
                int index = -1;
                for (int i = 0; i < cache.length(); i++) {
                    JSONObject ad = cache.optJSONObject(i);
                    if (ad != null) {
                        String cachedPath = ad.optString("path");
                        // As in recordCache, only the last matching entry is removed.
                        if (path.equals(cachedPath)){
                            index = i;
                        }
                    }
                }
                if (index != -1) {
                    cache.remove(index);
                    spf.edit().putString("cacheads", cache.toString()).apply();
                }
            }catch (Exception e){

            }
        }
    }
}
