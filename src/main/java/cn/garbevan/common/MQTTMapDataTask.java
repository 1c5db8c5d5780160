/*
 * Runs one map query over MQTT on a background thread. It builds per-device request and response
 * topics from the IMSI, creates an MQTTRequestHelper, hands it to the handler so the handler can
 * close the connection later, and publishes a JSON query. Results do not come back here; they
 * arrive through the MqttCallback passed to execute.
 */
package cn.garbevan.common;

import android.content.Context;
import android.os.AsyncTask;

import cn.garbevan.nextsecond.TheApplication;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMapDataTask extends AsyncTask<Object, Void, Boolean> {

	Context mContext = null;
	MQTTRequestHandler mHandler = null;
	TheApplication mApp = null;
	MqttCallback mCallback = null;
	Integer mCount = null;
	String mWhere = null;

	private MQTTMapDataTask() {

	}

	public MQTTMapDataTask(Context c, MQTTRequestHandler h) {
		mContext = c;
		mHandler = h;
	}

	@Override
	protected void onPreExecute() {
		Util.notifyHandler(mHandler, 7, 0);
	}

	/**
	 * params must be a MqttCallback, a String where clause and an Integer limit, in that order.
	 * The clause is joined to the type filter, so "userid=5" becomes "userid=5 and
	 * action.actiontype=1 ". Returns whether the publish completed.
	 */
	@Override
	protected Boolean doInBackground(Object... params) {

		mCallback = (MqttCallback) params[0];
		mWhere = (String) params[1];
		mCount = (Integer) params[2];
		mApp = (TheApplication) mContext.getApplicationContext();

		String responseTopic = "nexts/posts/private/"
				+ TheApplication.getIMSI(mContext);
		String requestTopic = String
				.format("%1$s%2$s/query",
						"nexts/actions/private/",
						TheApplication.getIMSI(mContext));

		MQTTRequestHelper helper = new MQTTRequestHelper(mContext,
				2, requestTopic, responseTopic,
				mCallback);
		mHandler.setHelper(helper);

		JSONObject params_obj = new JSONObject();
		try {
			params_obj.put("limit", mCount.toString());
			params_obj.put("orderby", "action.actionid desc");
			params_obj.put("where", mWhere + " and action.actiontype=1 ");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return helper.execute(params_obj);
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

}
