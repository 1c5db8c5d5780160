/*
 * Checks that only an admin gets a delete button on rows of the latest-questions list. Confirming
 * the dialog removes the row from the list and, on the server, the question and its replies.
 * serverQuery asks the server directly over MQTT, outside the app, to confirm the rows are gone
 * there.
 */
package cn.garbevan.nextsecond;

import static cn.garbevan.nextsecond.PostsListFragmentTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.garbevan.common.MQTTRequestHelper;

/** Admins delete a question from the list; nobody else is offered the button. */
public class QuestionDeleteTest extends AppTestBase {

	private static View deleteButton(ListView list, int position) {
		// delete_checkin is looked up in a freshly built row at the given adapter position, where
		// position 1 is the first question.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.delete_checkin);
	}

	/** What the server answers to a query of its actions (a JSON array or NOT_FOUND). */
	private static String serverQuery(String where) {
		try {
			// The client id "deletetest" also appears in both topics, so the answer comes back on
			// this client's own topic.
			MqttClient c = new MqttClient(MQTTRequestHelper.BROKER, "deletetest", null);
			BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
			c.connect();
			// The subscription is made before the query is published, so an answer that comes back
			// quickly is still received.
			c.subscribe("nexts/posts/private/deletetest", 2,
					(t, m) -> answers.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
			c.publish("nexts/actions/private/deletetest/query",
					new JSONObject().put("where", where).toString().getBytes(StandardCharsets.UTF_8), 2, false);
			// Takes the first answer, or null after 10 seconds with no answer.
			String answer = answers.poll(10, TimeUnit.SECONDS);
			c.disconnect();
			c.close();
			return answer;
		} catch (Exception e) {
			// Checked exceptions are wrapped so that serverQuery can be called inside the waitFor
			// condition.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void adminDeletesQuestionFromList() {
		app().login(1, 3, "管理员");
		MainActivity main = MainActivityTest.startMain();
		ListView list = (ListView) main.findViewById(R.id.news_list);
		// The question must still have server rows with parentid 28 before the delete.
		assertFalse("NOT_FOUND".equals(serverQuery("action.parentid=28")));
		View delete = deleteButton(list, 1);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is formatted with the question's id, 28.
		assertEquals(main.getString(R.string.confirm_to_delete_question, 28), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the row to go", () -> !ids(list).contains(28));
		// Nine rows remain, and 27 becomes the top one.
		assertEquals(9, ids(list).size());
		assertEquals(27, (int) ids(list).get(0));
		waitFor("the question and its replies gone on the server",
				() -> "NOT_FOUND".equals(serverQuery("action.parentid=28")));
	}

	@Test
	public void othersSeeNoDeleteButton() {
		app().login(2, 2, "张律师");
		ListView list = (ListView) MainActivityTest.startMain().findViewById(R.id.news_list);
		// Positions 1 to 10 are the ten question rows, skipping the header at 0.
		for (int i = 1; i <= 10; i++)
			assertEquals(View.GONE, deleteButton(list, i).getVisibility());
	}
}
