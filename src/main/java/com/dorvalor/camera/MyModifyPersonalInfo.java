/*
 * Profile editing where the gender and address choices live in the fields sex, province and area,
 * copied from the passed user in doBefore and changed by the dialogs. Nick name and signature are
 * read straight from their inputs at save time. The avatar passes camera (request 1) or gallery
 * (request 2), then startPhotoZoom, then the crop screen (request 3). Only a successful crop sets
 * iconPath, and a non-null iconPath is what makes saveUserInfo attach a file. The reply to request
 * 19 is handled in handMessage, which stores the server's user through MyLoginActivity.saveUser
 * and then deletes the cropped file.
 */
package com.dorvalor.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in user's profile (Bundle "userData"): avatar, nick name, gender, signature and
 * address (province and city). Save posts everything to customer/setBaseInfo (request 19) and
 * stores the returned user in userinfo. The avatar goes through MyModifyPersonallCutHeaderActivity
 * like on the account-info screen.
 */
public class MyModifyPersonalInfo extends BaseActivity implements View.OnClickListener {

    private String logTag = DebugUtil.makeTag(MyModifyPersonalInfo.class);

    private ImageView backButton;
    private LinearLayout rootLayout;
    private Button saveButton;
    private LinearLayout userIconLayout;
    private ImageView userIcon;
    private EditText nickNameInput;
    private LinearLayout genderLayout;
    private ImageView genderImage;
    private LinearLayout addressLayout;
    private TextView addressText;
    private EditText signatureInput;

    private PopupWindow avatarPopup;            // 修改头像
    private Button takePhotoButton;             // 拍照
    private Button selectPhotoButton;           // 从相册获取
    private ImageView cancelImage;              // 取消修改头像

    private ProgressDialog progressDialog;
    private UserData userData;
    /**
     * showGender treats any value other than 1 as female. The gender dialog writes the picked
     * index here unchanged.
     */
    private int sex;                            // 0 女 1 男
    /**
     * province and area may be null or the literal string "null". showAddress, chooseAddress and
     * saveUserInfo treat both as empty.
     */
    private String province;
    private String area;
    /**
     * Target file for the camera. onActivityResult rebuilds it from the same path when it is null.
     */
    private File iconFile;
    private String iconPath = null;             // 新头像，未修改为null
    DisplayImageOptions userIconOptions = null;

    @Override
    public void doBefore() {
        super.doBefore();
        // The starting intent must carry extras with "userData"; without them this line throws.
        userData = (UserData) getIntent().getExtras().getSerializable("userData");
        sex = userData.sex;
        province = userData.province;
        area = userData.area;
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_my_modify_personal_info;
    }

    @Override
    public void doInitSubViews(View view) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        rootLayout = (LinearLayout) findViewById(R.id.layout_modify_personal_info);
        saveButton = (Button) findViewById(R.id.btn_modify_personal_save);
        userIconLayout = (LinearLayout) findViewById(R.id.layout_modify_personal_user_icon);
        userIcon = (ImageView) findViewById(R.id.img_modify_personal_user_icon);
        nickNameInput = (EditText) findViewById(R.id.et_modify_personal_nick_name);
        genderLayout = (LinearLayout) findViewById(R.id.layout_modify_personal_gender);
        genderImage = (ImageView) findViewById(R.id.img_modify_personal_gender);
        addressLayout = (LinearLayout) findViewById(R.id.layout_modify_personal_address);
        addressText = (TextView) findViewById(R.id.txt_modify_personal_address);
        signatureInput = (EditText) findViewById(R.id.et_modify_personal_signature);
        progressDialog = new ProgressDialog(this);

        View popUpView = LayoutInflater.from(this).inflate(R.layout.layout_change_user_icon_popup, null, false);
        takePhotoButton = (Button) popUpView.findViewById(R.id.btn_take_photo);
        selectPhotoButton = (Button) popUpView.findViewById(R.id.btn_select_photo);
        cancelImage = (ImageView) popUpView.findViewById(R.id.img_cancel);
        avatarPopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Created focusable, so the popup takes key and touch input while it is showing.
        avatarPopup.setBackgroundDrawable(new BitmapDrawable());
        avatarPopup.setAnimationStyle(R.style.popup_anim);

