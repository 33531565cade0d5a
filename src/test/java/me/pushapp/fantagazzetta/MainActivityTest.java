/*
 * Tests MainActivity under Robolectric. setUp builds and starts the activity, drains the main
 * looper, and keeps the activity and its WebView shadow for every test. The shadow records
 * requested URLs and back calls without fetching anything, so finished() completes a load by hand:
 * it adds the last URL to history and then calls the client. Tests touch the tab bar with tap(),
 * render it with drawn() and press back, checking URLs, tab selection, visibility and colours.
 */
package me.pushapp.fantagazzetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String HOME = "http://m2.calcio-mobile.example/";
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ShadowWebView web;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		// Runs what setup posted to the main looper, so each test starts from settled state.
		shadowOf(Looper.getMainLooper()).idle();
		main = controller.get();
		web = shadowOf(main.webView);
	}

	/**
	 * Sends only an ACTION_DOWN at height 10, and the tests expect that alone to switch tabs. The
	 * tests expect x = 10, 100, 150 and 300 to select tabs 0, 1, 2 and 4.
	 */
	private void tap(float x) {
		long now = SystemClock.uptimeMillis();
		main.bottoniere.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
	}

	/** The page the WebView was asked for has loaded: it enters the history, then the client hears of it. */
	private void finished() {
		// The entry goes in before the client is told, so back handling and recreation, which read
		// the back-forward list, see the finished page.
		web.pushEntryToHistory(web.getLastLoadedUrl());
		web.getWebViewClient().onPageFinished(main.webView, web.getLastLoadedUrl());
	}

	/**
	 * Lays the bar out at the given width and the 47-pixel height it gets, then renders it. Real
	 * pixels need native graphics mode.
	 */
	private Bitmap drawn(int width) {
		Bitmap bitmap = Bitmap.createBitmap(width, 47, Bitmap.Config.ARGB_8888);
		main.bottoniere.layout(0, 0, width, 47);
		main.bottoniere.draw(new Canvas(bitmap));
		return bitmap;
	}

	private int colourDrawn(int width) {
		// Samples the centre column at y = 20 and masks off alpha so the result compares with
		// 0xRRGGBB values. At width 320 this reads pixel (160, 20).
		return drawn(width).getPixel(width / 2, 20) & 0xffffff;
	}

	@Test
	public void mainScreenLoadsHomeWithProgressDialog() {
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(main.webView.getSettings().getJavaScriptEnabled());
		assertEquals(main.webView, main.contenitore.getChildAt(0));
		assertEquals(main.bottoniere, main.contenitore.getChildAt(1));
		// Integer division: 320 × 94 = 30080, and 30080 / 639 truncates to 47.
		assertEquals(320 * 94 / 639, main.bottoniere.getHeight());
		assertEquals(HOME, web.getLastLoadedUrl());
		assertTrue(main.pd.isShowing());
		assertEquals("Caricamento...", shadowOf(main.pd).getMessage().toString());

		finished();
		assertFalse(main.pd.isShowing());
		// Returning false leaves the link to the WebView, and pd is expected to show again.
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(main.webView, HOME + "articolo.vbhtml?id=1"));
		assertTrue(main.pd.isShowing());
	}

	@Test
	public void touchOnTheBarLoadsTheTabUnderTheFinger() {
		finished();
		tap(100);
		assertEquals(1, main.bottoniere.selected);
		assertEquals(HOME + "video.vbhtml", web.getLastLoadedUrl());
		assertTrue(main.pd.isShowing());
		finished();
		tap(300);
		assertEquals(4, main.tabSelected);
		assertEquals(HOME + "live.vbhtml", web.getLastLoadedUrl());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void narrowBarDrawsTabBitmapAndRotationSwapsIt() {
		assertEquals(0xc62828, colourDrawn(320));
		tap(100);
		assertEquals(0x1e88e5, colourDrawn(320));
		// The same activity survives the change to landscape, and the 1040-wide bar draws yet
		// another colour.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(main, controller.get());
		assertEquals(0x0d47a1, colourDrawn(1040));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wideBarDrawsGradientWithSelectedLabelOrange() {
		// The bar is laid out at 700 first, so x = 500 falls in slot 3 of five 140-pixel slots
		// (500 / 140 = 3).
		main.bottoniere.layout(0, 0, 700, 47);
		tap(500);
		Bitmap bitmap = drawn(700);
		assertTrue(Color.red(bitmap.getPixel(2, 1)) > Color.red(bitmap.getPixel(2, 45)));
		for (int slot = 0; slot < 5; slot++) {
			int orange = 0;
			for (int x = slot * 140; x < slot * 140 + 140; x++)
				for (int y = 0; y < 47; y++) {
					int c = bitmap.getPixel(x, y);
					// A pixel counts as orange when red beats blue by more than 80. Only slot 3,
					// the selected one, may have any.
					orange += Color.red(c) - Color.blue(c) > 80 ? 1 : 0;
				}
			assertEquals(slot == 3, orange > 0);
		}
	}

	@Test
	public void backClosesVideoThenGoesBackThenLeavesFromHome() {
		finished();
		web.getWebChromeClient().onShowCustomView(new View(main), () -> { });
		// With a custom view up, back only restores the page container.
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.contenitore.getVisibility());
		tap(100);
		finished();
		// Off the home tab with history behind, back goes back once and the activity stays.
		main.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(main.isFinishing());

		tap(10);
		finished();
		// On tab 0, back clears history, loads about:blank and finishes, even though history has
		// entries.
		main.onBackPressed();
		assertTrue(web.wasClearHistoryCalled());
		assertEquals("about:blank", web.getLastLoadedUrl());
		assertTrue(main.isFinishing());

		MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
		fresh.onBackPressed();
		assertEquals("about:blank", shadowOf(fresh.webView).getLastLoadedUrl());
		assertTrue(fresh.isFinishing());
	}

	@Test
	public void fullscreenVideoHidesPageAndBarUntilHidden() {
		WebChromeClient chrome = web.getWebChromeClient();
		AtomicInteger hidden = new AtomicInteger();
		WebChromeClient.CustomViewCallback callback = hidden::incrementAndGet;
		View video = new View(main);
		chrome.onShowCustomView(video, callback);
		FrameLayout container = main.findViewById(R.id.fullscreen_custom_content);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(video, container.getChildAt(0));
		assertEquals(View.GONE, main.contenitore.getVisibility());

		// Showing a second view first calls the callback for the view already up, which leaves a
		// single child.
		chrome.onShowCustomView(new View(main), callback);
		assertEquals(1, hidden.get());
		assertEquals(1, container.getChildCount());

		chrome.onHideCustomView();
		assertEquals(2, hidden.get());
		assertEquals(0, container.getChildCount());
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(View.VISIBLE, main.contenitore.getVisibility());
	}

	@Test
	public void recreationRestoresHistoryAndTab() {
		finished();
		tap(150);
		finished();
		// Recreation must restore both the back-forward list and the tab. The two finished pages
		// leave the tab-2 page current, with home behind it.
		main = controller.recreate().get();
		WebView restored = main.webView;
		assertEquals(HOME + "probabili-formazioni.vbhtml",
				restored.copyBackForwardList().getCurrentItem().getUrl());
		assertTrue(restored.canGoBack());
		assertEquals(2, main.bottoniere.selected);
	}

	@Test
	public void pushSetUpWithGoogleServicesShowsMessages() {
		assertTrue(ShadowLog.getLogsForTag("PushManager").isEmpty());
		// Only once this package is present does a new activity log the push registration and
		// toast the PUSH_RECEIVE_EVENT extra.
		shadowOf(main.getPackageManager()).addPackage("com.google.android.gsf");
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)
				.putExtra("PUSH_RECEIVE_EVENT", "Gol!")).setup();
		assertEquals("onStartup app XXXXX-XXXXX sender YOUR_GCM_SENDER_ID",
				ShadowLog.getLogsForTag("PushManager").get(0).msg);
		assertEquals("push message is Gol!", ShadowToast.getTextOfLatestToast());

		// A new intent's UNREGISTER_ERROR_EVENT extra gives its toast and is then removed from the
		// activity's intent.
		controller.newIntent(new Intent().putExtra("UNREGISTER_ERROR_EVENT", ""));
		assertEquals("unregister error", ShadowToast.getTextOfLatestToast());
		assertFalse(controller.get().getIntent().hasExtra("UNREGISTER_ERROR_EVENT"));
	}

	@Test
	public void connessoWhenNetworkConnectedOrConnecting() {
		assertTrue(main.connesso());
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// CONNECTING counts as connected, while DISCONNECTED or no active network gives false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(main.connesso());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(main.connesso());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(main.connesso());
	}
}
