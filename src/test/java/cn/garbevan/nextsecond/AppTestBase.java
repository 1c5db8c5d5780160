/*
 * Base of the Robolectric tests. StandIn is started once per test class and reset before each
 * test, so tests never see each other's data. waitFor and settle drive the main looper, where
 * AsyncTask results and handler messages run, while real time also passes for background threads.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * Base of the app's tests: the server stand-in runs in-process and is reseeded before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Before
	public void resetStandIn() {
		StandIn.reset();
	}

	protected static TheApplication app() {
		return (TheApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, with its clock moving on, until the condition holds (20 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The 20 s limit is measured in wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each round moves the looper clock 100 ms, then sleeps 20 ms of real time so network
			// threads can make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets pending work finish: the looper runs for the given time of its clock. */
	protected static void settle(int millis) {
		// millis is cut to whole 100 ms steps: settle(200) runs two rounds, and anything under 100
		// runs none.
		for (int i = 0; i < millis / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
