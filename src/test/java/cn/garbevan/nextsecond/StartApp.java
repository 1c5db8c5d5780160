/*
 * Launches whatever activity the manifest marks as launcher on a 360x640 dp mdpi screen, where 1
 * dp is 1 px. It waits until news_list has rows, then measures and lays out the decor view at
 * exactly 360x640. It prints every visible, non-empty text depth-first and draws the view into a
 * PNG under target. NATIVE graphics mode makes that drawing produce real pixels.
 */
package cn.garbevan.nextsecond;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the manifest's launcher activity beside the server
 * stand-in, prints what the first screen holds and saves a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The launcher is found through the package manager's launch intent, so this follows
		// whatever activity the manifest names.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.news_list);
		// This adapter is not unwrapped, so header rows count toward the "more than 2".
		waitFor("the latest questions", () -> list.getAdapter().getCount() > 2);
		settle(1000);

		View root = activity.getWindow().getDecorView();
		// The sizes match the qualifiers' 360x640 px at mdpi, and a view must be measured and laid
		// out before draw renders anything.
		root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 360, 640);
		System.out.println("== " + launcher.getName() + " ==");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, otherwise FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/first-screen.png");
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}
