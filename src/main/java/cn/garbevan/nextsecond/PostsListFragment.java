/*
 * Shows a list of posts fetched over MQTT. A clickable header loads newer posts and a clickable
 * footer loads older ones, and reaching either end of the list after scrolling does the same.
 * HeaderTask and FooterTask take the largest or smallest actionid on the main thread, build a JSON
 * query and pass it to MQTTRequestHelper. MyDataCallBack sends each reply to mHandler, where
 * MyHandlerCallback merges the posts into mListData, keeps the list sorted newest first and resets
 * the loading indicators. mListData lives as long as the fragment, so a recreated view reuses rows
 * that are already loaded.
 */
package cn.garbevan.nextsecond;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

public final class PostsListFragment extends Fragment {
	
	/**
	 * Each query sends this as its "limit", written as a string, so one request asks for at most
	 * 10 posts.
	 */
	public static final int PAGE_SIZE = 10;
	
	private static final String TAG = "nexts";
	
	private TheApplication mApp = null;
	
	ListView mListView;
	
	ViewSwitcher mHeaderView;
	TextView mHeaderTextView;
	ViewSwitcher mFooterView;
	TextView mFooterTextView;
	
	private SimpleAdapter mListAdapter;
	private List<HashMap<String,Object>> mListData;
	
	boolean isHeaderLoading = false;
	boolean isFooterLoading = false;
	
	/**
	 * The keys pair by index with the view ids in to, so both arrays must keep the same length and
	 * order. The three RAW_DATA entries bind one row value to delete_checkin, replies and
	 * show_where.
	 */
	final String[] from = new String[] {"actionid","nickname","updatetime","title","content","RAW_DATA","RAW_DATA","useravatar","RAW_DATA"};
	int[] to = new int[] { R.id.actionid,R.id.nickname,R.id.updatetime,R.id.title,R.id.content,R.id.delete_checkin,R.id.replies,R.id.avatar,R.id.show_where };
	
	/**
	 * Each task resets this to 0 before its request, and each message 95 adds its post count.
	 * Message 99 reads it to build the toast text.
	 */
	int mMessageCount = 0;
	/**
	 * HeaderTask sets TOP and FooterTask sets BOTTOM. Messages 99 and 100 only show a toast when
	 * this is TOP, so loading older posts ends with no toast.
	 */
	int mToastGravity = Gravity.TOP;
		
	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	/**
	 * MyDataCallBack runs on the MQTT client's thread and only posts messages here. All list and
	 * view changes therefore happen in MyHandlerCallback on the looper of the thread that built
	 * this Handler.
	 */
	private Handler mHandler = new Handler(mHandlerCallback);
	TextView mUserInfoTextView;
	TextView mOtherInfoTextView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	
		// Requires the app's Application class to be TheApplication, or this cast throws.
		mApp = (TheApplication)getActivity().getApplicationContext();		
			
		LayoutInflater inflater = LayoutInflater.from(mApp);
		mHeaderView = (ViewSwitcher)inflater.inflate(R.layout.header, null);
		mFooterView = (ViewSwitcher)inflater.inflate(R.layout.footer, null);
		
