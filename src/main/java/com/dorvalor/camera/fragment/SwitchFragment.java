/*
 * Builds one page of the intro picture carousel hosted by CircleSwitchActivity. newInstance stores
 * the arguments, and onCreateView reads position and fromAbout from them to pick the picture from
 * introPictures and decide whether the go button shows. Tapping the button hands control back to
 * the activity's doOnClick.
 */
package com.dorvalor.camera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvalor.camera.CircleSwitchActivity;
import com.dorvalor.camera.R;

public class SwitchFragment extends Fragment{
	CircleSwitchActivity activity;
	
	/**
	 * onCreateView reads position and fromAbout from the arguments, so callers must pass a bundle
	 * that holds position.
	 */
	public static SwitchFragment newInstance(Bundle bundle){
		SwitchFragment fragment = new SwitchFragment();
		if(null != bundle){
			fragment.setArguments(bundle);
		}
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity  =(CircleSwitchActivity)getActivity();
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_switch_item, null);
		ImageView iv_logo = (ImageView) rootView.findViewById(R.id.iv_logo);
		Button bt_go = (Button) rootView.findViewById(R.id.bt_go);
		
		// position must be a valid index into introPictures; any other value throws.
		int index = getArguments().getInt("position");
		boolean isFromAbout = getArguments().getBoolean("fromAbout");
		iv_logo.setImageResource(CircleSwitchActivity.introPictures[index]);
		
		// The go button shows only on the last picture, and never when opened from about. With 5
		// pictures, only index 4 shows it.
		if (!isFromAbout && index == CircleSwitchActivity.introPictures.length - 1) {
			bt_go.setVisibility(View.VISIBLE);
		} else {
			bt_go.setVisibility(View.GONE);
		}
		
		bt_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.doOnClick();
			}
		});
		return rootView;
	}
	
}
