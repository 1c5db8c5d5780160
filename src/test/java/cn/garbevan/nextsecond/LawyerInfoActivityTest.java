/*
 * Tests the lawyer profile screen, fed either a JSON profile in DATA or a USER_ID looked up from
 * the server. networkFix plants a last known network location before the screen opens, and open
 * builds and starts the activity with the given extras. The tests cover the text fields, the call
 * button and its dial intent, the distance text, and the loading spinner, including for an unknown
 * user.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LawyerInfoActivityTest extends AppTestBase {

	private static void networkFix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Sets the network provider's last known fix on the shadow location manager, so it is
		// already there when the screen asks for a location.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	private static LawyerInfoActivity open(Intent i) {
		return Robolectric.buildActivity(LawyerInfoActivity.class, i.setClass(app(), LawyerInfoActivity.class)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileFromDataWithDistanceAndCall() throws Exception {
		networkFix(40.015, 116.404); // 0.1 degree north of the lawyer
		JSONObject zhang = new JSONObject().put("userid", 2).put("nickname", "张律师").put("lawyercert", "11101200810234567")
				.put("lawfirm", "北京东岳律师事务所").put("mobile", "13901234567").put("cnlat", 39.915).put("cnlng", 116.404)
				.put("reputation", 92);
		LawyerInfoActivity a = open(new Intent().putExtra("DATA", zhang.toString()));
		assertEquals("张律师", text(a, R.id.user_name));
		assertEquals("北京东岳律师事务所", text(a, R.id.law_firm));
		assertEquals("92", text(a, R.id.lawyer_reputation));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lawyer_cert_panel).getVisibility());
		// The distance panel appears after the text fields, so the test waits for it. 0.1 degree
		// of latitude is about 11.1 km, the figure expected in the text.
		waitFor("the distance", () -> a.findViewById(R.id.distance_panel).getVisibility() == View.VISIBLE);
		assertEquals("距您约 11.1 公里", text(a, R.id.distance));

		assertEquals(View.VISIBLE, a.findViewById(R.id.call_btn).getVisibility());
		a.findViewById(R.id.call_btn).performClick();
		// The call button starts a dial intent for the mobile number rather than placing the call.
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13901234567", dial.getDataString());
	}

	@Test
	public void profileByUserIdNearbyWithShortNumber() {
		networkFix(39.931, 116.38);
		// Only the id is given, so every field must be waited for from the server's reply.
		LawyerInfoActivity a = open(new Intent().putExtra("USER_ID", 3));
		waitFor("the profile", () -> text(a, R.id.user_name).equals("李律师"));
		assertEquals("北京金河律师事务所", text(a, R.id.law_firm));
		assertEquals("11101201110345678", text(a, R.id.lawyer_cert));
		assertEquals("劳动争议,合同纠纷", text(a, R.id.lawyer_specialities));
		assertEquals(View.GONE, a.findViewById(R.id.call_btn).getVisibility()); // "6688"
		waitFor("the distance", () -> a.findViewById(R.id.distance_panel).getVisibility() == View.VISIBLE);
		// This fix lies close to the lawyer's seeded place, so the text is the under-1 km string.
		assertEquals(app().getString(R.string.less_than_1km_distance), text(a, R.id.distance));
		waitFor("the spinner to go", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unknownUserHidesTheSpinner() {
		LawyerInfoActivity a = open(new Intent().putExtra("USER_ID", 99));
		// The spinner shows while the lookup runs and must close even though no profile comes
		// back, leaving the name empty.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		waitFor("the spinner to go", () -> !spinner.isShowing());
		assertEquals("", text(a, R.id.user_name));
	}
}
