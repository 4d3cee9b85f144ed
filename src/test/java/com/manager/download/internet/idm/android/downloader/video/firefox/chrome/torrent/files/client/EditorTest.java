/*
 * Drives the link editor screen, AEditor, through Robolectric against the local test server, and
 * checks how it fills, probes, adds and starts links. Each test builds one or more editors with
 * editor(), which retargets any intent to AEditor and runs the services the screen started. The
 * form is then worked through the static helpers type, text, click and shown, which HelpersTest
 * reuses on other screens. State passes between form and test through the Links list, the static
 * fields AEditor.size and AEditor.path, the server's files map and stored preferences. Finished
 * downloads are checked by waiting for a link's flag to reach 2 and comparing the file on disk
 * with the bytes served.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class EditorTest extends AppTest {

	/**
	 * Builds a fully set-up editor for the intent whatever its original target, so shared, viewed
	 * and plain intents all reach AEditor; the services the screen started are run before the form
	 * is returned, so probes and downloads it asked for can proceed.
	 */
	AEditor editor(Intent intent) {
		AEditor editor = Robolectric.buildActivity(AEditor.class, intent.setClass(app, AEditor.class)).setup().get();
		runStartedServices();
		settle(100);
		return editor;
	}

	/**
	 * Sets a field's text directly and settles, so watchers on the form can react before the
	 * caller reads other fields.
	 */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
		settle(50);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Settles longer than type, since a click may open a dialog, start an activity or finish the
	 * screen.
	 */
	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle(150);
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
	 */
	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void mainMenuAddProbesTheLinkAndAddsOrLoadsIt() throws Exception {
		main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		Intent add = nextActivity();
		// The main menu opens the editor for a new link, marked by pos -1; the default here is 0,
		// so a missing extra would fail.
		assertEquals(-1, add.getIntExtra("pos", 0));
		AEditor form = editor(add);
		assertEquals("", text(form, R.id.edit_addr));
		// With an empty address the add button stays disabled.
		assertFalse(form.findViewById(R.id.edit_canc).isEnabled());

		server.files.put("/get?id=7", TestServer.data(3000));
		server.disposition = "report.pdf";
		// The name is taken from the path at once, "get" from /get?id=7 without its query, before
		// the probe answers.
		type(form, R.id.edit_addr, server.url("/get?id=7"));
		assertEquals("get", text(form, R.id.edit_name));
		waitFor(() -> shown(form, R.id.list_name), 5000);
		// The probed 3000 bytes show as 3000 / 1024 = 2.93k, padded with spaces.
		assertEquals(" (2.93k) ", text(form, R.id.edit_size));
		click(form, R.id.list_name);
		// Row 0 of the name list is the name the server sent as its disposition, report.pdf.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle(50);
		assertEquals("report.pdf", text(form, R.id.edit_name));
		// edit_canc adds the link without starting it, so its flag stays 0 while the probed size
		// is kept.
		click(form, R.id.edit_canc);
		assertTrue(form.isFinishing());
		Link added = Links.isName("report.pdf");
		assertEquals(0, added.flag);
		assertEquals(3000L, (long) added.size);

		AEditor second = editor(new Intent());
		// Clearing both fields must disable loading and adding.
		type(second, R.id.edit_name, "");
		type(second, R.id.edit_addr, "");
		assertFalse(second.findViewById(R.id.edit_load).isEnabled());
		assertFalse(second.findViewById(R.id.edit_canc).isEnabled());
		server.files.put("/b.bin", TestServer.data(2000));
		type(second, R.id.edit_addr, server.url("/b.bin"));
		// edit_load adds the link and starts its download.
		click(second, R.id.edit_load);
		Link loaded = Links.isName("b.bin");
		waitFor(() -> loaded.flag == 2, 5000);
		assertArrayEquals(server.files.get("/b.bin"), Files.readAllBytes(new File(loaded.path).toPath()));
		// The first link added above plus this one.
		assertEquals(2, Links.getSize());
	}

	@Test
	public void sharedLinksOpenFilledRefuseDuplicatesAndAddWithoutTheForm() throws Exception {
		startService();
		// The shared text has words before the link; only the link lands in the address field, and
		// the name comes from its path.
		AEditor shared = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look: " + server.url("/s.zip")));
		assertEquals(server.url("/s.zip"), text(shared, R.id.edit_addr));
		assertEquals("s.zip", text(shared, R.id.edit_name));
		click(shared, R.id.edit_canc);
		// ACTION_VIEW passes the link as the intent's data rather than as extra text.
		AEditor viewed = editor(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(server.url("/v.zip"))));
		assertEquals("v.zip", text(viewed, R.id.edit_name));
		click(viewed, R.id.edit_canc);
		assertEquals(2, Links.getSize());

		// A link already in the list is refused: the editor finishes at once with a toast and the
		// list keeps its two links.
		AEditor again = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/s.zip")));
		assertTrue(again.isFinishing());
		assertEquals("DLManager: This link is already in the list", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Links.getSize());

		// With both preferences on, a shared link skips the form: the editor finishes without
		// inflating it, so edit_addr cannot be found, and the link is added and downloaded.
		prefs("EDIT_FLAG", true, "EDIT_AUTO", true);
		server.files.put("/auto.bin", TestServer.data(1000));
		AEditor auto = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/auto.bin")));
		assertTrue(auto.isFinishing());
		assertNull(auto.findViewById(R.id.edit_addr));
		waitFor(() -> "DLManager: Added: auto.bin".equals(ShadowToast.getTextOfLatestToast()), 3000);
		waitFor(() -> Links.isName("auto.bin").flag == 2, 5000);
	}

	@Test
	public void aLinkAddedWithoutTheFormKeepsItsOwnSize() throws Exception {
		main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		AEditor form = editor(nextActivity());
		// 12 << 20 is 12,582,912 bytes.
		server.files.put("/big.bin", TestServer.data(12 << 20));
		type(form, R.id.edit_addr, server.url("/big.bin"));
		// Waits until the probe has stored this size in the static AEditor.size, which outlives
		// the form.
		waitFor(() -> AEditor.size == 12 << 20, 5000);
		click(form, R.id.edit_adds);
		// The edit_adds click adds no link, so the 12 MiB size is left in AEditor.size for the
		// next editor.
		assertEquals(0, Links.getSize());

		// Free space is registered for the download folder before the next link is added.
		org.robolectric.shadows.ShadowStatFs.registerStats(Pref.DOWN_DIRS, 1 << 20, 1 << 20, 1 << 20);
		prefs("EDIT_FLAG", true, "EDIT_AUTO", true);
		server.files.put("/small.bin", TestServer.data(2000));
		// The auto-added 2000-byte link must be judged by its own size, not by the 12 MiB left in
		// AEditor.size, so it still downloads in full.
		editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/small.bin")));
		waitFor(() -> Links.isName("small.bin") != null, 3000);
		Link small = Links.isName("small.bin");
		waitFor(() -> small.flag == 2, 5000);
		assertArrayEquals(server.files.get("/small.bin"), Files.readAllBytes(new File(small.path).toPath()));
	}

	/**
	 * A file by name directly inside the current download folder.
	 */
	File downloadDir(String name) {
		return new File(Pref.DOWN_DIRS, name);
	}

	@Test
	public void nameClashesOfferRenamesAndRemovals() throws Exception {
		startService();
		// A finished 800-byte link named c.zip; the shared link below has another address but the
		// same name.
		Link old = add("/c.zip", 800);
		old.Start();
		waitFor(() -> old.flag == 2, 5000);

		AEditor form = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/new/c.zip")));
		// A name shared with a listed link shows the load_repeat panel.
		assertTrue(shown(form, R.id.load_repeat));
		// rename_new gives the incoming link c_ plus three two-digit groups, and the panel hides.
		click(form, R.id.load_rename_new);
		assertTrue(text(form, R.id.edit_name).matches("c_\\d\\d-\\d\\d-\\d\\d\\.zip"));
		assertFalse(shown(form, R.id.load_repeat));

		form = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/new/c.zip")));
		// rename_old renames the listed link instead; its file follows, keeping its 800 bytes, and
		// c.zip is gone from disk.
		click(form, R.id.load_rename_old);
		String renamed = old.name;
		assertTrue(renamed, renamed.matches("c_\\d\\d-\\d\\d-\\d\\d\\.zip"));
		waitFor(() -> old.path.endsWith(renamed), 3000);
		assertTrue(new File(old.path).length() == 800 && !downloadDir("c.zip").exists());

		// Puts the listed link and its file back under c.zip so the next clash starts from the
		// same state.
		old.Edit(old.link, "c.zip");
		new File(old.path).renameTo(downloadDir("c.zip"));
		old.path = downloadDir("c.zip").getPath();
		form = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/new/c.zip")));
		// remove_old drops the listed link and deletes its file.
		click(form, R.id.load_remove_old);
		waitFor(() -> Links.isName("c.zip") == null, 3000);
		assertFalse(downloadDir("c.zip").exists());

		// A file on disk with no link behind it shows file_repeat instead.
		Files.write(downloadDir("f.zip").toPath(), new byte[] { 1, 2, 3 });
		form = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/f.zip")));
		assertTrue(shown(form, R.id.file_repeat));
		click(form, R.id.file_rename_new);
		assertTrue(text(form, R.id.edit_name).startsWith("f_"));
		form = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/f.zip")));
		// Renames the file on disk; exactly one f_ file must remain.
		click(form, R.id.file_rename_old);
		AEditor renaming = form;
		waitFor(() -> !shown(renaming, R.id.file_repeat), 3000);
		assertFalse(downloadDir("f.zip").exists());
		assertEquals(1, new File(Pref.DOWN_DIRS).list((dir, name) -> name.startsWith("f_")).length);
		Files.write(downloadDir("f.zip").toPath(), new byte[] { 1 });
		form = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.url("/f.zip")));
		// Deletes the file on disk.
		click(form, R.id.file_remove_old);
		AEditor deleting = form;
		waitFor(() -> !shown(deleting, R.id.file_repeat), 3000);
		assertFalse(downloadDir("f.zip").exists());
	}

	@Test
	public void copiedLinksAreOfferedFromTheClipboard() {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("", "http://one.example/a.zip\r\nhttp://two.example/b.zip"));
		// Two links separated by CRLF in the clipboard show as a pick list; row 1 fills the
		// address with the second link and the name with b.zip.
		AEditor form = editor(new Intent());
		assertTrue(shown(form, R.id.list_link));
		click(form, R.id.list_link);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle(50);
		assertEquals("http://two.example/b.zip", text(form, R.id.edit_addr));
		assertEquals("b.zip", text(form, R.id.edit_name));
	}

	@Test
	public void editingRenamesAndMovesTheFileAndLoadStartsIt() throws Exception {
		startService();
		// A finished 3000-byte link, opened below by its list position.
		Link done = add("/e.bin", 3000);
		done.Start();
		waitFor(() -> done.flag == 2, 5000);
		File first = new File(done.path);

		// pos selects an existing link, so edit_canc saves changes to it rather than adding a new
		// one.
		AEditor form = editor(new Intent().putExtra("pos", Links.getPos(done)));
		type(form, R.id.edit_name, "renamed.bin");
		click(form, R.id.edit_canc);
		// Renaming moves the file within its folder.
		waitFor(() -> new File(first.getParent(), "renamed.bin").exists() && !first.exists(), 3000);

		org.robolectric.shadows.ShadowStatFs.registerStats(Pref.DOWN_DIRS, 1000, 1000, 1000); // the card's free space
		org.robolectric.shadows.ShadowStatFs.registerStats(Pref.DOWN_DIRS + "/full", 1000, 0, 0); // a full card
		form = editor(new Intent().putExtra("pos", Links.getPos(done)));
		// The target path is set on the static field directly before saving.
		AEditor.path = Pref.DOWN_DIRS + "/full/renamed.bin";
		click(form, R.id.edit_canc);
		// Moving 3000 bytes into a folder with no free space is refused with a toast, and the file
		// stays where it was.
		waitFor(() -> ShadowToast.showedToast("DLManager: Not enough space renamed.bin"), 3000);
		assertEquals(3000, new File(first.getParent(), "renamed.bin").length());
		assertFalse(new File(Pref.DOWN_DIRS + "/full/renamed.bin").exists());

		form = editor(new Intent().putExtra("pos", Links.getPos(done)));
		File other = new File(Pref.DOWN_DIRS + "/other");
		// No stats are registered for this folder; the move goes ahead, copying the bytes and
		// removing the old file.
		AEditor.path = other.getPath() + "/renamed.bin";
		click(form, R.id.edit_canc);
		waitFor(() -> new File(other, "renamed.bin").length() == 3000, 5000);
		waitFor(() -> !new File(first.getParent(), "renamed.bin").exists(), 3000);
		assertArrayEquals(server.files.get("/e.bin"), Files.readAllBytes(new File(other, "renamed.bin").toPath()));

		Link idle = add("/idle.bin", 1000);
		form = editor(new Intent().putExtra("pos", Links.getPos(idle)));
		// For a link that was never started, edit_load starts it.
		click(form, R.id.edit_load);
		waitFor(() -> idle.flag == 2, 5000);
	}

	@Test
	public void aWebPageTurnsLoadIntoOpenInBrowser() {
		startService();
		// A text/html answer marks the link as a web page.
		server.files.put("/page", "<html></html>".getBytes());
		server.contentType = "text/html";
		AEditor form = editor(new Intent());
		type(form, R.id.edit_addr, server.url("/page"));
		// Once the probe sees the content type, the load button opens the browser instead and the
		// separate browser button hides.
		waitFor(() -> "Open in browser".equals(text(form, R.id.edit_load)), 5000);
		assertFalse(shown(form, R.id.edit_webv));
		// The probe also opened a note about the web page.
		assertEquals(ANote.class.getName(), nextActivity().getComponent().getClassName());
		click(form, R.id.edit_load);
		Intent web = nextActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		// The browser screen gets the link as extra text, and nothing was added to the list.
		assertEquals(server.url("/page"), web.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(0, Links.getSize());

		AEditor other = editor(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://web.example/x.zip"));
		// The separate browser button passes the shared link on and closes the form.
		click(other, R.id.edit_webv);
		assertEquals("http://web.example/x.zip", nextActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(other.isFinishing());
	}
}
