/*
 * Runs one download on its own thread. It holds the wifi and partial wake locks, opens or creates
 * the target file, and may probe the server for the size or preallocate the file. It then starts
 * Thrd workers for the link's tasks and polls them once a second to update progress, speed, time
 * left and the status notification. Workers write through Save, which advances each Task's seek
 * and marks the task full once it passes its end. When the link's flag leaves LINK_START, the
 * tasks are stopped, the file is closed, the result is announced and the chosen follow-up runs;
 * every return path releases the locks.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import android.app.Notification;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.AEditor;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.ANote;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Back;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Main;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Pref;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

import java.io.File;
import java.io.RandomAccessFile;

// Load foreground downloading
public class Load extends Thread
{
	/**
	 * Passed to ANote.Start; the big-size note is shown when the size reaches Cont.LEN_MAX.
	 */
	public ANote.Note  NOTE_BIGSIZE = new ANote.Note(Cont.NOTE_BIGSIZE);
	public ANote.Note  NOTE_BADLINK = new ANote.Note(Cont.NOTE_BADLINK);
	private Link      down;
	/**
	 * The first notification built in this run; it is reused while downloading, so progress
	 * updates replace its text instead of building a new one.
	 */
	private Notification noti;
	private StringBuilder text;
	private WifiManager.WifiLock  wifilock;
	private PowerManager.WakeLock  wakelock;
	/**
	 * Shared by all worker threads; Save locks on it so that each seek and write pair from
	 * different threads stays together.
	 */
	public  RandomAccessFile save;
	private File      folder;
	private File      file;

	// Notification data
	@SuppressWarnings("deprecation")
	private void Note()
	{
		if (!Pref.NOTE_FLAG) return;

		if (down.noti == null)
		{
			// Normal notification
			try { down.noti = noti = new Notification(R.drawable.stat_start, null,
				System.currentTimeMillis()); }
			catch (Throwable e) {}
		}

		// While the main screen has focus, down.noti is cleared and nothing is posted.
		if (Main.Focus) down.noti = null;
		if (down.noti == null) return;

		try
		{
			text = new StringBuilder();

			// Branch order sets priority: error, then finished, then size probe, then
			// preallocation, then running progress; finished and failed links get a fresh
			// notification with lights.
			if (down.flag == Cont.LINK_ERROR) // Error
			{
				down.noti = new Notification(R.drawable.stat_error,
					null, System.currentTimeMillis());
				text = new StringBuilder(down.mess);
				down.noti.flags    |= Notification.FLAG_SHOW_LIGHTS;
				down.noti.defaults |= Notification.DEFAULT_LIGHTS;
			}
			else
			if (down.flag == Cont.LINK_FULL) // Successful
			{
				down.noti = new Notification(R.drawable.stat_full, null,
					System.currentTimeMillis());
				if (Pref.NOTE_WINO2) { text.append(Cont.SB); text.append(Cont.MkB(down.kbps));
					text.append("/s"); }
				if (Pref.NOTE_WINO3|Pref.NOTE_WINO4)
					{ text.append(Cont.SB); text.append(Cont.Mkb(down.size!=0?down.size:down.peer.Seek())); }
				if (Pref.NOTE_WINO5|Pref.NOTE_WINO6)
					{ text.append(Cont.SB); text.append(Cont.Hms(down.elap)); }
				text.append(Cont.SB);
				down.noti.defaults |= Notification.DEFAULT_LIGHTS;
				down.noti.flags |= Notification.FLAG_SHOW_LIGHTS |Notification.FLAG_AUTO_CANCEL;
			}
			else
			if (down.fileflag == Cont.FILE_REPLY)
			{
				down.noti = new Notification(R.drawable.stat_size, null,
					System.currentTimeMillis());
				text = new StringBuilder(Cont.String(down.waitflag?R.string.s2511:R.string.s2496));
			}
			else
			if (down.fileflag == Cont.FILE_CREATE)
			{
				down.noti = new Notification(R.drawable.stat_create, null,
					System.currentTimeMillis());
				text = new StringBuilder(Cont.String(R.string.down8));
			}
			else
			if (down.flag == Cont.LINK_START)
			{
				down.noti = noti;
				if (down.waitflag)
					text = new StringBuilder(Cont.String(R.string.s2511));
				else
				{
					// The percentage needs a known size to avoid dividing by zero; for example,
					// seek 250 of size 1000 gives "25%".
					if (Pref.NOTE_WINO1&(down.size!=0))
						{ text.append(Cont.SB); text.append(100*down.seek/down.size);
							text.append("%"); }
					if (Pref.NOTE_WINO2)
						{ text.append(Cont.SB); text.append(Cont.MkB(down.kbps));
							text.append("/s"); }
					if (Pref.NOTE_WINO3)
						{ text.append(Cont.SB); text.append(Cont.Mkb(down.peer.Seek())); }
					// When done bytes are also shown, the two join as "done/total"; otherwise the
					// total starts its own separator.
					if (Pref.NOTE_WINO4&(down.size!=0))
						{ text.append(Pref.NOTE_WINO3?"/":Cont.SB); text.append(Cont.Mkb(down.size)); }
					if (Pref.NOTE_WINO5)
						{ text.append(Cont.SB); text.append(Cont.Hms(down.elap)); }
					if (Pref.NOTE_WINO6&(down.size!=0))
						{ text.append(Pref.NOTE_WINO5?"/":Cont.SB); text.append(Cont.Hms(down.left)); }
					text.append(Cont.SB);
				}
			}

			Cont.NotificationManager();
			// Finished downloads get an intent that opens the file, and all other states use the
			// shared pending intent.
			down.noti.setLatestEventInfo(Cont.This, down.name, text.toString().trim(),
				down.flag==Cont.LINK_FULL?Cont.PendingOpen(down.name):Cont.Pending);
			Cont.Notification.notify(down.note, down.noti);
		}
		catch (Throwable e) {}
	}

	// Create wake locks
	private void lockload()
	{
		// A lock that fails to be created stays null, so acquire and release skip it.
		try { wifilock = ((WifiManager)Cont.This.getSystemService(Context.WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL, "Download"); }
		catch (Throwable e) { wifilock = null; }
		try { wakelock = ((PowerManager)Cont.This.getSystemService(Context.POWER_SERVICE))
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Download"); }
		catch (Throwable e) { wakelock = null; }
	}

	// Apply wake lock
	private void acquire()
	{
		if (wakelock != null)
		{
			try { wakelock.acquire(); }
			catch (Throwable e) {}
		}

		if (wifilock != null)
		{
			try { wifilock.acquire(); }
			catch (Throwable e) {}
		}
	}

	// Clear wake lock
	private void release()
	{
		// Locks are released in the reverse order of acquire.
		if (wifilock != null)
		{
			try { wifilock.release(); }
			catch (Throwable e) {}
		}

		if (wakelock != null)
		{
			try { wakelock.release(); }
			catch (Throwable e) {}
		}
	}

	// Constructor
	public Load(Link down)
	{
		this.down = down;
	}

	// Close the file
	private void Close()
	{
		// Close ignores errors and nulls save; the later save != null checks in run rely on this
		// to skip further stages.
		try { save.close(); }
		catch (Throwable e) {}
		save = null;
	}

	// Save block to file
	public void Save(Task task, byte buffer[], int size)
	{
		// A failed write returns without advancing task.seek.
		try { synchronized (save) { save.seek(task.seek); save.write(buffer, 0, size); } }
		catch (Throwable e) { return; }
		task.seek += size;
		// The end is inclusive, and -1 means open-ended; for example, with start 0 and end 255,
		// writing 256 bytes makes seek 256, seek-1 = 255 >= end, so seek is set to 255 and the
		// task is full.
		if ((task.end != -1)&((task.seek - 1) >= task.end)) // Full task
		{
			task.seek  = task.end;
			task.flag  = Cont.LINK_FULL;
			down.mess = Cont.String(R.string.down6);
		}
	}

	@Override
	public void run()
	{
		// Wake lock for the downloading
		lockload();
		acquire();

		// Without a link or a name there is nothing to fetch, so the link stops after the locks
		// are released.
		if (down.link == null | down.name == null)
		{
			down.flag = Cont.LINK_STOP; release(); return;
		}

		down.mess       = "";
		down.resume    = 0;
		down.webflag   = false;
		down.noti      = null;
		// Silent mode runs a single 256-byte request on this thread, calling run instead of start,
		// and returns without creating a file.
		if (down.silentflag) // Silent download without progress values
		{
			Task task = new Task();
			task.flag   = Cont.LINK_SIZE; task.number = 0;
			task.start  = 0; task.seek = 0; task.end = 255;
			new Thrd(down, this, task).run();
			if (AEditor.Focus&(AEditor.downNew == down)) AEditor.asyncUpdate();
			release(); return;
		}

		// File create
		folder = new File(Hosts.getPath(down)); folder.mkdirs();
		// down.length records the bytes already on disk, which are used as the resume offset.
		file   = new File(folder, down.name); down.path = file.getAbsolutePath();
		down.length = file.length();

		// The probe requests 256 bytes after the existing length and polls every 250 ms until the
		// worker changes the task's flag; if the link's flag changes first, the probe is
		// abandoned.
		if (down.flag == Cont.LINK_SIZE) // Test server
		{
			Task task = new Task();
			task.flag   = Cont.LINK_SIZE; task.number = 0;
			task.start  = 0; task.seek = down.length; task.end = task.seek + 255;
			down.fileflag = Cont.FILE_REPLY;
			new Thrd(down, this, task).start();
			do
			{
				Cont.Sleep(250);

				if (down.flag != Cont.LINK_SIZE)
				{
					down.fileflag = Cont.FILE_NONE;
					down.waitflag = false;
					release(); return;
				}

				// waitflag marks periods without a connection, which the notification shows as
				// waiting text.
				down.waitflag = !Cont.ConnStat();
			}
			while (task.flag == Cont.LINK_SIZE);

			// After a probe the link is left stopped, with seek at the existing file length.
			down.flag      = Cont.LINK_STOP;
			down.fileflag  = Cont.FILE_NONE;
			down.waitflag = false;
			down.seek      = down.length;
			release(); return;
		}

		// File open
		try
		{
			// Mode "rw" creates a missing file and keeps existing content for resume.
			save = new RandomAccessFile(file, "rw");
		}
		catch (Throwable e)
		{
			down.mess = Cont.String(R.string.down1);
			down.flag  = Cont.LINK_ERROR;
			save = null;
		}

		if (save != null)
		{
			Note(); // Notification first start !!!

			// For an unknown size, the same 256-byte request from offset 0 runs while the
			// notification refreshes; if the link stops, the size is cleared and the file closed,
			// which skips the download stage.
			if (down.size == 0) // Get size
			{
				Task task = new Task();
				task.flag   = Cont.LINK_SIZE; task.number = 0;
				task.start  = 0; task.seek = 0; task.end = 255;
				down.fileflag = Cont.FILE_REPLY;
				new Thrd(down, this, task).start();
				do
				{
					Note();
					Cont.Sleep(250);

					if (down.flag != Cont.LINK_START)
					{
						down.size = 0L;
						Close();
						break;
					}

					down.waitflag = !Cont.ConnStat();
				}
				while (task.flag == Cont.LINK_SIZE);
				down.fileflag  = Cont.FILE_NONE;
				down.waitflag = false;
			}

			// Preallocation only happens for a new, empty file over 10485760 bytes with more than
			// one thread and no saved tasks.
			if (down.size >= Cont.LEN_MAX) ANote.Start(NOTE_BIGSIZE);
			else if ((Pref.DOWN_FILENEW&(down.size>10485760)&(Hosts.getThreads(down)>1))&
				(down.length == 0)&
				(down.peer.Size() == 0)) // Preallocate file
			{
				if (Cont.FreeSpace(file.getPath()) < down.size) // No free space
				{
					down.mess = Cont.String(R.string.s3171);
					down.flag  = Cont.LINK_ERROR; Close();
				}
				else // Allocate file size
				{
					byte[] buffer = new byte[1];
					down.fileseek   = 0L;
					down.fileflag   = Cont.FILE_CREATE;
					Note();
					// Writes one byte every 288 KB and finally at size-1, so the file reaches full
					// length; for size 600000 it writes at 294912, 589824, then 884736 clamped to
					// 599999, and the loop ends.
					while (down.fileseek != down.size - 1) // Last byte
					{
						// Write one byte every 288 KB
						down.fileseek += 1024 * 288;
						if (down.fileseek >= down.size)
							down.fileseek = down.size - 1;

						try { save.seek(down.fileseek); save.write(buffer, 0, 1); }
						catch (Throwable e)
						{
							down.mess = Cont.String(R.string.down1);
							down.flag  = Cont.LINK_ERROR;
						}

						// An error or a stop during preallocation deletes the partial file and
						// closes it, so the download stage is skipped.
						if (down.flag != Cont.LINK_START)
						{
							down.fileflag = Cont.FILE_REMOVE;
							file.delete();
							Close();
							break;
						}

						Cont.Sleep(10);
					}
					down.fileflag  = Cont.FILE_NONE;
				}
			}
		}

		if (save != null)
		{
			// With no saved tasks, one open-ended task from the existing length covers the rest of
			// the file.
			if (down.peer.Size() == 0) // First start. Single task
			{
				Task task = new Task();
				task.flag = Cont.LINK_START; task.number = 0;
				task.start = 0; task.seek = down.length; task.end = -1;
				down.seek = down.length;
				down.peer.Add(task);
				new Thrd(down, this, task).start();
			}
			else down.peer.Start(this); // Another start or resume

			// time1 and seek1 hold the previous sample for per-second speed; tseek and telap hold
			// this run's starting values for averages.
			long delt1 = 0, delt2 = 0, tseek, telap, time1, time2, lseek, seek1, ltime;
			time1 = SystemClock.elapsedRealtime(); // Time of start downloading
			seek1 = down.seek;                   // For speed and left.
			telap = down.elap;                   // For average speed
			tseek = down.seek;

			down.kbpss.clear(); // Recent speeds for averaging
			do
			{
				Note(); // Notification update
				Cont.Sleep(1000);

				// When Back.Flag is cleared, the tasks are paused and run exits without completion
				// handling or follow-up.
				if (!Back.Flag)
				{
					down.peer.Stop(); Close();
					release(); return;
				}

				if (Cont.ConnStat()) // Internet exists
				{
					time2 = SystemClock.elapsedRealtime();
					ltime = time2 - time1; time1 = time2;

					// Elapsed time only grows while connected and while no file operation is
					// shown.
					if (down.fileflag == Cont.FILE_NONE) down.elap += ltime;
					down.seek = down.peer.Seek();

					// If the combined progress drops below the earlier samples, the baselines
					// reset to zero so speed cannot go negative.
					if (down.seek < seek1) // Progress went back
					{
						seek1 = 0;
						tseek = 0;
					}
					lseek  = down.seek - seek1;

					seek1 = down.seek; delt1  = down.seek - tseek;
					delt2  = down.elap - telap;

					// Speed is bytes over milliseconds times 1000. Time left is remaining bytes
					// times elapsed time over bytes done in this run; for example, size 1000, seek
					// 400 and 200 bytes in 4000 ms give 600*4000/200 = 12000, in elap's units.
					if (down.size == 0) // If unknown size, average speed
						{ if (delt2 != 0) down.kbps = 1000 * delt1/delt2; }
					else
					{
						if (ltime != 0) down.kbps = 1000 * lseek / ltime;
						if (delt1 != 0) down.left = (down.size - down.seek) * delt2 / delt1;
					}

					if (Pref.COLR_WINI2)
					{
						down.kbpss.add(down.kbps); // To queue
						// Keeps the last nine speeds and shows their mean; for example, 100, 100
						// and 1000 average to 400.
						if (down.kbpss.size() > 9) // Single peak damping
							down.kbpss.remove(0);
						down.kbps = 0L;  // To arithmetic mean calculation
						for (long kbps : down.kbpss) down.kbps += kbps;
						down.kbps = down.kbps / down.kbpss.size();
					}

					down.waitflag = false;
				}
				else down.waitflag = true;
			}
			while (down.flag == Cont.LINK_START);
			down.waitflag = false;
			// With a known size, the final speed is the average over this run.
			if ((delt2 != 0)&(down.size != 0)) down.kbps = 1000 * delt1/delt2;
			down.peer.Stop();
			Close();
		}

		// The progress notification is removed before the final one is posted.
		down.remNote();
		if ((down.flag == Cont.LINK_FULL)|(down.flag == Cont.LINK_ERROR))
		{
			Note(); Cont.Mess(down.mess + " " + down.name);
			if (down.flag == Cont.LINK_FULL) { Cont.Vibrate(Pref.VIBR_FUL); Cont.Sound(Pref.SOND_FUL); }
			else                { Cont.Vibrate(Pref.VIBR_ERR); Cont.Sound(Pref.SOND_ERR); }
		}

		if (down.flag == Cont.LINK_FULL) // Successful
		{
			Cont.Scan(down, true);
			// Pref.DOWN_NEXT picks the follow-up: 1 opens the file, 2 removes the link, 3 moves it
			// to the end, and 4 sets Main.Flag false when no link is running or paused.
			if (Pref.DOWN_NEXT == 1) down.Open();
			else if (Pref.DOWN_NEXT == 2) down.remLink();
			else if (Pref.DOWN_NEXT == 3) Links.moveEnd(down);
			else if (Pref.DOWN_NEXT == 4) if ((Links.countFlag(Cont.LINK_START)+
				Links.countFlag(Cont.LINK_PAUSE)) == 0) Main.Flag = false;
		}

		// Request save
		Back.Save = 8; Back.Copy = 2;
		if (down.fileflag != Cont.FILE_RELOAD) Links.listNext();
		release();
	}
}
