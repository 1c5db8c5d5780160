/*
 * Exercises the point-picking screen. Each test starts BaiduMapSelectionActivity, optionally with
 * a city or a start position in its intent, then taps the MapView or runs a search. It then
 * presses the title bar's third button, which either shows help or finishes with the picked point.
 * A tap starts a reverse geocode whose address arrives as a toast, so tests wait for that toast
 * before using the result. Search results are read from the CheckinOverlay among the map's
 * overlays. The result intent carries MAP_LAT and MAP_LNG in degrees and MAP_ADDRESS.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Pick a point: BaiduMapSelectionActivity's tap, search, reverse geocode and result.
 */
public class MapSelectionTest extends AppTestBase {

	private static Activity start(Intent i) {
		return Robolectric.buildActivity(BaiduMapSelectionActivity.class, i).setup().get();
	}

	private static MapView mapOf(Activity a) {
		return (MapView) a.findViewById(R.id.bmapView);
	}

	private static void use(Activity a) {
		a.findViewById(R.id.third_button).performClick();
	}

	/**
	 * Sets the query, clicks search, then polls until a CheckinOverlay appears and returns it; if
	 * none appears, waitFor fails the test.
	 */
	private static CheckinOverlay searchFor(Activity a, String text) {
		((EditText) a.findViewById(R.id.to_search)).setText(text);
		a.findViewById(R.id.search_btn).performClick();
		waitFor("search results", () -> results(a) != null);
		return results(a);
	}

	/**
	 * Returns the first CheckinOverlay on the map, or null until a search has finished.
	 */
	private static CheckinOverlay results(Activity a) {
		for (Overlay o : mapOf(a).getOverlays())
			if (o instanceof CheckinOverlay)
				return (CheckinOverlay) o;
		return null;
	}

	@Test
	public void tapSetsThePointAndUseReturnsIt() {
		Activity a = start(new Intent());
		// With no point chosen yet, use shows the help toast and leaves the screen open.
		use(a);
		assertEquals(app().getString(R.string.map_selection_help), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// near the Palace Museum of the search stand-in's place list
		assertTrue(mapOf(a).tap(new GeoPoint(39924000, 116403000)));
		waitFor("the address", () -> "北京市东城区景山前街4号".equals(ShadowToast.getTextOfLatestToast()));
		use(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(39.924, r.getDoubleExtra("MAP_LAT", 0), 1e-6);
		assertEquals(116.403, r.getDoubleExtra("MAP_LNG", 0), 1e-6);
		assertEquals("北京市东城区景山前街4号", r.getStringExtra("MAP_ADDRESS"));
	}

	@Test
	public void useRightAfterANewTapKeepsNoEarlierAddress() {
		Activity a = start(new Intent());
		mapOf(a).tap(new GeoPoint(39924000, 116403000));
		waitFor("the address", () -> "北京市东城区景山前街4号".equals(ShadowToast.getTextOfLatestToast()));
		// This second tap is used at once, before its reverse geocode returns, so the result has
		// the new latitude and no address: the first tap's address must not carry over.
		mapOf(a).tap(new GeoPoint(31240000, 121490000));
		use(a);
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(31.24, r.getDoubleExtra("MAP_LAT", 0), 1e-6);
		assertNull(r.getStringExtra("MAP_ADDRESS"));
	}

	@Test
	public void searchInCityAndSelectAResult() {
		Intent i = new Intent();
		i.putExtra("CURRENT_CITY", "上海市");
		Activity a = start(i);
		EditText box = (EditText) a.findViewById(R.id.to_search);
		box.setText("律");
		a.findViewById(R.id.search_btn).performClick();
		// A one-character query is refused locally, with an error on the box and no search.
		assertEquals(app().getString(R.string.must_2_words_at_least), box.getError().toString());

		CheckinOverlay found = searchFor(a, "律师事务所");
		assertEquals(2, found.size());
		assertEquals("上海外滩明诚律师事务所", found.getItem(0).getTitle());
		GeoPoint p = found.getItem(1).getPoint();
		// a tap a few pixels off the marker selects the result's own point
		assertTrue(mapOf(a).tap(new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6() + 300)));
		waitFor("the address", () -> "上海市浦东新区陆家嘴环路1000号".equals(ShadowToast.getTextOfLatestToast()));
		use(a);
		Intent r = shadowOf(a).getResultIntent();
		// Dividing the E6 values by 1e6 turns microdegrees into the degrees the result carries.
		assertEquals(p.getLatitudeE6() / 1e6, r.getDoubleExtra("MAP_LAT", 0), 1e-6);
		assertEquals(p.getLongitudeE6() / 1e6, r.getDoubleExtra("MAP_LNG", 0), 1e-6);
		assertEquals("上海市浦东新区陆家嘴环路1000号", r.getStringExtra("MAP_ADDRESS"));
	}

	@Test
	public void searchWithoutCityLooksNearTheStartPoint() {
		Intent i = new Intent();
		// With no CURRENT_CITY, the same query is searched around MY_LAT and MY_LNG and returns a
		// different single result.
		i.putExtra("MY_LAT", 23.12);
		i.putExtra("MY_LNG", 113.32);
		CheckinOverlay found = searchFor(start(i), "律师事务所");
		assertEquals(1, found.size());
		assertEquals("广州天河正平律师事务所", found.getItem(0).getTitle());
	}
}
