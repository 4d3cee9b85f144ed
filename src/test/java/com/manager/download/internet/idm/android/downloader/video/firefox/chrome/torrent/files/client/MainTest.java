/*
 * Checks the main screen, Main, built from links seeded in their stored form: the pager's two
 * pages, the rows they show, category filtering from the action bar, exit, the rating dialog and
 * the ad close button. Pages are reached through page(), which switches the pager and reads that
 * page's list. Rows are built from the list's adapter, so their text, colour and status image can
 * be read.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

	/**
	 * Links in stored form with fields separated by <l>; the tests rely only on where each lands
	 * and what its row shows: ZIP is active, MP3 and BAD are finished, and BAD ends with its error
	 * text.
	 */
	static final String ZIP = "http://127.0.0.1:1/a.zip<l>a.zip<l>/sdcard/a.zip<l>0<l>0<l>2048<l>0<l>0<l>0";
	static final String MP3 = "http://127.0.0.1:1/b.mp3<l>b.mp3<l>/sdcard/b.mp3<l>2<l>4096<l>4096<l>0<l>0<l>0";
	static final String BAD = "http://127.0.0.1:1/c.avi<l>c.avi<l>/sdcard/c.avi<l>4<l>0<l>0<l>0<l>0<l>0<l><l><l><l>0<l>0<l>3<l>Error (not found)";

	private String row(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A fresh row from the adapter, with no view to reuse.
	 */
	private View rowOf(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The list of a page, as the pager holds the pages' views in the order it made them. */
	private ListView page(Main main, int page) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Switching first makes the pager build the page before its list is read.
		pager.setCurrentItem(page);
		settle(300);
		return pageList(pager, page);
	}

	@Test
	public void opensWithStoredLinksOnTwoPages() {
		seedLinks(ZIP, MP3, BAD);
		Main main = startMain().get();

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals("Active", pager.getAdapter().getPageTitle(0));
		assertEquals("Finished", pager.getAdapter().getPageTitle(1));

		ListView active = page(main, 0);
		assertEquals(1, active.getAdapter().getCount());
		View row = rowOf(active, 0);
		assertEquals("a.zip", row(row, R.id.textView1));
		// Loaded over total, with 2048 bytes shown as 2048 / 1024 = 2.00k.
		assertEquals("0b/2.00k", row(row, R.id.textView2));
		// Size text must not be drawn in the background colour.
		assertTrue("sizes readable on the list", ((TextView) row.findViewById(R.id.textView2)).getCurrentTextColor() != Pref.COLR_MAIN);
		assertEquals(R.drawable.stat_stop, shadowOf(((ImageView) row.findViewById(R.id.imageView01)).getDrawable()).getCreatedFromResId());

		ListView finished = page(main, 1);
		// MP3 and BAD both land on the finished page, MP3 first.
		assertEquals(2, finished.getAdapter().getCount());
		assertEquals("4.00k", row(rowOf(finished, 0), R.id.textView2));
		View error = rowOf(finished, 1);
		assertEquals("Error (not found)", row(error, R.id.textView3));
		assertEquals(R.drawable.stat_error, shadowOf(((ImageView) error.findViewById(R.id.imageView01)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void categoriesFilterAndBackReturnsToAllThenLeaves() {
		seedLinks(ZIP, "http://127.0.0.1:1/d.mp4<l>d.mp4<l>/sdcard/d.mp4<l>0<l>0<l>0<l>0<l>0<l>0", MP3);
		ActivityController<Main> controller = startMain();
		Main main = controller.get();
		ListView active = page(main, 0);

		ActionBar bar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		Main.ListUpdate();
		assertEquals(3, bar.getNavigationItemCount()); // all, archives, video; no music on this page
		assertEquals(7, Main.Type);

		// Item 2 is video: Main.Type goes from 7 to 3 and the list narrows to d.mp4.
		bar.setSelectedNavigationItem(2);
		settle(200);
		assertEquals(3, Main.Type);
		assertEquals(1, active.getAdapter().getCount());
		assertEquals("d.mp4", row(rowOf(active, 0), R.id.textView1));

		// The first back press clears the filter instead of leaving.
		main.onBackPressed();
		settle(200);
		assertEquals(7, Main.Type);
		assertEquals(2, active.getAdapter().getCount());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitStopsTheServiceAndCloses() {
		Main main = startMain().get();
		// Back.Flag is set once the main screen has started.
		assertTrue(Back.Flag);
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		settle(200);
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertTrue(main.isFinishing());
	}

	@Test
	public void ratingDialogAtEightStoresNine() {
		Cont.This = app;
		// With the stored counter at 8, opening the main screen shows the rating dialog; declining
		// it stores 9.
		Pref.RATE_SAVE(8);
		startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(100);
		assertEquals(9, Pref.RATE_LOAD());
	}

	@Test
	public void adCloseImageOpensDialogThatTurnsAdsOff() {
		Main main = startMain().get();
		AdView ad = (AdView) main.findViewById(R.id.ad);
		// The close image is the ad view's last child.
		View close = ad.getChildAt(ad.getChildCount() - 1);
		assertTrue(close instanceof ImageView);
		close.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The dialog's button turns ads off in the preferences.
		ShadowDialog.getLatestDialog().findViewById(R.id.adbutton).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ADS_APP", true));
	}
}
