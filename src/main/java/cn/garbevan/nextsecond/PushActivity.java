/*
 * Shows one stored push message. It reads the message id from the intent, loads the record through
 * MessageDBHelper and fills the title, content and time. It then sets flag 1 on the record and
 * shows a button to the linked topic when ref_actionid is positive. Last, it asks the application
 * to refresh message status.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.garbevan.common.Log;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;
import cn.garbevan.nextsecond.db.MessageDBHelper;

public class PushActivity extends MyActivity {
	
	private static final String TAG = "nexts";
	
	/**
	 * The value is read as a long and narrowed to int.
	 */
	public static final String EXTRA_MESSAGE_ID = "cn.garbevan.messages.id";
	
	int mActionId = -1;
	
	int mMessageId;
	
	TextView mTitleView;
	TextView mContentView;
	TextView mWhenView;
	
	Bundle mMessageData;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		
		init();
		
		mMessageId = (int)getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
		
		mTitleView = (TextView)findViewById(R.id.title);
		mContentView = (TextView)findViewById(R.id.content);
		mWhenView = (TextView)findViewById(R.id.when);
		 
		
		MessageDBHelper message = new MessageDBHelper(this);
		
		Log.d(TAG,"message id:"+mMessageId);
		
		mMessageData = message.getMessage(mMessageId);
		// Bundle.getInt returns 0 for a missing key, and the check below treats 0 as no linked
		// topic.
		mActionId = mMessageData.getInt("ref_actionid");
		
		Util.setTextViewFromBundle(mTitleView, mMessageData, "title");
		Util.setTextViewFromBundle(mContentView, mMessageData, "content");
		
		// Time text is set only when "sendtime" is present and not null. Otherwise mWhenView keeps
		// its layout text.
		if(mMessageData.containsKey("sendtime")
				&& mMessageData.getString("sendtime")!=null)
		{
			Util UTIL = new Util();
			
			String s = UTIL.getTimeInfo(this, mMessageData.getString("sendtime"));
			mWhenView.setText(s);
		}
		
		// Sets flag 1 on the record after it is shown. refreshMessageStatus runs after this, so it
		// sees the new flag.
		message.setFlag(mMessageId,1);

		if(mActionId > 0)//Does it has a topic
		{
			showTopicButton(true);
		}
		
		mApp.refreshMessageStatus();
	}

	private void showTopicButton(boolean show)
	{
		// Only called with true here, so with no topic the button keeps its visibility from the
		// layout.
		Button showTopic = (Button)findViewById(R.id.show_topic);
		if(show)
		{
			showTopic.setVisibility(View.VISIBLE);
			showTopic.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("ACTION_ID", mActionId);
					intent.setClass(PushActivity.this, TopicActivity.class);
					startActivity(intent);
				}
			});
		}
		else
		{
			showTopic.setVisibility(View.GONE);
		}
	}//showTopicButton

}
