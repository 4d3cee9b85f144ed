/*
 * Registers the app with ErrorAgent as soon as the Application is created, ignores any failure
 * there, then runs the normal Application start-up.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Application;

import com.dynamixsoftware.ErrorAgent;

public class AApp extends Application {
	
	// ErrorAgent app id (placeholder)
	private static final long ERROR_AGENT_APP_ID = 0L;
	
	@Override
	public void onCreate() {

	 	try {
	        ErrorAgent.register(this, ERROR_AGENT_APP_ID);
		} catch (Throwable e) {
			// ignore
		}

		super.onCreate();
	}
}
