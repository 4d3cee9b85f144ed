/*
 * Shows a dialog for adding a download entry or editing an existing one, and handles some intents
 * without showing anything. onCreate reads the intent first: the start-all and stop-all actions
 * and a "down_name" extra are handled and the activity finishes; a "pos" extra loads an existing
 * entry from Links into the static fields; otherwise the address, name, cookies and backup come
 * from the intent and the other fields are reset. Depending on ModeE, the preferences and whether
 * the name clashes, the entry is either committed through next() on a background thread with no
 * screen, or the form is shown. In the form, text watchers start a size probe through downNew and
 * check for name clashes. The public static asyncUpdate copies the probe's result into the fields
 * and views while an instance is resumed. next() writes the form into a Link and may start it,
 * moving or renaming the file on a worker thread.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

//*****************************************************
public class AEditor extends Activity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * down is the entry being edited, or the one next() reused or created; downOld is an existing
     * entry with the same name as the form; downNew is a temporary Link used only to probe the
     * typed address, cleared by asyncUpdate or by any of the three buttons.
     */
    public static Link down, downOld, downNew;

    /**
     * Static form state read and written by onCreate, the listeners and next(); next() copies
     * these strings into the entry with substring(0).
     */
    public static String link, name, path = "", catalog = "", useragent = "", cookies = "";
    /**
     * Copied unchanged into the entry by next().
     */
    public static int loads = 0, threads = 0;
    /**
     * Size reported by the probe; reset to 0 whenever the address text changes and copied into a
     * newly created Link.
     */
    public static long size = 0L;
    /**
     * Set from the probe's webflag; while true, the load button opens the Web activity for the
     * address instead of calling next(true).
     */
    public static boolean pageflag = false;
    /**
     * Reported by the probe and copied into a newly created Link; reset to 0 on each address edit.
     */
    public static int referer = 0;
    /**
     * Comes from the "BackUP" extra; a non-empty value shows the URLBROW note once, and next()
     * stores it in a new entry, where the browser button later prefers it.
     */
    public static String backup = "";
    /**
     * oldn and oldp hold the name and path of the entry loaded by position; the worker thread in
     * next() overwrites oldp and newp with full file paths during its rename step.
     */
    private String newn, newp, oldn, oldp;
    /**
     * Index of the entry in Links when editing; -1 means a new entry, and a failed load also falls
     * back to -1.
     */
    private int pos;
    /**
     * Whether the form must be shown. It starts as the inverse of Pref.EDIT_FLAG and is forced
     * true when editing, when no address was given, or when the name clashes with a list entry or
     * a non-empty file.
     */
    private boolean visible;
    /**
     * Key of the standard text extra, read as the address when the intent carries no data URI.
     */
    public static final String INTENT_LINK = "android.intent.extra.TEXT";
    public static final String INTENT_NAME = "com.android.extra.filename";
    /**
     * Actions compared against the launching intent at the start of onCreate.
     */
    private final String ACTION_START_ALL = "com.dv.get.ACTION_START_ALL";
    private final String ACTION_STOP_ALL = "com.dv.get.ACTION_STOP_ALL";
    /**
     * 0 by default; 1 makes the silent path start the download; 2 always shows the form. It is
     * kept across recreation through onSaveInstanceState.
     */
    private int ModeE;
    /**
     * The views are kept in static fields so that the static getLink, getName, asyncUpdate and
     * DialogScreen can reach them; they point at the most recently created form.
     */
    private static ClipboardManager Clipboard;
    private static TextView eSize;
    private static AutoCompleteTextView eName;
    private static EditText eLink;
    private static Button buttonOkay, buttonCanc, buttonLoad;
    private static ImageButton Browser, iFine, iPath, lLink, lName;
    private static ProgressBar lProg;
    /**
     * File at the default folder for the current name; the file_rename_old and file_remove_old
     * buttons act on it.
     */
    private static File downOldFile;
    private static LinearLayout loadRepeat, fileRepeat;
    /**
     * Non-null only between onResume and onPause; asyncUpdate posts to it and does nothing while
     * it is null.
     */
    private static Activity Activ;
    private static String clipName, clipLink;
    private static ANote.Note NOTE_BADNAME = new ANote.Note(Cont.NOTE_BADNAME),
            NOTE_SETBROW = new ANote.Note(Cont.NOTE_SETBROW),
            NOTE_URLBROW = new ANote.Note(Cont.NOTE_URLBROW);
    /**
     * Every ANote.Start call replaces this flag with its result, so once Start returns false no
     * further note is shown while the process lives.
     */
    private static boolean noteFlag = true;
    /**
     * True while an instance is resumed.
     */
    public static boolean Focus;

