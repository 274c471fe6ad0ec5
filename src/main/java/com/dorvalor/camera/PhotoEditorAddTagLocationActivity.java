/*
 * Lets the user type a location and hands it back to the caller as the "tagName" extra with
 * RESULT_OK. A text watcher keeps a one-entry list holding the trimmed input, so tapping that row
 * returns the trimmed text. The confirm button, the back button and the system back key return the
 * field exactly as typed. Every exit goes through returnTag.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * 描述：</br>地点标签 页面. The location is the place name typed by the user; the list offers it
 * as the location to pick. Like the other tag pickers it returns "tagName" with RESULT_OK from a
 * pick, the confirm button or back.
 */
public class PhotoEditorAddTagLocationActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton;
	private Button confirmButton;
	private EditText inputEdit;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * Backs the adapter directly: the watcher edits this list in place and then notifies the
	 * adapter.
	 */
	private final ArrayList<String> locations = new ArrayList<String>();

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_photoedit_addtag_location;
	}

	@Override
	public void doInitSubViews(View view) {
		backButton = (ImageView) findViewById(R.id.back_btn);
		confirmButton = (Button) findViewById(R.id.btn_confirmtag);
		inputEdit = (EditText) findViewById(R.id.edit_addtag_recommendinput);
		listView = (ListView) findViewById(R.id.list_addtag_location);

		adapter = new ArrayAdapter<String>(this, R.layout.layout_addtag_recommendtag, R.id.text_addtag_recommendtag,
				locations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				returnTag(locations.get(pos));
			}
		});
		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty or all-space input leaves the list empty. For example, "  Park " shows one
				// row, "Park", while confirm would return "  Park ".
				locations.clear();
				String name = s.toString().trim();
				if (name.length() > 0) {
					locations.add(name);
				}
				adapter.notifyDataSetChanged();
			}
		});
		// Must run after the adapter and watcher are set, because setting the text fires
		// afterTextChanged, which fills the list with the incoming tag name.
		inputEdit.setText(getIntent().getStringExtra("editTagName"));

		addOnClickListener(backButton, confirmButton);
	}

	@Override
	public void doInitData() {
		setStatusBarColor(R.color.titlebar_bg);
	}

	private void returnTag(String tagName) {
		Intent intent = new Intent();
		intent.putExtra("tagName", tagName);
		setResult(RESULT_OK, intent);
		finish();
		// Called after finish so the closing animation replaces the default one.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never cancels. It returns the current text as the tag, even
		// when that text is empty.
		returnTag(inputEdit.getText().toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirmtag:
			returnTag(inputEdit.getText().toString());
			break;
		case R.id.back_btn:
			onBackPressed();
			break;
		}
	}
}
