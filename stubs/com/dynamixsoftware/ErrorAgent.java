// Stand-in for the crash-report service (com.dynamixsoftware.ErrorAgent), which can't be had here.
// register installs an uncaught-exception handler that logs the crash and hands it on to the
// handler that was there before; nothing is sent anywhere.
package com.dynamixsoftware;

import android.content.Context;
import android.util.Log;

public class ErrorAgent {

	public static void register(Context context, final long appId) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				Log.e("ErrorAgent", "crash in " + thread.getName() + " (app " + appId + ")", error);
				if (previous != null)
					previous.uncaughtException(thread, error);
			}
		});
	}
}