//*****************************************************
    public void onCreate(Bundle SavedInstanceState) {
        // Theme and service setup run before super.onCreate, because Android applies a theme set
        // there to this window; the title feature must be requested before setContentView.
        Cont.Service(getApplicationContext());
        setTheme(Cont.ThemeDialog());
        super.onCreate(SavedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // DialogScreen builds its dialogs on this activity.
        mActivity = this;
        // The default browser user agent is read once per process; building a WebView can throw,
        // and then the first entry of Cont.Useragents() is used.
        if (Cont.User == null) {
            try {
                Cont.User = new WebView(mActivity).getSettings().getUserAgentString();
            } catch (Throwable e) {
                Cont.User = Cont.Useragents()[0];
            }
        }
        // getAction() can be null, so equals throws and the catch treats the intent as neither
        // action. Start-all finishes at once and, after a 2-second delay on a separate thread,
        // sends pos -3 to the Back service.
        try {
            String Action = getIntent().getAction();
            if (Action.equals(ACTION_START_ALL)) {
                new Thread() {
                    public void run() {
                        Cont.Sleep(2000);
                        Intent aback = new Intent(Cont.This, Back.class);
                        aback.putExtra("pos", -3);
                        Cont.This.startService(aback);
                    }
                }.start();
                finish();
                return;
            } else if (Action.equals(ACTION_STOP_ALL)) {
                // Stop-all only clears Main.Flag and closes.
                Main.Flag = false;
                finish();
                return;
            }
        } catch (Throwable e) { }
        // A "down_name" extra opens the entry of that name and closes this activity; any exception
        // on the way is ignored and a normal launch follows.
        try {
            String down_name = getIntent().getStringExtra("down_name");
            if (down_name != null) {
                Links.isName(down_name).Open();
                finish();
                return;
            }
        } catch (Throwable e) {}
        // The static fields still hold the previous launch's values, so they are cleared before
        // this intent is read.
        downNew = null;
        downOld = null;
        link = null;
        name = null;
        pos = -1;
        visible = !Pref.EDIT_FLAG;
        try {
            pos = getIntent().getIntExtra("pos", -1);
        } catch (Throwable e) {
        }
        // A restored ModeE wins over the intent, so a rotated form stays in the same mode.
        if (SavedInstanceState != null) {
            ModeE = SavedInstanceState.getInt("ModeE");
        } else {
            ModeE = 0;
            try {
                ModeE = getIntent().getIntExtra("ModeE", 0);
            } catch (Throwable e) {
            }
        }
        // Editing: the entry's fields are copied into the static state. Any exception here, such
        // as an index with no entry, turns this into a new-entry launch.
        if (pos != -1) {
            try {
                visible = true;
                down = Links.getLink(pos);
                catalog = down.catalog.substring(0);
                useragent = down.useragent.substring(0);
                path = down.path.substring(0);
                loads = down.loads;
                threads = down.threads;
                oldn = down.name.substring(0);
                oldp = down.path.substring(0);
                link = down.link.substring(0);
                name = down.name.substring(0);
            } catch (Throwable e) {
                pos = -1;
            }
        }
        // New entry: only intent data is used, and the entry-specific fields are reset below.
        if (pos == -1) {
            try {
                cookies = getIntent().getStringExtra("Cookies");
            } catch (Throwable e) {
                cookies = "";
            }
            // getStringExtra returns null for a missing extra, which is normalised to "" so later
            // length() and substring calls work.
            if (cookies == null) {
                cookies = "";
            }
            try {
                backup = getIntent().getStringExtra("BackUP");
            } catch (Throwable e) {
                backup = "";
            }
            if (backup == null) {
                backup = "";
            } else if (backup.length() != 0) {
                if (noteFlag) {
                    noteFlag = ANote.Start(NOTE_URLBROW);
                }
            }
            // A data URI takes precedence; the text extra is the fallback, as used by share
            // intents.
            try {
                link = getIntent().getDataString();
                if (link == null) {
                    link = getIntent().getStringExtra(INTENT_LINK);
                }
            } catch (Throwable e) {
            }
            try {
                name = getIntent().getStringExtra(INTENT_NAME);
            } catch (Throwable e) {
            }
            // With no address, an empty form is shown.
            if (link == null) {
                link = "";
                name = "";
                visible = true;
            } else {
                // After Cont.Http normalises the address, an address already in Links is refused
                // with a message and the activity closes.
                link = Cont.Http(link);
                if (Links.isLink(link) != null) {
                    Cont.Mess(R.string.down19);
                    finish();
                    return;
                }
                // The name comes from the address when no name extra is given; a given name goes
                // through Cont.Name127.
                if (name == null) {
                    name = Cont.Name(link);
                } else {
                    name = Cont.Name127(name);
                }
                // A list entry with the same name, or a non-empty file of that name in the default
                // folder, forces the form so the user can resolve the clash.
                downOld = Links.isName(name);
                if (downOld != null) {
                    visible = true;
                }
                downOldFile = new File(new File(Hosts.getPath(new Link().Edit("", name))), name);
                // The non-short-circuit & evaluates both tests; a missing file has length 0 and
                // fails the check.
                if (downOldFile.isFile() & downOldFile.length() > 0) {
                    visible = true;
                }
                // Feedback is given only for an intent that brought an address.
                Cont.Vibrate(Pref.VIBR_ADD);
                Cont.Sound(Pref.SOND_ADD);
            }
            // A new entry starts from empty folder, catalog and agent fields and zero counts;
            // next() copies these defaults into the Link.
            down = null;
            catalog = "";
            useragent = "";
            path = "";
            loads = 0;
            threads = 0;
            size = 0L;
            referer = 0;
        }
//---------------------------------------------
        if (ModeE != 2 & Pref.EDIT_FLAG & link.length() != 0 & pos == -1 & !visible) {
            new Thread() {
                public void run() {
                    Cont.Sleep(1000);
                    if (next(ModeE == 1 | Pref.EDIT_AUTO)) {
                        try {
                            // The message string depends on whether downOld is null.
                            Cont.Mess(Cont.String(downOld == null ? R.string.s2245 : R.string.s2497) + " " + name);
                        } catch (Throwable e) {
                        }
                    }
                }
            }.start();
            finish();
        } else if (ModeE == 2 | visible) {
            try {
                // If the layout cannot be inflated, the activity closes instead of running with
                // null views.
                setContentView(R.layout.activity_editor);
            } catch (Throwable e) {
                finish();
                return;
            }
            buttonLoad = (Button) findViewById(R.id.edit_load);
            eSize = (TextView) findViewById(R.id.edit_size);
            eName = (AutoCompleteTextView) findViewById(R.id.edit_name);
            eLink = (EditText) findViewById(R.id.edit_addr);
            // buttonOkay is bound to view edit_canc and buttonCanc to edit_adds; the labels set
            // next decide what each shows.
            buttonOkay = (Button) findViewById(R.id.edit_canc);
            buttonCanc = (Button) findViewById(R.id.edit_adds);
            buttonOkay.setText(R.string.edtadds);
            buttonCanc.setText(R.string.canc);
            // Any probe in flight is stopped before committing. next(false) adds or edits without
            // starting, and the form closes only if next() returns true.
            buttonOkay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    link = getLink();
                    name = getName();
                    if (downNew != null) {
                        downNew.flag = Cont.LINK_STOP;
                        downNew.peer.Stop();
                        downNew = null;
                    }
                    if (next(false)) {
                        finish();
                    }
                }
            });
            // When the probe flagged the address as a page, it is opened in the Web activity in
            // mode 2 instead of being added.
            buttonLoad.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    link = getLink();
                    name = getName();
                    if (downNew != null) {
                        downNew.flag = Cont.LINK_STOP;
                        downNew.peer.Stop();
                        downNew = null;
                    }
                    if (pageflag) {
                        Cont.Activity(new Intent(Cont.This, Web.class)
                                .putExtra(INTENT_LINK, getLink())
                                .putExtra("ModeE", 2));
                        pageflag = false;
                        finish();
                    } else if (next(true)) {
                        finish();
                    }
                }
            });
            // Cancel also stops the probe so it does not report into a closed form.
            buttonCanc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (downNew != null) {
                        downNew.flag = Cont.LINK_STOP;
                        downNew.peer.Stop();
                        downNew = null;
                    }
                    finish();
                }
            });
            Browser = (ImageButton) findViewById(R.id.edit_webv);
            iFine = (ImageButton) findViewById(R.id.edit_fine);
            iPath = (ImageButton) findViewById(R.id.edit_path);
            lProg = (ProgressBar) findViewById(R.id.edit_prog);
            lLink = (ImageButton) findViewById(R.id.list_link);
            lName = (ImageButton) findViewById(R.id.list_name);
            // Long press on the browser button shows the entry's backup address; see onLongClick.
            Browser.setOnLongClickListener(this);
            Browser.setOnClickListener(this);
            lLink.setOnClickListener(this);
            lName.setOnClickListener(this);
            iFine.setOnClickListener(this);
            iPath.setOnClickListener(this);

            // These panels offer the choice of renaming or removing whatever clashes with the
            // current name: a list entry (loadRepeat) or a file on disk (fileRepeat).
            loadRepeat = (LinearLayout) findViewById(R.id.load_repeat);
            fileRepeat = (LinearLayout) findViewById(R.id.file_repeat);
            ((Button) findViewById(R.id.load_rename_new)).setOnClickListener(this);
            ((Button) findViewById(R.id.load_rename_old)).setOnClickListener(this);
            ((Button) findViewById(R.id.load_remove_old)).setOnClickListener(this);
            ((Button) findViewById(R.id.file_rename_new)).setOnClickListener(this);
            ((Button) findViewById(R.id.file_rename_old)).setOnClickListener(this);
            ((Button) findViewById(R.id.file_remove_old)).setOnClickListener(this);
