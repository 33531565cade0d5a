/*
 * Sets up app-wide tracking once per process. It gives Presage the context, builds a Google
 * Analytics tracker with exception reporting, advertising-id collection and automatic activity
 * tracking, and registers a callback through which Presage sends its hits via that tracker under
 * the same id. The callback is registered before Presage.start runs, and getTracker exposes the
 * tracker to other code.
 */
package me.pushapp.fantagazzetta;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.presage.Presage;

import java.util.HashMap;

public class FantaApplication extends Application {
	// The following line should be changed to include the correct property id.
	private static final String GA_ID = "UA-XXXXXXXX-X";
	private Tracker mTracker;
	private Presage.TrackCallback mTrackCallback;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Presage.getInstance().setContext(getBaseContext());

		mTracker = GoogleAnalytics.getInstance(this).newTracker(GA_ID);
		mTracker.enableExceptionReporting(true);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableAutoActivityTracking(true);
		mTrackCallback = new Presage.TrackCallback() {
			@Override
			public void sendTrack(HashMap hm) {
				mTracker.send(hm);
			}
			@Override
			public String getTrackerId() {
				return GA_ID;
			}
		};
		Presage.getInstance().setTrackCallback(mTrackCallback);
		// Init presage
		Presage.getInstance().start();
	}
	public Tracker getTracker() {
		return mTracker;
	}
}
