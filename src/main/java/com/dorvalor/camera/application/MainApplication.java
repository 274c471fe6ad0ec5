package com.dorvalor.camera.application;

import android.app.Application;

import com.dorvalor.camera.util.PrefsUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import cn.jpush.android.api.JPushInterface;

/**
 * The app's Application. Static helpers that take no Context use getInstance(); onCreate is the one
 * place that sets up Universal Image Loader, PrefsUtil and the push SDK.
 */
public class MainApplication extends Application {

	private static MainApplication instance;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Image loader with its defaults; the disk cache is the app's cache directory, the same one
		// FileOperationHelper.getExternalCacheFile() measures.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
				.build();
		ImageLoader.getInstance().init(config);

		PrefsUtil.init(this);

		JPushInterface.init(this);
	}
}