		mHeaderTextView = (TextView)mHeaderView.findViewById(R.id.textview_to_load_more);
		mHeaderTextView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadLatest();
			}});
	
		mFooterTextView = (TextView)mFooterView.findViewById(R.id.textview_to_load_more);
		mFooterTextView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadPrevious();
			}});

		// Created once for each fragment instance, so the rows outlive onCreateView.
		// displayListView loads the first page only while this is empty.
		mListData = new ArrayList<HashMap<String,Object>>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initNewsView(inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again on each resume so the label follows the current login state.
		displayUserInfo();
	}
	
	private View initNewsView(LayoutInflater inflater) {
		View news = inflater.inflate(R.layout.fragment_posts_list, null);
		
		mUserInfoTextView = (TextView)news.findViewById(R.id.user_info);
		mOtherInfoTextView = (TextView)news.findViewById(R.id.other_info);
		
		displayUserInfo();

		displayListView(news);
		
		return news;
	}

	private void displayUserInfo() {
		if(mApp.hasLogin())
		{
			mUserInfoTextView.setText(getString(R.string.has_logined)+":"+mApp.getNickName());
		}
		else
		{
			mUserInfoTextView.setText(R.string.not_login);
		}
	}

	
	/**
	 * Starts with a space and "and", so it can only follow a complete condition. Both tasks add it
	 * after "action.actiontype=1 ".
	 */
	private String getStatusCondition() {
		return " and action.status in (0,1,2)";
	}//getStatusCondition
	

	private void displayListView(View view)
	{
		mListView=(ListView)view.findViewById(R.id.news_list);	
		
		// A recreated view needs its own header and footer: the old list still holds the first ones.
		if(mHeaderView.getParent() != null || mFooterView.getParent() != null)
		{
			mHeaderView = (ViewSwitcher)LayoutInflater.from(mApp).inflate(R.layout.header, null);
			mFooterView = (ViewSwitcher)LayoutInflater.from(mApp).inflate(R.layout.footer, null);
		}
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFooterView);
		
		// Listeners are set again because the header and footer above may have just been inflated
		// fresh.
		mHeaderTextView = (TextView)mHeaderView.findViewById(R.id.textview_to_load_more);
		mHeaderTextView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadLatest();
			}});
		
		mFooterTextView = (TextView)mFooterView.findViewById(R.id.textview_to_load_more);
		mFooterTextView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadPrevious();
			}});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
		@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				if(view == null)
				{
					return;
				}
				// Views that have no R.id.actionid child are ignored. The text that is there must
				// parse as an int, which becomes the ACTION_ID extra.
				TextView tv = (TextView)view.findViewById(R.id.actionid);
				if(tv == null)
				{
					return;
				}
				int actionid = Integer.parseInt(tv.getText().toString());
				Intent intent = new Intent();
				intent.putExtra("ACTION_ID", actionid);
				intent.setClass(getActivity(), TopicActivity.class);
				startActivity(intent);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the header and footer. When the last visible position is
					// count-1 the footer is on screen, and when the first is 0 the header is. A
					// short list can show both and start both loads, each held back only by its
					// own flag.
					if (view.getLastVisiblePosition()==(view.getCount()-1)){
						Log.d(TAG,"bottom");
						loadPrevious();
					}
					if(view.getFirstVisiblePosition()==0){
						Log.d(TAG,"top");
						loadLatest();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}
			
		});
		
		// Runs before the adapter is made. Replies reach mListAdapter only through later handler
		// messages, and by then the lines below have set it on this same thread.
		if(mListData.size()==0)
		{
			loadLatest();
		}
		
		mListAdapter = new QuestionViewAdapter(getActivity(),
			mListData,
			R.layout.question_item,
			from,
			to,
			mHandler);

		mListAdapter.setViewBinder(new QuestionsViewBinder(getActivity()));
		mListView.setAdapter(mListAdapter);
		mListView.requestFocus();
	}/*displayListView*/



/**
 * Codes 0 to 3 set the header or footer to idle or loading, 13 shows a toast with a given text, 95
 * carries posts, 4 refreshes the adapter, 99 ends a request and 100 marks the end of the list. It
 * returns false for any other code, for 13 while detached, and for 95 when parsing fails.
 */
