/*
 * Folder-picker dialog that builds a full download path and hands it back to AEditor or AFine, as
 * chosen by the static Flag. onCreate seeds path and catalog from the chosen target, falling back
 * to a per-host profile or the global defaults, and derives the starting Folder. The shared static
 * Folder keeps the last browsed directory across launches. onResume, row clicks and FillFolderList
 * keep the header text and directory list in sync with Folder. The confirm button writes Folder,
 * optional category subfolder and file name back to the target and closes the dialog.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Host;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class APath extends Activity implements OnClickListener, OnItemClickListener, Comparator<File> {
	private static Host profile;
	public static String Folder;
	/**
	 * True sends the result to AEditor and false sends it to AFine; it also picks which of them
	 * onCreate reads from.
	 */
	public static boolean Flag;
	private Button buttonCanc, buttonOkay;
	private CheckBox checkCats;
	private ListView List;
	/**
	 * catalog holds the text "true" or "false", and every check tests length()==4 to mean "true".
	 */
	private String link, name, path, host, catalog;
	private int extn;
	
	static {
		Flag = true;
		Folder = "";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Cont.Service(getApplicationContext());
		setTheme(Cont.ThemeDialog());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.activity_path);	
		} catch(Throwable e) {
			finish();
			return; 
		}
		buttonOkay = (Button) findViewById(R.id.path_canc);
		buttonCanc = (Button) findViewById(R.id.path_okay);
		buttonOkay.setText(R.string.edtedit);
		buttonCanc.setText(R.string.canc);		
		buttonOkay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: Folder "/sdcard/Dl", catalog "true", Cont.Folders()[extn] equal to X,
				// name "a.mp4" gives "/sdcard/Dl/X/a.mp4". With catalog "false" the result is
				// "/sdcard/Dl/a.mp4".
				path = Folder + (catalog.length()==4 ? "/" + Cont.Folders()[extn] : "") + "/" + name;
				if(Flag) {
					AEditor.path = path;
					AEditor.catalog = catalog;
				} else {
					AFine.path = path;
					AFine.catalog = catalog;
				}
				finish();
			}
		});
		buttonCanc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		((ImageButton) findViewById(R.id.path_adds)).setOnClickListener(this);
		checkCats = (CheckBox) findViewById(R.id.path_cats);
		checkCats.setOnClickListener(this);
		List = (ListView) findViewById(R.id.path_dirs);
		List.setOnItemClickListener(this);
		try {
			if(AEditor.down == null) {
				link = AEditor.link.substring(0);
				name = AEditor.name.substring(0);
				extn = Cont.Extn(name);
			} else {
				link = AEditor.down.link.substring(0);
				name = AEditor.down.name.substring(0);
				extn = AEditor.down.extn;
			}
			if(name.length() == 0 & Flag) buttonOkay.setEnabled(false);
			if(Flag) {
				path = AEditor.path;
				catalog = AEditor.catalog;
				host = link.substring(0);
				if(host.startsWith("http://")) host = host.substring(7);
				else if(host.startsWith("https://")) host = host.substring(8);
				int end = host.indexOf("/");
				if(end != -1) host = host.substring(0, end);
				profile = Hosts.getHost(host);
				if(profile == null) {
					// Empty values are filled from the host profile when one exists, otherwise
					// from Pref.CATS_FLAG and Pref.DOWN_DIRS.
					if(catalog.length() == 0) catalog = Pref.CATS_FLAG ? "true" : "false";
					if(path.length() == 0) path = Pref.DOWN_DIRS + (catalog.length()==4 ? "/" + Cont.Folders()[extn] : "") + "/" + name;
				} else {
					if(catalog.length() == 0) catalog = profile.catalog.substring(0);
					if(path.length() == 0) path = profile.path.substring(0) + (catalog.length()==4 ? "/" + Cont.Folders()[extn] : "") + "/" + name;
				}
			} else {
				path = AFine.path;
				catalog = AFine.catalog;
			}
			// Folder is recomputed only when empty, so a directory browsed earlier is kept.
			// Example: path "/sdcard/Dl/X/a.mp4" gives "/sdcard/Dl/X". If "X" matches an entry in
			// Cont.Folders(), it is trimmed to "/sdcard/Dl". A path without "/" throws, and the
			// catch closes the dialog.
			if(Folder.length() == 0) {
				if(path.length() == 0) Folder = Pref.DOWN_DIRS.substring(0);
				else {
					Folder = path.substring(0, path.lastIndexOf("/"));
					int last = Folder.lastIndexOf("/"); 
					if(last != -1) {
						String end = Folder.substring(last+1);
						for(String line : Cont.Folders()) if(line.compareTo(end) == 0) {
							Folder = Folder.substring(0, last);
							break;
						}
					}
				}
			}
		} catch(Throwable e) {
			finish();
		}		
	}
	/**
	 * Creates Folder if it is missing and rebuilds the list. This also runs on return from
	 * AFolder, so a newly added folder shows up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		new File(Folder).mkdirs();
		FillFolderList();
		checkCats.setChecked(catalog.length()==4);
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.path_adds:
			Cont.Activity(new Intent(Cont.This, AFolder.class));
			break;
		case R.id.path_cats:
			// Toggling only changes the category suffix in the header. The path itself is built
			// when confirming.
			if(checkCats.isChecked()) catalog = "true";
			else catalog = "false";
			((TextView) findViewById(R.id.path_path)).setText(Folder + ((catalog.length()==4)?" + /"+Cont.Folders()[extn]:""));
			break;
		}
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
		TextView folderText = (TextView) item.findViewById(R.id.folder_item2);
		// The row's hidden second text holds the absolute path, so clicking a row descends into it
		// or, for "..", goes up.
		Folder = folderText.getText().toString();		
		FillFolderList();
	}
	@Override
	public int compare(File f1, File f2) {
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
	/**
	 * The list always starts with "..", followed only by subdirectories. If listFiles returns
	 * null, the sort or the loop throws, the catches swallow it, and only ".." is shown.
	 */
	private void FillFolderList() {
		((TextView) findViewById(R.id.path_path)).setText(Folder + ((catalog.length()==4)?" + /"+Cont.Folders()[extn]:""));
		File[] Dirs = null;
		try {
			File dir = new File(Folder);
			Dirs = dir.listFiles(); 
			Arrays.sort(Dirs, this);
		} catch(Throwable e) {}
		List<Map<String, ?>> dirs = new Vector<Map<String, ?>>();
		HashMap<String, String> dir = new HashMap<String, String>();
		String prev = "/";
		int last = Folder.lastIndexOf("/");
		// A top-level folder such as "/sdcard" has its last slash at index 0, so its parent stays
		// "/".
		if(last > 0) prev = Folder.substring(0, last);
		dir.put("Name", "..");  
		dir.put("Path", prev);
		dirs.add(dir);
		try {
			for(File file : Dirs) {
				if(file.isDirectory()) {
					dir = new HashMap<String, String>();
					dir.put("Name", file.getName());  
					dir.put("Path", file.getAbsolutePath());
					dirs.add(dir);
				}
			} 
		} catch (Throwable e) {}
		List.setAdapter(new SimpleAdapter(this, dirs, R.layout.item_path, new String[] {"Name", "Path"}, new int[] {R.id.folder_item1, R.id.folder_item2}));
	}
}
