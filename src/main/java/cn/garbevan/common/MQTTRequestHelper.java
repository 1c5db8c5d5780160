/*
 * Performs one MQTT request/response exchange. execute first subscribes to the response topic with
 * the given callback, then publishes the JSON request on the request topic with QoS 2 and blocks
 * until delivery completes. The connected client is kept in mMqttClient and reused by later calls
 * until close() disconnects it. Replies never come back through execute; they go to the
 * MqttCallback. When publishing finds no connection, getErrorCode tells whether the network or the
 * broker was at fault.
 */
package cn.garbevan.common;

import android.content.Context;

import cn.garbevan.nextsecond.TheApplication;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.json.JSONObject;

public class MQTTRequestHelper {

	private static final String TAG = "nexts";
	/**
	 * Taken from the "nexts.broker" system property when it is set, otherwise from the local
	 * default.
	 */
	public static final String BROKER = System.getProperty("nexts.broker", "tcp://localhost:7885");
	
	public static final int MQTT_ERROR_NONE=0;
	public static final int MQTT_ERROR_NETWORK=1;
	public static final int MQTT_ERROR_SERVER=2;
	public static final int MQTT_ERROR_UNKNOWN=99;
	
	private Context mContext = null;
	private TheApplication mApp = null;
	private String mRequestTopicString = null;
	private String mResponseTopicString = null;
	private int mRequestType;
	private MqttCallback mCallBack = null;
	/**
	 * Within this class only publish changes this value, setting it to SERVER or NETWORK; it is
	 * never reset, so it keeps that value after one failure.
	 */
	private int mErrorCode = MQTT_ERROR_NONE;
	private MqttClient mMqttClient = null;
    
    @SuppressWarnings("unused")
	private MQTTRequestHelper(){
    	
    }
    
    /*
     * Request/response communication: the request is published on one topic,
     * the response arrives on another topic through the given callback.
     */
    public MQTTRequestHelper(Context context, int reqtype, String request, String response, MqttCallback callback){
    	mContext = context;
    	mApp = (TheApplication) mContext
				.getApplicationContext(); 
    	mRequestTopicString = request; 
    	mResponseTopicString = response; 
    	mRequestType = reqtype;
    	mCallBack = callback;
    }
    
    public int getErrorCode(){
    	return mErrorCode;
    }
    
    /**
     * Subscribing comes first so the response topic is being listened to before the request goes
     * out. With timeout 60, the connection gets a 60-second connect timeout and a 20-second
     * keep-alive.
     */
    public boolean execute(JSONObject params_obj){
    	get(mRequestType, 10000, 60);
        return post(params_obj);    	
    }
    
    private boolean post(JSONObject data_obj){
		boolean bRet = publish(BROKER,
				mRequestTopicString, data_obj.toString().getBytes());
		Log.d(TAG,"publish " + mRequestTopicString + ":" + bRet);
		Log.d(TAG,"data:" + data_obj.toString());
		// the response returned and processed in each request handler
    	return bRet;
    }
    
    /**
     * A connected client is reused. Otherwise a new client connects with id "<subtype>_<IMSI>",
     * for example "2_" plus the IMSI for map queries, using a non-clean session so the broker
     * keeps the subscription across reconnects. If subscribing fails, mMqttClient becomes null and
     * publish reports the error.
     */
    private void get(int subtype, int keepAlive, int timeout){
		if (mMqttClient == null || !mMqttClient.isConnected()) {
			try {
				String clientId = subtype + "_"
						+ TheApplication.getIMSI(mContext);

				mMqttClient = subscribe(BROKER, clientId,
						mResponseTopicString, mCallBack, timeout, false);
				Log.d(TAG, "subscribed " + mResponseTopicString + " with :" + mMqttClient);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Disconnects only a client that is connected, then closes it; with no client this does
     * nothing.
     */
    public void close() {
        try {
            if (mMqttClient != null && mMqttClient.isConnected()) {
                mMqttClient.disconnect();
            }
            if (mMqttClient != null) {
                mMqttClient.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    
    public static MqttClient subscribe(String uri, String clientId,
			String topicString, MqttCallback callback, int timeout, boolean clean) {
    	MqttClient cli = null;
		try {
			// create an instance of an IMqttClient without persistence
			MqttClient client = new MqttClient(uri, clientId, null);

			// register the callback
			client.setCallback(callback);

			// create an instance of MqttConnectOptions
			MqttConnectOptions conOptions = new MqttConnectOptions();

			conOptions.setCleanSession(clean);
			// The timeout is in seconds, and a value of 0 or less keeps the library's default
			// connect timeout.
			if (timeout > 0) {
				conOptions.setConnectionTimeout(timeout);
			}

			// The keep-alive is 20 s, or 60 s when the timeout exceeds 600.
			int kpalive = 20000;// ms
			if (timeout > 600) {
				kpalive = 60000;
			}

			// the option is in seconds
			conOptions.setKeepAliveInterval(kpalive / 1000);
			
			client.connect(conOptions);

			client.subscribe(topicString, 2);
			Log.d(TAG, "subscribing qos 2 topic:"+topicString);
			cli = client;
		} catch (Exception e) {
			Log.e(TAG, "subscribe error:" + e.toString());
			e.printStackTrace();
		}
		// Returns null on any failure, including a failed connect or subscribe.
		return cli;
	}

    private boolean publish(String uri, String topicString, byte[] payload) {
		try {
			Log.d(TAG, "uri:" + uri + ",topic:" + topicString);
			if (mMqttClient == null || !mMqttClient.isConnected()) {
				Log.e(TAG, "not connected, mqtt client:" + mMqttClient);
				// A working network with an unreachable broker counts as SERVER; no network counts
				// as NETWORK.
				if (mApp.isConnected()) {
					mErrorCode = MQTT_ERROR_SERVER;
				} else {
					mErrorCode = MQTT_ERROR_NETWORK;
				}
				return false;
			}

			MqttTopic topic = mMqttClient.getTopic(topicString);

			MqttMessage message = new MqttMessage(payload);
			message.setQos(2);

			MqttDeliveryToken token = topic.publish(message);

			// Waits in 30-second steps until the QoS 2 exchange completes, which blocks the
			// calling thread; this is why it runs inside the task's background work.
			while (!token.isComplete()) {
				token.waitForCompletion(30000);
			}

			return true;

		} catch (Exception e) { 
			e.printStackTrace();
		}
		return false;
	}
	
}
