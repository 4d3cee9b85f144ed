/*
 * Stores Host objects as rows of a single text column and loads them back into Hosts. dataLoad
 * runs on the caller's thread, reads every row, sorts by the saved position and replaces the list
 * in Hosts. Insert, remove and save each start a new thread that opens the database, writes inside
 * one transaction and closes it. The db methods are static synchronized on the class, so only one
 * uses the shared DBFile field at a time.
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

public class Hostd
{
	private static SQLiteDatabase DBFile;
	private static SQLiteOpenhelp Helper;
	
	private static class SQLiteOpenhelp extends SQLiteOpenHelper
	{
		public SQLiteOpenhelp(Context context)
		{
			super(context,Cont.NAME_HOSTS,null,1);
		}
		
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
		}
		
		public void onUpgrade(SQLiteDatabase db,int oldVer,int newVer)
		{
			onCreate(db);
		}
	}
	
	private static void dbClose()
	{
		try
		{
			DBFile.close();
		}
		catch (Throwable e)
		{
		}
	}
	
	private static boolean dbOpen()
	{
		boolean flag=false;
		
		try
		{
			if (Helper==null) Helper=new SQLiteOpenhelp(Cont.This);
			DBFile=Helper.getWritableDatabase();
			flag=true;
		}
		catch (Throwable e)
		{
		}
		
		return flag;
	}
	
	/**
	 * Nothing is caught here. An exception in the loop skips setTransactionSuccessful, so
	 * endTransaction rolls the whole batch back and the exception passes to the calling thread.
	 */
	private static synchronized void dbInsert(ArrayList<Host> list)
	{
		if (dbOpen())
		{
			ContentValues cv=new ContentValues();
			
			try
			{
				DBFile.beginTransaction();
				for (Host host:list)
				{
					if (host!=null)
					{
						cv.put(Cont.KEY_LINE,host.Save());
						// The id from insert is kept on the host, because dbRemove and dbSave find
						// the row by it.
						host.id=DBFile.insert(Cont.TABLE_HOSTS,null,cv);
						cv.clear();
					}
				}
				DBFile.setTransactionSuccessful();
			}
			finally
			{
				try
				{
					DBFile.endTransaction();
				}
				catch (Throwable e)
				{
				}
			}
			
			dbClose();
		}
	}
	
	/**
	 * A null host still opens the database and commits an empty transaction.
	 */
	private static synchronized void dbRemove(Host obj)
	{
		if (dbOpen())
		{
			try
			{
				DBFile.beginTransaction();
				if (obj!=null)
				{
					DBFile.delete(Cont.TABLE_HOSTS,Cont.KEY_IDD,new String[]{String.valueOf(obj.id)});
				}
				DBFile.setTransactionSuccessful();
			}
			finally
			{
				try
				{
					DBFile.endTransaction();
				}
				catch (Throwable e)
				{
				}
			}
			
			dbClose();
		}
	}
	
	private static synchronized void dbSave()
	{
		if (dbOpen())
		{
			ContentValues cv=new ContentValues();
			
			try
			{
				DBFile.beginTransaction();
				for (Host host:Hosts.listClone())
				{
					if (host!=null)
					{
						cv.put(Cont.KEY_LINE,host.Save());
						// Save writes each host's current index into its line, so running this
						// after the list is reordered keeps that order across loads.
						DBFile.update(Cont.TABLE_HOSTS,cv,Cont.KEY_IDD,new String[]{String.valueOf(host.id)});
						cv.clear();
					}
				}
				DBFile.setTransactionSuccessful();
			}
			finally
			{
				try
				{
					DBFile.endTransaction();
				}
				catch (Throwable e)
				{
				}
			}
			
			dbClose();
		}
	}
	
	/**
	 * Rows whose line cannot be parsed are skipped. If the database cannot be opened, Hosts keeps
	 * its current list.
	 */
	public static synchronized void dataLoad()
	{
		ArrayList<Host> list=new ArrayList<Host>();
		
		if (dbOpen())
		{
			try
			{
				Cursor cursor=DBFile.query(Cont.TABLE_HOSTS,new String[]{Cont.KEY_ID,Cont.KEY_LINE},null,null,null,null,Cont.KEY_ID);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					try
					{
						Host host=new Host();
						host.id=cursor.getLong(0);
						host.Load(cursor.getString(1));
						list.add(host);
					}
					catch (Throwable e)
					{
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			catch (Throwable e2)
			{
			}
			
			dbClose();
			
			Collections.sort(list);
			Hosts.listClear();
			Hosts.listAdd(list);
		}
	}
	
	public static void dataInsert(Host obj)
	{
		ArrayList<Host> list=new ArrayList<Host>();
		list.add(obj);
		
		dataInsert(list);
	}
	
	/**
	 * Each call gets its own thread. The class lock keeps writes from overlapping, but calls made
	 * close together may reach the lock in any order.
	 */
	public static void dataInsert(final ArrayList<Host> list)
	{
		new Thread()
		{
			public void run()
			{
				dbInsert(list);
			}
		}.start();
	}
	
	public static void dataRemove(final Host obj)
	{
		new Thread()
		{
			public void run()
			{
				dbRemove(obj);
			}
		}.start();
	}
	
	public static void dataSave()
	{
		new Thread()
		{
			public void run()
			{
				dbSave();
			}
		}.start();
	}
}
