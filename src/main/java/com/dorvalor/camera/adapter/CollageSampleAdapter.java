/*
 * Supplies list rows that each show a collage sample thumbnail, loaded from the collage folder
 * path plus the item's sample_image name. getView recycles rows through ViewHolder and calls
 * loadBitmap, which either shows a cached bitmap at once or shows a placeholder and starts an
 * AsyncImageLoader. The loader decodes the file off the UI thread, scales it to about half the
 * screen width and stores it in the shared LruCache. It then sets the bitmap only if the
 * ImageView's tag still matches the path.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.CollageSampleItem;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.CollageHelper;
import com.dorvalor.camera.util.DisplayHelper;

import java.util.ArrayList;

public class CollageSampleAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CollageSampleItem> items;
	/**
	 * Heap limit in kilobytes, and the cache budget below is a twelfth of it, e.g. a 256 MB heap
	 * gives 262144 KB and a 21845 KB cache.
	 */
	private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	private final int cacheSize = maxMemory / 12;

	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
			cacheSize) {
		// Returns kilobytes so each entry is counted in the same unit as cacheSize.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// 重写此方法来衡量每张图片的大小，默认返回图片数量。
			return value.getRowBytes() * value.getHeight() / 1024;
		}
	};

	public CollageSampleAdapter(Context context, ArrayList<CollageSampleItem> items) {
		this.context = context;
		this.items = items;
	}

	private Bitmap autoSizeBitmap(Bitmap oldBitmap) {
		Bitmap newBitmap = null;
		int screenWidth = DisplayHelper.getScreenWidth();
        Matrix matrix = new Matrix();
        // Scales so the width becomes half the screen minus 20 pixels and the height follows by
        // the same factor, e.g. a 720-pixel screen and a 500-pixel-wide bitmap give 340/500 =
        // 0.68.
        float scale = (float) ((screenWidth/2 - 20) )/ (float) oldBitmap.getWidth();
        matrix.postScale(scale, scale);
        newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
		return newBitmap;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public CollageSampleItem getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void loadBitmap(String filePath, ImageView imageView){
		AsyncImageLoader loader = new AsyncImageLoader(imageView, bitmapCache);
		// Tagging the view with the path before loading lets onPostExecute drop a result when the
		// recycled view has since been given another path.
		imageView.setTag(filePath);
		Bitmap bitmap = loader.getBitmapFromMemoryCache(filePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.camera_flash_menu_bg);
			loader.execute(filePath);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		Context context = this.context;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.collage_sample_item, null);
			ImageView imageView = (ImageView)convertView.findViewById(R.id.collage_imageView);
			holder = new ViewHolder();
			holder.image = imageView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		CollageSampleItem item = getItem(position);
		String collageFilePath = CollageHelper.getCollageFilePath();
		String thumnailPath = collageFilePath + item.sample_image;
		loadBitmap(thumnailPath, holder.image);
		return convertView;
	}


	public class ViewHolder{
		public  ImageView image;
	}


	class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {
		private LruCache<String, Bitmap> cache;
		private ImageView imageView;
		private String key;

		public AsyncImageLoader(ImageView imageView, LruCache<String, Bitmap> cache) {
			this.imageView = imageView;
			this.cache = cache;
		}

		private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			// Keeps the first bitmap stored for a key, so a later decode of the same path does not
			// replace it.
			if (getBitmapFromMemoryCache(key) == null && bitmap != null) {
				cache.put(key, bitmap);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			key = params[0];
			Bitmap bitmap = BitmapHelper.getInstance().loadBitmap(params[0]);
			bitmap = autoSizeBitmap(bitmap);
			addBitmapToMemoryCache(params[0], bitmap);

			return bitmap;
		}

		public Bitmap getBitmapFromMemoryCache(String key) {
			return cache.get(key);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && key.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
