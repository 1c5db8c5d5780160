/*
 * Drives TopicActivity for the question id passed in KEY_ACTION_ID. The chats list, unwrapped from
 * its HeaderViewListAdapter, holds the question and its replies as ChatMsgEntity rows with left or
 * right layouts. Sending a reply is expected to refuse text that is too short and to start
 * LoginActivity for a result when signed out. It then appends the reply, empties the box and
 * publishes notify messages over MQTT. watchMessages connects a separate client before the reply
 * so those notices land in mMessages, count totals them, and stopWatching disconnects the client
 * after each test.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.garbevan.common.ChatMsgEntity;
import cn.garbevan.common.MQTTRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class TopicActivityTest extends AppTestBase {
	/**
	 * Stays null unless the test called watchMessages, which is why stopWatching checks it.
	 */
	private MqttClient mWatcher;
	/** Private messages seen on nexts/messages/private/+, by receiver id. */
	private final Map<Integer, List<JSONObject>> mMessages = new TreeMap<>();

	@After
	public void stopWatching() throws Exception {
		if (mWatcher != null) {
			mWatcher.disconnect();
			mWatcher.close();
		}
	}

	@Test
	public void showsQuestionAndRepliesInTimeOrder() {
		Activity a = open(9);
		ListAdapter list = chats(a);
		waitFor("topic 9", () -> list.getCount() == 4);
		assertEquals("网购商品质量问题，商家拒绝退货", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("2025-03-05 11:00:00", ((TextView) a.findViewById(R.id.updatetime)).getText().toString());
		String[] starts = { "买的电热水壶", "七天无理由", "平台客服", "保留漏电" };
		int[] layouts = { R.layout.topic_left_item, R.layout.topic_right_item, R.layout.topic_left_item,
				R.layout.topic_right_item };
		for (int i = 0; i < 4; i++) {
			ChatMsgEntity row = (ChatMsgEntity) list.getItem(i);
			assertTrue(row.getContent(), row.getContent().startsWith(starts[i]));
			assertEquals(layouts[i], row.getLayout());
		}
		assertEquals("王律师", ((ChatMsgEntity) list.getItem(1)).getName());
	}

	@Test
	public void missingTopicSaysNotFound() {
		Activity a = open(999);
		ListAdapter list = chats(a);
		// An unknown id still gives one row, the topic_not_exist text, with not_exist as the
		// title.
		waitFor("the not-found answer", () -> list.getCount() == 1);
		assertEquals(a.getString(R.string.not_exist), ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(a.getString(R.string.topic_not_exist), ((ChatMsgEntity) list.getItem(0)).getContent());
	}

	@Test
	public void tooShortReplyIsRefused() {
		app().login(6, 1, "小红");
		Activity a = open(9);
		ListAdapter list = chats(a);
		waitFor("topic 9", () -> list.getCount() == 4);
		((EditText) a.findViewById(R.id.message_text)).setText(" 好 ");
		a.findViewById(R.id.reply).performClick();
		settle(500);
		assertEquals(a.getString(R.string.content_too_short), ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getCount());
	}

	@Test
	public void signedOutAskerSignsInThenReplyIsSentAndLawyersAreNotified() throws Exception {
		// The watcher subscribes before the reply is sent, so no notice can be missed.
		watchMessages();
		Activity a = open(21);
		ListAdapter list = chats(a);
		waitFor("topic 21", () -> list.getCount() == 3);
		((EditText) a.findViewById(R.id.message_text)).setText("公司说我是主动辞职，怎么办？");
		a.findViewById(R.id.reply).performClick();

		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);
		// The login happens before the result is delivered, and the reply is then expected to go
		// out without a second tap.
		app().login(6, 1, "小红");
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, login.intent);

		waitFor("the new reply in the list", () -> list.getCount() == 4);
		ChatMsgEntity mine = (ChatMsgEntity) list.getItem(3);
		assertEquals("公司说我是主动辞职，怎么办？", mine.getContent());
		assertEquals(a.getString(R.string.me), mine.getName());
		assertEquals("", ((EditText) a.findViewById(R.id.message_text)).getText().toString());

		waitFor("notices to both lawyers", () -> count() == 2);
		// The extra wait lets a stray notice to a third receiver arrive before the exact key
		// check.
		settle(500);
		assertEquals("[2, 3]", mMessages.keySet().toString());
		for (int lawyer : new int[] { 2, 3 }) {
			JSONObject m = mMessages.get(lawyer).get(0);
			assertEquals(1, m.getInt("msgtype"));
			assertEquals(6, m.getInt("from_userid"));
			assertEquals(21, m.getInt("ref_actionid"));
			assertEquals("nexts/messages/private/" + lawyer, m.getString("to_topic"));
			assertEquals("公司说我是主动辞职，怎么办？", m.getString("content"));
		}

		// A fresh TopicActivity loads the topic from the server, so a fourth row proves the reply
		// was stored there.
		ListAdapter again = chats(open(21));
		waitFor("topic 21 from the server", () -> again.getCount() == 4);
		assertEquals("公司说我是主动辞职，怎么办？", ((ChatMsgEntity) again.getItem(3)).getContent());
	}

	@Test
	public void lawyerReplyNotifiesTheAsker() throws Exception {
		watchMessages();
		app().login(2, 2, "张律师");
		Activity a = open(9);
		ListAdapter list = chats(a);
		waitFor("topic 9", () -> list.getCount() == 4);
		((EditText) a.findViewById(R.id.message_text)).setText("质量问题不受七天期限限制。");
		a.findViewById(R.id.reply).performClick();
		// A signed-in user is not sent to LoginActivity.
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		waitFor("the new reply in the list", () -> list.getCount() == 5);
		assertEquals(R.layout.topic_right_item, ((ChatMsgEntity) list.getItem(4)).getLayout());
		waitFor("the notice to the asker", () -> count() == 1);
		settle(500);
		assertEquals("[6]", mMessages.keySet().toString());
		JSONObject m = mMessages.get(6).get(0);
		assertEquals(1, m.getInt("msgtype"));
		assertEquals(2, m.getInt("from_userid"));
		assertEquals(2, m.getInt("from_usertype"));
		assertEquals(6, m.getInt("to_userid"));
		assertEquals("小红", m.getString("to_nickname"));
		assertEquals(9, m.getInt("ref_actionid"));
		// The title is question_replied formatted with the replier's nickname and the question id.
		assertEquals(String.format(a.getString(R.string.question_replied), "张律师", 9), m.getString("title"));
	}

	private static Activity open(int actionId) {
		Intent intent = new Intent(app(), TopicActivity.class);
		intent.putExtra(TopicActivity.KEY_ACTION_ID, actionId);
		return Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
	}

	private static ListAdapter chats(Activity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
	}

	private void watchMessages() throws Exception {
		// The client id is fixed, so two watchers running at the same time on one broker would
		// push each other off.
		mWatcher = new MqttClient(MQTTRequestHelper.BROKER, "t-topic-watch", new MemoryPersistence());
		mWatcher.connect();
		// QoS 2 delivers each message exactly once, and + matches one topic level, the receiver
		// id.
		mWatcher.subscribe("nexts/messages/private/+", 2, (topic, msg) -> {
			JSONObject m = new JSONObject(msg.toString());
			if (m.optInt("msgtype") != TheApplication.MESSAGE_TYPE.NOTIFY.ordinal())
				return;
			// The receiver is the last topic segment, so nexts/messages/private/6 gives 6.
			int to = Integer.parseInt(topic.substring(topic.lastIndexOf('/') + 1));
			// Paho calls this callback on its own thread, so the map is locked here and in count.
			synchronized (mMessages) {
				mMessages.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
			}
		});
	}

	private int count() {
		synchronized (mMessages) {
			return mMessages.values().stream().mapToInt(List::size).sum();
		}
	}
}
