/*
 * Stores download entries in an SQLite table with one row per entry: an autoincrement _id and the
 * line from Link.Save. Inserts and removals queue on one writer thread, dataSave runs on a fresh
 * thread, and dataUpdate runs on the caller's thread. The db methods and dataLoad are synchronized
 * on the class, so they never overlap. Each opens the database, runs one transaction, and closes
 * it. Errors are swallowed, and a transaction commits only when its loop finishes without
 * throwing.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Data manager class
public class Linkd {

/**
 * The helper is created once and reused; DBFile is reopened for each operation.
 */
private static SQLiteOpenhelp Helper;
private static SQLiteDatabase DBFile;
// Inserts and removals run one after another in the order asked, so a removal finds its row.
private static final ExecutorService Writer = Executors.newSingleThreadExecutor();

private static void dbClose() {
	try{DBFile.close();} catch(Throwable ex){}
}

private static boolean dbOpen() {
	try{
		if(Helper == null) Helper = new SQLiteOpenhelp(Cont.This);
		DBFile = Helper.getWritableDatabase();
	}catch(Throwable ex){return false;}
	return true;
}

/**
 * All rows go in one transaction; if any insert throws, setTransactionSuccessful is skipped and
 * endTransaction rolls the batch back.
 */
private static synchronized void dbInsert(ArrayList<Link> list) {
	if(dbOpen() == false) return;
	ContentValues values = new ContentValues();
	try{
		DBFile.beginTransaction();
		for (Link link : list) {
			if (link != null) {
				values.put(Cont.KEY_LINE, link.Save());
				// Until this background insert runs, id stays -1, and an update issued earlier
				// matches no row.
				link.id = DBFile.insert(Cont.TABLE_LINKS, null, values);
				values.clear();
			}
		}
		DBFile.setTransactionSuccessful();
	}catch(Throwable ex){}
	try{DBFile.endTransaction();}catch(Throwable ex2){}
	dbClose();
}

/**
 * Rows are matched on each entry's id, so an entry whose id is still -1 deletes nothing.
 */
private static synchronized void dbRemove(ArrayList<Link> list) {
	if(dbOpen() == false) return;
	try{
		DBFile.beginTransaction();
		for (Link link : list) {
			if (link != null) {
				DBFile.delete(Cont.TABLE_LINKS, Cont.KEY_IDD,
							new String[] { String.valueOf(link.id)
				});
			}
		}
		DBFile.setTransactionSuccessful();
	}catch(Throwable ex){}
	try{DBFile.endTransaction();}catch(Throwable ex2){}
	dbClose();
}

/**
 * Writes each entry's current Save line over its row, matched by id.
 */
private static synchronized void dbSave(ArrayList<Link> list) {
	if(dbOpen() == false) return;
	ContentValues values = new ContentValues();
	try{
		DBFile.beginTransaction();
		for (Link link : list) {
			if (link != null) {
				values.put(Cont.KEY_LINE, link.Save());
				DBFile.update(Cont.TABLE_LINKS, values, Cont.KEY_IDD,
							new String[] { String.valueOf(link.id)
				});
				values.clear();
			}
		}
		DBFile.setTransactionSuccessful();
	}catch(Throwable ex){}
	try{DBFile.endTransaction();}catch(Throwable ex2){}
	dbClose();
}

/**
 * Rows are read in _id order, and a row that fails to parse is skipped on its own. The result is
 * then sorted by number, which is each entry's saved list position, so the restored order matches
 * the saved one. If the database cannot open, the list is left untouched.
 */
public static synchronized void dataLoad() {	// load links list from database
	ArrayList<Link> list = new ArrayList<Link>();
	if(dbOpen() == false) return;
	try {
		Cursor cursor = DBFile.query(Cont.TABLE_LINKS, new String[] { Cont.KEY_ID, Cont.KEY_LINE
		}, null, null, null, null, Cont.KEY_ID);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try{
				Link link = new Link();
				link.id = cursor.getLong(0);
				link.Load(cursor.getString(1));
				list.add(link);
			}catch(Throwable ex){}
			cursor.moveToNext();
		}
		cursor.close();
	}catch(Throwable ex){}
	dbClose();
	Collections.sort(list);
	Links.listClear();
	Links.listAdd(list);
}

public static void dataInsert(final Link link) {
	ArrayList<Link> list = new ArrayList<Link>();
	list.add(link);
	dataInsert(list);
}

public static void dataInsert(final ArrayList<Link> list) {
	Writer.execute(new Runnable() {
		public void run() {
			dbInsert(list);
		}
	});
}

public static void dataRemove(final Link link) {
	ArrayList<Link> list = new ArrayList<Link>();
	list.add(link);
	dataRemove(list);
}

public static void dataRemove(final ArrayList<Link> list) {
	Writer.execute(new Runnable() {
		public void run() {
			dbRemove(list);
		}
	});
}

/**
 * Runs on the caller's thread; an empty list returns before the database is opened.
 */
public static void dataUpdate(final ArrayList<Link> list) {
	if(list.size() == 0) return;
	dbSave(list);
}

/**
 * The snapshot is taken on the new thread, so it reflects the list when that thread runs.
 */
public static void dataSave() {
	new Thread() {
		public void run() {
			dbSave(Links.listClone());
		}
	}.start();
}

private static class SQLiteOpenhelp extends SQLiteOpenHelper {

public SQLiteOpenhelp(Context con) {
		super(con, Cont.NAME_LINKS, null, 1);
	}

@Override
public void onCreate(SQLiteDatabase db) {
	// The table name here must agree with Cont.TABLE_LINKS used by the queries.
	db.execSQL("CREATE TABLE links "+
		"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
		"line TEXT NOT NULL);");
}

@Override
public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
	onCreate(db);
}

}

}
