/*
 * Shows one stored message, marks it read, and lets the user reply to its sender. onCreate loads
 * the row for the id in the intent into mMessageData. onThirdButtonClicked later turns that row
 * into a reply through buildReplyMessage, sends it through mApp, optionally posts the text to the
 * linked topic, and saves it locally. The topic button opens TopicActivity with the message's
 * ref_actionid.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;
import cn.garbevan.nextsecond.db.MessageDBHelper;

import org.json.JSONObject;

public class MessageActivity extends MyActivity {
	/**
	 * Intent extra carrying the local database id of the message to show; a missing extra yields
	 * -1.
	 */
	public final static String EXTRA_MESSAGE_ID = "cn.garbevan.messages.id";

	 TextView mFromView;
	 TextView mWhenView;
	 TextView mToView;
	 TextView mTitleView;
	 TextView mContentView;
	 EditText mReplyView;
	 CheckBox mPostCheckBox;

	 int mMessageId;
	 int mActionId;

 	 /**
 	  * The loaded message row, which serves as the template for every reply built from this
 	  * screen.
 	  */
 	 Bundle mMessageData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		init();

		mMessageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID, -1);

		mFromView = (TextView) findViewById(R.id.from_nickname);
		mWhenView = (TextView) findViewById(R.id.when);
		mToView = (TextView) findViewById(R.id.to_nickname);
		mTitleView = (TextView) findViewById(R.id.title);
		mContentView = (TextView) findViewById(R.id.content);
		mReplyView = (EditText) findViewById(R.id.reply_message);
		mPostCheckBox = (CheckBox) findViewById(R.id.post_to_topic);

		MessageDBHelper message = new MessageDBHelper(this);
		mMessageData = message.getMessage(mMessageId);
		// Kept in its own field because both the topic button and the optional topic post need it.
		mActionId = mMessageData.getInt("ref_actionid");

		Util.setTextViewFromBundle(mTitleView, mMessageData, "title");
		Util.setTextViewFromBundle(mContentView, mMessageData, "content");
		Util.setTextViewFromBundle(mFromView, mMessageData, "from_nickname");
		Util.setTextViewFromBundle(mToView, mMessageData, "to_nickname");

        Util UTIL=new Util();
        String whenInfo = UTIL.getTimeInfo(MessageActivity.this, mMessageData.getString("sendtime"));
		mWhenView.setText(whenInfo);

		setTitle(R.string.title_activity_message);
		enableThirdButton(true, R.string.reply);

		// mark the message as read
		message.setFlag(mMessageId, 1);
        // Runs after the flag change so the app's message status includes this message being read.
        mApp.refreshMessageStatus();
		
		Button showTopic = (Button) findViewById(R.id.show_topic);
		showTopic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("ACTION_ID", mActionId);
				intent.setClass(MessageActivity.this, TopicActivity.class);
				startActivity(intent);
			}
		});
		
	}

	@Override
	protected void onThirdButtonClicked() {

		String content = mReplyView.getText().toString();
		// Blank or one-character replies, counted after trimming, get a toast and nothing is sent.
		if ( content.trim().length() < 2 ) {
			Util.toast(this, R.string.content_too_short, Toast.LENGTH_SHORT, Gravity.TOP);
			
		} else {
			Bundle msg = buildReplyMessage(mMessageData, content);
			JSONObject obj = Util.Bundle2Json(msg) ;
			boolean ok = mApp.sendMessage(msg.getInt("to_userid"), obj);
			if ( ok ) {
				mReplyView.setText(null);
				Util.toast(this, R.string.send_success, Toast.LENGTH_SHORT, Gravity.TOP);
			} else {
				Util.toast(this, R.string.send_failed, Toast.LENGTH_SHORT, Gravity.TOP);
			}
			
			// The topic post runs only after a successful send, and its result replaces ok, so a
			// failed post also skips the local save below.
			if ( mPostCheckBox.isChecked() && ok ) {
				String category = getString(R.string.type_other);
				ok = mApp.post(category, content, mActionId, null, null);
			}

			if ( ok ) {
				// The sent JSON is inserted into the local message table before the app's message
				// status is refreshed.
				MessageDBHelper message = new MessageDBHelper(this);
				message.insert(obj);
                mApp.refreshMessageStatus();
			}

			// Reached after any send attempt, successful or not, but not after a too-short reply.
			super.onThirdButtonClicked();
		}
		
		
	}

	private Bundle buildReplyMessage(Bundle frommsg, String replycontent)
	{
		// Works on a clone so that mMessageData keeps the received message for later replies.
		Bundle msg = (Bundle) frommsg.clone();

		/* set receiver */
		msg.putInt("to_userid", msg.getInt("from_userid"));
		msg.putString("to_nickname", msg.getString("from_nickname"));
		msg.putInt("to_usertype", msg.getInt("from_usertype"));
		// Topics follow nexts/messages/private/ plus a user id, so a sender with id 42 is
		// addressed at nexts/messages/private/42.
		msg.putString("to_topic", "nexts/messages/private/" + msg.getInt("from_userid"));

		/* set sender */
		msg.putInt("from_userid", mApp.getUserId());
		msg.putString("from_nickname", mApp.getNickName());
		msg.putInt("from_usertype", mApp.getUserType());
		msg.putString("from_topic", "nexts/messages/private/" + mApp.getUserId());

		msg.putString("sendtime", Util.now());
		msg.putInt("msgtype", TheApplication.MESSAGE_TYPE.MESSAGE.ordinal());

		// Replying to a reply stacks prefixes, so RE:Hello becomes RE:RE:Hello.
		msg.putString("title", "RE:" + msg.getString("title"));
		msg.putInt("ref_actionid", msg.getInt("ref_actionid"));
		// The outgoing copy gets flag 0, whereas onCreate sets 1 on a message it has shown.
		msg.putInt("flag", 0);
		// The stored row id is dropped so the inserted reply does not carry the original message's
		// id.
		msg.remove("_id");

		msg.putString("content", replycontent);

		return msg;

	}
	
}
