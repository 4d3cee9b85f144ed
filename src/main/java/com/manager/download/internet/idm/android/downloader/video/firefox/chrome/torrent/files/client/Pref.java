/*
 * Keeps the app's settings as public static fields and shows the screen that edits them.
 * Loads(SharedPreferences) copies the stored values into those fields and writes back repairs for
 * a few invalid ones. Other code reads the fields directly, or through the DOWN_* getters, which
 * pick one of three per-profile copies of each download setting. onCreate builds the preference
 * tree in code from the helper preference classes. While the activity is resumed, each stored
 * change reaches onSharedPreferenceChanged, which reloads all fields and then refreshes the
 * summary or title of the item that changed; DialogScreen tracks the one hint or option dialog
 * shown on top.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Archive;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Checks;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Colors;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Files;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Lists;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Numbs;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Paths;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Rings;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Seeks;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Texts;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref.Times;

/**
 * The activity listens to two kinds of events. Shared-preference changes arrive only between
 * onResume and onPause, because that is where the listener is registered and removed.
 * Checked-state changes come from the checkboxes and radio buttons inflated by addScreenWino and
 * addScreenWini, and each one is written to storage at once.
 */
public class Pref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * References kept so onSharedPreferenceChanged can rewrite a summary or title after a change.
     * Without them it would have to search the tree by key.
     */
    private Paths prefDDirs;
    private Lists prefDType;
    /**
     * These eight download items (loads, threads, speed, min size, errors, timeout, user agent,
     * algorithm) are replaced by downType whenever the active profile changes. Any earlier
     * reference to them goes stale at that point.
     */
    private Seeks prefDLoads, prefDThreads, prefDSpeed;
    private Lists prefDUser, prefDAlg, prefDNext, prefDAdd;
    private Numbs prefDMinsize, prefDErrors, prefDTimeout;
    private Times prefHStart, prefHStop;
    private Numbs prefVAdd, prefVFul, prefVErr;
    private Numbs prefSStop;
    private Seeks prefTWidth, prefTHeight, prefTSize;
    private Seeks prefTXCoord, prefTYCoord, prefTAlpha;
    private Lists prefTHori, prefTVert;
    private Texts prefNArchive, prefEArchive;
    private Texts prefNProgram, prefEProgram;
    private Texts prefNVideo, prefEVideo;
    private Texts prefNMusic, prefEMusic;
    private Texts prefNImage, prefEImage;
    private Texts prefNText, prefEText;
    private Texts prefNOth;
    /**
     * scrDown is the parent that downType adds to and removes from. scrCheckT is kept so its
     * dependency on TOPW_FLAG can be set after the tree is attached.
     */
    private PreferenceScreen scrDown, scrCheckT;

    /**
     * Values of SERV_FLAG and INTR_FLAG as they were when the screen opened. A change message is
     * shown only when the new value differs from these snapshots, so toggling back to the starting
     * value shows nothing.
     */
    private boolean fserv, fintr;
    /**
     * Theme index captured in onCreate. The COLR_THEM listener restarts the activity only when the
     * chosen value differs from it.
     */
    private int theme;

    /**
     * Upper bounds for the loads and threads seek bars. The lower bound of both is 1.
     */
    public static final int DOWN_MAX_LOAD = 3;
    public static final int DOWN_MAX_THRD = 9;
    /**
     * Fixed buffer values returned by DOWN_BUFFER(): 0x4000 = 16384, 0x10000 = 65536, 0x8000 =
     * 32768. No preference key stores them, so they cannot be changed from the screen.
     */
    public static final int DOWN_BUFFER_3G = 0x4000;
    public static final int DOWN_BUFFER_WF = 0x10000;
    public static final int DOWN_BUFFER_3GWF = 0x8000;

    /**
     * Static copies of stored settings, filled by Loads(SharedPreferences). The key of each field
     * is its own name, except INTR_SIZE and the TOPW size, height, width, coordinate and alpha
     * fields, whose keys carry a leading underscore (for example "_TOPW_ALPHA").
     */
    public static String DOWN_DIRS;
    public static boolean DOWN_FILENEW;
    public static boolean DOWN_PROFLAG;
    public static int DOWN_PROFILE;
    /**
     * Each download setting has three copies. The _3G and _WF copies are used when DOWN_PROFLAG is
     * true, chosen by Cont.ConnType(). The _3GWF copy is used when DOWN_PROFLAG is false.
     */
    public static int DOWN_LOADS_3G, DOWN_LOADS_WF, DOWN_LOADS_3GWF;
    public static int DOWN_SPEED_3G, DOWN_SPEED_WF, DOWN_SPEED_3GWF;
    public static int DOWN_THREADS_3G, DOWN_THREADS_WF, DOWN_THREADS_3GWF;
    public static int DOWN_MINSIZE_3G, DOWN_MINSIZE_WF, DOWN_MINSIZE_3GWF;
    public static int DOWN_ERRORS_3G, DOWN_ERRORS_WF, DOWN_ERRORS_3GWF;
    public static int DOWN_TIMEOUT_3G, DOWN_TIMEOUT_WF, DOWN_TIMEOUT_3GWF;
    public static int DOWN_USERAGENT_3G, DOWN_USERAGENT_WF, DOWN_USERAGENT_3GWF;
    public static int DOWN_ALGORITM_3G, DOWN_ALGORITM_WF, DOWN_ALGORITM_3GWF;
    public static int SERV_STOP, DOWN_NEXT, DOWN_ADD;
    public static int VIBR_ADD, VIBR_FUL, VIBR_ERR;
    public static boolean SERV_FLAG, INTR_FLAG, INTR_SIZE, SERV_AUTO, BRWR_AUTO;
    public static boolean EDIT_FLAG, EDIT_AUTO;
    public static boolean WIFI_FLAG, WIFI_AUTO;
    public static boolean NOTE_FLAG, NOTE_WINO5, NOTE_WINO6;
    public static boolean NOTE_WINO1, NOTE_WINO2, NOTE_WINO3, NOTE_WINO4;
    public static String SOND_ADD, SOND_FUL, SOND_ERR;
    public static boolean SCHD_FLAG, SCHD_MOBI, SCHD_EXIT, SCHD_WIFI, SCHD_REPE;
    public static String SCHD_START, SCHD_STOP;
    public static boolean CATS_FLAG;
    public static String NAME_ARCHIVE, NAME_IMAGE, NAME_MUSIC, NAME_OTH;
    public static String EXTS_ARCHIVE, EXTS_IMAGE, EXTS_MUSIC;
    public static String NAME_PROGRAM, NAME_VIDEO, NAME_TEXT;
    public static String EXTS_PROGRAM, EXTS_VIDEO, EXTS_TEXT;
    /**
     * Current colors, derived only in the no-argument Loads() from either the _LIGHT or the _BLACK
     * set according to COLR_THEM. Loads(SharedPreferences) alone leaves them unchanged.
     */
    public static int COLR_MAIN, COLR_NAME, COLR_INFO, COLR_PROG, COLR_BACK, COLR_CRET, COLR_SELE;
    public static int COLR_MAIN_LIGHT, COLR_NAME_LIGHT, COLR_INFO_LIGHT, COLR_PROG_LIGHT, COLR_BACK_LIGHT, COLR_CRET_LIGHT, COLR_SELE_LIGHT;
    public static int COLR_MAIN_BLACK, COLR_NAME_BLACK, COLR_INFO_BLACK, COLR_PROG_BLACK, COLR_BACK_BLACK, COLR_CRET_BLACK, COLR_SELE_BLACK;
    public static boolean COLR_WINI1, COLR_WINI2, COLR_WINI3, COLR_WINI4;
    public static boolean TOPW_FLAG, TOPW_WINO1, TOPW_WINO2, TOPW_WINO3, TOPW_WINO4, TOPW_WINO5, TOPW_WINO6;
    public static int TOPW_SIZE, TOPW_HEIGHT, TOPW_WIDTH;
    public static int TOPW_XCOORD, TOPW_YCOORD, TOPW_ALPHA;
    public static int TOPW_HORI, TOPW_VERT;
    public static int TOPW_TCOLR, TOPW_BCOLR, TOPW_PCOLR;
    public static int COLR_THEM;
    /**
     * Folders for the import and export items on the data screen. Each defaults to DOWN_DIRS when
     * no value is stored.
     */
    public static String DATA_IMP0, DATA_IMP1, DATA_IMP2;
    public static String DATA_EXP1, DATA_EXP2;
    /**
     * Flags that decide whether each one-time hint dialog may still appear. A hint's positive
     * button sets its flag to false and saves it through NOTE_SAVE.
     */
    public static boolean NOTE_BIGSIZE, NOTE_BADNAME, NOTE_BADLINK;
    public static boolean NOTE_SETBROW, NOTE_URLBROW, NOTE_NOTICON, NOTE_PLANING, NOTE_NEWFILE;

    /**
     * Every DOWN_* getter below follows one rule. If DOWN_PROFLAG is false, the _3GWF value is
     * returned whatever Cont.ConnType() says. If it is true, a true ConnType() gives the _3G value
     * and a false one gives _WF. With the defaults from Loads this yields 1, 2 or 1 here.
     */
    public static int DOWN_LOADS() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_LOADS_3G : DOWN_LOADS_WF);
        return DOWN_LOADS_3GWF;
    }

    /**
     * With the defaults from Loads, this returns 4 for _3G, 6 for _WF and 5 for _3GWF. All three
     * are bounded by the seek bar at 1..DOWN_MAX_THRD.
     */
    public static int DOWN_THREADS() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_THREADS_3G : DOWN_THREADS_WF);
        return DOWN_THREADS_3GWF;
    }

    /**
     * With the defaults from Loads, this returns 640, 960 or 800. The top of the 32..961 seek
     * range, 961, is shown as "MAX" on the screen, and Loads resets any stored value of zero or
     * below to the default.
     */
    public static int DOWN_SPEED() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_SPEED_3G : DOWN_SPEED_WF);
        return DOWN_SPEED_3GWF;
    }

    /**
     * Stored as a string and parsed by loadOption, so this value is never negative; 0 is shown
     * with the new41 summary instead of a number.
     */
    public static int DOWN_MINSIZE() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_MINSIZE_3G : DOWN_MINSIZE_WF);
        return DOWN_MINSIZE_3GWF;
    }

    /**
     * Also parsed by loadOption; the default for all three profiles is 8192.
     */
    public static int DOWN_ERRORS() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_ERRORS_3G : DOWN_ERRORS_WF);
        return DOWN_ERRORS_3GWF;
    }

    /**
     * Also parsed by loadOption; the default for all three profiles is 16.
     */
    public static int DOWN_TIMEOUT() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_TIMEOUT_3G : DOWN_TIMEOUT_WF);
        return DOWN_TIMEOUT_3GWF;
    }

    /**
     * Uses the same profile choice as the other getters but returns the constants above, not
     * stored values.
     */
    public static int DOWN_BUFFER() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_BUFFER_3G : DOWN_BUFFER_WF);
        return DOWN_BUFFER_3GWF;
    }

    /**
     * The returned index picks an entry of Cont.Browers() on the screen; the stored string is
     * parsed with Integer.parseInt in Loads.
     */
    public static int DOWN_USERAGENT() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_USERAGENT_3G : DOWN_USERAGENT_WF);
        return DOWN_USERAGENT_3GWF;
    }

    /**
     * Index 0 or 1, matching the two labels "Stable" and "Forced" used in downType.
     */
    public static int DOWN_ALGORITM() {
        if (DOWN_PROFLAG)
            return (Cont.ConnType() ? DOWN_ALGORITM_3G : DOWN_ALGORITM_WF);
        return DOWN_ALGORITM_3GWF;
    }

    /**
     * Writes the eight NOTE_* flags in one synchronous commit. If the change listener is
     * registered, each changed key then triggers onSharedPreferenceChanged, which reloads these
     * same values through Loads. Cont.This must be set before the call.
     */
    public static void NOTE_SAVE() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Cont.This).edit();
        edit.putBoolean("NOTE_BIGSIZE", NOTE_BIGSIZE);
        edit.putBoolean("NOTE_BADNAME", NOTE_BADNAME);
        edit.putBoolean("NOTE_BADLINK", NOTE_BADLINK);
        edit.putBoolean("NOTE_SETBROW", NOTE_SETBROW);
        edit.putBoolean("NOTE_URLBROW", NOTE_URLBROW);
        edit.putBoolean("NOTE_NOTICON", NOTE_NOTICON);
        edit.putBoolean("NOTE_PLANING", NOTE_PLANING);
        edit.putBoolean("NOTE_NEWFILE", NOTE_NEWFILE);
        edit.commit();
    }

    /**
     * Reads only the theme index, without the full Loads. Integer.parseInt throws
     * NumberFormatException if the stored string is not a number.
     */
    public static void THME_LOAD() {
        COLR_THEM = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Cont.This).getString("COLR_THEM", "1"));
    }

    /**
     * Reads the stored rate value, 0 when absent; it has no static copy and Loads does not touch
     * it.
     */
    public static int RATE_LOAD() {
        return PreferenceManager.getDefaultSharedPreferences(Cont.This).getInt("RATE_APP", 0);
    }

    public static void RATE_SAVE(int rate_app) {
        PreferenceManager.getDefaultSharedPreferences(Cont.This).edit().putInt("RATE_APP", rate_app).commit();
    }

    /**
     * Defaults to true when nothing is stored; like RATE_APP it is kept out of the static fields.
     */
    public static boolean ADS_LOAD() {
        return PreferenceManager.getDefaultSharedPreferences(Cont.This).getBoolean("ADS_APP", true);
    }

    public static void ADS_SAVE(boolean ads_app) {
        PreferenceManager.getDefaultSharedPreferences(Cont.This).edit().putBoolean("ADS_APP", ads_app).commit();
    }

    /**
     * Set by Loads(SharedPreferences) and used by loadOption, so loadOption must only run after
     * Loads has assigned them.
     */
    private static SharedPreferences shared;
    private static SharedPreferences.Editor editor;

    /**
     * Parses a string-stored integer setting and accepts only values of zero or more. Anything
     * unparsable or negative becomes 0, and "0" is written back. Example: "-5" throws inside the
     * try, so r = 0 and "0" is stored; a missing key uses def, so "256" gives 256 with no write.
     * The write-back commit can itself fire a change event.
     */
    private static int loadOption(String name, String def) {
        int r;
        try {
            r = Integer.parseInt(shared.getString(name, def));
            if (r < 0) throw new NumberFormatException();
        } catch (NumberFormatException ed) {
            r = 0;
            editor.putString(name, "0").commit();
        }
        return r;
    }

    /**
     * Full reload used outside this screen. It loads every field first, because the color choice
     * below needs the fresh COLR_THEM and _LIGHT/_BLACK values. It then starts or stops through
     * Cont according to SCHD_FLAG and calls Links.remItem.
     */
    public static void Loads() {
        SharedPreferences myshared = PreferenceManager.getDefaultSharedPreferences(Cont.This);
        Loads(myshared);

        // COLR_THEM 0 selects the light set; any other value selects the black set. Example: the
        // default "1" gives COLR_MAIN = COLR_MAIN_BLACK, 0xff000000 unless changed.
        COLR_MAIN = (COLR_THEM == 0) ? COLR_MAIN_LIGHT : COLR_MAIN_BLACK;
        COLR_NAME = (COLR_THEM == 0) ? COLR_NAME_LIGHT : COLR_NAME_BLACK;
        COLR_INFO = (COLR_THEM == 0) ? COLR_INFO_LIGHT : COLR_INFO_BLACK;
        COLR_PROG = (COLR_THEM == 0) ? COLR_PROG_LIGHT : COLR_PROG_BLACK;
        COLR_BACK = (COLR_THEM == 0) ? COLR_BACK_LIGHT : COLR_BACK_BLACK;
        COLR_CRET = (COLR_THEM == 0) ? COLR_CRET_LIGHT : COLR_CRET_BLACK;
        COLR_SELE = (COLR_THEM == 0) ? COLR_SELE_LIGHT : COLR_SELE_BLACK;

        if (SCHD_FLAG) Cont.aStart();
        else Cont.aStop();
        Links.remItem();
    }

    /**
     * Copies stored values into the static fields and repairs some of them in storage. It runs
     * from onCreate and again on every change event while the screen is resumed. Keys written by
     * list items are stored as strings and parsed here, so a non-numeric stored value throws
     * NumberFormatException. Derived colors are left to the no-argument Loads().
     */
    public static void Loads(SharedPreferences myshared) {
        shared = myshared;
        editor = shared.edit();

        DOWN_DIRS = shared.getString("DOWN_DIRS", "");
        // An empty folder is replaced by Cont.External() plus the app_main string, assigned to the
        // field and saved in one expression. The commit can fire one more change event, but the
        // re-entered Loads then finds a non-empty value and writes nothing.
        if (DOWN_DIRS.length() == 0) editor.putString("DOWN_DIRS", DOWN_DIRS = Cont.External() + Cont.String(R.string.app_main)).commit();
        DOWN_FILENEW = shared.getBoolean("DOWN_FILENEW", true);

        // DOWN_PROFLAG picks between the per-profile copies and the shared _3GWF copy.
        // DOWN_PROFILE, a string index, picks which profile the screen edits.
        DOWN_PROFLAG = shared.getBoolean("DOWN_PROFLAG", false);
        DOWN_PROFILE = Integer.parseInt(shared.getString("DOWN_PROFILE", "1"));
        DOWN_SPEED_3G = shared.getInt("DOWN_SPEED_3G", 640);
        // A speed of zero or below is reset to the default and stored, so the getters never return
        // a non-positive speed. The same rule holds for the _WF and _3GWF copies.
        if (DOWN_SPEED_3G <= 0) editor.putInt("DOWN_SPEED_3G", DOWN_SPEED_3G = 640).commit();
        DOWN_LOADS_3G = shared.getInt("DOWN_LOADS_3G", 1);
        DOWN_THREADS_3G = shared.getInt("DOWN_THREADS_3G", 4);
        DOWN_MINSIZE_3G = loadOption("DOWN_MINSIZE_3G", "256");
        DOWN_ERRORS_3G = loadOption("DOWN_ERRORS_3G", "8192");
        DOWN_TIMEOUT_3G = loadOption("DOWN_TIMEOUT_3G", "16");
        // List values are stored as index strings ("0", "1", ...) and parsed here.
        // onSharedPreferenceChanged uses them directly as array indexes for the summaries.
        DOWN_USERAGENT_3G = Integer.parseInt(shared.getString("DOWN_USERAGENT_3G", "0"));
        DOWN_ALGORITM_3G = Integer.parseInt(shared.getString("DOWN_ALGORITM_3G", "0"));

        // Same three-step reading as the _3G copy, with its own defaults: 960 speed, 2 loads, 6
        // threads, 1024 minimum size.
        DOWN_SPEED_WF = shared.getInt("DOWN_SPEED_WF", 960);
        if (DOWN_SPEED_WF <= 0) editor.putInt("DOWN_SPEED_WF", DOWN_SPEED_WF = 960).commit();
        DOWN_LOADS_WF = shared.getInt("DOWN_LOADS_WF", 2);
        DOWN_THREADS_WF = shared.getInt("DOWN_THREADS_WF", 6);
        DOWN_MINSIZE_WF = loadOption("DOWN_MINSIZE_WF", "1024");
        DOWN_ERRORS_WF = loadOption("DOWN_ERRORS_WF", "8192");
        DOWN_TIMEOUT_WF = loadOption("DOWN_TIMEOUT_WF", "16");
        DOWN_USERAGENT_WF = Integer.parseInt(shared.getString("DOWN_USERAGENT_WF", "0"));
        DOWN_ALGORITM_WF = Integer.parseInt(shared.getString("DOWN_ALGORITM_WF", "0"));

        // Shared copy used when DOWN_PROFLAG is off: 800 speed, 1 load, 5 threads, 512 minimum
        // size by default.
        DOWN_SPEED_3GWF = shared.getInt("DOWN_SPEED_3GWF", 800);
        if (DOWN_SPEED_3GWF <= 0) editor.putInt("DOWN_SPEED_3GWF", DOWN_SPEED_3GWF = 800).commit();
        DOWN_LOADS_3GWF = shared.getInt("DOWN_LOADS_3GWF", 1);
        DOWN_THREADS_3GWF = shared.getInt("DOWN_THREADS_3GWF", 5);
        DOWN_MINSIZE_3GWF = loadOption("DOWN_MINSIZE_3GWF", "512");
        DOWN_ERRORS_3GWF = loadOption("DOWN_ERRORS_3GWF", "8192");
        DOWN_TIMEOUT_3GWF = loadOption("DOWN_TIMEOUT_3GWF", "16");
        DOWN_USERAGENT_3GWF = Integer.parseInt(shared.getString("DOWN_USERAGENT_3GWF", "0"));
        DOWN_ALGORITM_3GWF = Integer.parseInt(shared.getString("DOWN_ALGORITM_3GWF", "0"));

        // Vibration values go through loadOption, so they are never negative; 0 is shown with the
        // new41 summary.
        VIBR_ADD = loadOption("VIBR_ADD", "50");
        VIBR_FUL = loadOption("VIBR_FUL", "150");
        VIBR_ERR = loadOption("VIBR_ERR", "300");

        // SERV_STOP also uses loadOption; 0 gets the new41 summary, and any other value is shown
        // between the new42 and new43 strings.
        SERV_STOP = loadOption("SERV_STOP", "0");
        DOWN_ADD = Integer.parseInt(shared.getString("DOWN_ADD", "1"));
        DOWN_NEXT = Integer.parseInt(shared.getString("DOWN_NEXT", "0"));
        // The key keeps its leading underscore, matching the "_INTR_SIZE" checkbox added in
        // onCreate.
        INTR_SIZE = shared.getBoolean("_INTR_SIZE", true);
        // From API 18, INTR_FLAG is forced to false and SERV_FLAG (below) to true, whatever is
        // stored. Their checkboxes are only added under API 18, so the stored values cannot change
        // there from this screen.
        INTR_FLAG = Build.VERSION.SDK_INT < 18 ? shared.getBoolean("INTR_FLAG", true) : false;
        WIFI_FLAG = shared.getBoolean("WIFI_FLAG", false);
        WIFI_AUTO = shared.getBoolean("WIFI_AUTO", false);
        BRWR_AUTO = shared.getBoolean("BRWR_AUTO", true);
        EDIT_FLAG = shared.getBoolean("EDIT_FLAG", false);
        EDIT_AUTO = shared.getBoolean("EDIT_AUTO", false);
        SERV_AUTO = shared.getBoolean("SERV_AUTO", false);
        SERV_FLAG = Build.VERSION.SDK_INT < 18 ? shared.getBoolean("SERV_FLAG", true) : true;
        NOTE_FLAG = shared.getBoolean("NOTE_FLAG", false);
        NOTE_WINO1 = shared.getBoolean("NOTE_WINO1", true);
        NOTE_WINO2 = shared.getBoolean("NOTE_WINO2", true);
        NOTE_WINO3 = shared.getBoolean("NOTE_WINO3", true);
        NOTE_WINO4 = shared.getBoolean("NOTE_WINO4", true);
        NOTE_WINO5 = shared.getBoolean("NOTE_WINO5", false);
        NOTE_WINO6 = shared.getBoolean("NOTE_WINO6", true);
        SOND_ADD = shared.getString("SOND_ADD", "");
        SOND_FUL = shared.getString("SOND_FUL", "");
        SOND_ERR = shared.getString("SOND_ERR", "");
        SCHD_FLAG = shared.getBoolean("SCHD_FLAG", false);
        // Defaults are "HH:mm" strings; the Times items store and show them as text, and the
        // summary is the raw string.
        SCHD_START = shared.getString("SCHD_START", "00:01");
        SCHD_STOP = shared.getString("SCHD_STOP", "07:59");
        SCHD_MOBI = shared.getBoolean("SCHD_MOBI", false);
        SCHD_WIFI = shared.getBoolean("SCHD_WIFI", false);
        SCHD_REPE = shared.getBoolean("SCHD_REPE", false);
        SCHD_EXIT = shared.getBoolean("SCHD_EXIT", false);

        CATS_FLAG = shared.getBoolean("CATS_FLAG", false);
        // Category names and comma-separated extension lists are kept as plain strings. Each name
        // key and extension key feeds a Texts item whose title is rewritten on change.
        NAME_ARCHIVE = shared.getString("NAME_ARCHIVE", "Archives");
        EXTS_ARCHIVE = shared.getString("EXTS_ARCHIVE", "zip,rar,cab,iso,tar,arc,arj,7z");
        NAME_PROGRAM = shared.getString("NAME_PROGRAM", "Programs");
        EXTS_PROGRAM = shared.getString("EXTS_PROGRAM", "apk,jar,exe,msi,com,sis,sisx");
        NAME_VIDEO = shared.getString("NAME_VIDEO", "Video");
        EXTS_VIDEO = shared.getString("EXTS_VIDEO", "avi,mp4,wmv,mkv,mov,vob,3gp,flv,mpg,mpeg");
        NAME_MUSIC = shared.getString("NAME_MUSIC", "Music");
        EXTS_MUSIC = shared.getString("EXTS_MUSIC", "mp3,ogg,wma,wav,aac,ac3,amr,ape,aif,aiff,aifc,flac,wave");
        NAME_IMAGE = shared.getString("NAME_IMAGE", "Images");
        EXTS_IMAGE = shared.getString("EXTS_IMAGE", "jpg,png,bmp,gif,tif,tga,psd,svg,jpeg");
        NAME_TEXT = shared.getString("NAME_TEXT", "Documents");
        EXTS_TEXT = shared.getString("EXTS_TEXT", "doc,xls,ppt,pdf,txt,fb2,chm,docx,xlsx,djvu");
        NAME_OTH = shared.getString("NAME_OTH", "Others");

        // The index of the theme list: 0 for the light colors, any other value for the black ones,
        // both here and on the color screen.
        COLR_THEM = Integer.parseInt(shared.getString("COLR_THEM", "1"));
        // Colors are ARGB ints; every default has full alpha 0xff. Only the set matching COLR_THEM
        // is shown for editing.
        COLR_MAIN_LIGHT = shared.getInt("COLR_MAIN_LIGHT", 0xffffffff);
        COLR_NAME_LIGHT = shared.getInt("COLR_NAME_LIGHT", 0xff111111);
        COLR_INFO_LIGHT = shared.getInt("COLR_INFO_LIGHT", 0xff000000);
        COLR_PROG_LIGHT = shared.getInt("COLR_PROG_LIGHT", 0xff66aa11);
        COLR_BACK_LIGHT = shared.getInt("COLR_BACK_LIGHT", 0xffcccccc);
        COLR_CRET_LIGHT = shared.getInt("COLR_CRET_LIGHT", 0xff3399ee);
        COLR_SELE_LIGHT = shared.getInt("COLR_SELE_LIGHT", 0xffff4444);
        COLR_MAIN_BLACK = shared.getInt("COLR_MAIN_BLACK", 0xff000000);
        COLR_NAME_BLACK = shared.getInt("COLR_NAME_BLACK", 0xffeeeeee);
        COLR_INFO_BLACK = shared.getInt("COLR_INFO_BLACK", 0xffbbbbbb);
        COLR_PROG_BLACK = shared.getInt("COLR_PROG_BLACK", 0xff66aa11);
        COLR_BACK_BLACK = shared.getInt("COLR_BACK_BLACK", 0xffcccccc);
        COLR_CRET_BLACK = shared.getInt("COLR_CRET_BLACK", 0xff3399ee);
        COLR_SELE_BLACK = shared.getInt("COLR_SELE_BLACK", 0xffff4444);
        COLR_WINI1 = shared.getBoolean("COLR_WINI1", true);
        COLR_WINI2 = shared.getBoolean("COLR_WINI2", false);
        COLR_WINI3 = shared.getBoolean("COLR_WINI3", true);
        COLR_WINI4 = shared.getBoolean("COLR_WINI4", false);

        TOPW_FLAG = shared.getBoolean("TOPW_FLAG", false);
        // Top window sizes come from seek bars stored as ints under underscore keys. Height is
        // limited to 1..128, size to 1..32 and alpha to 10..100 by their seek bars.
        TOPW_SIZE = shared.getInt("_TOPW_SIZE", 9);
        TOPW_HEIGHT = shared.getInt("_TOPW_HEIGHT", 33);
        TOPW_WIDTH = shared.getInt("_TOPW_WIDTH", 280);
        TOPW_XCOORD = shared.getInt("_TOPW_XCOORD", 0);
        TOPW_YCOORD = shared.getInt("_TOPW_YCOORD", 0);
        TOPW_ALPHA = shared.getInt("_TOPW_ALPHA", 70);
        // Indexes into the two-entry horizontal and vertical label arrays, stored as strings by
        // Lists.
        TOPW_HORI = Integer.parseInt(shared.getString("TOPW_HORI", "0"));
        TOPW_VERT = Integer.parseInt(shared.getString("TOPW_VERT", "0"));
        // Default colors for the top window's text, background and progress, as ARGB ints with
        // full alpha.
        TOPW_TCOLR = shared.getInt("TOPW_TCOLR", 0xff000000);
        TOPW_BCOLR = shared.getInt("TOPW_BCOLR", 0xffee0000);
        TOPW_PCOLR = shared.getInt("TOPW_PCOLR", 0xff77d000);
        TOPW_WINO1 = shared.getBoolean("TOPW_WINO1", true);
        TOPW_WINO2 = shared.getBoolean("TOPW_WINO2", false);
        TOPW_WINO3 = shared.getBoolean("TOPW_WINO3", false);
        TOPW_WINO4 = shared.getBoolean("TOPW_WINO4", false);
        TOPW_WINO5 = shared.getBoolean("TOPW_WINO5", false);
        TOPW_WINO6 = shared.getBoolean("TOPW_WINO6", false);

        // These fall back to DOWN_DIRS, so they must be read after DOWN_DIRS has been repaired
        // above.
        DATA_IMP0 = shared.getString("DATA_IMP0", DOWN_DIRS);
        DATA_EXP1 = shared.getString("DATA_EXP1", DOWN_DIRS);
        DATA_IMP1 = shared.getString("DATA_IMP1", DOWN_DIRS);
        DATA_EXP2 = shared.getString("DATA_EXP2", DOWN_DIRS);
        DATA_IMP2 = shared.getString("DATA_IMP2", DOWN_DIRS);

        // Every hint flag defaults to true, so each hint appears until its dialog's positive
        // button turns it off.
        NOTE_BIGSIZE = shared.getBoolean("NOTE_BIGSIZE", true);
        NOTE_BADNAME = shared.getBoolean("NOTE_BADNAME", true);
        NOTE_BADLINK = shared.getBoolean("NOTE_BADLINK", true);
        NOTE_SETBROW = shared.getBoolean("NOTE_SETBROW", true);
        NOTE_URLBROW = shared.getBoolean("NOTE_URLBROW", true);
        NOTE_NOTICON = shared.getBoolean("NOTE_NOTICON", true);
        NOTE_PLANING = shared.getBoolean("NOTE_PLANING", true);
        NOTE_NEWFILE = shared.getBoolean("NOTE_NEWFILE", true);
    }

    /**
     * Kept so onResume and onPause can reach the SharedPreferences that the tree writes to.
     */
    PreferenceScreen root;

    /**
     * Creates a nested screen with the shared item layout, attaches it to the given parent and
     * returns it so items can be added to it.
     */
    private PreferenceScreen addScreen(PreferenceScreen root, int name) {
        PreferenceScreen scr = getPreferenceManager().createPreferenceScreen(this);
        scr.setLayoutResource(R.layout.pref_item);
        scr.setTitle(name);
        root.addPreference(scr);
        return scr;
    }

    /**
     * Builds an item that opens a dialog of six checkboxes. The name argument selects the fields:
     * s2592 maps them to TOPW_WINO1..6, and any other value maps them to NOTE_WINO1..6. It is
     * called with s2593 for the notification screen and s2592 for the top window screen.
     */
    private PreferenceScreen addScreenWino(PreferenceScreen root, final int name) {
        PreferenceScreen scr = getPreferenceManager().createPreferenceScreen(this);
        scr.setLayoutResource(R.layout.pref_item);
        scr.setTitle(name);
        scr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.pref_wino, null);
                CheckBox wino1 = (CheckBox) layout.findViewById(R.id.wino1);
                CheckBox wino2 = (CheckBox) layout.findViewById(R.id.wino2);
                CheckBox wino3 = (CheckBox) layout.findViewById(R.id.wino3);
                CheckBox wino4 = (CheckBox) layout.findViewById(R.id.wino4);
                CheckBox wino5 = (CheckBox) layout.findViewById(R.id.wino5);
                CheckBox wino6 = (CheckBox) layout.findViewById(R.id.wino6);
                // States are set before the listener is attached. Otherwise setChecked would call
                // onCheckedChanged and write every box back to storage as the dialog opens.
                wino1.setChecked(name == R.string.s2592 ? TOPW_WINO1 : NOTE_WINO1);
                wino2.setChecked(name == R.string.s2592 ? TOPW_WINO2 : NOTE_WINO2);
                wino3.setChecked(name == R.string.s2592 ? TOPW_WINO3 : NOTE_WINO3);
                wino4.setChecked(name == R.string.s2592 ? TOPW_WINO4 : NOTE_WINO4);
                wino5.setChecked(name == R.string.s2592 ? TOPW_WINO5 : NOTE_WINO5);
                wino6.setChecked(name == R.string.s2592 ? TOPW_WINO6 : NOTE_WINO6);
                // The tag carries the name so onCheckedChanged can tell which of the two groups a
                // box belongs to; the view id alone is the same in both.
                wino1.setTag(name);
                wino2.setTag(name);
                wino3.setTag(name);
                wino4.setTag(name);
                wino5.setTag(name);
                wino6.setTag(name);
                wino1.setOnCheckedChangeListener(Pref.this);
                wino2.setOnCheckedChangeListener(Pref.this);
                wino3.setOnCheckedChangeListener(Pref.this);
                wino4.setOnCheckedChangeListener(Pref.this);
                wino5.setOnCheckedChangeListener(Pref.this);
                wino6.setOnCheckedChangeListener(Pref.this);
                // Changes are already saved as each box is toggled, so the dialog's button only
                // closes it.
                DialogScreen.showView(Pref.this, DialogScreen.IDD_WINO, layout);
                return true;
            }
        });
        root.addPreference(scr);
        return scr;
    }

    /**
     * Same pattern as addScreenWino, but with four radio buttons bound to COLR_WINI1..4. Its only
     * call passes s3172, which onCheckedChanged maps to the COLR_WINI keys.
     */
    private PreferenceScreen addScreenWini(PreferenceScreen root, final int name) {
        PreferenceScreen scr = getPreferenceManager().createPreferenceScreen(this);
        scr.setLayoutResource(R.layout.pref_item);
        scr.setTitle(name);
        scr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.pref_wini, null);
                RadioButton wini1 = (RadioButton) layout.findViewById(R.id.speed_current);
                RadioButton wini2 = (RadioButton) layout.findViewById(R.id.speed_average);
                RadioButton wini3 = (RadioButton) layout.findViewById(R.id.dimen_byte);
                RadioButton wini4 = (RadioButton) layout.findViewById(R.id.dimen_bit);
                // Initial states come from the static copies before the listeners are set, for the
                // same reason as in addScreenWino.
                wini1.setChecked(COLR_WINI1);
                wini2.setChecked(COLR_WINI2);
                wini3.setChecked(COLR_WINI3);
                wini4.setChecked(COLR_WINI4);
                wini1.setTag(name);
                wini2.setTag(name);
                wini3.setTag(name);
                wini4.setTag(name);
                wini1.setOnCheckedChangeListener(Pref.this);
                wini2.setOnCheckedChangeListener(Pref.this);
                wini3.setOnCheckedChangeListener(Pref.this);
                wini4.setOnCheckedChangeListener(Pref.this);
                DialogScreen.showView(Pref.this, DialogScreen.IDD_WINI, layout);
                return true;
            }
        });
        root.addPreference(scr);
        return scr;
    }

    /**
     * Creates a sound picker whose summary follows the chosen value. An empty string gets the
     * new41 text; anything else is passed to Cont.Find. Returning true lets the preference store
     * the new value.
     */
    private Rings newRing() {
        Rings ring = new Rings(this);
        ring.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(((String) newValue).length() == 0 ? getString(R.string.new41) : Cont.Find((String) newValue));
                return true;
            }
        });
        return ring;
    }

    /**
     * Adds the eight download items for the profile being edited. With DOWN_PROFLAG on,
     * DOWN_PROFILE 0 gives the _3G keys and any other value gives the _WF keys; with it off, the
     * _3GWF keys are used and prefDType gets a fixed summary. prefDType must exist first. Callers
     * must remove the previous eight items before a second call, or duplicates appear.
     */
    private void downType() {
        // Stored values for the lists: index strings in the same order as the label arrays they
        // are paired with.
        CharSequence[] entries2 = {"0", "1"};
        CharSequence[] entries6 = {"0", "1", "2", "3", "4", "5"};
        CharSequence[] entrDUser = Cont.Browers();
        CharSequence[] entrDAlg = {"Stable", "Forced"};

        if (DOWN_PROFLAG) {
            if (DOWN_PROFILE == 0) {
                // Example: DOWN_LOADS_3G = 1 gives the summary "1 " followed by the new24 string,
                // on a 1..3 seek bar under key "DOWN_LOADS_3G".
                prefDLoads = new Seeks(this, 1, DOWN_MAX_LOAD).setData(scrDown, R.string.set04, DOWN_LOADS_3G +
                        " " + getString(R.string.new24), "DOWN_LOADS_3G", DOWN_LOADS_3G);
                prefDThreads = new Seeks(this, 1, DOWN_MAX_THRD).setData(scrDown, R.string.set69, DOWN_THREADS_3G +
                        " " + getString(R.string.new25), "DOWN_THREADS_3G", DOWN_THREADS_3G);
                // The speed seek bar runs from 32 to 961, and its top value is shown as "MAX"
                // instead of a number.
                prefDSpeed = new Seeks(this, 32, 961).setData(scrDown, R.string.set03, DOWN_SPEED_3G == 961 ? "MAX" :
                        (DOWN_SPEED_3G + " " + getString(R.string.seta3)), "DOWN_SPEED_3G", DOWN_SPEED_3G);
                // A value of 0 shows the new41 text; any other value shows the number with its
                // unit string.
                prefDMinsize = new Numbs(this).setData(scrDown, R.string.set72, DOWN_MINSIZE_3G == 0 ?
                        getString(R.string.new41) : (DOWN_MINSIZE_3G + " " + getString(R.string.seta2)), "DOWN_MINSIZE_3G", DOWN_MINSIZE_3G);
                prefDErrors = new Numbs(this).setData(scrDown, R.string.setb1, DOWN_ERRORS_3G == 0 ?
                        getString(R.string.new41) : (DOWN_ERRORS_3G + " " + getString(R.string.setb2)), "DOWN_ERRORS_3G", DOWN_ERRORS_3G);
                prefDTimeout = new Numbs(this).setData(scrDown, R.string.setb3, DOWN_TIMEOUT_3G == 0 ?
                        getString(R.string.new41) : (DOWN_TIMEOUT_3G + " " + getString(R.string.setb4)), "DOWN_TIMEOUT_3G", DOWN_TIMEOUT_3G);
                prefDUser = new Lists(this).setData(scrDown, R.string.s3100, "DOWN_USERAGENT_3G", DOWN_USERAGENT_3G, entrDUser, entries6);
                prefDAlg = new Lists(this).setData(scrDown, R.string.s3101, "DOWN_ALGORITM_3G", DOWN_ALGORITM_3G, entrDAlg, entries2);
            } else {
                prefDLoads = new Seeks(this, 1, DOWN_MAX_LOAD).setData(scrDown, R.string.set04, DOWN_LOADS_WF +
                        " " + getString(R.string.new24), "DOWN_LOADS_WF", DOWN_LOADS_WF);
                prefDThreads = new Seeks(this, 1, DOWN_MAX_THRD).setData(scrDown, R.string.set69, DOWN_THREADS_WF +
                        " " + getString(R.string.new25), "DOWN_THREADS_WF", DOWN_THREADS_WF);
                prefDSpeed = new Seeks(this, 32, 961).setData(scrDown, R.string.set03, DOWN_SPEED_WF == 961 ? "MAX" :
                        (DOWN_SPEED_WF + " " + getString(R.string.seta3)), "DOWN_SPEED_WF", DOWN_SPEED_WF);
                prefDMinsize = new Numbs(this).setData(scrDown, R.string.set72, DOWN_MINSIZE_WF == 0 ?
                        getString(R.string.new41) : (DOWN_MINSIZE_WF + " " + getString(R.string.seta2)), "DOWN_MINSIZE_WF", DOWN_MINSIZE_WF);
                prefDErrors = new Numbs(this).setData(scrDown, R.string.setb1, DOWN_ERRORS_WF == 0 ?
                        getString(R.string.new41) : (DOWN_ERRORS_WF + " " + getString(R.string.setb2)), "DOWN_ERRORS_WF", DOWN_ERRORS_WF);
                prefDTimeout = new Numbs(this).setData(scrDown, R.string.setb3, DOWN_TIMEOUT_WF == 0 ?
                        getString(R.string.new41) : (DOWN_TIMEOUT_WF + " " + getString(R.string.setb4)), "DOWN_TIMEOUT_WF", DOWN_TIMEOUT_WF);
                prefDUser = new Lists(this).setData(scrDown, R.string.s3100, "DOWN_USERAGENT_WF", DOWN_USERAGENT_WF, entrDUser, entries6);
                prefDAlg = new Lists(this).setData(scrDown, R.string.s3101, "DOWN_ALGORITM_WF", DOWN_ALGORITM_WF, entrDAlg, entries2);
            }
        } else {
            // With profiles off, the type list shows a fixed summary instead of the chosen
            // profile's label.
            prefDType.setSummary(R.string.s2711);
            prefDLoads = new Seeks(this, 1, DOWN_MAX_LOAD).setData(scrDown, R.string.set04, DOWN_LOADS_3GWF +
                    " " + getString(R.string.new24), "DOWN_LOADS_3GWF", DOWN_LOADS_3GWF);
            prefDThreads = new Seeks(this, 1, DOWN_MAX_THRD).setData(scrDown, R.string.set69, DOWN_THREADS_3GWF +
                    " " + getString(R.string.new25), "DOWN_THREADS_3GWF", DOWN_THREADS_3GWF);
            prefDSpeed = new Seeks(this, 32, 961).setData(scrDown, R.string.set03, DOWN_SPEED_3GWF == 961 ? "MAX" :
                    (DOWN_SPEED_3GWF + " " + getString(R.string.seta3)), "DOWN_SPEED_3GWF", DOWN_SPEED_3GWF);
            prefDMinsize = new Numbs(this).setData(scrDown, R.string.set72, DOWN_MINSIZE_3GWF == 0 ?
                    getString(R.string.new41) : (DOWN_MINSIZE_3GWF + " " + getString(R.string.seta2)), "DOWN_MINSIZE_3GWF", DOWN_MINSIZE_3GWF);
            prefDErrors = new Numbs(this).setData(scrDown, R.string.setb1, DOWN_ERRORS_3GWF == 0 ?
                    getString(R.string.new41) : (DOWN_ERRORS_3GWF + " " + getString(R.string.setb2)), "DOWN_ERRORS_3GWF", DOWN_ERRORS_3GWF);
            prefDTimeout = new Numbs(this).setData(scrDown, R.string.setb3, DOWN_TIMEOUT_3GWF == 0 ?
                    getString(R.string.new41) : (DOWN_TIMEOUT_3GWF + " " + getString(R.string.setb4)), "DOWN_TIMEOUT_3GWF", DOWN_TIMEOUT_3GWF);
            prefDUser = new Lists(this).setData(scrDown, R.string.s3100, "DOWN_USERAGENT_3GWF", DOWN_USERAGENT_3GWF, entrDUser, entries6);
            prefDAlg = new Lists(this).setData(scrDown, R.string.s3101, "DOWN_ALGORITM_3GWF", DOWN_ALGORITM_3GWF, entrDAlg, entries2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cont.This must be set before Loads, because the preferences passed in come from it.
        Back.Stop = 0;
        if (Cont.This == null) Cont.This = getApplicationContext();
        Loads(PreferenceManager.getDefaultSharedPreferences(Cont.This));
        // Snapshots are taken from the freshly loaded values, before any change on this screen can
        // alter them.
        theme = COLR_THEM;
        fserv = SERV_FLAG;
        fintr = INTR_FLAG;
        // The theme is set before super.onCreate so it applies to the window the activity creates.
        setTheme(Cont.ThemePref());

        super.onCreate(savedInstanceState);

        CharSequence[] entries2 = {"0", "1"};
        CharSequence[] entries5 = {"0", "1", "2", "3", "4"};
        CharSequence[] entrDType = {getString(R.string.s2652), getString(R.string.s2653)};
        CharSequence[] entrCThem = {getString(R.string.s2312), getString(R.string.s2313)};
        CharSequence[] entrTHori = {getString(R.string.set61), getString(R.string.set62)};
        CharSequence[] entrTVert = {getString(R.string.set63), getString(R.string.set64)};
        CharSequence[] entrDNext = {getString(R.string.set18), getString(R.string.set19),
                getString(R.string.set20), getString(R.string.set99), getString(R.string.set21),};
        CharSequence[] entrDAdd = {getString(R.string.setb8), getString(R.string.setb9)};

        // The longer screen side bounds the top window width and coordinates. Example: a 720x1280
        // display gives dmSize = 1280, so X and Y range over 0..1279.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int dmSize = display.getWidth();
        int dmHeig = display.getHeight();
        dmSize = (dmSize > dmHeig) ? dmSize : dmHeig;

        root = getPreferenceManager().createPreferenceScreen(this);

        scrDown = addScreen(root, R.string.set01);
        prefDDirs = new Paths(this).setData(scrDown, R.string.set02, "DOWN_DIRS", DOWN_DIRS);
        new Checks(this).setData(scrDown, R.string.setb5, R.string.setb6, "DOWN_FILENEW", DOWN_FILENEW);
        // DOWN_PROFILE is made dependent on this checkbox near the end of onCreate, once the tree
        // is attached.
        new Checks(this).setData(scrDown, R.string.s2761, R.string.s2762, "DOWN_PROFLAG", DOWN_PROFLAG);
        prefDType = new Lists(this).setData(scrDown, R.string.s2763, "DOWN_PROFILE", DOWN_PROFILE, entrDType, entries2);
        // Must follow the creation of prefDType, because the profiles-off branch sets its summary.
        downType();

        PreferenceScreen scrNote = addScreen(root, R.string.set78);
        // Added only below API 18, matching the forced value in Loads. For the same reason this
        // key is never passed to findPreference below.
        if (Build.VERSION.SDK_INT < 18) new Checks(this).setData(scrNote, R.string.set65, R.string.set92, "SERV_FLAG", SERV_FLAG);
        new Checks(this).setData(scrNote, R.string.set66, R.string.set92, "NOTE_FLAG", NOTE_FLAG);
        addScreenWino(scrNote, R.string.s2593);
        prefVAdd = new Numbs(this).setData(scrNote, R.string.new50, VIBR_ADD ==
                0 ? getString(R.string.new41) : (VIBR_ADD + " " + getString(R.string.seta8)), "VIBR_ADD", VIBR_ADD);
        prefVFul = new Numbs(this).setData(scrNote, R.string.new51, VIBR_FUL ==
                0 ? getString(R.string.new41) : (VIBR_FUL + " " + getString(R.string.seta8)), "VIBR_FUL", VIBR_FUL);
        prefVErr = new Numbs(this).setData(scrNote, R.string.new52, VIBR_ERR ==
                0 ? getString(R.string.new41) : (VIBR_ERR + " " + getString(R.string.seta8)), "VIBR_ERR", VIBR_ERR);

        // The three Cont.Tune calls run on a separate thread so onCreate does not wait for them.
        new Thread() {
            public void run() {
                Cont.Tune(R.raw.add, R.string.set24);
                Cont.Tune(R.raw.done, R.string.set29);
                Cont.Tune(R.raw.error, R.string.set30);
            }
        }.start();

        // Any failure while building the three sound items skips the rest of them, but the rest of
        // the screen is still built.
        try {
            newRing().setData(scrNote, R.string.set24, SOND_ADD.length() == 0 ? getString(R.string.new41) : Cont.Find(SOND_ADD),
                    "SOND_ADD", SOND_ADD);
            newRing().setData(scrNote, R.string.set29, SOND_FUL.length() == 0 ? getString(R.string.new41) : Cont.Find(SOND_FUL),
                    "SOND_FUL", SOND_FUL);
            newRing().setData(scrNote, R.string.set30, SOND_ERR.length() == 0 ? getString(R.string.new41) : Cont.Find(SOND_ERR),
                    "SOND_ERR", SOND_ERR);
        } catch (Throwable ignored) {
        }

        // Every item after SCHD_FLAG on this screen is made dependent on it at the end of
        // onCreate.
        PreferenceScreen scrSchd = addScreen(root, R.string.set86);
        new Checks(this).setData(scrSchd, R.string.s2571, R.string.s2572, "SCHD_FLAG", SCHD_FLAG);
        prefHStart = new Times(this).setData(scrSchd, R.string.set13, "SCHD_START", SCHD_START);
        prefHStop = new Times(this).setData(scrSchd, R.string.set14, "SCHD_STOP", SCHD_STOP);
        new Checks(this).setData(scrSchd, R.string.s2573, 0, "SCHD_MOBI", SCHD_MOBI);
        new Checks(this).setData(scrSchd, R.string.s2574, 0, "SCHD_WIFI", SCHD_WIFI);
        new Checks(this).setData(scrSchd, R.string.s2575, R.string.s2577, "SCHD_REPE", SCHD_REPE);
        new Checks(this).setData(scrSchd, R.string.s2576, R.string.s2577, "SCHD_EXIT", SCHD_EXIT);

        PreferenceScreen scrAuto = addScreen(root, R.string.set73);
        new Checks(this).setData(scrAuto, R.string.set84, R.string.new35, "SERV_AUTO", SERV_AUTO);
        // Example: SERV_STOP = 5 gives the new42 string, " 5 ", then the new43 string; 0 gives
        // new41.
        prefSStop = new Numbs(this).setData(scrAuto, R.string.new40, SERV_STOP ==
                0 ? getString(R.string.new41) : (getString(R.string.new42) + " " + SERV_STOP + " " + getString(R.string.new43)),
                "SERV_STOP", SERV_STOP);
        // entries5 holds five index strings to match the five entrDNext labels; DOWN_ADD pairs two
        // labels with entries2.
        prefDNext = new Lists(this).setData(scrAuto, R.string.set17, "DOWN_NEXT", DOWN_NEXT, entrDNext, entries5);
        prefDAdd = new Lists(this).setData(scrAuto, R.string.setb7, "DOWN_ADD", DOWN_ADD, entrDAdd, entries2);
        if (Build.VERSION.SDK_INT < 18) new Checks(this).setData(scrAuto, R.string.s2491, R.string.s2492, "INTR_FLAG", INTR_FLAG);
        new Checks(this).setData(scrAuto, R.string.s2493, R.string.s2494, "_INTR_SIZE", INTR_SIZE);
        new Checks(this).setData(scrAuto, R.string.s2431, R.string.s2432, "BRWR_AUTO", BRWR_AUTO);
        new Checks(this).setData(scrAuto, R.string.s2241, R.string.s2242, "EDIT_FLAG", EDIT_FLAG);
        new Checks(this).setData(scrAuto, R.string.s2243, R.string.s2244, "EDIT_AUTO", EDIT_AUTO);
        new Checks(this).setData(scrAuto, R.string.set81, 0, "WIFI_FLAG", WIFI_FLAG);
        new Checks(this).setData(scrAuto, R.string.set82, R.string.new36, "WIFI_AUTO", WIFI_AUTO);

        // For each category, a name item and an extension item (the "others" category has a name
        // only). Later edits rewrite their titles, not their summaries.
        PreferenceScreen scrCats = addScreen(root, R.string.set15);
        new Checks(this).setData(scrCats, R.string.set16, 0, "CATS_FLAG", CATS_FLAG);
        prefNArchive = new Texts(this).setData(scrCats, R.string.new22, "NAME_ARCHIVE", NAME_ARCHIVE);
        prefEArchive = new Texts(this).setData(scrCats, R.string.new23, "EXTS_ARCHIVE", EXTS_ARCHIVE);
        prefNProgram = new Texts(this).setData(scrCats, R.string.new22, "NAME_PROGRAM", NAME_PROGRAM);
        prefEProgram = new Texts(this).setData(scrCats, R.string.new23, "EXTS_PROGRAM", EXTS_PROGRAM);
        prefNVideo = new Texts(this).setData(scrCats, R.string.new22, "NAME_VIDEO", NAME_VIDEO);
        prefEVideo = new Texts(this).setData(scrCats, R.string.new23, "EXTS_VIDEO", EXTS_VIDEO);
        prefNMusic = new Texts(this).setData(scrCats, R.string.new22, "NAME_MUSIC", NAME_MUSIC);
        prefEMusic = new Texts(this).setData(scrCats, R.string.new23, "EXTS_MUSIC", EXTS_MUSIC);
        prefNImage = new Texts(this).setData(scrCats, R.string.new22, "NAME_IMAGE", NAME_IMAGE);
        prefEImage = new Texts(this).setData(scrCats, R.string.new23, "EXTS_IMAGE", EXTS_IMAGE);
        prefNText = new Texts(this).setData(scrCats, R.string.new22, "NAME_TEXT", NAME_TEXT);
        prefEText = new Texts(this).setData(scrCats, R.string.new23, "EXTS_TEXT", EXTS_TEXT);
        prefNOth = new Texts(this).setData(scrCats, R.string.new22, "NAME_OTH", NAME_OTH);

        // Every top window item here is tied to TOPW_FLAG at the end of onCreate, scrCheckT
        // included.
        PreferenceScreen scrTopw = addScreen(root, R.string.set48);
        new Checks(this).setData(scrTopw, R.string.set49, 0, "TOPW_FLAG", TOPW_FLAG);
        scrCheckT = addScreenWino(scrTopw, R.string.s2592);
        // Ranges: width 1..dmSize, height 1..128, font size 1..32. The summary is the value
        // followed by the new26 unit string.
        prefTWidth = new Seeks(this, 1, dmSize).setData(scrTopw, R.string.set52, TOPW_WIDTH +
                " " + getString(R.string.new26), "_TOPW_WIDTH", TOPW_WIDTH);
        prefTHeight = new Seeks(this, 1, 128).setData(scrTopw, R.string.set51, TOPW_HEIGHT +
                " " + getString(R.string.new26), "_TOPW_HEIGHT", TOPW_HEIGHT);
        prefTSize = new Seeks(this, 1, 32).setData(scrTopw, R.string.set50, TOPW_SIZE +
                " " + getString(R.string.new26), "_TOPW_SIZE", TOPW_SIZE);
        new Colors(this).setData(scrTopw, R.string.set58, "TOPW_TCOLR", TOPW_TCOLR);
        new Colors(this).setData(scrTopw, R.string.set59, "TOPW_BCOLR", TOPW_BCOLR);
        new Colors(this).setData(scrTopw, R.string.seta9, "TOPW_PCOLR", TOPW_PCOLR);
        // Alpha is limited to 10..100, and its summary is the number with a percent sign.
        prefTAlpha = new Seeks(this, 10, 100).setData(scrTopw, R.string.set57, TOPW_ALPHA +
                "%", "_TOPW_ALPHA", TOPW_ALPHA);
        prefTHori = new Lists(this).setData(scrTopw, R.string.set53, "TOPW_HORI", TOPW_HORI, entrTHori, entries2);
        prefTVert = new Lists(this).setData(scrTopw, R.string.set54, "TOPW_VERT", TOPW_VERT, entrTVert, entries2);
        // Coordinates run from 0 to dmSize - 1.
        prefTXCoord = new Seeks(this, 0, dmSize - 1).setData(scrTopw, R.string.set55, TOPW_XCOORD +
                " " + getString(R.string.new26), "_TOPW_XCOORD", TOPW_XCOORD);
        prefTYCoord = new Seeks(this, 0, dmSize - 1).setData(scrTopw, R.string.set56, TOPW_YCOORD +
                " " + getString(R.string.new26), "_TOPW_YCOORD", TOPW_YCOORD);

        PreferenceScreen scrColr = addScreen(root, R.string.set79);
        // The theme list restarts the activity only when the new index differs from the one
        // captured in onCreate. Returning true still lets the list store the new value, so the
        // restarted screen loads it.
        new Lists(this).setData(scrColr, R.string.s2311, "COLR_THEM", COLR_THEM, entrCThem, entries2).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (theme != Integer.parseInt(newValue.toString())) onReload(Pref.this);
                        return true;
                    }
                });
        // Only the colors of the current theme are offered. Switching theme triggers a restart
        // that shows the other set.
        if (COLR_THEM == 0) {
            new Colors(this).setData(scrColr, R.string.s2769, "COLR_MAIN_LIGHT", COLR_MAIN_LIGHT);
            new Colors(this).setData(scrColr, R.string.s2770, "COLR_NAME_LIGHT", COLR_NAME_LIGHT);
            new Colors(this).setData(scrColr, R.string.s2771, "COLR_INFO_LIGHT", COLR_INFO_LIGHT);
            new Colors(this).setData(scrColr, R.string.s2772, "COLR_BACK_LIGHT", COLR_BACK_LIGHT);
            new Colors(this).setData(scrColr, R.string.s2773, "COLR_PROG_LIGHT", COLR_PROG_LIGHT);
            new Colors(this).setData(scrColr, R.string.s2774, "COLR_CRET_LIGHT", COLR_CRET_LIGHT);
            new Colors(this).setData(scrColr, R.string.s2775, "COLR_SELE_LIGHT", COLR_SELE_LIGHT);
        } else {
            new Colors(this).setData(scrColr, R.string.s2769, "COLR_MAIN_BLACK", COLR_MAIN_BLACK);
            new Colors(this).setData(scrColr, R.string.s2770, "COLR_NAME_BLACK", COLR_NAME_BLACK);
            new Colors(this).setData(scrColr, R.string.s2771, "COLR_INFO_BLACK", COLR_INFO_BLACK);
            new Colors(this).setData(scrColr, R.string.s2772, "COLR_BACK_BLACK", COLR_BACK_BLACK);
            new Colors(this).setData(scrColr, R.string.s2773, "COLR_PROG_BLACK", COLR_PROG_BLACK);
            new Colors(this).setData(scrColr, R.string.s2774, "COLR_CRET_BLACK", COLR_CRET_BLACK);
            new Colors(this).setData(scrColr, R.string.s2775, "COLR_SELE_BLACK", COLR_SELE_BLACK);
        }
        addScreenWini(scrColr, R.string.s3172);

        PreferenceScreen scrData = addScreen(root, R.string.s2411);
        // Each data item pairs a folder with a fixed file name: the app_main string plus ".txt",
        // ".db" or ".xml". The Archive call runs on a new thread, and its result picks the success
        // or failure message.
        new Files(this).setData(scrData, R.string.s2412, "DATA_IMP0", DATA_IMP0, Cont.String(R.string.app_main) + ".txt").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        // The path is built when clicked, from the static copy that the change
                        // listener keeps current, so a folder chosen just before takes effect.
                        if (Archive.loadTexts(DATA_IMP0 + "/" + Cont.String(R.string.app_main) + ".txt")) Cont.Mess(R.string.s2402);
                        else Cont.Mess(R.string.s2404);
                    }
                }.start();
            }
        });
        new Files(this).setData(scrData, R.string.s2413, "DATA_EXP1", DATA_EXP1, Cont.String(R.string.app_main) + ".db").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread() {
                            public void run() {
                                if (Archive.saveLinks(DATA_EXP1 + "/" + Cont.String(R.string.app_main) + ".db")) Cont.Mess(R.string.s2401);
                                else Cont.Mess(R.string.s2403);
                            }
                        }.start();
                    }
                });
        new Files(this).setData(scrData, R.string.s2414, "DATA_IMP1", DATA_IMP1, Cont.String(R.string.app_main) + ".db").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread() {
                            public void run() {
                                if (Archive.loadLinks(DATA_IMP1 + "/" + Cont.String(R.string.app_main) + ".db")) Cont.Mess(R.string.s2402);
                                else Cont.Mess(R.string.s2404);
                            }
                        }.start();
                    }
                });
        new Files(this).setData(scrData, R.string.s2415, "DATA_EXP2", DATA_EXP2, Cont.String(R.string.app_main) + ".xml").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread() {
                            public void run() {
                                if (Archive.savePrefs(DATA_EXP2 + "/" + Cont.String(R.string.app_main) + ".xml")) Cont.Mess(R.string.s2401);
                                else Cont.Mess(R.string.s2403);
                            }
                        }.start();
                    }
                });
        new Files(this).setData(scrData, R.string.s2416, "DATA_IMP2", DATA_IMP2, Cont.String(R.string.app_main) + ".xml").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread() {
                            public void run() {
                                if (Archive.loadPrefs(DATA_IMP2 + "/" + Cont.String(R.string.app_main) + ".xml")) Cont.Mess(R.string.s2402);
                                else Cont.Mess(R.string.s2404);
                                // The screen restarts whether the import worked or not, so it
                                // shows whatever values are now stored.
                                onReload(Pref.this);
                            }
                        }.start();
                    }
                });
        // Resetting asks for confirmation first; the clearing itself happens in the IDD_RELOAD
        // dialog.
        addScreen(scrData, R.string.s2417).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogScreen.showDialog(Pref.this, DialogScreen.IDD_RELOAD);
                return true;
            }
        });

        // The first four about items only show text and are disabled so they cannot be opened.
        PreferenceScreen scrAbout = addScreen(root, R.string.s2291);
        PreferenceScreen scrAboutVersion = addScreen(scrAbout, R.string.act34);
        scrAboutVersion.setSummary(Cont.Version());
        scrAboutVersion.setEnabled(false);
        PreferenceScreen scrAboutAuthor = addScreen(scrAbout, R.string.act31);
        scrAboutAuthor.setSummary(R.string.act42);
        scrAboutAuthor.setEnabled(false);
        PreferenceScreen scrAboutGraphics = addScreen(scrAbout, R.string.act41);
        scrAboutGraphics.setSummary(R.string.act43);
        scrAboutGraphics.setEnabled(false);
        PreferenceScreen scrAboutTranslation = addScreen(scrAbout, R.string.act47);
        scrAboutTranslation.setSummary(R.string.act48);
        scrAboutTranslation.setEnabled(false);
        PreferenceScreen scrAboutEmail = addScreen(scrAbout, R.string.s2764);
        scrAboutEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens a view intent on a mailto URI built from a string resource, with the app
                // name as subject, through Cont.Activity.
                intent.setData(Uri.parse("mailto:" + Cont.String(R.string.act44)));
                intent.putExtra(Intent.EXTRA_SUBJECT, Cont.String(R.string.app_name));
                Cont.Activity(intent);
                return true;
            }
        });
        PreferenceScreen scrAboutComment = addScreen(scrAbout, R.string.s2765);
        scrAboutComment.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Cont.Activity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.act45))));
                return true;
            }
        });
        // The no-ads item is added only when the app_name string is exactly three characters long.
        if (Cont.String(R.string.app_name).length() == 3) {
            PreferenceScreen scrAboutNoads = addScreen(scrAbout, R.string.s2766);
            scrAboutNoads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Cont.Activity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.act46))));
                    return true;
                }
            });
        }

        // Dependencies are set only after the tree is attached, so each key named below can be
        // looked up in the hierarchy. Every key listed is added unconditionally above; a
        // conditionally added key such as SERV_FLAG or INTR_FLAG would make findPreference return
        // null here.
        setPreferenceScreen(root);

        scrCheckT.setDependency("TOPW_FLAG");
        // Each dependent item is enabled or disabled according to the state of the checkbox whose
        // key is named.
        root.findPreference("DOWN_PROFILE").setDependency("DOWN_PROFLAG");
        root.findPreference("EDIT_AUTO").setDependency("EDIT_FLAG");
        root.findPreference("WIFI_AUTO").setDependency("WIFI_FLAG");
        root.findPreference("SCHD_START").setDependency("SCHD_FLAG");
        root.findPreference("SCHD_STOP").setDependency("SCHD_FLAG");
        root.findPreference("SCHD_MOBI").setDependency("SCHD_FLAG");
        root.findPreference("SCHD_WIFI").setDependency("SCHD_FLAG");
        root.findPreference("SCHD_REPE").setDependency("SCHD_FLAG");
        root.findPreference("SCHD_EXIT").setDependency("SCHD_FLAG");
        root.findPreference("_TOPW_SIZE").setDependency("TOPW_FLAG");
        root.findPreference("_TOPW_HEIGHT").setDependency("TOPW_FLAG");
        root.findPreference("_TOPW_WIDTH").setDependency("TOPW_FLAG");
        root.findPreference("TOPW_HORI").setDependency("TOPW_FLAG");
        root.findPreference("TOPW_VERT").setDependency("TOPW_FLAG");
        root.findPreference("_TOPW_XCOORD").setDependency("TOPW_FLAG");
        root.findPreference("_TOPW_YCOORD").setDependency("TOPW_FLAG");
        root.findPreference("TOPW_TCOLR").setDependency("TOPW_FLAG");
        root.findPreference("TOPW_BCOLR").setDependency("TOPW_FLAG");
        root.findPreference("TOPW_PCOLR").setDependency("TOPW_FLAG");
        root.findPreference("_TOPW_ALPHA").setDependency("TOPW_FLAG");
    }

    /**
     * Routes a checkbox or radio button to its field and key, using the dialog tag (see
     * addScreenWino and addScreenWini) and the view id. The field and the stored value get the
     * same boolean.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = "";
        // The tag holds the title of the dialog the button belongs to
        switch ((Integer) buttonView.getTag()) {
            // Top window group: the six checkboxes map to TOPW_WINO1..6.
            case R.string.s2592:
                switch (buttonView.getId()) {
                    case R.id.wino1:
                        key = "TOPW_WINO1";
                        TOPW_WINO1 = isChecked;
                        break;
                    case R.id.wino2:
                        key = "TOPW_WINO2";
                        TOPW_WINO2 = isChecked;
                        break;
                    case R.id.wino3:
                        key = "TOPW_WINO3";
                        TOPW_WINO3 = isChecked;
                        break;
                    case R.id.wino4:
                        key = "TOPW_WINO4";
                        TOPW_WINO4 = isChecked;
                        break;
                    case R.id.wino5:
                        key = "TOPW_WINO5";
                        TOPW_WINO5 = isChecked;
                        break;
                    case R.id.wino6:
                        key = "TOPW_WINO6";
                        TOPW_WINO6 = isChecked;
                        break;
                }
                break;
            // Notification group: the same six view ids map to NOTE_WINO1..6 instead.
            case R.string.s2593:
                switch (buttonView.getId()) {
                    case R.id.wino1:
                        key = "NOTE_WINO1";
                        NOTE_WINO1 = isChecked;
                        break;
                    case R.id.wino2:
                        key = "NOTE_WINO2";
                        NOTE_WINO2 = isChecked;
                        break;
                    case R.id.wino3:
                        key = "NOTE_WINO3";
                        NOTE_WINO3 = isChecked;
                        break;
                    case R.id.wino4:
                        key = "NOTE_WINO4";
                        NOTE_WINO4 = isChecked;
                        break;
                    case R.id.wino5:
                        key = "NOTE_WINO5";
                        NOTE_WINO5 = isChecked;
                        break;
                    case R.id.wino6:
                        key = "NOTE_WINO6";
                        NOTE_WINO6 = isChecked;
                        break;
                }
                break;
            // Display group from addScreenWini: the four radio button ids map to COLR_WINI1..4.
            case R.string.s3172:
                switch (buttonView.getId()) {
                    case R.id.speed_current:
                        key = "COLR_WINI1";
                        COLR_WINI1 = isChecked;
                        break;
                    case R.id.speed_average:
                        key = "COLR_WINI2";
                        COLR_WINI2 = isChecked;
                        break;
                    case R.id.dimen_byte:
                        key = "COLR_WINI3";
                        COLR_WINI3 = isChecked;
                        break;
                    case R.id.dimen_bit:
                        key = "COLR_WINI4";
                        COLR_WINI4 = isChecked;
                        break;
                }
                break;
        }
        // The commit fires onSharedPreferenceChanged while the listener is registered, and its
        // Loads call reads back the value just written, so field and store stay equal.
        PreferenceManager.getDefaultSharedPreferences(Cont.This).edit().putBoolean(key, isChecked).commit();
    }

    /**
     * Reloads every field from the changed store, runs the extra actions tied to a few keys, and
     * then refreshes the item for the key. The refresh is an else-if chain, so at most one item
     * changes per event. Keys not listed, such as the checkbox keys, need no refresh.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Since Android 11 a clear() reports a null key; the screen reloads after it anyway.
        if (key == null) return;
        Loads(sharedPreferences);

        editor = sharedPreferences.edit();
        // Label arrays rebuilt for this event. Stored list indexes are used directly as positions
        // in them, so their order must match the order used when the lists were created.
        CharSequence[] entrDUser = Cont.Browers();
        CharSequence[] entrDAlg = {"Stable", "Forced"};
        CharSequence[] entrDType = {getString(R.string.s2652), getString(R.string.s2653)};
        CharSequence[] entrTHori = {getString(R.string.set61), getString(R.string.set62)};
        CharSequence[] entrTVert = {getString(R.string.set63), getString(R.string.set64)};
        CharSequence[] entrDNext = {getString(R.string.set18), getString(R.string.set19),
                getString(R.string.set20), getString(R.string.set99), getString(R.string.set21),};
        CharSequence[] entrDAdd = {getString(R.string.setb8), getString(R.string.setb9)};

        // Any key containing "TOPW_", including the underscore keys, clears Back.topFocus.
        if (key.indexOf("TOPW_") != -1) Back.topFocus = false;
        // Turning notifications off calls Links.remNote; turning them on does nothing here.
        if (key.compareTo("NOTE_FLAG") == 0 && !NOTE_FLAG) Links.remNote();
        // Each hint appears only while its NOTE_* flag is still true. The dialog's positive button
        // clears the flag, so it does not appear again.
        if (key.compareTo("DOWN_FILENEW") == 0 && !DOWN_FILENEW & NOTE_NEWFILE) DialogScreen.showDialog(this, DialogScreen.IDD_FILENEW);
        // The message depends on a difference from the value at screen open. The IDD_SERV hint
        // depends on the new value alone.
        if (key.compareTo("SERV_FLAG") == 0) {
            if (fserv != SERV_FLAG) Cont.Mess(R.string.set93);
            if (!SERV_FLAG & NOTE_NOTICON) DialogScreen.showDialog(this, DialogScreen.IDD_SERV);
        }
        if (key.compareTo("SCHD_FLAG") == 0 && SCHD_FLAG & NOTE_PLANING) DialogScreen.showDialog(this, DialogScreen.IDD_SCHD);
        if (key.compareTo("INTR_FLAG") == 0 && fintr != INTR_FLAG) Cont.Mess(R.string.set93);
        if (key.compareTo("DOWN_DIRS") == 0) {
            prefDDirs.setSummary(DOWN_DIRS);
        } else if (key.compareTo("DOWN_PROFILE") == 0 | key.compareTo("DOWN_PROFLAG") == 0) {
            prefDType.setSummary(entrDType[DOWN_PROFILE]);
            scrDown.removePreference(prefDLoads);
            scrDown.removePreference(prefDThreads);
            scrDown.removePreference(prefDSpeed);
            scrDown.removePreference(prefDMinsize);
            scrDown.removePreference(prefDErrors);
            scrDown.removePreference(prefDTimeout);
            scrDown.removePreference(prefDUser);
            scrDown.removePreference(prefDAlg);
            downType();
        } else if (key.compareTo("DOWN_LOADS_3G") == 0) {
            prefDLoads.setSummary(DOWN_LOADS_3G + " " + getString(R.string.new24));
            Links.listRerun();
        } else if (key.compareTo("DOWN_THREADS_3G") == 0) {
            prefDThreads.setSummary(DOWN_THREADS_3G + " " + getString(R.string.new25));
        } else if (key.compareTo("DOWN_SPEED_3G") == 0) {
            // Speed summaries follow the same rule as in downType: 961 shows "MAX", anything else
            // shows the number with its unit.
            prefDSpeed.setSummary(DOWN_SPEED_3G == 961 ? "MAX" : (DOWN_SPEED_3G + " " + getString(R.string.seta3)));
        } else if (key.compareTo("DOWN_MINSIZE_3G") == 0) {
            prefDMinsize.setSummary(DOWN_MINSIZE_3G == 0 ? getString(R.string.new41) : (DOWN_MINSIZE_3G + " " + getString(R.string.seta2)));
        } else if (key.compareTo("DOWN_ERRORS_3G") == 0) {
            prefDErrors.setSummary(DOWN_ERRORS_3G == 0 ? getString(R.string.new41) : (DOWN_ERRORS_3G + " " + getString(R.string.setb2)));
        } else if (key.compareTo("DOWN_TIMEOUT_3G") == 0) {
            prefDTimeout.setSummary(DOWN_TIMEOUT_3G == 0 ? getString(R.string.new41) : (DOWN_TIMEOUT_3G + " " + getString(R.string.setb4)));
        } else if (key.compareTo("DOWN_USERAGENT_3G") == 0) {
            prefDUser.setSummary(entrDUser[DOWN_USERAGENT_3G]);
        } else if (key.compareTo("DOWN_ALGORITM_3G") == 0) {
            prefDAlg.setSummary(entrDAlg[DOWN_ALGORITM_3G]);
        } else if (key.compareTo("DOWN_LOADS_WF") == 0) {
            prefDLoads.setSummary(DOWN_LOADS_WF + " " + getString(R.string.new24));
            Links.listRerun();
        } else if (key.compareTo("DOWN_THREADS_WF") == 0) {
            prefDThreads.setSummary(DOWN_THREADS_WF + " " + getString(R.string.new25));
        } else if (key.compareTo("DOWN_SPEED_WF") == 0) {
            prefDSpeed.setSummary(DOWN_SPEED_WF == 961 ? "MAX" : (DOWN_SPEED_WF + " " + getString(R.string.seta3)));
        } else if (key.compareTo("DOWN_MINSIZE_WF") == 0) {
            prefDMinsize.setSummary(DOWN_MINSIZE_WF == 0 ? getString(R.string.new41) : (DOWN_MINSIZE_WF + " " + getString(R.string.seta2)));
        } else if (key.compareTo("DOWN_ERRORS_WF") == 0) {
            prefDErrors.setSummary(DOWN_ERRORS_WF == 0 ? getString(R.string.new41) : (DOWN_ERRORS_WF + " " + getString(R.string.setb2)));
        } else if (key.compareTo("DOWN_TIMEOUT_WF") == 0) {
            prefDTimeout.setSummary(DOWN_TIMEOUT_WF == 0 ? getString(R.string.new41) : (DOWN_TIMEOUT_WF + " " + getString(R.string.setb4)));
        } else if (key.compareTo("DOWN_USERAGENT_WF") == 0) {
            prefDUser.setSummary(entrDUser[DOWN_USERAGENT_WF]);
        } else if (key.compareTo("DOWN_ALGORITM_WF") == 0) {
            prefDAlg.setSummary(entrDAlg[DOWN_ALGORITM_WF]);
        } else if (key.compareTo("DOWN_LOADS_3GWF") == 0) {
            prefDLoads.setSummary(DOWN_LOADS_3GWF + " " + getString(R.string.new24));
            Links.listRerun();
        } else if (key.compareTo("DOWN_THREADS_3GWF") == 0) {
            prefDThreads.setSummary(DOWN_THREADS_3GWF + " " + getString(R.string.new25));
        } else if (key.compareTo("DOWN_SPEED_3GWF") == 0) {
            prefDSpeed.setSummary(DOWN_SPEED_3GWF == 961 ? "MAX" : (DOWN_SPEED_3GWF + " " + getString(R.string.seta3)));
        } else if (key.compareTo("DOWN_MINSIZE_3GWF") == 0) {
            prefDMinsize.setSummary(DOWN_MINSIZE_3GWF == 0 ? getString(R.string.new41) : (DOWN_MINSIZE_3GWF + " " + getString(R.string.seta2)));
        } else if (key.compareTo("DOWN_ERRORS_3GWF") == 0) {
            prefDErrors.setSummary(DOWN_ERRORS_3GWF == 0 ? getString(R.string.new41) : (DOWN_ERRORS_3GWF + " " + getString(R.string.setb2)));
        } else if (key.compareTo("DOWN_TIMEOUT_3GWF") == 0) {
            prefDTimeout.setSummary(DOWN_TIMEOUT_3GWF == 0 ? getString(R.string.new41) : (DOWN_TIMEOUT_3GWF + " " + getString(R.string.setb4)));
        } else if (key.compareTo("DOWN_USERAGENT_3GWF") == 0) {
            prefDUser.setSummary(entrDUser[DOWN_USERAGENT_3GWF]);
        } else if (key.compareTo("DOWN_ALGORITM_3GWF") == 0) {
            prefDAlg.setSummary(entrDAlg[DOWN_ALGORITM_3GWF]);
        } else if (key.compareTo("VIBR_ADD") == 0) {
            prefVAdd.setSummary(VIBR_ADD == 0 ? getString(R.string.new41) : (VIBR_ADD + " " + getString(R.string.seta8)));
        } else if (key.compareTo("VIBR_FUL") == 0) {
            prefVFul.setSummary(VIBR_FUL == 0 ? getString(R.string.new41) : (VIBR_FUL + " " + getString(R.string.seta8)));
        } else if (key.compareTo("VIBR_ERR") == 0) {
            prefVErr.setSummary(VIBR_ERR == 0 ? getString(R.string.new41) : (VIBR_ERR + " " + getString(R.string.seta8)));
        } else if (key.compareTo("SERV_STOP") == 0) {
            // Same format as in onCreate: 0 gives new41, otherwise the value sits between the
            // new42 and new43 strings.
            prefSStop.setSummary(SERV_STOP == 0 ? getString(R.string.new41) : (getString(R.string.new42) + " " + SERV_STOP + " " +
                    getString(R.string.new43)));
        } else if (key.compareTo("SCHD_START") == 0) {
            prefHStart.setSummary(SCHD_START);
        } else if (key.compareTo("SCHD_STOP") == 0) {
            prefHStop.setSummary(SCHD_STOP);
        } else if (key.compareTo("DOWN_ADD") == 0) {
            prefDAdd.setSummary(entrDAdd[DOWN_ADD]);
        } else if (key.compareTo("DOWN_NEXT") == 0) {
            prefDNext.setSummary(entrDNext[DOWN_NEXT]);
        } else if (key.compareTo("NAME_ARCHIVE") == 0) {
            prefNArchive.setTitle(NAME_ARCHIVE);
        } else if (key.compareTo("NAME_PROGRAM") == 0) {
            prefNProgram.setTitle(NAME_PROGRAM);
        } else if (key.compareTo("NAME_VIDEO") == 0) {
            prefNVideo.setTitle(NAME_VIDEO);
        } else if (key.compareTo("NAME_MUSIC") == 0) {
            prefNMusic.setTitle(NAME_MUSIC);
        } else if (key.compareTo("NAME_IMAGE") == 0) {
            prefNImage.setTitle(NAME_IMAGE);
        } else if (key.compareTo("NAME_TEXT") == 0) {
            prefNText.setTitle(NAME_TEXT);
        } else if (key.compareTo("NAME_OTH") == 0) {
            prefNOth.setTitle(NAME_OTH);
        } else if (key.compareTo("EXTS_ARCHIVE") == 0) {
            prefEArchive.setTitle(EXTS_ARCHIVE);
        } else if (key.compareTo("EXTS_PROGRAM") == 0) {
            prefEProgram.setTitle(EXTS_PROGRAM);
        } else if (key.compareTo("EXTS_VIDEO") == 0) {
            prefEVideo.setTitle(EXTS_VIDEO);
        } else if (key.compareTo("EXTS_MUSIC") == 0) {
            prefEMusic.setTitle(EXTS_MUSIC);
        } else if (key.compareTo("EXTS_IMAGE") == 0) {
            prefEImage.setTitle(EXTS_IMAGE);
        } else if (key.compareTo("EXTS_TEXT") == 0) {
            prefEText.setTitle(EXTS_TEXT);
        } else if (key.compareTo("_TOPW_SIZE") == 0) {
            prefTSize.setSummary(TOPW_SIZE + " " + getString(R.string.new26));
        } else if (key.compareTo("_TOPW_HEIGHT") == 0) {
            prefTHeight.setSummary(TOPW_HEIGHT + " " + getString(R.string.new26));
        } else if (key.compareTo("_TOPW_WIDTH") == 0) {
            prefTWidth.setSummary(TOPW_WIDTH + " " + getString(R.string.new26));
        } else if (key.compareTo("TOPW_HORI") == 0) {
            prefTHori.setSummary(entrTHori[TOPW_HORI]);
        } else if (key.compareTo("TOPW_VERT") == 0) {
            prefTVert.setSummary(entrTVert[TOPW_VERT]);
        } else if (key.compareTo("_TOPW_XCOORD") == 0) {
            prefTXCoord.setSummary(TOPW_XCOORD + " " + getString(R.string.new26));
        } else if (key.compareTo("_TOPW_YCOORD") == 0) {
            prefTYCoord.setSummary(TOPW_YCOORD + " " + getString(R.string.new26));
        } else if (key.compareTo("_TOPW_ALPHA") == 0) {
            prefTAlpha.setSummary(TOPW_ALPHA + "%");
        }
    }

    /**
     * If restoring saved state throws, the activity closes instead of crashing.
     */
    protected void onRestoreInstanceState(Bundle state) {
        try {
            super.onRestoreInstanceState(state);
        } catch (Throwable ignored) {
            finish();
        }
    }

    /**
     * Nested preference screens open in their own dialog. A fresh copy of the activity's window
     * background is put behind that dialog so it matches the current theme. Using newDrawable
     * gives the dialog its own instance rather than the activity's drawable. The method returns
     * false whatever the parent call returned.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null && preference instanceof PreferenceScreen) {
            if (((PreferenceScreen) preference).getDialog() != null)
                ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes made while the screen is hidden do
        // not reach onSharedPreferenceChanged.
        root.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        root.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The tracked dialog is closed on pause so it does not outlive the screen that opened it.
        DialogScreen.dismissDialog();
        super.onPause();
    }

    /**
     * Restarts the activity with its own intent and no animation. overridePendingTransition(0, 0)
     * runs both before and after finish so neither the closing nor the opening transition shows.
     * It is static so DialogScreen can call it with its stored activity.
     */
    private static void onReload(Activity activity) {
        Intent intent = activity.getIntent();
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    /**
     * Holds one tracked dialog and the activity that last opened a dialog, both static. Each show
     * call stores the activity, and the reset button uses that activity to restart.
     */
    public static class DialogScreen {

        /**
         * IDs for the three hint dialogs and the reset confirmation, used by showDialog, and for
         * the two option dialogs, used by showView.
         */
        public static final int IDD_FILENEW = 0x01;
        public static final int IDD_SERV = 0x02;
        public static final int IDD_SCHD = 0x03;
        public static final int IDD_RELOAD = 0x04;
        public static final int IDD_WINO = 0x05;
        public static final int IDD_WINI = 0x06;

        private static Activity activity;
        private static AlertDialog dialog;

        /**
         * Errors from dismiss are ignored, for example when the window is already gone, and the
         * reference is cleared in every case.
         */
        public static void dismissDialog() {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
            dialog = null;
        }

        /**
         * Builds and shows a dialog by ID. The three hint dialogs clear their NOTE_* flag and save
         * it when the positive button is pressed. Because they are cancelable, closing one with
         * back leaves the flag set, so the hint can appear again.
         */
        public static void showDialog(Activity act, int ID) {
            activity = act;
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setCancelable(true);
            switch (ID) {
                case IDD_FILENEW:
                    builder.setTitle(R.string.s2251);
                    builder.setMessage(R.string.s2782);
                    builder.setPositiveButton(R.string.s2591, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            Pref.NOTE_NEWFILE = false;
                            Pref.NOTE_SAVE();
                        }
                    });
                    // No dialog is shown or tracked if the activity is already finishing.
                    if (!activity.isFinishing()) dialog = builder.show();
                    break;

                case IDD_SERV:
                    builder.setTitle(R.string.s2251);
                    builder.setMessage(R.string.s2692);
                    builder.setPositiveButton(R.string.s2591, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            Pref.NOTE_NOTICON = false;
                            Pref.NOTE_SAVE();
                        }
                    });
                    if (!activity.isFinishing()) dialog = builder.show();
                    break;

                case IDD_SCHD:
                    builder.setTitle(R.string.s2251);
                    builder.setMessage(R.string.s2781);
                    builder.setPositiveButton(R.string.s2591, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            Pref.NOTE_PLANING = false;
                            Pref.NOTE_SAVE();
                        }
                    });
                    if (!activity.isFinishing()) dialog = builder.show();
                    break;

                // Reset confirmation: on OK, every stored key is cleared, a message is shown and
                // the activity restarts. The new onCreate then loads defaults, and Loads rebuilds
                // and stores DOWN_DIRS because it is empty.
                case IDD_RELOAD:
                    builder.setMessage(R.string.s2418);
                    builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            PreferenceManager.getDefaultSharedPreferences(Cont.This).edit().clear().commit();
                            Cont.Mess(R.string.s2402);
                            onReload(activity);
                        }
                    });
                    builder.setNegativeButton(R.string.canc, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                        }
                    });
                    if (!activity.isFinishing()) {
                        // The message view exists only after show(), so centering it has to come
                        // after the call.
                        dialog = builder.show();
                        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    }
                    break;
            }
        }

        /**
         * Wraps an inflated option layout in a dialog titled after its group. The button only
         * dismisses, because onCheckedChanged has already saved each change.
         */
        public static void showView(Activity act, int ID, View layout) {
            activity = act;
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setCancelable(true);
            switch (ID) {
                case IDD_WINO:
                    builder.setView(layout);
                    builder.setTitle(R.string.s2592);
                    builder.setPositiveButton(R.string.s2591, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                        }
                    });
                    if (!activity.isFinishing()) dialog = builder.show();
                    break;

                case IDD_WINI:
                    builder.setView(layout);
                    builder.setTitle(R.string.s3172);
                    builder.setPositiveButton(R.string.s2591, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                        }
                    });
                    if (!activity.isFinishing()) dialog = builder.show();
                    break;
            }
        }
    }
}
