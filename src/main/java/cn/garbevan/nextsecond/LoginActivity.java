/*
 * Checks that both fields are filled and then runs LoginTask. The task builds an MQTT request
 * helper on device-specific topics and sends the e-mail and password as JSON. Replies and failures
 * come back as Handler messages: MyDataCallBack sends 10 with the reply's fields or 100 on a
 * failure, and the helper's failed start also sends 100. MyHandlerCallback handles them on the
 * main thread. There it closes the request, hides the progress, and then finishes, flags the
 * password, or toasts, depending on the message.
 */
package cn.garbevan.nextsecond;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with e-mail and password. On success the user is kept by TheApplication and the caller
 * gets RESULT_OK with its own extras back.
 */
public class LoginActivity extends MyActivity {
	private static final String TAG = "nexts";

	private EditText mEmailView;
	private EditText mPasswordView;
	private View mProgressView;

	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	/**
	 * Created during field setup on the thread that builds the activity, the main thread, so
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler(mHandlerCallback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		setTitle(R.string.title_activity_login);

		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mProgressView = findViewById(R.id.login_progress);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	private void attemptLogin() {
		// The e-mail is trimmed but the password is sent exactly as typed.
		String email = mEmailView.getText().toString().trim();
		String password = mPasswordView.getText().toString();
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			mEmailView.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			mPasswordView.requestFocus();
		} else {
			new LoginTask().execute(email, password);
		}
	}

	class LoginTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			mProgressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Both topic names carry the IMSI, so each device uses its own pair of topics.
			String imsi = TheApplication.getIMSI(LoginActivity.this);
			MQTTRequestHelper helper = new MQTTRequestHelper(LoginActivity.this, 5,
					"nexts/actions/private/" + imsi + "/login", "nexts/login/private/" + imsi,
					new MyDataCallBack(mHandler));
			// Set before execute, so the callback already holds this helper when the first message
			// for it is handled.
			mHandlerCallback.setHelper(helper);
			JSONObject obj = new JSONObject();
			try {
				obj.put("email", params[0]);
				obj.put("password", params[1]);
				// A false return is treated like a lost connection: message 100 leads to the
				// retry-later toast.
				if (!helper.execute(obj))
					Util.notifyHandler(mHandler, 100, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	class MyHandlerCallback extends MQTTRequestHandlerCallback {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, getClass().getName() + " notify:" + msg.what);
			// Every message, success or failure, ends the request and hides the progress first.
			close();
			mProgressView.setVisibility(View.GONE);
			Bundle b = msg.getData();
			// rc is read with default -1, so a reply with no rc, or one that Json2Bundle did not
			// store as an int, counts as a wrong password.
			if (msg.what == 10 && b.getInt("rc", -1) == 0) {
				mApp.login(b.getInt("userid"), b.getInt("usertype"), b.getString("nickname"));
				setResult(RESULT_OK, getIntent());
				finish();
			} else if (msg.what == 10) {
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			} else {
				Util.toast(LoginActivity.this, R.string.retry_later, Toast.LENGTH_SHORT, Gravity.TOP);
			}
			return true;
		}
	}

	public class MyDataCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public MyDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable cause) {
			Util.notifyHandler(eventHandler, 100, 0);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			try {
				Util.notifyHandler(eventHandler, 10, 0, Util.Json2Bundle(new JSONObject(message.toString())));
			} catch (JSONException e) {
				Util.notifyHandler(eventHandler, 100, 0);
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
