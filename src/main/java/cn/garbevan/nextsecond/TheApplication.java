/*
 * Holds the process-wide state that screens reach through getInstance or mApp. This covers the
 * signed-in user (kept in PreferenceDBHelper so it survives restarts), the shared BMapManager and
 * the latest version info. At start and at login, a background thread opens a persistent MQTT
 * subscription on the user's private message topic. Each arriving message is stored, announced by
 * a notification and reported to any registered screen handlers. post waits on a reply topic for
 * the server's answer, while sendMessage publishes and disconnects. The version check runs once
 * per start, and hasNewVersion reads its result later.
 */
package cn.garbevan.nextsecond;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.UpdateManager;
import cn.garbevan.common.Util;
import cn.garbevan.common.WebUtil;
import cn.garbevan.nextsecond.db.MessageDBHelper;
import cn.garbevan.nextsecond.db.PreferenceDBHelper;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: signed-in user, background private messages, posting, version check.
 */
public class TheApplication extends Application {
	private static final String TAG = "nexts.app";
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/** Stored by ordinal in the messages table. */
	public enum MESSAGE_TYPE {
		MESSAGE, NOTIFY, PUSH_NOTIFY
	}

	/**
	 * Set in onCreate. Static helpers such as getMapKey depend on it and cannot work before the
	 * application is created.
	 */
	private static TheApplication mInstance = null;
	public BMapManager mBMapManager = null;

	/**
	 * -1 means nobody is signed in; hasLogin treats any id above 0 as a user.
	 */
	private int mUserId = -1;
	private int mUserType = 0;
	private String mNickName = null;
	private Handler mMessagesHandler = null;
	private Handler mMyInfoHandler = null;
	private MqttClient mMessageClient = null;
	private JSONObject mLatestVersion = null;

	public static TheApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// getExternalFilesDir gives null when external storage is unavailable, and files then go
		// under internal storage. The photo and update directories are made under whichever one
		// was chosen.
		File dir = getExternalFilesDir(null);
		Util.mPath = (dir != null ? dir : getFilesDir()).getAbsolutePath();
		new File(Util.mPath, "photo").mkdirs();
		new File(Util.mPath, "update").mkdirs();

