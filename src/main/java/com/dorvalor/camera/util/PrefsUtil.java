/*
 * Static getters and setters over one private SharedPreferences file, "prefs", with each pair
 * reading and writing a single key. init must run first, because every other method uses the
 * static field it fills; without it they throw NullPointerException. Setters write synchronously
 * with commit, so the value is stored when they return. Getters fall back to per-key defaults when
 * a key is absent.
 */
package com.dorvalor.camera.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvalor.camera.download.DorvalorStorageManager;

public class PrefsUtil {
    private static SharedPreferences prefs;

    /**
     * Only the first call creates the preferences object; later calls, even with another Context,
     * keep it.
     */
    public static void init(Context con) {
        if (prefs == null)
            prefs = con.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static boolean isFirstBuy() {
        return prefs.getBoolean("first_buy", true);
    }

    public static void setIsFirstBuy(boolean is) {
        prefs.edit().putBoolean("first_buy", is).commit();
    }

    public static boolean isHasBuyTip() {
        return prefs.getBoolean("buy_tip", true);
    }

    public static void setHasBuyTip(boolean has) {
        prefs.edit().putBoolean("buy_tip", has).commit();
    }

    /**
     * Always writes false, so showTip returns true until this has been called and false after.
     */
    public static void setShowTip() {
        prefs.edit().putBoolean("user_center_tip", false).commit();
    }

    public static boolean showTip() {
        return prefs.getBoolean("user_center_tip", true);

    }

    public static int getReadOrentation() {
        return prefs.getInt("read_orientation", 1);

    }

    public static void setReadOrientation(int orentation) {
        prefs.edit().putInt("read_orientation", orentation).commit();

    }

    /**
     * Falls back to DorvalorStorageManager.DEFAULT_DOWNLOAD_DIR until a path has been saved.
     */
    public static String getDownloadRootDir() {
        return prefs.getString("download_dir", DorvalorStorageManager.DEFAULT_DOWNLOAD_DIR);
    }

    public static void setDownloadRootDir(String path) {
        prefs.edit().putString("download_dir", path).commit();
    }

    public static boolean isShowBookTip() {
        return prefs.getBoolean("book_store_tip", true);

    }

    public static void setBookstoreTip(boolean show) {
        prefs.edit().putBoolean("book_store_tip", show).commit();
    }

    public static boolean isDownloadWhenMobile() {
        return prefs.getBoolean("PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING", false);
    }

    public static void setDownloadWhenMobile(boolean download) {
        prefs.edit().putBoolean("PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING", download).commit();

    }

    public static long getLastCheckTime() {
        return prefs.getLong("last_update_check_time", 0);
    }

    /**
     * Stores the current wall-clock time in milliseconds; before the first call getLastCheckTime
     * returns 0.
     */
    public static void setLastCheckTime() {
        prefs.edit().putLong("last_update_check_time", System.currentTimeMillis()).commit();
    }

    /**
     * Counts are kept per book under a key built from the id. For example, bookId 42 reads
     * "comment_count_42", and an unset key gives 0.
     */
    public static int getCommentCount(long bookId) {
        return prefs.getInt("comment_count_" + bookId, 0);
    }

    public static void setCommentCount(int count, long bookId) {
        prefs.edit().putInt("comment_count_" + bookId, count).commit();
    }

    public static String getCommentUpdateTime() {
        return prefs.getString("comment_update_time", "");

    }

    public static void setCommentUpdateTime(String comment) {
        prefs.edit().putString("comment_update_time", comment).commit();
    }

    /**
     * Returns a fixed remote image address until setSplashImage stores another one.
     */
    public static String getSplashImage() {
        return prefs.getString("splash_image", "http://cache.app.example/file//mhm/screen/1426579301389.jpg");
    }

    public static void setSplashImage(String url) {
        prefs.edit().putString("splash_image", url).commit();
    }

	/**
	 * Like the splash image, this returns a built-in address until setRedpackageAd saves a
	 * replacement.
	 */
	public static String getRedpackageAd() {
		return prefs.getString("redpackage_ad", "http://cache.app.example/file/hongbao/banner.png");
	}

	public static void setRedpackageAd(String url) {
		prefs.edit().putString("redpackage_ad", url).commit();
	}
}
