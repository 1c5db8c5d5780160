/*
 * Walks the self-service topic tree. Each SelfServiceActivity gets a slash-separated topic path in
 * EXTRA_TOPIC_STRING. Its categories list shows a header row followed by the child categories, and
 * tapping a child starts another SelfServiceActivity whose intent carries the longer path and the
 * child's title in EXTRA_TITLE. A topic with no children shows the answer panel instead, and the
 * show and hide buttons appear only when the texts are long. open, pick and text chain these
 * steps, and the tests follow the intents from the root down to a leaf or to an empty topic.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Self-service guide: SelfServiceActivity and DynamicListView over the retained topics.
 */
public class SelfServiceActivityTest extends AppTestBase {
	/**
	 * Child topics are addressed as this path plus "/" and the category name, as the extras
	 * asserted in browseToAnAnswer show.
	 */
	private static final String ROOT = "nexts/selfservice/public";

	private static Activity open(Intent i) {
		// A null intent opens the root topic.
		if (i == null)
			i = new Intent().putExtra(SelfServiceActivity.EXTRA_TOPIC_STRING, ROOT);
		return Robolectric.buildActivity(SelfServiceActivity.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the categories, checks them and taps the one at index; returns the next intent. */
	private static Intent pick(Activity a, int index, String... categories) {
		ListView list = (ListView) a.findViewById(R.id.categories);
		waitFor("the categories", () -> list.getAdapter().getCount() > 1);
		// The count is checked only after a further 300 ms, so rows that arrive after the first
		// one are included before the exact count below.
		settle(300);
		// The count must match exactly, so an extra or a missing category fails as well as a wrong
		// name.
		assertEquals(categories.length + 1, list.getAdapter().getCount()); // + the header
		for (int k = 0; k < categories.length; k++)
			assertEquals(categories[k], ((TextView) list.getAdapter().getView(k + 1, null, list)
					.findViewById(R.id.category)).getText().toString());
		// Positions are shifted by one to skip the header, so index 0 is the first listed
		// category.
		shadowOf(list).performItemClick(index + 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SelfServiceActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void browseToAnAnswer() {
		Activity root = open(null);
		Intent family = pick(root, 0, "婚姻家庭", "劳动纠纷", "交通事故", "合同纠纷");
		assertTrue(text(root, R.id.descrption).startsWith("自助服务\n常见法律问题自助查询"));
		assertEquals(ROOT + "/婚姻家庭", family.getStringExtra(SelfServiceActivity.EXTRA_TOPIC_STRING));
		assertEquals("婚姻家庭", family.getStringExtra(SelfServiceActivity.EXTRA_TITLE));

		Activity level = open(family);
		// Index 1 picks the second category, 离婚, which has no children and so leads to an answer.
		Intent divorce = pick(level, 1, "结婚登记", "离婚", "子女抚养");
		assertEquals("婚姻家庭\n结婚、离婚、子女抚养", text(level, R.id.descrption));

		Activity leaf = open(divorce);
		waitFor("the answer", () -> leaf.findViewById(R.id.answer_view_panel).getVisibility() == View.VISIBLE);
		settle(300);
		assertEquals("婚姻家庭/离婚", text(leaf, R.id.title));
		assertTrue(text(leaf, R.id.law).contains("第一千零七十六条"));
		assertTrue(text(leaf, R.id.explain).startsWith("离婚有两种方式"));
		TextView law = (TextView) leaf.findViewById(R.id.law);
		assertEquals(View.VISIBLE, leaf.findViewById(R.id.show1).getVisibility());
		assertEquals(View.VISIBLE, leaf.findViewById(R.id.show2).getVisibility());
		leaf.findViewById(R.id.show1).performClick();
		assertEquals(View.VISIBLE, leaf.findViewById(R.id.hide1).getVisibility());
		// After show1 the law text has no line limit (Integer.MAX_VALUE) and hide1 takes show1's
		// place; hide1 swaps them back.
		assertEquals(Integer.MAX_VALUE, law.getMaxLines());
		leaf.findViewById(R.id.hide1).performClick();
		assertEquals(View.VISIBLE, leaf.findViewById(R.id.show1).getVisibility());

		Activity shortLeaf = open(new Intent().putExtra(SelfServiceActivity.EXTRA_TOPIC_STRING, ROOT + "/婚姻家庭/结婚登记"));
		waitFor("the answer", () -> text(shortLeaf, R.id.law).startsWith("《中华人民共和国民法典》第一千零四十九条"));
		settle(300);
		// With texts this short both show buttons stay INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, shortLeaf.findViewById(R.id.show1).getVisibility());
		assertEquals(View.INVISIBLE, shortLeaf.findViewById(R.id.show2).getVisibility());
	}

	@Test
	public void topicWithNothingRetainedEndsInNoData() {
		Activity a = open(new Intent().putExtra(SelfServiceActivity.EXTRA_TOPIC_STRING, ROOT + "/无此分类"));
		waitFor("the no-data text", () -> app().getString(R.string.no_data).equals(text(a, R.id.textview_to_select_next)));
		// Subtracting the header row leaves 0 categories, while no_data is shown in the prompt
		// text.
		assertEquals(0, ((ListView) a.findViewById(R.id.categories)).getAdapter().getCount() - 1);
	}
}
