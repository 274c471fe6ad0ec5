package com.dorvalor.camera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.camera.adapter.GalleryListAdapter;
import com.dorvalor.camera.adapter.StickyGridAdapter;
import com.dorvalor.camera.adapter.stickygridheaders.StickyGridHeadersGridView;
import com.dorvalor.camera.entity.GalleryEntity;
import com.dorvalor.camera.entity.PhotoGridItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's photos from the media store for picking: a grid of the current album's
 * photos under day headers, newest first, and a panel of albums (all photos first) to switch
 * between. Picking a photo opens it in the editor; the camera button opens the camera. The list is
 * read again on every resume, so photos taken meanwhile show up.
 */
public class CategoryPhotoListActivity extends BaseActivity implements View.OnClickListener {

	private static final String ALL_PHOTOS = "全部照片";

	private TextView albumNameText;
	private Button galleryButton;
	private Button takePhotoButton;
	private View backButton;
	private StickyGridHeadersGridView photoGrid;
	private View galleryPanel;
	private ListView galleryList;

	private StickyGridAdapter gridAdapter;
	private GalleryListAdapter galleryAdapter;
	private final ArrayList<GalleryEntity> galleries = new ArrayList<GalleryEntity>();
	/** Every photo of the device, newest first: path, bucket id, day. */
	private final ArrayList<String[]> photos = new ArrayList<String[]>();

	/** The shown album's bucket id; null shows all photos. */
	private String currentBucketId = null;
	private String currentBucketName = ALL_PHOTOS;

	/** Passed on to the camera, which returns here instead of opening another photo list. */
	private int fromWaterMarkOrMe;

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_photo_list;
	}

	@Override
	public void doInitSubViews(View contentView) {
		backButton = findViewById(R.id.back_btn);
		albumNameText = (TextView) findViewById(R.id.text_albumname);
		galleryButton = (Button) findViewById(R.id.btn_gallery);
		takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
		photoGrid = (StickyGridHeadersGridView) findViewById(R.id.asset_grid);
		galleryPanel = findViewById(R.id.gallery_list_panel);
		galleryList = (ListView) findViewById(R.id.sl_gallery_list);

		addOnClickListener(backButton, galleryButton, takePhotoButton);

		gridAdapter = new StickyGridAdapter(this, new ArrayList<PhotoGridItem>(), photoGrid);
		// One photo is picked at a time: its selection opens the editor.
		gridAdapter.setImgSum(1);
		gridAdapter.setOnSelectSumListener(new StickyGridAdapter.OnSelectSumListener() {
			@Override
			public void getSum(int sum) {
				if (sum == 1) {
					openEditor(gridAdapter.getSelectImgs().get(0));
				}
			}
		});
		photoGrid.setAdapter(gridAdapter);

		galleryAdapter = new GalleryListAdapter(this, galleries);
		galleryList.setAdapter(galleryAdapter);
		galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GalleryEntity gallery = galleryAdapter.getItem(position);
				currentBucketId = gallery.getBucket_id();
				currentBucketName = gallery.getBucket_name();
				galleryPanel.setVisibility(View.GONE);
				showAlbum();
			}
		});
	}

	@Override
	public void doInitData() {
		fromWaterMarkOrMe = getIntent().getIntExtra("fromWaterMarkOrMe", 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadPhotos();
		showAlbum();
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			finish();
		} else if (view == galleryButton) {
			galleryPanel.setVisibility(galleryPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (view == takePhotoButton) {
			Intent intent = new Intent(this, ActivityCamera.class);
			intent.putExtra("fromWaterMarkOrMe", fromWaterMarkOrMe);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}

	private void openEditor(String path) {
		Intent intent = new Intent(this, PhotoEditorTestActivity.class);
		intent.putExtra("photo_data", path);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Reads the device's images, newest first, and groups them into albums: all photos, then each
	 * bucket in the order of its newest photo. An album that no longer exists falls back to all
	 * photos.
	 */
	private void loadPhotos() {
		photos.clear();
		galleries.clear();
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		// bucket id -> { name, cover path, count }
		LinkedHashMap<String, Object[]> buckets = new LinkedHashMap<String, Object[]>();
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		if (cursor != null) {
			try {
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataColumn);
					if (path == null || !new File(path).exists()) {
						continue;
					}
					String bucketId = cursor.getString(bucketIdColumn);
					String bucketName = cursor.getString(bucketNameColumn);
					if (bucketName == null) {
						bucketName = new File(path).getParentFile().getName();
					}
					// date_added is in seconds
					String day = dayFormat.format(new Date(cursor.getLong(dateColumn) * 1000));
					photos.add(new String[] { path, bucketId, day });

					Object[] bucket = buckets.get(bucketId);
					if (bucket == null) {
						buckets.put(bucketId, new Object[] { bucketName, path, 1 });
					} else {
						bucket[2] = (Integer) bucket[2] + 1;
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (!photos.isEmpty()) {
			galleries.add(new GalleryEntity(null, ALL_PHOTOS, photos.get(0)[0], photos.size()));
		}
		for (String bucketId : buckets.keySet()) {
			Object[] bucket = buckets.get(bucketId);
			galleries.add(new GalleryEntity(bucketId, (String) bucket[0], (String) bucket[1], (Integer) bucket[2]));
		}
		if (currentBucketId != null && !buckets.containsKey(currentBucketId)) {
			currentBucketId = null;
			currentBucketName = ALL_PHOTOS;
		}
		galleryAdapter.notifyDataSetChanged();
	}

	/** Fills the grid with the current album's photos, one section per day. */
	private void showAlbum() {
		albumNameText.setText(currentBucketName);
		List<PhotoGridItem> items = new ArrayList<PhotoGridItem>();
		int section = -1;
		String lastDay = null;
		for (String[] photo : photos) {
			if (currentBucketId != null && !currentBucketId.equals(photo[1])) {
				continue;
			}
			PhotoGridItem item = new PhotoGridItem(photo[0], photo[2]);
			if (!photo[2].equals(lastDay)) {
				section++;
				lastDay = photo[2];
			}
			item.setSection(section);
			items.add(item);
		}
		// also clears the previous pick
		gridAdapter.setData(items);
	}
}
