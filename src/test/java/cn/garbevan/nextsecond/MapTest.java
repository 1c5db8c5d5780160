/*
 * Tests the launcher's map tab and the map screen it opens. mapTab can plant a network location
 * whose extras carry an address, then starts MainActivity and switches to the map tab. pickFirst
 * and openMap use the wheel dialogs to set the search range and the result limit, then click one
 * of three panels and check the BaiduMapActivity intent. QUERY_TYPE 1 is questions, 2 lawyers and
 * 3 law firms. The first two carry a WHERE_CLAUSE from Util.where4Range and firms carry a plain
 * SEARCH_RANGE. Each test then starts the map from that intent, waits for its CheckinOverlay and
 * taps markers to see which screen or toast follows.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import cn.garbevan.common.Util;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Nearby (jobs 14): MapSelectionFragment in the launcher's map tab, its wheel dialogs and the three
 * maps of BaiduMapActivity with their markers.
 */
public class MapTest extends AppTestBase {
	/**
	 * Degrees of the planted fix; the expected where clauses are built from the same values, so
	 * they match what the app builds.
	 */
	private static final double LAT = 39.915, LNG = 116.404;

	/** The launcher showing its map tab; with a network fix at (LAT, LNG) when fix is true. */
	private static Activity mapTab(boolean fix) {
		// When fix is false no last known location is set, so the tab is still acquiring a fix.
		if (fix) {
			Location l = new Location(LocationManager.NETWORK_PROVIDER);
			l.setLatitude(LAT);
			l.setLongitude(LNG);
			l.setAccuracy(40);
			Bundle extras = new Bundle();
			extras.putString("address", "北京市东城区东长安街");
			l.setExtras(extras);
			shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		}
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_map).performClick();
		// Gives the tab switch and the location read time to run before callers look at the views.
		settle(300);
		return main;
	}

	/** Opens a wheel dialog, checks how many values it offers, picks the first, returns the label. */
	private static String pickFirst(Activity main, int button, int label, int count) {
		main.findViewById(button).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		WheelView wheel = (WheelView) d.findViewById(R.id.number);
		// getMaxValue is the last index, so a wheel offering 15 values reports 14.
		assertEquals(count, wheel.getMaxValue() + 1);
		assertEquals(4, wheel.getCurrentItem()); // the default, 40 km or 50 results
		// Index 0 is the smallest value, which the label shows as 5 km or 10 results once the
		// positive button is clicked.
		wheel.setCurrentItem(0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		return ((TextView) main.findViewById(label)).getText().toString();
	}

	/** Sets 5 km and 10 results, opens the given panel and returns the map's intent. */
	private static Intent openMap(Activity main, int panel) {
		// A regular user gets 15 range values and 12 limit values; the admin test sees 29 and 19.
		assertEquals("5 公里以内", pickFirst(main, R.id.set_search_range, R.id.search_range, 15));
		assertEquals("10", pickFirst(main, R.id.set_search_limit, R.id.search_limit, 12));
		main.findViewById(panel).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), i.getComponent().getClassName());
		// The limit picked in the dialog, 10, reaches the map through SEARCH_LIMIT.
		assertEquals(10, i.getIntExtra("SEARCH_LIMIT", 0));
		return i;
	}

	private static MapView mapOf(Activity map) {
		return (MapView) map.findViewById(R.id.bmapView);
	}

	/**
	 * Polls the map's overlays until a CheckinOverlay is present, then scans again to return it.
	 */
	private static CheckinOverlay markers(Activity map) {
		waitFor("markers", () -> {
			for (Overlay o : mapOf(map).getOverlays())
				if (o instanceof CheckinOverlay)
					return true;
			return false;
		});
		for (Overlay o : mapOf(map).getOverlays())
			if (o instanceof CheckinOverlay)
				return (CheckinOverlay) o;
		return null;
	}

	/**
	 * Marker titles in overlay order, so the checks cover both which items came back and their
	 * order.
	 */
	private static List<String> titles(CheckinOverlay o) {
		List<String> t = new ArrayList<>();
		for (int i = 0; i < o.size(); i++)
			t.add(o.getItem(i).getTitle());
		return t;
	}

	@Test
	public void questionMapShowsQuestionsInRangeAndOpensTopic() {
		Activity main = mapTab(true);
		TextView info = (TextView) main.findViewById(R.id.location_info);
		waitFor("the fix's address", () -> info.getText().toString().contains("北京市东城区东长安街"));
		Intent i = openMap(main, R.id.show_question_map);
		assertEquals(1, i.getShortExtra("QUERY_TYPE", (short) 0));
		// The range goes in metres: the 5 km pick becomes 5000.
		assertEquals(Util.where4Range(LAT, LNG, 5000, true, "location"), i.getStringExtra("WHERE_CLAUSE"));

		Activity map = Robolectric.buildActivity(BaiduMapActivity.class, i).setup().get();
		CheckinOverlay o = markers(map);
		// Question markers are titled by action id; tapping the first opens TopicActivity with
		// that id, 19.
		assertEquals(List.of("19", "1"), titles(o));
		assertTrue(mapOf(map).tap(o.getItem(0).getPoint()));
		Intent topic = shadowOf(map).getNextStartedActivity();
		assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(19, topic.getIntExtra(TopicActivity.KEY_ACTION_ID, 0));
	}

	@Test
	public void lawyerMapShowsLawyersInRangeAndOpensProfile() throws Exception {
		Activity main = mapTab(true);
		Intent i = openMap(main, R.id.show_lawyer_map);
		assertEquals(2, i.getShortExtra("QUERY_TYPE", (short) 0));
		assertEquals(Util.where4Range(LAT, LNG, 5000, true, "userinfo"), i.getStringExtra("WHERE_CLAUSE"));

		Activity map = Robolectric.buildActivity(BaiduMapActivity.class, i).setup().get();
		CheckinOverlay o = markers(map);
		// Lawyer markers are titled by user id; tapping one passes that lawyer's record to the
		// profile screen as a JSON string under KEY_DATA.
		assertEquals(List.of("2", "3", "4"), titles(o));
		assertTrue(mapOf(map).tap(o.getItem(1).getPoint()));
		Intent lawyer = shadowOf(map).getNextStartedActivity();
		assertEquals(LawyerInfoActivity.class.getName(), lawyer.getComponent().getClassName());
		JSONObject data = new JSONObject(lawyer.getStringExtra(LawyerInfoActivity.KEY_DATA));
		assertEquals("李律师", data.getString("nickname"));
	}

	@Test
	public void lawfirmMapShowsNearbyFirmsAndZoomStaysInBounds() {
		Activity main = mapTab(true);
		Intent i = openMap(main, R.id.show_lawfirm_map);
		assertEquals(3, i.getShortExtra("QUERY_TYPE", (short) 0));
		assertEquals(5000, i.getIntExtra("SEARCH_RANGE", 0));
		// Firms are searched by distance from the fix, not by a where clause, so WHERE_CLAUSE is
		// absent.
		assertNull(i.getStringExtra("WHERE_CLAUSE"));

		Activity map = Robolectric.buildActivity(BaiduMapActivity.class, i).setup().get();
		CheckinOverlay o = markers(map);
		assertEquals(List.of("北京东城天平律师事务所", "北京西城法源律师事务所", "北京国贸公正律师事务所"), titles(o));
		assertTrue(mapOf(map).tap(o.getItem(1).getPoint()));
		// A firm marker shows its title as a toast instead of opening a screen.
		assertEquals("北京西城法源律师事务所", ShadowToast.getTextOfLatestToast());

		// Twenty clicks each way is more than the span of levels, so the zoom must stop at 19
		// going in and at 3 going out.
		for (int k = 0; k < 20; k++)
			map.findViewById(R.id.zoom_in_button).performClick();
		assertEquals(19, mapOf(map).getZoomLevel(), 0);
		for (int k = 0; k < 20; k++)
			map.findViewById(R.id.zoom_out_button).performClick();
		assertEquals(3, mapOf(map).getZoomLevel(), 0);
	}

	@Test
	public void noFixYetAndAdminLists() {
		// Signing in with user type 3 gives the longer wheels checked below.
		app().login(1, 3, "管理员");
		Activity main = mapTab(false);
		main.findViewById(R.id.show_question_map).performClick();
		// Without a fix the panel only shows a toast and starts nothing.
		assertEquals(app().getString(R.string.acquiring_fix), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("5 公里以内", pickFirst(main, R.id.set_search_range, R.id.search_range, 29));
		assertEquals("10", pickFirst(main, R.id.set_search_limit, R.id.search_limit, 19));
	}
}