class MyHandlerCallback extends MQTTRequestHandlerCallback
{
	@Override
	public boolean handleMessage(Message msg) {
		
		boolean ok = false;
		
		Log.d(TAG,getClass().getName()+" notify:"+msg.what);
		
		// The default text, used by 99 when no posts came and always by 100.
		String info = mApp.getString(R.string.no_message_received);
		
		switch(msg.what)
		{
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

			case 13:
				if(isAdded())
				{
					info = msg.getData().getString("message");
					Util.toast(getActivity(), info, Toast.LENGTH_SHORT, Gravity.TOP);
					ok = true;
				}
				break;				
				
			case 95:
				//message received
				
				Bundle bundle = msg.getData();
				
				if(bundle.containsKey("posts"))
				{
					String posts = bundle.getString("posts");
					
					try
					{
						JSONArray actions = new JSONArray(posts);
										
						mMessageCount += actions.length();
						
						for(int i=0;i<actions.length();i++)
						{
							JSONObject obj = actions.getJSONObject(i);
							// Turns usertype 1, 2 or 3 into a drawable resource id under
							// "useravatar", which is bound to R.id.avatar. Any other usertype adds
							// no avatar.
							if(obj.has("usertype"))
							{
								int usertype = obj.getInt("usertype");
								switch(usertype)
								{
								case 1:
									obj.put("useravatar", R.drawable.questioner);
									break;
								case 2:
									obj.put("useravatar", R.drawable.lawyer);
									break;
								case 3:
									obj.put("useravatar", R.drawable.admin);
									break;
								}
							}
							mListData.add(SortableHashMap.valueOf(obj));
							// Sorts ascending by actionid and then reverses, so the newest is
							// first. For example, [12,10] plus 11 sorts to [10,11,12] and reverses
							// to [12,11,10]. This happens after each post, not once per batch.
							Collections.sort(mListData, new SortableHashMap("actionid"));
							Collections.reverse(mListData);			
							
							mListAdapter.notifyDataSetChanged();
						}
						
						ok = true;
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					
					// Queued after both success and a JSON error, so message 99 still clears the
					// loading indicators. A bundle without "posts" queues nothing.
					Util.notifyHandler(mHandler,99,100);

				}//if
				
				break;
				

			case 4:
				if(isAdded())
				{
					mListAdapter.notifyDataSetChanged();
				}
				ok = true;
				break;				
				
			case 99:
				
				// Called before the isAdded check, so it runs even when the fragment is detached.
				close();
				
				if(isAdded())
				{
					if(mMessageCount > 0)
					{
						// The count is put into the messages_received format string. For example,
						// three posts in this request give a count of 3.
						info = String.format(getString(R.string.messages_received), mMessageCount);
					}
					
					//notify user for header loading
					if(mToastGravity == Gravity.TOP)
					{
						Util.toast(getActivity(), info, Toast.LENGTH_SHORT, mToastGravity);
					}
					
					Log.d("list count:"+mListData.size());
										
					headerLoading(false);
					footerLoading(false);
				}//if
				ok = true;
				break;
				
			// footerLoading(false) runs first, then the text becomes end_of_list. footerLoading
			// only writes load_previous into empty text, so this text stays on later loads.
			case 100:
				close();
				if(isAdded())
				{
					if(mToastGravity == Gravity.TOP)
					{
						Util.toast(getActivity(), info, Toast.LENGTH_SHORT, mToastGravity);
					}
					headerLoading(false);
					footerLoading(false);
					mFooterTextView.setText(R.string.end_of_list);
				}
				ok = true;	
				break;
		}
		
		return ok;
	}//handleMessage
}//class MyHandlerCallback


/**
 * Only posts messages to eventHandler, because these methods run on the MQTT client's thread. A
 * lost connection sets both the header and the footer back to idle.
 */
public class MyDataCallBack implements MqttCallback{
	private Handler eventHandler = null;
	public MyDataCallBack (Handler handle){
		eventHandler = handle;
	}
	@Override
	public void connectionLost(Throwable cause) {
		Util.notifyHandler(eventHandler, 0,0);
		Util.notifyHandler(eventHandler, 2, 0);
	}
	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		try{
			String data = message.toString();
			Log.d(TAG, "topic:" + topic + ",received:" + data);
			// The reply "NOT_FOUND", in any letter case, becomes message 100. Any other reply goes
			// in message 95 as raw text under "posts".
			if(!data.equalsIgnoreCase("NOT_FOUND"))
			{
				Message msg = eventHandler.obtainMessage(95);	
				Bundle bundle = new Bundle();
				bundle.putString("posts", data);
				msg.setData(bundle);
				eventHandler.sendMessage(msg);					
			}
			else
			{
				Util.notifyHandler(eventHandler, 100,500);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
	}
}
	
	/**
	 * Child 1 of the ViewSwitcher is the loading view and child 0 holds the clickable text.
	 * Nothing changes, not even the flag, while the fragment is detached.
	 */
	private void footerLoading(boolean isLoading)
	{
		if(!isAdded())
		{
			return;	
		}
		if(isLoading){
			mFooterView.setDisplayedChild(1);
		}
		else{
			mFooterView.setDisplayedChild(0);
			if(mFooterTextView.getText().length()==0)
				mFooterTextView.setText(R.string.load_previous);
		}
		
		isFooterLoading = isLoading;
	}/*footerLoading*/
	
	private void headerLoading(boolean isLoading)
	{
		if(!isAdded())
		{
			return;	
		}
		if(isLoading){
			mHeaderView.setDisplayedChild(1);
		}
		else{
			mHeaderView.setDisplayedChild(0);
			if(mHeaderTextView.getText().length() == 0)
				mHeaderTextView.setText(R.string.load_more);
		}
		
		isHeaderLoading = isLoading;
	}/*headerLoading*/	
	
	/**
	 * headerLoading(true) runs in onPreExecute, which happens during execute() on this thread. So
	 * a second call right after the first already finds the flag set and starts no task.
	 */
	private void loadLatest()
	{
		if(!isAdded())
		{
			return;
		}
		
		if(!isHeaderLoading)
		{
			new HeaderTask().execute();
		}
	}
	
