/*
 * Holds one bookmark: a type, link and name, plus the id and position used when it is stored. Save
 * and Load turn it into and out of one Cont.SL-separated line, and compareTo sorts by the saved
 * position after loading.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;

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
  // split takes Cont.SL as a regular expression and drops the trailing empty field that Save
  // leaves, giving four fields.
  String[] fields=lines.split(Cont.SL);
  type=Integer.parseInt(fields[0]);
  link=fields[1];
  name=fields[2];
  number=Integer.parseInt(fields[3]);
 }
 
 public synchronized String Save()
 {
  return type+Cont.SL+link+Cont.SL+name+Cont.SL+Books.getPos(this)+Cont.SL;
 }
 
 @Override
 public int compareTo(Object compare)
 {
  return number>((Book)compare).number?1:number<((Book)compare).number?-1:0;
 }
}
