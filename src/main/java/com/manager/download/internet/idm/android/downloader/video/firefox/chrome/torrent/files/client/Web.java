/*
 * Runs an in-app web browser with an address field in the action bar and, while no address is
 * open, a two-page pager of saved link lists instead. Addresses typed, tapped in a list or
 * followed inside a page go through mStart or mLoading into one WebView that mCreate builds on
 * demand; page progress is drawn into a one-pixel-high bitmap, each finished page is recorded in
 * list 1 through mBook, and download requests hand the link, cookies and previous address to
 * AEditor. State lives in static fields shared by the activity, its fragments, the action-mode
 * callback and a reDraw task that refreshes the front list about ten times a second. mVisible
 * swaps between browser and lists depending on whether mUrl is empty, destroying the WebView when
 * the lists come back.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Book;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Bookd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Books;

import java.util.ArrayList;

public class Web extends FragmentActivity {
	
	/**
	 * ModeW comes from the intent or saved state; when it is 1, back and the back menu item step
	 * through history instead of finishing, and a download leaves the activity open. ModeE is only
	 * forwarded to AEditor.
	 */
	private static int ModeW, ModeE;
	@SuppressLint("StaticFieldLeak")
	private static Activity mActivity;
	@SuppressLint("StaticFieldLeak")
	private static ActionMode actionMode;
	@SuppressLint("StaticFieldLeak")
	private static EditText actLink;
	
	/**
	 * One row of pixels Pref.TOPW_WIDTH wide, redrawn per progress step and stretched by prView
	 * with FIT_XY into a progress bar.
	 */
	private static Canvas prCanvas;
	private static Paint paintb, paintp;
	private static Bitmap prBitmap;
	@SuppressLint("StaticFieldLeak")
	private static ImageView prView;
	
	@SuppressLint("StaticFieldLeak")
	private static RelativeLayout webMain;
	@SuppressLint("StaticFieldLeak")
	private static RelativeLayout webView;
	@SuppressLint("StaticFieldLeak")
	private static WebView mWebView;
	private static CookieManager cookieManager;
	private static int Progress;
	
	/**
	 * mUrl is the current address, and empty means the lists are shown; bUrl is the address before
	 * the last mLoading call, and Cookies is the cookie string of the last finished page. All
	 * three are kept across recreation through the saved state.
	 */
	private static String mUrl, bUrl, Cookies;
	/**
	 * Indexed by pager page; each BookList stores itself here when its view is created, so a slot
	 * stays null until that page exists.
	 */
	private static BookList[] Lists = new BookList[2];
	private reDraw redraw;

	@SuppressLint("StaticFieldLeak")
	@Override
	public void onCreate(Bundle inState) {
		Cont.Service(getApplicationContext());
		// The theme is set before super.onCreate so the views inflated afterwards use it.
		setTheme(Cont.ThemeMain());
		super.onCreate(inState);
		try {
			// If the layout cannot be inflated the activity closes at once, and the return keeps
			// the rest of onCreate from touching views that do not exist.
			setContentView(R.layout.activity_web);
		} catch (Throwable e) {
			finish();
			return;
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		webMain = (RelativeLayout) findViewById(R.id.webmain);
		webView = (RelativeLayout) findViewById(R.id.webview);
		
		// The static fields outlive earlier instances, so they are reset here before being
		// restored or read from the intent.
		mActivity = this;
		Lists[0] = null;
		Lists[1] = null;
		Progress = 0;
		Cookies = "";
		bUrl = mUrl = "";
		
		// Saved state wins over the intent; on a fresh start the address comes from the intent
		// data, or failing that from shared text, and passes through Cont.Http.
		if (inState != null) {
			Cookies = inState.getString("Cookies");
			mUrl = inState.getString("mUrl");
			bUrl = inState.getString("bUrl");
			ModeW = inState.getInt("ModeW");
			ModeE = inState.getInt("ModeE");
		} else {
			ModeW = 0;
			try {
				ModeW = getIntent().getIntExtra("ModeW", 0);
			} catch (Throwable e) {}
			ModeE = 0;
			try {
				ModeE = getIntent().getIntExtra("ModeE", 0);
			} catch (Throwable e) {}
			String url = null;
			try {
				url = getIntent().getDataString();
				if (url == null) url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			} catch (Throwable e) {}
			if (url != null) mUrl = Cont.Http(url);
		}
		
		paintb = new Paint();
		paintp = new Paint();
		paintb.setColor(Pref.COLR_BACK);
		paintp.setColor(Pref.COLR_PROG);
		
		// If the bitmap or view cannot be set up, prView stays null, and mProgress then skips all
		// drawing.
		try {
			prBitmap = Bitmap.createBitmap(Pref.TOPW_WIDTH, 1, Bitmap.Config.ARGB_8888);
			prCanvas = new Canvas(prBitmap);
			prView = (ImageView) findViewById(R.id.webprogress);
			prView.setScaleType(ImageView.ScaleType.FIT_XY);
		} catch (Throwable e1) {
			prView = null;
		}

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.item_address);
        actLink = (EditText) actionBar.getCustomView().findViewById(R.id.linkEdit);
        actLink.setSelectAllOnFocus(true);
		actLink.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only a key-down Enter loads the trimmed text, and returning true consumes it so
				// the field does not receive the newline.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						mStart(actLink.getText().toString().trim());
						return true;
					}
				}
				return false;
			}
		});
		actLink.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				mFocus(hasFocus);
			}
		});
		
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pagerView = (ViewPager) findViewById(R.id.webpager);
        pagerView.setAdapter(pagerAdapter);
        pagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageSelected(int pos) {
				if (Lists[pos] != null) {
					Type = pos;
					actionModeFinish();
					List = Lists[Type].list;
				}
			}
        });
        
        // With no address, mUrl stays empty, so mVisible shows the lists and destroys the WebView
        // that mStart just built.
        mStart(mUrl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reloaded through Pref.Loads whenever Cont.Service returns false.
		if (!Cont.Service(getApplicationContext())) Pref.Loads();
		// Clearing List makes the first reDraw tick bind the adapter of the page at Type and end
		// any selection.
		List = null;
		Focus = true;
		actionModeFinish();
		pagerView.setCurrentItem(Type);
		// A fresh task is made on every resume because an AsyncTask instance runs only once; the
		// thread-pool executor keeps its endless loop from blocking tasks on the serial executor.
		redraw = new reDraw();
		redraw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null);
	}
	
	@Override
	protected void onPause() {
		DialogScreen.dismissDialog();
		// Setting Focus to false stops the reDraw loop at its next check, and cancel(true) also
		// interrupts its sleep.
		redraw.cancel(true);
		Focus = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mStop();
		// The WebView is detached from its container before destroy, the same order mVisible uses.
		if (mWebView != null) {
			webView.removeView(mWebView);
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
			mWebView = null;
		}
		Bookd.dataSave();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Cookies", Cookies);
		outState.putString("mUrl", mUrl);
		outState.putString("bUrl", bUrl);
		outState.putInt("ModeW", ModeW);
		outState.putInt("ModeE", ModeE);
    }
	
	@Override
	public void onBackPressed() {
		// Back is handled in order: first drop a selection, then step back in web history, then
		// leave the page (finish unless ModeW is 1, which returns to the lists), and only with the
		// lists shown does the default behaviour run.
		if (selBook.size() != 0) {
			actionModeFinish();
			ListUpdate();
		} else {
			if (mWebView != null && mWebView.canGoBack()) {
				mBack();
			} else if (mUrl.length() != 0) {
				if (ModeW != 1) finish(); else {
					mUrl = "";
					mVisible();
				}
			} else {
				try {
					super.onBackPressed();
				} catch (Throwable e) {}
			}
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pref.COLR_THEM chooses between two resources of each menu; the lists get the home menu
		// and the browser gets the full one.
		if (mUrl.length() == 0) {
			getMenuInflater().inflate(Pref.COLR_THEM == 0 ? R.menu.webhome : R.menu.webhome_black, menu);
		} else {
			getMenuInflater().inflate(Pref.COLR_THEM == 0 ? R.menu.browser : R.menu.browser_black, menu);
			// Stop and reload never show together: at 100 percent stop is removed, otherwise
			// reload; mProgress invalidates the menu on each change so this runs again.
			menu.removeItem(Progress == 100 ? R.id.menu_stop : R.id.menu_anew);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_anew:
			mStart(actLink.getText().toString().trim());
			break;
		case R.id.menu_stop:
			mStop();
			break;
		case R.id.menu_home:
			// From the lists, home opens Main and closes this activity; from the browser it only
			// returns to the lists.
			if (mUrl.length() == 0) {
				Cont.Activity(new Intent(Cont.This, Main.class));
				finish();
			} else {
				mUrl = "";
				mVisible();
			}
			break;
		case R.id.menu_back: if (ModeW != 1) finish(); else mBack(); break;
		case R.id.menu_forward: mForward(); break;
		case R.id.menu_book: mBook(0); Cont.Mess(R.string.new09); break;
		case R.id.menu_exit: finish(); break;
		// Clearing page 0 asks for confirmation first, while any other page is cleared
		// immediately.
		case R.id.menu_clear: if (Type == 0) DialogScreen.showDialog(DialogScreen.IDD_CLEAR); else Books.listClear(Type); break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private static void mCreate() {
		if (mActivity != null) {
			mWebView = new WebView(mActivity);
			mWebView.setWebViewClient(new mWebViewClient());
			// Every download the page starts reaches mDownload with only its URL; user agent, MIME
			// type and length are not passed on.
			mWebView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					mDownload(url);
				}
			});
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					mProgress(progress);
				}
			});
			mWebView.requestFocus(View.FOCUS_DOWN);
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Touch down and up give the WebView focus, and returning false leaves the
					// touch itself to the WebView.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (view != null && !view.hasFocus()) view.requestFocus();
						break;
					}
					return false;
				}
			});
			WebSettings mSettings = mWebView.getSettings();
			mSettings.setPluginsEnabled(true);
			mSettings.setUseWideViewPort(true);
			mSettings.setJavaScriptEnabled(true);
			mSettings.setSupportMultipleWindows(true);
			mSettings.setDefaultTextEncodingName("utf-8");
			mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			try {
				mSettings.setBuiltInZoomControls(true);
			} catch (Throwable e) {}
			// Cont.User is filled once with the WebView's default user agent, or the first entry
			// of Cont.Useragents if reading it throws; a nonzero DOWN_USERAGENT then picks the
			// entry to send.
			if (Cont.User == null) {
				try {
					Cont.User = mSettings.getUserAgentString();
				} catch (Throwable e) {
					Cont.User = Cont.Useragents()[0];
				}
			}
			if (Pref.DOWN_USERAGENT() != 0) mSettings.setUserAgentString(Cont.Useragents()[Pref.DOWN_USERAGENT()]);
			webView.addView(mWebView);
		}
	}

	/**
	 * Passes the link, ModeE, the previous address as "BackUP" and the current cookies to AEditor;
	 * unless ModeW is 1, the browser then closes.
	 */
	private static void mDownload(String link) {
		Intent intent = new Intent(Cont.This, AEditor.class);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		intent.putExtra("ModeE", ModeE);
		intent.putExtra("BackUP", bUrl);
		intent.putExtra("Cookies", Cookies);
		Cont.Activity(intent);
		if (ModeW != 1 && !mActivity.isFinishing()) mActivity.finish();
	}
	
	private static void mProgress(int progress) {
		Progress = progress;
		if (prView != null) {
			// The whole row is painted with the background, then the filled part on top. With
			// TOPW_WIDTH 481 and progress 50 the bar ends at 480*50/100 = 240; multiplying before
			// dividing keeps small values from truncating to zero.
			if (progress != 100) {
				prCanvas.drawRect(0, 0, Pref.TOPW_WIDTH - 1, 1, paintb);
				prCanvas.drawRect(0, 0, ((Pref.TOPW_WIDTH - 1) * progress / 100), 1, paintp);
				prView.setImageBitmap(prBitmap);
				prView.setVisibility(View.VISIBLE);
			} else prView.setVisibility(View.GONE);
			// The menu refresh sits inside the prView check, so without a progress bar the stop
			// and reload items are not swapped from here.
			if (!mActivity.isFinishing()) mActivity.invalidateOptionsMenu();
		}
	}
	
	private static void mFocus(boolean hasFocus) {
		// While editing, the field holds the raw address with all text selected; on losing focus
		// the keyboard is hidden and, when a page is loaded, the text is emptied and the page
		// title shown as a hint instead.
		actLink.setText(mUrl);
		actLink.setHint(Cont.String(R.string.s2442));
		WebHistoryItem active = mWebView == null ? null : mWebView.copyBackForwardList().getCurrentItem();
		if (!hasFocus) {
			InputMethodManager mgr = (InputMethodManager) Cont.This.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(actLink.getWindowToken(), 0);
			if (active != null) {
				actLink.setText("");
				actLink.setHint(mHint(active));
			}
		} else {
			actLink.selectAll();
		}
	}

	private static void mFinish() {
		// Called after each page finishes: with a current history item the page is recorded in
		// list 1 and its title shown; otherwise the field falls back to the address.
		WebHistoryItem active = mWebView == null ? null : mWebView.copyBackForwardList().getCurrentItem();
		if (active != null) {
			mBook(1);
			actLink.setText("");
			actLink.setHint(mHint(active));
		} else {
			actLink.setText(mUrl);
			actLink.setHint(Cont.String(R.string.s2442));
		}
	}

	private static void mBack() {
		// Reads the entry before the current one so mUrl and the hint already match the target
		// page before goBack; when no entry comes back, the browser is closed into the lists.
		WebHistoryItem active = mWebView == null ? null : mWebView.copyBackForwardList().getItemAtIndex(mWebView.copyBackForwardList().getCurrentIndex() - 1);
		if (active != null) {
			mUrl = active.getUrl();
			actLink.setText("");
			actLink.setHint(mHint(active));
			mWebView.goBack();
			mWebView.requestFocus();
		} else {
			mUrl = "";
			mVisible();
		}
	}
	
	private static void mForward() {
		// Same as mBack one step ahead; when no later entry comes back nothing happens.
		WebHistoryItem active = mWebView == null ? null : mWebView.copyBackForwardList().getItemAtIndex(mWebView.copyBackForwardList().getCurrentIndex() + 1);
		if (active != null) {
			mUrl = active.getUrl();
			actLink.setText("");
			actLink.setHint(mHint(active));
			mWebView.goForward();
			mWebView.requestFocus();
		}
	}
	
	private static void mStop() {
		if (mWebView != null) mWebView.stopLoading();
	}
	
	private static void mStart(String url) {
		if (mWebView == null) mCreate();
		mUrl = url;
		WebHistoryItem active = mWebView.copyBackForwardList().getCurrentItem();
		if (active != null & mUrl.length() == 0) mUrl = active.getUrl();
		// Addresses without a known scheme are opened over http
		if (mUrl.length() != 0) {
			if (!mUrl.startsWith("http://") &
				!mUrl.startsWith("https://") &
				!mUrl.startsWith("ftp://")) mUrl = "http://" + mUrl;
		}
		mWebView.loadUrl(mUrl);
		mWebView.requestFocus();
		mVisible();
	}
	
	static void mLoading(String url) {
		// Used for list taps and every in-page navigation; the old address is kept in bUrl for the
		// editor, and the url is loaded as given without scheme fix-up.
		if (mWebView == null) mCreate();
		bUrl = mUrl.substring(0);
		mUrl = url.substring(0);
		mWebView.loadUrl(url);
		mWebView.requestFocus();
		mVisible();
	}
	
	private static void mVisible() {
		// Showing the lists sets ModeW to 1, so later back presses and downloads keep the activity
		// open; the WebView is destroyed so the next mStart starts with empty history.
		if (!mActivity.isFinishing()) mActivity.invalidateOptionsMenu();
		if (mUrl.length() == 0) {
			ModeW = 1;
			pagerView.setVisibility(View.VISIBLE);
			webMain.setVisibility(View.GONE);
			if (mWebView != null) {
				webView.removeView(mWebView);
				mWebView.setVisibility(View.GONE);
				mWebView.destroy();
				mWebView = null;
			}
		} else {
			pagerView.setVisibility(View.GONE);
			webMain.setVisibility(View.VISIBLE);
		}
	}
	
	private static void mBook(int type) {
		// Type 0 comes from the bookmark menu item and type 1 from every finished page; nothing is
		// recorded while the lists are shown.
		if (mUrl.length() == 0) return;
		// Drop the existing entry for this address, or this page's oldest once it holds over 64
		Book book = Books.getBook(type, mUrl);
		if (book == null && Books.listCopy(type).size() > 64) {
			// The entry at index 64 is read from a fresh copy of the list, so it exists only when
			// the list holds 65 or more entries.
			book = Books.listCopy(type).get(64);
		}
		if (book != null) {
			Books.bookRemove(book);
			Bookd.dataRemove(book);
		}
		// Without a WebView or a current history item, the call only removes and creates no new
		// Book; a null title is stored as an empty name.
		if (mWebView != null) {
			WebHistoryItem active = mWebView.copyBackForwardList().getCurrentItem();
			if (active != null) {
				String name = active.getTitle();
				new Book(type, mUrl, name == null ? "" : name);
			}
		}
	}

	/**
	 * Uses the page title, falling back to mUrl when the title is null or empty.
	 */
	private static String mHint(WebHistoryItem active) {
		String name = active.getTitle();
		if (name == null) name = "";
		if (name.length() == 0) name = mUrl;
		return name;
	}

	/**
	 * Adapter of the page in front; null until reDraw or a page change binds it, and every refresh
	 * goes through it.
	 */
	static AdapterList List;

	/**
	 * Synchronized on the class so refreshes from listeners, the action mode and reDraw do not
	 * overlap; the adapter's notifyDataSetChanged reloads its contents from Books.
	 */
	static synchronized void ListUpdate() {
		if (List != null) List.notifyDataSetChanged();
	}
	
	/**
	 * Shared selection across both pages; while it is non-empty, taps toggle entries instead of
	 * opening them.
	 */
	static ArrayList<Book> selBook = new ArrayList<Book>();

	@SuppressLint("ValidFragment")
	public static class BookList extends Fragment {

		/**
		 * The page index travels in the fragment arguments so it survives recreation; onCreate
		 * reads it back, with -1 if it is missing.
		 */
		public static BookList newList(int page) {
			BookList pageFragment = new BookList();
			Bundle arguments = new Bundle();
	        arguments.putInt(" | ", page);
	        pageFragment.setArguments(arguments);
	        return pageFragment;
		}

        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			full = getArguments().getInt(" | ", -1);
		}

		private ListView booklist;
		private AdapterList list;
		private int full;
		
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		View view = inflater.inflate(R.layout.item_list, null);
			booklist = (ListView) view.findViewById(R.id.list);
			list = new AdapterList();
			booklist.setAdapter(list);
			booklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					try {
						Book clickBook = (Book) List.getItem(pos);
						if (selBook.size() == 0) {
							mLoading(clickBook.link);
						} else {
							if (selBook.indexOf(clickBook) == -1) {
								selBook.add(clickBook);
							} else {
								selBook.remove(clickBook);
								if (selBook.size() == 0) actionModeFinish();
							}
						}
					} catch (Throwable e) {}
					ListUpdate();
				}
			});
			booklist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
					try  {
						if (selBook.size() == 0) {
							selBook.add((Book) List.getItem(pos));
							actionModeCallback();
						} else actionModeFinish();
					} catch (Throwable e) {}
					ListUpdate();
					return true;
				}
			});
			// Registering here lets onPageSelected and reDraw find this page's adapter.
			Lists[full] = this;
			return view;
        }

        @Override
		public void onResume() {
    		super.onResume();
			// Colours are applied on every resume so preference changes show after returning.
			booklist.setBackgroundColor(Pref.COLR_MAIN);
			booklist.setDivider(new ColorDrawable(Pref.COLR_NAME));
			booklist.setDividerHeight(1);
        }
	}
	
	private static class AdapterListItem {
		public TextView name, link;
	}
	
	static class AdapterList extends BaseAdapter {

		private ArrayList<Book> list;

		private LayoutInflater inflater;
		private Book book;
		
		private AdapterList() {
			list = new ArrayList<Book>();
		}

		@Override
		public void notifyDataSetChanged() {
			// Every refresh replaces the list with a copy of the Books list for Type, so both
			// pages' adapters show whichever page is in front, not their own index.
			list = Books.listCopy(Type);
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int pos, View convert, ViewGroup parent) {
			View view;
			if (inflater == null) inflater = mActivity.getLayoutInflater();
			try {
				book = list.get(pos);
				AdapterListItem holder = null;
				// A recycled view without a holder tag is discarded and a new one inflated.
				if (convert != null) holder = (AdapterListItem) convert.getTag();
				if (holder == null) convert = null;
				if (convert == null) {
					convert = inflater.inflate(R.layout.item_book, null);
					holder = new AdapterListItem();
					holder.name = (TextView) convert.findViewById(R.id.book_name);
					holder.link = (TextView) convert.findViewById(R.id.book_link);
					holder.link.setTextColor(Pref.COLR_NAME);
					convert.setTag(holder);
				}
				holder.name.setTextColor(selBook.indexOf(book) == -1 ? Pref.COLR_NAME : Pref.COLR_SELE);
				holder.name.setText(book.name);
				holder.link.setText(book.link);
				view = convert;
			} catch (Throwable e) {
				view = inflater.inflate(R.layout.item_empty, null);
			}
			return view;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private static ViewPager pagerView;
	private PagerAdapter pagerAdapter;

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Fixed at two pages, one BookList each for page index 0 and 1, matching the two slots
			// of Lists.
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int pos) {
			return Cont.String(pos == 0 ? R.string.s3071 : R.string.s3072);
		}

		@Override
		public Fragment getItem(int pos) {
			return BookList.newList(pos);
		}

	}

	/**
	 * Clears the selection before finishing; onDestroyActionMode then clears again and refreshes
	 * the list.
	 */
	static void actionModeFinish() {
		selBook.clear();
		if (actionMode != null) actionMode.finish();
	}

	@SuppressLint("NewApi")
	static void actionModeCallback() {
        if (mActivity != null && !mActivity.isFinishing()) {
			// The context menu loses its anew and edit items. Remove deletes the selection and
			// ends the mode; up and down move it within the current list and keep it selected;
			// select-all and invert replace selBook, and an inverted empty selection ends the
			// mode.
			actionMode = mActivity.startActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(Pref.COLR_THEM == 0 ? R.menu.context : R.menu.context_black, menu);
					menu.removeItem(R.id.menu_anew);
					menu.removeItem(R.id.menu_edit);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
					case R.id.menu_remove:
						Books.remBook(selBook);
						actionModeFinish();
						ListUpdate();
						Cont.Mess(R.string.new11);
						break;
					case R.id.menu_up: Books.moveUp(Type, selBook); break;
					case R.id.menu_down: Books.moveDown(Type, selBook); break;
					case R.id.menu_select: selBook = Books.allSelect(Type); break;
					case R.id.menu_invert: 
						selBook = Books.allInvert(Type, selBook);
						if (selBook.size() == 0) actionModeFinish();
						break;
					}
					ListUpdate();
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					selBook.clear();
					ListUpdate();
				}
			});
        }
	}
	
	/**
	 * Type is the page in front and the list all Books calls here act on; Focus is volatile
	 * because the reDraw loop reads it on a worker thread.
	 */
	private static volatile int Type = 0;
	private static volatile boolean Focus;
	
	// Refreshes the book list every 100 ms while the activity is in front
	private class reDraw extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The loop ends once onPause clears Focus or the task is cancelled; an interrupted
			// sleep returns at once.
			while (Focus && !isCancelled()) {
	            try {
	            	Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	return null;
		        }
				publishProgress();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Until List is bound, each tick tries the page at Type; binding also ends any
			// selection left from before.
			if (List != null) ListUpdate();
			else if (Lists[Type] != null) {
				actionModeFinish();
				List = Lists[Type].list;
			}
		}
	}
	
	private static class mWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				mLoading(url);
			} catch (Throwable e) {}
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				mFinish();
			} catch (Throwable e) {}
			// Cookies are read for each finished page, so a later download carries those of the
			// last page.
			if (cookieManager == null) cookieManager = CookieManager.getInstance();
			Cookies = cookieManager.getCookie(url);	
		}
	}
	
	/**
	 * Holds at most one dialog, which onPause dismisses so it does not outlive the window.
	 */
	private static class DialogScreen {
		public static final int IDD_CLEAR	= 1;

		private static AlertDialog dialog;
		
		public static void dismissDialog() {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Throwable e) {}
			}
			dialog = null;
		}

		/**
		 * If showing fails, the reference is cleared and false keeps callers from touching the
		 * dialog.
		 */
		public static boolean showDialog(AlertDialog.Builder builder) {
			try {
				dialog = builder.show();
				return true;
			} catch (Throwable e) {
				dialog = null;
				return false;
			}
		}

		public static void showDialog(int ID) {
			if (mActivity != null && !mActivity.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setCancelable(true);
				switch (ID) {
				case IDD_CLEAR:
					// Confirmation is offered only when the current list has entries; for an empty
					// list nothing is shown.
					if (Books.listCopy(Type).size() != 0) {
						builder.setMessage(R.string.s3077);
						builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog();
								Books.listClear(Type);
							}
						});
						builder.setNegativeButton(R.string.canc, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog();
							}
						});
						// The message is centred only after the dialog has actually been shown.
						if (showDialog(builder)) ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
					}
					break;
				}
			}
		}
	}

}
