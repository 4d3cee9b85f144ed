/*
 * Drives the Web screen under Robolectric, where ShadowWebView loads nothing, so the tests call
 * the WebView's clients themselves to act out progress and finished pages. open builds and sets up
 * the activity and runs the services it starts. Helpers then type an address, click menu items,
 * long-click list rows and press action-mode items. Tests check loading, progress and menu state,
 * the bookmark and history lists with their order, storage and size cap, and how a download in a
 * page reaches the editor form with its page and cookies.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Book;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Books;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebTest extends AppTest {

	ActivityController<Web> controller;
	Web web;

	/**
	 * runStartedServices runs what the screen started, and the pause lets its views settle before
	 * a test looks.
	 */
	Web open(Intent intent) {
		controller = Robolectric.buildActivity(Web.class, intent.setClass(app, Web.class)).setup();
		web = controller.get();
		runStartedServices();
		settle(300);
		return web;
	}

	/** The screen is closed after each test, as Android closes it; its WebView lives in a static field. */
	@org.junit.After
	public void closeWeb() {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	WebView page() {
		RelativeLayout holder = web.findViewById(R.id.webview);
		// Null while the webview holder has no child yet.
		return holder.getChildCount() == 0 ? null : (WebView) holder.getChildAt(0);
	}

	EditText address() {
		// The address field lives in the action bar's custom view, not in the activity layout.
		return web.getActionBar().getCustomView().findViewById(R.id.linkEdit);
	}

	/** What the WebView does for a page: progress, then finished with its title. */
	void show(String url, String title) {
		ShadowWebView shadow = shadowOf(page());
		shadow.getWebChromeClient().onProgressChanged(page(), 40);
		shadow.pushEntryToHistory(url);
		shadow.getWebChromeClient().onProgressChanged(page(), 100);
		shadow.getWebViewClient().onPageFinished(page(), url);
		settle(50);
	}

	void menu(int id) {
		shadowOf(web).clickMenuItem(id);
		settle(50);
	}

	void enter(String text) {
		address().setText(text);
		// Only an Enter key-down is sent, and the tests expect that to load the typed text.
		address().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle(50);
	}

	/**
	 * The lists count as shown when the list pager is visible and the page area webmain is gone.
	 */
	boolean listsShown() {
		return web.findViewById(R.id.webpager).getVisibility() == View.VISIBLE
				&& web.findViewById(R.id.webmain).getVisibility() == View.GONE;
	}

	ListView list(int page) {
		ViewPager pager = web.findViewById(R.id.webpager);
		// Selecting the page and settling lets the pager build that page's list before it is read.
		pager.setCurrentItem(page);
		settle(300);
		return pageList(pager, page);
	}

	@Test
	public void addressLoadsPagesWithProgressHistoryAndTitle() {
		main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_web);
		open(nextActivity());
		ViewPager pager = web.findViewById(R.id.webpager);
		assertEquals("Bookmarks", pager.getAdapter().getPageTitle(0));
		assertEquals("History", pager.getAdapter().getPageTitle(1));
		assertTrue(listsShown());

		enter("example.com");
		assertEquals("http://example.com", shadowOf(page()).getLastLoadedUrl());
		assertFalse(listsShown());
		shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 40);
		assertEquals(View.VISIBLE, web.findViewById(R.id.webprogress).getVisibility());
		show("http://example.com");
		assertEquals(View.GONE, web.findViewById(R.id.webprogress).getVisibility());
		// A finished page goes first in the history list, page 1, and its URL becomes the address
		// hint.
		Book seen = Books.listCopy(1).get(0);
		assertEquals("http://example.com", seen.link);
		assertEquals("http://example.com", seen.name); // the page's title, as the WebView gives it
		assertEquals("http://example.com", address().getHint().toString());

		// Returning true means the screen takes over the navigation and loads the next URL itself.
		assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "http://example.com/next"));
		assertEquals("http://example.com/next", shadowOf(page()).getLastLoadedUrl());
	}

	/** What the WebView does for a page that loads: it enters the history, then reports it finished. */
	void show(String url) {
		// Unlike the two-argument form, no 40% progress step comes before the finish.
		shadowOf(page()).pushEntryToHistory(url);
		shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 100);
		shadowOf(page()).getWebViewClient().onPageFinished(page(), url);
		settle(50);
	}

	@Test
	public void menuBookmarksStepsReloadsAndGoesHome() {
		open(new Intent().putExtra("ModeW", 1));
		enter("http://a.example/");
		show("http://a.example/");
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "http://b.example/");
		show("http://b.example/");

		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_anew)); // loaded: reload, no stop
		assertNull(menu.findItem(R.id.menu_stop));
		// A progress under 100 counts as loading, so a rebuilt menu swaps reload for stop.
		shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 30);
		menu = new org.robolectric.fakes.RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_stop));
		assertNull(menu.findItem(R.id.menu_anew));
		shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 100);

		// The bookmark item stores the page now shown, b.example, first in list 0.
		menu(R.id.menu_book);
		assertEquals("http://b.example/", Books.listCopy(0).get(0).link);
		menu(R.id.menu_back);
		assertEquals(1, shadowOf(page()).getGoBackInvocations());
		menu(R.id.menu_forward);
		menu(R.id.menu_anew);
		assertEquals("http://b.example/", shadowOf(page()).getLastLoadedUrl());
		web.onBackPressed(); // a page back
		assertEquals(2, shadowOf(page()).getGoBackInvocations());
		// With the history cleared, the next back press has no page to return to and shows the
		// lists instead.
		page().clearHistory();
		web.onBackPressed(); // then the lists
		assertTrue(listsShown());
		// The one bookmark made above.
		assertEquals(1, list(0).getAdapter().getCount());

		enter("c.example");
		// Home from a page returns to the lists; home from the lists opens Main and finishes this
		// screen.
		menu(R.id.menu_home);
		assertTrue(listsShown());
		menu(R.id.menu_home);
		assertEquals(Main.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void aDownloadInAPageGoesToTheFormWithPageAndCookies() throws Exception {
		server.files.put("/file.zip", TestServer.data(1000));
		// A view intent with a URL loads that URL straight away.
		open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(server.url("/page"))));
		assertEquals(server.url("/page"), shadowOf(page()).getLastLoadedUrl());
		show(server.url("/page"));
		// The cookie is set for the page, and then the page reports finished again with the cookie
		// in place.
		CookieManager.getInstance().setCookie(server.url("/page"), "session=42");
		shadowOf(page()).getWebViewClient().onPageFinished(page(), server.url("/page"));
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), server.url("/file.zip")); // a tap on the link
		// The download as the WebView reports it, with an empty user agent and content
		// disposition. The screen hands it to AEditor with the page as BackUP and the cookie
		// string as Cookies.
		shadowOf(page()).getDownloadListener().onDownloadStart(server.url("/file.zip"), "", "", "application/zip", 1000);
		assertTrue(web.isFinishing()); // opened by a link, it closes after handing the download on
		Intent form = nextActivity();
		assertEquals(AEditor.class.getName(), form.getComponent().getClassName());
		assertEquals(server.url("/page"), form.getStringExtra("BackUP"));
		assertEquals("session=42", form.getStringExtra("Cookies"));

		AEditor editor = Robolectric.buildActivity(AEditor.class, form).setup().get();
		// Pressing load in the form fetches file.zip from the test server. The last recorded
		// request must carry the cookie, and the finished link keeps the page as its backup.
		editor.findViewById(R.id.edit_load).performClick();
		waitFor(() -> Links.isName("file.zip") != null && Links.isName("file.zip").flag == 2, 5000);
		assertTrue(server.requests.get(server.requests.size() - 1).contains("Cookie: session=42"));
		assertEquals(server.url("/page"), Links.isName("file.zip").backup);
	}

	void select(ListView list, int position) {
		// A long click on a row selects it and opens the action mode that action works on.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		settle(50);
	}

	void action(int id) throws Exception {
		// actionMode is a non-public static field of Web, so reflection reads it to press its menu
		// items.
		java.lang.reflect.Field mode = Web.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		((android.view.ActionMode) mode.get(null)).getMenu().performIdentifierAction(id, 0);
		settle(50);
	}

	@Test
	public void listsOpenSelectMoveRemoveClearAndKeepTheirOrder() throws Exception {
		open(new Intent().putExtra("ModeW", 1));
		// The assertions below rely on these four books being in the lists once they are made:
		// three bookmarks and one history entry.
		Book c = new Book(0, "http://c.example/", "C"), b = new Book(0, "http://b.example/", "B"),
				a = new Book(0, "http://a.example/", "A"), h = new Book(1, "http://h.example/", "H");
		ListView marks = list(0);
		assertEquals(3, marks.getAdapter().getCount()); // newest first: A, B, C
		assertEquals(a, marks.getAdapter().getItem(0));

		select(marks, 0);
		// With A selected in A, B, C, down swaps it with B.
		action(R.id.menu_down);
		assertEquals(java.util.Arrays.asList(b, a, c), Books.listCopy(0));
		// Inverting selects B and C; up then leaves B at the top and moves C above A.
		action(R.id.menu_invert);
		action(R.id.menu_up);
		assertEquals(java.util.Arrays.asList(b, c, a), Books.listCopy(0));
		action(R.id.menu_select);
		Web.actionModeFinish();
		// After the selection ends, A, now at index 2, is selected alone and removed.
		select(marks, 2);
		action(R.id.menu_remove);
		assertEquals(java.util.Arrays.asList(b, c), Books.listCopy(0));

		// kept in books.sqlite3 and back, in order, after a restart
		controller.pause().stop().destroy();
		// The screen is destroyed and the service restarted, so the lists must come back from
		// storage.
		settle(500);
		restartService();
		open(new Intent().putExtra("ModeW", 1));
		assertEquals("B", Books.listCopy(0).get(0).name);
		assertEquals("C", Books.listCopy(0).get(1).name);
		assertEquals("H", Books.listCopy(1).get(0).name);

		marks = list(0);
		// A click on row 1, C, loads its link, and back then returns to the lists.
		marks.performItemClick(null, 1, 1);
		assertEquals("http://c.example/", shadowOf(page()).getLastLoadedUrl());
		web.onBackPressed();
		menu(R.id.menu_clear);
		// Clearing bookmarks asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(0, Books.listCopy(0).size());
		list(1);
		// History is expected to be empty right after the menu item, with no dialog press.
		menu(R.id.menu_clear);
		assertEquals(0, Books.listCopy(1).size());
	}

	@Test
	public void pastSixtyFiveEntriesAPageDropsItsOwnOldest() {
		open(new Intent().putExtra("ModeW", 1));
		enter("http://p0.example/");
		show("http://p0.example/");
		// Made after p0 entered history, so it is newer than that entry but sits in list 0.
		Book mark = new Book(0, "http://mark.example/", "mark"); // newer than the first history entry
		// p0 plus 65 more pages makes 66 history entries, one above the cap of 65.
		for (int i = 1; i < 66; i++) {
			shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "http://p" + i + ".example/");
			show("http://p" + i + ".example/");
		}
		assertEquals(65, Books.listCopy(1).size());
		// Newest first puts p65 at 0 and p1 at 64, so p0, the oldest, is the one dropped, while
		// the bookmark list is untouched.
		assertEquals("http://p65.example/", Books.listCopy(1).get(0).link);
		assertEquals("http://p1.example/", Books.listCopy(1).get(64).link);
		assertEquals(java.util.Arrays.asList(mark), Books.listCopy(0));
	}
}
