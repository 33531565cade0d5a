/*
 * Stand-in for the Presage ad SDK, which no package registry serves: an ad network is not
 * rebuilt here. It keeps what the app gives it and, having no ad server, never answers an ad
 * request, so the splash screen's timeout opens the main screen.
 */
package io.presage;

import android.content.Context;
import android.util.Log;

import io.presage.utils.IADHandler;

import java.util.HashMap;

public class Presage {
	public interface TrackCallback {
		void sendTrack(HashMap hm);

		String getTrackerId();
	}

	private static final String TAG = "Presage";
	private static Presage instance;

	private Context context;
	private TrackCallback trackCallback;
	private boolean started;
	private String adType;
	private IADHandler handler;

	public static synchronized Presage getInstance() {
		if (instance == null)
			instance = new Presage();
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setTrackCallback(TrackCallback trackCallback) {
		this.trackCallback = trackCallback;
	}

	public void start() {
		started = true;
	}

	public void adToServe(String type, IADHandler handler) {
		this.adType = type;
		this.handler = handler;
		Log.i(TAG, "no ad server: " + type + " request left unanswered");
	}
}
