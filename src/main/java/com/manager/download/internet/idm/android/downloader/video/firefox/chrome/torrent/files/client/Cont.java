/*
 * Shared static toolkit for the downloader: constants for link states, file actions and file
 * categories, plus helpers that format sizes and times, clean file names, parse URLs, check
 * connectivity, run repeating alarms, play sounds and register files with the media store. Nearly
 * every helper reaches Android services through the static context This. That field must therefore
 * be set, normally by Service(context), before other calls. Messages from any thread reach the
 * user as toasts through alertHandler, and the alarm helpers keep their running state in private
 * static fields, so each start must be paired with its stop.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.Toast;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Cont {

	public static final String SI = "<i>";
	public static final String SL = "<l>";
	public static final String ST = "<t>";
	public static final String SB = " | ";
	
	public static final int NOTE_BIGSIZE = 1;
	public static final int NOTE_BADNAME = 2;
	public static final int NOTE_BADLINK = 4;
	public static final int NOTE_SETBROW = 5;
	public static final int NOTE_URLBROW = 6;

	public static final int LINK_ALL	= -1;
	public static final int LINK_NEW	= -1;
	public static final int LINK_STOP	= 0;
	public static final int LINK_START	= 1;
	public static final int LINK_FULL	= 2;
	public static final int LINK_PAUSE	= 3;
	public static final int LINK_ERROR	= 4;
	public static final int LINK_SIZE	= 5;
	public static final int LINK_END	= -1;
	
	public static final int FILE_NONE	= -1;
	public static final int FILE_REPLY	= 10;
	public static final int FILE_CREATE	= 11;
	public static final int FILE_REMOVE	= 12;
	public static final int FILE_RENAME	= 13;
	public static final int FILE_RELOAD	= 14;
	public static final int FILE_REPATH	= 15;
	public static final int FILE_REMATH	= 16;
	public static final int FILE_RENATH	= 17;
	
	/**
	 * File categories returned by Extn; values 0 to 6 line up with the order of Folders(), so
	 * Folders()[Extn(name)] yields the category folder.
	 */
	public static final int EXTS_OTH	= 0;
	public static final int EXTS_ARCHIVE= 1;
	public static final int EXTS_PROGRAM= 2;
	public static final int EXTS_VIDEO	= 3;
	public static final int EXTS_MUSIC	= 4;
	public static final int EXTS_IMAGE	= 5;
	public static final int EXTS_TEXT	= 6;
	public static final int EXTS_ALL	= 7;

	public static SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	/**
	 * Gives a time suffix such as _14-05-09, with hyphens instead of colons.
	 */
	public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("_HH-mm-ss", Locale.ENGLISH);
	
	public static final String TABLE_LINKS = "links";
	public static final String TABLE_HOSTS = "hosts";
	public static final String TABLE_BOOKS = "books";
	
	public static final String NAME_LINKS = "links.sqlite3";
	public static final String NAME_HOSTS = "hosts.sqlite3";
	public static final String NAME_BOOKS = "books.sqlite3";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_LINE = "line";
	/**
	 * Selection clause whose placeholder takes the row id as its single argument.
	 */
	public static final String KEY_IDD = "_id=?";

	/**
	 * Equals 2^31, which is 2 GiB in bytes.
	 */
	public static final long LEN_MAX = 2147483648L;
	
	/**
	 * Characters stripped by Replace1: path separators, quotes, control characters and other
	 * punctuation. Name runs it after URL decoding, so a decoded slash cannot reach the file name.
	 */
	public static char[] Patt1 = ("/|\\<>\"\r\n\t:;,+=~*`'^!$&?").toCharArray();
	public static char[] Patt2 = ("%@\u2116# (){}[]").toCharArray();
	/**
	 * Scratch buffer reused by Replace for every string shorter than 512 characters, so no new
	 * array is allocated per call.
	 */
	public static char[] Buff0 = new char[512];
	
	public static String[] Folders() {
		return new String[] {
				Pref.NAME_OTH,
				Pref.NAME_ARCHIVE,
				Pref.NAME_PROGRAM,
				Pref.NAME_VIDEO,
				Pref.NAME_MUSIC,
				Pref.NAME_IMAGE,
				Pref.NAME_TEXT };
	}
	
	/**
	 * Parallel to Useragents(): the browser label at index i goes with the agent string at the
	 * same index, six entries each.
	 */
	public static String[] Browers() {
		return new String[] { 
				"Android Stock",
				"Internet Explorer",
				"Google Chrome",
				"Mozilla Firefox",
				"Opera",
				"Safari"
		};
	}

	public static String[] Useragents() {
		return new String[] { 
				"Mozilla/5.0 (Linux; U; Android 4.1; en-us; DV Build/Donut)",
				"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)",
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.1 Chrome/22.0",
				"Mozilla/5.0 (Windows; I; Windows NT 5.1) Gecko/20100101 Firefox/4.0",
				"Opera/9.80 (Windows NT 6.1) Presto/2.12 Version/12.16",
				"Mozilla/5.0 (Macintosh; I; Intel Mac OS X 10_6_7) AppleWebKit/537.1 Safari/533.21"
		};
	}

	/**
	 * Application context used by almost every helper here; it stays null until Service (or other
	 * code) assigns it.
	 */
	public static Context This = null;
	public static String User = null;
	
	public static volatile int NOTE_SV = 1;
	public static volatile int NOTE_ID = NOTE_SV;
	public static PendingIntent Pending = null;
	public static NotificationManager Notification = null;
	
	/**
	 * Uses the name's hashCode as request code so each file name gets its own PendingIntent that
	 * opens AEditor with that name as an extra.
	 */
	public static PendingIntent PendingOpen(final String name) {
		Intent intent = new Intent(This, AEditor.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("down_name", name);
		return PendingIntent.getActivity(This, name.hashCode(), intent, 0);
	}
	
	/**
	 * Creates the notification manager and the Main-launching PendingIntent lazily, rebuilding
	 * both if either is missing.
	 */
	public static void NotificationManager() {
		if (Notification == null | Pending == null) {
			Intent intent = new Intent(This, Main.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			Pending = PendingIntent.getActivity(This, 0, intent, 0);
			Notification = (NotificationManager) This.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	
	/**
	 * Launches after a 100 ms pause on a new thread. NEW_TASK is added because This may be a
	 * non-activity context, and any launch failure is ignored.
	 */
	public static void Activity(final Intent intent) {
		new Thread() {
			public void run() {
				Sleep(100);
				try {
					This.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Throwable e) {}
			}
		}.start();
	}
	
	public static String String(int id) {
		return This.getString(id);
	}
	
	/**
	 * Returns the placeholder "X.X.X" when the package lookup fails.
	 */
	public static String Version() {
		String version = "X.X.X";
		try {
			version = This.getPackageManager().getPackageInfo(This.getPackageName(), 0).versionName;
		} catch (Throwable e) {}
		return version;
	}
	
	/**
	 * Reloads the theme preference each call; COLR_THEM 0 picks the light style and any other
	 * value the dark one. The two methods after this follow the same rule.
	 */
	public static int ThemeMain() {
		Pref.THME_LOAD();
		return (Pref.COLR_THEM == 0 ? R.style.ThemeLight : R.style.ThemeBlack);
	}

	public static int ThemePref() {
		Pref.THME_LOAD();
		return (Pref.COLR_THEM == 0 ? R.style.ThemeLightPref : R.style.ThemeBlackPref);
	}

	public static int ThemeDialog() {
		Pref.THME_LOAD();
		return (Pref.COLR_THEM == 0 ? R.style.DialogLight : R.style.DialogBlack);
	}
	
	public static String External() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	
	public static Long FreeSpace(final String path) {
		StatFs statFs = new StatFs(path);
		// The cast to long comes before the multiply, so large volumes do not overflow int; for
		// example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
		return (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
	}
	
	/**
	 * A zero delay returns at once, and an interrupted sleep is swallowed, so the call can end
	 * early.
	 */
	public static void Sleep(long tsleep) {
		if (tsleep != 0) {
			try { Thread.sleep(tsleep); } catch (Throwable e) {}
		}
	}

	/**
	 * Lets any thread raise a toast: the text travels under key "Text" to alertHandler, which
	 * shows it on the thread whose looper it captured.
	 */
	public static void Mess(final String text) {
		Message mess = new Message();
		Bundle bund = new Bundle();
		bund.putString("Text", text);
		mess.setData(bund);
		alertHandler.sendMessage(mess);
	}
	
	public static void Mess(final int text) {
		Mess(String(text));
	}
	
	public static void Log(String text) {
		android.util.Log.e(String(R.string.app_main), text);
	}

	public static void LogE() {
		android.util.Log.e(String(R.string.app_main), "text");
	}
	
	/**
	 * Appends a CRLF-separated entry (timestamp, text, blank line) to a log file in external
	 * storage named after the app; write errors are dropped.
	 */
	public static void LogF(String text) {
		try {
			FileWriter file = new FileWriter(new File(External() + String(R.string.app_main) + "_log.txt"), true);
			file.append(new Date().toString() + '\r' + '\n' + text + '\r' + '\n' + '\r' + '\n');
			file.close();
		} catch (Throwable e) {}
	}
	
	/**
	 * Resets Back.Stop to 0 and fills in This if empty. It starts the Back service, reloading
	 * preferences and raising Main.Flag, only when the service intent is missing or Back.Flag is
	 * not true. The return value tells whether a start happened.
	 */
	public static boolean Service(final Context context) {
		boolean startup = false;
		Back.Stop = 0;
		if (This == null) This = context;
		if (Back.Service == null | (Back.Flag != true)) {
			startup = true;
			This = context;
			Pref.Loads();
			Main.Flag = true;
			Back.Service = new Intent(context, Back.class);
			context.startService(Back.Service);
		}
		return startup;
	}
	
	/**
	 * Turns a byte count into at most about four significant characters. Each unit works in three
	 * bands: a whole number at 100 or above, one decimal from 10 to 99, and two decimals below 10,
	 * padded with a trailing zero.
	 */
	public static String Mkb(long len) {
		String mess = "";
		long k = len / 1024;
		long m = k / 1024;
		long g = m / 1024;
		if (g > 99) {
			mess = g + "g";
		} else {
			if (g > 9) {
				mess = Math.round(m / 102.4) / 10f + "g";
			} else {
				if (m > 999) {
					mess = String.valueOf(Math.round(m / 10.24) / 100f);
					if (mess.indexOf(".") < mess.length() - 2) mess = mess + "g"; else mess = mess + "0g";
				} else {
					if (m > 99) {
						mess = m + "m";
					} else {
						if (m > 9) {
							mess = Math.round(k / 102.4) / 10f + "m";
						} else {
							if (k > 999) {
								// Example: 5,000,000 bytes gives k=4882 and m=4, so
								// round(4882/10.24)=477 and the result is "4.77m".
								mess = String.valueOf(Math.round(k / 10.24) / 100f);
								if (mess.indexOf(".") < mess.length() - 2) mess = mess + "m"; else mess = mess + "0m";
							} else {
								if (k > 99) {
									mess = k + "k";
								} else {
									if (k > 9) {
										mess = Math.round(len / 102.4) / 10f + "k";
									} else {
										if (len > 999) {
											// Example: 1536 bytes gives round(150)/100 = 1.5; the
											// dot is not before the last two characters, so a zero
											// is padded, giving "1.50k".
											mess = String.valueOf(Math.round(len / 10.24) / 100f);
											if (mess.indexOf(".") < mess.length() - 2) mess = mess + "k"; else mess = mess + "0k";
										} else {
											mess = len + "b";
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return mess;
	}

	public static String MkB(long len) {
		// When COLR_WINI3 is false the count is multiplied by 8 before formatting, so the same
		// formatter shows bits.
		return (Pref.COLR_WINI3 ? Mkb(len) : Mkb(len * 8));
	}

	/**
	 * Formats milliseconds as [hh:]mm:ss, with the hour field only from one hour up. For example,
	 * 3,725,000 gives "01:02:05" and 65,000 gives "01:05".
	 */
	public static StringBuilder Hms(final long elapsed) {
		long s, m, h = 0;
		StringBuilder r = new StringBuilder();
		s = elapsed / 1000;
		m = s / 60;
		s = s % 60;
		h = m / 60;
		m = m % 60;
		if (h > 0) {
			if (h > 9) {
				r.append(h);
			} else {
				if (h > 0) {
					r.append("0");
					r.append(h);
				}
			}
			r.append(":");
		}
		if (m > 9) {
			r.append(m);
		} else {
			if (m > 0) {
				r.append("0");
				r.append(m);
			} else {
				r.append("00");
			}
		}
		r.append(":");
		if (s > 9) {
			r.append(s);
		} else {
			if (s > 0) {
				r.append("0");
				r.append(s);
			} else {
				r.append("00");
			}
		}
		return r;
	}
	
	/**
	 * Matches the text after the last dot against the preference lists in fixed order (archive,
	 * program, video, music, image, text); the first hit wins. A name with no dot, or no match,
	 * yields EXTS_OTH.
	 */
	public static int Extn(final String name) {
		String extn;
		int extd = name.lastIndexOf(".");
		if (extd != -1) {
			extn = name.substring(extd + 1);
			extd = Pref.EXTS_ARCHIVE.indexOf(extn);
			if (extd != -1) return EXTS_ARCHIVE;
			extd = Pref.EXTS_PROGRAM.indexOf(extn);
			if (extd != -1) return EXTS_PROGRAM;
			extd = Pref.EXTS_VIDEO.indexOf(extn);
			if (extd != -1) return EXTS_VIDEO;
			extd = Pref.EXTS_MUSIC.indexOf(extn);
			if (extd != -1) return EXTS_MUSIC;
			extd = Pref.EXTS_IMAGE.indexOf(extn);
			if (extd != -1) return EXTS_IMAGE;
			extd = Pref.EXTS_TEXT.indexOf(extn);
			if (extd != -1) return EXTS_TEXT;
		}
		return EXTS_OTH;
	}

	/**
	 * Takes the last path segment and cuts any query, but only when "?" is not the first
	 * character. It then URL-decodes as UTF-8, keeping the raw text if decoding fails, and strips
	 * Patt1 characters. For one specific host it also drops a leading all-digit prefix ending in
	 * "_".
	 */
	public static String Name(String file) {
		String name = file.substring(file.lastIndexOf("/") + 1);
		if (name.length() != 0) {
			int arg = name.indexOf("?");
			if (arg > 0) name = name.substring(0, arg);
			try { name = URLDecoder.decode(name, "UTF-8"); } catch (Throwable e) {}
			name = Replace1(name);
			if (file.indexOf("dimonvideo.ru") != -1) {
				arg = name.indexOf("_");
				if (arg != -1) {
					try {
						Long.parseLong(name.substring(0, arg));
						name = name.substring(arg + 1, name.length());
					} catch (Throwable e) {}
				}
			}
		}
		return Name127(name);
	}

	/**
	 * Treats a dot within the last nine characters as an extension and removes spaces from that
	 * tail. Names over 127 characters are cut so the extension survives; for example, a
	 * 200-character name ending ".mp4" keeps its first 123 characters plus ".mp4".
	 */
	public static String Name127(String name) {
		int pos = name.lastIndexOf(".");
		if (pos != -1 & (name.length() - pos) < 10) name = name.substring(0, pos) + name.substring(pos).replace(" ", "");
		if (name.length() > 127) {
			pos = name.lastIndexOf(".");
			if (pos != -1 & (name.length() - pos) < 10)
				name = name.substring(0, 127 - (name.length() - pos)) + name.substring(pos); else
					name = name.substring(0, 127);
		}
		return name;
	}

	/**
	 * Strips an http or https scheme, then everything from the first slash, then any port, leaving
	 * the bare host. A URL with another scheme keeps its scheme text.
	 */
	public static String Host(String url) {
		String host = url.substring(0);
		if (url.startsWith("http://")) {
			host = url.substring(7);
		} else {
			if (url.startsWith("https://")) {
				host = url.substring(8);
			}
		}
		int end = host.indexOf("/");
		if (end != -1) host = host.substring(0, end);
		end = host.indexOf(":");
		if (end != -1) host = host.substring(0, end);
		return host;
	}
	
	public static String Http(final String text) {
		String link = text;
		int mpos = text.indexOf("http://");
		if (mpos == -1) mpos = text.indexOf("https://");
		if (mpos != -1) {
			link = text.substring(mpos);
			int npos = link.indexOf(" ");
			if (npos != -1) link = link.substring(0, npos);
		}
		return link;
	}
	
	public static String Replace1(String str) {
		return Replace(str, Patt1);
	}
	
	public static String Replace2(String str) {
		return Replace(str, Patt2);
	}
	
	/**
	 * Copies the string into a buffer and compacts it in place, keeping only characters absent
	 * from Patt. The original string is returned when nothing was removed or it is empty.
	 */
	public static String Replace(String str, char[] Patt) {
		int oldLen = str.length();
		if (oldLen != 0) {
			char Char;
			char[] dest;
			boolean flag;
			int newLen = 0;
			if (oldLen < 512) dest = Buff0; else dest = new char[oldLen];
			str.getChars(0, oldLen, dest, 0);
			for (int i = 0; i < oldLen; i++) {
				Char = dest[i];
				flag = true;
				for (int j = 0; j < Patt.length; j++) {
					if (Char == Patt[j]) {
						flag = false;
						break;
					}
				}
				if (flag) {
					dest[newLen] = Char;
					newLen = newLen + 1;
				}
			}
			if (newLen != oldLen) str = new String(dest, 0, newLen);
		}
		return str;
	}
	
	/**
	 * Returns true when the text contains any of four fixed host fragments.
	 */
	public static boolean VKontackte(final String data) {
		int pos = data.indexOf(".vkontakte.ru/");
		if (data.indexOf(".userapi.com/") != -1) pos = 1;
		if (data.indexOf(".vk.com/") != -1) pos = 1;
		if (data.indexOf(".vk.me/") != -1) pos = 1;
		return (pos != -1);
	}
	
	/**
	 * Built without an explicit looper, so it binds to the thread that first loads this class.
	 * Toast failures are ignored.
	 */
	public static Handler alertHandler = new Handler() {
			@Override
		public void handleMessage(Message msg) {
			String text = msg.getData().getString("Text");
			try {
				Toast.makeText(This, String(R.string.app_main) + ": " + text, Toast.LENGTH_SHORT).show();
			} catch (Throwable e) {}
		}
	};
	
	private static Vibrator mVibr = null;
	private static ConnectivityManager mConn = null;
	private static NetworkInfo nInfo = null;

	public static void Vibrate(final int param) {
		if (mVibr == null) mVibr = (Vibrator) This.getSystemService(Context.VIBRATOR_SERVICE);
		if (param != 0) {
			try { mVibr.vibrate(param); } catch (Throwable e) {}
		}
	}
	
	/**
	 * Reports false when there is no active network, or when Wi-Fi-only mode (Pref.WIFI_FLAG) is
	 * on and the active network is not Wi-Fi. Exceptions leave the result true.
	 */
	public static boolean ConnStat() {
		boolean mConnStat = true;
		if (mConn == null)
			mConn = (ConnectivityManager) This.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			nInfo = mConn.getActiveNetworkInfo();
			if (nInfo == null || (
					Pref.WIFI_FLAG &
					!(nInfo.getType() == ConnectivityManager.TYPE_WIFI))) mConnStat = false;
		} catch (Throwable e) {}
		return mConnStat;
	}

	/**
	 * Returns false only when the active network is Wi-Fi, so it also returns true with no network
	 * at all.
	 */
	public static boolean ConnType() {
		boolean mConnStat = true;
		if (mConn == null)
			mConn = (ConnectivityManager) This.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			nInfo = mConn.getActiveNetworkInfo();
			if (nInfo != null &&
					nInfo.getType() == ConnectivityManager.TYPE_WIFI) mConnStat = false;
		} catch (Throwable e) {}
		return mConnStat;
	}
	
	// Toggles mobile data through the hidden setMobileDataEnabled method of the connectivity service.
	public static void Mobi(final boolean enable) {
		try {
			ConnectivityManager conman = (ConnectivityManager) This.getSystemService(Context.CONNECTIVITY_SERVICE);
			Field iConnectivityManagerField = Class.forName(conman.getClass()
					.getName()).getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(conman);
			Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enable);
		} catch (Throwable e) {}
	}

	public static void WiFi(final boolean enable) {
		try {
			WifiManager wifiManager = (WifiManager) This.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(enable);
		} catch (Throwable e) {}
	}
	
	/**
	 * Gates both widget alarm helpers; while it is false, wStart and wStop do nothing.
	 */
	public static boolean WIDG_FLAG = false;
	
	/**
	 * A null wAlarm marks the widget timer as stopped, so repeated starts never stack alarms. Once
	 * running, it broadcasts ACTION_WIDGET_UPDATE to Widg every 1000 ms, starting 100 ms from now.
	 */
	public static void wStart() {
		if (WIDG_FLAG & (wAlarm == null)) {
			wAlarm = (AlarmManager) This.getSystemService(Context.ALARM_SERVICE);
			wPending = PendingIntent.getBroadcast(This, 0, new Intent(This, Widg.class).setAction(Widg.ACTION_WIDGET_UPDATE), 0);
			wAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, 1000, wPending);
		}
	}

	/**
	 * Optionally sends one last update broadcast before cancelling, then clears the fields so
	 * wStart can arm the timer again.
	 */
	public static void wStop(boolean update) {
		if (WIDG_FLAG & (wAlarm != null)) {
			if (update) This.sendBroadcast(new Intent(This, Widg.class).setAction(Widg.ACTION_WIDGET_UPDATE));
			wAlarm.cancel(wPending);
			wAlarm = null;
			wPending = null;
		}
	}

	private static PendingIntent wPending = null;
	private static PendingIntent aPending = null;
	private static AlarmManager wAlarm = null;
	private static AlarmManager aAlarm = null;
	
	/**
	 * Same pattern as wStart, but with a wake-up alarm sending ACTION_SERVICE_SCHD; it runs
	 * whatever the widget flag is. The differing actions keep its PendingIntent separate from the
	 * widget one, even though both use request code 0.
	 */
	public static void aStart() {
		if (aAlarm == null) {
			aAlarm = (AlarmManager) This.getSystemService(Context.ALARM_SERVICE);
			aPending = PendingIntent.getBroadcast(This, 0, new Intent(This, Widg.class).setAction(Widg.ACTION_SERVICE_SCHD), 0);
			aAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, 1000, aPending);
		}
	}

	public static void aStop() {
		if (aAlarm != null) {
			aAlarm.cancel(aPending);
			aAlarm = null;
			aPending = null;
		}
	}
	
	/**
	 * Plays one file on its own thread; the player releases itself when playback completes. An
	 * empty name skips playback, and any setup error ends the thread silently.
	 */
	public static class mPlay extends Thread {
		
		public String name = "";
		
		public mPlay(final String name) {
			this.name = name;
		}
		
		@Override
		public void run() {
			if (name.length() != 0) {
				MediaPlayer mMediaPlayer;
				try {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(name);
					mMediaPlayer.prepare();
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) { mp.release(); }
					});
					mMediaPlayer.start();
					Thread.sleep(1000);
				} catch (Throwable e) {}
			}
		}
	}
	
	public static void Sound(final String name) {
		try { new mPlay(name).start(); } catch (Throwable e) {}
	}
	
	/**
	 * Copies a raw resource once into the external notifications folder as "<app name>
	 * <label>.wav" and skips it if the file exists. It then asks the media scanner to index it and
	 * inserts a MediaStore row flagged as a ringtone.
	 */
	public static void Tune(final int resid, final int idname) {
    	String name = String(R.string.app_main) + " " + String(idname) + ".wav";
		String path = External() + "media/audio/notifications/";
		File file = new File(path, name);
		if (!file.exists()) {
    		try {
    			new File(path).mkdirs();
    			InputStream fIn = This.getResources().openRawResource(resid);
    			int size = fIn.available();
    			byte[] buffer = new byte[size];
    			fIn.read(buffer);
    			fIn.close();
    			FileOutputStream fOut = new FileOutputStream(file);
    			fOut.write(buffer);
    			fOut.flush();
    			fOut.close();
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, String(R.string.app_main));
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				This.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
				This.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    		} catch (Throwable e) {}
		}
	}
	
	/**
	 * Acts only on video, music and image downloads, and only when the download folder setting
	 * contains no dot. A true flag inserts a MediaStore row with a generic MIME type (music also
	 * flagged IS_MUSIC); false deletes the row matching the file path. Both cases first send a
	 * scanner broadcast.
	 */
	public static void Scan(final Link down, final boolean music) {
		if ((
				down.extn == EXTS_VIDEO |
				down.extn == EXTS_MUSIC |
				down.extn == EXTS_IMAGE) &
			!(Pref.DOWN_DIRS.indexOf(".") != -1)) {
			Uri file = null;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, down.path);
			if (down.extn == EXTS_MUSIC) {
				file = MediaStore.Audio.Media.getContentUri("external");
				if (music) {
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
					values.put(MediaStore.Audio.Media.IS_MUSIC, true);
				}
			} else {
				if (down.extn == EXTS_VIDEO) {
					file = MediaStore.Video.Media.getContentUri("external");
					if (music) {
						values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
					}
				} else {
					if (down.extn == EXTS_IMAGE) {
						file = MediaStore.Images.Media.getContentUri("external");
						if (music) {
							values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
						}
					}
				}
			}
			try {
				This.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + down.path)));
				if (!music) This.getContentResolver().delete(file, MediaStore.MediaColumns.DATA + "=?", new String[] { down.path }); else This.getContentResolver().insert(file, values);
			} catch (Throwable e) {}
		}
	}

	/**
	 * Resolves a content URI to the last segment of its DATA column. If the query fails or the
	 * column is missing, the input path is returned unchanged.
	 */
	public static String Find(String path) {
		String name = path.substring(0);
		Cursor cursor;
		try {
			final Uri uri = Uri.parse(path);
			cursor = This.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				final Uri filePathUri = Uri.parse(cursor.getString(column_index));
				name = filePathUri.getLastPathSegment().toString();
			}
			cursor.close();
		} catch (Throwable e) {}
		return name;
	}

}
