/*
 * Shows the signed-in user's profile page: name, question or reply count, lawyer or client count,
 * message totals, a new-version prompt, and panels that open other screens. onCreateView inflates
 * the layout, wires the click listeners and registers mHandler with the application. switchView
 * then picks either the logged-in panel or the login prompt. MyInfoTask fetches the counts off the
 * main thread by sending an MQTT request; MyDataCallBack turns the reply into handler code 10
 * followed by 99, or code 100 for a NOT_FOUND reply. MyHandlerCallBack applies those codes to the
 * views on the handler's thread, and message totals are read from the local MessageDBHelper
 * database on each resume.
 */
package cn.garbevan.nextsecond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.UpdateManager;
import cn.garbevan.common.Util;
import cn.garbevan.nextsecond.db.MessageDBHelper;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoFragment extends Fragment {
    private final static String TAG = "nexts";

    /**
     * Set from the activity's application context in onCreateView; every other member reads it, so
     * none of them may run before onCreateView.
     */
    private TheApplication mApp = null;

    private View        mMyInfoView = null;
    private View 		mDefaultView = null;
    private View        mMyInfoBtn   = null;
    private TextView    mNickNameTextView = null;
    private TextView    mQuestionCountTextView = null;
    private TextView    mUserCountTextView = null;
    private TextView    mMessageCountTextView = null;
    private ProgressBar mMyinfoProgressBar = null;
    private TextView    mMessageCountInfoTextView = null;
    private TextView     mShowQuestion = null;
    private TextView     mShowUser = null;
    private View 	    mVersionPanel = null;
    private TextView  	mCurrentVersionInfo = null;
    private TextView 	mVersionInfo = null;

    final String [] columns =
        {"_id","nickname","updatetime","title","content","photo","snapshot","_id","cnlat","cnlng","userid","replycount","usertype"};

    int [] to = {
        R.id.actionid,
        R.id.nickname,
        R.id.updatetime,
        R.id.title,
        R.id.content,
        R.id.snapshot,
        R.id.snapshot,
        R.id.show_where,
        R.id.show_where,
        R.id.show_where,
        R.id.delete_checkin,
        R.id.replies,
        R.id.avatar
    };

    /**
     * The handler is registered with the application and passed to MyDataCallBack, so what-codes
     * from both reach MyHandlerCallBack. It is built without a looper argument, so it uses the
     * looper of the thread that constructs the fragment.
     */
    private MyHandlerCallBack mHandlerCallback = new MyHandlerCallBack();
    public Handler  mHandler = new Handler(mHandlerCallback);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mApp = (TheApplication)getActivity().getApplicationContext();
        return initMyInfoView(inflater);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Message totals are re-read every time the fragment resumes, for example on return from
        // MessagesActivity.
        refreshMessageCount();
    }


    @Override
    public void onDestroy(){
        // Clears the registration made at the end of initMyInfoView, so the application stops
        // holding this fragment's handler once the fragment is destroyed.
        mApp.registerMyInfoHandler(null);
        super.onDestroy();
    }

    /**
     * All view fields are looked up before anything uses them; switchView must come after the
     * lookups because it writes to those fields.
     */
    private View initMyInfoView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_my_info, null);

        mMyInfoView            = view.findViewById(
                R.id.myinfo_panel);
        mDefaultView           = view.findViewById(
                R.id.requst_login_panel);
        mNickNameTextView      = (TextView) view.findViewById(
                R.id.nickname);
        mQuestionCountTextView = (TextView) view.findViewById(
                R.id.question_count);
        mUserCountTextView     = (TextView) view.findViewById(
                R.id.lawyer_count);
        mMessageCountTextView  = (TextView) view.findViewById(
                R.id.message_count);
        mMyinfoProgressBar     = (ProgressBar) view.findViewById(
                R.id.myinfo_loading);
        mShowQuestion		   = (TextView) view.findViewById(
                R.id.show_questions);
        mShowUser	  		   = (TextView) view.findViewById(
                R.id.show_users);
        mMessageCountInfoTextView = (TextView) view.findViewById(
                R.id.message_count_info);
        mMyInfoBtn = view.findViewById(R.id.mydetail_panel);
        mVersionPanel          = view.findViewById(
                R.id.version_panel);
        mCurrentVersionInfo    = (TextView) view.findViewById(
                R.id.current_verion_info);
        mVersionInfo           = (TextView) view.findViewById(
                R.id.verion_info);

        // The version panel becomes clickable only when the application reports a newer version;
        // otherwise it keeps whatever the layout shows.
        if(mApp.hasNewVersion()) {
            mVersionInfo.setError(getString(R.string.new_version));
            mCurrentVersionInfo.setText(R.string.new_version);
            mCurrentVersionInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
            mVersionPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                        // The three values come from the application's latest-version JSON; if any
                        // key is missing, the JSONException is printed and no dialog appears.
                        try {
                            String desc = mApp.getLatestVersion().getString("descrption");
                            String url = mApp.getLatestVersion().getString("url");
                            int new_vercode = mApp.getLatestVersion().getInt("version_code");

                            showUpdateDialog(url, desc, new_vercode);
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    };
            });
        }

        switchView();

        mMyInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("cn.garbevan.extra.title", getString(R.string.title_activity_my_info));
                    intent.setClass(getActivity(), MyDetailActivity.class);
                    startActivity(intent);
                };
        });

        View showQuestion = view.findViewById(R.id.question_panel);
        showQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent     = new Intent();
                    String 		   title = getString(R.string.app_name);

                    // Type 1 titles the list as the user's questions, and types 2 and 3 as
                    // replies; any other type keeps the app name. This is the same mapping
                    // switchView uses for the panel labels.
                    switch(mApp.getUserType()) {
                        case 1:
                            title = getString(R.string.my_questions);
                            break;
                        case 2:
                        case 3:
                            title = getString(R.string.my_replies);
                            break;
                        default:
                            break;
                    }

                    intent.putExtra("cn.garbevan.extra.title", title);
                    intent.setClass(getActivity(),
                    MQTTQuestionsActivity.class);
                    startActivity(intent);
                };
        });

        View showUser = view.findViewById(R.id.user_panel);
        showUser.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    String 		   title = getString(R.string.app_name);

                    // Uses the same type mapping as the question panel: 1 gives lawyers, 2 and 3
                    // give clients, and other types keep the app name.
                    switch(mApp.getUserType()) {
                        case 1:
                            title = getString(R.string.my_lawyers);
                            break;
                        case 2:
                        case 3:
                            title = getString(R.string.my_clients);
                            break;
                        default:
                            break;
                    }

                    intent.putExtra("cn.garbevan.extra.title", title);
                    intent.setClass(getActivity(),
                            MQTTRelevancesActivity.class);
                    startActivity(intent);
                };
        });

        //show messages
        View showMessage = view.findViewById(R.id.message_panel);
        showMessage.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("cn.garbevan.extra.title", getString(R.string.all_messages));
                    intent.setClass(getActivity(),
                            MessagesActivity.class);
                    startActivity(intent);
                };
        });

        //show login panel for the android not logined
        Button gotoLogin = (Button) view.findViewById(R.id.goto_sign_in_button);
        gotoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                    LoginActivity.class);
                    // Request code 1 is what onActivityResult checks to recognise the return from
                    // LoginActivity.
                    startActivityForResult(intent, 1);
                };
        });

        View showUnanswered = view.findViewById(R.id.unanswered_panel);
        showUnanswered.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The three status panels open the same activity and differ only in the status
                    // set passed here: 0 and 1 for unanswered, 2 for answered, and all three for
                    // everything.
                    intent.putExtra("cn.garbevan.RealtimeQuestionsActivity.status", " and action.status in (0,1) ");
                    intent.putExtra("cn.garbevan.extra.title", getString(R.string.unanswered));
                    intent.setClass(getActivity(),
                            RealtimeQuestionsActivity.class);
                    startActivity(intent);
                };
        });

        View showAnswered = view.findViewById(R.id.answered_panel);
        showAnswered.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("cn.garbevan.RealtimeQuestionsActivity.status", " and action.status in (2) ");
                    intent.putExtra("cn.garbevan.extra.title", getString(R.string.answered));
                    intent.setClass(getActivity(),
                            RealtimeQuestionsActivity.class);
                    startActivity(intent);
                };
        });

        View showAll = view.findViewById(R.id.all_panel);
        showAll.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("cn.garbevan.RealtimeQuestionsActivity.status", " and action.status in (0,1,2) ");
                    intent.putExtra("cn.garbevan.extra.title", getString(R.string.all));
                    intent.setClass(getActivity(),
                            RealtimeQuestionsActivity.class);
                    startActivity(intent);
                };
        });

        // Registered last, after every field is set, so a message routed through the application
        // finds the views ready; onDestroy clears this registration.
        mApp.registerMyInfoHandler(mHandler);

        return view;
    }

    private void switchView() {
        // Also reached from handler code 4, which can arrive after the fragment has left its
        // activity; returning early avoids starting a counts request for a detached fragment.
        if(!isAdded()) {
            return ;
        }

        if(mApp.hasLogin()) {
            mMyInfoView.setVisibility(View.VISIBLE);

            // Type 1 and types 2 and 3 get different panel labels; other types keep the layout's
            // text.
            switch(mApp.getUserType()) {
                case 1:
                    mShowUser.setText(R.string.my_lawyers);
                    mShowQuestion.setText(R.string.my_questions);
                    break;
                case 2:
                case 3:
                    mShowUser.setText(R.string.my_clients);
                    mShowQuestion.setText(R.string.my_replies);
                    break;
                default:
                    break;
            }
            mDefaultView.setVisibility(View.GONE);

            // Only the logged-in branch fetches counts; the login panel shows no data.
            refreshMyInfo();
        } else {
            mMyInfoView.setVisibility(View.GONE);
            mDefaultView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshMyInfo() {
        mNickNameTextView.
            setText(mApp.getNickName());

        // The nickname comes straight from the application, while the counts arrive later through
        // MyInfoTask and handler code 10.
        MyInfoTask task = new MyInfoTask();
        task.execute();
    }

    public void refresh() {
        // Does not switch views directly: it asks Util.notifyHandler to post code 4, with 500 as
        // the last argument, so switchView runs from MyHandlerCallBack on the handler's thread.
        Util.notifyHandler(mHandler, 4, 500);
    }

    private void refreshMessageCount() {
        if(!isAdded()) {
            return ;
        }

        MessageDBHelper m = new MessageDBHelper(getActivity());
        int             all;
        int             unread;

        // The conditions are built from the user id: for id 42 the total uses "to_userid=42" and
        // the unread count uses "flag =0 and to_userid=42", so flag 0 is what counts as unread.
        all = m.getMessageCount("to_userid="+mApp.getUserId());
        unread = m.getMessageCount("flag =0 and to_userid="+mApp.getUserId());

        // The summary string is formatted with the unread count first, then the total: 3 unread of
        // 10 passes (3, 10).
        mMessageCountTextView.setText(String.format(getString(R.string.messages_summary),unread,all));

        // Any unread message puts an error marker on the info text, and zero clears it, so the
        // marker always follows the latest count.
        if(unread > 0) {
            mMessageCountInfoTextView.
                    setError(getString(R.string.unread_messages));
        } else {
            mMessageCountInfoTextView.
                    setError(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only a successful return from the login launch (request code 1) is handled, and a
        // cancelled login leaves the view unchanged. If the login screen reports success but the
        // application still records no login, a dialog says login is required.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            if(mApp.hasLogin()) {
                switchView();
            } else {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(getString(R.string.must_login_before_show))
                    .setNegativeButton(R.string.back, new android.content.DialogInterface.OnClickListener() {
                        @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                    })
                    .show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * desc is rendered as HTML. The update button passes the version code and URL to UpdateManager
     * and calls its check(); the other button only closes the dialog.
     */
    private void showUpdateDialog(final String url, final String desc, final int new_vercode) {
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.app_name))
            .setIcon(R.drawable.ic_launcher)
            .setMessage(Html.fromHtml(desc))
            .setPositiveButton(R.string.update, new android.content.DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager update = new UpdateManager(getActivity(), new_vercode, url, false);
                        update.check();
                    }

            })
            .setNegativeButton(R.string.not_for_now, new android.content.DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
            })
            .show();
    }

    /**
     * Turns what-codes into view updates. Code 4 re-runs switchView, 15 re-reads message counts,
     * and 10 shows the counts from an MQTT reply. Codes 99 and 100 call the inherited close(),
     * whose helper MyInfoTask sets, and hide the progress bar. Only 10, 99 and 100 return true; 4,
     * 15 and unknown codes return false.
     */
    class MyHandlerCallBack extends MQTTRequestHandlerCallback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean ok = false;

            Log.d("nexts", getClass().getName()+" notify:"+msg.what);
            switch (msg.what) {
                case 4:
                    switchView();
                    break;

                case 15:
                    refreshMessageCount();
                    break;

                case 10:
                    if(!isAdded()) {
                        break;
                    }

                    Bundle bundle = msg.getData();
                    // If the bundle holds both user keys, client_count is read last and wins;
                    // likewise reply_count wins over question_count. A missing key leaves 0 on
                    // screen.
                    int uc=0,qc=0;

                    if(bundle.containsKey("lawyer_count")) {
                        uc = bundle.getInt("lawyer_count");
                    }
                    if(bundle.containsKey("client_count")) {
                        uc = bundle.getInt("client_count");
                    }
                    if(bundle.containsKey("question_count")) {
                        qc = bundle.getInt("question_count");
                    }
                    if(bundle.containsKey("reply_count")) {
                        qc = bundle.getInt("reply_count");
                    }

                    // Message totals are refreshed together with the counts, so one reply updates
                    // the whole page.
                    refreshMessageCount(); //update message

                    mUserCountTextView.
                        setText(String.valueOf(uc));
                    mQuestionCountTextView.
                        setText(String.valueOf(qc));

                    ok = true;

                    break;

                // Code 99 follows a parsed reply and 100 a NOT_FOUND reply; both end the request
                // the same way, so the progress bar shown by MyInfoTask is hidden in either case.
                case 99:
                    close();
                    mMyinfoProgressBar.setVisibility(View.GONE);

                    ok = true;

                    break;

                case 100:
                    close();
                    mMyinfoProgressBar.setVisibility(View.GONE);

                    ok = true;

                    break;

            }

            return ok;
        }
    }

    /**
     * Receives the MQTT reply to the counts request and forwards it to the given handler rather
     * than touching views, since the MQTT client runs callbacks off the main thread. Connection
     * loss and delivery completion are ignored.
     */
    public class MyDataCallBack implements MqttCallback {
        private Handler eventHandler = null;

        public MyDataCallBack(Handler handle) {
            eventHandler = handle;
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            try {
                String data = message.toString();

                Log.d(TAG, "topic:"+topic+",received:"+data);
                // A NOT_FOUND payload, in any letter case, sends only code 100. Any other payload
                // is parsed as a JSON object and becomes the data bundle of code 10, which is sent
                // first and followed by code 99. A payload that is not valid JSON throws before
                // any code is sent, and the exception is only printed.
                if (!data.equalsIgnoreCase("NOT_FOUND")) {
                    Message msg = eventHandler.obtainMessage(10);
                    JSONObject obj = new JSONObject(data);
                    msg.setData(Util.Json2Bundle(obj));

                    eventHandler.sendMessage(msg);
                    Util.notifyHandler(eventHandler, 99, 100);
                } else {
                    Util.notifyHandler(eventHandler, 100, 100);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * Shows the progress bar on the main thread, then builds and sends the MQTT counts request in
     * the background. The reply returns through MyDataCallBack, not through onPostExecute.
     */
    class MyInfoTask extends
        AsyncTask<Void, Void, Void> {

        @Override
            protected void onPreExecute() {
                mMyinfoProgressBar.setVisibility(View.VISIBLE);
            }

        @Override
            protected Void doInBackground(Void... params) { //background. can not update UI
                // For user id 42, the reply topic is nexts/mycounts/private/42 and the request
                // topic is nexts/actions/private/42/mycounts; the %2$d format requires getUserId
                // to return an integral type.
                String respTopic = "nexts/mycounts/private/"+mApp.getUserId();
                String reqTopic  = String.format(Locale.getDefault(), "%1$s%2$d/mycounts", "nexts/actions/private/", mApp.getUserId());
                Activity activity = getActivity();
                
                // The fragment can be detached while the task waits to run; without an activity,
                // no helper is built and no request is sent.
                if(!isAdded() || (activity == null)) {
                    return null;
                }
                MyDataCallBack callback = new MyDataCallBack(mHandler);
                MQTTRequestHelper helper = new MQTTRequestHelper(activity, 2, reqTopic, respTopic, callback);
                
                // Stored on the handler callback so that codes 99 and 100 can close this request's
                // helper.
                mHandlerCallback.setHelper(helper);

                org.json.JSONObject  obj = new org.json.JSONObject();

                try {
                    obj.put("userid", mApp.getUserId());
                    // The request body is a JSON object holding only the user id; a JSONException
                    // from put is printed and nothing is sent.
                    helper.execute(obj);
                } catch(org.json.JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

        @Override
            protected void onPostExecute(Void result) {
            }
    }
}