		PreferenceDBHelper pref = new PreferenceDBHelper(this);
		String uid = pref.get("userid");
		// usertype and nickname are read only when a user id was stored, since login stores all
		// three together.
		if (uid != null) {
			mUserId = Integer.parseInt(uid);
			mUserType = Integer.parseInt(pref.get("usertype"));
			mNickName = pref.get("nickname");
		}
		// The subscription and the version check both need the network and both block on
		// connections, so they run on their own thread.
		if (UpdateManager.isNetworkAvailable(this)) {
			new Thread() {
				@Override
				public void run() {
					if (hasLogin())
						subscribeMessages();
					checkVersion();
				}
			}.start();
		}
	}

	public static boolean isInDevelopmentMode() {
		return Boolean.getBoolean("nexts.development");
	}

	/**
	 * The subscriber id, or the Android id where the phone's is not to be had.
	 */
	public static String getIMSI(Context ctx) {
		String id = null;
		try {
			// Reading the subscriber id needs phone-state permission. Without it, the
			// SecurityException is logged and the Android id is used instead.
			id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			Log.d(TAG, "no subscriber id:" + e);
		}
		if (id == null)
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Returns "0" when neither id is available, so client ids built from this are never null.
		return id == null ? "0" : id;
	}

	public static String getMapKey() {
		return mInstance.getString(R.string.map_key);
	}

	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			Log.e(TAG, "map network error:" + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.e(TAG, "map key refused:" + iError);
		}
	}

	public boolean isConnected() {
		return UpdateManager.isNetworkAvailable(this);
	}

	public boolean hasLogin() {
		return mUserId > 0;
	}

	public int getUserId() {
		return mUserId;
	}

	public int getUserType() {
		return mUserType;
	}

	public boolean isAdmin() {
		return mUserType == 3;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String name) {
		mNickName = name;
		new PreferenceDBHelper(this).put("nickname", name);
	}

	/**
	 * Keeps the signed-in user across restarts and starts receiving the user's messages.
	 */
	public void login(int userid, int usertype, String nickname) {
		mUserId = userid;
		mUserType = usertype;
		PreferenceDBHelper pref = new PreferenceDBHelper(this);
		pref.put("userid", String.valueOf(userid));
		pref.put("usertype", String.valueOf(usertype));
		setNickName(nickname);
		// Subscribing connects to the broker, so it runs on its own thread rather than the
		// caller's.
		new Thread() {
			@Override
			public void run() {
				subscribeMessages();
			}
		}.start();
	}

	/**
	 * Posts a question (parentActionId <= 0) or a reply, with an optional photo file and location;
	 * waits for the server's answer.
	 */
	public boolean post(String title, String content, int parentActionId, String photo, BDLocation location) {
		// The one-element array lets the callback, which runs on the MQTT client's thread, hand
		// the reply back; the latch lets this thread wait for it.
		final JSONObject[] answer = new JSONObject[1];
		final CountDownLatch done = new CountDownLatch(1);
		MQTTRequestHelper helper = new MQTTRequestHelper(this, 8, "nexts/actions/private/" + mUserId + "/post",
				"nexts/post/private/" + mUserId, new MqttCallback() {
					@Override
					public void messageArrived(String topic, MqttMessage message) throws Exception {
						answer[0] = new JSONObject(message.toString());
						done.countDown();
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {
					}

					@Override
					public void connectionLost(Throwable cause) {
						// A lost connection also releases the wait. answer stays empty, so post
						// returns false at once rather than after the timeout.
						done.countDown();
					}
				});
		try {
			JSONObject req = new JSONObject();
			req.put("userid", mUserId);
			req.put("title", title);
			req.put("content", content);
			req.put("parentid", parentActionId);
			if (photo != null)
				req.put("photo", Base64.encodeToString(readFile(photo), Base64.NO_WRAP));
			if (location != null) {
				req.put("cnlat", location.getLatitude());
				req.put("cnlng", location.getLongitude());
			}
			// When the request cannot be sent, there is no wait. Otherwise the wait ends on a
			// reply, a lost connection or 30 seconds.
			if (helper.execute(req))
				done.await(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.e(TAG, "post failed", e);
		} finally {
			helper.close();
		}
		// Success means a reply with rc 0. A missing reply, or a reply without rc (read as -1),
		// counts as failure.
		return answer[0] != null && answer[0].optInt("rc", -1) == 0;
	}

	private static byte[] readFile(String path) throws java.io.IOException {
		File f = new File(path);
		// The buffer is sized from the file length, and the loop keeps reading because one read
		// may return fewer bytes than asked.
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		int n = 0;
		while (n < data.length)
			n += in.read(data, n, data.length - n);
		in.close();
		return data;
	}

	/**
	 * Publishes a private message to the receiver's topic; the broker keeps it until the receiver
	 * connects.
	 */
	public boolean sendMessage(int toUserId, JSONObject msg) {
		try {
			// A fresh short-lived client is made for each message, with an id derived from the
			// device. QoS 2 asks the broker to deliver exactly once.
			MqttClient client = new MqttClient(MQTTRequestHelper.BROKER, "11_" + getIMSI(this), null);
			client.connect();
			MqttMessage m = new MqttMessage(msg.toString().getBytes("UTF-8"));
			m.setQos(2);
			client.publish("nexts/messages/private/" + toUserId, m);
			client.disconnect();
			client.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "send message failed", e);
			return false;
		}
	}

	public MqttClient subscribe(String clientId, String topic, MqttCallback callback, int timeout, boolean clean) {
		return MQTTRequestHelper.subscribe(MQTTRequestHelper.BROKER, clientId, topic, callback, timeout, clean);
	}

	/**
	 * A persistent session of this user on this device on the user's message topic, so that
	 * messages sent while the app was away arrive when it connects.
	 */
	private synchronized void subscribeMessages() {
		// The id names both the user and the device, so signing in as another user changes it and
		// forces a new subscription.
		String clientId = "10_" + mUserId + "_" + getIMSI(this);
		// synchronized because the onCreate thread and the login thread may both call this. An
		// already connected client with the same id is kept as it is.
		if (mMessageClient != null && mMessageClient.isConnected()) {
			if (mMessageClient.getClientId().equals(clientId))
				return;
			try {
				mMessageClient.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "message client:" + e);
			}
		}
		mMessageClient = subscribe(clientId, "nexts/messages/private/" + mUserId, new MqttCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				receiveMessage(message.toString());
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			@Override
			public void connectionLost(Throwable cause) {
				Log.e(TAG, "message connection lost:" + cause);
			}
		}, 60, false);
	}

	private void receiveMessage(String data) {
		try {
			JSONObject msg = new JSONObject(data);
			// The message is stored first so its row id can key both the notification and the
			// screen that opens it.
			long id = new MessageDBHelper(this).returnPKAfterInsert(msg);
			Intent intent = new Intent();
			// A missing msgtype reads as 0, the MESSAGE ordinal, and opens the message screen.
			// PushActivity takes the id as a long, MessageActivity as an int.
			if (msg.optInt("msgtype") == MESSAGE_TYPE.PUSH_NOTIFY.ordinal()) {
				intent.setClass(this, PushActivity.class);
				intent.putExtra(PushActivity.EXTRA_MESSAGE_ID, id);
			} else {
				intent.setClass(this, MessageActivity.class);
				intent.putExtra(MessageActivity.EXTRA_MESSAGE_ID, (int) id);
				intent.putExtra(MyActivity.INTENT_EXTRA_TITLE, getString(R.string.title_activity_message));
			}
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The row id serves as both the notification id and the request code. Each message
			// therefore gets its own notification and its own PendingIntent extras instead of
			// replacing the previous one.
			@SuppressWarnings("deprecation")
			Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.new_message)).setContentText(msg.optString("title"))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(this, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify((int) id, n);
			refreshMessageStatus();
		} catch (JSONException e) {
			Log.e(TAG, "bad message:" + data);
		}
	}

	public void registerMessagesHandler(Handler h) {
		mMessagesHandler = h;
	}

	/**
	 * Clears the messages handler only while it is the given one, not one a newer screen
	 * registered.
	 */
	public void unregisterMessagesHandler(Handler h) {
		if (mMessagesHandler == h)
			mMessagesHandler = null;
	}

	public void registerMyInfoHandler(Handler h) {
		mMyInfoHandler = h;
	}

	/**
	 * Tells the open message screens that the stored messages changed.
	 */
	public void refreshMessageStatus() {
		Util.notifyHandler(mMessagesHandler, 10, 0);
		Util.notifyHandler(mMyInfoHandler, 15, 0);
	}

	private void checkVersion() {
		UpdateManager.getCurrentVersion(this);
		// getCurrentVersion must run first, because the query sends currentVersionCode.
		String answer = WebUtil.httpGet(UpdateManager.UPDATES + "/version?version_code=" + UpdateManager.currentVersionCode + "&delta="
				+ UpdateManager.canUseDeltaUpdate(this));
		try {
			// A reply that is not JSON leaves the earlier value, which is null on a fresh start.
			mLatestVersion = new JSONObject(answer);
		} catch (JSONException e) {
			Log.e(TAG, "no version info:" + answer);
		}
	}

	public boolean hasNewVersion() {
		// A reply without version_code reads as 0, so it is not newer than any positive current
		// code.
		return mLatestVersion != null && mLatestVersion.optInt("version_code") > UpdateManager.currentVersionCode;
	}

	public JSONObject getLatestVersion() {
		return mLatestVersion;
	}
}
