/*
 * Contract for a preview widget that can be attached to an android.hardware.Camera, which may
 * throw IOException, or to a MediaRecorder.
 */
package com.dorvalor.camera.camera.utils;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

public interface PreviewStrategy {
  View getWidget();
  void attach(Camera camera) throws IOException;
  void attach(MediaRecorder recorder);
}
