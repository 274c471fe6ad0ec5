package com.dorvalor.camera.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog with a message, for waits the user cannot skip. The caller shows,
 * hides and configures the dialog that Get returns.
 */
public class AlbumProcessDialog {

	private final ProgressDialog dialog;

	public AlbumProcessDialog(Context context, String message) {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
	}

	public ProgressDialog Get() {
		return dialog;
	}
}
