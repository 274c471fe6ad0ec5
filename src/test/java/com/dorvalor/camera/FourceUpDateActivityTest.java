package com.dorvalor.camera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FourceUpDateActivityTest {

	@Test
	public void confirmShowsTheDownloadProgress() {
		FourceUpDateActivity activity = Robolectric.buildActivity(FourceUpDateActivity.class,
				new Intent().putExtra("downloadUrl", "http://127.0.0.1:9/none.apk")).setup().get();
		View container = activity.findViewById(R.id.download_container);
		assertEquals(View.GONE, container.getVisibility());
		Button confirm = (Button) activity.findViewById(R.id.btn_confirmdown);
		confirm.performClick();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("下载中", confirm.getText().toString());
	}
}
