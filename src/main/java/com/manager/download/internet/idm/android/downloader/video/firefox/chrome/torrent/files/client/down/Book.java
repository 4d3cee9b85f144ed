package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

public class Book implements Comparable<Object>
{
 public volatile int     type=0;
 public volatile String link="";
 public volatile String name="";
 public volatile long id=-1;
 public volatile int number=0;
 
 public Book(){}
 
 public Book(int atype,String alink,String aname)
 {
  type=atype;
  Edit(alink,aname);
  Books.bookInsert(this);
  Bookd.dataInsert(this);
 }
 
 public synchronized Book Edit(String alink,String aname)
 {
  link=alink;name=aname;
  return this;
 }
 
 public synchronized void Load(String lines)
 {
  // The format is type<l>link<l>name<l>number<l>. If a link or name contains "<l>", the fields
  // shift.
  String[] linel=lines.split("<l>");
  type=Integer.parseInt(linel[0]);
  link=linel[1];
  name=linel[2];
  number=Integer.parseInt(linel[3]);
 }
 
 public synchronized String Save()
 {
  // The fourth field stores the current list position, so reloading restores the order through
  // compareTo.
  return type+"<l>"+link+"<l>"+name+"<l>"+Books.getPos(this)+"<l>";
 }
 
 @Override
 public int compareTo(Object compare)
 {
  // Books are ordered by number alone.
  return number>((Book)compare).number?1:number<((Book)compare).number?-1:0;
 }
}
