/*
 * Shows a paged list of related users fetched over MQTT, with a tappable header and footer that
 * switch between a text view and a loading view. HeaderTask asks for entries above the highest
 * loaded userid and FooterTask for entries below the lowest, each on a background thread through
 * an MQTTRequestHelper. Replies reach MyDataCallBack, are forwarded as handler messages to
 * MyHandlerCallback, are parsed into mListData, and are then sorted and shown. Both tasks share
 * mMessageCount, mToastGravity and the two loading flags.
 */
package cn.garbevan.nextsecond;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.RelevancesViewBinder;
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

public class MQTTRelevancesActivity extends MyActivity {
	private static final String TAG = "nexts";
	private TheApplication mApp = null;
	boolean isHeaderLoading = false;
	boolean isFooterLoading = false;
	/**
	 * Keys pair with the view ids in to by position, so both arrays must keep the same length and
	 * order; the repeated RAW_DATA keys bind several views from one map entry through
	 * RelevancesViewBinder.
	 */
	final String[] from = new String[] { "_id", "RAW_DATA",
			"RAW_DATA",
			"RAW_DATA",
			"province",
			"city",
			"lawfirm",
			"RAW_DATA",
	};
	int[] to = new int[] { R.id.userid, R.id.nickname, // 昵称
			R.id.email, // email
			R.id.mobile, // tel
			R.id.province, R.id.city, R.id.lawfirm, // lawfirm
			R.id.avatar // avatar
	};
	ViewSwitcher mHeaderView;
	ViewSwitcher mFooterView;
	TextView mHeaderTextView;
	TextView mFooterTextView;
	ListView mListView;
	/**
	 * Backs the adapter; rows are only added in handler case 95 and reordered in case 99.
	 */
	private List<HashMap<String, Object>> mListData;
	private SimpleAdapter mListAdapter;
	public static final int PAGE_SIZE=10;
	/**
	 * Each task resets this to 0, case 95 adds the size of each received array, and case 99 reads
	 * it for the toast text.
	 */
	int mMessageCount=0;
	/**
	 * Records which task ran last, TOP for header and BOTTOM for footer; result toasts appear only
	 * for TOP.
	 */
	int mToastGravity = Gravity.TOP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users);

		init();
		mApp = (TheApplication) this.getApplicationContext();
		mListData = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) this.findViewById(R.id.user_list);
		LayoutInflater inflater = LayoutInflater.from(mApp);
		mHeaderView = (ViewSwitcher) inflater.inflate(R.layout.header, null);
		mFooterView = (ViewSwitcher) inflater.inflate(R.layout.footer, null);
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFooterView);
		mHeaderTextView = (TextView) mHeaderView
				.findViewById(R.id.textview_to_load_more);
		mHeaderTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		mFooterTextView = (TextView) mFooterView
				.findViewById(R.id.textview_to_load_more);
		mFooterTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFooterLoading) {
					new FooterTask().execute();
				}
			}
		});
		// 事件处理
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						Log.d(TAG, "bottom");
						if (!isFooterLoading) {
							new FooterTask().execute();
						}
					}
					if (view.getFirstVisiblePosition() == 0) {
						Log.d(TAG, "top");
						if (!isHeaderLoading) {
							new HeaderTask().execute();
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// mListData was just created empty, so the first header request always starts here, before
		// the adapter is attached.
		if(mListData.size()==0){
			refresh();
		}
		mListAdapter = new SimpleAdapter(this, mListData, R.layout.user_item,
				from, to);
		mListAdapter.setViewBinder(new RelevancesViewBinder(this));
		mListView.setAdapter(mListAdapter);
		mListView.requestFocus();
	}

	/**
	 * Child 1 is the loading view and child 0 the text; the flag set at the end keeps scroll and
	 * tap events from starting a second footer task.
	 */
	private void footerLoading(boolean isLoading) {
		if (isLoading) {
			mFooterView.setDisplayedChild(1);
		} else {
			mFooterView.setDisplayedChild(0);
			// An empty label gets the default, but a label set elsewhere, such as end_of_list, is
			// kept.
			if (mFooterTextView.getText().length() == 0) {
				mFooterTextView.setText(R.string.load_previous);
			}
		}
		isFooterLoading = isLoading;
	}

	private void headerLoading(boolean isLoading) {
		if (isLoading) {
			mHeaderView.setDisplayedChild(1);
		} else {
			mHeaderView.setDisplayedChild(0);
			if (mHeaderTextView.getText().length() == 0) {
				mHeaderTextView.setText(R.string.load_more);
			}
		}
		isHeaderLoading = isLoading;
	}

	public void refresh() {
		if (!isHeaderLoading) {
			new HeaderTask().execute();
		}
	}

	/**
	 * Returns 0 for an empty list so HeaderTask sends no condition; with userids 12, 17 and 15 it
	 * returns 17 and the condition becomes " and u.userid>17".
	 */
	private int getMaxUserId() {
		if (mListData.size() == 0)
			return 0;
		return (Integer) Collections.max(mListData,
				new SortableHashMap("userid")).get("userid");
	}

	/**
	 * With userids 12, 17 and 15 this returns 12, so FooterTask asks for " and u.userid<12".
	 */
	private int getMinUserId() {
		if (mListData.size() == 0)
			return 0;
		return (Integer) Collections.min(mListData,
				new SortableHashMap("userid")).get("userid");
	}



	class FooterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the loading flag is
			// already set when the next scroll event checks it.
			mToastGravity = Gravity.BOTTOM;
			footerLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// For user 7 the reply topic is "nexts/myrelevances/private/7" and the request topic
			// "nexts/actions/private/7/myrelevances".
			String respTopic = "nexts/myrelevances/private/" + mApp.getUserId();
			String reqTopic = String.format("%1$s%2$s/myrelevances", "nexts/actions/private/",
					mApp.getUserId());
			mMessageCount = 0;
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(MQTTRelevancesActivity.this,2, reqTopic, respTopic, callback);
			// The handler callback gets this request's helper, replacing the one from any earlier
			// task.
			mHandlerCallback.setHelper(helper);
			int minUserId = getMinUserId();

			JSONObject obj = new JSONObject();
			try {
				// The limit is sent as the string "10", and the condition stays empty when nothing
				// is loaded yet.
				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "u.userid desc");
				obj.put("userid",mApp.getUserId());
				String condition = "";
				if (minUserId > 0) {
					condition =" and u.userid<"+minUserId;
				}
				obj.put("condition", condition);
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Mirrors FooterTask but asks for userids above the current maximum, and sets TOP so its
	 * result toast is shown.
	 */
	class HeaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mToastGravity = Gravity.TOP;
			headerLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String respTopic = "nexts/myrelevances/private/" + mApp.getUserId();
			String reqTopic = String.format("%1$s%2$s/myrelevances", "nexts/actions/private/",
					mApp.getUserId());
			mMessageCount = 0;
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(MQTTRelevancesActivity.this,2, reqTopic, respTopic, callback);
			mHandlerCallback.setHelper(helper);
			 int maxUserId = getMaxUserId();

			JSONObject obj = new JSONObject();
			try {
				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "u.userid desc");
				obj.put("userid",mApp.getUserId());
				String condition = "";
				if (maxUserId > 0) {
					condition =" and u.userid>"+maxUserId;
				}
				obj.put("condition", condition);
				helper.execute(obj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	/***************************
	 * 接收服务器返回的消息并且转化成应用数据
	 */
	public class MyDataCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public MyDataCallBack(Handler handle) {
			super();
			this.eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable cause) {
			// A lost connection sends codes 0 and 2, switching both header and footer back from
			// their loading views.
			Util.notifyHandler(eventHandler, 0,0);
			Util.notifyHandler(eventHandler, 2,0);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken arg0) {

		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String data = message.toString();
				Log.d(TAG, "topic:" + topic + ",received:" + data);
				// A NOT_FOUND payload becomes code 100, the end-of-list path; any other payload
				// goes under "info" with code 95 so it is parsed in handleMessage through mHandler
				// rather than in this callback.
				if(data.equalsIgnoreCase("NOT_FOUND")){
					Util.notifyHandler(eventHandler, 100, 500);
				}else{	
					Message msg = eventHandler.obtainMessage(95);
					Bundle b = new Bundle();// 存放数据
					b.putString("info", data);
					msg.setData(b);
					eventHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/************
	 * 实现协议
	 */
	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	/**
	 * Field initializers run in order, so mHandlerCallback must be declared above this line or the
	 * Handler would get null.
	 */
	private Handler mHandler = new Handler(mHandlerCallback);
	class MyHandlerCallback extends MQTTRequestHandlerCallback {


		/**
		 * Codes 1 and 0 turn header loading on and off, 3 and 2 do the same for the footer, 95
		 * carries a reply, 99 ends a request that returned data and 100 ends one that found
		 * nothing.
		 */
		public boolean handleMessage(Message msg) {
			boolean ret = false;
			String info = mApp.getString(R.string.end_of_list);
			Log.d(TAG,
					getClass().getName()
							+ " notify:"
							+ msg.what);
			switch (msg.what) {
			case 1:
				headerLoading(true);
				ret = true;
				break;
			case 0:
				headerLoading(false);
				ret = true;
				break;
			case 3:
				footerLoading(true);
				ret = true;
				break;
			case 2:
				footerLoading(false);
				ret = true;
				break;
			case 95:
				Bundle b = msg.getData();
				if (b.containsKey("info")) {
					String myinfo = b.getString("info");
					try {
						JSONObject response = new JSONObject(myinfo);
						// The array key follows whichever count field is present;
						// {"client_count":2,"clients":[...]} reads clients, and a reply with
						// neither keeps NO_KEY, fails the has check and goes to code 100.
						String key="NO_KEY";
						if(response.has("lawyer_count")){
							key="lawyers";
						}else if(response.has("client_count")){
							key="clients";
						}
						if(response.has(key)){
							JSONArray relevances = response.getJSONArray(key);
							mMessageCount = mMessageCount +relevances.length();
							for (int i = 0; i < relevances.length(); i++) {
								JSONObject obj = relevances.getJSONObject(i);
								// Usertypes 3, 2 and 1 get a drawable under useravatar; any other
								// value leaves it unset.
								if(obj.has("usertype")){
									int usertype = obj.getInt("usertype");
									switch (usertype) {
									case 3:
										obj.put("useravatar", R.drawable.admin);
										break;
									case 2:
										obj.put("useravatar", R.drawable.lawyer);
										break;
									case 1:
										obj.put("useravatar", R.drawable.questioner);
										break;
									}
								}
								// Rows are appended in arrival order; sorting waits for code 99.
								mListData.add(SortableHashMap
										.valueOf(obj));
							}
							// Finishing is posted as a separate message 99 instead of being done
							// inline.
							Util.notifyHandler(mHandler, 99, 100);
							ret = true;
						}else{
							Util.notifyHandler(mHandler, 100, 100);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 99:
				this.close();
				// Only when rows arrived: the count goes into the toast text, and sorting
				// ascending by userid then reversing leaves 12, 17, 15 as 17, 15, 12, newest
				// first.
				if (mMessageCount > 0) {
					info = String.format(
							getResources().getString(
									R.string.messages_received), mMessageCount);
					Collections.sort(mListData, new SortableHashMap("userid"));
					Collections.reverse(mListData);
					mListAdapter.notifyDataSetChanged();
				}
				if(mToastGravity == Gravity.TOP)
					Util.toast(MQTTRelevancesActivity.this,info, Toast.LENGTH_SHORT,mToastGravity);
				// Both indicators reset whichever task ran, since only one message path ends a
				// request.
				headerLoading(false);
				footerLoading(false);
				ret = true;
				break;
			case 100:
				this.close();
				if(mToastGravity == Gravity.TOP)
					Util.toast(MQTTRelevancesActivity.this,info, Toast.LENGTH_SHORT,mToastGravity);
				headerLoading(false);
				footerLoading(false);
				// This text is not empty, so later footerLoading(false) calls keep it instead of
				// restoring load_previous.
				mFooterTextView.setText(R.string.end_of_list);
				ret = true;
				break;
			}

			return ret;
		}

	}

}
