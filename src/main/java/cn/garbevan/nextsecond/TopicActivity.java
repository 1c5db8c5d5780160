/*
 * Shows one question thread as a chat list and lets the signed-in user reply to it. On create, a
 * background task publishes an MQTT query for every action whose parentid is the given action id.
 * Replies arrive in MyDataCallBack on a private response topic and are forwarded as Handler
 * messages, so MyHandlerCallback can parse the JSON and fill the list on the UI thread. The
 * question row (actiontype 1) fills the title, content and author fields. Replies are refused
 * until those fields are set, and PostCommentTask uses them to address its notifications.
 */
package cn.garbevan.nextsecond;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.garbevan.common.ChatMsgEntity;
import cn.garbevan.common.ChatMsgViewAdapter;
import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;
import cn.garbevan.nextsecond.db.ActionDBHelper;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends MyActivity {
	/**
	 * Read as an int from the launching intent's extras in onCreate.
	 */
	public static final String KEY_ACTION_ID = "ACTION_ID";
	public static final String KEY_ACTION_TABLE = "KEY_ACTION_TABLE";

	/**
	 * Message codes handled by MyHandlerCallback through mHandler. Only SHOW_TOPIC carries data: a
	 * JSON array string under the Bundle key "topic".
	 */
	public static final int UI_HIDE_HEADER = 1;
	public static final int UI_SHOW_HEADER = 2;
	public static final int SHOW_TOPIC = 10;
	public static final int TOPIC_NOT_EXIST = 9;
	/**
	 * Sent as the string value of the query's "limit" field.
	 */
	public static final int PAGE_SIZE = 100;
	/**
	 * List header and footer switchers: child 1 is shown while loading or posting, child 0
	 * otherwise.
	 */
	ViewSwitcher mLoadingView;
	ViewSwitcher mPostingView;

	// view
	private ListView mTalkView;

	private TextView mTitleText;

	private TextView mUpdateTimeText;

	private Button mReplyButton;

	private EditText mMessageText;

	private ChatMsgViewAdapter mChatsAdapter;
	private ArrayList<ChatMsgEntity> mTalkList;

	/**
	 * Stays -1 when there are no extras; the author fields stay at their defaults until a row with
	 * actiontype 1 is parsed.
	 */
	private int mActionId = -1;
	private int mAuthorId = -1;
	private int mAuthorType = -1;
	private String mAuthorName = null;
	private String mTitle = null;
	/**
	 * Null until the question row has been parsed. The reply button shows a retry toast while it
	 * is null.
	 */
	private String mContent = null;

	private String mRealUpdateTime = null;
	private ActionDBHelper mAction = null;
	/**
	 * Set in loadComments; messageArrived ignores messages on any other topic.
	 */
	private String mTopicRespTopic;
	private TheApplication mApp = null;
	private Util UTIL = new Util();
	private int mMessageCount = 0;
	/**
	 * One reply object per distinct userid with usertype 2 or 3. When the author replies, each of
	 * these users is notified.
	 */
	private JSONArray mLawyerReplyList = new JSONArray();
	/**
	 * Shared by mHandler for dispatch and by loadComments, which registers the current request
	 * helper on it.
	 */
	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	private Handler mHandler = new Handler(mHandlerCallback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		init();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mTalkList = new ArrayList<ChatMsgEntity>();
		mApp = (TheApplication) getApplicationContext();
		// Without extras, no views are wired and nothing loads; only the title is set.
		if (bundle != null) {
			mActionId = bundle.getInt(KEY_ACTION_ID);
			Log.d("actionid=" + mActionId);
			LayoutInflater inflater = LayoutInflater.from(mApp);
			mTalkView = (ListView) findViewById(R.id.list);
			mLoadingView = (ViewSwitcher) inflater.inflate(
					R.layout.loading, null);
			mPostingView = (ViewSwitcher) inflater.inflate(
					R.layout.posting, null);
			// Header and footer are added before setAdapter, which older ListView versions
			// require.
			mTalkView.addHeaderView(mLoadingView);
			mTalkView.addFooterView(mPostingView);

			mTitleText = (TextView) findViewById(R.id.title);
			mUpdateTimeText = (TextView) findViewById(R.id.updatetime);

			mReplyButton = (Button) findViewById(R.id.reply);
			mMessageText = (EditText) findViewById(R.id.message_text);

			mChatsAdapter = new ChatMsgViewAdapter(this, mTalkList);
			mTalkView.setAdapter(mChatsAdapter);
			View.OnClickListener messageButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks run in order: question loaded, then trimmed length, then login. For
					// example, " a " trims to "a" with length 1 and is rejected.
					String content = getText();
					if (mContent == null) {
						Util.toast(TopicActivity.this, R.string.retry_later,
								Toast.LENGTH_SHORT, Gravity.TOP);
					} else if (content.trim().length() < 2) {
						Util.toast(TopicActivity.this,
								R.string.content_too_short,
								Toast.LENGTH_SHORT, Gravity.TOP);
					} else {
						if (!mApp.hasLogin()) {
							Intent intent = new Intent();
							intent.setClass(TopicActivity.this,
									LoginActivity.class);
							// Request code 1 is matched in onActivityResult, which retries the
							// post after login.
							startActivityForResult(intent, 1);
						} else {
							PostCommentTask task = new PostCommentTask();
							// The question's title is reused as the reply's title.
							task.execute(mTitle, content);
						}
					}
				}
			};
			mReplyButton.setOnClickListener(messageButtonListener);

			// load this action comment list
			LoadCommentsTask task = new LoadCommentsTask();
			task.execute(mActionId);
		}
		setTitle(getString(R.string.title_activity_topic));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The text field is read again, so text typed before the login screen is still posted. Any
		// result other than RESULT_OK falls through to default and does nothing.
		case 1: // login before reply
			if (resultCode == RESULT_OK) {
				if (mApp.hasLogin()) {
					PostCommentTask task = new PostCommentTask();
					task.execute(mTitle, getText());
					break;
				} else {
					new AlertDialog.Builder(this).setTitle(
							getString(R.string.app_name)).setIcon(
							R.drawable.ic_launcher).setMessage(
							getString(R.string.must_login_before_reply))
							.setNegativeButton(R.string.back,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
					break;
				}
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (mAction != null) {
			mAction.close();
		}
		super.onDestroy();
	}

	private String getText() {
		return mMessageText.getText().toString();
	}

	/**
	 * Runs on the LoadCommentsTask worker thread. Returns the result of helper.execute, or false
	 * if building the query JSON throws.
	 */
	private boolean loadComments(int actionid) {
		boolean ok = false;
		mTopicRespTopic = "nexts/posts/private/"
				+ TheApplication.getIMSI(this);
		// Produces "nexts/actions/private/" followed by the IMSI and "/query"; responses come back
		// on the posts topic for the same IMSI.
		String reqTopic = String.format("%1$s%2$s/query",
				"nexts/actions/private/",
				TheApplication.getIMSI(this));
		JSONObject obj = new JSONObject();
		try {
			obj.put("limit", String.valueOf(PAGE_SIZE));
			obj.put("orderby", "action.updatetime asc");
			String where = " action.parentid=" + actionid;
			obj.put("where", where);
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(
					this, 2, reqTopic, mTopicRespTopic,
					callback);
			// Registered before execute so the handler can close this helper once a SHOW_TOPIC or
			// TOPIC_NOT_EXIST reply is handled.
			mHandlerCallback.setHelper(helper);
			ok = helper.execute(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ok;
	}

	private void headerLoading(boolean isLoading) {
		if (isLoading) {
			mLoadingView.setDisplayedChild(1);
		} else {
			mLoadingView.setDisplayedChild(0);
		}
	}
	private void footerPosting(boolean isPosting) {
		if (isPosting) {
			mPostingView.setDisplayedChild(1);
		} else {
			mPostingView.setDisplayedChild(0);
		}
	}

	 /**
	  * Shows the loading header through the handler before the query, then sends the query off the
	  * UI thread.
	  */
	 class LoadCommentsTask extends AsyncTask<Integer, Void, Boolean> {

		 @Override
		protected void onPreExecute() {
			Util.notifyHandler(mHandler, UI_SHOW_HEADER, 0);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return loadComments(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// no reply will come to hide the loading header
			if (!sent)
				Util.notifyHandler(mHandler, UI_HIDE_HEADER, 0);
		}
	}

	private class MyDataCallBack implements MqttCallback {
		private Handler eventHandler = null;
		/**
		 * Captured at construction, so connection-lost logs name this callback instance.
		 */
		private String instanceData = toString();

		public MyDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable arg0) {
			Log.i("connection lost:" + instanceData);
			// Hides the spinner, because no query reply will arrive after the connection drops.
			Util.notifyHandler(eventHandler, UI_HIDE_HEADER, 0);
		}

		@Override
		public void messageArrived(String topic, MqttMessage msg)
				throws Exception {
			try {
				String data = msg.toString();
				Log.d("topic:" + topic + ",received:" + data);
				if (topic.equals(mTopicRespTopic)) {
					// A payload of "NOT_FOUND" in any letter case means the thread does not exist;
					// anything else is treated as the JSON result.
					if (!data.equalsIgnoreCase("NOT_FOUND")) {
						Bundle b = new Bundle();
						b.putString("topic", data);
						Util.notifyHandler(mHandler, SHOW_TOPIC, 0, b);
					} else // not found
					{
						Util.notifyHandler(mHandler, TOPIC_NOT_EXIST, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken arg0) {
		}
	}

	class MyHandlerCallback extends MQTTRequestHandlerCallback {

		@Override
		public boolean handleMessage(Message msg) {
			boolean ok = false;
			Log.d(getClass().getName() + " notify:" + msg.what);
			switch (msg.what) {
			case SHOW_TOPIC:
				Bundle b = msg.getData();
				if (b.containsKey("topic")) {
					String topic = b.getString("topic");
					try {
						JSONArray actions = new JSONArray(topic);
						// Counts only rows whose parentid matches this thread, and restarts at
						// zero for each response.
						mMessageCount = 0;
						for (int i = 0; i < actions.length(); i++) {
							JSONObject obj = (JSONObject) actions.get(i);
							int parentid = obj.getInt("parentid");
							if (parentid != mActionId) {
								continue;
							}
							mMessageCount++;
							int actiontype = obj.getInt("actiontype");
							int userid = obj.getInt("userid");
							String name = obj.getString("nickname");
							String time = UTIL.getTimeInfo(mApp, obj
									.getString("updatetime"));
							String title = obj.getString("title");
							String content = obj.getString("content");
							// The question row, and any row by the author, goes on the left; all
							// other rows go on the right. mAuthorId changes only when the question
							// row is parsed, so author rows that come before it in the array are
							// compared with the earlier value.
							int layout = (actiontype == 1 || userid == mAuthorId) ? R.layout.topic_left_item
									: R.layout.topic_right_item;
							switch (actiontype) {
							case 1: // question
									// set title and content
								TopicActivity.this.mContent = content;
								TopicActivity.this.mTitle = title;
								TopicActivity.this.mRealUpdateTime = obj
										.getString("updatetime");
								TopicActivity.this.mAuthorId = userid;
								TopicActivity.this.mAuthorName = name;
								TopicActivity.this.mAuthorType = obj
										.getInt("usertype");
								break;
							default:
								break;
							}
							ChatMsgEntity comment;
							// Rows with a usertype use the constructor that keeps user type and
							// id, and may carry a status. Other rows get the plain four-argument
							// entry.
							if (obj.has("usertype")) {
								int usertype = obj.getInt("usertype");
								boolean exist = false;
								// Deduplicated by userid: if userid 7 replies twice, only the
								// first of those row objects is stored.
								if (usertype == 2 || usertype == 3) {//律师、律所是否已经回复过
									for (int li = 0; li < mLawyerReplyList
											.length(); li++) {
										if (mLawyerReplyList.getJSONObject(li)
												.getInt("userid") == userid) {
											//已经存在
											exist = true;
											break;
										}
									}
									if (!exist) {
										mLawyerReplyList.put(obj);
									}
								}
								comment = new ChatMsgEntity(layout,
										name,usertype,userid, time, content);
								if (obj.has("status")) {
									comment
											.setStatus(obj.getInt("status"));
								}
							} else {
								comment = new ChatMsgEntity(layout, name,
										time, content);
							}
							if (comment != null) {
								mTalkList.add(comment);
							}
						}
						// Shows the raw updatetime string of the question, not the formatted time
						// used for list entries.
						mUpdateTimeText.setText(mRealUpdateTime);
						mTitleText.setText(mTitle);
						mChatsAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					headerLoading(false);
					// close() comes from MQTTRequestHandlerCallback, which holds the helper
					// registered in loadComments.
					close();
					ok = true;
				}

				break;
			case TOPIC_NOT_EXIST:
				String now = Util.now();
				// Adds a placeholder entry from the admin name with user type 3 and user id -1,
				// while the header shows the current time.
				ChatMsgEntity notfound = new ChatMsgEntity(
						R.layout.topic_left_item,
						getString(R.string.admin),
						3,
						-1,
						getString(R.string.one_second_ago),
						getString(R.string.topic_not_exist));
				mTalkList.add(notfound);
				TopicActivity.this.mUpdateTimeText.setText(now);
				TopicActivity.this.mTitleText
						.setText(R.string.not_exist);
				mChatsAdapter.notifyDataSetChanged();
				headerLoading(false);
				close();
				ok = true;
				break;
			case UI_HIDE_HEADER:
				headerLoading(false);
				ok = true;
				break;
			case UI_SHOW_HEADER:
				headerLoading(true);
				ok = true;
				break;
			default:
				break;
			}
			return ok;
		}
	}

	 /**
	  * Posts a reply in the background, then sends notifications and adds the reply to the list.
	  */
	 class PostCommentTask extends AsyncTask<String, Void, Boolean> {
		 String title;
		 String content;
		 long startTime;
		 
		 @Override
		protected void onPreExecute() {
			 // Start time for the "n seconds ago" label of the new entry.
			 startTime = System.currentTimeMillis();
			 footerPosting(true);
			 // Prevents a second post until onPostExecute re-enables the button.
			 mReplyButton.setEnabled(false);
		}
		 
 	@Override
 	protected Boolean doInBackground(String... params) {
 		title = params[0];
 		content = params[1];
 		// Posts as a child of mActionId. Notifications are sent only if this call returns true.
 		boolean ok = mApp.post(title, content,
 				mActionId, null, null);
 		if (ok) {
 			// A user of type 2 or 3 who replies notifies the question author on the author's
 			// private messages topic.
 			if (mApp.getUserType() == 2
 					|| mApp.getUserType() == 3) {// LAWYER
 				JSONObject msg = new JSONObject();
 				try {
 					msg.put("from_userid", mApp.getUserId());
 					msg.put("from_nickname", mApp
 							.getNickName());
 					msg.put("from_usertype", mApp
 							.getUserType());
 					msg
 					.put(
 							"from_topic",
 							"nexts/messages/private/"
 							+ mApp
 							.getUserId());
 					msg.put("to_userid", mAuthorId);
 					msg.put("to_nickname", mAuthorName);
 					msg.put("to_usertype", mAuthorType);
 					msg.put("to_topic",
 							"nexts/messages/private/"
 							+ mAuthorId);
 					msg.put("sendtime", Util.now());
 					msg.put("msgtype",
 							TheApplication.MESSAGE_TYPE.NOTIFY.ordinal());
 					msg.put("title", String.format(
 							getString(R.string.question_replied),
 							mApp.getNickName(), mActionId));
 					msg.put("content", content);
 					msg.put("ref_actionid", mActionId);
 					mApp.sendMessage(mAuthorId, msg);
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
 			} else if (mApp.getUserId()==mAuthorId){		//自己回复问题,那么通知所有回复过的律师
 				int i=0;
 				try{
 					for (;i<mLawyerReplyList.length();i++){
 						JSONObject reply = mLawyerReplyList.getJSONObject(i);
 						JSONObject msg = new JSONObject();
 						int replyUserId = reply.getInt("userid");
 						msg.put("from_userid", mApp.getUserId());
 						msg.put("from_nickname", mApp.getNickName());
 						msg.put("from_usertype", mApp.getUserType());
 						msg.put("from_topic",
 								"nexts/messages/private/"
 								+ mApp.getUserId());
 						msg.put("to_userid", replyUserId);
 						msg.put("to_nickname", reply.getString("nickname"));
 						msg.put("to_usertype", reply.getInt("usertype"));
 						msg.put("to_topic",
 								"nexts/messages/private/"
 								+ replyUserId);
 						msg.put("sendtime", Util.now());
 						msg.put("msgtype",
 								TheApplication.MESSAGE_TYPE.NOTIFY.ordinal());
 						msg.put(
 								"title",
 								String.format(
 										getString(R.string.question_followed_up),
 										mApp.getNickName(),
 										mActionId));
 						msg.put("content", content);
 						msg.put("ref_actionid", mActionId);
 						mApp.sendMessage(replyUserId, msg);
 					}
 				}catch(JSONException e){
 					e.printStackTrace();
 				}
 			}
 		}
 		return ok;
 	}

 	@Override
 	protected void onPostExecute(Boolean result) {
 		footerPosting(false);
 		if (result) {
 			// Same left/right rule as when loading: the author's messages go on the left.
 			int layoutType = (mAuthorId==mApp.getUserId()) ? R.layout.topic_left_item
 					: R.layout.topic_right_item;
 			// Whole seconds by integer division; for example, 2500 ms gives 2.
 			long delta = (System.currentTimeMillis()-startTime)/1000;
 			String t = String.format(getString(R.string.n_seconds_ago), delta);
 			ChatMsgEntity newMessage = new ChatMsgEntity(
 					layoutType, getString(R.string.me), mApp
 					.getUserType(), mApp
 					.getUserId(), t,
 					content);
 			mTalkList.add(newMessage);
 			mChatsAdapter.notifyDataSetChanged();
 			mMessageText.setText("");
 			mTalkView.setSelection(mTalkView.getBottom());
 		}
 		// Re-enabled whether or not the post succeeded.
 		mReplyButton.setEnabled(true);
 		super.onPostExecute(result);
 	}
 }
 }
