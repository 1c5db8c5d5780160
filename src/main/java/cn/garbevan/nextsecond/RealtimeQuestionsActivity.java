/*
 * A question list screen that loads pages of questions over MQTT and shows them newest first.
 * Tapping the header or scrolling to the top runs HeaderTask to fetch newer rows, and the footer
 * or the bottom runs FooterTask to fetch older ones. Each task publishes a JSON query through
 * MQTTRequestHelper. MyDataCallBack turns each reply into a Message for mHandler, and
 * MyHandlerCallback then merges the rows into mListData and resets the header and footer
 * switchers. mMessageCount, mToastGravity and the two loading flags are shared between the tasks
 * and the handler.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.QuestionViewAdapter;
import cn.garbevan.common.QuestionsViewBinder;
import cn.garbevan.common.SortableHashMap;
import cn.garbevan.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeQuestionsActivity extends MyActivity {
	/**
	 * The value of this extra replaces mStatusCondition, which both queries append verbatim after
	 * their own clauses, so it must begin with " and ".
	 */
	public static final String EXTRA_SHOW_CONDITION_KEY = "cn.garbevan.RealtimeQuestionsActivity.status";
	public static final int PAGE_SIZE = 10;
	private static final String TAG = "nexts";
	private TheApplication mApp = null;
	
	TextView mHeaderTextView;
	ViewSwitcher mHeaderView;
	
	ViewSwitcher  mFooterView;
	TextView mFooterTextView;

	boolean isHeaderLoading = false;
	boolean isFooterLoading = false;
	/**
	 * Rows behind the adapter, each built by SortableHashMap.valueOf from one JSON object; case 95
	 * keeps them in descending actionid order.
	 */
	private List<HashMap<String,Object>> mListData;

	ListView mListView ;
	private SimpleAdapter mListAdapter;
	private String mStatusCondition = " and action.status in (0,1,2) ";
	
	/**
	 * from and to pair up by position, so RAW_DATA feeds delete_checkin, replies and show_where,
	 * and QuestionsViewBinder receives the raw row for each of them.
	 */
	final String[] from = new String[] {"actionid", "nickname", "updatetime", "title", "content", "RAW_DATA", "RAW_DATA","useravatar", "RAW_DATA"};
	
	int[] to = new int[] { R.id.actionid, R.id.nickname, R.id.updatetime, R.id.title, R.id.content, R.id.delete_checkin, R.id.replies, R.id.avatar, R.id.show_where };
	
	/**
	 * Rows received for the current request; each task resets it, case 95 adds to it and case 99
	 * reports it.
	 */
	int mMessageCount = 0;
	/**
	 * Set by each task before it starts; cases 99 and 100 show a toast only for TOP, which means
	 * header loads.
	 */
	int mToastGravity = Gravity.TOP;

	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
    /**
     * Built during field initialization, so the handler runs on the thread that creates the
     * activity, and every list change goes through it.
     */
    private Handler mHandler = new Handler(mHandlerCallback); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime_questions);
		init();
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_SHOW_CONDITION_KEY))
			mStatusCondition = intent.getStringExtra(EXTRA_SHOW_CONDITION_KEY);
		mApp = (TheApplication) getApplicationContext();

		mListData = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) findViewById(R.id.news_list);

		LayoutInflater inflater = LayoutInflater.from(mApp);

		mHeaderView = (ViewSwitcher) inflater.inflate(R.layout.header, null);

		mFooterView = (ViewSwitcher) inflater.inflate(R.layout.footer, null);
		// Header and footer are added before setAdapter below, which older ListView versions
		// require.
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFooterView);

		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.textview_to_load_more);
		mHeaderTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadLatest();
			}
		});
		mFooterTextView = (TextView) mFooterView
				.findViewById(R.id.textview_to_load_more);
		mFooterTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPrevious();
				
			}
		});
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView,View view, int index,  long id) {
            	if(view!=null){ 
    				// Views without an actionid TextView are ignored. parseInt throws if that text
    				// is not a number.
    				TextView tv = (TextView) view.findViewById(R.id.actionid);
    				if(tv != null){
            			int actionid = Integer.parseInt(tv.getText().toString());
            			Intent intent = new Intent();
            			intent.putExtra("ACTION_ID", actionid);
                        intent.setClass(RealtimeQuestionsActivity.this, TopicActivity.class);
                        startActivity(intent);
    				} 
    				
            	} 
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// nothing to do
					}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
							// getCount includes the header and footer, so this means the footer is
							// visible. On a list short enough to fit on screen both checks pass,
							// and both loads start.
							if (view.getLastVisiblePosition() == view.getCount() - 1) {
								Log.d(TAG, "bottom");
								loadPrevious();
							}
							if (view.getFirstVisiblePosition() == 0) {
								Log.d(TAG, "top");
								loadLatest();
							}
						}
						}
					}
				});

		// The list was just created, so it is always empty here. execute runs onPreExecute at
		// once, but replies reach the handler only after onCreate returns, by which time
		// mListAdapter is set.
		if(mListData.size()==0)
			loadLatest();
		mListAdapter = new QuestionViewAdapter(this, mListData,
				R.layout.question_item, from, to,this.mHandler);
		mListAdapter.setViewBinder(new QuestionsViewBinder(RealtimeQuestionsActivity.this));

		mListView.setAdapter(mListAdapter);
		mListView.requestFocus();
		
	}

	/**
	 * Child 1 of the switcher is the spinner and child 0 is the text. The text is restored only
	 * when it is empty, so the end_of_list text set by case 100 stays.
	 */
	private void footerLoading(boolean isLoading) {
		// set loading status
		if(isLoading){
			mFooterView.setDisplayedChild(1);
		}else{
			mFooterView.setDisplayedChild(0);
			// check if text is empty
			if (mFooterTextView.getText().length() == 0) {
				mFooterTextView.setText(R.string.load_previous);
			}
		}
		
		isFooterLoading = isLoading;
	}

	private void headerLoading(boolean isLoading) {
		// set loading status
		if(isLoading){
			mHeaderView.setDisplayedChild(1);
		}else{
			mHeaderView.setDisplayedChild(0);
	
			// check if text is empty
			if (mHeaderTextView.getText().length() == 0) {
				mHeaderTextView.setText(R.string.load_more);
			}
			
		}
		isHeaderLoading = isLoading;
	}
    
    /**
     * isHeaderLoading is set synchronously in onPreExecute, so a second tap before the reply
     * arrives does nothing.
     */
    private void loadLatest() {
		// don't fetch while a header load is running
		if (!isHeaderLoading) {
			new HeaderTask().execute();
		}
	}

    private void loadPrevious() {
		// don't fetch while a footer load is running
		if (!isFooterLoading) {
			new FooterTask().execute();
		}
	}
  
	/**
	 * Uses the SortableHashMap comparator on "actionid". It returns 0 for an empty list, which the
	 * tasks read as "no bound". For ids 12, 15 and 9 it returns 15, so HeaderTask asks for
	 * actionid>15.
	 */
	private int getMaxActionId(){
		return mListData.size()==0?0:(Integer)Collections.max(mListData, new SortableHashMap("actionid")).get("actionid");
	}
	private int getMinActionId(){
		return mListData.size()==0?0:(Integer)Collections.min(mListData, new SortableHashMap("actionid")).get("actionid");
	}

	/**
	 * Fetches the PAGE_SIZE rows just below the smallest loaded actionid. onPreExecute runs on the
	 * UI thread, so the minimum is read before the background work starts.
	 */
	class FooterTask extends AsyncTask<Void, Void, Void> {
		private int minActionId ;
		@Override
		protected void onPreExecute() {
			mToastGravity = Gravity.BOTTOM;
			footerLoading(true);
			minActionId = getMinActionId();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String respTopic = "nexts/posts/private/"
					+ TheApplication.getIMSI(RealtimeQuestionsActivity.this);
			// With identifier X, the query goes to "nexts/actions/private/X/query" and replies
			// come back on "nexts/posts/private/X".
			String reqTopic = String.format("%1$s%2$s/query",
					"nexts/actions/private/",
					TheApplication.getIMSI(RealtimeQuestionsActivity.this));
			mMessageCount = 0;
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(
					RealtimeQuestionsActivity.this, 2,
					reqTopic, respTopic, callback);
			// Hands the new helper to the handler callback in place of any earlier one; cases 99
			// and 100 call close() on that callback.
			mHandlerCallback.setHelper(helper);
			JSONObject obj = new JSONObject();
			try {

				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "action.actionid desc");
				// With a minimum of 40 this gives "action.actionid<40 and action.actiontype=1 "
				// followed by the status condition.
				String where = "action.actionid<" + minActionId
						+ " and action.actiontype=1 "+mStatusCondition; 
				// With an empty list there is no bound, so the newest PAGE_SIZE rows come back.
				if (minActionId==0)
					where = "action.actiontype=1  "+mStatusCondition;
				obj.put("where", where);
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Does nothing; the loading indicators are cleared only by handler messages 99 and 100.
		 */
		@Override
		protected void onPostExecute(Void result) {

			
		}
	}
  
	/**
	 * Same as FooterTask but with actionid>max. Because the results are ordered descending with a
	 * limit, if the max is 15 and rows up to 30 exist, only 30 down to 21 come back.
	 */
	class HeaderTask extends AsyncTask<Void, Void, Void> {
		private int maxActionId ;
		@Override
		protected void onPreExecute() {
			mToastGravity = Gravity.TOP;
			headerLoading(true);
			maxActionId = getMaxActionId();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String respTopic = "nexts/posts/private/"
					+ TheApplication.getIMSI(RealtimeQuestionsActivity.this);
			String reqTopic = String.format("%1$s%2$s/query",
					"nexts/actions/private/",
					TheApplication.getIMSI(RealtimeQuestionsActivity.this));
			mMessageCount = 0;
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(
					RealtimeQuestionsActivity.this, 2,
					reqTopic, respTopic, callback);
			mHandlerCallback.setHelper(helper);
			JSONObject obj = new JSONObject();
			try {

				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "action.actionid desc");
				String where = "action.actionid>" + maxActionId
						+ " and action.actiontype=1 "+mStatusCondition; 
				if (maxActionId==0)
					where = "action.actiontype=1 "+mStatusCondition;
				obj.put("where", where);
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Codes 0–3 hide or show the header and footer spinners, 4 refreshes the adapter, 95 carries a
	 * page, 99 ends a load and 100 reports no data.
	 */
	class MyHandlerCallback extends MQTTRequestHandlerCallback {
		@Override
		public boolean handleMessage(Message msg) {
			boolean ok = false;
			Log.d(TAG, getClass().getName()+" notify:" + msg.what);
			String info = mApp.getString(R.string.no_message_received);
			switch (msg.what) {
			case 0:
				headerLoading(false);
				ok = true;
				break;
				
			case 1:
				headerLoading(true);
				ok = true;
				break;
			case 2:
				footerLoading(false);
				ok = true;
				break;
			case 3:
				footerLoading(true);
				ok = true;
				break;
			case 4:
				mListAdapter.notifyDataSetChanged();
				ok = true;
				break;
				
			case 95:
				// a page of posts has arrived
				Bundle b = msg.getData();
				if (b.containsKey("posts")) {
					String posts = b.getString("posts");
					try {
						JSONArray actions = new JSONArray(posts);
						// The count is added before parsing, so a JSONException part way through
						// still counts the whole array.
						mMessageCount += actions.length();
						for (int i = 0; i < actions.length(); i++) {
							JSONObject obj = actions.getJSONObject(i);							
							// Usertypes 1, 2 and 3 get a drawable id under "useravatar", which
							// binds to the avatar view; any other type gets no avatar key.
							if (obj.has("usertype")) {
								
								int usertype = obj.getInt("usertype");
								switch (usertype) {
								case 1:
									obj.put("useravatar", R.drawable.questioner);
									break;
								case 2:
									obj.put("useravatar", R.drawable.lawyer);
									break;
								case 3:
									obj.put("useravatar", R.drawable.admin);
									break;
								default:
									break;					
								}
							}
							mListData.add(SortableHashMap.valueOf(obj));
							// Sorting ascending and then reversing leaves the list in descending
							// order. This is done after each added row, so the list stays ordered
							// while the loop runs.
							Collections.sort(mListData,new  SortableHashMap("actionid"));
							Collections.reverse(mListData);
							// new message first
							mListAdapter.notifyDataSetChanged();
						}					
						ok = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Queues code 99 to finish the load, even if parsing failed.
					Util.notifyHandler(mHandler, 99, 100);
				}
				break;
			// info keeps the no_message_received text when the count is zero.
			case 99:
				// display of the received page is complete
				close();
				if (mMessageCount > 0) {
					info = String.format(
							getString(R.string.messages_received), mMessageCount);
				}
				if(mToastGravity==Gravity.TOP)
					Util.toast(RealtimeQuestionsActivity.this, info,
							Toast.LENGTH_SHORT,mToastGravity);
				Log.d("list count:"+mListData.size());
				headerLoading(false);
				footerLoading(false);
				ok = true;
				break;
			// Reached when the reply was NOT_FOUND. The footer shows end_of_list, and a header
			// load shows the no_message_received toast.
			case 100:
				// no more data
				close();
				if(mToastGravity==Gravity.TOP)
					Util.toast(RealtimeQuestionsActivity.this, info,
							Toast.LENGTH_SHORT,mToastGravity);
				headerLoading(false);
				footerLoading(false);
				mFooterTextView.setText(R.string.end_of_list);
				ok = true;
				break;
			
			default:
				break;
			}
			return ok;
		}

	}

	
	/**
	 * Runs on the MQTT client's thread and touches no views; it only posts codes to the handler.
	 */
	public class MyDataCallBack implements  MqttCallback {

		private Handler eventHandler = null;

		/** Creates a callback that reports to the given handler */
		public MyDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		public void connectionLost(Throwable cause) {
			// We notify the activity that the connection was lost
			Util.notifyHandler(eventHandler, 0, 0);
			Util.notifyHandler(eventHandler, 2, 0);
		}

		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String data = message.toString();
				Log.d("nexts" , "topic:" + topic + ",received:" + data);
				
				// A NOT_FOUND payload, in any case, means no rows. Any other payload is passed on
				// as the JSON array under "posts".
				if (data.equalsIgnoreCase("NOT_FOUND")){
					Util.notifyHandler(eventHandler, 100, 500);
				}
				else {
					Message msg = eventHandler
							.obtainMessage(95);
					Bundle b = new Bundle();
					b.putString("posts", data);
					msg.setData(b);
					eventHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void deliveryComplete(IMqttDeliveryToken message) {
		}
	}

}
