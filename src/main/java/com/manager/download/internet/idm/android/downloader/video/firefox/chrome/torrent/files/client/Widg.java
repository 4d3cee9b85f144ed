/*
 * Drives a home-screen widget that shows up to three running downloads with progress bars. It also
 * acts as the broadcast receiver for boot, Wi-Fi state changes and the download schedule.
 * onReceive handles those broadcasts, then routes its own update action back into onUpdate, which
 * builds one RemoteViews and pushes it to every widget id. Whether the widget is placed is
 * mirrored in Cont.WIDG_FLAG, and the static schedule latches keep their state between broadcasts
 * only while the process lives.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import java.util.Date;

public class Widg extends AppWidgetProvider
{
 public static final String ACTION_WIDGET_UPDATE="ACTION_WIDGET_UPDATE";
 public static final String ACTION_WIDGET_RECEIVER="ACTION_WIDGET_RECEIVER";
 public static final String ACTION_SERVICE_SCHD="ACTION_SERVICE_SCHD";
 
 private static final String BOOT_COMPLETED="android.intent.action.BOOT_COMPLETED";
 private static final String CONNECTION_CHANGE="android.net.wifi.WIFI_STATE_CHANGED";
 
 /**
  * Parallel slot tables: index i pairs the i-th progress bar with its label, so both arrays must
  * keep three entries to match the loop bounds in onUpdate.
  */
 private static int[] Bars={R.id.widBar1,R.id.widBar2,R.id.widBar3};
 private static int[] Texts={R.id.widText1,R.id.widText2,R.id.widText3};
 
 /**
  * Latches that make a scheduled start or stop fire once while the formatted current time still
  * equals the configured value, and rearm as soon as it no longer does.
  */
 private static boolean SCHD_START=false;
 private static boolean SCHD_STOP=false;
 
 @Override
 public void onUpdate(Context context,AppWidgetManager manager,int[] ids)
 {
  super.onUpdate(context,manager,ids);
  if(Cont.This==null){Cont.This=context;}
  
  if(context==null){return;}
  // A call with no ids is treated as the last widget being removed.
  if(ids.length==0){onDisabled(context);return;}
  
  RemoteViews rv=new RemoteViews(context.getPackageName(),R.layout.back_widget);
  // Tapping the widget sends ACTION_WIDGET_RECEIVER back to this class, which onReceive turns into
  // opening Main.
  rv.setOnClickPendingIntent(R.id.widLayout,PendingIntent.getBroadcast(context,0,new Intent(context,Widg.class).setAction(ACTION_WIDGET_RECEIVER),0));
  
  // Every slot is hidden first, so slots not filled below stay hidden when fewer than three
  // downloads are running.
  for(int i=0;i<3;i++)
  {
   rv.setViewVisibility(Bars[i],View.INVISIBLE);
   rv.setViewVisibility(Texts[i],View.INVISIBLE);
  }
  
  int num=0;
  for(Link down:Links.listStat(Cont.LINK_START))
  {
   if(down==null){continue;}
   // Unknown size, or a file flag other than FILE_NONE, shows an empty bar; this also keeps a size
   // of zero out of the division below.
   if(down.size==0|down.fileflag!=Cont.FILE_NONE)
   {
    rv.setProgressBar(Bars[num],1,0,false);
   }
   else
   {
    // Progress is scaled to 480 steps, and the 480L makes the product long before dividing; e.g.
    // seek 250 of size 1000 gives 120.
    rv.setProgressBar(Bars[num],480,(int)(480L*down.seek/down.size),false);
   }
   rv.setTextViewText(Texts[num],down.name);
   rv.setViewVisibility(Bars[num],View.VISIBLE);
   rv.setViewVisibility(Texts[num],View.VISIBLE);
   if(++num==3){break;}
  }
  
  // With nothing running, the schedule line (current time / start / stop) shows only when both the
  // background flag and the schedule are on; otherwise widFon shows.
  if(num==0)
  {
   if(Back.Flag&Pref.SCHD_FLAG)
   {
    rv.setTextViewText(R.id.widSchd,Cont.dateFormat1.format(new Date())+" / "+Pref.SCHD_START+" / "+Pref.SCHD_STOP);
    rv.setViewVisibility(R.id.widSchd,View.VISIBLE);
    rv.setViewVisibility(R.id.widFon,View.INVISIBLE);
   }
   else
   {
    rv.setViewVisibility(R.id.widSchd,View.INVISIBLE);
    rv.setViewVisibility(R.id.widFon,View.VISIBLE);
   }
  }
  else
  {
   rv.setViewVisibility(R.id.widSchd,View.INVISIBLE);
   rv.setViewVisibility(R.id.widFon,View.INVISIBLE);
  }
  
  // The same RemoteViews goes to each widget id; a failure ends the update without an error.
  try
  {
   for(int i=0;i<ids.length;i++)
   {
    manager.updateAppWidget(ids[i],rv);
   }
  }
  catch(Throwable e)
  {
   return;
  }
 }
 
 @Override
 public void onReceive(Context context,Intent intent)
 {
  // The base class dispatches the standard widget broadcasts to onUpdate and the other callbacks.
  super.onReceive(context,intent);
  if(Cont.This==null){Cont.This=context;}
  String action=intent.getAction();
  
  if(action.equals(BOOT_COMPLETED))
  {
   if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SERV_AUTO",false))
   {
    Cont.Service(context);
   }
   else
   {
    // Without auto-start, the process launched just for the boot broadcast ends at once.
    Process.killProcess(Process.myPid());
   }
  }
  else if(action.equals(CONNECTION_CHANGE))
  {
   // Applies only with the background flag and both Wi-Fi settings on: Wi-Fi coming up starts the
   // service and all downloads, and Wi-Fi going down stops them.
   if(Back.Flag&Pref.WIFI_FLAG&Pref.WIFI_AUTO)
   {
    int wifi=intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
    if(wifi==WifiManager.WIFI_STATE_ENABLED)
    {
     Cont.Service(context);
     Links.listStart();
    }
    else if(wifi==WifiManager.WIFI_STATE_DISABLING)
    {
     Links.listStop();
    }
   }
   else if(!Back.Flag){Process.killProcess(Process.myPid());}
  }
  else if(action.equals(ACTION_SERVICE_SCHD))
  {
   if(Pref.SCHD_FLAG)
   {
    // Start and stop fire when the configured string equals the current time formatted with
    // Cont.dateFormat1, so both must use that format.
    if(Pref.SCHD_START.compareTo(Cont.dateFormat1.format(new Date()))==0)
    {
     if(!SCHD_START)
     {
      Links.listStart();SCHD_START=true;
      if(Pref.SCHD_MOBI){Cont.Mobi(true);}
      if(Pref.SCHD_WIFI){Cont.WiFi(true);}
     }
    }
    else{SCHD_START=false;}
    if(Pref.SCHD_STOP.compareTo(Cont.dateFormat1.format(new Date()))==0)
    {
     if(!SCHD_STOP)
     {
      Cont.aStop();Links.listStop();SCHD_STOP=true;
      if(Pref.SCHD_MOBI){Cont.Mobi(false);}
      if(Pref.SCHD_WIFI){Cont.WiFi(false);}
      // A non-repeating schedule switches itself off, in memory and in stored preferences, after
      // one stop.
      if(!Pref.SCHD_REPE){Pref.SCHD_FLAG=false;PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SCHD_FLAG",false).commit();}
      if(Pref.SCHD_EXIT){Main.Flag=false;}
     }
    }
    else{SCHD_STOP=false;}
   }
  }
  
  // A separate if, so the widget actions are still checked after the branches above.
  if(action.equals(ACTION_WIDGET_UPDATE))
  {
   try
   {
    ComponentName cn=new ComponentName(context.getPackageName(),Widg.class.getName());
    AppWidgetManager manager=AppWidgetManager.getInstance(context);
    onUpdate(context,manager,manager.getAppWidgetIds(cn));
   }
   catch(Throwable e){}
  }
  else if(action.equals(ACTION_WIDGET_RECEIVER))
  {
   Cont.Activity(new Intent(Cont.This,Main.class));
  }
 }
 
 @Override
 public void onEnabled(Context context)
 {
  super.onEnabled(context);
  if(Cont.This==null){Cont.This=context;}
  
  Cont.WIDG_FLAG=true;
  if(Back.Flag){Cont.wStart();}
 }
 
 @Override
 public void onDisabled(Context context)
 {
  if(Cont.This==null){Cont.This=context;}
  // Stops widget updates before clearing the flag, the reverse of onEnabled.
  if(Back.Flag){Cont.wStop(false);}
  Cont.WIDG_FLAG=false;
  super.onDisabled(context);
 }
}
