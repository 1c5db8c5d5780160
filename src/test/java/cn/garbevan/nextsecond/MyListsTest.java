/*
 * Drives MQTTQuestionsActivity and MQTTRelevancesActivity for askers, a lawyer and an admin, and
 * checks the rows, paging and row clicks. Rows are read through the ListView adapter: position 0
 * is the header that loads newer rows, and the last position is the footer that loads older ones.
 * A footer click that finds nothing more sets its text to end_of_list. The helpers column, more,
 * row and text hide those positions. Every list is checked against the server's data as posted
 * during the test.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** My questions / my replies (MQTTQuestionsActivity) and my lawyers / my clients (MQTTRelevancesActivity). */
public class MyListsTest extends AppTestBase {

	/** The values of one key in the list's rows, header and footer left out. */
	private static List<Object> column(ListView list, String key) {
		// Only positions 1 to count minus 2 are read. For example, a count of 12 yields positions
		// 1 to 10, which is ten rows.
		List<Object> out = new ArrayList<>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			out.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
		return out;
	}

	private static void post(String title) {
		// Asserts that the post succeeded, so a failed post stops the test here instead of showing
		// up later as a wrong row count.
		assertTrue(app().post(title, "请律师帮忙看看。", 0, null, null));
	}

	/** The "load more" text of the header (newer) or the footer (older). */
	private static TextView more(ListView list, boolean header) {
		// The header is always position 0 and the footer the last position, so the footer position
		// moves as rows are added.
		View v = row(list, header ? 0 : list.getAdapter().getCount() - 1);
		return (TextView) v.findViewById(R.id.textview_to_load_more);
	}

