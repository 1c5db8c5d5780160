/*
 * Shows a self-service directory that is browsed over MQTT. displayListView starts a HeaderTask,
 * which subscribes to a topic; MyDataCallBack then forwards each reply to mHandler as numbered
 * messages. The handler parses JSON: a reply with "categories" refills mData, which MyAdapter
 * renders as rows, and any other reply fills the law and explain answer texts. Inside a
 * FragmentActivity only the description view is bound. Otherwise the activity supplies the list
 * and answer panels, the title, and expand/collapse buttons whose state lives in mCollapse1 and
 * mCollapse2.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.garbevan.nextsecond.R;
import cn.garbevan.nextsecond.TheApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicListView {
	private static final String TAG = "nexts";
	
	private Context mContext = null;
	private TheApplication mApp;
	
	/**
	 * Shared by the handler, which clears and refills it in message 95, and by MyAdapter, which
	 * reads it on every getCount and getView.
	 */
	private List<Map<String, Object>> mData;//用于存储自助服务目录列表项的数据
	
	/**
	 * Line limit for a collapsed answer text; init replaces the default 10 with calcMaxLine's
	 * value, but only outside a FragmentActivity.
	 */
	private short mTextMaxLine=10;
	
	public static final String KEY_CATEGORIES = "categories";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_DESCRPTION = "descrption";
	public static final String KEY_LAW = "law";
	public static final String KEY_EXPLAIN = "explain";
	
	private MyAdapter mListViewAdapter=null;
	private ListView mListView = null;	
	/**
	 * Set by message 95 from the kind of reply received and read by message 99 to choose between
	 * updating the list and updating the answer.
	 */
	private boolean mShowListView = true;
	
	/**
	 * Makes headerLoading idempotent, so a repeated show or hide request does nothing.
	 */
	private boolean isHeaderLoading = false;
	
	private View mListViewPanel = null;
	private View mAnswerViewPanel = null;
	
	private TextView mDescrption = null;
	private TextView mTitle = null;
	private TextView mAnswerLaw = null;
	private TextView mAnswerExplain = null;
	
	/**
	 * Child 0 shows the prompt text and child 1 the loading view.
	 */
	private ViewSwitcher mHeaderView = null;
	
	private View mFragmentView = null;
	
	private boolean mCollapse1 = true;//law是否折叠显示
	private boolean mCollapse2 = true;//explain是否折叠显示
	
	//headerLoading的状态
	private final short SHOW_LOADING = 1;
    private final short HIDE_LOADING_WITH_DATA = 2;
    private final short HIDE_LOADING_WITHOUT_DATA = 3;

	/**
	 * Replaced by each requestData call and disconnected by close once a reply or the timeout is
	 * handled.
	 */
	private MqttClient mMqttClient = null;
	
	//处理MQTT回调及界面更新
	private Handler mHandler = new Handler(new MyHandlerCallback());

	public DynamicListView(Context context, ListView lv){
		init(context, lv);
	}

	/**
	 * mFragmentView must be set before init, because init reads it in the FragmentActivity branch.
	 */
	public DynamicListView(Context context, ListView lv,View fragmentView){
		mFragmentView = fragmentView;
		init(context, lv);
	}
	private void init(Context c, ListView lv) {
		this.mContext=c;		
		this.mListView=lv;		
		this.mShowListView=true;
		
		mApp = (TheApplication) (mContext.getApplicationContext());
		
		LayoutInflater inflater =LayoutInflater.from(mApp);
		// The context must be an Activity, or this cast throws.
		Activity activity = (Activity)mContext;
		
		if( mContext instanceof FragmentActivity )
		{				
			//左边的服务类别只由一个descrption即可
			if( mFragmentView != null )
				mDescrption = (TextView)mFragmentView.findViewById(R.id.descrption);
		}
		else		
		{
			mTitle=(TextView)activity.findViewById(R.id.title);
			
			mListViewPanel = activity.findViewById(R.id.list_view_panel);
			mAnswerViewPanel = activity.findViewById(R.id.answer_view_panel);
			mAnswerLaw = (TextView)activity.findViewById(R.id.law);
			mAnswerExplain = (TextView)activity.findViewById(R.id.explain);
			mDescrption = (TextView)activity.findViewById(R.id.descrption);
			
			mTextMaxLine = calcMaxLine(activity);
			
			final ImageButton show1 = (ImageButton) activity.findViewById(R.id.show1);
			final ImageButton hide1 = (ImageButton) activity.findViewById(R.id.hide1);
			
			// Expands the law text when it is collapsed and show1 is visible, and collapses it
			// when it is expanded and hide1 is visible. If the text fits within mTextMaxLine,
			// show1 stays invisible, so a click on the text does nothing.
			View.OnClickListener click1 =  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mCollapse1 && show1.getVisibility() == View.VISIBLE ){					
						show1.setVisibility(View.INVISIBLE);
						hide1.setVisibility(View.VISIBLE);
						mAnswerLaw.setMaxLines(Integer.MAX_VALUE);
						mCollapse1=false;
					}	
					else if(!mCollapse1 && hide1.getVisibility() == View.VISIBLE ){					
						hide1.setVisibility(View.INVISIBLE);
						show1.setVisibility(View.VISIBLE);
						mAnswerLaw.setMaxLines(mTextMaxLine);
						mCollapse1=true;
					}	
				}
			};
			
			show1.setOnClickListener(click1);
			hide1.setOnClickListener(click1);
			mAnswerLaw.setOnClickListener(click1);
		
			final ImageButton show2 = (ImageButton) activity.findViewById(R.id.show2);
			final ImageButton hide2 = (ImageButton) activity.findViewById(R.id.hide2);
			
			//click2对应的处理事件
			View.OnClickListener click2 =  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mCollapse2 && show2.getVisibility() == View.VISIBLE ){
											
						show2.setVisibility(View.INVISIBLE);
						hide2.setVisibility(View.VISIBLE);
						mAnswerExplain.setMaxLines(Integer.MAX_VALUE);
						mCollapse2=false;
					}	
					else if(!mCollapse2 && hide2.getVisibility() == View.VISIBLE ){					
						hide2.setVisibility(View.INVISIBLE);
						show2.setVisibility(View.VISIBLE);					
						mAnswerExplain.setMaxLines(mTextMaxLine);
						mCollapse2=true;
					}	
				}
			};
			
			show2.setOnClickListener(click2);
			hide2.setOnClickListener(click2);
			mAnswerExplain.setOnClickListener(click2);
		
		}
		// The header is added here, before displayListView sets the adapter on the list.
		mHeaderView = (ViewSwitcher)inflater.inflate(R.layout.self_service_header, null);
		mListView.addHeaderView(mHeaderView);
		//创建一个列表数据源，列表项一致，需要放置不同的数据，通过新建多个Map的方法来实现
		mData=new ArrayList<Map<String,Object>>();
	}
	

	private void adjustTextViewBeforeUpdate()
	{
		// A new answer starts collapsed, whatever the previous one was left at.
		mAnswerLaw.setMaxLines(mTextMaxLine);
		mAnswerExplain.setMaxLines(mTextMaxLine);
		mCollapse1 = mCollapse2 = true;
		((Activity)mContext).findViewById(R.id.hide1).setVisibility(View.INVISIBLE);
		((Activity)mContext).findViewById(R.id.hide2).setVisibility(View.INVISIBLE);
	}
	/**
	 * Runs from message 4, posted 100 ms after the texts are set, which gives layout time to
	 * update the line counts. For example, with a limit of 10 and a law text of 12 lines, show1
	 * becomes visible; with 10 lines it stays hidden.
	 */
	private void adjustTextViewAfterUpdate()
	{
		Activity a = (Activity)mContext;
		final ImageButton show1 = (ImageButton) a.findViewById(R.id.show1);
		int l = mAnswerLaw.getLineCount();
		Log.d(TAG,"current line1 num:"+l);
		if( l <= mTextMaxLine )
		{
			//The view is invisible, but it still takes up space for layout purposes.
			show1.setVisibility(View.INVISIBLE);
		}
		else
			show1.setVisibility(View.VISIBLE);
				
		final ImageButton show2 = (ImageButton) a.findViewById(R.id.show2);
		l = mAnswerExplain.getLineCount();
		Log.d(TAG,"current line2 num:"+l);
		if( l <= mTextMaxLine )
			show2.setVisibility(View.INVISIBLE);
		else
			show2.setVisibility(View.VISIBLE);
	}
	private void switchView(boolean showlist)
	{
    	// Only the activity layout supplies both panels, so inside a fragment the view is never
    	// switched.
    	if( mListViewPanel != null && mAnswerViewPanel != null )
		{
	        if(showlist){ 
	        	mListViewPanel.setVisibility(View.VISIBLE);
	        	mAnswerViewPanel.setVisibility(View.GONE);
	        }
	        else{
	        	mListViewPanel.setVisibility(View.GONE);
	        	mAnswerViewPanel.setVisibility(View.VISIBLE);
	        }
		}
    	else
    		Log.d(TAG,"null panel,ignored");
	}
	
	/**
	 * Because of the isHeaderLoading guard, a hide that arrives when nothing is loading is
	 * ignored. A 5 s timeout that fires after data has already been shown therefore cannot replace
	 * the prompt with the no-data text.
	 */
	private void headerLoading(short state){
		TextView tv = (TextView)mHeaderView.findViewById(R.id.textview_to_select_next);
		
        switch(state){
            case SHOW_LOADING:
                if (!isHeaderLoading){
                    mHeaderView.setDisplayedChild(1);
                    isHeaderLoading = true;
                }
                break;
            case HIDE_LOADING_WITH_DATA:
                if (isHeaderLoading){
                    mHeaderView.setDisplayedChild(0);
                    tv.setText(R.string.select_next);
                    isHeaderLoading = false;
                }
                break;
            case HIDE_LOADING_WITHOUT_DATA:
                if (isHeaderLoading){
                    mHeaderView.setDisplayedChild(0);                       
                    tv.setText(R.string.no_data);
                    isHeaderLoading = false;
                }
                break;
        }
    }
	/**
	 * Returns true for handled codes. It returns false for unknown codes, and for message 95 when
	 * the bundle lacks "data" or "topicstr" or the JSON fails to parse, in which case no update is
	 * posted.
	 */
	class MyHandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg) {
			boolean b = false;
			Log.d(TAG,getClass().getName()+" notify:"+msg.what);
			switch( msg.what ){
			case 0:
				//连接断开
				headerLoading(HIDE_LOADING_WITH_DATA);
				b = true;
				break;
			case 1:
				headerLoading(SHOW_LOADING);
				b = true;
				break;
			case 4:
				//答案文本更新完成后调整展开按钮
				adjustTextViewAfterUpdate();
				b = true;
				break;
			case 95:
			{
				//收到MQTT数据，解析后再通知界面更新
				Bundle mb = msg.getData();
				if(mb.containsKey("data")&& mb.containsKey("topicstr")) 
				{
					String data = mb.getString("data");
					String topicstr = mb.getString("topicstr");
					
					Bundle b2 = new Bundle();
					try {
						JSONObject jsonObject = new JSONObject(data);

						if( jsonObject.has(KEY_CATEGORIES) )
						{
							String descrption;
							//提取最表层的目录名
							int n = topicstr.lastIndexOf("/");
							if( topicstr.substring(n+1).equalsIgnoreCase("public") )
								descrption = mContext.getString(R.string.title_activity_self_service);
							else
								descrption = parseTitle(topicstr);
							
							// The description is HTML, because message 99 renders it with
							// Html.fromHtml; "<br>" puts the server's description on a new line.
							if( jsonObject.has(KEY_DESCRPTION) )
								descrption += "<br>" + jsonObject.getString(KEY_DESCRPTION);
							
							b2.putString(KEY_DESCRPTION, descrption);
							
							JSONArray categories = jsonObject.getJSONArray(KEY_CATEGORIES);
							// Each directory reply replaces the rows. Items without "category"
							// are skipped.
							mData.clear();
							for(int i=0;i<categories.length();i++){
								JSONObject tjo=categories.getJSONObject(i);
								if( tjo.has(KEY_CATEGORY) )
								{
									Map<String, Object> map=new HashMap<String, Object>();
									map.put(KEY_CATEGORY, tjo.getString(KEY_CATEGORY));
									mData.add(map);
								}
							}	
							mShowListView = true;
						}
						else
						{
							// The answer title is set directly here, while law and explain travel
							// in the bundle to message 99.
							mShowListView = false;
							
							String title = parseTitle(topicstr);
							mTitle.setText(title);
							
							// An empty or absent law or explain is left out of the bundle, so
							// message 99 does not call setText on that view, and the view keeps
							// what it showed before.
							if( jsonObject.has(KEY_LAW) && jsonObject.getString(KEY_LAW).length() > 0 )
								b2.putString(KEY_LAW, jsonObject.getString(KEY_LAW));
							if( jsonObject.has(KEY_EXPLAIN) && jsonObject.getString(KEY_EXPLAIN).length() > 0 )
								b2.putString(KEY_EXPLAIN, jsonObject.getString(KEY_EXPLAIN));
						}
						// Posts message 99 with the parsed bundle after 100 ms, so the views are
						// updated in a separate handler pass.
						Util.notifyHandler(mHandler, 99, 100, b2);

						b = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case 99:
			{
				//解析完数据由这里更新
				close();
				switchView(mShowListView);
				Bundle mb=msg.getData();
				if( mShowListView )
				{
					if(mb.containsKey(KEY_DESCRPTION)){
						mDescrption.setText(Html.fromHtml(mb.getString(KEY_DESCRPTION)));
					}
					// The adapter is non-null here because displayListView creates it before
					// starting the task that leads to this message.
					mListViewAdapter.notifyDataSetChanged();
				}
				else
				{
					adjustTextViewBeforeUpdate();
					
					if(mb.containsKey(KEY_LAW)){					
						mAnswerLaw.setText(Html.fromHtml(mb.getString(KEY_LAW)));
					}
					if(mb.containsKey(KEY_EXPLAIN)){ 
						mAnswerExplain.setText(Html.fromHtml(mb.getString(KEY_EXPLAIN)));
					}
					Util.notifyHandler(mHandler, 4, 100/*ms*/);
				}
				headerLoading(HIDE_LOADING_WITH_DATA);
				b = true;
				break;			
			}
			// Arrives either from a "NOT_FOUND" reply or from the 5000 ms timeout that HeaderTask
			// schedules.
			case 100:
				//无数据或超时
				close();
				headerLoading(HIDE_LOADING_WITHOUT_DATA);
				b = true;
				break;
			default:
				break;
		}
		return b;
		}
	}
	/**
	 * Runs on HeaderTask's background thread. Replies come back through MyDataCallBack, which
	 * posts to mHandler, not through a return value.
	 */
	private void requestData(String topic) {
		if (mData == null) 
			mData = new ArrayList<Map<String, Object>>();
		String clientId = "15_"+TheApplication.getIMSI(mContext);
		MyDataCallBack user_listener=new MyDataCallBack(mHandler);
		mMqttClient = mApp.subscribe(clientId, topic, user_listener,60,true);
	}
	private void close()
	{
		// Disconnects a connected client and releases it. The instance is kept until the next
		// requestData replaces it.
		if(mMqttClient!=null){
			try {
				if(mMqttClient.isConnected())mMqttClient.disconnect();
				mMqttClient.close();
			} catch (MqttException e1) {
				e1.printStackTrace();
			}				
		}
	}
	/**
	 * The adapter is created once and reused across calls; each call starts a fresh subscription
	 * through a new HeaderTask.
	 */
	public void displayListView(String topic) {
		if(mListViewAdapter==null)
			mListViewAdapter=new MyAdapter(mContext);
		
		HeaderTask task = new HeaderTask();
		task.execute(topic);
		
		mListView.setAdapter(mListViewAdapter);
	}
	
	/*
	 * 定义listview中item的布局。
	 * 需要注意 的是getView方法中为每个Item窗口准备数据的时候，需要把数据先放入Map，
	 * 再从Map中取出。需要主义的是从Map中取出来的时，必须进行类型转换转成String或者Integer型，
	 * 然后再设置给对象，否则会出现异常。
	 */
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public MyAdapter(Context context){
			mInflater=LayoutInflater.from(context);
		}
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int index) {
			return mData.get(index);
		}

		/**
		 * Every row reports id 0; rows are identified only by position.
		 */
		public long getItemId(int index) {
			return 0;
		}
		//用来显示放置在listview数据集合中每一项数据的窗口，即每一项的布局
		public View getView(int position, View convertView, ViewGroup parent) {
			//用来直接获得每一项窗口组件的集合
			ViewHolder holder=null;
			// A recycled row reuses its ViewHolder from the tag, so findViewById runs only for
			// newly inflated rows.
			if(convertView==null){
				//用来保存self_service_list_item布局中的组件
				holder=new ViewHolder();
		
				//用来加载self_service_list_item布局
				convertView=mInflater.inflate(R.layout.self_service_list_item, null);
				holder.category=(TextView)convertView.findViewById(R.id.category);
							
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			//为各个组件填充数据，如果Map中存有，则都以String类型取出来设置给组件，然后动态显示到界面
			holder.category.setText((String)mData.get(position).get(KEY_CATEGORY));
			
			return convertView;
		}
		
	}	

	
	/**
	 * onPreExecute and onPostExecute run on the UI thread. The timeout is posted only after
	 * requestData returns, so the 5 s count starts once the subscribe call has finished.
	 */
	class HeaderTask extends AsyncTask<String, Void, Void>{

        @Override
        protected void onPreExecute(){
            // a timeout left from an earlier request must not end this one
            mHandler.removeMessages(100);
            headerLoading(SHOW_LOADING);
        }

        @Override
        protected Void doInBackground(String... params) {
            String topic=params[0];
            requestData(topic);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
        	//超时后按无数据处理
        	Util.notifyHandler(mHandler, 100, 5000/*ms*/);
            super.onPostExecute(result);
        }
    }

	public final class ViewHolder{
		public TextView category;
	}

	//根据屏幕密度计算答案页面textview的最大行数
	public static short calcMaxLine(Activity activity)
	{
		// Densities without a case keep the default of 10. For example, DENSITY_XHIGH gives 30 and
		// DENSITY_LOW gives 5.
		short max_line = 10;
		DisplayMetrics dm = new DisplayMetrics();
		
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		switch( dm.densityDpi )
		{
		case DisplayMetrics.DENSITY_HIGH:
			max_line = 15;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			max_line = 10;
			break;
		case DisplayMetrics.DENSITY_LOW:
			max_line = 5;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			max_line = 30;
			break;
		default:
		}
		
		return max_line;
	}

	/**
	 * The MQTT client calls these methods on its own thread, so they only post messages to the
	 * handler and leave the views untouched.
	 */
	private class MyDataCallBack implements MqttCallback{
		private Handler eventHandler=null;

		public MyDataCallBack(Handler handler){			
			this.eventHandler=handler;				
		}
		
		@Override
		public void connectionLost(Throwable cause) {
			// Message 0 hides the loading view and restores the prompt text.
			Util.notifyHandler(eventHandler, 0,0);			
		}	

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception{
			try {		
				String data=message.toString();
				Log.d(TAG,"topic:"+topic+",received:"+data);
					
				// A "NOT_FOUND" reply, in any letter case, becomes message 100 after 100 ms, which
				// is shown as no data.
				if( !data.equalsIgnoreCase("NOT_FOUND") )
				{
					Bundle b = new Bundle();						
	   				b.putString("data", data);
	   				b.putString("topicstr", topic);
					Util.notifyHandler(eventHandler, 95,0,b);	
				}
				else
					Util.notifyHandler(eventHandler, 100,100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}

	/**
	 * Returns the text after the first "nexts/selfservice/public/" found anywhere in the topic,
	 * for example "x/y" from "nexts/selfservice/public/x/y". It returns "" when the prefix is
	 * absent.
	 */
	public static String parseTitle(String topicstr) {
		String prefix= "nexts/selfservice/public/";
		String title = "";
		int n = topicstr.indexOf(prefix);
		if(n!=-1){
			title=topicstr.substring(n+prefix.length());
		}
		return title;
	}
}
