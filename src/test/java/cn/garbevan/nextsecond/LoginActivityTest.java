/*
 * Drives sign-in the way a user would. The Me tab of MainActivity shows the sign-in prompt, its
 * button asks LoginActivity for a result, and LoginActivity is built from exactly that intent.
 * Empty fields and a wrong password must be refused without signing in. The right password
 * finishes with RESULT_OK, which is fed back to MainActivity to show the profile. A fresh
 * TheApplication on the same context then proves the user was stored.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sign-in from Me. (The ask grid's title coming back through LoginActivity is in PostActivityTest,
 * the topic's reply after signing in in TopicActivityTest.)
 */
public class LoginActivityTest extends AppTestBase {

	private static String error(Activity a, int id) {
		// Returns null when the field shows no error.
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	private static void signIn(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	@Test
	public void signInFromMeRefusesThenKeepsTheUserAcrossARestart() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_myinfo).performClick();
		// Gives the tab switch time to finish on the looper before the panel is read.
		settle(200);
		assertEquals(View.VISIBLE, main.findViewById(R.id.requst_login_panel).getVisibility());
		main.findViewById(R.id.goto_sign_in_button).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		String required = app().getString(R.string.error_field_required);
		// Empty-field checks answer at once, so they are asserted without waiting.
		signIn(login, "", "xm123456");
		assertEquals(required, error(login, R.id.email));
		signIn(login, "xiaoming@example.com", "");
		assertEquals(required, error(login, R.id.password));

		signIn(login, "xiaoming@example.com", "wrong-pass");
		String refused = app().getString(R.string.error_incorrect_password);
		// A wrong password is refused by the server, so the error arrives later and must be waited
		// for.
		waitFor("the refusal", () -> refused.equals(error(login, R.id.password)));
		assertFalse(app().hasLogin() || login.isFinishing());

		signIn(login, "xiaoming@example.com", "xm123456");
		waitFor("sign-in", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is delivered to MainActivity by hand, since the two activities here are built
		// separately.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.myinfo_panel).getVisibility());
		assertEquals("小明", ((TextView) main.findViewById(R.id.nickname)).getText().toString());

		// a restart: a new application reads the stored user
		TheApplication restarted = new TheApplication();
		// attachBaseContext is protected, so it is called by reflection. This gives the new
		// application the same context and thus the same stored preferences.
		ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app().getBaseContext()));
		restarted.onCreate();
		assertTrue(restarted.hasLogin());
		// Id 5 and type 1 are what the server returned for this account at sign-in.
		assertEquals(5, restarted.getUserId());
		assertEquals(1, restarted.getUserType());
		assertEquals("小明", restarted.getNickName());
	}
}
