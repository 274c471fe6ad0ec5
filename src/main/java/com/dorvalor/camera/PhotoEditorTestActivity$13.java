/*
 * Runs when the media scan of a saved photo completes. It posts an event of type 1 on the app's
 * event bus with the saved path under "savefile", closes the progress dialog, records the path as
 * the activity's edited file and shows a short toast.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ToasterHelper;

import java.io.File;

class PhotoEditorTestActivity$13
  implements MediaScannerConnection.OnScanCompletedListener
{
  final PhotoEditorTestActivity activity;
  final File file;
  final ProgressDialog dialog;

  PhotoEditorTestActivity$13(PhotoEditorTestActivity activity, File file, ProgressDialog dialog)
  {
    this.activity = activity;
    this.file = file;
    this.dialog = dialog;
  }

  @Override
  public void onScanCompleted(String path, Uri uri)
  {
    Bundle bundle = new Bundle();
    // The path comes from the File captured at construction; the path and uri passed to this
    // callback are not used.
    bundle.putString("savefile", this.file.toString());
    EventBus.getEventBus().post(new BasePostEvent(1, bundle));
    this.dialog.dismiss();
    this.activity.editedFilePath = this.file.toString();
    ToasterHelper.showShort(this.activity.activity, "图片已保存到COS酱相册", android.R.drawable.ic_dialog_info);
  }
}
