/*
 * Exercises SearchActivity under Robolectric. A tap on search_btn with a key of two or more
 * characters is expected to query the server, show the hits in news_list and store them in the
 * local queryactions table of nexts.db. After that, typing in to_search filters that stored table
 * without a further tap. The helpers read the activity's views: search types and taps, rows
 * unwraps the HeaderViewListAdapter so counts leave out header rows, ids reads each row's
 * actionid, and width tells a loaded bitmap from the loading picture. The other tests cover the
 * one-character refusal, thumbnail and photo loading, and an admin's delete reaching the server.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestBase {
	/**
	 * Base of the photo URIs the app is expected to put in the ViewPhotoActivity intent; the
	 * nexts.photos system property overrides the default, and it must name the same photo host the
	 * app uses or the assertion on photos/4.jpg fails.
	 */
	private static final String PHOTOS = System.getProperty("nexts.photos", "http://localhost:8085/");

	@Test
	public void serverSearchIsStoredThenFilteredLocallyAndTitleTapFillsTheBox() {
		Activity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListAdapter list = rows(a);
		search(a, "工资");
		waitFor("the search results", () -> list.getCount() == 2);
		// The toast formats messages_received with the number of hits, here 2.
		assertEquals(String.format(a.getString(R.string.messages_received), 2), ShadowToast.getTextOfLatestToast());
		assertEquals("[21, 6]", ids(list).toString());
		// Reads the ids straight from the database, so this proves the hits were stored and not
		// only shown; ordering by _id descending lets the result be compared as the same string as
		// the list.
		Cursor c = app().openOrCreateDatabase("nexts.db", 0, null).rawQuery("select _id from queryactions order by _id desc", null);
		List<Integer> stored = new ArrayList<>();
		while (c.moveToNext())
			stored.add(c.getInt(0));
		c.close();
		assertEquals("[21, 6]", stored.toString());

		EditText box = (EditText) a.findViewById(R.id.to_search);
		box.setText("小红"); // the asker's nickname: only the local table knows it
		waitFor("the local filter", () -> list.getCount() == 1);
		assertEquals("[21]", ids(list).toString());
		// Setting the text alone, with no button tap, brings back every stored row.
		box.setText("");
		waitFor("the whole table", () -> list.getCount() == 2);

		// A null convertView makes getView inflate a fresh row; position 1 holds id 6, whose
		// show_where button is expected to be GONE.
		View row = list.getView(1, null, (ListView) a.findViewById(R.id.news_list));
		assertEquals(View.GONE, row.findViewById(R.id.show_where).getVisibility());
		// Tapping the title copies the question title into the box, and that text then filters the
		// stored table down to the one row.
		row.findViewById(R.id.title).performClick();
		waitFor("the title in the box", () -> box.getText().toString().equals("公司拖欠工资三个月，如何维权？"));
		waitFor("the filtered row", () -> list.getCount() == 1);
		assertEquals("[6]", ids(list).toString());
	}

	@Test
	public void oneCharacterIsNotSearched() {
		Activity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(a, "工");
		// The second's wait gives a wrongly started search time to add rows, so the zero count
		// below means something.
		settle(1000);
		assertEquals(a.getString(R.string.must_2_words_at_least),
				String.valueOf(((EditText) a.findViewById(R.id.to_search)).getError()));
		assertEquals(0, rows(a).getCount());
	}

	@Test
	public void thumbnailLoadsAndTapOpensThePhoto() {
		Activity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListAdapter list = rows(a);
		search(a, "押金");
		waitFor("the search result", () -> list.getCount() == 1);
		View row = list.getView(0, null, (ListView) a.findViewById(R.id.news_list));
		// This test does no login, and the row's delete_checkin is expected to stay hidden.
		assertEquals(View.GONE, row.findViewById(R.id.delete_checkin).getVisibility());
		ImageView thumb = (ImageView) row.findViewById(R.id.snapshot);
		// 160 is the thumbnail bitmap's width; any other drawable, the loading picture included,
		// keeps the wait going.
		waitFor("the thumbnail", () -> width(thumb) == 160);

		thumb.performClick();
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewPhotoActivity.class.getName(), photo.getComponent().getClassName());
		// Question 4's photo is expected at PHOTOS plus photos/4.jpg.
		assertEquals(PHOTOS + "photos/4.jpg", photo.getStringExtra(ViewPhotoActivity.KEY_PHOTOURI));
		Activity v = Robolectric.buildActivity(ViewPhotoActivity.class, photo).setup().get();
		ImageView full = (ImageView) v.findViewById(R.id.photo);
		waitFor("the photo", () -> width(full) == 480);
	}

	@Test
	public void adminDeleteRemovesTheQuestionOnTheServer() {
		// After this login the row's delete_checkin is expected to be visible.
		app().login(1, 3, "管理员");
		Activity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListAdapter list = rows(a);
		search(a, "押金");
		waitFor("the search result", () -> list.getCount() == 1);
		View delete = list.getView(0, null, (ListView) a.findViewById(R.id.news_list)).findViewById(R.id.delete_checkin);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is confirm_to_delete_question formatted with the question id,
		// 4.
		assertEquals(String.format(a.getString(R.string.confirm_to_delete_question), 4),
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the row gone from the list", () -> list.getCount() == 0);

		// Clearing the toasts lets the wait at the next step see only the toast from the second
		// search.
		ShadowToast.reset();
		search(a, "押金");
		waitFor("the second search", () -> ShadowToast.getTextOfLatestToast() != null);
		// A fresh server search that finds nothing shows the delete reached the server and not
		// only the local list.
		assertEquals(a.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
	}

	private static void search(Activity a, String key) {
		((EditText) a.findViewById(R.id.to_search)).setText(key);
		a.findViewById(R.id.search_btn).performClick();
	}

	private static ListAdapter rows(Activity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.news_list)).getAdapter()).getWrappedAdapter();
	}

	private static List<Integer> ids(ListAdapter list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			ids.add(Integer.valueOf(((TextView) list.getView(i, null, null).findViewById(R.id.actionid)).getText().toString()));
		return ids;
	}

	/** Width of the bitmap the view shows (the loading picture is not 160 or 480 wide). */
	private static int width(ImageView v) {
		Drawable d = v.getDrawable();
		// A null or non-bitmap drawable gives -1, because instanceof is false for null.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}
