/*
 * Shows the current user's messages in three collapsible panels: push notifications, inbox and
 * outbox. Each panel is a ListView fed by a SimpleCursorAdapter over a cursor from
 * MessageDBHelper. onCreate opens the database, runs the three queries, wires the adapters,
 * binders and click listeners, fills the header counts, registers mHandler with the application,
 * and then opens the panel that matches the newest unread message. Only one panel is expanded at a
 * time. A handler message with what 10 re-runs all three queries and updates the counts, and
 * onDestroy releases everything onCreate opened.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.garbevan.common.Log;
import cn.garbevan.common.MessagesViewBinder;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.NotificationViewBinder;
import cn.garbevan.nextsecond.db.MessageDBHelper;

public class  MessagesActivity extends MyActivity {

    /**
     * One list per panel; switch2View makes the selected panel's list VISIBLE and sets the other
     * two to GONE.
     */
    private ListView mNotificationListView;
    private ListView mInboxListView;
    private ListView mOutboxListView;

    /**
     * The header TextViews act as the panel switches; switch2View picks its case by their view
     * ids, and refresh writes the row counts into their text.
     */
    private TextView mNotificationView;


    /**
     * adjustWeight casts their layout params to LinearLayout.LayoutParams, so each panel must sit
     * directly inside a LinearLayout.
     */
    private View mNotificationPanel;
    private View mOutboxPanel;
    private View mInboxPanel;

    private TextView mOutboxView;
    private TextView mInboxView;

    /**
     * Each instance has its own, made by onCreate and closed by onDestroy.
     */
    private Cursor mNotificationListCursor;
    private SimpleCursorAdapter mNotificationDataAdapter;

    private Cursor mOutboxListCursor;
    private SimpleCursorAdapter mOutboxDataAdapter;

    private Cursor mInboxListCursor;
    private SimpleCursorAdapter mInboxDataAdapter;

    /**
     * The helper and the readable database stay open for the activity's whole life, because the
     * three cursors read from them and are requeried later.
     */
    private MessageDBHelper mMessageDB = null;
    private SQLiteDatabase mDB;

    /**
     * All three queries use this projection. CursorAdapter requires the _id column.
     */
    final String[] columns = new String[] { // 定义SimpleCursorAdapter中需要显示的列
            "_id",
            "from_nickname",
            "from_userid",
            "from_usertype",
            "sendtime",
            "title",
            "ref_actionid",
            "flag",
    };
    /**
     * from_usertype is bound to the avatar view, so the view binders decide how that value is
     * shown.
     */
    int[] to = new int[] { // 与columns按下标一一对应，flag列不绑定控件
            R.id.message_id,
            R.id.from_nickname,
            R.id.from_userid,
            R.id.sender_avatar,
            R.id.sendtime,
            R.id.title,
            R.id.ref_action_id,
            0,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        init();

        mNotificationListView = (ListView) findViewById(R.id.notifications);
        mInboxListView = (ListView) findViewById(R.id.inbox);
        mOutboxListView = (ListView) findViewById(R.id.outbox);
        mNotificationView = (TextView) findViewById(R.id.notification_switch);
        mOutboxView = (TextView) findViewById(R.id.outbox_switch);
        mInboxView = (TextView) findViewById(R.id.inbox_switch);
        mNotificationPanel = findViewById(R.id.notification_panel);
        mOutboxPanel = findViewById(R.id.outbox_panel);
        mInboxPanel = findViewById(R.id.inbox_panel);

        mMessageDB = new MessageDBHelper(this);
        mDB = mMessageDB.getReadableDatabase();

        // The inbox holds rows addressed to the current user and the outbox holds rows sent by
        // them. Both pass "sendtime desc" as the ordering and null as the last argument, where the
        // unread lookup below passes "1".
        mInboxListCursor = mMessageDB.query(mDB, columns, "to_userid=" + mApp.getUserId(), "sendtime desc", null);
        mOutboxListCursor = mMessageDB.query(mDB, columns, "from_userid=" + mApp.getUserId(), "sendtime desc", null);
        mInboxDataAdapter = new SimpleCursorAdapter(this, R.layout.message_item, mInboxListCursor, columns, to);
        mOutboxDataAdapter = new SimpleCursorAdapter(this, R.layout.message_item, mOutboxListCursor, columns, to);

        // 手动设置ViewBinder，确保各种类型的数据都能被正确的显示在控件上
        MessagesViewBinder binder = new MessagesViewBinder(this);
        // Both adapters share a single binder instance.
        mInboxDataAdapter.setViewBinder(binder);
        mOutboxDataAdapter.setViewBinder(binder);

        mInboxListView.setAdapter(mInboxDataAdapter);
        mOutboxListView.setAdapter(mOutboxDataAdapter);

        // Notifications are matched on the enum ordinal stored in msgtype, so reordering
        // MESSAGE_TYPE constants changes which rows match.
        mNotificationListCursor = mMessageDB.query(mDB, columns, "msgtype=" + TheApplication.MESSAGE_TYPE.PUSH_NOTIFY.ordinal(), "sendtime desc", null);
        mNotificationDataAdapter = new SimpleCursorAdapter(this, R.layout.notification_item, mNotificationListCursor, columns, to);
        NotificationViewBinder notificationBinder = new NotificationViewBinder(this);
        mNotificationDataAdapter.setViewBinder(notificationBinder);
        mNotificationListView.setAdapter(mNotificationDataAdapter);

        // Inbox and outbox share this listener. It reads the id from the row's message_id view,
        // which is bound from _id, and parses it as an int; text that is not an integer throws.
        // The id and a title go to MessageActivity.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView messageId = (TextView) view.findViewById(R.id.message_id);
                int msgid = Integer.parseInt(messageId.getText().toString());
                Intent intent = new Intent();
                intent.setClass(MessagesActivity.this, MessageActivity.class);
                intent.putExtra("cn.garbevan.messages.id", msgid);
                intent.putExtra("cn.garbevan.extra.title", getString(R.string.title_activity_message));
                MessagesActivity.this.startActivity(intent);
            }
        };
        mInboxListView.setOnItemClickListener(listener);
        mOutboxListView.setOnItemClickListener(listener);
        // Notifications open PushActivity instead. The same id key carries a long here, so the
        // receiving activity must read it with the matching type.
        mNotificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView messageId = (TextView) view.findViewById(R.id.message_id);
                int msgid = Integer.parseInt(messageId.getText().toString());
                Intent intent = new Intent();
                intent.setClass(MessagesActivity.this, PushActivity.class);
                intent.putExtra("cn.garbevan.messages.id", (long) msgid);
                MessagesActivity.this.startActivity(intent);
            }
        });

        // A single listener serves all three headers, and switch2View tells them apart by view id.
        View.OnClickListener switchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch2View(view);
            }
        };
        mNotificationView.setOnClickListener(switchListener);
        mInboxView.setOnClickListener(switchListener);
        mOutboxView.setOnClickListener(switchListener);

        // This must run after the cursors exist, because refresh reads their counts.
        refresh();

        // 注册后台消息通知的Handler
        mApp.registerMessagesHandler(mHandler);

        String[] unreadColumns = new String[] { // 仅用于查询最新一条未读消息的类型
                "msgtype",
                "flag",
        };
        // The query fetches one row, the newest with flag=0. If that row is a PUSH_NOTIFY message
        // the notification panel opens; any other type opens the inbox. If there are no unread
        // rows, the notification panel opens.
        Cursor cursor = mMessageDB.query(mDB, unreadColumns, "flag=0", "sendtime desc", "1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int msgtype = cursor.getInt(cursor.getColumnIndex("msgtype"));
            if (msgtype == TheApplication.MESSAGE_TYPE.PUSH_NOTIFY.ordinal())
                switch2View(mNotificationView);
            else
                switch2View(mInboxView);
        } else {
            switch2View(mNotificationView);
        }
        // This temporary cursor belongs to no adapter, so it is closed here.
        if (cursor != null)
            cursor.close();
    }

    @Override
    protected void onDestroy() {
        // Cursors are closed before the database, and the database before its helper. The handler
        // is then unregistered, unless a newer instance registered its own, so that later
        // notifications are not delivered to this destroyed activity.
        if(mNotificationListCursor != null)
            mNotificationListCursor.close();
        if(mInboxListCursor != null)
            mInboxListCursor.close();
        if(mOutboxListCursor != null)
            mOutboxListCursor.close();

        if(mDB != null)
            mDB.close();

        if(mMessageDB != null)
            mMessageDB.close();

        mApp.unregisterMessagesHandler(mHandler);
        super.onDestroy();
    }

    /**
     * Expands the panel whose header was passed and collapses the other two. The open header shows
     * the backward drawable and the others the forward one. A view whose id matches no case
     * changes nothing.
     */
    private void switch2View(View view) {
        switch (view.getId()){
            case R.id.notification_switch:
                mNotificationListView.setVisibility(View.VISIBLE);
                mNotificationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.backward, 0);
                mInboxListView.setVisibility(View.GONE);
                mInboxView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                mOutboxListView.setVisibility(View.GONE);
                mOutboxView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                // Weight 1 for the open panel and 0 for the others lets the open panel take the
                // remaining height.
                adjustWeight(mNotificationPanel, 1);
                adjustWeight(mInboxPanel, 0);
                adjustWeight(mOutboxPanel, 0);
                break;
            case R.id.inbox_switch:
                mNotificationListView.setVisibility(View.GONE);
                mNotificationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                mInboxListView.setVisibility(View.VISIBLE);
                mInboxView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.backward, 0);
                mOutboxListView.setVisibility(View.GONE);
                mOutboxView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                adjustWeight(mNotificationPanel, 0);
                adjustWeight(mInboxPanel, 1);
                adjustWeight(mOutboxPanel, 0);
                break;
            case R.id.outbox_switch:
                mNotificationListView.setVisibility(View.GONE);
                mNotificationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                mInboxListView.setVisibility(View.GONE);
                mInboxView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                mOutboxListView.setVisibility(View.VISIBLE);
                mOutboxView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.backward, 0);
                adjustWeight(mNotificationPanel, 0);
                adjustWeight(mInboxPanel, 0);
                adjustWeight(mOutboxPanel, 1);
                break;
        }
    }

    /**
     * The weight is written back through setLayoutParams, which requests a new layout; changing
     * the field alone would not redraw.
     */
    private void adjustWeight(View view, float weight) {
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
        llp.weight = weight;
        view.setLayoutParams(llp);
    }

    /**
     * The header texts come from format strings that take the count, e.g. an inbox cursor with 3
     * rows fills 3 into inbox_messages. The method is called again after each requery so the
     * counts stay current.
     */
    private void refresh() {
        mInboxView.setText(String.format(getString(R.string.inbox_messages), mInboxListCursor.getCount()));
        mOutboxView.setText(String.format(getString(R.string.outbox_messages), mOutboxListCursor.getCount()));
        mNotificationView.setText(String.format(getString(R.string.notifications), mNotificationListCursor.getCount()));
    }

    /**
     * The Handler is built when the activity is constructed, so this callback runs on that
     * thread's looper.
     */
    private class MyHandlerCallback implements Handler.Callback{

        @Override
        public boolean handleMessage(Message message) {
            boolean result = false;
            Log.d(getClass().getName() + " notify:" + message.what);
            switch(message.what){
                // Only what 10 is handled. Any other value returns false, which lets the Handler
                // fall through to its own handleMessage.
                case 10:
                    // If the adapters or cursors are not built yet, nothing is reloaded and false
                    // is returned.
                    if(mInboxDataAdapter != null && mInboxListCursor != null && mNotificationListCursor != null) {
                        // Each cursor re-runs its query, and its adapter is then told to redraw
                        // its list.
                        mInboxListCursor.requery();
                        mInboxDataAdapter.notifyDataSetChanged();
                        mOutboxListCursor.requery();
                        mOutboxDataAdapter.notifyDataSetChanged();
                        mNotificationListCursor.requery();
                        mNotificationDataAdapter.notifyDataSetChanged();
                        refresh();
                        result = true;
                    }
            }

            return result;
        }
    }

    /**
     * onCreate passes this Handler to the application and onDestroy unregisters it.
     */
    public Handler mHandler = new Handler(new MyHandlerCallback());
}
