/*
 * Covers the app update path end to end. TheApplication's version check must first report a newer
 * version. update() then opens MainActivity's me tab, taps the version panel and accepts the
 * dialog. It waits for the installer intent, checks that the progress dialog reached the download
 * size and closed, and returns the downloaded file. deltaUpdate first places the current package
 * in the update folder and reruns onCreate so that the check offers a patch, whose result must
 * equal the full package byte for byte. The last two tests cover a missing download folder and
 * broken patches.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import cn.garbevan.common.PatchUtils;
import cn.garbevan.common.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * Update: the version check of TheApplication, MyInfoFragment's version panel and dialog,
 * UpdateManager's download with progress, the installer intent, and the delta branch (bspatch).
 */
public class UpdateTest extends AppTestBase {

	/** Accepts the new version in the me tab, checks the download's progress and returns the installer's package. */
	private static File update(long downloadSize) throws Exception {
		waitFor("the version check", () -> app().hasNewVersion());
		// The offered version_code is 2, and the dialog below is expected to name it 1.1.
		assertEquals(2, app().getLatestVersion().getInt("version_code"));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_myinfo).performClick();
		settle(300);
		assertEquals(app().getString(R.string.new_version),
				((TextView) main.findViewById(R.id.current_verion_info)).getText().toString());
		main.findViewById(R.id.version_panel).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("新版本 1.1 已发布："));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
		// take it further down.
		waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog is closed, yet its max and progress both equal the download size, which shows
		// the download ran to the end.
		assertFalse(progress.isShowing());
		assertEquals(downloadSize, progress.getMax());
		assertEquals(downloadSize, progress.getProgress());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data path is the local package to install.
		return new File(install.getData().getPath());
	}

	@Test
	public void fullUpdate() throws Exception {
		// For a full update the download size is the whole version 2 package.
		File apk = update(StandIn.packageFile(2).length());
		assertTrue(app().getLatestVersion().getString("url").endsWith("/download/nexts_2.apk"));
		assertArrayEquals(Files.readAllBytes(StandIn.packageFile(2).toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void deltaUpdate() throws Exception {
		waitFor("the version check", () -> app().hasNewVersion());
		// the app starts again, now holding its current package
		Files.copy(StandIn.packageFile(1).toPath(), new File(Util.mPath, "update/nexts_1.apk").toPath());
		// Rerunning onCreate repeats the version check, which now offers the delta for version 1.
		app().onCreate();
		waitFor("the delta version info", () -> app().getLatestVersion().optString("url").endsWith("/download/delta_1_2.apk"));

		// The download here is only the delta's length, and the rebuilt package must still match
		// version 2 exactly.
		File apk = update(new File(StandIn.packageFile(1).getParentFile(), "delta_1_2.apk").length());
		// Canonical files are compared, so different spellings of the same path still match.
		assertEquals(new File(Util.mPath, "update/nexts_2.apk").getCanonicalFile(), apk.getCanonicalFile());
		assertArrayEquals(Files.readAllBytes(StandIn.packageFile(2).toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aFailedDownloadIsToldAndClosesTheProgress() throws Exception {
		waitFor("the version check", () -> app().hasNewVersion());
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_myinfo).performClick();
		settle(300);
		File folder = new File(Util.mPath, "update"); // where the download would go
		// The files go first because File.delete fails on a folder that is not empty; listFiles
		// gives null, and so a NullPointerException, if the folder is absent.
		for (File f : folder.listFiles())
			f.delete();
		assertTrue(folder.delete());
		main.findViewById(R.id.version_panel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the failure", () -> ShadowToast.showedToast(app().getString(R.string.update_failed)));
		// Passes when the latest dialog is not a ProgressDialog, or is one that is no longer
		// showing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// A failed download starts no installer.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void badPatchFails() throws Exception {
		File dir = StandIn.packageFile(1).getParentFile();
		String old = StandIn.packageFile(1).getPath(), out = new File(Util.mPath, "out.apk").getPath();
		// not a patch
		assertNotEquals(0, PatchUtils.patch(old, out, old));
		// a patch cut short
		byte[] delta = Files.readAllBytes(new File(dir, "delta_1_2.apk").toPath());
		File cut = new File(Util.mPath, "cut.patch");
		// Dropping the last 20 bytes leaves a patch that ends too early.
		Files.write(cut.toPath(), Arrays.copyOf(delta, delta.length - 20));
		assertNotEquals(0, PatchUtils.patch(old, out, cut.getPath()));
		// A failed patch must not leave an output file behind.
		assertFalse(new File(out).exists());
	}
}
