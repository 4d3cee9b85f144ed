/*
 * Shows a one-time notice dialog for one of five notice types, each gated by a matching on/off
 * preference in Pref. Callers build a Note and pass it to Start, which stores it in a static field
 * and launches this activity only when that type's preference is still on. onCreate then reads the
 * static note to pick the message text. Pressing the OK button turns the preference off and saves
 * it, so that notice type is not shown again.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ANote extends Activity implements OnClickListener {
	private static Note note;

	/**
	 * Returns false when the dialog was launched and true otherwise. Each Note can trigger at most
	 * once: its flag starts true, is replaced by the preference for its type and is then cleared.
	 * For example, NOTE_BADLINK with Pref.NOTE_BADLINK off returns true and shows nothing.
	 */
	public static boolean Start(Note item) {
		boolean back = true;
		if(item.flag) {
			note = item;
			switch(note.type) {
			case Cont.NOTE_BIGSIZE:
				note.flag = Pref.NOTE_BIGSIZE;
				break;
			case Cont.NOTE_BADNAME:
				note.flag = Pref.NOTE_BADNAME;
				break;
			case Cont.NOTE_BADLINK:
				note.flag = Pref.NOTE_BADLINK;
				break;
			case Cont.NOTE_SETBROW:
				note.flag = Pref.NOTE_SETBROW;
				break;
			case Cont.NOTE_URLBROW:
				note.flag = Pref.NOTE_URLBROW;
			}
			if(note.flag) {
				Cont.Activity(new Intent(Cont.This, ANote.class));	
				back = false;
			}
			// Cleared on both branches, so passing the same Note again returns true without
			// launching anything.
			note.flag = false;
		}
		return back;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Cont.Service(getApplicationContext());
		setTheme(Cont.ThemeDialog());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.activity_note);	
		} catch(Throwable e) {
			finish();
			return; 
		}
		String text = "";
		if(note == null) finish();
		else if(note.type == 0) finish();
		else {
			switch(note.type) {
			case Cont.NOTE_BIGSIZE:
				text = Cont.String(R.string.s2253);
				break;
			case Cont.NOTE_BADNAME:
				text = Cont.String(R.string.s2254);
				break;
			case Cont.NOTE_BADLINK:
				text = Cont.String(R.string.s2256);
				break;
			case Cont.NOTE_SETBROW:
				text = Cont.String(R.string.s2691);
				break;
			case Cont.NOTE_URLBROW:
				text = Cont.String(R.string.s2783);
			}
			((Button) findViewById(R.id.note_okay)).setOnClickListener(this);
			((Button) findViewById(R.id.note_okay)).setTag(note);
			((TextView) findViewById(R.id.note_text)).setText(text);
		}
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.note_okay:
			switch(((Note) view.getTag()).type) {
			case Cont.NOTE_BIGSIZE:
				Pref.NOTE_BIGSIZE = false;
				break;
			case Cont.NOTE_BADNAME:
				Pref.NOTE_BADNAME = false;
				break;
			case Cont.NOTE_BADLINK:
				Pref.NOTE_BADLINK = false;
				break;
			case Cont.NOTE_SETBROW:
				Pref.NOTE_SETBROW = false;
				break;
			case Cont.NOTE_URLBROW:
				Pref.NOTE_URLBROW = false;
			}
			Pref.NOTE_SAVE();
			finish();
		}
	}
	/**
	 * Carries the notice type and a one-shot flag that Start consumes.
	 */
	public static class Note {
		private int type;
		private boolean flag;
		public Note(int type) {
			this.type = type;
			flag = true;
		}
	}
}
