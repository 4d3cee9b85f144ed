/*
 * Imports, exports and restores the app's data: links from a plain text file, the link, host and
 * bookmark lists to and from an SQLite file, and the default SharedPreferences through Java
 * serialization. Each table row holds one object's Save() string. Loading feeds that string back
 * through Load(), skips entries already present, then sorts the rest and appends them to the
 * in-memory list and its companion store. Every method is synchronized on the class and reports
 * failure by returning false rather than throwing.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Archive
{
 /**
  * Class names that loadPrefs will deserialize; any other class in the stream raises
  * InvalidClassException and the load returns false.
  */
 private static final List<String> PREF_CLASSES=Arrays.asList(
  "java.util.HashMap","java.util.HashSet","java.lang.Boolean","java.lang.Float",
  "java.lang.Integer","java.lang.Long","java.lang.Number","java.lang.String");
 
 /**
  * Treats each line as a link and derives its name with Cont.Name, skipping lines whose link or
  * name is already listed. New links are added only after the whole file is read, so an error
  * midway adds none; an empty file returns true and adds nothing.
  */
 public synchronized static boolean loadTexts(String Path)
 {
  boolean res=true;
  BufferedReader input=null;
  ArrayList<Link> DownList=new ArrayList<Link>();
  String InStr="";
  Link down=null;
  String name="";
  
  try
  {
   input=new BufferedReader(new InputStreamReader(new FileInputStream(Path)));
   while(true)
   {
    InStr=input.readLine();
    if(InStr==null)
    {
     break;
    }
    name=Cont.Name(InStr);
    if(Links.isLink(InStr)!=null){continue;}
    if(Links.isName(name)!=null){continue;}
    down=new Link();
    down.Edit(InStr,name);
    DownList.add(down);
   }
   if(DownList.size()!=0)
   {
    Links.listAdd(DownList);
    Linkd.dataInsert(DownList);
   }
  }
  catch(Throwable e)
  {
   res=false;
  }
  finally
  {
   if(input!=null){try{input.close();}catch(Throwable e){}}
  }
  return res;
 }
 
 /**
  * Writes each list into its own table at Path, replacing the rows there; one table's failure sets
  * the result to false, but the next table is still written.
  */
 public synchronized static boolean saveLinks(String Path)
 {
  boolean res=true;
  SQLiteDatabase DBFile=null;
  ContentValues values=new ContentValues();
  
  try
  {
   DBFile=SQLiteDatabase.openOrCreateDatabase(Path,null);
   
   // Probe the table and empty it; create it when the probe fails
   try
   {
    values.clear();
    values.put(Cont.KEY_LINE,"");
    DBFile.insert(Cont.TABLE_LINKS,null,values);
    // insert reports errors by returning -1 instead of throwing, so on a missing table it is this
    // delete that throws and leads to CREATE TABLE.
    DBFile.delete(Cont.TABLE_LINKS,null,null);
   }
   catch(Throwable e)
   {
    DBFile.execSQL("CREATE TABLE links (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
   }
   try
   {
    // One transaction per table: its rows are committed only if setTransactionSuccessful is
    // reached.
    DBFile.beginTransaction();
    for(Link down:Links.listClone())
    {
     if(down==null){continue;}
     values.clear();
     values.put(Cont.KEY_LINE,down.Save());
     DBFile.insert(Cont.TABLE_LINKS,null,values);
    }
    DBFile.setTransactionSuccessful();
   }
   catch(Throwable e)
   {
    res=false;
   }
   finally
   {
    try{DBFile.endTransaction();}catch(Throwable e){res=false;}
   }
   
   try
   {
    values.clear();
    values.put(Cont.KEY_LINE,"");
    DBFile.insert(Cont.TABLE_HOSTS,null,values);
    DBFile.delete(Cont.TABLE_HOSTS,null,null);
   }
   catch(Throwable e)
   {
    DBFile.execSQL("CREATE TABLE hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
   }
   try
   {
    DBFile.beginTransaction();
    for(Host host:Hosts.listClone())
    {
     if(host==null){continue;}
     values.clear();
     values.put(Cont.KEY_LINE,host.Save());
     DBFile.insert(Cont.TABLE_HOSTS,null,values);
    }
    DBFile.setTransactionSuccessful();
   }
   catch(Throwable e)
   {
    res=false;
   }
   finally
   {
    try{DBFile.endTransaction();}catch(Throwable e){res=false;}
   }
   
   try
   {
    values.clear();
    values.put(Cont.KEY_LINE,"");
    DBFile.insert(Cont.TABLE_BOOKS,null,values);
    DBFile.delete(Cont.TABLE_BOOKS,null,null);
   }
   catch(Throwable e)
   {
    DBFile.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
   }
   try
   {
    DBFile.beginTransaction();
    for(Book book:Books.listClone())
    {
     if(book==null){continue;}
     values.clear();
     values.put(Cont.KEY_LINE,book.Save());
     DBFile.insert(Cont.TABLE_BOOKS,null,values);
    }
    DBFile.setTransactionSuccessful();
   }
   catch(Throwable e)
   {
    res=false;
   }
   finally
   {
    try{DBFile.endTransaction();}catch(Throwable e){res=false;}
   }
  }
  catch(Throwable e)
  {
   res=false;
  }
  finally
  {
   try{if(DBFile.isOpen()){DBFile.close();}}catch(Throwable e){res=false;}
  }
  return res;
 }
 
 /**
  * Reads the three tables in _id order. A row that fails to parse is dropped on its own, while a
  * failed query stops the remaining tables and returns false.
  */
 public synchronized static boolean loadLinks(String Path)
 {
  boolean res=true;
  SQLiteDatabase DBFile=null;
  Cursor cursor=null;
  
  try
  {
   ArrayList<Link> DownList=new ArrayList<Link>();
   DBFile=SQLiteDatabase.openOrCreateDatabase(Path,null);
   cursor=DBFile.query(Cont.TABLE_LINKS,new String[]{Cont.KEY_ID,Cont.KEY_LINE},null,null,null,null,Cont.KEY_ID);
   cursor.moveToFirst();
   while(!cursor.isAfterLast())
   {
    try
    {
     Link down=new Link();
     down.id=cursor.getLong(0);
     down.Load(cursor.getString(1));
     // A link is kept only if neither its URL nor its name is already listed; the single &
     // evaluates both lookups.
     if(Links.isLink(down.link)==null&Links.isName(down.name)==null){DownList.add(down);}
    }
    catch(Throwable e){}
    cursor.moveToNext();
   }
   cursor.close();
   if(DownList.size()!=0)
   {
    // Sorted by natural order before being appended; for bookmarks that order is the saved
    // position, as Book.compareTo shows.
    Collections.sort(DownList);
    Links.listAdd(DownList);
    Linkd.dataInsert(DownList);
   }
   
   ArrayList<Host> HostList=new ArrayList<Host>();
   cursor=DBFile.query(Cont.TABLE_HOSTS,new String[]{Cont.KEY_ID,Cont.KEY_LINE},null,null,null,null,Cont.KEY_ID);
   cursor.moveToFirst();
   while(!cursor.isAfterLast())
   {
    try
    {
     Host host=new Host();
     host.id=cursor.getLong(0);
     host.Load(cursor.getString(1));
     if(Hosts.getHost(host.host)==null){HostList.add(host);}
    }
    catch(Throwable e){}
    cursor.moveToNext();
   }
   cursor.close();
   if(HostList.size()!=0)
   {
    Collections.sort(HostList);
    Hosts.listAdd(HostList);
    Hostd.dataInsert(HostList);
   }
   
   ArrayList<Book> BookList=new ArrayList<Book>();
   cursor=DBFile.query(Cont.TABLE_BOOKS,new String[]{Cont.KEY_ID,Cont.KEY_LINE},null,null,null,null,Cont.KEY_ID);
   cursor.moveToFirst();
   while(!cursor.isAfterLast())
   {
    try
    {
     Book book=new Book();
     book.id=cursor.getLong(0);
     book.Load(cursor.getString(1));
     // A bookmark counts as a duplicate when both type and link match an existing one.
     if(Books.getBook(book.type,book.link)==null){BookList.add(book);}
    }
    catch(Throwable e){}
    cursor.moveToNext();
   }
   cursor.close();
   if(BookList.size()!=0)
   {
    Collections.sort(BookList);
    Books.listAdd(BookList);
    Bookd.dataInsert(BookList);
   }
  }
  catch(Throwable e)
  {
   res=false;
  }
  finally
  {
   try{if(DBFile.isOpen()){DBFile.close();}}catch(Throwable e){}
  }
  return res;
 }
 
 public synchronized static boolean savePrefs(String Path)
 {
  boolean res=true;
  ObjectOutputStream output=null;
  
  try
  {
   output=new ObjectOutputStream(new FileOutputStream(new File(Path)));
   output.writeObject(PreferenceManager.getDefaultSharedPreferences(Cont.This).getAll());
   output.flush();
  }
  catch(Throwable e)
  {
   res=false;
  }
  finally
  {
   if(output!=null){try{output.close();}catch(Throwable e){}}
  }
  return res;
 }
 
 @SuppressWarnings("unchecked")
 public synchronized static boolean loadPrefs(String Path)
 {
  boolean res=true;
  ObjectInputStream input=null;
  
  try
  {
   input=new ObjectInputStream(new FileInputStream(new File(Path)))
   {
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,ClassNotFoundException
    {
     if(!PREF_CLASSES.contains(desc.getName())){throw new InvalidClassException(desc.getName());}
     return super.resolveClass(desc);
    }
   };
   // The clear takes effect only at the commit below, so a file that fails to read leaves the
   // current preferences untouched, while a successful load replaces them entirely.
   SharedPreferences.Editor prefEdit=PreferenceManager.getDefaultSharedPreferences(Cont.This).edit().clear();
   Map<String,?> entries=(Map<String, ?>)input.readObject();
   for(Map.Entry<String, ?> entry:entries.entrySet())
   {
    Object val=entry.getValue();
    String key=entry.getKey();
    // Values of any other type are read but not restored.
    if(val instanceof Boolean)
	{
	 prefEdit.putBoolean(key,(Boolean)val);
	}
    else if(val instanceof Float)
	{
	 prefEdit.putFloat(key,(Float)val);
	}
    else if(val instanceof Integer)
	{
	 prefEdit.putInt(key,(Integer)val);
	}
    else if(val instanceof Long)
	{
	 prefEdit.putLong(key,(Long)val);
	}
    else if(val instanceof String)
	{
	 prefEdit.putString(key,(String)val);
	}
    else if(val instanceof Set)
	{
	 // Set elements are taken to be Strings, since putStringSet only stores string sets.
	 prefEdit.putStringSet(key,(Set<String>)val);
	}
   }
   prefEdit.commit();
  }
  catch(Throwable e)
  {
   res=false;
  }
  finally
  {
   if(input!=null){try{input.close();}catch(Throwable e){}}
  }
  return res;
 }
}
