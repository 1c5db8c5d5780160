/*
 * Opens SimpleBaiduMapActivity from two screens that pass the question in different ways.
 * RealtimeQuestionsActivity puts the question object in KEY_ACTION_OBJECT. SearchActivity instead
 * passes a where clause and a table name, so the map reads the row from the local table that the
 * search filled. showsMarker then checks that the map holds exactly one CheckinOverlay with one
 * item at the given coordinates, centred at zoom 18, and that tapping that point starts
 * TopicActivity for the same question id.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SimpleBaiduMapActivityTest extends AppTestBase {

	@Test
	public void questionFromTheListsIsShownAtItsPlace() {
		Activity list = Robolectric.buildActivity(RealtimeQuestionsActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.news_list);
		ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		waitFor("the questions", () -> rows.getCount() > 0);
		View row = null;
		// The loop stops at the first row whose actionid is 28; if no row has it, row stays null
		// and the click below throws.
		for (int i = 0; i < rows.getCount() && row == null; i++) {
			View v = rows.getView(i, null, lv);
			if (((TextView) v.findViewById(R.id.actionid)).getText().toString().equals("28"))
				row = v;
		}
		row.findViewById(R.id.show_where).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertTrue(intent.hasExtra(SimpleBaiduMapActivity.KEY_ACTION_OBJECT));

		// Coordinates are in millionths of a degree, so 39802511 means 39.802511 degrees of
		// latitude.
		showsMarker(intent, 28, 39802511, 116518347);
	}

	@Test
	public void searchResultIsShownAtItsPlaceFromTheLocalTable() {
		Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView lv = (ListView) search.findViewById(R.id.news_list);
		ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		((EditText) search.findViewById(R.id.to_search)).setText("押金");
		search.findViewById(R.id.search_btn).performClick();
		waitFor("the search result", () -> rows.getCount() == 1);
		rows.getView(0, null, lv).findViewById(R.id.show_where).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		// The where clause selects question 4 in queryactions, the table SearchActivity stored the
		// hit in, rather than passing the question itself.
		assertEquals("_id=4", intent.getStringExtra(SimpleBaiduMapActivity.KEY_SHOW_WHO_CLAUSE));
		assertEquals("queryactions", intent.getStringExtra(SimpleBaiduMapActivity.KEY_ACTION_TABLE));

		showsMarker(intent, 4, 39915698, 116472753);
	}

	/** The map opened with the intent has one marker on the point, centred, and a tap on it opens the topic. */
	private static void showsMarker(Intent intent, int actionId, int latE6, int lngE6) {
		assertEquals(SimpleBaiduMapActivity.class.getName(), intent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(SimpleBaiduMapActivity.class, intent).setup().get();
		MapView mv = (MapView) map.findViewById(R.id.bmapView);
		List<Overlay> overlays = mv.getOverlays();
		assertEquals(1, overlays.size());
		CheckinOverlay marker = (CheckinOverlay) overlays.get(0);
		assertEquals(1, marker.size());
		GeoPoint p = marker.getItem(0).getPoint();
		assertEquals(latE6, p.getLatitudeE6());
		assertEquals(lngE6, p.getLongitudeE6());
		// Both the marker point and the map centre must equal the given values exactly, with no
		// tolerance.
		assertEquals(latE6, mv.getMapCenter().getLatitudeE6());
		assertEquals(lngE6, mv.getMapCenter().getLongitudeE6());
		// A delta of 0 makes the zoom comparison exact.
		assertEquals(18, mv.getZoomLevel(), 0);

		// tap must report the touch as handled; a point off the marker is not what this checks.
		assertTrue(mv.tap(new GeoPoint(latE6, lngE6)));
		Intent topic = shadowOf(map).getNextStartedActivity();
		assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(actionId, topic.getIntExtra(TopicActivity.KEY_ACTION_ID, -1));
	}
}
