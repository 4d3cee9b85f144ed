package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Bookd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hostd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Linkd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/** Puts the app's static state in place for each test and plays the host's part (services, time). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected ServiceController<Back> service;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Cont.This = null;
		Cont.Notification = null;
		Cont.Pending = null;
		Cont.WIDG_FLAG = false;
		Back.Service = null;
		Back.Flag = false;
		Main.Flag = false;
		Main.Focus = false;
		Main.Full = 0;
		Main.Type = 7;
		Main.selDown.clear();
		AEditor.Focus = false;
		for (Class<?> c : new Class<?>[] { Linkd.class, Hostd.class, Bookd.class, Cont.class })
			for (Field f : c.getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
						&& (f.getType().getName().startsWith("android.") || f.getName().equals("Helper"))
						&& !f.getName().equals("alertHandler")) {
					f.setAccessible(true);
					f.set(null, null);
				}
		Links.listClear();
	}

	@After
	public void stopApp() {
		Main.Flag = false;
		Main.Focus = false;
		if (service != null)
			service.destroy();
		// the download threads see the stop within their one-second tick
		settle(1100);
	}

	/** Stores rows in links.sqlite3 as Linkd keeps them. */
	protected void seedLinks(String... lines) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("links.sqlite3"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS links (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
		db.setVersion(1);
		for (String line : lines) {
			ContentValues values = new ContentValues();
			values.put("line", line);
			db.insert("links", null, values);
		}
		db.close();
	}

	/** The launcher's start of Main, then the host's start of the service Main asked for. */
	protected ActivityController<Main> startMain() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class)).setup();
		runStartedServices();
		settle(400);
		return main;
	}

	/** Runs each service start that the app asked for, as Android would. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null || !Back.Flag)
				service = Robolectric.buildService(Back.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Lets time pass while the main looper runs what was posted to it. */
	protected static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Cont.Sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, waiting for Cont.Activity's 100 ms thread. */
	protected Intent nextActivity() {
		for (int i = 0; i < 50; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			settle(20);
		}
		return null;
	}
}