	private static View row(ListView list, int position) {
		// Passing null as the convert view makes the adapter build a fresh row, so the row shows
		// the current item and nothing from an earlier one.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void askerQuestionsNewerAndOlderPages() {
		app().login(5, 1, "小明");
		// The six questions are posted before the activity exists, so they fill the top of its
		// first page.
		for (int i = 1; i <= 6; i++)
			post("新问题" + i); // ids 30 to 35
		MQTTQuestionsActivity a = Robolectric.buildActivity(MQTTQuestionsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.news_list);
		// Waits for the first toast, which appears once the first page has arrived.
		waitFor("the first page", () -> ShadowToast.getTextOfLatestToast() != null);
		// The first page holds ten rows: the six new questions and then user 5's four older ones.
		assertEquals(List.of(35, 34, 33, 32, 31, 30, 25, 19, 15, 8), column(list, "actionid"));
		assertEquals(String.format(app().getString(R.string.messages_received), 10), ShadowToast.getTextOfLatestToast());

		more(list, false).performClick();
		// 13 is the header, the footer and eleven rows. The older page adds one row, id 1, at
		// index 10.
		waitFor("the older page", () -> !a.isFooterLoading && list.getAdapter().getCount() == 13);
		assertEquals(1, column(list, "actionid").get(10));
		more(list, false).performClick();
		// A second footer click finds nothing older and changes the footer text instead of adding
		// rows.
		waitFor("the end of the list", () -> more(list, false).getText().toString().equals(app().getString(R.string.end_of_list)));

		post("新问题7");
		more(list, true).performClick();
		// 14 is the header, the footer and twelve rows. The header click fetched question 36,
		// which is newer than all the others.
		waitFor("the newer page", () -> list.getAdapter().getCount() == 14);
		assertEquals(36, column(list, "actionid").get(0));

		// Position 1 is the first data row, now question 36, so TopicActivity receives ACTION_ID
		// 36.
		list.performItemClick(row(list, 1), 1, 0);
		Intent topic = shadowOf(a).getNextStartedActivity();
		assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(36, topic.getIntExtra("ACTION_ID", 0));
		list.performItemClick(row(list, 0), 0, 0); // the header row holds no question
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void lawyerSeesRepliedQuestions() {
		app().login(2, 2, "张律师");
		MQTTQuestionsActivity a = Robolectric.buildActivity(MQTTQuestionsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.news_list);
		// A count above 2 means at least one row besides the header and footer.
		waitFor("the replied questions", () -> list.getAdapter().getCount() > 2);
		assertEquals(List.of(21, 19, 1), column(list, "actionid"));
	}

	@Test
	public void askerLawyersShowTheirDetailsAndOpenProfileOrDial() {
		app().login(6, 1, "小红");
		MQTTRelevancesActivity a = Robolectric.buildActivity(MQTTRelevancesActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.user_list);
		// The wait also requires isHeaderLoading to be false, so the count is not read while the
		// first load is still running.
		waitFor("my lawyers", () -> !a.isHeaderLoading && list.getAdapter().getCount() > 2);
		assertEquals(List.of(4, 3, 2), column(list, "userid"));

		// Position 1 is the first row, userid 4, who has every detail field filled in, including a
		// mobile number that can be dialled.
		View wang = row(list, 1);
		assertEquals("王律师", text(wang, R.id.nickname));
		assertEquals("北京朝晖律师事务所", text(wang, R.id.lawfirm));
		assertEquals("北京", text(wang, R.id.province));
		assertEquals("北京", text(wang, R.id.city));
		assertEquals("wang@lawyer.cn", text(wang, R.id.email));
		assertEquals(View.VISIBLE, wang.findViewById(R.id.mobile).getVisibility());
		wang.findViewById(R.id.mobile).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13811112222", dial.getDataString());
		wang.findViewById(R.id.nickname).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(LawyerInfoActivity.class.getName(), profile.getComponent().getClassName());
		// Both the nickname and the avatar open LawyerInfoActivity with the row's USER_ID.
		assertEquals(4, profile.getIntExtra("USER_ID", 0));
		wang.findViewById(R.id.avatar).performClick();
		assertEquals(4, shadowOf(a).getNextStartedActivity().getIntExtra("USER_ID", 0));

		assertEquals(View.GONE, row(list, 2).findViewById(R.id.mobile).getVisibility()); // 李律师's "6688"

		more(list, false).performClick();
		waitFor("the end of the list", () -> more(list, false).getText().toString().equals(app().getString(R.string.end_of_list)));
		// The older load added nothing, so the same three lawyers remain.
		assertEquals(3, column(list, "userid").size());
	}

	@Test
	public void aLawyerRowScrolledOntoTheAdminOpensNoProfile() {
		// The admin (role 3) posts with 27, which makes the admin appear in user 6's list. The
		// count of 6 below is four users plus the header and footer.
		app().login(1, 3, "管理员");
		assertTrue(app().post("回复：商品房延期交房如何索赔？", "可以按合同约定主张逾期交房违约金。", 27, null, null));
		app().login(6, 1, "小红");
		MQTTRelevancesActivity a = Robolectric.buildActivity(MQTTRelevancesActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.user_list);
		waitFor("my lawyers", () -> !a.isHeaderLoading && list.getAdapter().getCount() == 6);
		// Adding 1 turns an index in column into an adapter position, because column leaves out
		// the header.
		int admin = column(list, "userid").indexOf(1) + 1;
		// A view made for another row is passed as the convert view. Row 2 is used when the admin
		// is at 1, so the view always comes from a different row. The nickname must be replaced,
		// and clicks on it must start nothing.
		View recycled = list.getAdapter().getView(admin, row(list, admin == 1 ? 2 : 1), list);
		assertEquals("管理员", text(recycled, R.id.nickname));
		recycled.findViewById(R.id.nickname).performClick();
		recycled.findViewById(R.id.avatar).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void lawyerClientsGetNewerOnesAfterAReply() {
		app().login(2, 2, "张律师");
		MQTTRelevancesActivity a = Robolectric.buildActivity(MQTTRelevancesActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.user_list);
		waitFor("my clients", () -> !a.isHeaderLoading && list.getAdapter().getCount() > 2);
		assertEquals(List.of(6, 5), column(list, "userid"));
		View client = row(list, 1);
		// Clients have their email and mobile hidden.
		assertEquals(View.GONE, client.findViewById(R.id.email).getVisibility());
		assertEquals(View.GONE, client.findViewById(R.id.mobile).getVisibility());

		assertTrue(app().post("回复：工伤认定需要哪些材料？", "可以先申请劳动仲裁确认劳动关系。", 28, null, null));
		more(list, true).performClick();
		// 5 is three clients plus the header and footer. The new client, 7, comes first.
		waitFor("the newer client", () -> list.getAdapter().getCount() == 5);
		assertEquals(List.of(7, 6, 5), column(list, "userid"));
	}
}