	private void loadPrevious()
	{
		if(!isAdded())
		{
			return;	
		}
		
		if(!isFooterLoading)
		{
			new FooterTask().execute();
		}
	}
	
	/**
	 * Returns 0 for an empty list, which the tasks read as "no bound". The value under "actionid"
	 * must be an Integer, or the cast throws. For [12,11,10] this returns 12.
	 */
	private int getMaxActionId()
	{	
		return (mListData.size() == 0)?0:
			(Integer)Collections.max(mListData, new SortableHashMap("actionid")).get("actionid");
	}
	
	/**
	 * For [12,11,10] this returns 10. An empty list gives 0.
	 */
	private int getMinActionId()
	{
		return (mListData.size() == 0)?0:
			(Integer)Collections.min(mListData, new SortableHashMap("actionid")).get("actionid");
	}
	
/**
 * onPreExecute reads mListData on the main thread and stores the bound, so doInBackground never
 * touches the list.
 */
class FooterTask  extends AsyncTask<Void,Void,Void>
{
	private int minActionId;
	
	@Override
	protected void onPreExecute() {
		mToastGravity = Gravity.BOTTOM;
		footerLoading(true);
		minActionId = getMinActionId();
	}	

	@Override
	protected Void doInBackground(Void... params) {
		
		Activity activity = getActivity();
		
		if(activity == null || !isAdded())
		{
			return null;
		}
		
		// Replies come on nexts/posts/private/ plus the IMSI, and the query goes to
		// nexts/actions/private/ plus the IMSI plus /query.
		String respTopic = "nexts/posts/private/" + TheApplication.getIMSI(activity);
		String reqTopic = String.format(
				"%1$s%2$s/query",
				"nexts/actions/private/",
				TheApplication.getIMSI(activity));
						
		mMessageCount = 0;
		MyDataCallBack callback = new MyDataCallBack(mHandler);

		MQTTRequestHelper helper = new MQTTRequestHelper(activity,2,reqTopic,respTopic,callback);
		
		// The new helper is handed to mHandlerCallback before the request goes out.
		mHandlerCallback.setHelper(helper);
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("limit",String.valueOf(PostsListFragment.PAGE_SIZE));
			obj.put("orderby","action.actionid desc");
			
			// With a minimum of 10, the clause is "action.actionid<10 and action.actiontype=1  and
			// action.status in (0,1,2)". Sorted descending with limit 10, it returns the ten posts
			// just below 10. With 0, meaning an empty list, the bound is dropped and the newest
			// posts come back.
			String where = "action.actionid<" + minActionId + " and action.actiontype=1 " 
								+ getStatusCondition();	
			if(minActionId == 0)
			{
				where = "action.actiontype=1 " 
						+ getStatusCondition();
			}
			obj.put("where",where);
			helper.execute(obj);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Left empty because loading ends through handler messages 99, 100 or 0 and 2, not here.
	 */
	@Override
	protected void onPostExecute(Void result) {
	}
}

	
	
class HeaderTask extends AsyncTask<Void,Void,Void> {
	private int maxActionId;
	
	@Override
	protected void onPreExecute() {
		mToastGravity = Gravity.TOP;
		headerLoading(true);
		
		maxActionId = getMaxActionId();
	}
	@Override
	protected Void doInBackground(Void... params) {
		Activity activity = getActivity();
		
		if(activity == null || !isAdded())
		{
			return null;
		}
		
		String respTopic = "nexts/posts/private/" + TheApplication.getIMSI(activity);
		String reqTopic = String.format(
				"%1$s%2$s/query",
				"nexts/actions/private/",
				TheApplication.getIMSI(activity));
						
		mMessageCount = 0;
		MyDataCallBack callback = new MyDataCallBack(mHandler);

		MQTTRequestHelper helper = new MQTTRequestHelper(activity,2,reqTopic,respTopic,callback);
		
		mHandlerCallback.setHelper(helper);
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("limit",String.valueOf(PostsListFragment.PAGE_SIZE));
			obj.put("orderby","action.actionid desc");
			
			// With a maximum of 12 the clause starts "action.actionid>12". A maximum of 0 drops
			// the bound, as in FooterTask.
			String where = "action.actionid>" + maxActionId + " and action.actiontype=1 " 
						+ getStatusCondition();
			
			if(maxActionId == 0)
			{
				where = "action.actiontype=1 " 
						+ getStatusCondition();				
			}
			
			obj.put("where",where);
			
			helper.execute(obj);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

}//class PostsListFragment
