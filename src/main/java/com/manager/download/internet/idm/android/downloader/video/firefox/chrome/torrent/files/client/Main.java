/*
 * Hosts the download list screen: a two-page pager of download lists, a category filter in the
 * action bar, a selection mode with a context action bar, and a set of confirmation dialogs. All
 * state is held in static fields (current page, category filter, selection, adapters) and shared
 * between the activity, the page fragments and the dialog helper. Each page fragment registers
 * itself in Lists, and the current page's adapter becomes List. While the activity has focus, the
 * reDraw task ticks every 100 ms and asks that adapter to rebuild its snapshot from Links. Every
 * user action ends in ListUpdate, which refreshes both the list and the filter counts.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import java.util.ArrayList;

public class Main extends FragmentActivity {
	
	/**
	 * Keeps the reDraw loop running; when that loop ends with this false, the activity finishes
	 * itself.
	 */
	public static volatile boolean Flag;
	/**
	 * True between onResume and onPause; reDraw stops ticking once it turns false.
	 */
	public static volatile boolean Focus;
	/**
	 * True while the visible list is idle. UpdateScroll refreshes on every tick while it is true
	 * and only every 22nd tick while it is false.
	 */
	public static volatile boolean Scroll;

	/**
	 * Adapter of the page currently shown. It stays null until onPageSelected or reDraw assigns
	 * it, and ListUpdate does nothing while it is null.
	 */
	static AdapterList List;
	/**
	 * Link most recently tapped with no selection active; the IDD_RESUME dialog's OK button writes
	 * its flag.
	 */
	static Link clickDown;

	private static AdapterSpinner Spinner;
	private static ActionBar actionBar;
	private static ActionMode actionMode;
	private static Activity mActivity;
	/**
	 * Stats is indexed by category id and filled by the AdapterSpinnerItem constructors. Stat is
	 * the visible subset, rebuilt on each spinner refresh.
	 */
	private static AdapterSpinnerItem[] Stats = new AdapterSpinnerItem[8];
	private static ArrayList<AdapterSpinnerItem> Stat = new ArrayList<AdapterSpinnerItem>();
	/**
	 * One fragment per pager page, indexed by page number and filled in MainList.onCreateView.
	 */
	private static MainList[] Lists = new MainList[2];

	/**
	 * Shared selection; a non-empty list means selection mode is active, and it is cleared
	 * whenever the page changes or the action mode ends.
	 */
	static ArrayList<Link> selDown = new ArrayList<Link>();
	/**
	 * Full is the current page index (0 or 1). Type is the category id taken from the selected
	 * navigation entry, and both are passed to Links when the list is copied.
	 */
	public static volatile int Full = 0;
	public static volatile int Type = Cont.EXTS_ALL;

	private ViewPager pagerView;
	private PagerAdapter pagerAdapter;

	private reDraw redraw;
	/**
	 * Guard so only one remNote thread runs at a time; it is false while that thread is running.
	 */
	private boolean remnote;
	/**
	 * Theme value seen at creation; onResume compares it with Pref.COLR_THEM to detect a theme
	 * change.
	 */
	private int colthem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Cont.This == null)
			Cont.This = getApplicationContext();
		// The theme must be set before super.onCreate and setContentView so the window and
		// inflated views use it.
		setTheme(Cont.ThemeMain());
		colthem = Pref.COLR_THEM;
		super.onCreate(savedInstanceState);

		// If the layout cannot be inflated the activity closes at once, so none of the
		// findViewById calls below run against a missing layout.
		try {
			setContentView(R.layout.activity_main);
		} catch (Throwable t) {
			finish();
			return;
		}

		mActivity = this;
		// The user agent is computed once per process from a WebView's default settings; if
		// creating the WebView throws, the first entry of Cont.Useragents() is used instead.
		if (Cont.User == null)
			try {
				Cont.User = new WebView(mActivity).getSettings()
						.getUserAgentString();
			} catch (Throwable t) {
				Cont.User = Cont.Useragents()[0];
			}

		remnote = true;
		// These static slots may still point at fragments of a previous activity instance;
		// clearing them makes the pages register again from onCreateView.
		Lists[0] = null;
		Lists[1] = null;
		// Each constructor stores itself in Stats at its id. This must happen before the spinner's
		// first notifyDataSetChanged, which reads Stats. Ids 0–6 follow the same icon order as
		// AdapterList.exts, and id 7 is the all entry.
		new AdapterSpinnerItem(R.drawable.ext_other, R.string.s2750, 0);
		new AdapterSpinnerItem(R.drawable.ext_archive, R.string.s2751, 1);
		new AdapterSpinnerItem(R.drawable.ext_program, R.string.s2752, 2);
		new AdapterSpinnerItem(R.drawable.ext_video, R.string.s2753, 3);
		new AdapterSpinnerItem(R.drawable.ext_music, R.string.s2754, 4);
		new AdapterSpinnerItem(R.drawable.ext_image, R.string.s2755, 5);
		new AdapterSpinnerItem(R.drawable.ext_text, R.string.s2756, 6);
		new AdapterSpinnerItem(R.drawable.ext_all, R.string.s2757, 7);

		if (!Cont.Service(getApplicationContext()))
			Pref.Loads();

		// The refresh fills Stat before the adapter is attached; without it getCount would return
		// zero.
		Spinner = new AdapterSpinner();
		Spinner.notifyDataSetChanged();
		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The callback uses the item id, not the position, because empty categories are hidden and
		// positions shift. For example, with only video and music links Stat is [all(7), video(3),
		// music(4)], so position 1 sets Type to 3.
		actionBar.setListNavigationCallbacks(Spinner,
				new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(int position,
							long id) {
						Type = (int) id;
						ListUpdate();
						return false;
					}
				});

		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		pagerView = (ViewPager) findViewById(R.id.pager);
		pagerView.setAdapter(pagerAdapter);
		pagerView
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// A page whose fragment has not yet created its view is ignored here;
						// reDraw picks up its adapter on a later tick.
						if (Lists[position] != null) {
							Full = position;
							// A selection belongs to one page, so it is dropped before switching
							// List to the new page's adapter.
							actionModeFinish();
							List = Lists[Full].list;
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		// The rating dialog appears only when the stored counter is exactly 8; both of its exits
		// save 9, so it does not come back.
		if (Pref.RATE_LOAD() == 8)
			DialogScreen.showDialog(DialogScreen.IDD_RATE);

		try {
			AdView adView = (AdView) findViewById(R.id.ad);
			// The listener that adds a close icon is attached only when ADS_LOAD is true, but an
			// ad is requested either way. Any exception from the ad view is swallowed by the outer
			// catch.
			if (Pref.ADS_LOAD()) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onReceiveAd(Ad gad) {
						try {
                            	// Each received ad gets a close icon pinned to the top-right of
                            	// the ad view; tapping it opens the IDD_ADS dialog.
                            	RelativeLayout.LayoutParams params =
                            	    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        	ImageView close = new ImageView(Cont.This);
                        	close.setLayoutParams(params);
                        	close.setImageResource(R.drawable.ads_close);
                        	close.setOnClickListener(new View.OnClickListener()
                        	{
                        	@Override
                        	public void onClick(View v)
                        	{
                        		DialogScreen.showDialog(DialogScreen.IDD_ADS);
                        	}
                        	});
                        	adView.addView(close);
                        	adView.setBackgroundColor(Pref.COLR_MAIN);
                        
						} catch (Throwable t) {
						} 
					}
					@Override
					public void onDismissScreen(Ad ad) {
					}
					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
					}
					@Override
					public void onLeaveApplication(Ad ad) {
					}
					@Override
					public void onPresentScreen(Ad ad) {
					}
				});
			}

			adView.loadAd(new AdRequest());

		} catch (Throwable t) {}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!Cont.Service(getApplicationContext()))
			Pref.Loads();

		// When the theme changed while the activity was away, it relaunches itself with the same
		// intent and no animation, so onCreate applies the new theme.
		if (colthem != Pref.COLR_THEM) {
			colthem = Pref.COLR_THEM;

			Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(intent);
		} else {
			// Resetting List makes reDraw's first tick fetch the adapter of the current page,
			// which may belong to freshly recreated fragments.
			List = null;
			Focus = true;
			Scroll = true;
			actionModeFinish();
			// Full is static, so the page shown before pausing is restored here.
			pagerView.setCurrentItem(Full);

			// Starts the remNote thread only if none is running. The flag is cleared right after
			// start and set again by the thread once Links.remNote returns, after a 100 ms pause.
			if (remnote)
				try {
					new Thread() {
						@Override
						public void run() {
							Cont.Sleep(100);
							Links.remNote();
							remnote = true;
						}
					}.start();
					remnote = false;
				} catch (Throwable t) {}

			// A new task is created on each resume because an AsyncTask instance can execute only
			// once. The thread-pool executor keeps its endless loop off the serial executor.
			redraw = new reDraw();
			redraw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null, null });
		}
	}

	@Override
	protected void onPause() {
		// The open dialog is dismissed so it does not outlive the window. Cancelling the task and
		// clearing Focus both end the reDraw loop.
		DialogScreen.dismissDialog();
		redraw.cancel(true);
		Focus = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode, then resets the filter to the all entry, and only then
		// performs the default back action, whose exceptions are ignored.
		if (selDown.size() != 0) {
			actionModeFinish();
			ListUpdate();
		} else if (Type != Cont.EXTS_ALL) {
			// Position 0 always holds the all entry, since AdapterSpinner adds Stats[7] to Stat
			// first.
			actionBar.setSelectedNavigationItem(0);
			ListUpdate();
		} else
			try {
				super.onBackPressed();
			} catch (Throwable t) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A theme value of 0 selects the light menu resource; any other value selects the dark
		// one.
		getMenuInflater().inflate(		
				Pref.COLR_THEM == 0 ? R.menu.main : R.menu.main_black,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
			Cont.Activity(new Intent(Cont.This, AEditor.class).putExtra(
					"pos", -1));
			break;

		case R.id.menu_web:
			Cont.Activity(new Intent(Cont.This, Web.class)
					.putExtra("ModeW", 1));
			break;

		case R.id.menu_list:
			DialogScreen.showDialog(DialogScreen.IDD_LIST);
			break;

		case R.id.menu_pref:
			Cont.Activity(new Intent(Cont.This, Pref.class));
			break;

		case R.id.menu_exit:
			// Exit is posted on the decor view with a 50 ms delay, so stopping the service and
			// finishing run on the UI thread after this handler has returned.
			getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					stopService(Back.Service);
					finish();
				}
			}, 50);
			break;
		}
		// The list is refreshed after every menu item, including ones not handled by the switch.
		ListUpdate();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Synchronized on the class. A nested call on the same thread, as when
	 * AdapterList.notifyDataSetChanged changes the navigation item, re-enters without blocking.
	 */
	static synchronized void ListUpdate() {
		if (List != null) {
			List.notifyDataSetChanged();
			Spinner.notifyDataSetChanged();
		}
	}

	/**
	 * The selection is cleared before the mode finishes; onDestroyActionMode then clears it again,
	 * drops the reference and refreshes the list.
	 */
	static void actionModeFinish() {
		selDown.clear();
		if (actionMode != null)
			actionMode.finish();
	}

	/**
	 * Starts the context action bar only if the activity is alive. The long-click handler adds the
	 * first selected link before calling this.
	 */
	static void actionModeCallback() {
		if (mActivity != null && !mActivity.isFinishing())
			actionMode = mActivity
					.startActionMode(new ActionMode.Callback() {
						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							mode.getMenuInflater()
									.inflate(
											Pref.COLR_THEM == 0 ? R.menu.context : R.menu.context_black,
											menu);
							return true;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
							selDown.clear();
							actionMode = null;
							ListUpdate();
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							// Returning false tells the framework the menu was not changed.
							return false;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							switch (item.getItemId()) {
							case R.id.menu_select:
								// The selection is replaced by a new list built by Links for the
								// current page and filter.
								selDown = Links.allSelect(Full, Type);
								break;

							case R.id.menu_invert:
								// Inverting can leave nothing selected, and an empty selection
								// ends selection mode.
								selDown = Links.allInvert(Full, Type, selDown);
								if (selDown.size() == 0)
									actionModeFinish();
								break;

							case R.id.menu_up:
								Links.moveUp(Full, Type, selDown);
								break;

							case R.id.menu_down:
								Links.moveDown(Full, Type, selDown);
								break;

							case R.id.menu_anew:
								DialogScreen.showDialog(DialogScreen.IDD_ANEW);
								break;

							case R.id.menu_remove:
								DialogScreen
										.showDialog(DialogScreen.IDD_REMOVE);
								break;

							case R.id.menu_edit:
								// The first selected link's Back() result decides whether a
								// message is shown; selection mode ends in every case.
								if (selDown.size() != 0
										&& !selDown.get(0).Back())
									Cont.Mess(R.string.new20);
								actionModeFinish();
								break;
							}

							ListUpdate();
							return false;
						}
					});
	}

	/**
	 * Adapter for one page. It keeps a snapshot list copied from Links for the current page and
	 * filter. Each row draws its progress as rectangles into a one-pixel-high bitmap that is
	 * stretched across the row's bar image.
	 */
	static class AdapterList extends BaseAdapter {
		private LayoutInflater inflater;
		private Link down;
		/**
		 * Indexed by Link.extn, with values 0–6 in the same order as the spinner category ids.
		 */
		private int[] exts = { R.drawable.ext_other, R.drawable.ext_archive,
				R.drawable.ext_program, R.drawable.ext_video,
				R.drawable.ext_music, R.drawable.ext_image, R.drawable.ext_text };
		private ArrayList<Link> list = new ArrayList<Link>();
		/**
		 * Scrolm counts ticks skipped while scrolling; Spinnm counts list refreshes since the last
		 * spinner refresh.
		 */
		private int Scrolm = 0;
		private int Spinnm = 0;

		private AdapterList() {
		}

		/**
		 * When idle, every tick refreshes the list. While scrolling, Scrolm counts 0..21, and the
		 * tick after it reaches 21 forces a refresh and sets Scroll true. The spinner refreshes
		 * when Spinnm exceeds 5, that is on every 7th list refresh.
		 */
		public void UpdateScroll() {
			if (Scroll | Scrolm > 20) {
				Scroll = true;
				Scrolm = 0;
				List.notifyDataSetChanged();

				if (Spinnm > 5) {
					Spinnm = 0;
					Spinner.notifyDataSetChanged();
				} else
					Spinnm++;
			} else
				Scrolm++;
		}

		@Override
		public void notifyDataSetChanged() {
			// Each refresh replaces the snapshot. If the filtered list is empty and a category
			// other than the first entry is selected, the filter falls back to all. That fires the
			// navigation callback, which sets Type and re-enters ListUpdate.
			list = Links.listCopy(Main.Full, Main.Type);
			if (list.size() == 0 & actionBar.getSelectedNavigationIndex() != 0)
				actionBar.setSelectedNavigationItem(0);
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (inflater == null)
				inflater = mActivity.getLayoutInflater();

			try {
				down = list.get(position);
				// A recycled view is reused only if it carries a holder; otherwise a new row is
				// inflated.
				AdapterListItem item = convertView != null ? (AdapterListItem) convertView.getTag() : null;

				if (item == null)
					convertView = null;
				
				if (convertView == null) {
					view = inflater.inflate(R.layout.item_down, null);

					item = new AdapterListItem();
					item.name = (TextView) view.findViewById(R.id.textView1);
					item.size = (TextView) view.findViewById(R.id.textView2);
					item.info = (TextView) view.findViewById(R.id.textView3);
					item.time = (TextView) view.findViewById(R.id.textView4);
					item.proc = (ImageView) view.findViewById(R.id.progressBar1);
					item.icon = (ImageView) view.findViewById(R.id.imageView01);
					item.dext = (ImageView) view.findViewById(R.id.imageView02);
					// The bar bitmap is display width plus one pixels wide and one pixel high;
					// FIT_XY stretches it to the bar's size.
					item.bitmap = Bitmap.createBitmap((item.width + 1), 1, Bitmap.Config.ARGB_8888);
					item.canvas = new Canvas(item.bitmap);
					item.proc.setScaleType(ImageView.ScaleType.FIT_XY);

					view.setTag(item);
					// A freshly inflated row has no colors yet, so the link's flag is reset to
					// force the coloring step below.
					down.itemflag = false;
				} else
					view = convertView;

				// Text and paint colors are applied once per link until a new row is inflated for
				// it. A recycled row keeps the paint colors already set on its holder.
				if (!down.itemflag) {
					down.itemflag = true;
					item.size.setTextColor(Pref.COLR_INFO);
					item.info.setTextColor(Pref.COLR_INFO);
					item.time.setTextColor(Pref.COLR_INFO);
					item.paintb.setColor(Pref.COLR_BACK);
					item.paintp.setColor(Pref.COLR_PROG);
					item.paintc.setColor(Pref.COLR_CRET);
				}

				// Links in the selection are drawn in the selection color.
				item.name.setTextColor(selDown.indexOf(down) == -1 ? Pref.COLR_NAME : Pref.COLR_SELE);
				item.name.setText(down.name);
				item.dext.setImageResource(exts[down.extn]);

				// The bar is first cleared with the background color; each status branch then
				// paints its own fill over it.
				item.canvas.drawRect(0, 0, item.width, 1, item.paintb);
				// File-operation states are checked before link states, and the first match
				// decides the row. The non-short-circuit | evaluates both comparisons.
				if (down.fileflag == Cont.FILE_REPLY | down.flag == Cont.LINK_SIZE) {
					item.icon.setImageResource(R.drawable.stat_size);
					item.info.setText(down.waitflag ? R.string.s2511 : R.string.s2496);
					item.size.setText("");
					item.time.setText("");
				} else if (down.fileflag == Cont.FILE_REMOVE | down.fileflag == Cont.FILE_RELOAD) {
					item.icon.setImageResource(R.drawable.stat_remove);
					item.info.setText(R.string.down9);
					item.size.setText("");
					item.time.setText("");
				} else if (down.fileflag == Cont.FILE_REPATH | down.fileflag == Cont.FILE_REMATH
						| down.fileflag == Cont.FILE_RENATH) {
					item.size.setText(Cont.Mkb(down.fileseek));
					item.time.setText(Cont.Mkb(down.length));
					
					if (down.fileflag == Cont.FILE_REPATH) {
						item.icon.setImageResource(R.drawable.stat_create);
						item.info.setText(R.string.new06);
						// The fill width scales with progress. For example, width 1080, fileseek
						// 250 and length 1000 give a 270-pixel fill.
						item.canvas.drawRect(0, 0, item.width * down.fileseek / down.length, 1, item.paintc);
					} else if (down.fileflag == Cont.FILE_REMATH) {
						item.icon.setImageResource(R.drawable.stat_remove);
						item.info.setText(R.string.new07);
					} else if (down.fileflag == Cont.FILE_RENATH) {
						item.icon.setImageResource(R.drawable.stat_remove);
						item.info.setText(R.string.new08);
					}
				} else if (down.fileflag == Cont.FILE_CREATE) {
					item.icon.setImageResource(R.drawable.stat_create);
					item.info.setText(R.string.down8);
					item.size.setText(Cont.Mkb(down.fileseek));
					item.time.setText(Cont.Mkb(down.size));
					item.canvas.drawRect(0, 0, item.width * down.fileseek / down.size, 1, item.paintc);
				} else if (down.fileflag == Cont.FILE_RENAME) {
					item.icon.setImageResource(R.drawable.stat_create);
					item.info.setText(R.string.new05);
					item.size.setText("");
					item.time.setText("");
				} else if (down.flag == Cont.LINK_PAUSE) {
					item.icon.setImageResource(R.drawable.stat_pause);
					item.info.setText(R.string.down10);
					item.size.setText("");
					item.time.setText("");
				} else if (down.flag == Cont.LINK_ERROR) {
					item.icon.setImageResource(R.drawable.stat_error);
					// An error without a message shows a generic error string.
					if (down.mess.length() == 0)
						item.info.setText(R.string.down17);
					else
						item.info.setText(down.mess);
					item.size.setText("");
					item.time.setText("");
				} else if (down.flag == Cont.LINK_FULL) {
					item.icon.setImageResource(R.drawable.stat_full);
					item.info.setText(Cont.MkB(down.kbps) + "/s");
					item.size.setText(Cont.Mkb(down.seek));
					item.time.setText(Cont.Hms(down.elap));
					// A finished download shows a completely filled bar.
					item.canvas.drawRect(0, 0, item.width, 1, item.paintp);
				} else {
					if (down.flag == Cont.LINK_STOP)
						item.icon.setImageResource(R.drawable.stat_stop);
					else if (down.flag == Cont.LINK_START)
						item.icon.setImageResource(R.drawable.stat_start);

					if (down.flag == Cont.LINK_START & down.waitflag) {
						item.info.setText(R.string.s2511);
						item.size.setText("");
						item.time.setText("");
					} else {
						item.info.setText(Cont.MkB(down.kbps) + "/s");
						// A size of 0 means the total is unknown, so only the bytes done and the
						// elapsed time are shown, with no bar.
						if (down.size == 0) {
							item.size.setText(Cont.Mkb(down.peer.Seek()));
							item.time.setText(Cont.Hms(down.elap));
						} else {
							item.size.setText(Cont.Mkb(down.peer.Seek()) + "/" + Cont.Mkb(down.size));
							item.time.setText(Cont.Hms(down.elap) + "/"	+ Cont.Hms(down.left));
							// With no peer segments a single bar is drawn; for example, width 720,
							// seek 300 and size 1200 give 180 pixels. Otherwise the peer object
							// draws into the holder itself.
							if (down.peer.Size() == 0)
								item.canvas.drawRect(0, 0, item.width * down.peer.Seek() / down.size, 1, item.paintp);
							else
								down.peer.View(item);
						}
					}
				}

				item.proc.setImageBitmap(item.bitmap);
			} catch (Throwable t) {
				view = inflater.inflate(R.layout.item_empty, null);
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	/**
	 * Row holder stored as the view tag. Its width is read from the display when it is
	 * constructed, which requires mActivity to be set.
	 */
	public static class AdapterListItem {
		public TextView name;
		public TextView size;
		public TextView info;
		public TextView time;
		public ImageView proc;
		public ImageView icon;
		public ImageView dext;
		public Bitmap bitmap;
		public Canvas canvas;
		public Paint paintb = new Paint();
		public Paint paintp = new Paint();
		public Paint paintc = new Paint();
		public int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Filter entry. Constructing one registers it in Stats at its id and inflates its collapsed
	 * view once. As an inner class it needs a live Main instance.
	 */
	private class AdapterSpinnerItem {
		public int id;
		public int icon;
		public String title;
		public View view;

		public AdapterSpinnerItem(int icon_id, int title, int id) {
			this.id = id;
			Stats[id] = this;

			this.icon = icon_id;
			this.title = Cont.String(title);
			view = getLayoutInflater().inflate(R.layout.item_spinner, null);
			((TextView) view.findViewById(R.id.spinner_text))
					.setText(this.title);
			((ImageView) view.findViewById(R.id.spinner_image))
					.setImageResource(icon_id);
		}
	}

	/**
	 * Filter adapter. extn holds link counts per category for the current page, with the total in
	 * slot 7, and Stat decides which entries are listed.
	 */
	private class AdapterSpinner extends BaseAdapter implements SpinnerAdapter {
		AdapterSpinnerItem item;
		private int[] extn = new int[8];
		private LayoutInflater inflater;

		@Override
		public void notifyDataSetChanged() {
			extn[0] = 0;
			extn[1] = 0;
			extn[2] = 0;
			extn[3] = 0;
			extn[4] = 0;
			extn[5] = 0;
			extn[6] = 0;
			extn[7] = 0;

			// For example, three video links and one archive link give extn[3]=3, extn[1]=1 and
			// extn[7]=4, and Stat becomes [all, archive, video].
			for (Link down : Links.listCopy(Full, Cont.EXTS_ALL)) {
				extn[7]++;
				Spinner.extn[down.extn]++;
			}

			Stat.clear();
			Stat.add(Stats[7]);
			if (extn[0] != 0)
				Stat.add(Stats[0]);
			if (extn[1] != 0)
				Stat.add(Stats[1]);
			if (extn[2] != 0)
				Stat.add(Stats[2]);
			if (extn[3] != 0)
				Stat.add(Stats[3]);
			if (extn[4] != 0)
				Stat.add(Stats[4]);
			if (extn[5] != 0)
				Stat.add(Stats[5]);
			if (extn[6] != 0)
				Stat.add(Stats[6]);

			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The collapsed bar returns the stored view of the entry when no view is passed;
			// otherwise it returns the passed view unchanged.
			return convertView == null ? Stat.get(position).view : convertView;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			if (inflater == null)
				inflater = getLayoutInflater();
			if (view == null)
				view = inflater.inflate(R.layout.item_spinner_drop, null);

			// Drop-down rows show the entry's icon, its title and the count for its category id.
			item = Stat.get(position);
			((TextView) view.findViewById(R.id.spinnerdrop_text))
					.setText(item.title);
			((ImageView) view.findViewById(R.id.spinnerdrop_image))
					.setImageResource(item.icon);
			((TextView) view.findViewById(R.id.spinnerdrop_count))
					.setText(" " + extn[item.id] + " ");

			return view;
		}

		@Override
		public AdapterSpinnerItem getItem(int position) {
			// A position beyond Stat falls back to the all entry at position 0.
			AdapterSpinnerItem item;

			try {
				item = Stat.get(position);
			} catch (Throwable t) {
				item = Stat.get(0);
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			// Returns the category id rather than the position; the navigation callback uses it
			// directly as Type.
			return getItem(position).id;
		}

		@Override
		public int getCount() {
			return Stat.size();
		}
	}
	
	/**
	 * Fragment for one pager page. It builds the list view and its adapter and routes taps and
	 * long presses into the shared selection state.
	 */
	@SuppressLint("ValidFragment")
	public static class MainList extends Fragment {
		public AdapterList list;
		private ListView mainlist;
		private int full;
	
		public static MainList newList(int full) {
	        final MainList pageFragment = new MainList();
	        final Bundle arguments = new Bundle();
	        // The page index is kept in the arguments so a recreated fragment recovers it;
	        // onCreate reads it back with -1 as the default.
	        arguments.putInt(" | ", full);
	        pageFragment.setArguments(arguments);
	        return pageFragment;
	    }
	
		public MainList() {
			super();
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			full = getArguments().getInt(" | ", -1);
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.item_list, null);
			mainlist = (ListView) view.findViewById(R.id.list);
			// A new adapter is created on every view creation. Main adopts it as List through
			// Lists on page change or on a reDraw tick.
			list = new AdapterList();
			mainlist.setAdapter(list);
			mainlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> res, View view,
						int position, long id) {
					try {
						// The tapped item is read from List, the adapter of the current page,
						// which is the page the user is touching.
						clickDown = (Link) List.getItem(position);
	
						// With no selection, a tap acts on the link's state: a finished link is
						// opened, a stopped or failed one is started through the service with its
						// position, and a running, paused or sizing one is stopped.
						if (selDown.size() == 0) {
							if (clickDown.flag == Cont.LINK_FULL)
								clickDown.Open();
							else if (clickDown.flag == Cont.LINK_STOP | clickDown.flag == Cont.LINK_ERROR)
								Cont.This.startService(new Intent(Cont.This, Back.class).putExtra("pos", Links.getPos(clickDown)));				
							else if (clickDown.flag == Cont.LINK_START | clickDown.flag == Cont.LINK_PAUSE | clickDown.flag == Cont.LINK_SIZE) {
								// When resume equals 1, stopping is confirmed through the
								// IDD_RESUME dialog; otherwise the link is stopped at once.
								if (clickDown.resume == 1)
									DialogScreen.showDialog(DialogScreen.IDD_RESUME);
								else
									clickDown.flag = Cont.LINK_STOP;
							}
						} else if (selDown.indexOf(clickDown) == -1)
							selDown.add(clickDown);
						else {
							selDown.remove(clickDown);
							if (selDown.size() == 0)
								actionModeFinish();
						}
					}  catch (Throwable t) {}
	
					ListUpdate();
				}
			});
	
			mainlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> res, View view,
						int position, long id) {
					try {
						// A long press starts selection mode with that link, or ends it if a
						// selection already exists.
						if (selDown.size() == 0) {
							selDown.add((Link) List.getItem(position));
							actionModeCallback();
						} else
							actionModeFinish();
					} catch (Throwable e) {}
	
					ListUpdate();
					return true;
				}
			});
			
			mainlist.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					Scroll = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				}
			});

			// The fragment registers itself only after its view and adapter exist, so Main never
			// adopts a null adapter.
			Lists[full] = this;
			return view;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Colors are reapplied on each resume so that preference changes show on the list
			// background and dividers.
			mainlist.setBackgroundColor(Pref.COLR_MAIN);
			mainlist.setDivider(new ColorDrawable(Pref.COLR_NAME));
			mainlist.setDividerHeight(1);
		}
	}
	
	/**
	 * Redraw timer running in a background thread. Each tick calls publishProgress, and
	 * onProgressUpdate runs on the UI thread to refresh the list.
	 */
	private class reDraw extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Ticks every 100 ms until Flag or Focus is false or the task is cancelled.
			// cancel(true) interrupts the sleep, which also exits the loop.
			while (Flag && !isCancelled() & Focus) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
				publishProgress();
			}
			if (!Flag)
				finish();			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// When List was reset, the first tick adopts the current page's adapter once its
			// fragment has registered, dropping any selection.
			if (List != null)
				List.UpdateScroll();
			else if (Lists[Main.Full] != null) {
				actionModeFinish();
				List = Lists[Main.Full].list;
			}
		}
	}

	/**
	 * Fixed two-page pager; each page is a MainList built with its index, titled from one of two
	 * string resources.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
        @Override
        public Fragment getItem(int position) {
            return MainList.newList(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	return Cont.String(position == 0 ? R.string.s3021 : R.string.s3022);
        }
    }
	
	/**
	 * Hides the soft keyboard on an Enter key-down and consumes that event; every other key is
	 * passed on.
	 */
	public static class OnKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			try {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) Cont.This.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
			} catch (Throwable t) {}
			return false;
		}
	}

	/**
	 * Builds and tracks one dialog at a time in a static field. Button handlers and onPause call
	 * dismissDialog to close it.
	 */
	static class DialogScreen {
		public static final int IDD_LIST = 1;
		public static final int IDD_RESUME = 2;
		public static final int IDD_REMOVE = 3;
		public static final int IDD_ANEW = 4;
		public static final int IDD_RATE = 5;
		public static final int IDD_CLEAR = 6;
		public static final int IDD_ADS = 7;

		private static AlertDialog dialog;

		private DialogScreen() {
		}
		
		public static void dismissDialog() {
			if (dialog != null)
				try {
					dialog.dismiss();
				} catch (Throwable t) {}
			dialog = null;
		}

		/**
		 * Returns false and clears the field when showing fails, so callers touch the dialog's
		 * views only after a true result.
		 */
		public static boolean showDialog(AlertDialog.Builder builder) {
			try {
				dialog = builder.show();
				return true;
			} catch (Throwable t) {
				dialog = null;
				return false;
			}
		}

		/**
		 * Nothing is shown when the activity is gone or finishing.
		 */
		public static void showDialog(int type) {
			if (mActivity != null && !mActivity.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setCancelable(true);

				switch (type) {
				case IDD_RESUME:
					builder.setMessage(R.string.s2512);
					builder.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();
									clickDown.flag = Cont.LINK_STOP;
								}
							});

					builder.setNegativeButton(R.string.canc,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();
								}
							});

					// The message is centered only after a successful show, since the field is
					// null otherwise.
					if (showDialog(builder))
						((TextView) dialog.findViewById(android.R.id.message))
								.setGravity(Gravity.CENTER);
					break;

				case IDD_ANEW:
					builder.setMessage(R.string.new19);
					builder.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();

									Links.remLoad(selDown);
									actionModeFinish();
									ListUpdate();
								}
							});

					builder.setNegativeButton(R.string.canc,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();
									actionModeFinish();
									ListUpdate();
								}
							});

					if (showDialog(builder))
						((TextView) dialog.findViewById(android.R.id.message))
								.setGravity(Gravity.CENTER);
					break;

				case IDD_REMOVE:
					builder.setMessage(R.string.s2902);
					// Three choices: the neutral button calls remFile on the selection, the
					// positive button calls remLink, and cancel only ends selection mode.
					builder.setNeutralButton(R.string.s2903,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();

									Links.remFile(selDown);
									actionModeFinish();
									ListUpdate();
								}
							});

					builder.setPositiveButton(R.string.s2904,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();

									Links.remLink(selDown);
									actionModeFinish();
									ListUpdate();
								}
							});

					builder.setNegativeButton(R.string.canc,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();
									actionModeFinish();
									ListUpdate();
								}
							});

					if (showDialog(builder))
						((TextView) dialog.findViewById(android.R.id.message))
								.setGravity(Gravity.CENTER);
					break;

				case IDD_LIST:
					String[] arr0 = { Cont.String(R.string.act22),
							Cont.String(R.string.act23),
							Cont.String(R.string.act24) };

					String[] arr1 = { Cont.String(R.string.act24),
							Cont.String(R.string.act25),
							Cont.String(R.string.act26) };

					// The item set depends on the page: page 0 offers act22–act24, and page 1
					// offers act24–act26.
					builder.setItems(Full != 0 ? arr1 : arr0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Full and Type are read when the item is clicked, not when
									// the dialog was built.
									if (Full == 0) {
										switch (which) {
										case 0:
											// Starts the service with pos -1 and the current
											// category as stat.
											Cont.This.startService(new Intent(
													Cont.This, Back.class)
													.putExtra("pos", -1).putExtra(
															"stat", Type));
											break;
										case 1:
											Links.listStop(Type);
											break;
										case 2:
											DialogScreen
													.showDialog(DialogScreen.IDD_CLEAR);
											break;
										}
									} else
										switch (which) {
										case 0:
											DialogScreen
													.showDialog(DialogScreen.IDD_CLEAR);
											break;
										case 1:
											Links.remFlag(Full, Type, Cont.LINK_ERROR);
											break;
										case 2:
											Links.remFlag(Full, Type, Cont.LINK_FULL);
											break;
										}

									ListUpdate();
								}
							});

					showDialog(builder);
					break;

				case IDD_RATE:
					View rate_layout = mActivity.getLayoutInflater().inflate(
							R.layout.item_rating, null);

					RatingBar ratebar = (RatingBar) rate_layout
							.findViewById(R.id.rate_bar);
					// Any touch on the rating bar dismisses the dialog, saves 9 and opens the link
					// from a string resource. Returning false lets the bar handle the touch as
					// well.
					ratebar.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							dismissDialog();
							Pref.RATE_SAVE(9);
							Cont.Activity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(Cont.String(R.string.act45))));
							return false;
						}
					});

					builder.setView(rate_layout);
					builder.setTitle(R.string.s2765);
					builder.setNegativeButton(R.string.s2252,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();
									Pref.RATE_SAVE(9);
								}
							});

					showDialog(builder);
					break;
					
				case IDD_ADS:
					View ads_layout = mActivity.getLayoutInflater().inflate(
							R.layout.item_adsclose, null);

					ImageView ads_button = (ImageView) ads_layout
							.findViewById(R.id.adbutton);
					// The button turns ads off in the preferences and opens the link from a string
					// resource; the negative button turns them off without opening anything.
					ads_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissDialog();
							Pref.ADS_SAVE(false);
							Cont.Activity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(Cont.String(R.string.act46))));
						}
					});

					builder.setView(ads_layout);
					builder.setTitle(R.string.s2766);
					builder.setNegativeButton(R.string.s2252,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dismissDialog();
									Pref.ADS_SAVE(false);
								}
							});

					showDialog(builder);
					break;
					
				case IDD_CLEAR:
					// The clear confirmation is shown only when the current page and filter
					// contain links; otherwise nothing appears.
					if (Links.listCopy(Main.Full, Main.Type).size() != 0) {
						builder.setMessage(R.string.s3077);
						builder.setPositiveButton(R.string.okay,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dismissDialog();

										// Calls remFlag with LINK_ALL for the current page and
										// category.
										Links.remFlag(Main.Full, Main.Type, Cont.LINK_ALL);
									}
								});

						builder.setNegativeButton(R.string.canc,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dismissDialog();
									}
								});

						if (showDialog(builder))
							((TextView) dialog
									.findViewById(android.R.id.message))
									.setGravity(Gravity.CENTER);
					}
					break;
				}
			}
		}
	}
}
