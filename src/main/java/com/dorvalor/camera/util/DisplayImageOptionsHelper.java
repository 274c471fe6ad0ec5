/*
 * Static factories for Universal Image Loader display options. Each call builds a new options
 * object with memory and disk caching on and RGB_565 decoding, which uses two bytes per pixel and
 * keeps no alpha, so transparent images lose their transparency. The factories differ only in
 * which placeholder drawable, if any, appears for an empty URI, while loading and after a failure.
 */
package com.dorvalor.camera.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.camera.R;

public class DisplayImageOptionsHelper {

    /**
     * Shows the default user cover in all three cases, including an empty URI.
     */
    public static DisplayImageOptions getDefaultUserIconDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_myaccount_default_user_cover)
                .showImageOnLoading(R.drawable.img_myaccount_default_user_cover)
                .showImageOnFail(R.drawable.img_myaccount_default_user_cover)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Same settings as the user-icon options, but the caller's drawable fills all three
     * placeholder slots.
     */
    public static DisplayImageOptions getDefaultImageOptionsWithDrawable(Drawable drawable) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(drawable)
                .showImageOnLoading(drawable)
                .showImageOnFail(drawable)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Sets no image for an empty URI; the no-photo drawable covers loading and failure only.
     */
    public static DisplayImageOptions getDefaultNoPhotoImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_photo)
                .showImageOnFail(R.drawable.no_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Sets no placeholders at all, only the caching and decoding settings.
     */
    public static DisplayImageOptions getDefaultNoImageImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Uses the large retry drawable for loading and failure, with nothing for an empty URI; the
     * medium and small variants below differ only in the drawable.
     */
    public static DisplayImageOptions getRetrySorroyLargeDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_retrysorry_large)
                .showImageOnFail(R.drawable.img_retrysorry_large)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Medium retry drawable for loading and failure, nothing for an empty URI.
     */
    public static DisplayImageOptions getRetrySorroyMediumDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_retrysorry_medium)
                .showImageOnFail(R.drawable.img_retrysorry_medium)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Small retry drawable for loading and failure, nothing for an empty URI.
     */
    public static DisplayImageOptions getRetrySorroySmallDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_retrysorry_small)
                .showImageOnFail(R.drawable.img_retrysorry_small)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }
}
