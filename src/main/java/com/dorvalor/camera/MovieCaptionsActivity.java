/*
 * Caption editing for the movie frame, built around one list of default captions that is loaded
 * once from assets and shared by the list adapter and the item-click handler. Both fields start
 * from the intent extras. They can then be typed into or overwritten by tapping a default entry.
 * Each change of text refreshes that field's "length/max" label through its own CountWatcher. Save
 * sends whatever text the two fields hold at that moment, as empty strings rather than null, under
 * the same keys the screen read at start.
 */
package com.dorvalor.camera;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.camera.adapter.MovieCaptionListAdapter;
import com.dorvalor.camera.entity.MovieCaptionConfig;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.DebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caption editor of the movie frame: a Chinese and an English line, filled from the extras
 * "text_zh" and "text_en", typed or picked from the default captions (assets
 * movie_captions.json). Saving posts event 19 with both lines and closes the screen.
 */
public class MovieCaptionsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Used only as the second number of the counter label; nothing shown here limits input to this
	 * length.
	 */
	private static final int MAX_ZH_LENGTH = 20;
	private static final int MAX_EN_LENGTH = 60;

	String logTag = DebugUtil.makeTag(MovieCaptionsActivity.class);

	private ImageView backButton;
	private Button saveButton;
	private EditText zhEdit, enEdit;
	private TextView zhCountText, enCountText;
	private ListView captionList;
	private MovieCaptionConfig captionConfig;

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_movie_captions_editor;
	}

	@Override
	public void doInitSubViews(View contentView) {
		backButton = (ImageView) findViewById(R.id.back_btn);
		saveButton = (Button) findViewById(R.id.btn_save);
		zhEdit = (EditText) findViewById(R.id.et_caption_zh);
		enEdit = (EditText) findViewById(R.id.et_caption_en);
		zhCountText = (TextView) findViewById(R.id.tv_caption_zh_count);
		enCountText = (TextView) findViewById(R.id.tv_caption_en_count);
		captionList = (ListView) findViewById(R.id.list_caption_default);

		// Once a watcher is attached, any later setText on the field, including setCaption,
		// refreshes its counter as well.
		zhEdit.addTextChangedListener(new CountWatcher(zhCountText, MAX_ZH_LENGTH));
		enEdit.addTextChangedListener(new CountWatcher(enCountText, MAX_EN_LENGTH));

		captionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is used directly as an index into movieLines, the same list handed to
				// the adapter in doInitData, so list rows and items line up one to one.
				MovieCaptionConfig.MovieCaptionItem item = captionConfig.movieLines.get(position);
				setCaption(zhEdit, item.cn_line);
				setCaption(enEdit, item.en_line);
			}
		});

		addOnClickListener(backButton, saveButton);
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
		setCaption(zhEdit, getIntent().getStringExtra("text_zh"));
		setCaption(enEdit, getIntent().getStringExtra("text_en"));

		captionConfig = loadCaptionConfig();
		captionList.setAdapter(new MovieCaptionListAdapter(this, captionConfig.movieLines));
	}

	private void setCaption(EditText edit, String text) {
		// A missing extra (null) becomes "", so a field never holds null and the counter reads
		// "0/max".
		edit.setText(text == null ? "" : text);
		// Puts the cursor at the end, so further typing appends to the filled-in caption.
		edit.setSelection(edit.getText().length());
	}

	/**
	 * Reads the default captions; a missing or broken file gives an empty list.
	 */
	private MovieCaptionConfig loadCaptionConfig() {
		// The empty list is created before any reading, so every failure still returns a config
		// with a non-null list the adapter and click handler can use.
		MovieCaptionConfig config = new MovieCaptionConfig();
		config.movieLines = new ArrayList<MovieCaptionConfig.MovieCaptionItem>();
		try {
			// The whole file is gathered into bytes in 4096-byte chunks and decoded as UTF-8 only
			// once, so a multi-byte character split across two chunks is not broken.
			InputStream in = getAssets().open("movie_captions.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			JSONObject object = new JSONObject(out.toString("UTF-8"));
			config.version = object.optString("version");
			// getJSONArray throws when "movieLines" is missing, which lands in the catch. Items
			// already added before a failing entry stay in the list.
			JSONArray lines = object.getJSONArray("movieLines");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				// MovieCaptionItem is an inner class, so each item has to be created through its
				// config instance.
				MovieCaptionConfig.MovieCaptionItem item = config.new MovieCaptionItem();
				// optString gives "" for a missing key, so an entry without one of the lines still
				// appears, with that half empty.
				item.cn_line = line.optString("cn_line");
				item.en_line = line.optString("en_line");
				config.movieLines.add(item);
			}
		} catch (Exception e) {
			Log.e(logTag, "no default captions: " + e);
		}
		return config;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_save: {
			// The bundle reuses the extra keys "text_zh" and "text_en", so a receiver of event 19
			// can pass them straight back when it opens this screen again.
			Bundle bundle = new Bundle();
			bundle.putString("text_zh", zhEdit.getText().toString());
			bundle.putString("text_en", enEdit.getText().toString());
			EventBus.getEventBus().post(new BasePostEvent(19, bundle));
			finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows "typed/maximum" under a caption field.
	 */
	private static class CountWatcher implements TextWatcher {
		private final TextView countText;
		private final int max;

		CountWatcher(TextView countText, int max) {
			this.countText = countText;
			this.max = max;
			// Sets the label at once, so it reads "0/max" even before the first text change.
			countText.setText("0/" + max);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Counts UTF-16 chars, so "你好" shows "2/20" and "Hi there" shows "8/60".
			countText.setText(s.length() + "/" + max);
		}
	}
}