//-------------------------------------------------------------------------------------------
            clipLink = "";
            // The clipboard service is fetched once per process. Only the first clip item is read,
            // and the list button appears only if it looks like an address.
            if (Clipboard == null) {
                Clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            }
            try {
                if (Clipboard.hasPrimaryClip()) {
                    CharSequence ClipBoard = Clipboard.getPrimaryClip().getItemAt(0).getText();
                    if (ClipBoard != null) {
                        String text = ClipBoard.toString().trim();
                        if (text.startsWith("http://") |
                                text.startsWith("https://") |
                                text.startsWith("www.")) {
                            clipLink = text;
                        }
                    }
                }
            } catch (Throwable e) {
            }
            if (clipLink.length() != 0) {
                lLink.setVisibility(View.VISIBLE);
            }
//-------------------------------------------------------------------------------------------
            eLink.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable ss) {
                    String getNow = getLink();
                    buttonFlag(getNow);
                    if (getNow.length() != 0 & getName().length() == 0) {
                        eName.setText(Cont.Name(getNow));
                    }
                    buttonLoad.setText(getString(R.string.edtload));
                    pageflag = false;
                    clipName = "";
                    size = 0L;
                    referer = 0;
                    if (getNow.length() >= 12) {
                        Browser.setVisibility(View.VISIBLE);
                        if (Pref.INTR_SIZE & down == null & downNew == null) {
                            if (Cont.ConnStat()) {
                                lProg.setVisibility(View.VISIBLE);
                                lName.setVisibility(View.GONE);
                                eSize.setVisibility(View.GONE);
                                downNew = new Link();
                                // The probe is silent and carries the launch cookies so a
                                // protected address reports its real size.
                                downNew.cookies = cookies.substring(0);
                                downNew.silentflag = true;
                                downNew.link = getNow;
                                downNew.name = "";
                                downNew.Size();
                            }
                        }
                    } else {
                        Browser.setVisibility(View.GONE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
//-------------------------------------------------------------------------------------------
            eName.addTextChangedListener(new TextWatcher() {
                // Runs after each edit of the name. It shows the bad-name note for names over 32
                // characters or names that Cont.Replace2 changes in length. For a new entry it
                // rechecks clashes, and a list entry takes precedence over a file on disk.
                public void afterTextChanged(Editable ss) {
                    String getNow = getName();
                    buttonFlag(getNow);
                    if (getNow.length() > 32 | getNow.length() != Cont.Replace2(getNow).length()) {
                        if (noteFlag) {
                            noteFlag = ANote.Start(NOTE_BADNAME);
                        }
                    }
                    if (down == null) {
                        downOld = Links.isName(getNow);
                        if (downOld != null) {
                            buttonOkay.setText(getString(R.string.s2495));
                        } else {
                            buttonOkay.setText(getString(R.string.edtadds));
                        }
                        downOldFile = new File(new File(Hosts.getPath(new Link().Edit("", getNow))), getNow);
                        if (downOld != null) {
                            try {
                                // The keyboard is hidden so the clash panel that is about to
                                // appear is not covered.
                                InputMethodManager imm = (InputMethodManager) Cont.This.getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(eName.getWindowToken(), 0);
                            } catch (Throwable e) {
                            }
                            loadRepeat.setVisibility(View.VISIBLE);
                            fileRepeat.setVisibility(View.GONE);
                            Cont.Mess(R.string.s2791);
                        } else if (downOldFile.isFile() & downOldFile.length() > 0) {
                            try {
                                InputMethodManager imm = (InputMethodManager) Cont.This.getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(eName.getWindowToken(), 0);
                            } catch (Throwable e) {
                            }
                            loadRepeat.setVisibility(View.GONE);
                            fileRepeat.setVisibility(View.VISIBLE);
                            Cont.Mess(R.string.s2792);
                        } else {
                            loadRepeat.setVisibility(View.GONE);
                            fileRepeat.setVisibility(View.GONE);
                        }
                    } else {
                        // When editing, the name is not checked for clashes, and the okay button
                        // reads as an edit.
                        buttonOkay.setText(getString(R.string.edtedit));
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // On focus, only the part before the last dot is selected when Cont.Extn reports
            // non-zero, so typing replaces the base name: "movie.mp4" selects characters 0 to 5,
            // "movie".
            eName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        String name = getName();
                        if (Cont.Extn(name) != 0) {
                            try {
                                AEditor.eName.setSelection(0, name.lastIndexOf("."));
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            });
            eName.setOnKeyListener(new Main.OnKeyListener());
            eLink.setOnKeyListener(new Main.OnKeyListener());
            // The name field autocompletes from the names already in Links.
            eName.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    Links.getNames()));
            // setText fires the watchers, so the clash check and the probe run for the initial
            // values. The name is set first, so the address watcher sees a non-empty name and
            // keeps it.
            eName.setText(name);
            eLink.setText(link);
            try {
                // The cursor goes to the end of each field; a failure to place it is ignored.
                eLink.setSelection(eLink.length());
            } catch (Throwable e) {
            }
            try {
                eName.setSelection(eName.length());
            } catch (Throwable e) {
            }
        } else {
            finish();
        }
    }

//*****************************************************
    public void onClick(View view) {
        // The fields are refreshed from the views before any branch, so dialogs and next() see
        // what is typed.
        link = getLink();
        name = getName();
        switch (view.getId()) {
            case R.id.edit_fine:
                Cont.Activity(new Intent(Cont.This, AFine.class));
                break;
            case R.id.edit_webv:
                // The browser opens the entry's backup page address when one is stored, and the
                // form closes.
                String HTTP = getLink();
                if (down != null) {
                    if (down.backup.length() != 0) {
                        HTTP = down.backup;
                    }
                }
                Cont.Activity(new Intent(Cont.This, Web.class)
                        .putExtra(INTENT_LINK, HTTP)
                        .putExtra("ModeE", 2));
                finish();
                break;
            case R.id.list_link:
                DialogScreen.showDialog(DialogScreen.IDD_LINKS);
                break;
            case R.id.edit_path:
                // APath is told to start a fresh folder pick before it opens.
                APath.Flag = true;
                APath.Folder = "";
                Cont.Activity(new Intent(Cont.This, APath.class));
                break;
            case R.id.list_name:
                DialogScreen.showDialog(DialogScreen.IDD_NAMES);
                break;

            // The new name gets a timestamp before the extension: "a.zip" becomes "a" + stamp +
            // ".zip". With no dot, or a dot at index 0, the stamp is appended. setText reruns the
            // name watcher, which rechecks for a clash.
            case R.id.load_rename_new:
            case R.id.file_rename_new:
                String newName = getName();
                int pos = newName.lastIndexOf(".");
                try {
                    if (pos > 0) {
                        newName = newName.substring(0, pos) +
                                Cont.dateFormat2.format(new Date()) +
                                newName.substring(pos, newName.length());
                    } else {
                        newName = newName + Cont.dateFormat2.format(new Date());
                    }
                    eName.setText(newName);
                    eName.setSelection(eName.length());
                    loadRepeat.setVisibility(View.GONE);
                    fileRepeat.setVisibility(View.GONE);
                } catch (Throwable e) {
                }
                break;

            // An existing entry is renamed only while it is not started, paused, sizing or in a
            // file operation. Its name is changed at once; the file is renamed on a worker thread.
            case R.id.load_rename_old:
                if (downOld == null) {
                    Cont.Mess(R.string.new20);
                    break;
                }
                if (downOld.flag == Cont.LINK_START | downOld.flag == Cont.LINK_PAUSE | downOld.flag == Cont.LINK_SIZE |
                        downOld.fileflag != Cont.FILE_NONE) {
                    Cont.Mess(R.string.new20);
                    break;
                }
                loadRepeat.setVisibility(View.GONE);
                newName = getName();
                pos = newName.lastIndexOf(".");
                if (pos > 0) {
                    newName = newName.substring(0, pos) +
                            Cont.dateFormat2.format(new Date()) +
                            newName.substring(pos, newName.length());
                } else {
                    newName = newName + Cont.dateFormat2.format(new Date());
                }
                // Final copies are needed because the thread below outlives this call and the
                // statics may change meanwhile.
                final Link entry = downOld;
                final String newLinkName = newName, oldLinkName = entry.name;
                entry.Edit(entry.link, newLinkName);
                new Thread() {
                    public void run() {
                        // Only an entry with a stored path has a file to rename. A missing or
                        // empty old file just points the path at the old name, and a failed rename
                        // restores the old name.
                        if (entry.path.length() != 0) {
                            String folder = entry.path.substring(0, entry.path.lastIndexOf("/"));
                            String fromPath = folder + "/" + oldLinkName;
                            String toPath = folder + "/" + newLinkName;
                            File source = new File(fromPath);
                            File target = new File(toPath);
                            if (source.length() == 0) {
                                entry.path = fromPath;
                            } else if (source.renameTo(target)) {
                                // For a finished entry, Cont.Scan is called with the old path and
                                // false, then with the new path and true.
                                if (entry.flag == Cont.LINK_FULL) {
                                    entry.path = fromPath;
                                    Cont.Scan(entry, false);
                                    entry.path = toPath;
                                    Cont.Scan(entry, true);
                                }
                                else {
                                    entry.path = toPath;
                                }
                            } else {
                                entry.path = fromPath;
                                entry.Edit(entry.link, oldLinkName);
                            }
                        }
                        // Resetting the name text on the UI thread after 100 ms reruns the
                        // watcher, so the clash panels reflect the renamed entry.
                        eName.postDelayed(new Runnable() {
                            public void run() {
                                eName.setText(eName.getText());
                                eName.setSelection(eName.length());
                            }
                        }, 100);
                    }
                }.start();
                break;

            // Removal has the same state guard as renaming. It goes through Links.remFile, and
            // after 500 ms the name text is reset so the watcher finds no clash.
            case R.id.load_remove_old:
                if (downOld == null) {
                    Cont.Mess(R.string.new20);
                    break;
                }
                if (downOld.flag == Cont.LINK_START | downOld.flag == Cont.LINK_PAUSE | downOld.flag == Cont.LINK_SIZE |
                        downOld.fileflag != Cont.FILE_NONE) {
                    Cont.Mess(R.string.new20);
                    break;
                }
                loadRepeat.setVisibility(View.GONE);
                ArrayList<Link> list = new ArrayList<Link>();
                list.add(downOld);
                Links.remFile(list);
                eName.postDelayed(new Runnable() {
                    public void run() {
                        eName.setText(getName());
                        eName.setSelection(eName.length());
                    }
                }, 500);
                break;

            // The clashing file on disk is renamed with a timestamp in its own folder. The panel
            // is hidden only if the rename succeeds; a failure leaves it visible.
            case R.id.file_rename_old:
                newName = getName();
                pos = newName.lastIndexOf(".");
                if (pos > 0) {
                    newName = newName.substring(0, pos) +
                            Cont.dateFormat2.format(new Date()) +
                            newName.substring(pos, newName.length());
                } else {
                    newName = newName + Cont.dateFormat2.format(new Date());
                }
                String oldpath = downOldFile.getAbsolutePath();
                // The new path keeps the folder of the old file, found as everything before the
                // last slash.
                final String newpath = oldpath.substring(0, oldpath.lastIndexOf("/")) + "/" + newName;
                new Thread() {
                    public void run() {
                        if (downOldFile.renameTo(new File(newpath))) {
                            eName.postDelayed(new Runnable() {
                                public void run() {
                                    fileRepeat.setVisibility(View.GONE);
                                }
                            }, 100);
                        }
                    }
                }.start();
                break;

            // The clashing file is deleted off the UI thread, and the panel is hidden only if the
            // delete succeeds.
            case R.id.file_remove_old:
                new Thread() {
                    public void run() {
                        if (downOldFile.delete()) {
                            eName.postDelayed(new Runnable() {
                                public void run() {
                                    fileRepeat.setVisibility(View.GONE);
                                }
                            }, 100);
                        }
                    }
                }.start();
                break;

        }
    }

//*****************************************************
    public boolean onLongClick(View v) {
        // Always returns true, so a long press never also triggers onClick.
        switch (v.getId()) {
            case R.id.edit_webv:
                if (down != null) {
                    if (down.backup.length() != 0) {
                        Cont.Mess(down.backup);
                    }
                }
                break;
        }
        return true;
    }

//*****************************************************
    private boolean next(final boolean flag) {
        // Commits the static form state. It returns false if the address or name is null or empty,
        // or if editing by position without a loaded entry. When editing, it writes the fields
        // into down; a changed name or path is handled on a worker thread that may start the
        // download afterwards, and otherwise down starts when flag is set and it is not finished.
        // For a new entry, an idle entry with the same name is reused, or a new Link is built;
        // this branch returns true even when the existing entry is busy and a message is shown.
        boolean result = false;
        // The null test comes before the length test so length() is never called on null.
        if ((link == null | name == null) == false) {
            if ((link.length() == 0 | name.length() == 0) == false) {
                if (pos != -1) {
                    if (down != null) {
                        down.Edit(link, name);
                        down.path = path.substring(0);
                        down.catalog = catalog.substring(0);
                        down.useragent = useragent.substring(0);
                        down.loads = loads;
                        down.threads = threads;
                        // With no stored path, nothing on disk is moved or renamed.
                        if (down.path.length() != 0) {
                            newn = name;
                            newp = path.substring(0);
                            // oldn and oldp were captured in onCreate when the entry was loaded,
                            // so they describe the file as it was before this edit.
                            if (newn.compareTo(oldn) != 0 | newp.compareTo(oldp) != 0) {
                                // The thread works on final copies so later edits of down or flag
                                // do not affect it.
                                final Link entry = down;
                                final boolean startLoad = flag;
                                new Thread() {
                                    public void run() {
                                        // moving to another folder: copy, then delete the source
                                        move:
                                        if (newp.compareTo(oldp) != 0) {
                                            // The target folder is created first. A missing or
                                            // empty source skips the copy, and entry.path already
                                            // holds the new location.
                                            String fold = newp.substring(0, newp.lastIndexOf("/"));
                                            // The target folder is made before the copy, and also
                                            // before the free-space test reads it.
                                            new File(fold).mkdirs();
                                            File source = new File(oldp);
                                            File target = new File(newp);
                                            entry.length = source.length();
                                            if (entry.length != 0) {
                                                // A copy that would not fit is refused before any
                                                // byte is written, and the path stays on the old
                                                // file.
                                                long freespace = Cont.FreeSpace(fold);
                                                if (freespace < entry.length) {
                                                    Cont.Mess(Cont.String(R.string.s3171) + " " + entry.name);
                                                    entry.path = oldp;
                                                } else {
                                                    // If either stream cannot be opened, the input is
                                                    // closed, the path is restored and the move block is
                                                    // left; the rename step below still runs.
                                                    InputStream is = null;
                                                    OutputStream os;
                                                    try {
                                                        is = new FileInputStream(source);
                                                        os = new FileOutputStream(target);
                                                    }
                                                    catch (FileNotFoundException e) {
                                                        if (is != null) try { is.close(); } catch (Throwable ee) {}
                                                        Cont.Mess(Cont.String(R.string.new13) + " " + entry.name);
                                                        entry.path = oldp;
                                                        break move;
                                                    }
                                                    // While copying, fileflag is REPATH and fileseek
                                                    // counts the bytes copied. Each 64 KiB chunk sleeps
                                                    // 10 ms, so a 1 MiB file (16 chunks) takes at least
                                                    // 160 ms. Setting fileflag to FILE_RENATH from
                                                    // elsewhere aborts the copy through the throw.
                                                    entry.fileflag = Cont.FILE_REPATH;
                                                    byte[] buff = new byte[65536];
                                                    int count;
                                                    entry.fileseek = 0L;
                                                    try {
                                                        while (true) {
                                                            count = is.read(buff);
                                                            if (count == -1) {
                                                                break;
                                                            }
                                                            os.write(buff, 0, count);
                                                            entry.fileseek += count;
                                                            Cont.Sleep(10L);
                                                            if (entry.fileflag == Cont.FILE_RENATH) {
                                                                throw new Throwable();
                                                            }
                                                        }
                                                        try {
                                                            is.close();
                                                        } catch (Throwable e) {
                                                        }
                                                        // A failed flush or close fails the copy, so the
                                                        // source is kept.
                                                        os.flush();
                                                        os.close();
                                                        // For a finished entry, Cont.Scan is called with the
                                                        // old path and false, then with the new path and
                                                        // true.
                                                        if (entry.flag == Cont.LINK_FULL) {
                                                            entry.path = oldp;
                                                            Cont.Scan(entry, false);
                                                            entry.path = newp;
                                                            Cont.Scan(entry, true);
                                                        }
                                                        // The source is deleted only after the copy, flush
                                                        // and close have all succeeded.
                                                        entry.fileflag = Cont.FILE_REMATH;
                                                        source.delete();
                                                    } catch (Throwable e) {
                                                        try {
                                                            is.close();
                                                        } catch (Throwable ee) {
                                                        }
                                                        try {
                                                            os.close();
                                                        } catch (Throwable ee) {
                                                        }
                                                        if (entry.fileflag != Cont.FILE_RENATH) {
                                                            Cont.Mess(Cont.String(R.string.new13) + " " + entry.name);
                                                        }
                                                        entry.path = oldp;
                                                        entry.fileflag = Cont.FILE_RENATH;
                                                        target.delete();
                                                    }
                                                }
                                            }
                                        }
                                        // The rename happens in the folder of entry.path, which is
                                        // the new folder after a successful move and the old one
                                        // otherwise. If it fails, both name and path are reverted.
                                        if (newn.compareTo(oldn) != 0) {
                                            // oldp and newp become full paths in the folder of
                                            // entry.path: folder "/sd/x" with oldn "a.bin" gives
                                            // oldp "/sd/x/a.bin".
                                            entry.fileflag = Cont.FILE_RENAME;
                                            String fold = entry.path.substring(0, entry.path.lastIndexOf("/"));
                                            oldp = fold + "/" + oldn;
                                            newp = fold + "/" + newn;
                                            File source = new File(oldp);
                                            File target = new File(newp);
                                            // A missing or empty file has length 0, so only the
                                            // path is set and no rename is tried.
                                            if (source.length() == 0) {
                                                entry.path = oldp;
                                            } else if (source.renameTo(target)) {
                                                if (entry.flag == Cont.LINK_FULL) {
                                                    entry.path = oldp;
                                                    Cont.Scan(entry, false);
                                                    entry.path = newp;
                                                    Cont.Scan(entry, true);
                                                }
                                                else {
                                                    entry.path = newp;
                                                }
                                            } else {
                                                Cont.Mess(Cont.String(R.string.new14) + " " + entry.name);
                                                entry.path = oldp;
                                                entry.Edit(entry.link, oldn);
                                            }
                                        }
                                        // The file operation is over; the download starts only if
                                        // requested and not already finished.
                                        entry.fileflag = Cont.FILE_NONE;
                                        if ((entry.flag != Cont.LINK_FULL) & startLoad) {
                                            entry.Start();
                                        }
                                    }
                                }.start();
                            } else {
                                // Name and path are unchanged, so no file work is needed; the
                                // download starts only if requested and not finished.
                                if (down.flag != Cont.LINK_FULL) {
                                    result = true;
                                }
                                if ((flag) & result) {
                                    down.Start();
                                }
                            }
                            result = true;
                        } else {
                            // An entry with no path has no file to move, so only the start
                            // decision applies.
                            if (down.flag != Cont.LINK_FULL) {
                                result = true;
                            }
                            if ((flag) & result) {
                                down.Start();
                            }
                            result = true;
                        }
                    }
                } else {
                    // A same-name entry is reused only with no file operation running and when it
                    // is stopped, in error or finished. An error is reset to stopped so Start can
                    // run it again.
                    if (downOld != null) {
                        down = downOld;
                        if ((down.fileflag == Cont.FILE_NONE) & (down.flag == Cont.LINK_STOP | down.flag == Cont.LINK_ERROR | down.flag == Cont.LINK_FULL)) {
                            down.Edit(link, name);
                            // Cookies are replaced only when new ones came with the intent and
                            // their hash differs from the stored ones.
                            if ((cookies.length() != 0) & cookies.hashCode() != down.cookies.hashCode()) {
                                down.cookies = cookies.substring(0);
                            }
                            if (down.flag == Cont.LINK_ERROR) {
                                down.flag = Cont.LINK_STOP;
                            }
                            if (down.flag != Cont.LINK_FULL) {
                                result = true;
                            }
                            if ((flag) & result) {
                                down.Start();
                            }
                        } else {
                            Cont.Mess(R.string.new20);
                        }
                    } else {
                        // A new Link takes every static field, including the probe's size and
                        // referer and the intent's backup and cookies.
                        down = new Link(link, name);
                        down.catalog = catalog.substring(0);
                        down.useragent = useragent.substring(0);
                        down.path = path.substring(0);
                        down.loads = loads;
                        down.threads = threads;
                        down.size = size;
                        down.referer = referer;
                        down.backup = backup.substring(0);
                        down.cookies = cookies.substring(0);
                        if (flag) {
                            down.Start();
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

//*****************************************************
    private void buttonFlag(String in) {
        // Both watchers call this with their own text, so the buttons follow whichever field
        // changed last: an empty field disables both.
        boolean flag = true;
        if (in.length() == 0) {
            flag = false;
        }
        buttonOkay.setEnabled(flag);
        buttonLoad.setEnabled(flag);
    }

//*****************************************************
    private static String getLink() {
        // Static, so the dialogs and watchers can read it; it needs the views from onCreate, and
        // surrounding spaces are trimmed.
        return eLink.getText().toString().trim();
    }

//*****************************************************
    private static String getName() {
        return eName.getText().toString().trim();
    }

//*****************************************************
    protected void onResume() {
        super.onResume();
        // asyncUpdate delivers probe results only while Activ is set.
        Activ = this;
        Focus = true;
    }

//*****************************************************
    protected void onPause() {
        // The open chooser is dismissed before pausing so no dialog outlives the window. Clearing
        // Activ makes asyncUpdate skip this instance.
        DialogScreen.dismissDialog();
        Activ = null;
        Focus = false;
        super.onPause();
    }

//*****************************************************
    public static void asyncUpdate() {
        // Runs the probe result on the UI thread of the resumed form. It copies size, referer,
        // page flag and server name into the statics and updates the views. On an error the
        // probe's message is shown. A page switches the load button to the browser role, and a
        // non-zero size is shown through Cont.Mkb. downNew is cleared afterwards so the next
        // address edit can start a new probe. With no resumed form, nothing runs and downNew stays
        // set.
        if (Activ != null) {
            Activ.runOnUiThread(new Runnable() {
                public void run() {
                    if (downNew != null & buttonLoad != null & lProg != null & lName != null & eSize != null) {
                        try {
                            size = downNew.size;
                            referer = downNew.referer;
                            pageflag = downNew.webflag;
                            clipName = downNew.httpname;
                            lProg.setVisibility(View.GONE);
                            if (clipName.length() != 0) {
                                lName.setVisibility(View.VISIBLE);
                            }
                            if (downNew.flag == Cont.LINK_ERROR) {
                                Cont.Mess(downNew.mess);
                            }
                            if (downNew.webflag) {
                                buttonLoad.setText(Cont.String(R.string.s2463));
                                Browser.setVisibility(View.GONE);
                                if (noteFlag) {
                                    noteFlag = ANote.Start(NOTE_SETBROW);
                                }
                            }
                            if (size != 0) {
                                eSize.setVisibility(View.VISIBLE);
                                eSize.setText(" (" + Cont.Mkb(size) + ") ");
                            }
                        } catch (Throwable e) { }
                    }
                    downNew = null;
                }
            });
        }
    }

//*****************************************************
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // ModeE is saved so onCreate can restore it instead of reading the intent again.
        out.putInt("ModeE", ModeE);
    }

//*****************************************************
    private static Activity mActivity;
    /**
     * Keeps one reference to the latest chooser so onPause can dismiss it; showing a new one
     * replaces the reference without dismissing the old dialog.
     */
    private static class DialogScreen {
        private static AlertDialog dialog;

        public static void dismissDialog() {
            if (dialog != null) {
                try { dialog.dismiss(); } catch (Throwable e) { }
            }
            dialog = null;
        }

        /**
         * Returns false and clears the reference when the builder cannot show, for example on a
         * closed window.
         */
        public static boolean showDialog(AlertDialog.Builder builder) {
            boolean result = false;
            try {
                dialog = builder.show();
                result = true;
            } catch (Throwable e) {
                dialog = null;
            }
            return result;
        }

        public static final int IDD_LINKS = 1;
        public static final int IDD_NAMES = 2;

        /**
         * Builds a chooser only while mActivity is set and not finishing. Each clipboard line
         * becomes an address item, with carriage returns stripped. Choosing an item sets the
         * address field, which fires its watcher and a new probe.
         */
        public static void showDialog(int ID) {
            if (mActivity != null) if (!mActivity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(true);
                switch (ID) {
                    case IDD_LINKS:
                        final String[] list_link = clipLink.replace("\r", "").split("\n");
                        if (list_link.length != 0) {
                            builder.setItems(list_link, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    eLink.setText(list_link[item].trim());
                                }
                            });
                            showDialog(builder);
                        }
                        break;

                    // The name list is the server-reported name, plus the name from the address
                    // when it differs. With clipName "report.pdf" and an address ending in
                    // "file.pdf", both are offered.
                    case IDD_NAMES:
                        String list_name_add = clipName;
                        if (clipName.compareTo(Cont.Name(getLink())) != 0) {
                            list_name_add = list_name_add + "\n" + Cont.Name(getLink());
                        }
                        final String[] list_name = list_name_add.split("\n");
                        builder.setItems(list_name, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                eName.setText(list_name[item]);
                            }
                        });
                        showDialog(builder);
                        break;
                }
            }
        }
    }
}
