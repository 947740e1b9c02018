/*
 * Sends free-text feedback, with optional contact text, through the Umeng FeedbackAgent.
 * toFeedBack checks the network and the content, then stores the contact in the agent's user info.
 * It then adds the text as a user reply to the default conversation and syncs it, and the listener
 * reports the outcome by toast.
 */
package com.cyderix.shou.module;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.R;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackPage extends TcActivity {
	@ViewInject(id = R.id.feed_back_content)
	public EditText mFeedBackContent;

	@ViewInject(id = R.id.feed_back_contact)
	public EditText mFeedBackContact;

	/**
	 * Created lazily on the first submit and reused afterwards.
	 */
	private FeedbackAgent agent;
	private Conversation defaultConversation;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_feed_back_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("意见反馈");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) (getResources()
				.getDimension(R.dimen.text_size_level5))));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

	}

	public void toFeedBack(View v) {

		if (!TcApplication.isNetworkAvailable(this)) {
			this.removeDialog(TcConstant.DIALOGCENTER);
			showToastInThread("您的设备未能连接网络,请稍候重试...");
			return;
		}

		final String feedBackContent = mFeedBackContent.getText().toString();
		String feedBackContact = mFeedBackContact.getText().toString();

		// Empty feedback stops here with a toast. An empty contact is still allowed and is sent as
		// an empty string.
		if (TextUtils.isEmpty(feedBackContent)) {
			showToastInThread("请输入反馈内容");
			return;

		}

		if (TextUtils.isEmpty(feedBackContact)) {
			feedBackContact = "";
		}

		if (agent == null) {
			agent = new FeedbackAgent(this);
		}
		defaultConversation = agent.getDefaultConversation();

		// The contact is stored under the key plain in the agent's user info, and the user info or
		// map is created when absent. Any exception here is swallowed, so the feedback itself is
		// still sent.
		try {
			UserInfo userInfo = agent.getUserInfo();
			if (userInfo == null) {
				userInfo = new UserInfo();
			}
			Map<String, String> contact = userInfo.getContact();
			if (contact == null) {
				contact = new HashMap<String, String>();
			}
			contact.put("plain", feedBackContact);
			userInfo.setContact(contact);
			agent.setUserInfo(userInfo);
		} catch (Exception e) {

		}

		this.removeDialog(TcConstant.DIALOGCENTER);

		defaultConversation.addUserReply(feedBackContent);
		defaultConversation.sync(listener);

	}

	private final Conversation.SyncListener listener = new Conversation.SyncListener() {

		@Override
		public void onSendUserReply(final List<Reply> replies) {

			// Counts as sent only when the first returned reply has status SENT; a null or empty
			// list reports failure.
			if ((replies != null && !replies.isEmpty())
					&& replies.get(0).getStatus() == Reply.STATUS.SENT) {

				showToastInThread("感谢您的宝贵意见和建议");

			} else {
				showToastInThread("提交失败,请稍候再试");
			}

		}

		@Override
		public void onReceiveDevReply(List<DevReply> devReplies) {
			showToastInThread("正在提交您的反馈信息...");
		}
	};

}
