/*
 * Runs the messaging flow against a live MQTT broker at MQTTRequestHelper.BROKER. Messages are
 * queued for the user in one of two ways: the broker keeps them through a persistent session left
 * by appWasSignedInBefore, or they are written straight into MessageDBHelper. Signing in lets the
 * app's background connection deliver them, raise notifications and update the counts on the me
 * tab and in MessagesActivity. Tests play the server or another device with their own Paho
 * clients: publish sends one QoS 2 message, and listen records every payload heard on the given
 * topics into mHeard. Notifications are followed through their content intents, and list rows
 * through the activities they start.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.nextsecond.db.MessageDBHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Messages: received in the background while signed in, listed, read, answered; push
 * notices from the server.
 */
public class MessagesTest extends AppTestBase {
	/**
	 * The peer client created by listen, kept so closePeer can disconnect it after each test; it
	 * stays null in tests that never listen.
	 */
	private MqttClient mPeer;
	/**
	 * Written from the Paho callback thread and read by the test thread, hence a copy-on-write
	 * list.
	 */
	private final List<String> mHeard = new CopyOnWriteArrayList<String>();

	@After
	public void closePeer() throws Exception {
		if (mPeer != null) {
			mPeer.disconnect();
			mPeer.close();
		}
	}

	@Test
	public void messagesArriveInTheBackgroundAndOpenFromTheLists() throws Exception {
		// Leaves a stored subscription at the broker, so the message sent next is held for user 5
		// until the app connects after login.
		appWasSignedInBefore(5);
		app().sendMessage(5, message(0, 8, "关于交通事故", "请把事故认定书发给我看看。"));
		app().login(5, 1, "小明");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The held message arrives only after login and appears as a single notification.
		waitFor("the message sent while away", () -> shadowOf(nm).size() == 1);
		// The notification's content intent is what a tap from the status bar would open; its
		// message id is kept to compare with the inbox row later.
		Intent fromBar = opens(shadowOf(nm).getAllNotifications().get(0));
		assertEquals(MessageActivity.class.getName(), fromBar.getComponent().getClassName());
		int messageId = fromBar.getIntExtra(MessageActivity.EXTRA_MESSAGE_ID, -1);

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_myinfo).performClick();
		settle(200);
		TextView summary = (TextView) main.findViewById(R.id.message_count);
		// One unread out of one in total: the message that arrived in the background.
		assertEquals("未读 1 条，共 1 条", summary.getText().toString());
		Activity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		TextView inboxSwitch = (TextView) messages.findViewById(R.id.inbox_switch);
		TextView noticeSwitch = (TextView) messages.findViewById(R.id.notification_switch);
		assertEquals("收件箱（1）", inboxSwitch.getText().toString());
		assertEquals("通知（0）", noticeSwitch.getText().toString());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.inbox).getVisibility());
		assertEquals(View.GONE, messages.findViewById(R.id.notifications).getVisibility());

		// lawyer 2 answers question 8: the server's push notice reaches the open screens
		JSONObject reply = new JSONObject().put("userid", 2).put("title", "回复：交通事故").put("content", "对方全责应全额赔偿。")
				.put("parentid", 8);
		// Publishing on the lawyer's post topic makes the server push a notice to the asker of
		// question 8, and both counts then rise to two.
		publish("nexts/actions/private/2/post", reply);
		waitFor("the notice in the list", () -> "通知（1）".equals(noticeSwitch.getText().toString()));
		waitFor("the notice in the summary", () -> "未读 2 条，共 2 条".equals(summary.getText().toString()));
		Intent pushFromBar = opens(shadowOf(nm).getAllNotifications().get(1));
		assertEquals(PushActivity.class.getName(), pushFromBar.getComponent().getClassName());

		// the rows open their screens, with the ids as each screen reads them
		noticeSwitch.performClick();
		settle(200);
		ListView notices = (ListView) messages.findViewById(R.id.notifications);
		shadowOf(notices).performItemClick(0);
		Intent toPush = shadowOf(messages).getNextStartedActivity();
		// The defaults differ, -1 and -2, so the check fails if either intent lacks the id.
		assertEquals(pushFromBar.getLongExtra(PushActivity.EXTRA_MESSAGE_ID, -1), toPush.getLongExtra(PushActivity.EXTRA_MESSAGE_ID, -2));
		Activity push = Robolectric.buildActivity(PushActivity.class, toPush).setup().get();
		assertEquals("您的问题已有律师解答", ((TextView) push.findViewById(R.id.title)).getText().toString());
		push.findViewById(R.id.show_topic).performClick();
		assertEquals(8, shadowOf(push).getNextStartedActivity().getIntExtra("ACTION_ID", -1));
		// Opening the notice marks it read, so unread drops to one while the total stays at two.
		waitFor("the notice read", () -> "未读 1 条，共 2 条".equals(summary.getText().toString()));

		// the inbox lists everything addressed to the user, newest first: the notice, then the message
		inboxSwitch.performClick();
		settle(200);
		// Row 1 is the older message, because the newer notice sits at row 0.
		shadowOf((ListView) messages.findViewById(R.id.inbox)).performItemClick(1);
		Intent toMessage = shadowOf(messages).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), toMessage.getComponent().getClassName());
		assertEquals(messageId, toMessage.getIntExtra(MessageActivity.EXTRA_MESSAGE_ID, -1));
		Activity fromNotification = Robolectric.buildActivity(MessageActivity.class, fromBar).setup().get();
		assertTrue(fromNotification.findViewById(R.id.third_button).isShown());
	}

	@Test
	public void readAndReplyToTheSenderAndTheTopic() throws Exception {
		app().login(5, 1, "小明");
		// Written straight into the store, skipping the broker; the inbox lists it when it loads.
		new MessageDBHelper(app()).returnPKAfterInsert(message(0, 8, "关于交通事故", "请把事故认定书发给我看看。"));
		// Hears the sender's message topic to catch the reply, and a private posts topic where the
		// answer to the topic query below arrives.
		listen("nexts/messages/private/2", "nexts/posts/private/messagestest");
		Activity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		shadowOf((ListView) inbox.findViewById(R.id.inbox)).performItemClick(0);
		Activity read = Robolectric.buildActivity(MessageActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
		assertEquals("请把事故认定书发给我看看。", ((TextView) read.findViewById(R.id.content)).getText().toString());
		assertEquals("张律师", ((TextView) read.findViewById(R.id.from_nickname)).getText().toString());
		// Opening the message marks it flag=1 in the store, so exactly one row matches.
		assertEquals(1, new MessageDBHelper(app()).getMessageCount("flag=1"));

		EditText answer = (EditText) read.findViewById(R.id.reply_message);
		// Text this short is refused with a toast, and nothing is sent.
		answer.setText(" 好 ");
		assertTrue(read.findViewById(R.id.third_button).isShown());
		read.findViewById(R.id.third_button).performClick();
		assertEquals(app().getString(R.string.content_too_short), ShadowToast.getTextOfLatestToast());

		answer.setText("好的，今晚发给您。");
		((CheckBox) read.findViewById(R.id.post_to_topic)).setChecked(true);
		read.findViewById(R.id.third_button).performClick();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		waitFor("the reply at the sender", () -> !mHeard.isEmpty());
		JSONObject got = new JSONObject(mHeard.get(0));
		assertEquals(5, got.getInt("from_userid"));
		assertEquals(2, got.getInt("to_userid"));
		// The reply's title is the original title with an RE: prefix.
		assertEquals("RE:关于交通事故", got.getString("title"));
		assertEquals("好的，今晚发给您。", got.getString("content"));

		Activity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		assertEquals("发件箱（1）", ((TextView) messages.findViewById(R.id.outbox_switch)).getText().toString());

		// the reply was also posted to topic 8
		mHeard.clear();
		// Asks the server for the newest post under question 8; the answer is a JSON array heard
		// on the listened posts topic.
		publish("nexts/actions/private/messagestest/query", new JSONObject().put("limit", "1").put("orderby", "action.actionid desc")
				.put("where", "action.parentid=8"));
		waitFor("the topic", () -> !mHeard.isEmpty());
		JSONObject posted = new JSONArray(mHeard.get(0)).getJSONObject(0);
		// 30 is the id the server gave the post made from the reply.
		assertEquals(30, posted.getInt("actionid"));
		assertEquals("好的，今晚发给您。", posted.getString("content"));

		read.findViewById(R.id.show_topic).performClick();
		Intent toTopic = shadowOf(read).getNextStartedActivity();
		assertEquals(TopicActivity.class.getName(), toTopic.getComponent().getClassName());
		assertEquals(8, toTopic.getIntExtra("ACTION_ID", -1));
	}

	@Test
	public void anOlderMessagesScreenClosingLeavesTheNewerOneWorking() throws Exception {
		app().login(5, 1, "小明");
		ActivityController<MessagesActivity> older = Robolectric.buildActivity(MessagesActivity.class).setup();
		Activity newer = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		// The older screen is fully destroyed before new data arrives; refreshMessageStatus must
		// still update the newer screen's inbox count.
		older.pause().stop().destroy();
		new MessageDBHelper(app()).returnPKAfterInsert(message(0, 8, "关于交通事故", "请把事故认定书发给我看看。"));
		app().refreshMessageStatus();
		settle(200);
		assertEquals("收件箱（1）", ((TextView) newer.findViewById(R.id.inbox_switch)).getText().toString());
	}

	@Test
	public void aMessageNoLongerStoredOpensEmpty() {
		app().login(5, 1, "小明");
		Activity read = Robolectric.buildActivity(MessageActivity.class,
				new Intent(app(), MessageActivity.class).putExtra(MessageActivity.EXTRA_MESSAGE_ID, 99)).setup().get();
		// Id 99 is not stored, so the screen opens with empty content instead of failing.
		assertEquals("", ((TextView) read.findViewById(R.id.content)).getText().toString());
		Activity push = Robolectric.buildActivity(PushActivity.class,
				new Intent(app(), PushActivity.class).putExtra(PushActivity.EXTRA_MESSAGE_ID, 99L)).setup().get();
		assertEquals(View.GONE, push.findViewById(R.id.show_topic).getVisibility());
	}

	@Test
	public void noticeWithoutQuestionHasNoTopicButton() throws Exception {
		app().login(5, 1, "小明");
		JSONObject notice = message(2, 0, "系统维护通知", "今晚十点系统维护。");
		// Without ref_actionid the notice points at no question, so the topic button stays hidden.
		notice.remove("ref_actionid");
		long id = new MessageDBHelper(app()).returnPKAfterInsert(notice);
		Activity push = Robolectric.buildActivity(PushActivity.class,
				new Intent(app(), PushActivity.class).putExtra(PushActivity.EXTRA_MESSAGE_ID, id)).setup().get();
		assertEquals("今晚十点系统维护。", ((TextView) push.findViewById(R.id.content)).getText().toString());
		assertEquals(View.GONE, push.findViewById(R.id.show_topic).getVisibility());
		// Opening a notice marks it read, just as opening a message does.
		assertEquals(1, new MessageDBHelper(app()).getMessageCount("flag=1"));
	}

	/** A message from lawyer 2 to user 5. */
	private static JSONObject message(int type, int actionId, String title, String content) throws Exception {
		// In these tests msgtype 0 is a direct message and 2 a notice; ref_actionid links the
		// message to a question.
		return new JSONObject().put("msgtype", type).put("from_userid", 2).put("from_usertype", 2).put("from_nickname", "张律师")
				.put("from_topic", "nexts/messages/private/2").put("to_userid", 5).put("to_usertype", 1)
				.put("to_nickname", "小明").put("to_topic", "nexts/messages/private/5").put("sendtime", "2025-04-01 10:00:00")
				.put("title", title).put("content", content).put("ref_actionid", actionId);
	}

	/**
	 * The app ran signed in as the user on this device before, then went away: its persistent session
	 * (any earlier one dropped) keeps the user's messages until it connects again.
	 */
	private static void appWasSignedInBefore(int userid) throws Exception {
		// The client id joins 10_, the user id and the device's IMSI; the broker keys sessions by
		// client id, so the app later connecting with the same id resumes this session.
		MqttClient c = new MqttClient(MQTTRequestHelper.BROKER, "10_" + userid + "_" + TheApplication.getIMSI(app()),
				new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		// A clean connect first drops any session left over from an earlier run.
		o.setCleanSession(true);
		c.connect(o);
		c.disconnect();
		// Then a persistent session subscribes at QoS 2, so messages to the user's topic are
		// stored while no client is connected.
		o.setCleanSession(false);
		c.connect(o);
		c.subscribe("nexts/messages/private/" + userid, 2);
		c.disconnect();
		c.close();
	}

	/** Another device on the broker, hearing the given topics. */
	private void listen(String... topics) throws Exception {
		// Default connect options give the peer a clean session each time it connects.
		mPeer = new MqttClient(MQTTRequestHelper.BROKER, "messages-test-peer", new MemoryPersistence());
		mPeer.setCallback(new MqttCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage message) {
				mHeard.add(message.toString());
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			@Override
			public void connectionLost(Throwable cause) {
			}
		});
		mPeer.connect();
		for (String t : topics)
			mPeer.subscribe(t, 2);
	}

	private static void publish(String topic, JSONObject payload) throws Exception {
		// Each call connects, sends once at QoS 2 and disconnects; the synchronous Paho client
		// blocks until the delivery completes.
		MqttClient c = new MqttClient(MQTTRequestHelper.BROKER, "messages-test-publisher", new MemoryPersistence());
		c.connect();
		MqttMessage m = new MqttMessage(payload.toString().getBytes("UTF-8"));
		m.setQos(2);
		c.publish(topic, m);
		c.disconnect();
		c.close();
	}

	private static Intent opens(Notification n) {
		// Robolectric's shadow of a PendingIntent exposes the intent it was created with.
		return shadowOf(n.contentIntent).getSavedIntent();
	}
}
