package me.pushapp.fantagazzetta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a phone does, under Robolectric: mvn -q test -Dtest=StartApp
 * The tests start it through the same two steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Grants what the manifest asks for, as an install does, then starts the launcher activity. */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = pm.resolveActivity(intent, 0);
		intent.setClassName(app, launcher.activityInfo.name);
		return open(intent);
	}

	/** Runs the main looper for the given time, then starts the activity that was asked for, if any. */
	static Activity follow(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : open(next);
	}

	static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity splash = launch();
		System.out.println("Screen: " + splash.getLocalClassName());
		MainActivity main = (MainActivity) follow(5000);
		System.out.println("Screen: " + main.getLocalClassName()
				+ ", page " + shadowOf(main.webView).getLastLoadedUrl()
				+ ", tab " + main.bottoniere.selected);
	}
}
