/*
 * Lets a user set a new password for a phone number after SMS verification, following the same
 * request-and-reply pattern as registration but storing no user data. Validation gates each click.
 * Requests go out through sendRequest with type 17 for the code and 24 for the change, and
 * handMessage reads each reply by that type. After a code request is sent, a countdown keeps the
 * code button disabled for 60 seconds. A 101 reply to the change shows a success toast and closes
 * the screen.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.EmailPhoneUserNameFormatHelper;
import com.dorvalor.camera.util.MD5Util;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyResetPasswdActivity extends BaseActivity implements View.OnClickListener{

    private String logTag = DebugUtil.makeTag(MyResetPasswdActivity.class);
    private ImageView backButton;
    private EditText phoneNumberEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private EditText verificationCodeEdit;
    private Button completeButton;
    Button getVerificationCodeButton;
    private ProgressDialog progressDialog;

    /**
     * Shared by the countdown ticks; decremented once per second and restored to 60 at zero.
     */
    int countdownSeconds = 60;

    /**
     * 验证码倒计时
     */
    private void getVerificationCodeDelayTimer(){

        // The timer thread only posts messages; the Handler built on the calling UI thread updates
        // the button.
        final Timer timer = new Timer();
        final   Handler handler = new Handler() {
            public void handleMessage(Message msg) {

                countdownSeconds--;
                getVerificationCodeButton.setText(countdownSeconds + "秒后重发");
                getVerificationCodeButton.setClickable(false);

                // The count reaches 0 on the 60th tick (one immediate, then 59 a second apart).
                // The button label and clickability are then restored and the timer cancelled.
                if(countdownSeconds == 0){
                    countdownSeconds = 60;
                    getVerificationCodeButton.setText("获取");
                    getVerificationCodeButton.setClickable(true);
                    timer.cancel();
                }
            };
        };
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Message msg = new Message();
                handler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    public Boolean checkInputInfoValidate(){

        // Returns a boxed Boolean that callers unbox in if conditions; it is never null here
        // because pass starts as false.
        Boolean pass = false;

        // Stops at the first failing check and shows one toast; the password must be at least 6
        // characters and equal to its confirmation.
        if (TextUtils.isEmpty(phoneNumberEdit.getText())) {
            ToasterHelper.showShort(this, "手机号不能为空", android.R.drawable.ic_dialog_info);
        }
        else if(!EmailPhoneUserNameFormatHelper.phoneFormat(phoneNumberEdit.getText().toString())){

            ToasterHelper.showShort(this, "输入手机号有误", android.R.drawable.ic_dialog_info);
        }
        else if (TextUtils.isEmpty(passwordEdit.getText())){
            ToasterHelper.showShort(this, "密码不能为空", android.R.drawable.ic_dialog_info);
            passwordEdit.requestFocus();
        }
        else if(passwordEdit.getText().toString().length() < 6){

            ToasterHelper.showShort(this, "密码长度不够", android.R.drawable.ic_dialog_info);
            passwordEdit.requestFocus();
        }
        else if(TextUtils.isEmpty(passwordAgainEdit.getText())){

            ToasterHelper.showShort(this, "请确认密码", android.R.drawable.ic_dialog_info);
            passwordAgainEdit.requestFocus();
        }
        else if(!passwordEdit.getText().toString().equals(passwordAgainEdit.getText().toString())){

            ToasterHelper.showShort(this, "两次输入密码不一致", android.R.drawable.ic_dialog_info);
        }
        else {

            pass = true;
        }

        return pass;
    }

    /**
     * 验证信息输入是否正确
     */
    public Boolean checkInputValidate(){

        Boolean pass = false;

        // The failing check has already shown its toast, so this branch adds nothing and pass
        // stays false.
        if(!checkInputInfoValidate()){


        }
        else if (TextUtils.isEmpty(verificationCodeEdit.getText())) {
            ToasterHelper.showShort(this, "验证码不能为空", android.R.drawable.ic_dialog_info);
        }
        else {

            pass = true;
        }

        return pass;
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_reset_passwd;
    }

    @Override
    public void doInitData() {

        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View view) {

        backButton = (ImageView) findViewById(R.id.back_btn);
        phoneNumberEdit = (EditText) findViewById(R.id.et_photo_number);
        passwordEdit = (EditText) findViewById(R.id.et_passwd);
        passwordAgainEdit = (EditText) findViewById(R.id.et_passwd_again);
        verificationCodeEdit = (EditText) findViewById(R.id.et_verification_code);
        getVerificationCodeButton = (Button) findViewById(R.id.btn_get_verification_code);
        completeButton = (Button) findViewById(R.id.btn_complete);

        // Created once; doResetPasswd shows it and handMessage dismisses it for type 24 replies.
        progressDialog = new ProgressDialog(this);
        addOnClickListener(backButton, getVerificationCodeButton, completeButton);
    }

    /**
     * 修改密码
     */
    public void doResetPasswd(){

        // The password goes as its MD5 digest; the phone and code are inserted as typed.
        String url = String.format("/customer/pass/change?phoneNumber=%1$s&code=%2$s&password=%3$s",
                phoneNumberEdit.getText().toString(),
                verificationCodeEdit.getText().toString(),
                MD5Util.getMD5String(passwordEdit.getText().toString()));

        Log.e(logTag, "doRegister");

        // The dialog is shown only when the request was actually sent.
        if(!sendRequest(0, 24, url)){

            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
                    android.R.drawable.ic_dialog_info);
        }
        else{
            progressDialog.setMessage("请稍候...");
            progressDialog.show();
        }
    }

    /**
     * 获取验证码
     */
    public void getVerificationCode(){

        String url = String.format("/sms/sendByApp?phoneNumber=%1$s&app=%2$s",
                phoneNumberEdit.getText().toString(), "cos");

        if(!sendRequest(1, 17, url)){

            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
        }
        else{

            // The countdown begins only after a successful send, so a failed one leaves the button
            // clickable.
            getVerificationCodeDelayTimer();
        }
    }

    @Override
    public void handMessage(int requestType, JSONObject jsonObject) {

        // A null reply to the change request still closes the wait dialog; a null reply to a code
        // request is dropped.
        if (jsonObject == null && requestType == 24) {
            progressDialog.dismiss();
        }

        if (jsonObject != null) {

            Log.e(logTag, jsonObject.toString());

            switch (requestType) {

                case 17:

                    try {
                        // 101 means success; only failures give feedback, taken from the info
                        // field.
                        if(jsonObject.getInt("code") != 101){
                            ToasterHelper.showShort(this, jsonObject.getString("info"),
                                    android.R.drawable.ic_dialog_info);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 24:

                    // Dismissed before parsing, so an exception below still closes it.
                    progressDialog.dismiss();

                    try {
                        // Failure text is taken from the message field here.
                        if(jsonObject.getInt("code") != 101){
                            ToasterHelper.showShort(this, jsonObject.getString("message"),
                                    android.R.drawable.ic_dialog_info);
                        }
                        else{

                            ToasterHelper.showShort(this, "修改成功",
                                    android.R.drawable.ic_dialog_info);

                            // Closing returns to the previous screen; nothing is stored locally.
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:

                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;

            case R.id.btn_get_verification_code:

                // A code request needs a valid phone and matching passwords, but not a code.
                if(checkInputInfoValidate()){
                    getVerificationCode();
                }

                break;

            case R.id.btn_complete:

                // The change also needs a non-empty code.
                if(checkInputValidate()){
                    doResetPasswd();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Runs only for touches that no child view consumed, hiding the keyboard when empty space
        // is tapped.
        ActivityHelper.hideInputKeyboard(MyResetPasswdActivity.this, phoneNumberEdit);

        return super.onTouchEvent(event);
    }
}
