/*
 * Collects feedback text and an optional contact, and sends them through the Umeng FeedbackAgent's
 * default conversation. doInitData creates the agent and conversation that sendFeedback later
 * uses, and pre-fills the contact field from the stored user info under the "plain" key. Sending
 * stores any new contact, adds the text as a user reply and syncs. The screen closes only when the
 * sync callback reports the reply as sent.
 */
package com.dorvalor.camera;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.util.List;
import java.util.Map;

/**
 * 意见反馈: sends the feedback text and the user's contact through Umeng feedback.
 */
public class UmengFeedbackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private EditText contentEdit;
    private EditText contactEdit;
    private Button sendButton;
    private FeedbackAgent feedbackAgent;
    private Conversation conversation;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_umeng_fb;
    }

    @Override
    public void doInitSubViews(View view) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        contentEdit = (EditText) findViewById(R.id.umeng_fb_reply_content);
        contactEdit = (EditText) findViewById(R.id.edit_feedback_contact);
        sendButton = (Button) findViewById(R.id.feedback_btn);
        addOnClickListener(backButton, sendButton);
    }

    @Override
    public void doInitData() {
        feedbackAgent = new FeedbackAgent(this);
        conversation = feedbackAgent.getDefaultConversation();
        // 回填联系方式
        Map<String, String> contact = feedbackAgent.getUserInfo().getContact();
        // Only the "plain" entry is read back, the same key that sendFeedback writes.
        if (contact != null && contact.get("plain") != null) {
            contactEdit.setText(contact.get("plain"));
        }
        setStatusBarColor(R.color.titlebar_bg);
    }

    /**
     * 发送反馈
     */
    private void sendFeedback() {
        String content = contentEdit.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty and nothing is sent.
        if (TextUtils.isEmpty(content)) {
            ToasterHelper.showShort(this, "反馈内容不能为空", android.R.drawable.ic_dialog_info);
            return;
        }
        String contact = contactEdit.getText().toString().trim();
        // An empty contact leaves the stored user info as it was rather than clearing it.
        if (!TextUtils.isEmpty(contact)) {
            UserInfo userInfo = feedbackAgent.getUserInfo();
            userInfo.getContact().put("plain", contact);
            feedbackAgent.setUserInfo(userInfo);
            feedbackAgent.updateUserInfo();
        }
        conversation.addUserReply(content);
        conversation.sync(new SyncListener() {
            // Developer replies that arrive with the sync are not shown on this screen.
            @Override
            public void onReceiveDevReply(List<Reply> replies) {
            }

            @Override
            public void onSendUserReply(List<Reply> replies) {
                // This is the only path that closes the screen after sending; until it runs, the
                // screen stays open with the text in place.
                ToasterHelper.showShort(UmengFeedbackActivity.this, "感谢您的反馈", android.R.drawable.ic_dialog_info);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.feedback_btn:
                // The keyboard is hidden before the content check, so it also goes away when the
                // send is refused.
                ActivityHelper.hideInputKeyboard(this, contentEdit);
                sendFeedback();
                break;
            default:
                break;
        }
    }
}
