/*
 * Follows asking a question from start to end. The flow picks a category from the grid, signs in
 * through LoginActivity, and gets back to PostActivity with the category title. There the question
 * is composed with a gallery photo and the last known location, and submitted. Search and
 * BaiduMapActivity then find the question. The nested Gallery provider answers every query with
 * one picture path that the test sets beforehand. A second test checks that a signed-in user goes
 * straight to posting, that short content is refused, and that a failed post is reported.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.garbevan.common.Util;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Ask: category grid -> sign in -> compose with photo and location -> the server keeps the
 * question, which the search and the question map then show.
 */
public class PostActivityTest extends AppTestBase {

	/** The gallery: one picture, its file named in the "_data" column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Must be set before the provider is queried. Every query returns one row holding this
		 * path, whatever uri, projection or selection is asked for.
		 */
		static String file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { file });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Always reports image/jpeg. Insert, delete and update change nothing.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void askAfterSignInWithPhotoAndLocation() throws Exception {
		// The location is set before any activity is built, so PostActivity finds it as the last
		// known network location.
		hereIs(39.915, 116.404, "北京市东城区东长安街");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_post).performClick();
		settle(200);
		GridView grid = find(main.getWindow().getDecorView(), GridView.class);
		// The grid has 15 categories. Cell 1 is 劳动保障, and index 1 of getCompoundDrawables is the
		// top drawable.
		assertEquals(15, grid.getAdapter().getCount());
		TextView cell = (TextView) grid.getAdapter().getView(1, null, grid);
		assertEquals("劳动保障", cell.getText().toString());
		assertNotNull(cell.getCompoundDrawables()[1]);
		assertEquals(Color.BLACK, cell.getCurrentTextColor());

		// signed out: the category goes through LoginActivity and comes back with its title
		shadowOf(grid).performItemClick(1);
		// While signed out, tapping a category starts LoginActivity instead of PostActivity.
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// LoginActivity is built from the started intent, so it sees the extras that MainActivity
		// put there.
		Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("xiaoming@example.com");
		((EditText) login.findViewById(R.id.password)).setText("xm123456");
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor("sign-in", login::isFinishing);
		// The login's result code and intent are handed back against the original toLogin intent.
		// MainActivity then starts PostActivity with the category.
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent toPost = shadowOf(main).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), toPost.getComponent().getClassName());

		Activity post = Robolectric.buildActivity(PostActivity.class, toPost).setup().get();
		assertEquals("劳动保障", ((TextView) post.findViewById(R.id.title_text)).getText().toString());
		TextView where = (TextView) post.findViewById(R.id.location_info);
		// location_info starts with the address that hereIs put in the location's "address" extra.
		waitFor("the location", () -> where.getText().toString().startsWith("北京市东城区东长安街"));

		// a large wide picture from the gallery is made smaller, in proportion, under Util.mPath/photo and shown
		File picture = new File(Util.mPath, "DSC_0001.jpg");
		// A picture of 2400 by 1000 has a ratio of 2.4. Any proportional size, such as 960 by 400,
		// passes the ratio check below within 0.05.
		ImageIO.write(new BufferedImage(2400, 1000, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		Gallery.file = picture.getAbsolutePath();
		Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
		post.findViewById(R.id.add_photo).performClick();
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
		// The resized copy keeps the base name with _resized added, under the photo folder of
		// Util.mPath.
		assertTrue(new File(Util.mPath, "photo/DSC_0001_resized.jpg").exists());
		Drawable shown = ((ImageView) post.findViewById(R.id.photo)).getDrawable();
		assertEquals(2.4, (double) shown.getIntrinsicWidth() / shown.getIntrinsicHeight(), 0.05);

		((EditText) post.findViewById(R.id.content)).setText("公司拖欠加班费怎么维权？");
		// third_button submits. The activity finishes only after the server has accepted the
		// question.
		post.findViewById(R.id.third_button).performClick();
		waitFor("the post", post::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		// search finds question 30 with its thumbnail (160 wide, not the 48 px loading picture)
		Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.to_search)).setText("加班费");
		search.findViewById(R.id.search_btn).performClick();
		ListView list = (ListView) search.findViewById(R.id.news_list);
		waitFor("the search result", () -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		// The new question has id 30, which follows the highest id already on the server.
		assertEquals("30", ((TextView) row.findViewById(R.id.actionid)).getText().toString());
		ImageView thumb = (ImageView) row.findViewById(R.id.snapshot);
		waitFor("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
				&& thumb.getDrawable().getIntrinsicWidth() == 160);

		// the question map around here shows it
		Intent toMap = new Intent(app(), BaiduMapActivity.class);
		toMap.putExtra("QUERY_TYPE", (short) 1);
		toMap.putExtra("LOCATION_LAT", 39.915);
		toMap.putExtra("LOCATION_LNG", 116.404);
		// The range clause is built around the same point the question was posted from, so
		// question 30 lies within it.
		toMap.putExtra("WHERE_CLAUSE", Util.where4Range(39.915, 116.404, 1000, true, "location"));
		Activity map = Robolectric.buildActivity(BaiduMapActivity.class, toMap).setup().get();
		MapView mapView = find(map.getWindow().getDecorView(), MapView.class);
		waitFor("question 30 on the map", () -> onMap(mapView, "30"));
	}

	@Test
	public void signedInGoesStraightToPostTooShortAndFailureAreTold() {
		app().login(99, 1, "无此人"); // unknown to the server, which refuses the post
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_post).performClick();
		settle(200);
		// Since the user is already signed in, tapping cell 11 (刑事辩护) starts PostActivity
		// directly.
		shadowOf(find(main.getWindow().getDecorView(), GridView.class)).performItemClick(11);
		Intent toPost = shadowOf(main).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), toPost.getComponent().getClassName());
		Activity post = Robolectric.buildActivity(PostActivity.class, toPost).setup().get();
		assertEquals("刑事辩护", ((TextView) post.findViewById(R.id.title_text)).getText().toString());

		EditText content = (EditText) post.findViewById(R.id.content);
		// This content is refused right away with content_too_short, with no wait, so no request
		// is made.
		content.setText(" 问 ");
		post.findViewById(R.id.third_button).performClick();
		assertEquals(app().getString(R.string.content_too_short), ShadowToast.getTextOfLatestToast());

		content.setText("被人打伤了怎么办");
		post.findViewById(R.id.third_button).performClick();
		waitFor("the refusal", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the activity stays open and the submit button is visible again, so the
		// user can retry.
		assertTrue(!post.isFinishing() && post.findViewById(R.id.third_button).getVisibility() == View.VISIBLE);
	}

	/**
	 * Fakes a network fix at the given point, with accuracy 40 and the current time, and puts the
	 * address in the extras under "address".
	 */
	private static void hereIs(double lat, double lng, String address) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(40);
		l.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("address", address);
		l.setExtras(extras);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/**
	 * Only ItemizedOverlay items are checked. The title of one of their items must match the given
	 * title exactly.
	 */
	private static boolean onMap(MapView map, String title) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) o;
				for (int i = 0; i < items.size(); i++)
					if (title.equals(items.getItem(i).getTitle()))
						return true;
			}
		}
		return false;
	}

	/**
	 * A depth-first search that checks v itself first and then its children in order. It returns
	 * the first match, or null if there is none.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
