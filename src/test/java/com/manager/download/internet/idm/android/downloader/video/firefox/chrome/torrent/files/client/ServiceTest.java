/*
 * Runs the download service under Robolectric against the local test server and checks what it
 * shows and does while downloads run. Tests set preferences with prefs, start the service, add
 * links the server answers and poll with waitFor or settle, because transfers run on their own
 * threads. server.delayPer4k slows each body so a download is still running when a test inspects
 * it, and restartService checks what survives a restart.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ServiceTest extends AppTest {

	/**
	 * Reads the notification posted under this id from Robolectric's shadow NotificationManager.
	 */
	Notification note(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Null passes through so polling can begin before anything is posted; String.valueOf turns a
	 * missing title into the text "null" instead of failing.
	 */
	static String title(Notification note) {
		return note == null ? null : String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void notificationNamesTheRunningDownloadsInTurn() {
		// The test sets this to 2 and then expects both downloads to show as running.
		prefs("DOWN_LOADS_3GWF", 2);
		startService();
		// At 300 ms per 4096 bytes, one request for the whole 200000-byte file needs 49 chunks,
		// about 14.7 s, which is longer than the 12 s poll, so both downloads stay running.
		server.delayPer4k = 300;
		Link a = add("/a.bin", 200000), b = add("/b.bin", 200000);
		a.Start();
		b.Start();
		Set<String> titles = new HashSet<>();
		long end = System.currentTimeMillis() + 12000;
		// Samples the service notification title every 200 ms until the second numbered title
		// appears or 12 s pass; seeing both names shows that the title cycles.
		while (!titles.contains("2. b.bin") && System.currentTimeMillis() < end) {
			settle(200);
			titles.add(title(note(Cont.NOTE_SV)));
		}
		assertTrue(titles.toString(), titles.contains("1. a.bin") && titles.contains("2. b.bin"));
	}

	@Test
	public void listIsSavedAndComesBackAfterARestart() {
		startService();
		Link done = add("/done.bin", 1000);
		Link idle = add("/idle.bin", 1000);
		done.Start();
		waitFor(() -> done.flag == 2, 10000);
		server.delayPer4k = 300;
		Link running = add("/run.bin", 100000);
		running.Start();
		// Waits for received bytes so the restart catches run.bin mid-transfer.
		waitFor(() -> running.peer.Seek() > 0, 5000);
		restartService();
		// After the restart the running link comes back with flag 0 but keeps its byte position,
		// while the other two keep their flags.
		assertEquals(3, Links.getSize());
		assertEquals(2, Links.isName("done.bin").flag);
		assertEquals(0, Links.isName("idle.bin").flag);
		assertEquals(0, Links.isName("run.bin").flag);
		assertTrue(Links.isName("run.bin").peer.Seek() > 0);
	}

	@Test
	public void idleServiceStopsItselfAfterTheSetMinutes() {
		prefs("SERV_STOP", "1");
		startService();
		// The string preference is read back as the number 1.
		assertEquals(1, Pref.SERV_STOP);
		settle(1500);
		assertTrue(Main.Flag);
		Back.Stop = 59; // one idle minute less one second has passed
		// Main.Flag must clear first, and then the service must stop itself.
		waitFor(() -> !Main.Flag, 3000);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 3000);
	}

	@Test
	public void floatingWindowShowsTheRunningDownloads() throws Exception {
		prefs("TOPW_FLAG", true);
		startService();
		server.delayPer4k = 200;
		Link a = add("/w.bin", 200000);
		a.Start();
		waitFor(() -> a.peer.Seek() > 0, 5000);
		settle(1200);
		// Texts is a non-public static field of Back, so reflection reads it; index 0 is the first
		// row.
		java.lang.reflect.Field texts = Back.class.getDeclaredField("Texts");
		texts.setAccessible(true);
		TextView first = ((TextView[]) texts.get(null))[0];
		assertTrue(first.getText().toString(), first.getText().toString().endsWith(" w.bin"));
		// The row's grandparent must be visible, so the window is shown and not only filled.
		assertEquals(android.view.View.VISIBLE, ((android.view.View) first.getParent().getParent()).getVisibility());
	}

	@Test
	public void withNoteFlagEachDownloadHasANotificationThatOpensItsFile() {
		prefs("NOTE_FLAG", true);
		startService();
		Link a = add("/n.mp3", 3000);
		a.Start();
		// The test waits for the stat_full icon before it reads the notification.
		waitFor(() -> note(a.note) != null && note(a.note).icon == R.drawable.stat_full, 5000);
		assertEquals("n.mp3", title(note(a.note)));
		Intent open = shadowOf(note(a.note).contentIntent).getSavedIntent();
		assertEquals("n.mp3", open.getStringExtra("down_name"));
		Robolectric.buildActivity(AEditor.class, open).create();
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + a.path, view.getDataString());
	}

	@Test
	public void afterADownloadTheNextStepFollowsTheSetting() throws Exception {
		startService();
		prefs("DOWN_NEXT", "1");
		Link open = add("/1.mp3", 500);
		open.Start();
		// DOWN_NEXT 1: the finished file is opened with a view intent.
		Intent view = nextActivity();
		assertEquals("file://" + open.path, view.getDataString());

		prefs("DOWN_NEXT", "2");
		Link remove = add("/2.bin", 500);
		remove.Start();
		// DOWN_NEXT 2: the link leaves the list while its file stays on disk.
		waitFor(() -> !Links.listClone().contains(remove), 5000);
		assertTrue(new File(remove.path).exists());

		prefs("DOWN_NEXT", "3");
		Link last = add("/3.bin", 500);
		Link other = add("/4.bin", 500);
		last.Start();
		// DOWN_NEXT 3: the finished link moves to the last position, behind 4.bin.
		waitFor(() -> Links.getPos(last) == Links.getSize() - 1, 5000);

		prefs("DOWN_NEXT", "4");
		other.Start();
		// DOWN_NEXT 4: finishing a download ends the app, seen as Main.Flag turning false.
		waitFor(() -> !Main.Flag, 5000);
	}

	@Test
	public void editorActionsStartAllAndStopTheService() {
		startService();
		Link a = add("/s1.bin", 500), b = add("/s2.bin", 500);
		Robolectric.buildActivity(AEditor.class, new Intent("com.dv.get.ACTION_START_ALL")).create();
		// The pause and runStartedServices let any service start that the action asks for take
		// effect before the links are checked.
		settle(2300);
		runStartedServices();
		waitFor(() -> a.flag == 2, 5000);
		waitFor(() -> b.flag == 2, 5000);

		// Stop-all clears Main.Flag at once, before the service stops itself.
		Robolectric.buildActivity(AEditor.class, new Intent("com.dv.get.ACTION_STOP_ALL")).create();
		assertFalse(Main.Flag);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 3000);
	}
}
