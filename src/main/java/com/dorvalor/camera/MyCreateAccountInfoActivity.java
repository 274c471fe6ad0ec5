/*
 * Lets a new account pick an avatar, nickname and sex, then posts them to the server. Tapping the
 * avatar opens a bottom popup offering the camera or the gallery. onActivityResult sends either
 * result (request codes 1 and 2) to a crop activity; its OK result (code 3) is reloaded from the
 * fixed userIcon.jpg path into the avatar view and recorded in iconPath. The complete button
 * checks the nickname and sends a multipart request tagged 19. On success, handMessage stores the
 * returned user in the local userinfo table, deletes the avatar file and closes the screen.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCreateAccountInfoActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = DebugUtil.makeTag(MyCreateAccountInfoActivity.class);

    private ImageView backButton;                // 返回按钮

    private ImageView userIcon;                 // 用户头像

    private EditText nickNameInput;             // 昵称输入框

    private RadioGroup sexGroup;                // 性别选择组

    /**
     * Its id is what the sex listener compares against, so it must be found before any check
     * change can fire.
     */
    RadioButton femaleButton;                   // 女

    private RadioButton maleButton;             // 男

    private Button completeButton;              // 完成按钮

    private LinearLayout createUserInfoLayout;

    /**
     * Target file handed to the camera; onActivityResult reads it again for request code 1.
     */
    private File iconFile;

    private ProgressDialog progressDialog;      // 加载框

    private PopupWindow avatarPopup;            // 修改头像

    private Button takePhotoButton;             // 拍照

    private Button selectPhotoButton;           // 从相册获取

    private ImageView cancelImage;              // 取消修改头像

    /**
     * Taken from the launching intent's "customerId" extra, 0 when absent, and sent as the
     * customerId parameter.
     */
    private int customerId;                     // 用户Id

    /**
     * 0 means female and 1 means any other checked button; it stays 0 if the user never touches
     * the group.
     */
    int sex = 0;                                // 性别默认为0

    /**
     * Stays null until a crop returns OK; while null, no file is uploaded and none is deleted
     * after success.
     */
    private String iconPath = null;

    DisplayImageOptions userIconOptions = null;

    /**
     * Asks the package manager for activities that accept a plain intent with this action in the
     * default category, and returns true if there is at least one; takePhoto uses it before
     * opening the camera.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void setPicToView(Intent picData) {

        // The cropped image is read from this fixed path, not from the returned intent, and the
        // same path is stored for upload.
        iconPath = WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg";

        Log.e(logTag, iconPath);
        // Because the path never changes, the cached bitmap for it is evicted first, so loadBitmap
        // decodes the newly cropped file.
        BitmapHelper.getInstance().removeBitmapFromMemoryCache(iconPath);

        Bitmap bitmap = BitmapHelper.getInstance().loadBitmap(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");
        userIcon.setImageBitmap(bitmap);
    }

    /**
     * Turns the picked image into a filesystem path and opens the crop activity with it under the
     * "photo_data" extra.
     */
    private void startPhotoZoom(Uri uri, int size) {

        // 获取uri图片地址 (the camera's file: Uri is a path already; no provider answers it)
        ContentResolver resolver = getContentResolver();
        String dataUri = uri.getPath();
        // A file: Uri from the camera keeps its own path. A content: Uri from the gallery is
        // queried, and the DATA column of its first row replaces the path; if no row comes back,
        // the Uri's path is kept.
        Cursor cursor = "file".equals(uri.getScheme()) ? null : resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            dataUri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if (cursor != null) {
            cursor.close();
        }

        Intent intent = new Intent(this, MyModifyPersonallCutHeaderActivity.class);
        intent.putExtra("photo_data", dataUri);
        // Request code 3 routes the crop result to setPicToView in onActivityResult.
        startActivityForResult(intent, 3);
    }

    /**
     * 验证昵称是否为空
     *
     * @return boolean
     */
    public boolean checkUserNameValidate() {
        boolean checkFlag = true;
        // Only empty text fails; a nickname made of spaces passes.
        if (TextUtils.isEmpty(nickNameInput.getText())) {
            checkFlag = false;
            ToasterHelper.showShort(this, "昵称不能为空", android.R.drawable.ic_dialog_info);
            nickNameInput.requestFocus();
        }
        return checkFlag;
    }

    /**
     * 从相册中获取图片
     */
    public void chooseFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2 marks the gallery result in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_create_account_info;
    }

    @Override
    public void doInitData() {
        userIconOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View view) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        userIcon = (ImageView) findViewById(R.id.img_user_icon);
        nickNameInput = (EditText) findViewById(R.id.et_nick_name);
        sexGroup = (RadioGroup) findViewById(R.id.radio_group);
        femaleButton = (RadioButton) findViewById(R.id.radio_female);
        maleButton = (RadioButton) findViewById(R.id.radio_male);
        completeButton = (Button) findViewById(R.id.btn_complete);
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == femaleButton.getId()) {
                    sex = 0;
                } else {
                    sex = 1;
                }
            }
        });
        // Defaults to 0 when the launcher passed no id.
        customerId = getIntent().getIntExtra("customerId", 0);
        progressDialog = new ProgressDialog(this);
        createUserInfoLayout = (LinearLayout) findViewById(R.id.create_user_info_lr);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The popup is inflated once here and reused for every tap on the avatar.
        View popUpView = inflater.inflate(R.layout.layout_change_user_icon_popup, null, false);
        takePhotoButton = (Button) popUpView.findViewById(R.id.btn_take_photo);
        selectPhotoButton = (Button) popUpView.findViewById(R.id.btn_select_photo);
        cancelImage = (ImageView) popUpView.findViewById(R.id.img_cancel);
        avatarPopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so a touch outside the popup or the back key closes it.
        avatarPopup.setBackgroundDrawable(new BitmapDrawable());
        avatarPopup.setAnimationStyle(R.style.popup_anim);

        // All six views share onClick, which dispatches on the view id.
        addOnClickListener(backButton, completeButton, userIcon, takePhotoButton, selectPhotoButton, cancelImage);
    }

    @Override
    public void handMessage(int what, JSONObject msg) {
        if (msg != null) {
            Log.e(logTag, msg.toString());
            switch (what) {
                // Reply to the request sent by registerUserinfo; the progress dialog shown there
                // is closed first.
                case 19: {
                    progressDialog.dismiss();
                    try {
                        int code = msg.getInt("code");
                        // 101 is success; any other code shows the server's message and keeps the
                        // screen open.
                        if (code == 101) {
                            UserData userData = UserData.parseUserData((JSONObject) msg.get("data"));

                            ContentValues values = new ContentValues();
                            Cursor cursor = DbService.query(getApplicationContext(), "userinfo",
                                    null, "id=" + userData.id, null, null);
                            // If a row with the returned id exists, it is updated. Otherwise the
                            // whole userinfo table is emptied before inserting, so it holds just
                            // this user.
                            if (cursor != null && cursor.moveToFirst()) {
                                // 更新用户信息
                                UserData.updateUserData(getApplicationContext(), userData, values);
                            } else {
                                // 清空
                                DbService.delete(getApplicationContext(),
                                        "userinfo", null, null);

                                // 写入数据
                                UserData.saveUserData(getApplicationContext(), userData, values);
                            }

                            // 清空文件
                            if (iconPath != null) {
                                // The avatar file is deleted only after the server accepted it.
                                File file = new File(iconPath);
                                file.delete();
                            }
                            cursor.close();
                            values.clear();

                            finish();
                        } else {
                            ToasterHelper.showShort(this, msg.getString("message"), android.R.drawable.ic_dialog_info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断是否有相机app
     *
     * @return
     */
    public boolean hasCamera() {
        PackageManager pm = getPackageManager();
        // Returns true for a back or a front camera; the front-camera feature is only checked on
        // API 9 and above, where that constant exists.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || (Build.VERSION.SDK_INT >= 9 && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    /**
     * 启动相机
     */
    public void launchToCameraApp() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this file, which is why the code 1
        // result is read from iconFile rather than from the returned data.
        iconFile = new File(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");
        if (iconFile != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(iconFile));
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is camera, 2 is gallery, 3 is crop. A cancelled crop keeps the avatar.
        if (1 == requestCode) {
            // 拍照
            if (resultCode == RESULT_OK) {
                // The returned intent is not consulted here; the Uri is rebuilt from iconFile,
                // giving a file: Uri that startPhotoZoom uses without a query.
                startPhotoZoom(Uri.fromFile(iconFile), 150);
            }
        } else if (2 == requestCode) {
            // 从相册中获取
            if (resultCode == RESULT_OK) {
                // A gallery result without data is dropped, leaving the current avatar.
                if (data != null) {
                    startPhotoZoom(data.getData(), 150);
                }
            }
        } else if (3 == requestCode && resultCode == RESULT_OK) {
            //　返回处理后的图片
            setPicToView(data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                // 返回
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.img_user_icon:
                // Anchored to the root layout at the bottom, horizontally centred.
                avatarPopup.showAtLocation(createUserInfoLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_complete:
                if (checkUserNameValidate()) {
                    registerUserinfo();
                }
                break;
            case R.id.btn_take_photo:
                // 拍照
                takePhoto();
                // The popup closes whether or not a camera could be launched.
                avatarPopup.dismiss();
                break;
            case R.id.btn_select_photo:
                // 从相册中获取
                chooseFromGallery();
                avatarPopup.dismiss();
                break;
            case R.id.img_cancel:
                // 取消头像修改
                avatarPopup.dismiss();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity unhandled hides the soft keyboard.
        ActivityHelper.hideInputKeyboard(this, nickNameInput);
        return super.onTouchEvent(event);
    }

    public void registerUserinfo() {
        RequestParams params = new RequestParams();
        params.put("customerId", customerId);

        // A file is attached only after a successful crop; if it cannot be opened, the request
        // still goes out without an avatar.
        if (iconPath != null) {
            File file = new File(iconPath);
            try {
                params.put("file", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        params.put("nickName", nickNameInput.getText().toString());
        params.put("sex", sex);
        params.put("email", "");

        // The reply comes back through handMessage with what 19; a false return is treated as no
        // network.
        boolean flag = sendPostRequeat("http://capi.example/mhcapi/api/", 19, params, "customer/setBaseInfo");
        if (!flag) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        } else {
            // The dialog is shown only when the request was sent, and case 19 in handMessage
            // closes it.
            progressDialog.setMessage("请稍候...");
            progressDialog.show();
        }
    }

    public void takePhoto() {
        // Hardware is checked first, then whether any app handles image capture, each with its own
        // message.
        if (!hasCamera()) {
            ToasterHelper.showShort(this, "没有相机应用", android.R.drawable.ic_dialog_info);
        } else if (isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            // 启动拍照功能
            launchToCameraApp();
        } else {
            ToasterHelper.showShort(this, "无拍照应用", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Writes the bitmap to the same userIcon.jpg path and points iconFile at it; with PNG the
     * quality value 90 has no effect on the output.
     */
    public void writeBitmapToTemporayFile(Context context, Bitmap bitmap) throws Exception {
        iconFile = new File(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(iconFile));
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        bos.flush();
        bos.close();
    }
}
