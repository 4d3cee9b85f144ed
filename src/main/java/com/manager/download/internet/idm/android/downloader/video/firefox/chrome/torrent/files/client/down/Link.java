/*
 * Represents one download entry: its URL, file name and target path, its state flag and progress
 * counters, and a Tasks holder for its byte-range tasks. Save turns the entry into one
 * separator-joined line and Load parses it back, so Linkd can keep one database row per entry.
 * Links holds all entries in display order. Start and Size launch a Load thread once the limits
 * allow it. A fileflag other than FILE_NONE marks a file operation in progress and blocks Open,
 * Start, Size and Back.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.AEditor;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Back;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Pref;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

import java.util.ArrayList;

// Class Link describes file list item with name, link, path, size, status
public class Link implements Comparable<Object> {
	
	/**
	 * Fields are volatile so values written by download threads are visible to other threads
	 * without taking the object's lock.
	 */
	public volatile String link;
	public volatile String name;
	public volatile String path = "";
	public volatile String mess = "";
	
	public volatile int flag = Cont.LINK_STOP;			// 1 - load, 3 - wait, 5 - size
	public volatile int extn = 0;			// extension type of name
	
	/**
	 * Database row id, -1 until the queued insert assigns it; Linkd deletes and updates rows by
	 * this value.
	 */
	public volatile Long id = -1l;
	
	public volatile Long seek = 0l;			// already loaded
	public volatile Long size = 0l;			// file amount
	public volatile Long kbps = 0l;			// current kbps
	public volatile Long elap = 0l;			// time elapsed
	public volatile Long left = 0l;			// time left
	public volatile Long length = 0l;
	
	public volatile int resume = 0;
	
	/**
	 * Only compareTo reads this; Save stores the current list position in its slot instead, and
	 * moveUp/moveDown overwrite it with that position before sorting.
	 */
	public volatile int number = 0;			// list order
	
	public volatile int referer = 0;
	public volatile String backup = "";
	
	public volatile int range = 0;
	
	public volatile String cookies = "";
	
	public volatile boolean itemflag = false;
	public volatile boolean silentflag = false;
	public volatile boolean webflag = false;
	public volatile boolean waitflag = false;
	
	public volatile Long fileseek = 0l;
	public volatile int fileflag = Cont.FILE_NONE;			// -1 = none, 12 = delete (remove), 14 = delete (restart)

	public volatile String catalog = "";
	public volatile String useragent = "";
	
	public volatile int loads = 0;
	public volatile int threads = 0;
	
	public volatile String httpname = "";
	
	public Notification noti = null;
	
	/**
	 * Notification id, unique per instance because each constructor bumps the shared Cont.NOTE_ID
	 * counter; remNote cancels by it.
	 */
	public volatile int note;
	
	public Tasks peer = null;
	
	public ArrayList<Long> kbpss = new ArrayList<Long>();
	
/**
 * Used by Linkd.dataLoad: it neither joins the list nor inserts a row, and the caller must set id
 * and call Load.
 */
public Link() {
	Cont.NOTE_ID ++;
	note = Cont.NOTE_ID;
	peer = new Tasks(this);
}

/**
 * The entry joins the in-memory list at once, but the database insert is only queued, so id stays
 * -1 until the writer thread runs it.
 */
public Link(String link, String name) {
	Back.Stop = 0;
	Cont.NOTE_ID ++;
	note = Cont.NOTE_ID;
	Edit(link, name);
	peer = new Tasks(this);
	Links.linkInsert(this);	// link insert into list
	Linkd.dataInsert(this);	// data insert into database
}

public synchronized Link Edit(String link, String name) {
	this.link = link;
	this.name = name;
	extn = Cont.Extn(name);			// calculates filename extension
	return this;
}

/**
 * Fields 0–8 are required, and a short line or a bad number throws, which dataLoad catches to skip
 * the row. String.split drops trailing empty strings, so with empty cookies Save's line parses to
 * 20 fields and returns before index 20, leaving cookies "".
 */
public synchronized void Load(String line) {	// load link from string
	String[] fields = line.split(Cont.SL);
	Edit(fields[0], fields[1]);
	path = fields[2];
	flag = Integer.parseInt(fields[3]);
	seek = Long.parseLong(fields[4]);
	size = Long.parseLong(fields[5]);
	kbps = Long.parseLong(fields[6]);
	elap = Long.parseLong(fields[7]);
	left = Long.parseLong(fields[8]);
	if (flag == Cont.LINK_START | flag == Cont.LINK_PAUSE | flag == Cont.LINK_SIZE) flag = Cont.LINK_STOP;	// running states are reset after load
	if (fields.length < 10) return;
	if (fields[9].length() != 0) {
		String[] tasks = fields[9].split(Cont.ST);	// tasks list
		for (String taskLine : tasks) {
			String[] items = taskLine.split(Cont.SI);	// task item
			Task task = new Task();
			task.flag = Integer.parseInt(items[0]);
			task.number = Integer.parseInt(items[1]);
			task.start = Long.parseLong(items[2]);
			task.seek = Long.parseLong(items[3]);
			task.end = Long.parseLong(items[4]);
			if (task.flag == Cont.LINK_START) task.flag = Cont.LINK_STOP;	// running task is reset after load
			peer.Add(task);						// add task to list
		}
	}
	// Fields 10–13 were written as one group, so all four are needed before any is read.
	if (fields.length < 14) return;
	catalog = fields[10];					// catalog string
	useragent = fields[11];					// useragent string
	loads = Integer.parseInt(fields[12]);	// max loads
	threads = Integer.parseInt(fields[13]);	// max threads
	if (fields.length < 15) return;
	number = Integer.parseInt(fields[14]);	// order
	if (fields.length < 16) return;
	mess = fields[15];
	if (fields.length < 17) return;
	resume = Integer.parseInt(fields[16]);	// resume
	if (fields.length < 18) return;
	referer = Integer.parseInt(fields[17]);	// referer
	if (fields.length < 19) return;
	backup = fields[18];						// backup string
	if (fields.length < 20) return;
	range = Integer.parseInt(fields[19]);	// range
	if (fields.length < 21) return;
	cookies = fields[20];					// cookies string
}

