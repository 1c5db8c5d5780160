/*
 * Opens MainActivity, switches to the my-info tab and checks what that tab shows for each sign-in
 * state. If a sign-in result carries no user, an alert appears and the sign-in panel stays in
 * place. An asker (role 1) and a lawyer (role 2) each see their own counts, unread summary and
 * panel labels. The panels then start MyDetailActivity, MQTTQuestionsActivity,
 * MQTTRelevancesActivity or MessagesActivity, and the title extra depends on the role. Messages go
 * into the local MessageDBHelper before the tab opens, so the counts include them.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.garbevan.nextsecond.db.MessageDBHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyInfoFragmentTest extends AppTestBase {

	/**
	 * The activity is built through setup and then switched to the my-info tab. Callers read the
	 * tab's views right after this returns, so settle(200) runs before the return and not after
	 * it.
	 */
	private static MainActivity openMe() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_myinfo).performClick();
		settle(200);
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the next intent that the shadow recorded, or null if the click started nothing. Each
	 * call consumes one intent, so clicks and assertions must come in the same order.
	 */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Inserts one message of msgtype 0 from user 2 to the given user, with the given flag. The key
	 * that returnPKAfterInsert returns is not used.
	 */
	private static void message(int to, int flag) throws Exception {
		new MessageDBHelper(app()).returnPKAfterInsert(new JSONObject().put("msgtype", 0).put("from_userid", 2)
				.put("to_userid", to).put("title", "消息").put("content", "内容").put("flag", flag));
	}

	@Test
	public void signInResultWithoutAUserKeepsTheSignInPanel() {
		MainActivity main = openMe();
		main.findViewById(R.id.goto_sign_in_button).performClick();
		// The sign-in request is answered with RESULT_OK and an empty Intent, so the result
		// carries ordinary success but no user data.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		assertEquals(app().getString(R.string.must_login_before_show),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, main.findViewById(R.id.myinfo_panel).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.requst_login_panel).getVisibility());
	}

	@Test
	public void askerSeesCountsUnreadSummaryAndPanels() throws Exception {
		// User 5 gets three messages, two with flag 0 and one with flag 1. The message to user 6
		// must not be counted. So the summary expected below is messages_summary formatted with 2
		// and 3.
		message(5, 0);
		message(5, 0);
		message(5, 1);
		message(6, 0);
		// Login happens before the tab opens, so the fragment reads role 1 and shows the asker's
		// labels.
		app().login(5, 1, "小明");
		MainActivity main = openMe();
		// The counts are read only after myinfo_loading has gone, so they are not read while still
		// loading.
		waitFor("the counts", () -> main.findViewById(R.id.myinfo_loading).getVisibility() == View.GONE);
		assertEquals("5", text(main, R.id.question_count));
		assertEquals("1", text(main, R.id.lawyer_count));
		assertEquals(String.format(app().getString(R.string.messages_summary), 2, 3), text(main, R.id.message_count));
		// With unread messages (two here), the unread_messages text is set as the error of
		// message_count_info. In the lawyer test, with zero unread, the error stays null.
		assertEquals(app().getString(R.string.unread_messages),
				((TextView) main.findViewById(R.id.message_count_info)).getError().toString());
		assertEquals(app().getString(R.string.my_questions), text(main, R.id.show_questions));
		assertEquals(app().getString(R.string.my_lawyers), text(main, R.id.show_users));

		assertEquals(MyDetailActivity.class.getName(), click(main, R.id.mydetail_panel).getComponent().getClassName());
		Intent questions = click(main, R.id.question_panel);
		assertEquals(MQTTQuestionsActivity.class.getName(), questions.getComponent().getClassName());
		// The same MQTT activities serve both roles. Only the cn.garbevan.extra.title extra tells
		// them whether this is my questions or my replies, and my lawyers or my clients.
		assertEquals(app().getString(R.string.my_questions), questions.getStringExtra("cn.garbevan.extra.title"));
		Intent users = click(main, R.id.user_panel);
		assertEquals(MQTTRelevancesActivity.class.getName(), users.getComponent().getClassName());
		assertEquals(app().getString(R.string.my_lawyers), users.getStringExtra("cn.garbevan.extra.title"));
		assertEquals(MessagesActivity.class.getName(), click(main, R.id.message_panel).getComponent().getClassName());
	}

	@Test
	public void lawyerSeesRepliesAndClients() {
		app().login(2, 2, "张律师");
		MainActivity main = openMe();
		// Here the wait is for the question count to read "3" rather than for the loading view to
		// go.
		waitFor("the counts", () -> text(main, R.id.question_count).equals("3"));
		assertEquals("2", text(main, R.id.lawyer_count));
		// No messages go to user 2 in this test, so the summary is formatted with 0 and 0.
		assertEquals(String.format(app().getString(R.string.messages_summary), 0, 0), text(main, R.id.message_count));
		assertNull(((TextView) main.findViewById(R.id.message_count_info)).getError());
		assertEquals(app().getString(R.string.my_replies), text(main, R.id.show_questions));
		assertEquals(app().getString(R.string.my_clients), text(main, R.id.show_users));
		// For role 2 the question and user panels carry the replies and clients titles instead of
		// the asker's.
		assertEquals(app().getString(R.string.my_replies),
				click(main, R.id.question_panel).getStringExtra("cn.garbevan.extra.title"));
		assertEquals(app().getString(R.string.my_clients),
				click(main, R.id.user_panel).getStringExtra("cn.garbevan.extra.title"));
	}
}
