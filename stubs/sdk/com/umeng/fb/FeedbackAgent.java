// Stand-in for the feedback SDK's FeedbackAgent: the app's one feedback conversation and the user's contact details.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
	private static UserInfo sUserInfo;
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public Conversation getDefaultConversation() {
		return Conversation.getDefault(context);
	}

	public UserInfo getUserInfo() {
		return sUserInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		sUserInfo = userInfo;
	}
}
