// Replacement for the app's API server (not available): the files it hands out (generated PNGs,
// uploaded pictures, web pages, sticker pack zips, the update package), kept in memory and served
// under http://files.stub.example/.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {

	static final String FILES_HOST = "files.stub.example";
	static final String FILES_URL = "http://" + FILES_HOST;

	/** A served file. */
	static final class StoredFile {
		final byte[] data;
		final String type;

		StoredFile(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

	/** Stores data under path (starting with "/") and returns its absolute URL. */
	String put(String path, byte[] data, String type) {
		files.put(path, new StoredFile(data, type));
		return FILES_URL + path;
	}

	StoredFile get(String path) {
		return files.get(path);
	}

	/** Generates and stores a PNG; returns its URL. */
	String putPng(String path, int width, int height, int rgb, boolean sticker) {
		return put(path, png(width, height, rgb, sticker), "image/png");
	}

	String putHtml(String path, String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
		return put(path, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/**
	 * A real PNG: a picture is an opaque field of rgb with a lighter disc; a sticker is the disc
	 * alone on a transparent background.
	 */
	static byte[] png(int width, int height, int rgb, boolean sticker) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int lighter = mix(rgb, 0xffffff, 0.5);
		double cx = width / 2.0, cy = height / 2.0, r = Math.min(width, height) * 0.4;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean inDisc = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
				if (sticker) {
					pixels[y * width + x] = inDisc ? 0xff000000 | rgb : 0;
				} else {
					pixels[y * width + x] = 0xff000000 | (inDisc ? lighter : rgb);
				}
			}
		}
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static int mix(int rgb, int other, double amount) {
		int r = (int) (((rgb >> 16) & 0xff) * (1 - amount) + ((other >> 16) & 0xff) * amount);
		int g = (int) (((rgb >> 8) & 0xff) * (1 - amount) + ((other >> 8) & 0xff) * amount);
		int b = (int) ((rgb & 0xff) * (1 - amount) + (other & 0xff) * amount);
		return (r << 16) | (g << 8) | b;
	}

	/** Width, height and average colour ("#RRGGBB") of an uploaded picture; null when unreadable. */
	static Object[] describeImage(byte[] data) {
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return null;
		}
		if (image == null) {
			return null;
		}
		long r = 0, g = 0, b = 0, n = 0;
		int stepX = Math.max(1, image.getWidth() / 32), stepY = Math.max(1, image.getHeight() / 32);
		for (int y = 0; y < image.getHeight(); y += stepY) {
			for (int x = 0; x < image.getWidth(); x += stepX) {
				int p = image.getRGB(x, y);
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
				n++;
			}
		}
		return new Object[] {image.getWidth(), image.getHeight(), color((int) ((r / n << 16) | (g / n << 8) | b / n))};
	}

	static String color(int rgb) {
		return String.format("#%06X", rgb & 0xffffff);
	}

	/** A zip of file entries only (no directory entries), with fixed times so equal input gives equal bytes. */
	static byte[] zip(Map<String, byte[]> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				ZipEntry zipEntry = new ZipEntry(entry.getKey());
				zipEntry.setTime(0L);
				zip.putNextEntry(zipEntry);
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static String typeOf(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		}
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (name.endsWith(".gif")) {
			return "image/gif";
		}
		return "application/octet-stream";
	}
}
