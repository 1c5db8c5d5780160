/*
 * Checks the latest-questions list on MainActivity. The first page holds ten questions, newest
 * first. Footer clicks load older pages until the list ends, and header clicks or an idle scroll
 * at the top load newer ones. Tapping a row opens TopicActivity. A second tap while a load is
 * running must not add rows twice. The static helpers ids, loadText, scrollStops and firstPage are
 * shared with other tests.
 */
package cn.garbevan.nextsecond;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The latest questions, paged newer and older, and a row opening its topic. */
public class PostsListFragmentTest extends AppTestBase {

	/** Action ids of the list's rows, top to bottom. */
	static List<Integer> ids(ListView list) {
		// The wrapped adapter holds only data rows, so the header and footer are not counted here.
		// The cast fails if the list is not wrapped in a HeaderViewListAdapter.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < rows.getCount(); i++)
			ids.add((Integer) ((Map<?, ?>) rows.getItem(i)).get("actionid"));
		return ids;
	}

	/** The load text of the header (first position) or the footer (last position). */
	static TextView loadText(ListView list, boolean header) {
		// These positions are on the wrapping adapter, which includes the header and footer.
		int pos = header ? 0 : list.getAdapter().getCount() - 1;
		return (TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.textview_to_load_more);
	}

	/** The user stops scrolling with the list where it is. */
	static void scrollStops(ListView list, int position) {
		list.setSelection(position);
		settle(200);
		// The list's registered scroll listener is called directly with the idle state, as if the
		// user had just stopped scrolling at that position.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static ListView firstPage(android.app.Activity a, int rows) {
		ListView list = (ListView) a.findViewById(R.id.news_list);
		// Waits for exactly the given number of data rows, then settles for another 300 ms.
		waitFor("the first page", () -> ids(list).size() == rows);
		settle(300);
		return list;
	}

	@Test
	public void firstPageOlderPagesAndEndOfList() {
		MainActivity main = MainActivityTest.startMain();
		ListView list = (ListView) main.findViewById(R.id.news_list);
		assertEquals(asList(28, 27, 25, 24, 21, 19, 18, 16, 15, 13), ids(list));
		assertEquals(main.getString(R.string.messages_received, 10), ShadowToast.getTextOfLatestToast());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(28, topic.getIntExtra("ACTION_ID", 0));

		// The second click comes before the second page arrives. settle(1500) and the size check
		// of 15 then show that it did not append a duplicate page.
		loadText(list, false).performClick();
		loadText(list, false).performClick(); // again while the page loads
		waitFor("the second page", () -> ids(list).size() == 15);
		settle(1500);
		// The older page adds the five remaining ids after index 9, for 15 in total.
		assertEquals(asList(9, 8, 6, 4, 1), ids(list).subList(10, 15));
		assertEquals(15, ids(list).size());

		// Stopping at the last position asks for more, finds nothing and leaves the footer showing
		// end_of_list.
		scrollStops(list, list.getCount() - 1);
		String end = main.getString(R.string.end_of_list);
		waitFor("the end of the list", () -> end.equals(loadText(list, false).getText().toString()));
		assertEquals(15, ids(list).size());
	}

	@Test
	public void newerQuestionsFromHeaderAndTop() {
		MainActivity main = MainActivityTest.startMain();
		ListView list = (ListView) main.findViewById(R.id.news_list);
		app().login(6, 1, "小红");
		assertTrue(app().post("房东不退押金怎么办？", "租期满了房东一直拖着不退。", 0, null, null));
		loadText(list, true).performClick();
		loadText(list, true).performClick(); // again while it loads
		// Question 30 is the one posted just above. It arrives through the header click even
		// though the user signed in after the list was built.
		waitFor("the new question", () -> ids(list).get(0) == 30);
		settle(1500);
		assertEquals(asList(30, 28, 27), ids(list).subList(0, 3));

		assertTrue(app().post("试用期被辞退有补偿吗？", "入职两个月被通知不合格。", 0, null, null));
		// An idle stop at the top loads newer questions as the header does. 12 is the first ten
		// plus 30 and 31.
		scrollStops(list, 0);
		waitFor("the next new question", () -> ids(list).get(0) == 31);
		assertEquals(asList(31, 30, 28), ids(list).subList(0, 3));
		assertEquals(12, ids(list).size());
	}
}
