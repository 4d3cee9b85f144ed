/*
 * Drives whole downloads through the real Main screen and Back service against a local TestServer,
 * using the AppTest helpers to tap rows, open menus and wait. Settings are stored with prefs
 * before startMain, or after it when they must apply to a running app. Links are made with add or
 * new Link, and each test polls link.flag; from the assertions, 0 is paused, 1 running, 2 done, 3
 * waiting in queue and 4 failed. server.delayPer4k slows the served data so a download is still
 * running when the test acts on it, and the file on disk is compared byte for byte with what the
 * server holds.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DownloadTest extends AppTest {

	@Test
	public void tapStartsALinkThatLandsWholeInItsCategoryFolder() throws Exception {
		// CATS_FLAG sends a finished file to a folder for its category; a .zip lands under
		// Archives, as asserted below.
		prefs("CATS_FLAG", true);
		main = startMain().get();
		// At 100 ms per 4 kB, the 120000 bytes take about 29 steps, nearly three seconds, so the
		// link is still loading when its row is read.
		server.delayPer4k = 100;
		Link link = add("/a.zip", 120000);
		tap(link);
		waitFor(() -> link.flag == 1 && link.peer.Seek() > 0, 5000);
		// Waiting over a second lets the row's per-second speed be refreshed at least once.
		settle(1200);
		assertTrue(row(link, R.id.textView3).endsWith("/s"));
		// The size column shows 120000 bytes as 117k: 120000 / 1024 = 117.19, cut to 117.
		assertTrue(row(link, R.id.textView2).endsWith("/117k"));
		waitFor(() -> link.flag == 2, 15000);
		assertEquals(new File(Pref.DOWN_DIRS + "/Archives/a.zip").getAbsolutePath(), link.path);
		assertArrayEquals(server.files.get("/a.zip"), file(link));
		waitFor(() -> "DLManager: Downloaded a.zip".equals(ShadowToast.getTextOfLatestToast()), 3000);
		// Finished links are shown on page 1, where the row's first text is the file name.
		page(1);
		assertEquals("a.zip", row(link, R.id.textView1));
	}

	/** A slow file of 200 kB in parts of at least 16 kB, with the given algorithm. */
	void downloadsInParts(String algorithm) throws Exception {
		// A least part size of 16 lets the 200000-byte file split into several ranges; the
		// algorithm value chooses how they are handed out.
		prefs("DOWN_MINSIZE_3GWF", "16", "DOWN_ALGORITM_3GWF", algorithm);
		main = startMain().get();
		server.delayPer4k = 300;
		Link link = add("/big.bin", 200000);
		tap(link);
		waitFor(() -> link.flag == 2, 20000);
		assertArrayEquals(server.files.get("/big.bin"), file(link));
		int parts = 0;
		// Only the first request starts at byte 0, so two or more other requests show the file
		// came in parts.
		for (String request : server.requests)
			if (!request.contains("Range: bytes=0-"))
				parts++;
		assertTrue("parts: " + server.requests, parts >= 2);
	}

	@Test
	public void stableAlgorithmLoadsSeveralRangesAtOnce() throws Exception {
		downloadsInParts("0");
	}

	@Test
	public void forcedAlgorithmLoadsSeveralRangesAtOnce() throws Exception {
		downloadsInParts("1");
	}

	@Test
	public void tapPausesAndTapAgainResumesFromTheBytesOnDisk() throws Exception {
		main = startMain().get();
		server.delayPer4k = 60;
		Link link = add("/p.bin", 150000);
		tap(link);
		// Waiting for over 20000 bytes makes the pause leave a partial file behind.
		waitFor(() -> link.peer.Seek() > 20000, 10000);
		tap(link);
		assertEquals(0, link.flag);
		// The download thread sees the pause within its tick and writes out what it has, so the
		// length read next is settled.
		settle(1500);
		long onDisk = new File(link.path).length();
		assertTrue(onDisk > 0 && onDisk < 150000);
		// With the log cleared, the resume request is the first entry and must start at the bytes
		// on disk: 40960 on disk gives "Range: bytes=40960-".
		server.requests.clear();
		server.delayPer4k = 0;
		tap(link);
		waitFor(() -> link.flag == 2, 10000);
		assertTrue(server.requests.get(0), server.requests.get(0).contains("Range: bytes=" + onDisk + "-"));
		assertArrayEquals(server.files.get("/p.bin"), file(link));
	}

	@Test
	public void serverWithoutRangeStartsOverAndAsksBeforeStopping() throws Exception {
		main = startMain().get();
		// ignoreRange makes the server send the whole file whatever range is asked for, so the app
		// has to start over.
		server.ignoreRange = true;
		server.delayPer4k = 60;
		Link link = add("/n.bin", 150000);
		tap(link);
		waitFor(() -> link.peer.Seek() > 20000, 10000);
		assertEquals(1, link.resume);
		assertEquals("DLManager: Resume not supported, starting over: n.bin", ShadowToast.getTextOfLatestToast());
		tap(link);
		// Pausing a link that cannot resume asks first; the flag stays 1 until the dialog's OK is
		// pressed.
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, link.flag);
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(0, link.flag);
		settle(1500);
		server.delayPer4k = 0;
		tap(link);
		waitFor(() -> link.flag == 2, 10000);
		assertArrayEquals(server.files.get("/n.bin"), file(link));
	}

	@Test
	public void errorsShowTheirMessageAndRedirectsAreFollowed() throws Exception {
		main = startMain().get();
		Link missing = new Link(server.url("/missing.bin"), "missing.bin");
		// The .invalid domain is reserved and never resolves, which gives the host-not-found
		// error.
		Link nohost = new Link("http://nohost.invalid/x.bin", "x.bin");
		server.files.put("/new.bin", TestServer.data(5000));
		server.redirects.put("/old.bin", "/new.bin");
		Link moved = new Link(server.url("/old.bin"), "old.bin");
		// Three loads at once let all three links run together; set after startMain, prefs reloads
		// them at once.
		prefs("DOWN_LOADS_3GWF", 3);
		tap(missing);
		tap(nohost);
		tap(moved);
		waitFor(() -> missing.flag == 4 && nohost.flag == 4 && moved.flag == 2, 10000);
		assertArrayEquals(server.files.get("/new.bin"), file(moved));
		page(1);
		assertEquals("Error (not found)", row(missing, R.id.textView3));
		assertEquals("Host not found", row(nohost, R.id.textView3));

		// Once the file exists, a tap on the failed link starts it again and it completes.
		server.files.put("/missing.bin", TestServer.data(3000));
		tap(missing);
		waitFor(() -> missing.flag == 2, 10000);
		assertArrayEquals(server.files.get("/missing.bin"), file(missing));
	}

	@Test
	public void aHeaderSplitOrCutAndARelativeRedirectLeaveOnlyTheBodyInTheFile() throws Exception {
		prefs("DOWN_LOADS_3GWF", 3, "DOWN_ERRORS_3GWF", "4", "DOWN_TIMEOUT_3GWF", "1");
		main = startMain().get();
		// The header's last "\r" and the "\n" come in separate writes, so the header's end must be
		// found across reads and only the 5 body bytes reach the file.
		server.raw.put("/split.bin", new String[] { "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r", "\nhello" });
		// The response stops in the middle of a header and must end as a failure, flag 4.
		server.raw.put("/cut.bin", new String[] { "HTTP/1.0 200 OK\r\nContent-Le" });
		// The relative Location must be resolved against the server's own address.
		server.raw.put("/rel.bin", new String[] { "HTTP/1.0 302 Found\r\nLocation: /moved/target.bin\r\n\r\n" });
		server.files.put("/moved/target.bin", TestServer.data(3000));
		Link split = new Link(server.url("/split.bin"), "split.bin");
		Link cut = new Link(server.url("/cut.bin"), "cut.bin");
		Link rel = new Link(server.url("/rel.bin"), "rel.bin");
		tap(split);
		tap(cut);
		tap(rel);
		waitFor(() -> split.flag == 2 && cut.flag == 4 && rel.flag == 2, 20000);
		assertArrayEquals("hello".getBytes(), file(split));
		assertArrayEquals(server.files.get("/moved/target.bin"), file(rel));
	}

	@Test
	public void httpsLoadsOnlyFromTheHostItsCertificateNames() throws Exception {
		// A fresh key pair named only for localhost serves both as the server's key and as the
		// trust root.
		File store = File.createTempFile("tls", ".p12");
		store.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "a", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", store.getPath(), "-storepass", "secret",
				"-storetype", "PKCS12").inheritIO().start().waitFor();
		java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
		keys.load(new java.io.FileInputStream(store), "secret".toCharArray());
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
		kmf.init(keys, "secret".toCharArray());
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
		tmf.init(keys);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS"), before = javax.net.ssl.SSLContext.getDefault();
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		javax.net.ssl.SSLContext.setDefault(tls); // the phone trusts this certificate
		// Port 0 lets the system pick a free port.
		try (java.net.ServerSocket https = tls.getServerSocketFactory().createServerSocket(0)) {
			new Thread(() -> {
				while (true)
					try (java.net.Socket socket = https.accept()) {
						// Reads one request and answers with the same 5-byte body whatever path
						// was asked for.
						socket.getInputStream().read(new byte[4096]);
						socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes());
					} catch (Exception e) {
						// accept fails once try-with-resources closes the socket, which ends the
						// thread.
						if (https.isClosed())
							return;
					}
			}).start();
			prefs("DOWN_LOADS_3GWF", 3, "DOWN_ERRORS_3GWF", "3", "DOWN_TIMEOUT_3GWF", "1");
			main = startMain().get();
			Link named = new Link("https://localhost:" + https.getLocalPort() + "/named.bin", "named.bin");
			Link other = new Link("https://127.0.0.1:" + https.getLocalPort() + "/other.bin", "other.bin");
			tap(named);
			tap(other);
			waitFor(() -> named.flag == 2 && other.flag == 4, 15000);
			assertArrayEquals("hello".getBytes(), file(named));
		} finally {
			// Restores the earlier default so later tests do not trust this certificate.
			javax.net.ssl.SSLContext.setDefault(before);
		}
	}

	@Test
	public void aFileOfWholePreallocationStepsKeepsItsSize() throws Exception {
		main = startMain().get();
		// StatFs for the download folder reports 1 << 20 = 1048576 blocks in total, free and
		// available, so the free-space check finds room.
		org.robolectric.shadows.ShadowStatFs.registerStats(Pref.DOWN_DIRS, 1 << 20, 1 << 20, 1 << 20);
		// 36 * 288 * 1024 = 10616832 bytes, a whole number of 288 kB steps; the file must end at
		// exactly this size.
		Link link = add("/even.bin", 36 * 288 * 1024);
		tap(link);
		waitFor(() -> link.flag == 2, 30000);
		assertArrayEquals(server.files.get("/even.bin"), file(link));
	}

	@Test
	public void withOneLoadTheSecondLinkWaitsForTheFirst() throws Exception {
		main = startMain().get();
		server.delayPer4k = 40;
		Link first = add("/1.bin", 60000);
		Link second = add("/2.bin", 6000);
		tap(first);
		tap(second);
		// With one load at a time, the second tap queues the link (flag 3) instead of starting it.
		assertEquals(3, second.flag);
		assertEquals("Waiting in queue", row(second, R.id.textView3));
		waitFor(() -> first.flag == 2, 10000);
		waitFor(() -> second.flag == 2, 10000);
		assertArrayEquals(server.files.get("/2.bin"), file(second));
	}

	/** The list menu's dialog, and a tap on its item. */
	void listMenu(int item) {
		shadowOf(main).clickMenuItem(R.id.menu_list);
		settle(50);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		runStartedServices();
		settle(50);
	}

	void confirm() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
	}

	@Test
	public void listMenuStartsStopsAndClearsEachPage() throws Exception {
		prefs("DOWN_LOADS_3GWF", 3);
		main = startMain().get();
		server.delayPer4k = 100;
		Link zip = add("/z.zip", 200000);
		Link mp3 = add("/m.mp3", 200000);
		shadowOf(main).clickMenuItem(R.id.menu_list);
		// The second navigation item shows archives only, which Main.Type records as 1.
		bar(main).setSelectedNavigationItem(1); // archives only
		settle(100);
		assertEquals(1, Main.Type);
		// Item 0 starts the links in the shown filter, so only the zip runs; item 1 pauses it and
		// item 2, once confirmed, removes it.
		listMenu(0);
		assertEquals(1, zip.flag);
		assertEquals(0, mp3.flag);
		listMenu(1);
		assertEquals(0, zip.flag);
		listMenu(2);
		confirm();
		assertEquals(java.util.Arrays.asList(mp3), Links.listClone());

		server.delayPer4k = 0;
		Link done = add("/d.bin", 100);
		Link bad = new Link(server.url("/none"), "none.bin");
		// Start is called directly to load both links without tapping rows.
		done.Start();
		bad.Start();
		waitFor(() -> done.flag == 2 && bad.flag == 4, 10000);
		page(1);
		// On the page of finished and failed links, item 1 drops the failed link and item 2 the
		// finished one.
		listMenu(1);
		assertEquals(java.util.Arrays.asList(mp3, done), Links.listClone());
		listMenu(2);
		assertEquals(java.util.Arrays.asList(mp3), Links.listClone());
		Link done2 = add("/e.bin", 100);
		done2.Start();
		waitFor(() -> done2.flag == 2, 10000);
		// Item 0 on this page asks first, then removes the finished link, leaving only the
		// unstarted mp3.
		listMenu(0);
		confirm();
		assertEquals(java.util.Arrays.asList(mp3), Links.listClone());
	}

	static android.app.ActionBar bar(Main main) {
		return main.getActionBar();
	}

	/** The selection menu's item, as a tap in the action mode does it. */
	void selection(int id) throws Exception {
		// actionMode is a private static field of Main, read by reflection to reach the selection
		// menu.
		java.lang.reflect.Field mode = Main.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		android.view.ActionMode actionMode = (android.view.ActionMode) mode.get(null);
		actionMode.getMenu().performIdentifierAction(id, 0);
		runStartedServices();
		settle(50);
	}

	void longPress(Link link) {
		ListView list = findList();
		Main.ListUpdate();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == link)
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		settle(50);
	}

	@Test
	public void selectionMovesRestartsRemovesAndEdits() throws Exception {
		main = startMain().get();
		Link a = add("/a.bin", 3000), b = add("/b.bin", 3000), c = add("/c.bin", 3000);
		longPress(a);
		assertEquals(java.util.Arrays.asList(a), Main.selDown);
		selection(R.id.menu_down);
		// Moving a down swaps it with the next link: a, b, c becomes b, a, c.
		assertEquals(java.util.Arrays.asList(b, a, c), Links.listClone());
		selection(R.id.menu_invert);
		assertEquals(java.util.Arrays.asList(b, c), Main.selDown);
		selection(R.id.menu_up);
		assertEquals(java.util.Arrays.asList(b, c, a), Links.listClone());
		selection(R.id.menu_select);
		assertEquals(3, Main.selDown.size());
		Main.actionModeFinish();

		// the order is kept across a restart of the service
		restartService();
		assertEquals(java.util.Arrays.asList("b.bin", "c.bin", "a.bin"),
				java.util.Arrays.asList(Links.listClone().get(0).name, Links.listClone().get(1).name, Links.listClone().get(2).name));
		// After the restart the lists are rebuilt from the database as new objects, so the links
		// are looked up again by position.
		a = Links.getLink(2);
		b = Links.getLink(0);
		c = Links.getLink(1);

		// restart: the file is deleted and loaded again
		tap(a);
		final Link fa = a;
		waitFor(() -> fa.flag == 2, 10000);
		page(1);
		new File(a.path).delete();
		// A one-byte file stands where the finished download was, and the fresh load must replace
		// it with all 3000 bytes.
		java.nio.file.Files.write(new File(a.path).toPath(), new byte[] { 1 });
		longPress(a);
		selection(R.id.menu_anew);
		confirm();
		waitFor(() -> fa.flag == 2 && fa.fileflag == -1 && new File(fa.path).length() == 3000, 10000);
		assertArrayEquals(server.files.get("/a.bin"), file(a));

		// remove with the file, then the link only
		longPress(a);
		selection(R.id.menu_remove);
		// The neutral button removes the link and deletes its file; confirming below removes only
		// the link.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> !Links.listClone().contains(fa), 5000);
		assertTrue(!new File(a.path).exists());
		page(0);
		longPress(b);
		selection(R.id.menu_remove);
		confirm();
		assertEquals(java.util.Arrays.asList(c), Links.listClone());

		// edit opens the form on that link
		longPress(c);
		selection(R.id.menu_edit);
		android.content.Intent edit = nextActivity();
		assertEquals(AEditor.class.getName(), edit.getComponent().getClassName());
		// pos 0 is c's index, since c is the only link left.
		assertEquals(0, edit.getIntExtra("pos", -1));
	}

	@Test
	public void tapOnAFinishedLinkOpensItsFile() throws Exception {
		main = startMain().get();
		Link link = add("/song.mp3", 2000);
		link.Start();
		waitFor(() -> link.flag == 2, 10000);
		page(1);
		tap(link);
		android.content.Intent open = nextActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
		// A finished link opens through ACTION_VIEW with a file URI and the MIME type of its
		// extension.
		assertEquals("file://" + link.path, open.getDataString());
		assertEquals("audio/mpeg", open.getType());
	}
}
