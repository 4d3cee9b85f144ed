/*
 * Edits the download settings of one item on a dialog-styled screen: whether files go into a
 * category subfolder (kept as the string "true" or "false"), the user agent, the target folder,
 * and the counts of loads and threads. onCreate reads the values from AEditor and fills empty or
 * zero ones from the stored profile for the link's host or from Pref defaults, then builds the
 * full path. onResume pushes the values into the widgets, whose listeners write edits back into
 * the static fields. The host button adds, updates or removes a Host profile in Hosts and Hostd,
 * and the confirm button copies the values back to AEditor.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Host;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hostd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hosts;

import java.util.ArrayList;

public class AFine extends Activity implements View.OnClickListener {
	
	/**
	 * Keeps the dialog it last showed in a static field so dismissDialog can close it from
	 * onPause.
	 */
	public static class DialogScreen {
		
		public static final int IDD_HOSTS = 1;
		public static final int IDD_USERS = 2;
		
		private static AlertDialog dialog = null;
		
		public static void dismissDialog() {
			
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Throwable e) {
					;
				}
			}
			
			dialog = null;
		}
		
		/**
		 * Returns false and clears the reference when showing the dialog throws.
		 */
		public static boolean showDialog(AlertDialog.Builder b) {
			
			boolean OK = true;
			try {
				dialog = b.show();
			} catch (Throwable e) {
				OK = false;
				dialog = null;
			}

			return OK;
		}
		
		/**
		 * Does nothing when no screen is attached or the screen is finishing, so no dialog is
		 * built on a dying window.
		 */
		public static void showDialog (int ID) {
			
			if (mActivity == null || mActivity.isFinishing()) {
				return;
			}
			
			AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
			b.setCancelable(true);
			
			switch (ID) {
			
			case IDD_HOSTS : 
				
				// Lists the host names of the stored profiles; picking one puts it into the host
				// field, whose watcher then loads that profile.
				ArrayList<String> list_host_temp = new ArrayList<String>();
				for (Host line : Hosts.listClone()) {
					list_host_temp.add(line.host);
				}
				
				final String[] list_host = list_host_temp.toArray(new String[list_host_temp.size()]);
				// With no stored profiles, no dialog is shown.
				if (list_host.length != 0) {
					b.setItems(list_host, new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int item) {
			            	if (0 <= item | item < list_host.length) {
			            		editName.setText(list_host[item]);
			            	}
			            }
			        });
					showDialog(b);
				}
				
				break;
			case IDD_USERS:
				
				// Entry 0 stands for the device's own user agent held in Cont.User; other entries
				// take the string at the same index of Cont.Useragents().
				final String[] list_brow = Cont.Browers();
				final String[] list_user = Cont.Useragents();
				
				b.setItems(list_brow, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int item) {
		            	if (item == 0) {
		            		editUser.setText(Cont.User);
		            	} else if (0 <= item | item <= 5) {
		            		editUser.setText(list_user[item]);
		            	}
		            }
		        });
				showDialog(b);
				
				break;
			}
			
		}
	}
	
	/**
	 * Static so the nested DialogScreen can reach the screen; onDestroy clears it.
	 */
	private static Activity	mActivity;
	
	/**
	 * True when an existing profile differs from the edited values, so the host button updates
	 * that profile instead of removing it.
	 */
	private static boolean	flag;
	private static Host		profile;
	
	/**
	 * Index into Cont.Folders() that picks the category subfolder for this file's type.
	 */
	private static int		extn;
	public static int		loads, threads;
	public static String	path, host, catalog, useragent,
	folder;
	/**
	 * Last seen value of each setting, used by the listeners to detect a real change and by
	 * onCreate to hold profile or Pref defaults; folder3 is the folder restored when the path
	 * field is emptied.
	 */
	private static int		loads2, threads2;
	private static String	name, link, 
	catalog2, useragent2, folder2, folder3;
	
	private EditText		editPath;
	private static EditText	editName, editUser;
	private TextView		textLoads, textThreads;
	private SeekBar			seekLoads, seekThreads;
	private ImageButton		buttonCont;
	private Button			buttonOkay, buttonCanc;
	private CheckBox		checkCats;
	
	@Override
	public void onCreate(Bundle z) {
		
		Cont.Service(getApplicationContext());
		
		// The theme must be set before super.onCreate, and the no-title feature must be requested
		// before setContentView, or Android rejects it.
		setTheme(Cont.ThemeDialog());
		super.onCreate(z);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			setContentView(R.layout.activity_fine);
		} catch (Throwable e) {
			finish();
			return;
		}
		mActivity = this;
		
		// Cont.User is filled once with the WebView's default user agent, or with the first preset
		// if no WebView can be created.
		if (Cont.User == null) {
			try {
				Cont.User = new WebView(mActivity).
				getSettings().getUserAgentString();
			} catch (Throwable e) {
				Cont.User = Cont.Useragents()[0];
			}
		}
		
		((TextView) findViewById(R.id.fine_user_name)).
		setText(Cont.String(R.string.s3100) + ":");
		((TextView) findViewById(R.id.fine_path_name)).
		setText(Cont.String(R.string.set02) + ":");
		editUser = ((EditText) findViewById(R.id.fine_user_edit));
		editPath = (EditText) findViewById(R.id.fine_path_edit);
		seekLoads = (SeekBar) findViewById(R.id.fine_load_seek);
		seekThreads = (SeekBar) findViewById(R.id.fine_thrd_seek);
		textLoads = (TextView) findViewById(R.id.fine_load_text);
		textThreads = (TextView) findViewById(R.id.fine_thrd_text);
		editName = (EditText) findViewById(R.id.fine_host_name);
		checkCats = (CheckBox) findViewById(R.id.fine_checkox);
		// The seek listeners add 1 to the progress, so loads range over 1..3 and threads over
		// 1..9.
		seekLoads.setMax(2);
		seekThreads.setMax(8);
		
		buttonOkay = (Button) findViewById(R.id.fine_canc);
		buttonCanc = (Button) findViewById(R.id.fine_okay);
		buttonOkay.setText(R.string.edtedit);
		buttonCanc.setText(R.string.canc);
		
		buttonOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AEditor.catalog = catalog.substring(0);
				AEditor.useragent = useragent.substring(0);
				AEditor.path = path.substring(0);
				AEditor.loads = loads;
				AEditor.threads = threads;
				finish();
			}
		});
		
		buttonCanc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		buttonCont = (ImageButton) findViewById(R.id.fine_host_add);
		buttonCont.setOnClickListener(this);
		((ImageButton) findViewById(R.id.fine_path_list)).
		setOnClickListener(this);
		((ImageButton) findViewById(R.id.fine_user_list)).
		setOnClickListener(this);
		((ImageButton) findViewById(R.id.fine_host_list)).
		setOnClickListener(this);
		
		// A download being edited (AEditor.down) supplies link, name and type; otherwise the raw
		// link and name are used and the type comes from the name. Any failure here closes the
		// screen.
		try {
			if (AEditor.down == null) {
				link = AEditor.link.substring(0);
				name = AEditor.name.substring(0);
				extn = Cont.Extn(name);
			} else {
				link = AEditor.down.link.substring(0);
				name = AEditor.down.name.substring(0);
				extn = AEditor.down.extn;
			}
			// Without a file name there is no path to build, so confirming is disabled.
			if (name.length() == 0) {
				buttonOkay.setEnabled(false);
			}
			catalog = AEditor.catalog.substring(0);
			useragent = AEditor.useragent.substring(0);
			path = AEditor.path.substring(0);
			loads = AEditor.loads;
			threads = AEditor.threads;
			
			host = Cont.Host(link);
			editName.setText(host);
			profile = Hosts.getHost(host);
			// With no profile for this host, the defaults come from Pref; user agent index 0 means
			// the device's own.
			if (profile == null) {
				buttonCont.setImageResource(R.drawable.edit_add);
				catalog2 = (Pref.CATS_FLAG) ? "true" : "false";
				useragent2 = (Pref.DOWN_USERAGENT() == 0 ? Cont.User : 
					Cont.Useragents()[Pref.DOWN_USERAGENT()]);
				folder2 = Pref.DOWN_DIRS.substring(0);
				loads2 = Pref.DOWN_LOADS();
				threads2 = Pref.DOWN_THREADS();
			} else {
				// The lookup can return a profile stored under a different host string; the field
				// then shows the stored one.
				if (profile.host.compareTo(host) != 0) {
					editName.setText(profile.host);
				}
				buttonCont.setImageResource(R.drawable.stat_remove);
				catalog2 = profile.catalog.substring(0);
				useragent2 = profile.useragent.substring(0);
				folder2 = profile.path.substring(0);
				loads2 = profile.loads;
				threads2 = profile.threads;
			}
			// Only empty or zero values are filled in, so settings already chosen in AEditor take
			// precedence over the profile or the defaults.
			if (catalog.length() == 0) {
				catalog = catalog2.substring(0);
			}
			if (useragent.length() == 0) {
				useragent = useragent2.substring(0);
			}
			// A catalog2 of length 4 is "true", so the category folder goes between folder and
			// name: folder2 "/sdcard/Download", category "Video" and name "a.mp4" give
			// "/sdcard/Download/Video/a.mp4", and with "false" the result is
			// "/sdcard/Download/a.mp4".
			if (path.length() == 0) {
				path = folder2 + (catalog2.length() 
						== 4 ? "/" + Cont.Folders()[extn] : "") + "/" + name;
			}
			if (loads == 0) {
				loads = loads2;
			}
			if (threads == 0) {
				threads = threads2;
			}
	    } catch (Throwable e) {
			finish();
	    	return;
	    }
		
		// The watchers are added only after the initial values are set, so the setText calls above
		// do not reload a profile.
		flag = false;
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
				// A matching profile replaces all the current values and onResume redraws the
				// widgets; with no match only the icon changes and the values stay.
				host = s.toString().trim();
				profile = Hosts.getHost(host);
				if (profile == null) {
					buttonCont.setImageResource(R.drawable.edit_add);
				} else {
					// An exact match already holds these values (remove icon); a match under
					// another host string is offered for update.
					if (profile.host.compareTo(host) == 0) {
						buttonCont.setImageResource(R.drawable.stat_remove);
						flag = false;
					} else {
						buttonCont.setImageResource(R.drawable.stat_create);
						flag = true;
					}
					catalog2 = profile.catalog.substring(0);
					useragent2 = profile.useragent.substring(0);
					folder2 = profile.path.substring(0);
					loads2 = profile.loads;
					threads2 = profile.threads;
					catalog = catalog2.substring(0);
					useragent = useragent2.substring(0);
					folder = folder2.substring(0);
					loads = loads2;
					threads = threads2;
					path = folder2 + (catalog2.length() 
							== 4 ? "/" + Cont.Folders()[extn] : "") + "/" + name;
					onResume();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, 
					int start, int count, int after) {
				;
			}
			@Override
			public void onTextChanged(CharSequence s, 
					int start, int before, int count) {
				;
			}
		});
		
		editUser.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				useragent = s.toString().trim();
				// useragent2 holds the last text seen, so only a real difference marks the profile
				// as changed.
				if (useragent.compareTo(useragent2) != 0) {
					onChange();
				}
				useragent2 = useragent.substring(0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, 
					int start, int count, int after) {
				;
			}
			@Override
			public void onTextChanged(CharSequence s, 
					int start, int before, int count) {
				;
			}
		});
		
		editPath.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				folder = s.toString().trim();
				// An emptied field is refilled with folder3, which runs this watcher again with a
				// non-empty value.
				if (folder.length() == 0) {
					try {
						editPath.setText(folder3);
					} catch (Throwable e) {
						;
					}
				} else {
					if (folder.compareTo(folder2) != 0) {
						onChange();
					}
					folder2 = folder.substring(0);
					path = folder2 + (catalog2.length() == 4 ? 
							"/" + Cont.Folders()[extn] : "") 
							+ "/" + name;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, 
					int start, int count, int after) {
				;
			}
			@Override
			public void onTextChanged(CharSequence s, 
					int start, int before, int count) {
				;
			}
		});
		
		editName.setOnKeyListener(new Main.OnKeyListener());
		editUser.setOnKeyListener(new Main.OnKeyListener());
		editPath.setOnKeyListener(new Main.OnKeyListener());
		
		checkCats.
		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, 
					boolean isChecked) {
				// Resetting the path field reruns its watcher, which adds or drops the category
				// subfolder in path.
				catalog = (isChecked) ? "true" : "false";
				if (catalog.compareTo(catalog2) != 0) {
					onChange();
				}
				catalog2 = catalog.substring(0);
				editPath.setText(folder);
			}
		});
		
		seekLoads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, 
					int seek, boolean fromUser) {
				// Progress is zero-based, so progress 0 means one load.
				loads = seek + 1;
				textLoads.setText(": " + loads);
				if (loads != loads2) {
					onChange();
				}
				loads2 = loads;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seek) {
				;
			}
		});
		
		seekThreads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, 
					int seek, boolean fromUser) {
				threads = seek + 1;
				textThreads.setText(": " + threads);
				if (threads != threads2) {
					onChange();
				}
				threads2 = threads;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seek) {
				;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fine_host_list :
			DialogScreen.showDialog(AFine.DialogScreen.IDD_HOSTS);
			break;
		case R.id.fine_host_add :
			if (host.length() == 0) {
				return;
			}
			// With no profile, one is created from the current values and stored in Hosts and
			// Hostd. With flag set, the current values are copied into the existing profile.
			// Otherwise the profile is removed from both.
			if (profile == null) {
				profile = new Host();
				profile.host = host.substring(0);
				profile.path = folder.substring(0);
				profile.catalog = catalog.substring(0);
				profile.useragent = useragent.substring(0);
				profile.loads = loads;
				profile.threads = threads;
				Cont.Mess(Cont.String(R.string.new09) + " " + profile.host);
				Hosts.hostInsert(profile);
				Hostd.dataInsert(profile);
				flag = false;
				buttonCont.setImageResource(R.drawable.stat_remove);
			} else {
				if (flag) { // modify
					profile.host = host.substring(0);
					profile.path = folder.substring(0);
					profile.catalog = catalog.substring(0);
					profile.useragent = useragent.substring(0);
					profile.loads = loads;
					profile.threads = threads;
					flag = false;
					buttonCont.setImageResource(R.drawable.stat_remove);
					Cont.Mess(Cont.String(R.string.new10) + " " + profile.host);
				} else { // delete
					Cont.Mess(Cont.String(R.string.new11) + " " + profile.host);
					Hosts.hostRemove(profile);
					Hostd.dataRemove(profile);
					profile = null;
					flag = false;
					buttonCont.setImageResource(R.drawable.edit_add);
				}
			}
			break;
		case R.id.fine_user_list :
			DialogScreen.showDialog(AFine.DialogScreen.IDD_USERS);
			break;
		case R.id.fine_path_list :
			// APath's static choice is reset before it opens; onResume redraws the widgets from
			// path when this screen returns.
			APath.Flag = false;
			APath.Folder = "";
			Cont.Activity(new Intent(Cont.This, APath.class));
			break;
		default : break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cuts off the file name, then drops a trailing category folder:
		// "/sdcard/Download/Video/a.mp4" gives "/sdcard/Download" when "Video" is one of
		// Cont.Folders().
		folder = path.substring(0, path.lastIndexOf("/"));
		int pos = folder.lastIndexOf("/");
		if (pos != -1) {
			String name = folder.substring(pos + 1);
			for (String line : Cont.Folders()) {
				if (line.compareTo(name) == 0) {
					folder = folder.substring(0, pos);
					break;
				}
			}
		}
		folder3 = folder.substring(0);
		// These setText calls run the watchers above, which update folder2, path and the change
		// flag.
		editPath.setText(folder);
		editUser.setText(useragent);
		checkCats.setChecked(catalog.length() == 4);
		// Unchecking a box that is already unchecked does not run its listener, so the change
		// check for "false" is done here.
		if (catalog.length() == 5) {
			if (catalog.compareTo(catalog2) != 0) {
				onChange();
			}
			catalog2 = catalog.substring(0);
		}
		// Setting a progress the bar already has does not run its listener, so at progress 0 the
		// label and the change check are done here; for example, loads 1 sets progress 0.
		seekLoads.setProgress(loads - 1);
		if (seekLoads.getProgress() == 0) {
			textLoads.setText(": " + loads);
			if (loads != loads2) {
				onChange();
			}
			loads2 = loads;
		}
		seekThreads.setProgress(threads - 1);
		if (seekThreads.getProgress() == 0) {
			textThreads.setText(": " + threads);
			if (threads != threads2) {
				onChange();
			}
			threads2 = threads;
		}
	}
	
	/**
	 * Switches the host button to update mode the first time a setting differs from an existing
	 * profile; without a profile there is nothing to update.
	 */
	private void onChange() {
		if ((profile != null) & !flag) {
			flag = true;
			buttonCont.setImageResource(R.drawable.stat_create);
		}
	}
	
	@Override
	protected void onPause() {
		// Closes any open list dialog so it does not outlive the screen's window.
		DialogScreen.dismissDialog();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Saves the profile store once when the screen ends, covering the adds, updates and
		// removes made here.
		Hostd.dataSave();
		// The static references let go of this screen and its views.
		if (mActivity == this) { mActivity = null; editName = null; editUser = null; }
		super.onDestroy();
	}
}
