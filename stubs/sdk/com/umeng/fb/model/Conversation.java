// Stand-in for the feedback SDK's Conversation: keeps the replies of the app's feedback conversation, posts the
// user's unsent replies to the replacement server's feedback inbox (feedback.example, reached through the JVM proxy),
// marks them SENT and hands back the team's replies stored there, on the main thread.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.FeedbackAgent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one conversation for the whole process, whose id survives restarts in preferences, and
 * syncs it in two stages. First, sync() moves unsent user replies to SENDING under the lock. Then
 * a background thread posts each one and sets it to SENT, or back to NOT_SENT on failure. The last
 * successful answer supplies the team's replies, or an id-only post does when nothing was sent;
 * each ReplyId is added once. The listener then gets the new team replies before the sent list, on
 * the main thread.
 */
public class Conversation {
	static final String INBOX_URL = "http://feedback.example/stub/feedback";

	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replies);

		void onSendUserReply(List<Reply> replies);
	}

	private static Conversation sDefault;
	private static final Handler sMain = new Handler(Looper.getMainLooper());

	private final Context context;
	private final String id;
	private final List<Reply> replies = new ArrayList<Reply>();

	private Conversation(Context context, String id) {
		this.context = context;
		this.id = id;
	}

	/** The app's one conversation; its id is kept in preferences so the server's replies stay reachable. */
	public static synchronized Conversation getDefault(Context context) {
		if (sDefault == null) {
			SharedPreferences prefs = context.getSharedPreferences(
					"feedback_stub", Context.MODE_PRIVATE);
			String id = prefs.getString("conversation_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("conversation_id", id).commit();
			}
			sDefault = new Conversation(context, id);
		}
		return sDefault;
	}

	public synchronized void addUserReply(String content) {
		replies.add(new Reply(UUID.randomUUID().toString(), content,
				Reply.STATUS.NOT_SENT));
	}

	public void sync(final SyncListener listener) {
		final List<Reply> toSend = new ArrayList<Reply>();
		synchronized (this) {
			for (Reply r : replies) {
				if (!(r instanceof DevReply) && r.status == Reply.STATUS.NOT_SENT) {
					r.status = Reply.STATUS.SENDING;
					toSend.add(r);
				}
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<DevReply> received = syncNow(toSend);
				sMain.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onReceiveDevReply(received);
							listener.onSendUserReply(toSend);
						}
					}
				});
			}
		}, "feedback-sync").start();
	}

	/** Posts each reply (or, with none, only asks); returns the team's replies not seen before. */
	private List<DevReply> syncNow(List<Reply> toSend) {
		String contact = "";
		UserInfo info = new FeedbackAgent(context).getUserInfo();
		if (info != null && info.getContact() != null) {
			contact = new JSONObject((Map<?, ?>) info.getContact()).toString();
		}
		String answer = null;
		for (Reply r : toSend) {
			try {
				answer = post("id=" + enc(id) + "&reply_id=" + enc(r.replyId)
						+ "&content=" + enc(r.content) + "&contact=" + enc(contact));
				r.status = Reply.STATUS.SENT;
			} catch (Exception e) {
				r.status = Reply.STATUS.NOT_SENT;
			}
		}
		List<DevReply> received = new ArrayList<DevReply>();
		try {
			if (answer == null) {
				answer = post("id=" + enc(id));
			}
			JSONArray list = new JSONObject(answer).getJSONArray("Replies");
			synchronized (this) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					if ("dev_reply".equals(o.optString("Type")) && !known(o.optString("ReplyId"))) {
						DevReply d = new DevReply(o.optString("ReplyId"), o.optString("Content"));
						replies.add(d);
						received.add(d);
					}
				}
			}
		} catch (Exception e) {
			// no answer: nothing received
		}
		return received;
	}

	private boolean known(String replyId) {
		for (Reply r : replies) {
			if (r.replyId.equals(replyId)) {
				return true;
			}
		}
		return false;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String post(String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(INBOX_URL)
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		try {
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				throw new IllegalStateException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			String text = body.toString("UTF-8");
			if (!new JSONObject(text).optBoolean("Success")) {
				throw new IllegalStateException(text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}
}
