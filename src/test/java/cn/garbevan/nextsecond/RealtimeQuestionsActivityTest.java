/*
 * Opens the unanswered, answered and all panels from the my-info tab and checks that each
 * RealtimeQuestionsActivity shows its own title and only questions of its status. The helpers are
 * the ones shared with PostsListFragmentTest.
 */
package cn.garbevan.nextsecond;

import static cn.garbevan.nextsecond.PostsListFragmentTest.firstPage;
import static cn.garbevan.nextsecond.PostsListFragmentTest.ids;
import static cn.garbevan.nextsecond.PostsListFragmentTest.loadText;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The question lists by status, reached from the me part. */
public class RealtimeQuestionsActivityTest extends AppTestBase {

	/**
	 * The panel click starts the activity, which is then built from that exact intent so it
	 * receives the panel's extras.
	 */
	private static RealtimeQuestionsActivity open(MainActivity main, int panel) {
		main.findViewById(panel).performClick();
		return Robolectric.buildActivity(RealtimeQuestionsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	private static void check(RealtimeQuestionsActivity a, int title, List<Integer> expected) {
		assertEquals(a.getString(title), ((TextView) a.findViewById(R.id.title_text)).getText().toString());
		// The first page must hold exactly the expected ids, in the same order.
		assertEquals(expected, ids(firstPage(a, expected.size())));
	}

	@Test
	public void panelsListOnlyTheirStatuses() {
		app().login(5, 1, "小明");
		MainActivity main = MainActivityTest.startMain();
		main.findViewById(R.id.tab_myinfo).performClick();
		settle(300);

		RealtimeQuestionsActivity unanswered = open(main, R.id.unanswered_panel);
		// All eight unanswered questions fit on one page, so the footer click only shows
		// end_of_list.
		check(unanswered, R.string.unanswered, asList(27, 25, 24, 18, 16, 15, 8, 6));
		ListView list = (ListView) unanswered.findViewById(R.id.news_list);
		loadText(list, false).performClick();
		String end = unanswered.getString(R.string.end_of_list);
		waitFor("no older unanswered", () -> end.equals(loadText(list, false).getText().toString()));
		assertEquals(8, ids(list).size());

		// The answered and unanswered lists together make up all fifteen questions. The all list's
		// first page is the ten newest of them: 28, 27, 25, 24, 21, 19, 18, 16, 15, 13.
		check(open(main, R.id.answered_panel), R.string.answered, asList(28, 21, 19, 13, 9, 4, 1));
		RealtimeQuestionsActivity all = open(main, R.id.all_panel);
		check(all, R.string.all, asList(28, 27, 25, 24, 21, 19, 18, 16, 15, 13));
		// a second tap while a load runs starts no second one
		ListView rows = (ListView) all.findViewById(R.id.news_list);
		loadText(rows, false).performClick();
		loadText(rows, false).performClick();
		waitFor("the older page", () -> ids(rows).size() >= 15);
		settle(1500);
		// The older page adds the remaining five. The size of 15 after settle(1500) shows that the
		// second click loaded nothing extra.
		assertEquals(asList(9, 8, 6, 4, 1), ids(rows).subList(10, 15));
		assertEquals(15, ids(rows).size());
	}
}
