/*
 * Drives the settings screen, Pref, opened from the main menu, and checks what each kind of entry
 * stores, shows and triggers. entry finds an entry by title anywhere in the tree, pageOf finds the
 * page that holds it, tap clicks it in that page's list and ok confirms its dialog. run chains
 * these for import and export entries and waits for their toast. Tests share the fields
 * controller, pref and mainController, and some rebuild Pref for a fresh screen; values are read
 * back through the default shared preferences and the entry summaries.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

public class PrefTest extends AppTest {

	/**
	 * The settings screen under test, replaced whenever a test rebuilds it.
	 */
	ActivityController<Pref> controller;
	Pref pref;

	SharedPreferences stored() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Kept so the theme test can pause and resume the main screen behind the settings.
	 */
	ActivityController<Main> mainController;

	/**
	 * Pref is built from the intent the menu started, so it opens as the app would open it.
	 */
	void openSettings() {
		mainController = startMain();
		main = mainController.get();
		shadowOf(main).clickMenuItem(R.id.menu_pref);
		Intent intent = nextActivity();
		assertEquals(Pref.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Pref.class, intent).setup();
		pref = controller.get();
	}

	/** The entry with this title, on any page. */
	Preference entry(PreferenceGroup group, String title) {
		// Depth-first in preference order: the first entry with a matching title wins, nested
		// groups are searched in place, and null means no match.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (title.equals(String.valueOf(p.getTitle())))
				return p;
			if (p instanceof PreferenceGroup && entry((PreferenceGroup) p, title) != null)
				return entry((PreferenceGroup) p, title);
		}
		return null;
	}

	/** A tap on the entry in its page's list. */
	Dialog tap(Preference p) {
		// The click goes through the page that holds the entry directly, since its adapter and
		// item click are what a real tap uses; the entry must be a direct child of some page.
		PreferenceScreen page = pageOf(pref.root, p);
		// Positions are matched by identity in the page's adapter.
		for (int i = 0; i < page.getRootAdapter().getCount(); i++)
			if (page.getRootAdapter().getItem(i) == p)
				page.onItemClick(null, null, i, i);
		settle(50);
		// Dialog entries return their dialog, sub-pages their page dialog, others null.
		return p instanceof DialogPreference ? ((DialogPreference) p).getDialog()
				: p instanceof PreferenceScreen ? ((PreferenceScreen) p).getDialog() : null;
	}

	/**
	 * Returns the page whose own children include p, searching sub-pages depth-first; null if p is
	 * on no page.
	 */
	PreferenceScreen pageOf(PreferenceScreen screen, Preference p) {
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference child = screen.getPreference(i);
			if (child == p)
				return screen;
			if (child instanceof PreferenceScreen && pageOf((PreferenceScreen) child, p) != null)
				return pageOf((PreferenceScreen) child, p);
		}
		return null;
	}

	/**
	 * Presses the positive button and settles so the entry stores its value.
	 */
	void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
	}

	@Test
	public void settingsOpenWithEveryPage() {
		openSettings();
		String[] pages = { "Downloads", "Notifications", "Schedule", "Automation", "Categories", "Floating window",
				"Colours", "Data", "About" };
		// Nine top-level pages in this order, each opening as a showing dialog.
		assertEquals(pages.length, pref.root.getPreferenceCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], pref.root.getPreference(i).getTitle());
			assertTrue(pages[i], tap(pref.root.getPreference(i)).isShowing());
		}
	}

	@Test
	public void eachKindOfEntryStoresAndShowsTheChoice() throws Exception {
		openSettings();
		// A subfolder, so the folder dialog lists it at row 1.
		new File(Pref.DOWN_DIRS, "sub").mkdirs();
		Dialog folder = tap(entry(pref.root, "Folder"));
		ListView dirs = folder.findViewById(R.id.pref_dirs);
		dirs.performItemClick(dirs.getAdapter().getView(1, null, dirs), 1, 1);
		ok(folder);
		// OK stores the folder and also updates the static Pref.DOWN_DIRS, which ends in /sub for
		// the rest of the test.
		assertEquals(Pref.DOWN_DIRS, stored().getString("DOWN_DIRS", ""));
		assertTrue(Pref.DOWN_DIRS.endsWith("/sub"));
		assertEquals(Pref.DOWN_DIRS, entry(pref.root, "Folder").getSummary());

		tap(entry(pref.root, "Category folders"));
		// A checkbox entry stores its flag on the tap itself.
		assertTrue(stored().getBoolean("CATS_FLAG", false));

		Dialog seek = tap(entry(pref.root, "Threads"));
		((SeekBar) seek.findViewById(R.id.seekBarPrefSeekBar)).setProgress(2);
		ok(seek);
		// Progress 2 stores 3, so this bar counts from 1; the key carries the current network
		// profile's suffix.
		assertEquals(3, stored().getInt("DOWN_THREADS_3GWF", 0));
		assertEquals("3 threads", entry(pref.root, "Threads").getSummary());

		Dialog number = tap(entry(pref.root, "Vibrate on add"));
		((EditText) number.findViewById(android.R.id.edit)).setText("120");
		ok(number);
		assertEquals("120 ms", entry(pref.root, "Vibrate on add").getSummary());
		// A negative or non-numeric value is stored as "0" and shown as Off.
		for (String bad : new String[] { "-5", "abc" }) {
			number = tap(entry(pref.root, "Vibrate on add"));
			((EditText) number.findViewById(android.R.id.edit)).setText(bad);
			ok(number);
			assertEquals("0", stored().getString("VIBR_ADD", ""));
			assertEquals("Off", entry(pref.root, "Vibrate on add").getSummary());
		}

		Dialog list = tap(entry(pref.root, "After download"));
		((AlertDialog) list).getListView().performItemClick(null, 2, 2);
		settle(50);
		// List entries store the chosen row index as a string.
		assertEquals("2", stored().getString("DOWN_NEXT", ""));
		assertEquals("Remove the link", entry(pref.root, "After download").getSummary());

		Dialog text = tap(entry(pref.root, "Video"));
		((EditText) text.findViewById(android.R.id.edit)).setText("Movies");
		ok(text);
		assertEquals("Movies", stored().getString("NAME_VIDEO", ""));
		// The category entry's title follows its value, so it is found as Movies afterwards.
		assertNotNull(entry(pref.root, "Movies"));

		// Turns the schedule on first.
		tap(entry(pref.root, "Use the schedule"));
		Dialog time = tap(entry(pref.root, "Start time"));
		TimePicker picker = find(time.getWindow().getDecorView(), TimePicker.class);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(5);
		ok(time);
		// Times are stored and shown zero-padded.
		assertEquals("07:05", stored().getString("SCHD_START", ""));
		assertEquals("07:05", entry(pref.root, "Start time").getSummary());

		Dialog color = tap(entry(pref.root, "Background"));
		android.view.View square = color.findViewById(R.id.ambilwarna_viewSatBri);
		android.view.View hue = color.findViewById(R.id.ambilwarna_viewHue);
		// The hue bar maps top to bottom as 360 down to 0 degrees, so two thirds down gives 120,
		// pure green; the square's top-right corner is full saturation and brightness, so the
		// colour is 0xff00ff00.
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getHeight() * 2 / 3f, 0));
		square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
		ok(color);
		assertEquals(0xff00ff00, stored().getInt("COLR_MAIN_BLACK", 0));
		assertEquals("#FF00FF00", entry(pref.root, "Background").getSummary());

		tap(entry(pref.root, "Sound on add"));
		// The sound entry starts the ringtone picker for a result; the returned URI is stored and
		// shown.
		org.robolectric.shadows.ShadowActivity.IntentForResult picked = shadowOf(pref).getNextStartedActivityForResult();
		assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picked.intent.getAction());
		shadowOf(pref).receiveResult(picked.intent, android.app.Activity.RESULT_OK, new Intent().putExtra(
				android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("file:///sdcard/ding.wav")));
		settle(50);
		assertEquals("file:///sdcard/ding.wav", stored().getString("SOND_ADD", ""));
		assertEquals("file:///sdcard/ding.wav", entry(pref.root, "Sound on add").getSummary());

		tap(entry(pref.root, "Network profiles"));
		Dialog profile = tap(entry(pref.root, "Profile"));
		((AlertDialog) profile).getListView().performItemClick(null, 1, 1);
		settle(50);
		// Row 1 is Wi-Fi, and the thread entry's key changes from the _3GWF to the _WF suffix.
		assertNotNull(pref.root.findPreference("DOWN_THREADS_WF"));
		assertNull(pref.root.findPreference("DOWN_THREADS_3GWF"));
		assertEquals("Wi-Fi", entry(pref.root, "Profile").getSummary());
	}

	@Test
	public void anOpenDialogComesBackAfterTheProcessIsKilled() {
		openSettings();
		Dialog seek = tap(entry(pref.root, "Threads"));
		((SeekBar) seek.findViewById(R.id.seekBarPrefSeekBar)).setProgress(2);
		// Writing the saved state through a Parcel means only what survives parceling comes back,
		// as after the process is killed.
		android.os.Bundle saved = new android.os.Bundle();
		controller.saveInstanceState(saved);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		android.os.Bundle restored = android.os.Bundle.CREATOR.createFromParcel(parcel);
		// Pref's class loader lets the app's own classes inside the bundle be read.
		restored.setClassLoader(Pref.class.getClassLoader());
		// Setup with the restored bundle recreates the screen as the system would.
		pref = Robolectric.buildActivity(Pref.class, new Intent(app, Pref.class)).setup(restored).get();
		assertFalse(pref.isFinishing());
		Dialog again = ((DialogPreference) entry(pref.root, "Threads")).getDialog();
		assertTrue(again.isShowing());
		// The dialog comes back with its seek progress.
		assertEquals(2, ((SeekBar) again.findViewById(R.id.seekBarPrefSeekBar)).getProgress());
	}

	/**
	 * Depth-first search of a view tree for the first view of the given type, the view itself
	 * first; null if none.
	 */
	static <T> T find(android.view.View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void themeChoiceReloadsAndMainFollowsAndTheBoxDialogsStoreFlags() {
		openSettings();
		Dialog theme = tap(entry(pref.root, "Theme"));
		((AlertDialog) theme).getListView().performItemClick(null, 0, 0);
		// Row 0 of the theme list is stored, and Pref finishes and starts itself again so the
		// theme applies.
		settle(50);
		assertEquals("0", stored().getString("COLR_THEM", ""));
		assertTrue(pref.isFinishing());
		assertEquals(Pref.class.getName(), shadowOf(pref).getNextStartedActivity().getComponent().getClassName());

		mainController.pause().resume(); // back on the main screen
		// Main notices the theme change on resume, finishes and starts itself again.
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		Main light = Robolectric.buildActivity(Main.class, restart).setup().get();
		settle(300);
		assertEquals(R.style.ThemeLight, (int) shadowOf(light).callGetThemeResId());
		// Masking compares the colour as an unsigned 32-bit value, since white read as an int is
		// negative.
		assertEquals(0xffffffffL, Pref.COLR_MAIN & 0xffffffffL);

		controller = Robolectric.buildActivity(Pref.class, new Intent(app, Pref.class)).setup();
		pref = controller.get();
		// These dialog entries store each box as soon as it changes, without OK.
		tap(entry(pref.root, "Notification shows"));
		((android.widget.CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.wino1)).setChecked(false);
		assertFalse(stored().getBoolean("NOTE_WINO1", true));
		tap(entry(pref.root, "Speed and units"));
		((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.dimen_bit)).setChecked(true);
		// Choosing bits clears the byte option.
		assertTrue(stored().getBoolean("COLR_WINI4", false));
		assertFalse(stored().getBoolean("COLR_WINI3", true));
		// 1024 bytes is 8192 bits, shown as 8192 / 1024 = 8.00k.
		assertEquals("8.00k", Cont.MkB(1024)); // speeds now show in bits
	}

	@Test
	public void hintsShowOnceAndTheScheduleSetsItsAlarm() {
		openSettings();
		// The first tap shows a one-time hint; OK stores its key as false.
		tap(entry(pref.root, "Keep old files"));
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A file of the same name will be overwritten.", shadowOf(hint).getMessage());
		ok(hint);
		assertFalse(stored().getBoolean("NOTE_NEWFILE", true));
		tap(entry(pref.root, "Keep old files"));
		tap(entry(pref.root, "Keep old files"));
		// Two more taps, turning the option off and on, show no new hint.
		assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog());

		tap(entry(pref.root, "Use the schedule"));
		hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keep the service running for the schedule to work.", shadowOf(hint).getMessage());
		ok(hint);
		assertFalse(stored().getBoolean("NOTE_PLANING", true));
		android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// Pausing the settings and starting Main lets the schedule take effect: an alarm with
		// ACTION_SERVICE_SCHD is then pending.
		controller.pause();
		Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
		assertEquals("ACTION_SERVICE_SCHD", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

		controller.resume();
		// Turning the schedule off and starting Main again leaves no alarm.
		tap(entry(pref.root, "Use the schedule"));
		assertFalse(stored().getBoolean("SCHD_FLAG", true));
		controller.pause();
		Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	/** Chooses the folder shown in the entry's dialog with OK, which runs its import or export. */
	void run(String title, String message) {
		// The dialog opens on the download folder; the action's result shows only as a toast, so
		// the test waits for that text.
		ok(tap(entry(pref.root, title)));
		waitFor(() -> ("DLManager: " + message).equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void dataImportsExportsAndResets() throws Exception {
		openSettings();
		new com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link("http://a.example/one.zip", "one.zip");
		File dir = new File(Pref.DOWN_DIRS);
		dir.mkdirs();
		// The text import reads one link per line from the .txt file in the download folder.
		Files.write(new File(dir, "DLManager.txt").toPath(),
				"http://a.example/one.zip\nhttp://b.example/two.mp3\n".getBytes());
		run("Import links from a text file", "Import done");
		assertEquals(2, com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links.getSize());

		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Host host =
				new com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Host();
		host.host = "b.example";
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts.hostInsert(host);
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Books.listAdd(
				new java.util.ArrayList<>(java.util.Arrays.asList(new com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Book())));
		// The export writes links, hosts and books into one .db file.
		run("Export the lists", "Export done");
		assertTrue(new File(dir, "DLManager.db").length() > 0);

		// a fresh install: empty lists, then the import brings links, hosts and books back
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links.listClear();
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts.listClear();
		com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Books.listClear();
		// Importing into the cleared lists restores all three.
		run("Import the lists", "Import done");
		assertEquals(2, com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links.getSize());
		assertEquals("b.example", com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts.listClone().get(0).host);
		assertEquals(1, com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Books.listClone().size());

		java.util.Set<String> set = new java.util.HashSet<>(java.util.Arrays.asList("a", "b"));
		stored().edit().putString("NAME_VIDEO", "Clips").putStringSet("SET", set).commit();
		// The settings round trip keeps string sets as well as strings.
		run("Export the settings", "Export done");
		stored().edit().putString("NAME_VIDEO", "Other").commit();
		run("Import the settings", "Import done");
		assertEquals("Clips", stored().getString("NAME_VIDEO", ""));
		assertEquals(set, stored().getStringSet("SET", null));

		HashMap<String, Object> foreign = new HashMap<>();
		foreign.put("NAME_VIDEO", new java.util.Date());
		// A serialized map with a Date under NAME_VIDEO: the import rejects it and the stored
		// value stays Clips.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "DLManager.xml")))) {
			out.writeObject(foreign);
		}
		// A fresh settings screen for each remaining action.
		controller = Robolectric.buildActivity(Pref.class, new Intent(app, Pref.class)).setup();
		pref = controller.get();
		run("Import the settings", "Import failed");
		assertEquals("Clips", stored().getString("NAME_VIDEO", ""));

		controller = Robolectric.buildActivity(Pref.class, new Intent(app, Pref.class)).setup();
		pref = controller.get();
		tap(entry(pref.root, "Reset the settings"));
		// Reset reports with the same toast text as an import and removes the stored keys.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("DLManager: Import done", ShadowToast.getTextOfLatestToast());
		assertFalse(stored().contains("NAME_VIDEO"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensMailCommentAndNoAds() {
		openSettings();
		// The version entry shows the app's version.
		assertEquals("1.0", entry(pref.root, "Version").getSummary());
		tap(entry(pref.root, "Write to us"));
		// Each entry starts an activity: a mail address, then the rating and ad-removal links from
		// string resources.
		assertEquals("mailto:support@example.com", nextActivity().getDataString());
		tap(entry(pref.root, "Rate the app"));
		assertEquals(app.getString(R.string.act45), nextActivity().getDataString());
		tap(entry(pref.root, "Remove ads"));
		assertEquals(app.getString(R.string.act46), nextActivity().getDataString());
	}
}
