package com.dorvalor.camera.camera.utils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment around one CameraView: the camera is open while the fragment is resumed. The host
 * decides which camera, sizes and where pictures go; without one set, a SimpleCameraHost is used.
 */
public class CameraFragment extends Fragment {

	private CameraView cameraView;
	private CameraHost host;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraView = new CameraView(getActivity());
		cameraView.setHost(getHost_2());
		return cameraView;
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.onResume();
	}

	@Override
	public void onPause() {
		cameraView.onPause();
		super.onPause();
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	/** The host (named apart from Fragment.getHost, which is final). */
	public CameraHost getHost_2() {
		if (host == null) {
			host = new SimpleCameraHost(getActivity());
		}
		return host;
	}

	public void takePicture(PictureTransaction xact) {
		cameraView.takePicture(xact);
	}

	public void autoFocus() {
		cameraView.autoFocus();
	}

	public void startFaceDetection() {
		cameraView.startFaceDetection();
	}

	public void stopFaceDetection() {
		cameraView.stopFaceDetection();
	}
}