        addOnClickListener(backButton, saveButton, userIconLayout, genderLayout, addressLayout,
                takePhotoButton, selectPhotoButton, cancelImage);
    }

    @Override
    public void doInitData() {
        userIconOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
        ImageLoader.getInstance().displayImage(userData.userPic, userIcon, userIconOptions);
        nickNameInput.setText(userData.userName);
        signatureInput.setText(userData.PersonalitySignature);
        showGender();
        showAddress();
        setStatusBarColor(R.color.titlebar_bg);
    }

    private void showGender() {
        // Example: sex 1 shows the male icon, and 0 or any other value shows the female one.
        genderImage.setImageResource(sex == 1 ? R.drawable.img_homepage_gender_male : R.drawable.img_homepage_gender_female);
    }

    private void showAddress() {
        // Example: "广东" and "深圳" give "广东 深圳", "null" and "深圳" give "深圳", and two empty values
        // give "".
        String text = "";
        if (!TextUtils.isEmpty(province) && !"null".equals(province)) {
            text = province;
        }
        if (!TextUtils.isEmpty(area) && !"null".equals(area)) {
            text = text.length() > 0 ? text + " " + area : area;
        }
        addressText.setText(text);
    }

    /**
     * 选择性别 (R.array.items_gender: index = sex)
     */
    private void chooseGender() {
        new AlertDialog.Builder(this)
                .setItems(R.array.items_gender, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row of R.array.items_gender, so the array order
                        // decides the stored sex.
                        sex = which;
                        showGender();
                    }
                }).show();
    }

    /**
     * 选择地区: province and city typed into the dialog.
     */
    private void chooseAddress() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.alertdialog_wheelview, null, false);
        final EditText provinceInput = (EditText) dialogView.findViewById(R.id.id_whellview_province);
        final EditText cityInput = (EditText) dialogView.findViewById(R.id.id_whellview_city);
        Button chooseButton = (Button) dialogView.findViewById(R.id.btn_wheelview_choose);
        // The literal "null" is kept out of the fields so it is never shown or saved back as a
        // place name.
        if (!"null".equals(province)) {
            provinceInput.setText(province);
        }
        if (!"null".equals(area)) {
            cityInput.setText(area);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed. Empty input is accepted and clears that part of the
                // address.
                province = provinceInput.getText().toString().trim();
                area = cityInput.getText().toString().trim();
                showAddress();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 从相册中获取图片
     */
    public void chooseFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
    }

    /**
     * 拍照
     */
    public void takePhoto() {
        PackageManager pm = getPackageManager();
        // The capture intent is only sent when the device has a camera and some app can handle
        // ACTION_IMAGE_CAPTURE; each failed check has its own toast.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            ToasterHelper.showShort(this, "没有相机应用", android.R.drawable.ic_dialog_info);
        } else if (MyCreateAccountInfoActivity.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The same file name is later read as the cropped avatar after request 3. Each photo
            // overwrites this file.
            iconFile = new File(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(iconFile));
            startActivityForResult(intent, 1);
        } else {
            ToasterHelper.showShort(this, "无拍照应用", android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Hands the picture's file path to the crop screen (request 3).
     */
    private void startPhotoZoom(Uri uri) {
        String path;
        // A file URI (the camera case) gives its path directly. Other URIs are resolved through
        // the MediaStore DATA column.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            ContentResolver resolver = getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // When there is no row or no DATA column, the method returns quietly and no crop
            // starts, so the avatar stays unchanged.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataIndex == -1) {
                cursor.close();
                return;
            }
            path = cursor.getString(dataIndex);
            cursor.close();
        }
        Intent intent = new Intent(this, MyModifyPersonallCutHeaderActivity.class);
        intent.putExtra("photo_data", path);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three requests, which leaves iconPath as
        // it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera writes to iconFile, so its result intent is not read and the file itself goes
        // to the crop screen.
        if (1 == requestCode) {
            if (iconFile == null) {
                iconFile = new File(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");
            }
            startPhotoZoom(Uri.fromFile(iconFile));
        } else if (2 == requestCode) {
            if (data != null && data.getData() != null) {
                startPhotoZoom(data.getData());
            }
        } else if (3 == requestCode) {
            // 裁剪后的头像
            iconPath = WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg";
            // The path never changes, so the old bitmap is removed from the memory cache first.
            // Otherwise loadBitmap would return the older cached avatar.
            BitmapHelper.getInstance().removeBitmapFromMemoryCache(iconPath);
            userIcon.setImageBitmap(BitmapHelper.getInstance().loadBitmap(iconPath));
        }
    }

    /**
     * 保存个人信息
     */
    public void saveUserInfo() {
        // The nick name is the only required field. Signature and address may be empty.
        if (TextUtils.isEmpty(nickNameInput.getText())) {
            ToasterHelper.showShort(this, "昵称不能为空", android.R.drawable.ic_dialog_info);
            nickNameInput.requestFocus();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("customerId", userData.id);
        if (iconPath != null) {
            try {
                // If the file cannot be opened, the request is still sent, without a new avatar.
                params.put("file", new File(iconPath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        params.put("nickName", nickNameInput.getText().toString());
        params.put("sex", sex);
        params.put("signature", signatureInput.getText().toString());
        // A null or "null" province or area is sent as "".
        params.put("province", "null".equals(province) || province == null ? "" : province);
        params.put("area", "null".equals(area) || area == null ? "" : area);

        // When this returns false the request was not sent and no dialog or toast appears.
        if (sendPostRequeat("http://capi.example/mhcapi/api/", 19, params, "customer/setBaseInfo")) {
            progressDialog.setMessage("请稍候...");
            progressDialog.show();
        }
    }

    @Override
    public void handMessage(int what, JSONObject msg) {
        // Only request 19 is handled here. The dialog is dismissed for both null and parsed
        // replies.
        if (what != 19) {
            return;
        }
        progressDialog.dismiss();
        if (msg == null) {
            ToasterHelper.showShort(this, "网络不给力", android.R.drawable.ic_dialog_info);
            return;
        }
        Log.e(logTag, msg.toString());
        try {
            if (msg.getInt("code") == 101) {
                // The stored user comes from the server reply, not from the local fields.
                MyLoginActivity.saveUser(getApplicationContext(), UserData.parseUserData(msg.getJSONObject("data")));
                if (iconPath != null) {
                    // The cropped file is removed only after a successful save. After a failure it
                    // stays, so another save uploads it again.
                    new File(iconPath).delete();
                }
                ToasterHelper.showShort(this, "保存成功", android.R.drawable.ic_dialog_info);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            } else {
                // A missing "message" throws JSONException, which is only printed.
                ToasterHelper.showShort(this, msg.getString("message"), android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.btn_modify_personal_save:
                ActivityHelper.hideInputKeyboard(this, nickNameInput);
                saveUserInfo();
                break;
            case R.id.layout_modify_personal_user_icon:
                // The popup slides up at the bottom of the screen, using rootLayout only for its
                // window.
                avatarPopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.layout_modify_personal_gender:
                chooseGender();
                break;
            case R.id.layout_modify_personal_address:
                chooseAddress();
                break;
            case R.id.btn_take_photo:
                takePhoto();
                // The popup is closed after the camera or gallery is started, so it is gone when
                // the user returns.
                avatarPopup.dismiss();
                break;
            case R.id.btn_select_photo:
                chooseFromGallery();
                avatarPopup.dismiss();
                break;
            case R.id.img_cancel:
                avatarPopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches no child view consumes reach the activity, so tapping empty space hides the
        // keyboard.
        ActivityHelper.hideInputKeyboard(this, nickNameInput);
        return super.onTouchEvent(event);
    }
}
