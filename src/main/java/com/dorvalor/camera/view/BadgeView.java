package com.dorvalor.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Small red round badge with white text, such as an unread count. A background given in the
 * layout replaces the red circle.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			ShapeDrawable circle = new ShapeDrawable(new OvalShape());
			circle.getPaint().setColor(Color.parseColor("#FFE8454F"));
			setBackgroundDrawable(circle);
		}
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setSingleLine();
	}
}
