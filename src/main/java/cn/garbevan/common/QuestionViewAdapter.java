/*
 * List adapter over maps that adds an admin-only delete action to each row and removes the row
 * after the server confirms. getView reads the action id from a JSONObject tag already on the
 * row's delete button. A click asks for confirmation, and DeleteTask then sends the delete over
 * MQTT, drops the entry from the backing list and reports to the caller's handler. The list given
 * to the constructor is the same one the task changes.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.garbevan.nextsecond.R;
import cn.garbevan.nextsecond.TheApplication;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionViewAdapter extends SimpleAdapter 
{
	private Handler mHandler = null;
	private Context mContext;
	private TheApplication mApp;
	private List<HashMap<String, Object>> mListData;
	
	public QuestionViewAdapter(Context context, 
			List<HashMap<String, Object>> data, 
			int resource, 
			String[] from, 
			int[] to, Handler handler)
	{
		super(context, data, resource, from, to);		
		mContext = context;		
		mHandler = handler;
		mApp = (TheApplication) mContext.getApplicationContext();
		// The same list object the superclass displays; DeleteTask removes entries from it by
		// position.
		mListData = data;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = super.getView(position, convertView, parent);
		final int pos = position;
		
		ImageButton iButton = (ImageButton) v.findViewById(R.id.delete_checkin);
		if (iButton != null) {
			// The button shows only when it carries a tag and the user is a logged-in admin; the
			// click re-checks both, since login state can change after binding.
			if (iButton.getTag() != null && mApp.hasLogin() &&
				mApp.isAdmin())
			{
				iButton.setVisibility(View.VISIBLE);				
				
				JSONObject json = (JSONObject) iButton.getTag();
				try {
					final int actionid = json.getInt("actionid");					
		
					iButton.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							if (mApp.hasLogin() && mApp.isAdmin())
								delete(actionid, pos);
							else
								Util.toast((Activity) mContext, R.string.must_login_before_delete, 
										Toast.LENGTH_SHORT, Gravity.TOP);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
			else {
				iButton.setVisibility(View.GONE);
			}
		}
		
		return (v);
	}
	
	private void delete(final int actionid, final int position){		
		new AlertDialog.Builder(mContext)
		  .setTitle(mContext.getString(R.string.app_name))
		  .setIcon(R.drawable.ic_launcher)
		  .setMessage(String.format(mContext.getString(R.string.confirm_to_delete_question), 
				  			actionid))
		  .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeleteTask task = new DeleteTask();				
				task.execute(actionid, mContext, mHandler, position);							
			}
		  })
		  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();				
				}
		  })
		  .show();
	}	
	
	/**
	 * An inner, non-static class, so it can reach the adapter's mListData. Its own mApp, mContext
	 * and mHandler shadow the adapter's and are filled from params in this order: action id
	 * (Integer), Context, Handler, position (Integer).
	 */
	public class DeleteTask extends AsyncTask<Object, Void, Boolean> 
	{		
		private static final String TAG = "nexts";
		
		private TheApplication mApp = null;
		private Context mContext = null;
		private Handler mHandler = null;
		private int mPosition = -1;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {						
	        boolean rc = false;
			
	        Integer actionid = (Integer) params[0];
	        if (actionid == null) {	        	
	        	return Boolean.FALSE;
	        }
	        else {
	        	mContext = (Context) params[1];
				mApp = (TheApplication) mContext.getApplicationContext();
				
				mHandler = (Handler) params[2];
				mPosition = (Integer) params[3];
	        }
	        
	        // For user 12 and action 42, this gives the request topic
	        // "nexts/actions/private/12/delete/42" and the response topic
	        // "nexts/messages/private/12".
	        String reqTopic = "nexts/actions/private/" + mApp.getUserId() + "/delete" + "/" + actionid;
	        String respTopic = "nexts/messages/private/" + mApp.getUserId();
	        	
			MessageCallBack callback;
			try {
				callback = new MessageCallBack();
				MQTTRequestHelper helper = new MQTTRequestHelper(mContext,
						7,
						reqTopic, respTopic, callback);
				JSONObject content = new JSONObject();
				content.put("userid", mApp.getUserId());
				// True only when the helper reports success; a JSONException leaves rc false.
				rc = helper.execute(content);
				if (rc) {
					Log.i(TAG, "submit delete action ok");			
				}
				else {
					Log.e(TAG, "submit delete action failed");
				}
			} catch (JSONException e) {		    			
				e.printStackTrace();
			}
			
			return rc;			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {			
			// Runs on the UI thread, so the list removal happens there. On success the handler
			// gets code 4; on failure it gets code 13 with the delete_failed text under "message".
			if (result) {
				if (mPosition != -1) {
					mListData.remove(mPosition);
				}
				Util.notifyHandler(mHandler, 4, 0);
			}
			else {
				Message msg = mHandler.obtainMessage(13);
				Bundle data = new Bundle();
				data.putString("message", mContext.getString(R.string.delete_failed));
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}
}
