/*
 * Mirrors the in-memory list held by Books in a database table, turning each book into one text
 * line with Book.Save and back with Book.Load. dataLoad reads all rows, sorts them and replaces
 * that list, while the other public methods hand writes to background threads. Each private db
 * method opens the database, works inside one transaction and closes it. All of them are static
 * synchronized on the class, so only one uses the shared DBFile field at a time.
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

/**
 * Keeps the stored books in a SQLite table, one text line per book, and runs every write on a
 * background thread; inserts and removals share one, in the order they are asked for.
 */
public class Bookd
{
	/**
	 * Only one worker thread runs these tasks, so queued inserts and removals run one at a time in
	 * submission order. An insert queued before a removal of the same book has already stored its
	 * row id when the removal runs.
	 */
	private static final ExecutorService Writer=Executors.newSingleThreadExecutor();
	private static SQLiteDatabase DBFile;
	private static SQLiteOpenhelp Helper;
	
	private static class SQLiteOpenhelp extends SQLiteOpenHelper
	{
		public SQLiteOpenhelp(Context context)
		{
			super(context,Cont.NAME_BOOKS,null,1);
		}
		
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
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
	
	/**
	 * Returns false instead of throwing when the helper cannot be built or the database cannot be
	 * opened, and callers then skip their work without notice. The helper is created once, with
	 * Cont.This as its context, and reused.
	 */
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
	
	private static synchronized void dbInsert(ArrayList<Book> list)
	{
		if (dbOpen())
		{
			ContentValues cv=new ContentValues();
			
			try
			{
				DBFile.beginTransaction();
				for (Book book:list)
				{
					if (book!=null)
					{
						cv.put(Cont.KEY_LINE,book.Save());
						// The row id returned by insert is written back to the book, because later
						// removals and updates find its row by that id.
						book.id=DBFile.insert(Cont.TABLE_BOOKS,null,cv);
						cv.clear();
					}
				}
				// Reached only when every row went in. If any insert throws, the transaction stays
				// unmarked and endTransaction rolls the whole batch back.
				DBFile.setTransactionSuccessful();
			}
			catch (Throwable e2)
			{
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
	
	private static synchronized void dbRemove(ArrayList<Book> list)
	{
		if (dbOpen())
		{
			try
			{
				DBFile.beginTransaction();
				for (Book book:list)
				{
					if (book!=null)
					{
						DBFile.delete(Cont.TABLE_BOOKS,Cont.KEY_IDD,new String[]{String.valueOf(book.id)});
					}
				}
				DBFile.setTransactionSuccessful();
			}
			catch (Throwable e2)
			{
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
				for (Book book:Books.listClone())
				{
					if (book!=null)
					{
						cv.put(Cont.KEY_LINE,book.Save());
						// Rewrites the line of every book now in memory, matched by its stored id;
						// a book whose id has no row changes nothing.
						DBFile.update(Cont.TABLE_BOOKS,cv,Cont.KEY_IDD,new String[]{String.valueOf(book.id)});
						cv.clear();
					}
				}
				DBFile.setTransactionSuccessful();
			}
			catch (Throwable e2)
			{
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
	
	public static synchronized void dataLoad()
	{
		ArrayList<Book> list=new ArrayList<Book>();
		
		if (dbOpen())
		{
			try
			{
				Cursor cursor=DBFile.query(Cont.TABLE_BOOKS,new String[]{Cont.KEY_ID,Cont.KEY_LINE},null,null,null,null,Cont.KEY_ID);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					try
					{
						Book book=new Book();
						book.id=cursor.getLong(0);
						// A row that Book.Load rejects with any exception is skipped, and the
						// remaining rows still load.
						book.Load(cursor.getString(1));
						list.add(book);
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
			
			// Sorting by Book's own ordering sets the in-memory order, rather than the row-id
			// order the query returned. If the database could not be opened, the list is left as
			// it was.
			Collections.sort(list);
			Books.listClear();
			Books.listAdd(list);
		}
	}
	
	public static void dataInsert(Book obj)
	{
		ArrayList<Book> list=new ArrayList<Book>();
		list.add(obj);
		
		dataInsert(list);
	}
	
	public static void dataInsert(final ArrayList<Book> list)
	{
		Writer.execute(new Runnable()
		{
			public void run()
			{
				dbInsert(list);
			}
		});
	}
	
	public static void dataRemove(Book obj)
	{
		ArrayList<Book> list=new ArrayList<Book>();
		list.add(obj);
		
		dataRemove(list);
	}
	
	public static void dataRemove(final ArrayList<Book> list)
	{
		Writer.execute(new Runnable()
		{
			public void run()
			{
				dbRemove(list);
			}
		});
	}
	
	/**
	 * Uses its own thread rather than Writer, so it may run before or after queued inserts and
	 * removals. The class lock still keeps it from overlapping them.
	 */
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
