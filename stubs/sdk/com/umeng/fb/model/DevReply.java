// Stand-in for the feedback SDK's DevReply: an answer from the app's team, as stored by the replacement server.
package com.umeng.fb.model;

public class DevReply extends Reply {
	DevReply(String replyId, String content) {
		super(replyId, content, STATUS.SENT);
	}
}
