/*
 * Tests application startup and the splash screen's routes to MainActivity under Robolectric.
 * setUp puts Google Analytics in dry run, so hits are only logged, and hits() counts them in the
 * log. Splash tests start through StartApp.launch(), advance the main looper with
 * StartApp.follow() and answer the Presage handler by hand. startedWithin() serves flows that also
 * wait on the ads SDK's threads, and Presage's private fields are read through reflection.
 */
package me.pushapp.fantagazzetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import io.presage.Presage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private FantaApplication app;
	private SharedPrefsManager prefs;

	@Before
	public void setUp() {
		app = (FantaApplication) RuntimeEnvironment.getApplication();
		GoogleAnalytics.getInstance(app).setDryRun(true);
		// The manager keeps the first test's preferences; each test starts from its own.
		ReflectionHelpers.setStaticField(SharedPrefsManager.class, "self", null);
		prefs = SharedPrefsManager.getInstance(app);
	}

	/** How many Analytics hits with all these parameters the dry run logged, waiting up to 5 s for one. */
	private static int hits(String... params) throws InterruptedException {
		// Polls every 100 ms, at most 50 times, until a match appears, then waits 300 ms more.
		// That extra wait lets a late second hit be counted, so an assert of exactly one holds.
		for (int wait = 0; wait < 50 && count(params) == 0; wait++)
			Thread.sleep(100);
		Thread.sleep(300);
		return count(params);
	}

	private static int count(String... params) {
		int found = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			// Only dry-run lines count, and each parameter must sit between commas. For example ",
			// ea=ad closed," matches that field but not a longer value such as "ea=ad closed2".
			boolean all = item.msg.startsWith("Dry run");
			for (String param : params)
				all &= item.msg.contains(", " + param + ",");
			found += all ? 1 : 0;
		}
		return found;
	}

	/** Steps the main looper a second at a time, with short real sleeps for the ads SDK's threads, until an activity is started. */
	private Intent startedWithin(int seconds) throws InterruptedException {
		Intent next = null;
		for (int second = 0; second < seconds && next == null; second++) {
			// Each pass moves the looper clock one second. The method returns null when nothing
			// starts within the given seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	private static Object presage(String field) {
		// Reads a private field of the Presage singleton by reflection.
		return ReflectionHelpers.getField(Presage.getInstance(), field);
	}

	@Test
	public void appStartMakesTrackerAndStartsPresage() throws Exception {
		assertNotNull(app.getTracker());
		assertEquals("ExceptionReporter",
				Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
		assertEquals(app.getBaseContext(), presage("context"));
		assertTrue((Boolean) presage("started"));
		Presage.TrackCallback callback = (Presage.TrackCallback) presage("trackCallback");
		assertEquals("UA-XXXXXXXX-X", callback.getTrackerId());
		HashMap<String, String> hit = new HashMap<>();
		hit.put("&t", "event");
		hit.put("&ec", "presage");
		// A hit sent through the app's callback must reach Analytics carrying the callback's
		// tracker id.
		callback.sendTrack(hit);
		assertEquals(1, hits("ec=presage", "tid=UA-XXXXXXXX-X"));
	}

	@Test
	public void launcherOpensMainActivityAfterFiveSeconds() throws Exception {
		SplashActivity splash = (SplashActivity) StartApp.launch();
		assertEquals("interstitial", presage("adType"));
		assertEquals(splash, presage("handler"));
		// Nothing opens at 4900 ms. The further 100 ms, reaching 5000 ms, opens MainActivity and
		// logs the timeout hit.
		assertNull(StartApp.follow(4900));
		MainActivity main = (MainActivity) StartApp.follow(100);
		assertEquals("http://m2.calcio-mobile.example/", shadowOf(main.webView).getLastLoadedUrl());
		assertTrue(splash.isFinishing());
		assertEquals(1, hits("ea=timeout", "ec=splash", "el=presage"));
	}

	@Test
	public void presageAdFoundThenClosedOpensMainActivityAfterPauseAndResume() throws Exception {
		SplashActivity splash = (SplashActivity) StartApp.launch();
		splash.onAdFound();
		assertEquals(1, hits("ea=ad displayed", "el=inside"));
		// An ad found while the splash waits labels its hit inside, and then nothing opens for ten
		// seconds.
		assertNull(StartApp.follow(10000));
		splash.onAdClosed();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// A close followed by a pause holds the start: two paused seconds open nothing, and within
		// a second of resume MainActivity opens.
		instrumentation.callActivityOnPause(splash);
		assertNull(StartApp.follow(2000));
		instrumentation.callActivityOnResume(splash);
		assertTrue(StartApp.follow(1000) instanceof MainActivity);
		assertEquals(1, hits("ea=ad closed"));

		// Once MainActivity has opened, a found ad is labelled after, a later not-found logs no
		// hit, and a close opens nothing.
		splash.onAdFound();
		assertEquals(1, hits("ea=ad displayed", "el=after"));
		splash.onAdNotFound();
		splash.onAdClosed();
		assertNull(StartApp.follow(10000));
		assertEquals(0, hits("ea=no presage ad"));
	}

	@Test
	public void repeatedCloseOpensMainActivityOnce() throws Exception {
		SplashActivity splash = (SplashActivity) StartApp.launch();
		splash.onAdFound();
		splash.onAdClosed();
		// A second close adds no second start: MainActivity opens exactly at 1000 ms and never
		// again.
		splash.onAdClosed();
		assertNull(StartApp.follow(999));
		assertTrue(StartApp.follow(1) instanceof MainActivity);
		assertNull(StartApp.follow(10000));
		assertEquals(1, hits("ea=ad closed"));
	}

	@Test
	public void fallbackRequestedLessThanAnHourAgoOpensMainActivity() throws Exception {
		long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000;
		// A last show ten minutes ago is within the hour, so not-found builds no interstitial and
		// keeps the stored time.
		prefs.saveValue(SharedPrefsManager.KEY_LAST_TIME_SHOW, tenMinutesAgo);
		SplashActivity splash = (SplashActivity) StartApp.launch();
		splash.onAdNotFound();
		assertEquals(1, hits("ea=no presage ad"));
		assertTrue(StartApp.follow(1000) instanceof MainActivity);
		assertNull(ReflectionHelpers.getField(splash, "mInterstitialAd"));
		assertEquals(tenMinutesAgo, prefs.getValFromPrefs(SharedPrefsManager.KEY_LAST_TIME_SHOW, Long.class));
	}

	@Test
	public void fallbackInterstitialOpensMainActivityWhenItFailsOrCloses() throws Exception {
		// Two hours back is past the hour, so not-found builds an interstitial for the resource ad
		// unit and stores the current time as the last show.
		prefs.saveValue(SharedPrefsManager.KEY_LAST_TIME_SHOW, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		SplashActivity splash = (SplashActivity) StartApp.launch();
		long before = System.currentTimeMillis();
		splash.onAdNotFound();
		PublisherInterstitialAd ad = ReflectionHelpers.getField(splash, "mInterstitialAd");
		assertEquals(app.getString(R.string.ad_unit_interstitial_id), ad.getAdUnitId());
		assertTrue((Long) prefs.getValFromPrefs(SharedPrefsManager.KEY_LAST_TIME_SHOW, Long.class) >= before);

		// Closing the interstitial opens MainActivity within a second.
		ad.getAdListener().onAdClosed();
		assertTrue(StartApp.follow(1000) instanceof MainActivity);

		// With no network the request fails after about a minute of the device's clock.
		assertEquals(MainActivity.class.getName(), startedWithin(240).getComponent().getClassName());
	}

	/** The user leaves the splash by back, as the framework ends it. */
	private static void leave(SplashActivity splash) {
		// Presses back first, then makes the lifecycle calls up to destroy.
		splash.onBackPressed();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(splash);
		instrumentation.callActivityOnStop(splash);
		instrumentation.callActivityOnDestroy(splash);
	}

	@Test
	public void backWhileAdRequestPendingOpensNothing() throws Exception {
		SplashActivity splash = (SplashActivity) StartApp.launch();
		leave(splash);
		// A left splash opens nothing, neither from its timeout nor from a later found-and-closed
		// ad.
		assertNull(StartApp.follow(10000));
		splash.onAdFound();
		splash.onAdClosed();
		assertNull(StartApp.follow(10000));

		prefs.saveValue(SharedPrefsManager.KEY_LAST_TIME_SHOW, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		splash = (SplashActivity) StartApp.launch();
		splash.onAdNotFound();
		// Leaving after the fallback request also keeps its failure from opening MainActivity.
		leave(splash);
		// The fallback request fails after about a minute with no network, as in the test above.
		assertNull(startedWithin(120));
	}

	@Test
	public void prefsSaveReadByClassAndRemove() {
		// Missing keys read as null for String and Double, but as 0, false and 0L for Integer,
		// Boolean and Long.
		assertNull(prefs.getValFromPrefs("k", String.class));
		assertEquals(0, prefs.getValFromPrefs("k", Integer.class));
		assertEquals(false, prefs.getValFromPrefs("k", Boolean.class));
		assertEquals(0L, prefs.getValFromPrefs("k", Long.class));
		assertNull(prefs.getValFromPrefs("k", Double.class));

		prefs.saveValue("s", "testo");
		prefs.saveValue("i", 7);
		prefs.saveValue("b", true);
		prefs.saveValue("l", 1L << 40);
		prefs.saveValue("d", 1.5);
		prefs.saveValue("n", null);
		assertEquals("testo", prefs.getValFromPrefs("s", String.class));
		assertEquals(7, prefs.getValFromPrefs("i", Integer.class));
		assertEquals(true, prefs.getValFromPrefs("b", Boolean.class));
		assertEquals(1L << 40, prefs.getValFromPrefs("l", Long.class));
		// A Double saved under "d" reads back as 0L when asked for as Long.
		assertEquals(0L, prefs.getValFromPrefs("d", Long.class));

		prefs.remove("s");
		assertNull(prefs.getValFromPrefs("s", String.class));
	}
}
