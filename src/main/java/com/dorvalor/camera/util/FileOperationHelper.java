package com.dorvalor.camera.util;

import com.dorvalor.camera.application.MainApplication;
import com.dorvalor.camera.download.ZipUtil;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File work in the app's external files folder: copying assets there, unpacking archives,
 * reading the json configs and measuring the image cache.
 */
public class FileOperationHelper {

	private static File getExternalFilesDir() {
		return MainApplication.getInstance().getExternalFilesDir(null);
	}

	/** Copies assets/assetName to {@code <external files dir>/assetName}; false when that fails. */
	public static boolean copyAssetsFileToExternalFile(String assetName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File target = new File(getExternalFilesDir(), assetName);
			target.getParentFile().mkdirs();
			in = MainApplication.getInstance().getAssets().open(assetName);
			out = new FileOutputStream(target);
			copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Unpacks an archive. A bare name ("collage.zip") is an archive in the external files folder
	 * and is unpacked there; a full path (a downloaded sticker pack) is unpacked into
	 * WaterMarkHelper.getWaterMarkUnzipFilePath().
	 */
	public static void unZipFile(String zipFile) throws IOException {
		File file = new File(zipFile);
		if (file.isAbsolute()) {
			ZipUtil.unzip(file, new File(WaterMarkHelper.getWaterMarkUnzipFilePath()));
		} else {
			ZipUtil.unzip(new File(getExternalFilesDir(), zipFile), getExternalFilesDir());
		}
	}

	/**
	 * Text of {@code <external files dir>/dir/fileName} (UTF-8); "" when it is missing or cannot
	 * be read.
	 */
	public static String readJsonFile(String dir, String fileName) {
		File file = new File(new File(getExternalFilesDir(), dir), fileName);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	/** Copies everything in folder src into folder dst (made when missing), replacing files. */
	public static void copyFolder(String src, String dst) {
		File from = new File(src);
		File to = new File(dst);
		to.mkdirs();
		File[] children = from.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			File target = new File(to, child.getName());
			if (child.isDirectory()) {
				copyFolder(child.getPath(), target.getPath());
			} else {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(child);
					out = new FileOutputStream(target);
					copy(in, out);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					closeQuietly(in);
					closeQuietly(out);
				}
			}
		}
	}

	/** The image loader's disk cache folder. */
	public static File getExternalCacheFile() {
		return StorageUtils.getCacheDirectory(MainApplication.getInstance());
	}

	/** Total size of the files under file, as "0.00M" style megabytes. */
	public static String getCacheFileLength(File file) {
		double megabytes = sizeOf(file) / (1024.0 * 1024.0);
		return String.format(Locale.US, "%.2fM", megabytes);
	}

	private static long sizeOf(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
