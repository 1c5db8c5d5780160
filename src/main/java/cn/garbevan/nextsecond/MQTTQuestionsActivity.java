/*
 * Shows the signed-in user's questions in a list that is paged over MQTT. Tapping the header or
 * scrolling to the top asks for rows newer than the highest actionid shown. Tapping the footer or
 * scrolling to the bottom asks for rows older than the lowest one. Each request builds a JSON
 * query and passes it to an MQTTRequestHelper bound to the user's private topics. MyDataCallBack
 * forwards replies to mHandler as numeric codes, and MyHandlerCallback then parses the rows into
 * mListData, re-sorts them, refreshes the adapter and resets the header and footer switchers.
 * mMessageCount and mToastGravity are shared by both tasks and the handler, so the most recently
 * started request sets them.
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

public class MQTTQuestionsActivity extends MyActivity {
	private static final String TAG = "nexts";
	/**
	 * Sent as the string "limit" of every request, so one page holds at most ten rows.
	 */
	public static final int PAGE_SIZE = 10;
	// Header
	ViewSwitcher mHeaderView;
	TextView mHeaderTextView;
	// Footer
	ViewSwitcher mFooterView;
	TextView mFooterTextView;

	ListView mListView;
	private TheApplication mApp = null;
	private List<HashMap<String, Object>> mListData;
	private SimpleAdapter mListAdapter;
	boolean isHeaderLoading = false;
	boolean isFooterLoading = false;
	/**
	 * Parallel to to: from[i] fills view to[i]. "RAW_DATA" appears twice, so the replies and
	 * show_where views receive the same value and the view binder decides what each shows.
	 */
	final String[] from = { "actionid", "nickname", "updatetime", "title",
			"content", "RAW_DATA", "useravatar", "RAW_DATA" };
	int[] to = { R.id.actionid, R.id.nickname, R.id.updatetime, R.id.title,
			R.id.content, R.id.replies, R.id.avatar, R.id.show_where };

	/**
	 * Reset by each task before its request and increased by every parsed batch in case 95. Case
	 * 99 reads it to decide whether to re-sort and which toast text to use.
	 */
	int mMessageCount = 0;
	/**
	 * Records which end started the current request. Only TOP, set by header requests, produces a
	 * toast in cases 99 and 100.
	 */
	int mToastGravity = Gravity.TOP;
	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	/**
	 * Created during field initialisation, so handleMessage runs on the thread that constructed
	 * the activity, which is the UI thread.
	 */
	private Handler mHandler = new Handler(mHandlerCallback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime_questions);
		init();
		// app init
		mApp = (TheApplication) getApplicationContext();

		// list data init
		mListData = new ArrayList<HashMap<String, Object>>();
		// 试题列表项目窗口
		mListView = (ListView) findViewById(R.id.news_list);

		// list header and footer
		LayoutInflater inflater = LayoutInflater.from(mApp);
		mHeaderView = (ViewSwitcher) inflater.inflate(R.layout.header, null);
		mFooterView = (ViewSwitcher) inflater.inflate(R.layout.footer, null);
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFooterView);

		mHeaderTextView = (TextView) mHeaderView
				.findViewById(R.id.textview_to_load_more);
		mHeaderTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		mFooterTextView = (TextView) mFooterView
				.findViewById(R.id.textview_to_load_more);
		mFooterTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFooterLoading) {
					new FooterTask().execute();
				}
			}
		});

		// items event
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.actionid);
				// the header and footer rows hold no question
				if (tv == null)
					return;
				// Relies on the actionid view holding digits; any other text throws
				// NumberFormatException.
				int actionid = Integer.parseInt(tv.getText().toString());
				Intent intent = new Intent();
				intent.putExtra("ACTION_ID", actionid);
				intent.setClass(MQTTQuestionsActivity.this, TopicActivity.class);
				startActivity(intent);
			}
		});
		// listen to scroll events
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
					// getCount includes the header and footer rows, so this fires once the footer
					// row is visible. On a list shorter than the screen, both this test and the
					// top test pass, and both tasks start.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// scroll to bottom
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
		// load data
		if (mListData.size() == 0) {
			refresh();
		}

		mListAdapter = new QuestionViewAdapter(this, mListData,
				R.layout.question_item, from, to, mHandler);
		mListAdapter.setViewBinder(new QuestionsViewBinder(this));
		mListView.setAdapter(mListAdapter);
		mListView.requestFocus();
	}

	/**
	 * Child 1 is shown while loading and child 0 otherwise. The default label is restored only
	 * when the text is empty, so an end_of_list label set by case 100 stays.
	 */
	private void footerLoading(boolean isLoading) {
		if (isLoading) {
			mFooterView.setDisplayedChild(1);
		} else {
			mFooterView.setDisplayedChild(0);
			if (mFooterTextView.getText().length() == 0) {
				mFooterTextView.setText(R.string.load_previous);
			}
		}
		isFooterLoading = isLoading;
	}

	/**
	 * Works like footerLoading for the header. The isHeaderLoading flag it sets keeps a second
	 * HeaderTask from starting while one is pending.
	 */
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
	 * Uses SortableHashMap("actionid") as the comparator and casts the value to Integer. An empty
	 * list gives 0, which drops the filter. Example: rows 15, 12 and 9 give 15, so the header asks
	 * for " and action.actionid>15".
	 */
	private int getMaxActionId() {
		return mListData.size() == 0 ? 0 : (Integer) Collections.max(mListData,
				new SortableHashMap("actionid")).get("actionid");
	}

	/**
	 * With rows 15, 12 and 9 this gives 9, so the footer asks for " and action.actionid<9". An
	 * empty list gives 0 and no condition.
	 */
	private int getMinActionId() {
		return mListData.size() == 0 ? 0 : (Integer) Collections.min(mListData,
				new SortableHashMap("actionid")).get("actionid");
	}

	/**
	 * Fetches the next older page.
	 */
	class FooterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mToastGravity = Gravity.BOTTOM;
			footerLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// For user id 7, the helper sends on "nexts/actions/private/7/myquestions" and listens
			// on "nexts/myquestions/private/7".
			String respTopic = "nexts/myquestions/private/"
					+ mApp.getUserId();
			String reqTopic = String.format("%1$s%2$s/myquestions",
					"nexts/actions/private/", mApp.getUserId());
			// Cleared before the helper starts, so case 99 counts only the rows from this request.
			mMessageCount = 0;
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(
					MQTTQuestionsActivity.this, 2,
					reqTopic, respTopic, callback);
			// 给回调设置一个helper
			mHandlerCallback.setHelper(helper);

			int minActionId = getMinActionId();
			JSONObject obj = new JSONObject();
			try {
				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "action.actionid desc");
				obj.put("userid", mApp.getUserId());
				String condition = "";
				// The condition stays an empty string for an empty list, so the first page is
				// simply the newest PAGE_SIZE rows.
				if (minActionId > 0) {
					condition = " and action.actionid<" + minActionId;
				}
				obj.put("condition", condition);
				// 启动请求服务
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Left empty on purpose: the loading state is cleared only by handler codes 2, 99 and 100,
		 * never by the task itself.
		 */
		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Fetches rows newer than the top of the list. It uses the same topics and query as
	 * FooterTask, except that it filters on actionid greater than the current maximum.
	 */
	class HeaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mToastGravity = Gravity.TOP;
			headerLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String respTopic = "nexts/myquestions/private/"
					+ mApp.getUserId();
			String reqTopic = String.format("%1$s%2$s/myquestions",
					"nexts/actions/private/", mApp.getUserId());
			mMessageCount = 0;
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(
					MQTTQuestionsActivity.this, 2,
					reqTopic, respTopic, callback);
			// 给回调设置一个helper
			mHandlerCallback.setHelper(helper);

			int maxActionId = getMaxActionId();
			JSONObject obj = new JSONObject();
			try {
				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "action.actionid desc");
				obj.put("userid", mApp.getUserId());
				String condition = "";
				if (maxActionId > 0) {
					condition = " and action.actionid>" + maxActionId;
				}
				obj.put("condition", condition);
				// 启动请求服务
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Called by the MQTT client. It never touches views itself; it only posts codes to
	 * eventHandler.
	 */
	public class MyDataCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public MyDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable cause) {
			// Code 0 clears the header loading state and code 2 clears the footer's, so a dropped
			// connection stops both indicators.
			Util.notifyHandler(eventHandler, 0, 0);
			Util.notifyHandler(eventHandler, 2, 0);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String data = message.toString();
				Log.d(TAG,
						"topic:" + topic + ",received:" + data);
				// A "NOT_FOUND" reply, in any letter case, posts code 100, which marks the end of
				// the list.
				if (!data.equalsIgnoreCase("NOT_FOUND")) {
					// Code 95 carries the raw reply under "info", so JSON parsing and list changes
					// happen on the handler's thread.
					Message msg = eventHandler
							.obtainMessage(95);
					// 封装返回数据
					Bundle b = new Bundle();
					b.putString("info", data);
					msg.setData(b);
					eventHandler.sendMessage(msg);
				} else {
					Util.notifyHandler(eventHandler,
							100, 500);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
		}
	}

	class MyHandlerCallback extends MQTTRequestHandlerCallback {
		@Override
		public boolean handleMessage(Message msg) {
			boolean ok = false;
			Log.d(TAG, getClass().getName() + " notify:" + msg.what);
			// This text is used unless case 99 received at least one row.
			String info = mApp.getString(R.string.no_message_received);
			switch (msg.what) {
			// Codes 2 and 3 turn footer loading off and on, codes 0 and 1 do the same for the
			// header, and code 4 only redraws the list.
			case 2:
				footerLoading(false);
				ok = true;
				break;
			case 3:
				footerLoading(true);
				ok = true;
				break;
			case 0:
				headerLoading(false);
				ok = true;
				break;
			case 1:
				headerLoading(true);
				ok = true;
				break;
			case 4:
				mListAdapter.notifyDataSetChanged();
				ok = true;
				break;
			// Posted after a batch is parsed. Example: the list holds 15 and 12, and rows 20, 18
			// and 16 arrive. The count is 3, and sorting by the comparator then reversing gives
			// 20, 18, 16, 15, 12, highest first.
			case 99:
				close();
				if (mMessageCount > 0) {
					info = String.format(getResources().getString(
							R.string.messages_received), mMessageCount);
					Collections.sort(mListData, new SortableHashMap("actionid"));
					Collections.reverse(mListData);
					mListAdapter.notifyDataSetChanged();
				}
				if (mToastGravity == Gravity.TOP) {
					Util.toast(MQTTQuestionsActivity.this, info, Toast.LENGTH_SHORT, mToastGravity);
				}
				headerLoading(false);
				footerLoading(false);
				ok = true;
				break;
			// Posted for NOT_FOUND or for a reply without the expected array. The footer label is
			// set after footerLoading(false) so that it reads end_of_list and later resets keep
			// it.
			case 100:
				close();
				if (mToastGravity == Gravity.TOP) {
					Util.toast(MQTTQuestionsActivity.this, info, Toast.LENGTH_SHORT, mToastGravity);
				}
				headerLoading(false);
				footerLoading(false);
				mFooterTextView.setText(R.string.end_of_list);
				ok = true;
				break;
			case 95:
				Bundle b = msg.getData();
				if (b.containsKey("info")) {
					String myinfo = b.getString("info");
					JSONObject response = null;
					try {
						response = new JSONObject(myinfo);
						// A reply with question_count reads "questions", one with reply_count
						// reads "replied_questions", and any other reply looks for "NO_KEY". If
						// the array is missing, code 100 is posted.
						String key = "NO_KEY";
						if (response.has("question_count")) {
							key = "questions";
						} else if (response.has("reply_count")) {
							key = "replied_questions";
						}
						if (response.has(key)) {
							JSONArray actions = response.getJSONArray(key);
							mMessageCount += actions.length();
							for (int i = 0; i < actions.length(); i++) {
								JSONObject obj = actions.getJSONObject(i);
								// Stores a drawable id under "useravatar", which is bound to
								// R.id.avatar. Rows with any other usertype get no avatar entry.
								if (obj.has("usertype")) {
									int usertype = obj
											.getInt("usertype");
									switch (usertype) {
									// 普通用户
									case 1:
										obj.put("useravatar",
												R.drawable.questioner);
										break;
									// 律师
									case 2:
										obj.put("useravatar",
												R.drawable.lawyer);
										break;
									// 管理员
									case 3:
										obj.put("useravatar",
												R.drawable.admin);
										break;
									}
								}
								mListData.add(SortableHashMap.valueOf(obj));
							}
							// Posted only after every row of the batch has been appended, so case
							// 99 sorts the whole batch at once.
							Util.notifyHandler(mHandler,
									99, 100);
							ok = true;
						} else {
							Util.notifyHandler(mHandler,
									100, 100);
						}
					} catch (JSONException e) {
						// A parse error posts no completion code, so the header and footer stay in
						// their loading state until another message clears them.
						e.printStackTrace();
					}
				}
				break;
			}
			// Returning false for unhandled codes, and for a 95 that found no array, lets the
			// Handler fall through to its own handleMessage.
			return ok;
		}
	}

}
