/*
 * Drives the launcher activity under Robolectric. Each test builds MainActivity and waits for its
 * first page of questions through PostsListFragmentTest.firstPage. It then clicks tabs or
 * title-bar buttons and inspects the fragment container, the started intents or the sent
 * broadcasts. shownPart is the shared probe: it scans the container's children, fails if more than
 * one is visible and returns the visible one, so every tab check also proves the previous part was
 * hidden. The settle calls after each click give the fragment transaction time to run before the
 * container is read.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.garbevan.common.MyActivity;

/** The launcher, its four parts, its title-bar buttons and leaving the app. */
public class MainActivityTest extends AppTestBase {

	/** The launcher, once its first page of questions is in (so no answer is left in flight). */
	static MainActivity startMain() {
		// setup() runs create, start and resume so the fragment container exists; firstPage then
		// waits for ten posts so later checks don't race a request that is still loading.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PostsListFragmentTest.firstPage(main, 10);
		return main;
	}

	/** The one part the container shows. */
	private static View shownPart(MainActivity main) {
		ViewGroup container = (ViewGroup) main.findViewById(R.id.fragment_container);
		View shown = null;
		// Children that are GONE or INVISIBLE are skipped; if none is visible the result is null,
		// and the caller's findViewById on it would throw.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				// Fails as soon as a second visible child turns up, because shown is already set
				// by then.
				assertEquals("more than one part shown", null, shown);
				shown = container.getChildAt(i);
			}
		}
		return shown;
	}

	@Test
	public void eachTabShowsItsPart() {
		MainActivity main = startMain();
		assertTrue("latest questions first", shownPart(main).findViewById(R.id.news_list) != null);

		main.findViewById(R.id.tab_post).performClick();
		settle(200);
		View ask = shownPart(main); // the support library may wrap a part's view in a frame
		// The ask part's root is either the GridView itself or a wrapper whose first child is the
		// grid, and both shapes pass.
		assertTrue("ask: the category grid", ask instanceof GridView || ((ViewGroup) ask).getChildAt(0) instanceof GridView);
		assertTrue(main.findViewById(R.id.tab_post).isSelected());

		main.findViewById(R.id.tab_map).performClick();
		settle(200);
		assertTrue("nearby map", shownPart(main).findViewById(R.id.show_question_map) != null);

		main.findViewById(R.id.tab_myinfo).performClick();
		settle(200);
		assertTrue("me, signed out", shownPart(main).findViewById(R.id.requst_login_panel).isShown());

		main.findViewById(R.id.tab_posts).performClick();
		settle(200);
		assertTrue("latest questions again", shownPart(main).findViewById(R.id.news_list) != null);
		// After every tab is visited and the first is chosen again, exactly four children means
		// each tab's part was added once and then reused, not added again on each click.
		assertEquals("each part made once", 4, ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void recreatedKeepsOnePartShown() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		PostsListFragmentTest.firstPage(c.get(), 10);
		c.get().findViewById(R.id.tab_myinfo).performClick();
		settle(200);
		// recreate destroys the activity and rebuilds it from its saved state; the new instance
		// loads its first page again, and the me tab must still be the visible part rather than
		// the default list.
		c.recreate();
		MainActivity main = c.get();
		PostsListFragmentTest.firstPage(main, 10);
		assertTrue("me still chosen", shownPart(main).findViewById(R.id.requst_login_panel) != null);
		main.findViewById(R.id.tab_posts).performClick();
		settle(200);
		assertTrue(shownPart(main).findViewById(R.id.news_list) != null);
	}

	@Test
	public void titleButtonsOpenSearchAndSelfService() {
		MainActivity main = startMain();
		main.findViewById(R.id.second_button).performClick();
		// getNextStartedActivity consumes the oldest start not yet read, so each button's intent
		// is taken before the next click.
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

		main.findViewById(R.id.third_button).performClick();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(SelfServiceActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("nexts/selfservice/public", guide.getStringExtra(SelfServiceActivity.EXTRA_TOPIC_STRING));
	}

	@Test
	public void backClosesEveryScreen() {
		// Another screen is opened first, so the test can see that the launcher's exit closes
		// activities other than itself.
		SelfServiceActivity other = Robolectric.buildActivity(SelfServiceActivity.class,
				new Intent().putExtra(SelfServiceActivity.EXTRA_TOPIC_STRING, "nexts/selfservice/public")).setup().get();
		MainActivity main = startMain();
		main.onBackPressed();
		settle(200);
		// The exit is a broadcast with MyActivity.INTENT_ACTION_EXIT, recorded on the
		// application's shadow; any matching intent among those sent passes.
		assertTrue("exit broadcast sent", shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> MyActivity.INTENT_ACTION_EXIT.equals(i.getAction())));
		assertTrue("launcher left", main.isFinishing());
		assertTrue("open screen closed", other.isFinishing());
	}
}
