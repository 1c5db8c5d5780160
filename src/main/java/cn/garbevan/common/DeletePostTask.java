package cn.garbevan.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.garbevan.nextsecond.R;
import cn.garbevan.nextsecond.TheApplication;
import cn.garbevan.nextsecond.db.ActionDBHelper;
import cn.garbevan.nextsecond.db.QueryActionDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes an action on the server over MQTT, then its local copies (latest list and search results). params holds the action id
 * (Integer), a Context, a Handler and a fourth entry that is a Boolean or null, so it needs at
 * least four entries.
 */
public class DeletePostTask extends AsyncTask<Object, Void, Boolean> {
	private static final String TAG = "nexts";

	private TheApplication mApp = null;
	private Context mContext = null;
	private Handler mHandler = null;

	public DeletePostTask() {
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean b = false;
		
		Integer actionid = (Integer)params[0];
		mContext = (Context) (params[1]);
		mApp = (TheApplication) (mContext.getApplicationContext());
		mHandler = (Handler) (params[2]);
		// the failure is reported through the handler stored above
		if( actionid == null )
			return false;
		//为false时不会删除本地的信息
		boolean b_deldb = true;
		if( params[3] != null && params[3] instanceof Boolean)
			b_deldb = (Boolean)params[3];

		String reqTopic = "nexts/actions/private/" + mApp.getUserId() + "/delete/" + actionid;
		String respTopic = "nexts/messages/private/"+mApp.getUserId();
		
		try {
				MessageCallBack user_listener=new MessageCallBack();
				MQTTRequestHelper helper=new MQTTRequestHelper(mContext,
                        7,reqTopic,respTopic,user_listener);
				
				JSONObject req = new JSONObject();
				req.put("userid", mApp.getUserId());
				
				b=helper.execute(req);
				// The local row is removed only after the server confirms, and only when the
				// fourth param is not false.
				if(b)
				{
					if( b_deldb )
					{
						//delete local database
						ActionDBHelper action = new ActionDBHelper(mApp);
						action.del(actionid);
						action.close();
						action = new QueryActionDBHelper(mApp);
						action.del(actionid);
						action.close();
					}
				}
				else
					Log.e(TAG,"submit delete action failed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Success sends what 4. Failure sends what 13 with the text under "message".
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Util.notifyHandler(mHandler, 4, 0);
		} else {
			Message msg=mHandler.obtainMessage(13);
			Bundle mBundle= new Bundle();
			mBundle.putString("message", mContext.getString(R.string.delete_failed));
			msg.setData(mBundle);
			mHandler.sendMessage(msg);
		}
	}

}
