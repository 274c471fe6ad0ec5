// Stand-in for the Umeng feedback SDK (not served): the user's feedback messages, kept in memory.
// sync() marks the unsent ones as sent and reports them; no developer reply ever arrives.
package com.umeng.fb.model;

import android.util.Log;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

	private final List<Reply> replies = new ArrayList<Reply>();

	public synchronized void addUserReply(String content) {
		replies.add(new Reply(content));
	}

	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>();
		synchronized (this) {
			for (Reply reply : replies) {
				if (!reply.sent) {
					reply.sent = true;
					sent.add(reply);
					Log.d("Conversation", "feedback: " + reply.content);
				}
			}
		}
		if (listener != null) {
			listener.onReceiveDevReply(new ArrayList<Reply>());
			listener.onSendUserReply(sent);
		}
	}
}
