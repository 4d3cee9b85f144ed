/*
 * Checks the home-screen widget Widg and the broadcasts it receives, under Robolectric with the
 * download service and the test server. Broadcasts go through app.sendBroadcast followed by a
 * short settle. alarm finds a scheduled alarm by the action of its PendingIntent's saved intent.
 * Tests cover the refresh alarm and what the widget shows, a tap on it, start at boot, wifi
 * changes, and the daily schedule acting on links and the app.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WidgetTest extends AppTest {

	ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		settle(100);
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has this action, or null when none
	 * matches.
	 */
	ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	@Test
	public void placedWidgetShowsRunningDownloadsAndRefreshesWhileTheServiceRuns() {
		startService();
		int id = widgets().createWidget(Widg.class, R.layout.back_widget);
		new Widg().onEnabled(app); // the first widget placed
		// onEnabled must schedule the update alarm with a 1000 ms repeat.
		ShadowAlarmManager.ScheduledAlarm refresh = alarm("ACTION_WIDGET_UPDATE");
		assertNotNull(refresh);
		assertEquals(1000, refresh.interval);

		View widget = widgets().getViewFor(id);
		// With nothing running, the widget shows widFon and hides the first row's text.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widFon).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widText1).getVisibility());

		server.delayPer4k = 200;
		Link link = add("/w.bin", 100000);
		link.Start();
		waitFor(() -> link.seek > 0, 5000);
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_WIDGET_UPDATE)); // as the alarm does
		widget = widgets().getViewFor(id);
		// One running download fills row 1 with its name and progress, hides widFon and leaves row
		// 2 hidden.
		assertEquals("w.bin", ((TextView) widget.findViewById(R.id.widText1)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widBar1).getVisibility());
		assertTrue(((ProgressBar) widget.findViewById(R.id.widBar1)).getProgress() > 0);
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widFon).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widText2).getVisibility());

		// The link is set idle by hand and the schedule is turned on; the pause outlasts the
		// one-second refresh.
		link.flag = 0;
		prefs("SCHD_FLAG", true);
		settle(1200);
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_WIDGET_UPDATE));
		widget = widgets().getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widSchd).getVisibility());
		assertTrue(((TextView) widget.findViewById(R.id.widSchd)).getText().toString().endsWith(" / 00:01 / 07:59"));

		// Destroying the service must cancel the refresh alarm.
		service.destroy();
		service = null;
		assertNull(alarm("ACTION_WIDGET_UPDATE"));
	}

	@Test
	public void tapOnTheWidgetOpensTheMainScreen() {
		// ACTION_WIDGET_RECEIVER is the tap's action, and it must open Main.
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_WIDGET_RECEIVER));
		assertEquals(Main.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAsked() {
		// With SERV_AUTO off, boot starts no service; with it on, boot starts Back.
		prefs("SERV_AUTO", false);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		prefs("SERV_AUTO", true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Back.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void wifiStartsIdleLinksAndStopsRunningOnes() {
		startService();
		prefs("WIFI_FLAG", true, "WIFI_AUTO", true);
		server.delayPer4k = 200;
		Link link = add("/wifi.bin", 100000);
		// With both wifi preferences on, wifi turning on sets the idle link's flag to 1, and wifi
		// turning off sets it back to 0.
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertEquals(1, link.flag);
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
		assertEquals(0, link.flag);
	}

	@Test
	public void scheduleStartsAtItsStartAndStopsTurnsOffAndExitsAtItsStop() {
		startService();
		// From second 57 on, the 3.5 s wait moves into the next minute before now is read; for
		// example, second 58 becomes second 1.5 of the next minute.
		if (new Date().getTime() / 1000 % 60 >= 57)
			settle(3500); // keep both broadcasts within one minute
		String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
		// 99:99 is never a clock time, so the stop never fires in this step.
		prefs("SCHD_FLAG", true, "SCHD_START", now, "SCHD_STOP", "99:99", "SCHD_REPE", false, "SCHD_EXIT", true);
		server.delayPer4k = 200;
		Link link = add("/s.bin", 100000);
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_SERVICE_SCHD));
		// The start time equals now, so this broadcast starts the link.
		assertEquals(1, link.flag);
		link.flag = 0;
		// A second broadcast in the same minute must not start it again.
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_SERVICE_SCHD));
		assertEquals(0, link.flag); // once per start time

		link.Start();
		prefs("SCHD_START", "99:99", "SCHD_STOP", now);
		// At the stop time the running link stops. Without repeat, the schedule switches itself
		// off, and with SCHD_EXIT the app ends.
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_SERVICE_SCHD));
		assertEquals(0, link.flag);
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SCHD_FLAG", true));
		assertFalse(Main.Flag);

		// a repeating schedule stays on for the next day
		prefs("SCHD_FLAG", true, "SCHD_REPE", true, "SCHD_STOP", "99:99");
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_SERVICE_SCHD));
		prefs("SCHD_STOP", now);
		// Reaching the stop time with SCHD_REPE on must leave SCHD_FLAG set.
		broadcast(new Intent(app, Widg.class).setAction(Widg.ACTION_SERVICE_SCHD));
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SCHD_FLAG", false));
	}
}
