/*
 * Stand-in for the old Pushwoosh push client, which no package registry serves: a push service
 * is not rebuilt here. It keeps its app code and sender id and logs the registration it would make.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private final String appCode;
	private final String senderId;

	public PushManager(Context context, String appCode, String senderId) {
		this.appCode = appCode;
		this.senderId = senderId;
	}

	public void onStartup(Context context) {
		Log.i("PushManager", "onStartup app " + appCode + " sender " + senderId);
	}
}
