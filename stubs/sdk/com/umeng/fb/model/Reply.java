// Stand-in for the feedback SDK's Reply: one message of a feedback conversation and its send state.
package com.umeng.fb.model;

public class Reply {
	public enum STATUS {
		NOT_SENT, SENDING, SENT
	}

	final String replyId;
	final String content;
	volatile STATUS status;

	Reply(String replyId, String content, STATUS status) {
		this.replyId = replyId;
		this.content = content;
		this.status = status;
	}

	public STATUS getStatus() {
		return status;
	}
}
