/*
 * Builds a short toast from the layout_toaster layout, showing an icon with a message or, through
 * showShortImg, the image alone; both public methods go through show.
 */
package com.dorvalor.camera.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.camera.R;

/**
 * Short toasts drawn with layout_toaster: an icon and a message, or an image alone.
 */
public class ToasterHelper {

	public static void showShort(Context context, String text, int iconRes) {
		show(context, text, iconRes);
	}

	public static void showShortImg(Context context, int drawableRes) {
		show(context, null, drawableRes);
	}

	private static void show(Context context, String text, int iconRes) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_toaster, null);
		((ImageView) view.findViewById(R.id.toast_img)).setImageResource(iconRes);
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(text);
		// A null text hides the text view so only the image shows, while an empty string keeps it
		// visible.
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
