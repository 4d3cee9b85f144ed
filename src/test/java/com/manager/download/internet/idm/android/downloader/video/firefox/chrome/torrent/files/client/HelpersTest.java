/*
 * Covers the screens the link editor opens: fine settings (AFine), host profiles, the folder
 * picker (APath with AFolder) and the one-time notes (ANote). Each test opens an editor from a
 * shared link with form(), clicks one of its buttons, then picks up the started activity with
 * opened(), which checks its class and builds it from that same intent so extras carry over.
 * Results return to the editor through the static fields AEditor.loads, threads, path and catalog,
 * or through the Hosts list and preferences. They are checked by downloading or by reading them
 * back.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Host;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class HelpersTest extends AppTest {

	/**
	 * Starts the service first, unlike EditorTest.editor, and opens the editor as if a link had
	 * been shared to it.
	 */
	AEditor form(String link) {
		startService();
		AEditor form = Robolectric.buildActivity(AEditor.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_TEXT, link).setClass(app, AEditor.class)).setup().get();
		settle(100);
		return form;
	}

	<T extends android.app.Activity> ActivityController<T> opened(Class<T> screen) {
		// Fails unless the next started activity is of the expected class; the controller is
		// returned so tests can drive its lifecycle.
		Intent intent = nextActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle(100);
		return controller;
	}

	@Test
	public void fineSettingsGoBackToTheFormAndTheLinkLoadsWithThem() throws Exception {
		server.files.put("/f.zip", TestServer.data(2000));
		AEditor form = form(server.url("/f.zip"));
		EditorTest.click(form, R.id.edit_fine);
		AFine fine = opened(AFine.class).get();
		// Host starts as the link's host, path as the default download folder and user agent as
		// Cont.User.
		assertEquals("127.0.0.1", EditorTest.text(fine, R.id.fine_host_name));
		assertEquals(Pref.DOWN_DIRS, EditorTest.text(fine, R.id.fine_path_edit));
		assertEquals(Cont.User, EditorTest.text(fine, R.id.fine_user_edit));

		EditorTest.click(fine, R.id.fine_user_list);
		// Picking row 3 of the user-agent list copies that agent into the field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		settle(50);
		assertEquals(Cont.Useragents()[3], EditorTest.text(fine, R.id.fine_user_edit));
		((SeekBar) fine.findViewById(R.id.fine_load_seek)).setProgress(1);
		((SeekBar) fine.findViewById(R.id.fine_thrd_seek)).setProgress(2);
		((CheckBox) fine.findViewById(R.id.fine_checkox)).setChecked(true);
		// The seek bars count from 0, so progress 1 and 2 return as 2 loads and 3 threads; the
		// checkbox sends the file to a category folder.
		EditorTest.click(fine, R.id.fine_canc);
		assertTrue(fine.isFinishing());
		assertEquals(2, AEditor.loads);
		assertEquals(3, AEditor.threads);

		EditorTest.click(form, R.id.edit_load);
		Link link = Links.isName("f.zip");
		waitFor(() -> link.flag == 2, 5000);
		// The zip lands in Archives because the checkbox was set.
		assertEquals(new File(Pref.DOWN_DIRS + "/Archives/f.zip").getPath(), link.path);
		// The last request the server got carries the chosen agent.
		assertTrue(server.requests.get(server.requests.size() - 1).contains("User-Agent: " + Cont.Useragents()[3]));
		assertEquals(3, link.threads);
	}

	@Test
	public void hostProfilesAreAddedChangedRemovedKeptAndApplied() throws Exception {
		// The host shown is dl.example.com, from the link.
		AEditor form = form("http://dl.example.com/a.zip");
		EditorTest.click(form, R.id.edit_fine);
		ActivityController<AFine> controller = opened(AFine.class);
		AFine fine = controller.get();
		EditorTest.type(fine, R.id.fine_path_edit, "/sdcard/hosted");
		((SeekBar) fine.findViewById(R.id.fine_load_seek)).setProgress(2);
		// Adding under the link's own host creates the first profile from the chosen path and
		// loads.
		EditorTest.click(fine, R.id.fine_host_add);
		assertEquals(1, Hosts.listClone().size());
		EditorTest.type(fine, R.id.fine_host_name, "*.example.com");
		EditorTest.click(fine, R.id.fine_host_add); // a new profile for the pattern
		assertEquals(2, Hosts.listClone().size());
		EditorTest.type(fine, R.id.fine_host_name, "dl.example.com");
		EditorTest.click(fine, R.id.fine_host_add); // the shown profile is removed
		assertEquals(1, Hosts.listClone().size());
		// Destroying the screen and restarting the service checks that the profile list is stored
		// and read back.
		controller.pause().stop().destroy();
		settle(300);

		restartService();
		Host kept = Hosts.listClone().get(0);
		assertEquals("*.example.com", kept.host);
		Link later = new Link("http://cdn.example.com/b.mp3", "b.mp3");
		// The wildcard profile matches cdn.example.com, and its load progress 2 gives 3 loads.
		assertEquals("/sdcard/hosted", Hosts.getPath(later));
		assertEquals(3, Hosts.getLoads(later));
		assertEquals(kept.useragent, Hosts.getUseragent(later));
		// A host no profile matches falls back to the default thread count.
		assertEquals(Pref.DOWN_THREADS(), Hosts.getThreads(new Link("http://other.org/c.mp3", "c.mp3")));

		form = form("http://cdn.example.com/c.zip");
		EditorTest.click(form, R.id.edit_fine);
		fine = opened(AFine.class).get();
		// An editor for a matching host opens with the pattern rather than its own host.
		assertEquals("*.example.com", EditorTest.text(fine, R.id.fine_host_name));
		((SeekBar) fine.findViewById(R.id.fine_thrd_seek)).setProgress(0);
		// Pressing add on a shown, existing profile updates it; progress 0 gives 1 thread.
		EditorTest.click(fine, R.id.fine_host_add); // changed
		assertEquals(1, Hosts.getThreads(later));
	}

	@Test
	public void pathListsFoldersMakesNewOnesAndHandsThePathBack() throws Exception {
		AEditor form = form("http://h.example/p.mp4");
		// A subfolder, so the list holds the parent entry and sub.
		new File(Pref.DOWN_DIRS, "sub").mkdirs();
		EditorTest.click(form, R.id.edit_path);
		ActivityController<APath> controller = opened(APath.class);
		APath path = controller.get();
		ListView dirs = path.findViewById(R.id.path_dirs);
		assertEquals(2, dirs.getAdapter().getCount()); // .. and sub
		// Clicking a row enters it and records it in the static APath.Folder; row 0 then goes back
		// up.
		dirs.performItemClick(dirs.getAdapter().getView(1, null, dirs), 1, 1);
		assertEquals(Pref.DOWN_DIRS + "/sub", APath.Folder);
		dirs.performItemClick(dirs.getAdapter().getView(0, null, dirs), 0, 0);
		assertEquals(Pref.DOWN_DIRS, APath.Folder);

		EditorTest.click(path, R.id.path_adds);
		AFolder folder = opened(AFolder.class).get();
		// The create button stays disabled until a name is typed.
		assertFalse(folder.findViewById(R.id.folder_canc).isEnabled());
		EditorTest.type(folder, R.id.folder_name, "made");
		EditorTest.click(folder, R.id.folder_canc);
		assertTrue(folder.isFinishing());
		// Pausing and resuming the path screen follows the return from AFolder; the new folder
		// exists on disk afterwards.
		controller.pause().resume();
		assertTrue(new File(Pref.DOWN_DIRS, "made").isDirectory());

		EditorTest.click(path, R.id.path_cats);
		// The category button appends the category folder for the file's type, Video for an mp4.
		assertTrue(EditorTest.text(path, R.id.path_path).endsWith("made + /Video"));
		EditorTest.click(path, R.id.path_canc);
		// Confirming hands back folder, category and file name through AEditor.path and marks the
		// category in AEditor.catalog.
		assertEquals(Pref.DOWN_DIRS + "/made/Video/p.mp4", AEditor.path);
		assertEquals("true", AEditor.catalog);
	}

	@Test
	public void eachNoteShowsOnceAndOkTurnsItOff() {
		// Notes read preferences through Cont.This, so it is set and Pref loaded without the main
		// screen.
		Cont.This = app;
		Pref.Loads();
		// Texts and keys are indexed by note type; types 0 and 3 are not tried and hold empty
		// strings.
		String[] texts = { "", "The file is larger than 2 GB and may not fit on the card.",
				"The name has characters that files cannot have; they were removed.", "",
				"This does not look like a download link.", "This link is a web page; it opens in the browser.",
				"The browser can download this link." };
		String[] keys = { "", "NOTE_BIGSIZE", "NOTE_BADNAME", "", "NOTE_BADLINK", "NOTE_SETBROW", "NOTE_URLBROW" };
		for (int type : new int[] { 1, 2, 4, 5, 6 }) {
			// Start returns false when it opens the note.
			assertFalse(ANote.Start(new ANote.Note(type)));
			ANote note = opened(ANote.class).get();
			assertEquals(texts[type], EditorTest.text(note, R.id.note_text));
			EditorTest.click(note, R.id.note_okay);
			assertTrue(note.isFinishing());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(keys[type], true));
			// Once OK has stored the key as false, Start returns true and opens nothing.
			assertTrue(ANote.Start(new ANote.Note(type)));
			settle(200);
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}
}
