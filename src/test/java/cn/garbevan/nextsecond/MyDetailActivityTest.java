/*
 * Tests the profile editing screen, MyDetailActivity, with an ordinary user or a lawyer signed in
 * through app().login. open starts it with a title extra, waits until the server's details fill
 * the e-mail field, and then lets the load's request finish so a save does not overlap it. Edits
 * go through the text fields, and save clicks the title bar's third button. A successful save
 * finishes the activity, so tests wait for isFinishing and reopen the screen to see what was
 * stored. Location tests plant a network fix, answer the overwrite dialog through replace, and
 * return a map-picker result through receiveResult.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyDetailActivityTest extends AppTestBase {

	private static MyDetailActivity open() {
		Intent i = new Intent(app(), MyDetailActivity.class).putExtra("cn.garbevan.extra.title", "我的资料");
		MyDetailActivity a = Robolectric.buildActivity(MyDetailActivity.class, i).setup().get();
		// The e-mail field stays empty until the load returns, so any text there means the details
		// are in.
		waitFor("the details", () -> text(a, R.id.email).length() > 0);
		settle(1000); // the load's request closes
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String error(Activity a, int id) {
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		// Returns null when the field has no error, so callers can wait for an error to appear.
		return e == null ? null : e.toString();
	}

	private static void save(Activity a) {
		a.findViewById(R.id.third_button).performClick();
	}

	/**
	 * The extras carry an address, province and city alongside the coordinates; the screen shows
	 * the address and passes the city on to the map picker.
	 */
	private static void networkFix(double lat, double lng, String address, String province, String city) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(40);
		Bundle b = new Bundle();
		b.putString("address", address);
		b.putString("province", province);
		b.putString("city", city);
		l.setExtras(b);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	private static Intent openMap(Activity a) {
		a.findViewById(R.id.set_map_location).performClick();
		// The picker is started for a result; its intent is later handed back to receiveResult as
		// the request to answer.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BaiduMapSelectionActivity.class.getName(), r.intent.getComponent().getClassName());
		return r.intent;
	}

	@Test
	public void loadEditAndSave() {
		app().login(5, 1, "小明");
		MyDetailActivity a = open();
		assertEquals("xiaoming@example.com", text(a, R.id.email));
		assertEquals("小明", text(a, R.id.user_name));
		assertEquals("北京", text(a, R.id.province));
		assertFalse(((CheckBox) a.findViewById(R.id.is_lawyer)).isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.lawyer_form).getVisibility());

		set(a, R.id.user_name, "明明");
		set(a, R.id.province, "广东省");
		set(a, R.id.city, "广州市");
		save(a);
		waitFor("the screen to close", a::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The nickname stored in the app changes too, not only the one on the server.
		assertEquals("明明", app().getNickName());

		MyDetailActivity again = open();
		assertEquals("明明", text(again, R.id.user_name));
		// The province and city come back one character shorter than they were typed.
		assertEquals("广东", text(again, R.id.province));
		assertEquals("广州", text(again, R.id.city));
	}

	@Test
	public void validationRefusesBeforeSaving() {
		app().login(5, 1, "小明");
		MyDetailActivity a = open();
		String required = app().getString(R.string.error_field_required);
		set(a, R.id.email, "");
		set(a, R.id.user_name, "");
		// One save marks both empty required fields with the same error; checking does not stop at
		// the first empty field.
		save(a);
		assertEquals(required, error(a, R.id.email));
		assertEquals(required, error(a, R.id.user_name));

		set(a, R.id.email, "xiaoming.example.com");
		set(a, R.id.user_name, "小明");
		save(a);
		assertEquals(app().getString(R.string.error_invalid_email), error(a, R.id.email));

		set(a, R.id.email, "xiaoming@example.com");
		((CheckBox) a.findViewById(R.id.is_lawyer)).setChecked(true);
		// Checking is_lawyer shows the lawyer form, whose certificate and firm fields are then
		// required.
		assertEquals(View.VISIBLE, a.findViewById(R.id.lawyer_form).getVisibility());
		save(a);
		assertEquals(required, error(a, R.id.lawyer_cert));
		assertEquals(required, error(a, R.id.law_firm));
		// A save refused by validation keeps the screen open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void takenNicknameAndEmailMarkTheirFields() {
		app().login(5, 1, "小明");
		MyDetailActivity a = open();
		set(a, R.id.user_name, "张律师");
		save(a);
		// The server refuses a nickname already in use; the error lands on the field and the
		// screen stays open.
		waitFor("the nickname refusal", () -> error(a, R.id.user_name) != null);
		assertEquals("昵称已被使用", error(a, R.id.user_name));
		// The next save starts only after the first save's request has closed.
		settle(1000); // the first save's request closes

		set(a, R.id.user_name, "小明");
		set(a, R.id.email, "zhang@lawyer.cn");
		save(a);
		waitFor("the e-mail refusal", () -> error(a, R.id.email) != null);
		assertEquals("邮箱已被使用", error(a, R.id.email));
		assertFalse(a.isFinishing());
		// A refused save leaves the stored nickname as it was.
		assertEquals("小明", app().getNickName());
	}

	@Test
	public void currentLocationAndMapPointAreSaved() {
		networkFix(39.95, 116.40, "广东省广州市天河区体育西路1号", "广东省", "广州市");
		app().login(2, 2, "张律师");
		MyDetailActivity a = open();
		assertTrue(((CheckBox) a.findViewById(R.id.is_lawyer)).isChecked());
		// The shown location is formatted from the fix's address and its 40 m accuracy.
		assertEquals(String.format(app().getString(R.string.where), "广东省广州市天河区体育西路1号", 40f),
				text(a, R.id.current_location));

		a.findViewById(R.id.set_current_location).performClick();
		// Copying the location into the address opens an overwrite question, which replace
		// answers.
		replace();
		assertEquals("广东省广州市天河区体育西路1号", text(a, R.id.address));

		Intent map = openMap(a);
		assertEquals("广州市", map.getStringExtra("CURRENT_CITY"));
		assertEquals(39.95, map.getDoubleExtra("MY_LAT", 0), 1e-9);
		// Copies the picker's own intent and adds the picked point and address that the picker's
		// result would carry.
		Intent picked = new Intent(map).putExtra("MAP_LAT", 23.13).putExtra("MAP_LNG", 113.32)
				.putExtra("MAP_ADDRESS", "广州市天河区珠江新城");
		shadowOf(a).receiveResult(map, Activity.RESULT_OK, picked);
		assertEquals("广州市天河区珠江新城", text(a, R.id.map_location));
		replace();
		assertEquals("广州市天河区珠江新城", text(a, R.id.address));
		save(a);
		waitFor("the screen to close", a::isFinishing);

		MyDetailActivity again = open();
		assertEquals("广州市天河区珠江新城", text(again, R.id.address));
		assertEquals("广东", text(again, R.id.province));
		assertEquals("广州", text(again, R.id.city));
		// The saved point is sent back to the picker when it opens again, so it starts at that
		// point.
		Intent reopened = openMap(again);
		assertEquals(23.13, reopened.getDoubleExtra("MAP_LAT", 0), 1e-9);
		assertEquals(113.32, reopened.getDoubleExtra("MAP_LNG", 0), 1e-9);
	}

	@Test
	public void specialitiesDialogRoundTrip() {
		app().login(2, 2, "张律师");
		MyDetailActivity a = open();
		a.findViewById(R.id.set_specialities).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CheckBox> boxes = new ArrayList<>();
		collect(shadowOf(dialog).getView(), boxes);
		String checked = "";
		for (CheckBox b : boxes) {
			checked += b.isChecked() ? b.getText() + "," : "";
			if (b.getText().toString().matches("婚姻家庭|交通事故"))
				b.toggle();
		}
		// The lawyer's stored specialities start as these two; the loop also toggles two boxes,
		// which turns one off and one on.
		assertEquals("婚姻家庭,房产纠纷,", checked);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work so the label is updated before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("房产纠纷,交通事故,", text(a, R.id.lawyer_specialities));
		save(a);
		waitFor("the screen to close", a::isFinishing);
		assertEquals("房产纠纷,交通事故,", text(open(), R.id.lawyer_specialities));
	}

	/** Answers the overwrite question with "replace". */
	private static void replace() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk of the dialog's view tree that collects every CheckBox in layout order.
	 */
	private static void collect(View v, List<CheckBox> out) {
		if (v instanceof CheckBox)
			out.add((CheckBox) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
