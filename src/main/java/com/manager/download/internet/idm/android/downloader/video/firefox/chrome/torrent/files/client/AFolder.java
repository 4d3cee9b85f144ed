/*
 * Asks for the name of a new folder on a dialog-styled screen and suggests entries from
 * Cont.Folders() as the user types. The text watcher keeps the trimmed name in the static Name and
 * enables the confirm button only while that name is non-empty. Confirming appends the name as a
 * new segment to APath.Folder and closes the screen; cancelling closes it with no change.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

public class AFolder extends Activity {
	
	public static String Name; 
	private AutoCompleteTextView newName;
	private Button buttonOkay, buttonCanc;
	
	@Override
	public void onCreate(Bundle z) {
		
		Cont.Service(getApplicationContext());
		
		setTheme(Cont.ThemeDialog());
		super.onCreate(z);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			setContentView(R.layout.activity_folder);
		} catch (Throwable e) {
			finish();
			return;
		}
		
		newName = (AutoCompleteTextView) findViewById(R.id.folder_name);
		newName.setAdapter(
				new ArrayAdapter<String>(this, 
						android.R.layout.simple_dropdown_item_1line, 
						Cont.Folders()));

		newName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				Name = s.toString().trim();
				if (Name.length() != 0) {
					buttonOkay.setEnabled(true);
				} else {
					buttonOkay.setEnabled(false);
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

		newName.setOnKeyListener(new Main.OnKeyListener());
		
		buttonOkay = (Button) findViewById(R.id.folder_canc);
		buttonCanc = (Button) findViewById(R.id.folder_okay);
		// Starts disabled because the field starts empty; the watcher above can refer to
		// buttonOkay only because text edits come after this assignment.
		buttonOkay.setEnabled(false);

		buttonOkay.setText(R.string.okay);
		buttonCanc.setText(R.string.canc);
		
		buttonOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, APath.Folder "/sdcard" and Name "music" give "/sdcard/music".
				APath.Folder += "/" + Name;
				finish();
			}
		});
		
		buttonCanc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
