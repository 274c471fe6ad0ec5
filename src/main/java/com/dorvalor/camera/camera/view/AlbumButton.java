package com.dorvalor.camera.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvalor.camera.R;

/**
 * The camera screen's album button: shows the latest photo as a thumbnail. A new photo can arrive
 * with an animation that grows it over the old one.
 */
public class AlbumButton extends FrameLayout {

	private ImageView bodyImage;
	private ImageView animImage;

	public AlbumButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_album_button, this);
		bodyImage = (ImageView) findViewById(R.id.photo_body_iv);
		animImage = (ImageView) findViewById(R.id.photo_anim_iv);
	}

	public void setImageBitmap(final Bitmap bitmap, boolean animate) {
		if (!animate) {
			bodyImage.setImageBitmap(bitmap);
			return;
		}
		animImage.setImageBitmap(bitmap);
		animImage.setVisibility(View.VISIBLE);
		ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(300);
		grow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animImage.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// The thumbnail itself changes at once; the animation only shows the change.
		bodyImage.setImageBitmap(bitmap);
		animImage.startAnimation(grow);
	}
}
