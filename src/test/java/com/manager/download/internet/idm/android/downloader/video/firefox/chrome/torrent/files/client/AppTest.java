package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Bookd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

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
		for (Class<?> c : new Class<?>[] { Linkd.class, Hostd.class, Bookd.class, Cont.class, AEditor.class, Web.class })
			for (Field f : c.getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
						&& (f.getType().getName().startsWith("android.") || f.getName().equals("Helper"))
						&& !f.getName().equals("alertHandler")) {
					f.setAccessible(true);
					f.set(null, null);
				}
		Links.listClear();
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts.listClear();
		Field noteFlag = AEditor.class.getDeclaredField("noteFlag");
		noteFlag.setAccessible(true);
		noteFlag.set(null, true);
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

	/** The service alone, as a boot, a widget or another screen starts it. */
	protected void startService() {
		Cont.Service(app);
		runStartedServices();
	}

	/** Stops the service and starts it in a fresh process: the lists come back only from their databases. */
	protected void restartService() {
		service.destroy();
		service = null;
		settle(1500); // running downloads see the stop and the lists are saved
		Links.listClear();
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts.listClear();
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Books.listClear();
		Back.Service = null;
		startService();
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
		for (int i = 0; i < 200; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			settle(20);
		}
		return null;
	}

	TestServer server;
	protected Main main;

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/** Stores settings as the settings screen does, then loads them as the app does. */
	void prefs(Object... keyValues) {
		android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1] instanceof Integer)
				edit.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
			else if (keyValues[i + 1] instanceof Boolean)
				edit.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			else
				edit.putString((String) keyValues[i], (String) keyValues[i + 1]);
		edit.commit();
		if (Cont.This != null)
			Pref.Loads();
	}

	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			settle(50);
		}
	}

	/** Swipes to a page as the user does. */
	void page(int page) {
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		settle(200);
	}

	/** The list a pager shows on a page: the pager holds the pages' views in the order it made them. */
	static ListView pageList(android.support.v4.view.ViewPager pager, int page) {
		int n = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.list);
			if (list != null && n++ == page)
				return list;
		}
		return null;
	}

	ListView findList() {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
		return pageList(pager, Main.Full);
	}

	/** A tap on the link's row of the shown page, as the user does it. */
	void tap(Link link) {
		ListView list = findList();
		Main.ListUpdate();
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == link)
				pos = i;
		assertTrue("row of " + link.name, pos != -1);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		runStartedServices();
	}

	String row(Link link, int id) {
		ListView list = findList();
		Main.ListUpdate();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == link)
				return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
		return null;
	}

	Link add(String path, int size) {
		server.files.put(path, TestServer.data(size));
		return new Link(server.url(path), path.substring(1));
	}

	byte[] file(Link link) throws Exception {
		return Files.readAllBytes(new File(link.path).toPath());
	}
}
