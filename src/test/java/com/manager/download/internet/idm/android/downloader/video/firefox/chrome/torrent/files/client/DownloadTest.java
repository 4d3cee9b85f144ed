package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

public class DownloadTest extends AppTest {

	TestServer server;
	Main main;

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
			if (keyValues[i + 1] instanceof Boolean)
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

	ListView findList() {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
		int n = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.list);
			if (list != null && n++ == Main.Full)
				return list;
		}
		return null;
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

	@Test
	public void tapStartsALinkThatLandsWholeInItsCategoryFolder() throws Exception {
		prefs("CATS_FLAG", true);
		main = startMain().get();
		server.delayPer4k = 100;
		Link link = add("/a.zip", 120000);
		tap(link);
		waitFor(() -> link.flag == 1 && link.peer.Seek() > 0, 5000);
		settle(1200);
		assertTrue(row(link, R.id.textView3).endsWith("/s"));
		assertTrue(row(link, R.id.textView2).endsWith("/117k"));
		waitFor(() -> link.flag == 2, 15000);
		assertEquals(new File(Pref.DOWN_DIRS + "/Archives/a.zip").getAbsolutePath(), link.path);
		assertArrayEquals(server.files.get("/a.zip"), file(link));
		settle(300);
		assertEquals("DLManager: Downloaded a.zip", ShadowToast.getTextOfLatestToast());
		page(1);
		assertEquals("a.zip", row(link, R.id.textView1));
	}
}
