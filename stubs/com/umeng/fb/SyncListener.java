// Stand-in for the Umeng feedback SDK (not served): callback of Conversation.sync.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

	/** Replies from the developer that arrived with this sync. */
	void onReceiveDevReply(List<Reply> replies);

	/** The user's replies that this sync sent. */
	void onSendUserReply(List<Reply> replies);
}