/**
 * Field order must match Load's indices. Slot 14 is Links.getPos, which is -1 if the entry is not
 * in the list.
 */
public synchronized String Save() {		// save link to string
	return(link+Cont.SL+name+Cont.SL+path+Cont.SL+flag+Cont.SL+seek+Cont.SL+size+Cont.SL+kbps+Cont.SL+
		elap+Cont.SL+left+Cont.SL+peer.Save()+Cont.SL+catalog+Cont.SL+useragent+Cont.SL+loads+Cont.SL+
		threads+Cont.SL+Links.getPos(this)+Cont.SL+mess+Cont.SL+resume+Cont.SL+referer+Cont.SL+backup+
		Cont.SL+range+Cont.SL+cookies+Cont.SL);
}

@Override
public int compareTo(Object o) {
	// Sorts ascending by number; an argument that is not a Link throws ClassCastException.
	return number>((Link)o).number?1:(number<((Link)o).number?-1:0);
}

/**
 * The MIME type comes from the text after the last dot of path; with no dot, the whole path is
 * looked up. Any failure shows an error message with the entry's name.
 */
public synchronized void Open() {	// open downloaded file in external task
	if(fileflag==Cont.FILE_REPATH) fileflag = Cont.FILE_RENATH;
	if(fileflag!=Cont.FILE_NONE) return;
	try {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		Intent in = new Intent(Intent.ACTION_VIEW);
		String type = mime.getMimeTypeFromExtension(path.substring(path.lastIndexOf(".")+1));
		in.setDataAndType(Uri.parse("file://"+path), type);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Cont.This.startActivity(in);
	} catch(Throwable ex){ Cont.Mess(Cont.String(R.string.act38)+" "+name); }
}

/**
 * Both limits must hold: running entries overall below Pref.DOWN_LOADS, and running entries on
 * this host below Hosts.getLoads. For example, with DOWN_LOADS 3 and three entries running, this
 * entry becomes LINK_PAUSE, which listRerun or listNext later retry. An entry already in
 * LINK_START counts itself.
 */
public synchronized boolean Start() {	// start or rerun download thread
	if(fileflag==Cont.FILE_REPATH) fileflag = Cont.FILE_RENATH;
	if(fileflag!=Cont.FILE_NONE) return(false);
	if(Links.countFlag(Cont.LINK_START) < Pref.DOWN_LOADS()
		& Links.countHost(Cont.Host(link)) <
			Hosts.getLoads(this)) {	// if not max threads start loading
		flag = Cont.LINK_START;
		new Load(this).start();
		return(true);
	} else{
		flag = Cont.LINK_PAUSE;
		return(false);
	}
}

/**
 * Only an entry with nothing known yet (size 0, resume 0, no tasks) that is stopped or failed gets
 * a size-only run.
 */
public synchronized boolean Size() {	// start size thread
	if(fileflag!=Cont.FILE_NONE) return(false);
	if(size==0&resume==0&peer.Size()==0&(flag==Cont.LINK_STOP|flag==Cont.LINK_ERROR)) {
		flag = Cont.LINK_SIZE;
		new Load(this).start();
		return(true);
	} else return(false);
}

/**
 * Opens AEditor for stopped, failed or finished entries, passing the entry's list position as
 * "pos".
 */
public synchronized boolean Back() {	// back to potential downloads if download fail
	if(fileflag!=Cont.FILE_NONE) return(false);
	if (flag == Cont.LINK_STOP | flag == Cont.LINK_ERROR | flag == Cont.LINK_FULL) {
		Intent in = new Intent(Cont.This, AEditor.class);
		in.putExtra("pos", Links.getPos(this));
		Cont.Activity(in);
		return(true);
	}
	return(false);
}

/**
 * Errors from cancel are ignored; noti is cleared only when a notification manager exists.
 */
public synchronized void remNote() {
	if(Cont.Notification != null) {
		try {
			Cont.Notification.cancel(note);
		} catch(Throwable ex){}
		noti = null;
	}
}

/**
 * Removes the entry only from the in-memory list; its database row remains unless remLink or a
 * caller such as Links.remFlag also removes it.
 */
public synchronized void remThis() {
	remNote();
	if(flag==Cont.LINK_START|flag==Cont.LINK_PAUSE|flag==Cont.LINK_SIZE) flag = Cont.LINK_STOP;
	if(fileflag==Cont.FILE_REPATH) fileflag = Cont.FILE_RENATH;
	Links.linkRemove(this);
}

public synchronized void remLink() {
	remThis();
	Linkd.dataRemove(this);
}

}
