/*
 * Searches posts both locally and remotely. A SimpleCursorAdapter shows rows from the
 * QueryActionDBHelper table, and typing in the search box filters them through mFilterLocal.
 * Pressing the search button or the keyboard's search action runs HeaderTask, which clears the
 * table and sends a JSON query over MQTT. MyDataCallBack turns the replies into Handler messages,
 * and MyHandlerCallback stores the arrived posts, requeries the list and switches the header
 * between idle and loading. The loading flag keeps a second search from starting while one is
 * pending.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.PostsViewBinder;
import cn.garbevan.common.Util;
import cn.garbevan.nextsecond.db.QueryActionDBHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends MyActivity {
	
	private static final String TAG = "nexts";
	/**
	 * Sent as the "limit" string in the remote query, so one search asks for at most 50 posts.
	 */
	public static final int PAGE_SIZE = 50;

	private TheApplication mApp = null;
	private SimpleCursorAdapter mDataAdapter;
	private EditText mFilter;
	private QueryActionDBHelper mQueryActionDB = null;
	private SQLiteDatabase mDB;
	ViewSwitcher mHeaderView;
	/**
	 * Set true by HeaderTask.onPreExecute and back to false by messages 0, 99 or 100;
	 * performSearch does nothing while it is set.
	 */
	boolean isHeaderLoading = false;

	private ListView mListView;

	private String mSelection = "";

	private Cursor mListCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		init();
		
		mApp = (TheApplication) getApplicationContext();
		mQueryActionDB = new QueryActionDBHelper(this);
		// This one readable database serves the list cursor, the filter cursor and the delete in
		// HeaderTask; onDestroy closes it.
		mDB = mQueryActionDB.getReadableDatabase();
		mHeaderView = (ViewSwitcher) LayoutInflater.from(mApp).inflate(
				R.layout.header, null);
		// set the header text to blank at first.
		TextView moreByHeader = (TextView) mHeaderView
				.findViewById(R.id.textview_to_load_more);
		moreByHeader.setText(null);
		
		displayListView();
	}

	@Override
	protected void onDestroy() {
		// Cursors are closed before the database they came from, and the database before its
		// helper.
		if( mFilterCursor != null ){
			mFilterCursor.close();
		}
		if( mListCursor != null ){
			mListCursor.close();
		}
		if( mDB != null ){
			mDB.close();
		}
		if( mQueryActionDB != null ){
			mQueryActionDB.close();
		}
		super.onDestroy();
	}

	/**
	 * Parallel to the to array below: columns[i] is bound into view to[i]. So "_id" fills both
	 * actionid and show_where, and snapshot receives both photo and snapshot. Reordering one array
	 * without the other breaks the binding.
	 */
	final String[] columns = new String[] { "_id",
			"nickname", "updatetime", "title", "content", "photo",
			"snapshot", "_id","cnlat","cnlng","userid","replycount","usertype"};

	int[] to = new int[] { R.id.actionid, R.id.nickname, R.id.updatetime,
			R.id.title, R.id.content, R.id.snapshot, R.id.snapshot,
			R.id.show_where, R.id.show_where, R.id.show_where,
			R.id.delete_checkin, R.id.replies,R.id.avatar };

	private void displayListView() {
		mListView = (ListView) findViewById(R.id.news_list);
		// Header views are added before setAdapter, which older Android releases require.
		mListView.addHeaderView(mHeaderView);

		Button searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});

		// The initial list holds all stored rows, newest _id first.
		mListCursor = mQueryActionDB.query(mDB, columns, mSelection, "_id desc", null);

		mDataAdapter = new SimpleCursorAdapter(this, R.layout.question_item,
				mListCursor, columns, to);

		// The binder receives mHandler, so it can post messages to MyHandlerCallback.
		PostsViewBinder binder = new PostsViewBinder(this, mHandler, "queryactions");
		mDataAdapter.setViewBinder(binder);

		// Assign adapter to ListView
		mListView.setAdapter(mDataAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				// Get the cursor, positioned to the corresponding row in the
				// result set
				Cursor cursor = (Cursor) listView.getItemAtPosition(position);

				// Get the action id from this row in the database.
				int actionid = cursor.getInt(cursor
						.getColumnIndexOrThrow("_id"));
				// Opens TopicActivity with the tapped row's _id and the table name "queryactions".
				Intent intent = new Intent();
				intent.putExtra("ACTION_ID", actionid);
				intent.putExtra("KEY_ACTION_TABLE",
						"queryactions");
				intent.setClass(SearchActivity.this, TopicActivity.class);
				startActivity(intent);
			}
		});

		mFilter = (EditText) findViewById(R.id.to_search);
		mFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The provider is set again on every keystroke before filtering. filter() runs
				// mFilterLocal on a worker thread and swaps the returned cursor into the adapter.
				mDataAdapter
						.setFilterQueryProvider(mFilterLocal);
				mDataAdapter.getFilter().filter(s.toString());
			}

		});

		// So that entering 'Enter' could search instead of going to the newline
		// of the editbox.
		mFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search IME action is consumed; any other action returns false and keeps
				// its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					handled = true;
				}
				return handled;
			}
		});

		mDataAdapter.setFilterQueryProvider(mFilterLocal);
		
		mListView.requestFocus();
	}

	/**
	 * Child 1 of the header switcher is the loading view and child 0 the idle one; isHeaderLoading
	 * mirrors which one is shown.
	 */
	private void headerLoading(boolean fireup) {
		if (fireup) {
			mHeaderView.setDisplayedChild(1);
		} else {
			mHeaderView.setDisplayedChild(0);
		}

		this.isHeaderLoading = fireup;
	}
	
	private void performSearch() {
		if( !this.isHeaderLoading ){
			String key = mFilter.getText().toString();
			// Keys shorter than two characters, including an empty box, only set an error and send
			// nothing. For example, "a" is rejected and "ab" is sent.
			if( key.length() < 2 ){
				mFilter.setError(getString(R.string.must_2_words_at_least));
			}else{
				new HeaderTask().execute(key);
			}
		}
	}

	/**
	 * Runs the remote search: onPreExecute marks the header as loading on the UI thread, then
	 * doInBackground builds and sends the MQTT request. Completion arrives later through mHandler,
	 * not through onPostExecute.
	 */
	class HeaderTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			headerLoading(true);
		}

		@Override
		protected Void doInBackground(String... params) {

			// quotes are doubled so the key stays inside the SQL string literal
			String key = params[0].replace("'", "''");

			// Both the response topic and the request topic (ending in "/query") end with the
			// value returned by getIMSI.
			String respTopic = "nexts/posts/private/"
					+ TheApplication.getIMSI(SearchActivity.this);

			String reqTopic = String.format("%1$s%2$s/query",
					"nexts/actions/private/",
					TheApplication.getIMSI(SearchActivity.this));
			
			// reset the previous message counter to 0;
			mMessageCount = 0;
			// remove all the buffered posts
			mQueryActionDB.delAll(mDB);

			// Prepare the MQTT request helper in query mode.
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			// The helper is stored in mHandlerCallback so that case 100 can close it later.
			MQTTRequestHelper helper = new MQTTRequestHelper(SearchActivity.this, 2, reqTopic, respTopic,callback);
			mHandlerCallback.setHelper(helper);

			JSONObject obj = new JSONObject();
			try {
				obj.put("limit", String.valueOf(PAGE_SIZE));
				obj.put("orderby", "action.actionid desc");
				// Matches posts whose actionid is the parentid of any action with the key in its
				// title or content, so a hit in a reply returns its parent post. For the key ab,
				// the inner clause is title like '%ab%' or content like '%ab%'.
				String where = "action.actionid in ( select a.parentid from action a where a.title like '%"
						+ key
						+ "%' or a.content like '%"
						+ key
						+ "%')";
				obj.put("where", where);
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}

	}

	/**
	 * Counts the posts received for the current search. HeaderTask resets it, case 95 adds to it
	 * and case 99 reports it.
	 */
	private int mMessageCount = 0;
	
	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	/**
	 * Created during construction, so the Handler is tied to the main thread's looper.
	 * handleMessage therefore updates the UI there even when MQTT callbacks come from another
	 * thread.
	 */
	private Handler mHandler = new Handler(mHandlerCallback);
	private Cursor mFilterCursor;
	
	class MyHandlerCallback extends MQTTRequestHandlerCallback {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean ok = false;
			Log.d(TAG, getClass().getName() + " notify:"+msg.what );

			// The default toast text, replaced only when case 99 has seen at least one post.
			String info = mApp.getString(R.string.not_found);
			
			switch (msg.what) {
			// request sent
			case 1: {
				headerLoading(true);
				ok = true;
				break;
			}
			// error occurred
			case 0: {
				headerLoading(false);
				ok = true;
				break;
			}
			// posts arrived
			case 95: {
				// The raw reply arrives under "posts". A valid JSON array is counted, stored, and
				// followed by message 99 to refresh the list. If parsing fails, the method returns
				// false and nothing follows.
				Bundle p = msg.getData();
				if (p.containsKey("posts")) {
					String posts = p.getString("posts");
					JSONArray actions = null;
					try {
						actions = new JSONArray(posts);
						mMessageCount += actions.length();
						QueryActionDBHelper action = new QueryActionDBHelper(SearchActivity.this);
						action.insert(actions);
						Util.notifyHandler(mHandler, 99, 100);
						ok = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			// posts stored in the database
			case 99: {
				close();
				if (mMessageCount > 0) {
					info = String.format(getResources().getString(
							R.string.messages_received), mMessageCount);
					// Requeries the original cursor, then filters with "" so the adapter takes a
					// mFilterLocal cursor. The empty key gives like '%%', which matches every
					// non-null value, ordered by updatetime desc.
					mListCursor.requery();
					Log.d("requeried...");
					mDataAdapter.getFilter().filter("");
				}
				Util.toast(SearchActivity.this, info, Toast.LENGTH_SHORT, Gravity.TOP);
				headerLoading(false);
				ok = true;
				break;
			}
			// nothing found or timed out
			case 100: {
				// Reached when the reply text is NOT_FOUND; the toast keeps the default not-found
				// text.
				if(helper != null){
					helper.close();
				}
				Util.toast(SearchActivity.this, info, Toast.LENGTH_SHORT, Gravity.TOP);
				headerLoading(false);
				ok = true;
				break;
			}
			// list content changed
			case 4: {
				// after a search the list shows the filter's cursor
				mDataAdapter.getCursor().requery();
				ok = true;
				break;
			}
			// refresh the search box
			case 5: {
				Bundle b = msg.getData();
				// Setting the text fires onTextChanged, which filters the list with the new text.
				if (b.containsKey("cn.garbevan.PostsViewBinder.filter")) {
					mFilter.setText(b
							.getString("cn.garbevan.PostsViewBinder.filter"));
				}
				ok = true;
				break;
			}
			default:
				break;
			}
			return ok;
		}
		
	}
	
	public class MyDataCallBack implements MqttCallback {

		private Handler eventHandler = null;
	    
	    public MyDataCallBack( Handler handle ){
	    	eventHandler = handle;
	    }

		@Override
		public void connectionLost(Throwable cause) {
			// A lost connection is reported as message 0, which only resets the header.
			Util.notifyHandler(eventHandler, 0, 0);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String data = message.toString();
				Log.d(TAG, "topic:" + topic + ",received:"+data);
				// Any payload other than NOT_FOUND, in any letter case, is forwarded as posts; it
				// is parsed later on the handler's thread.
				if (!data.equalsIgnoreCase("NOT_FOUND")) {
					Bundle b = new Bundle();
					b.putString("posts", data);
					Util.notifyHandler(eventHandler, 95,
							100, b);
				} else {
					Util.notifyHandler(eventHandler, 100, 100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken arg0) {
		}

	}

	/**
	 * Each filter call replaces mFilterCursor with a new cursor, and the adapter takes over the
	 * returned one. For example, the constraint it's becomes it''s, giving title like '%it''s%'.
	 */
	FilterQueryProvider mFilterLocal = new FilterQueryProvider() {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// quotes are doubled so the key stays inside the SQL string literal
			String key = constraint.toString().replace("'", "''");
			mFilterCursor = mQueryActionDB.query(mDB, columns,
					"title like '%"+ key +"%'" +
					" or content like '%"+ key +"%'" +
					" or nickname like '%"+ key +"%'",
					"updatetime desc", null);
			return mFilterCursor;
		}
	};
}
