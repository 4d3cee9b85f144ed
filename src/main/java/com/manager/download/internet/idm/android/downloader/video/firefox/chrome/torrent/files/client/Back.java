/*
 * Keeps the download manager running as a foreground service, showing progress in a notification
 * and in a small overlay window. onCreate loads preferences and saved data, optionally watches the
 * clipboard, posts the notification, adds an overlay with three text rows and three bar images,
 * then starts the reCheck task. reCheck ticks about once a second while Main.Flag holds, saving
 * link data on a timer and stopping the service after a set idle time. Each tick's
 * onProgressUpdate rebuilds the overlay and notification from the started links, with all state
 * kept in static fields. onStartCommand starts links on request, and onDestroy stops them, saves
 * data and removes the listener, notification and overlay.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Bookd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Hostd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Link;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Linkd;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down.Links;

import java.util.Date;

public class Back extends Service 
{
    /**
     * Set true at the end of onCreate and false in onDestroy; the notification is only reposted
     * while it is true.
     */
    public static volatile boolean Flag = false;
    private static ViewGroup topView;
    private static WindowManager Windows;
    private static WindowManager.LayoutParams topParams;
    /**
     * One slot per overlay row, so the overlay shows at most three started links.
     */
    private static TextView[] Texts = new TextView[3];
    private static ImageView[] Bars = new ImageView[3];    
    private static Bitmap[] Bitms = new Bitmap[3];      
    private static Canvas[] Canvs = new Canvas[3];
    private static Paint paintb = new Paint();
    private static Paint paintp = new Paint();
    private static Notification notification;    
    private static PendingIntent notePending;    
    private static String strMain;
    private static String strServ;    
    private static ClipboardManager Clipboard;
    private static boolean intrFlag;

    public static Intent Service;    
    public static boolean topFocus;
    /**
     * Rotation counters that choose which started download the notification shows.
     */
    private static volatile int Tick, Tack;
    /**
     * Save counts ticks up to 9, Copy counts saves up to 3, and Stop counts idle ticks toward the
     * automatic stop.
     */
    public static volatile int Copy, Save, Stop;

    private reCheck recheck;

    public class reCheck extends AsyncTask<Void, Void, Void>
    {
        /**
         * Working fields used only by onProgressUpdate, which runs on the UI thread.
         */
        int count, line;
        String name;
        StringBuilder text;
        
        @Override
        protected Void doInBackground(Void... unused) 
        {
            // Counters are reset each time the task starts.
            Copy = 0;
            Save = 0;
        	Tick = Tack = 0; 
        	Stop = 0;
                
            while(Main.Flag) 
            {
				if(isCancelled()) break;
		
			try 
			{
				Thread.sleep(1000);
			} catch (InterruptedException e) 
			{
				// cancel(true) in onDestroy interrupts this sleep, which ends the loop.
				break;
			}            	
                // Runs onProgressUpdate on the UI thread, so the display refreshes once per tick.
                publishProgress();                
                Save++;
                
                // Saves every 9 ticks: ticks 9 and 18 store only the started links, and tick 27
                // (Copy reaching 3) stores a clone of the whole list.
                if(Save == 9)
                {
                	Save = 0;
                    Copy++;
                    if(Copy == 3)
                    {
                    	Copy = 0;
                    	Linkd.dataUpdate(Links.listClone());
                    }
                    else Linkd.dataUpdate(Links.listStat(Cont.LINK_START));
                }
                
                // SERV_STOP is in minutes and 0 turns the idle stop off; with 5, after 300 ticks
                // with no focus and no started link, Main.Flag is cleared and the loop ends.
                if(Pref.SERV_STOP != 0)
                {
	                if(Main.Focus | (Links.countFlag(Cont.LINK_START) != 0)) Stop = 0;
	                else
	                {
	                	Stop++;
	                	if(Stop >= Pref.SERV_STOP*60) Main.Flag = false;
	                }
                }
            }
            
            // Stops the service only when the loop ended because Main.Flag was cleared, not after
            // cancel or an interrupt.
            if(!Main.Flag) Back.this.stopSelf();
            return null;
        }
        
        
    	@Override
        protected void onProgressUpdate(Void... notUse)
        {
            if((topView != null) & Pref.TOPW_FLAG)
            {
            	// topFocus marks the layout as applied: false after onCreate, so the first tick
            	// sets sizes, colours, gravity, position and alpha, and later ticks skip this
            	// until it is reset.
            	if(!topFocus)
            	{
	            	topFocus = true;
	            	        	
	            	for(line = 0; line < 3; line++)
	            	{
	            		Texts[line].setWidth(Pref.TOPW_WIDTH);
	            		Texts[line].setTextSize(Pref.TOPW_SIZE);
	            		Texts[line].setTextColor(Pref.TOPW_TCOLR);
	            		// Each bar is a bitmap one pixel high and TOPW_WIDTH wide, stretched by
	            		// FIT_XY to the bar height.
	            		Bitms[line] = Bitmap.createBitmap(Pref.TOPW_WIDTH, 1, Bitmap.Config.ARGB_8888);	            		
	            		Canvs[line] = new Canvas(Bitms[line]);
	            		Bars[line].setMaxWidth(Pref.TOPW_WIDTH);
	            		Bars[line].setMinimumWidth(Pref.TOPW_WIDTH);
	            		Bars[line].setScaleType(ScaleType.FIT_XY);
	            		paintb.setColor(Pref.TOPW_BCOLR);
	            		paintp.setColor(Pref.TOPW_PCOLR);
	            	}
	            	
	            	if(Pref.TOPW_HORI == 0) topParams.gravity = Gravity.LEFT;
	            	else topParams.gravity = Gravity.RIGHT;
	            	
	            	if(Pref.TOPW_VERT == 0) topParams.gravity |= Gravity.TOP;
	            	else topParams.gravity |= Gravity.BOTTOM;
	            	      	
	            	topParams.x = Pref.TOPW_XCOORD;
	            	topParams.y = Pref.TOPW_YCOORD;	    
	            	// The alpha preference is a percentage, so 75 becomes 0.75.
	            	topParams.alpha = ((float)Pref.TOPW_ALPHA)/100;
	            	
            		try
            		{
            			Windows.updateViewLayout(topView, topParams);
            		} catch (Throwable e1) {}	            	
            	}
            	
            	// line is the overlay row being filled, one per non-null started link.
            	line = 0;
            	for(Link down : Links.listStat(Cont.LINK_START))
            	{
            		if(down == null) continue;
            		
            		text = new StringBuilder();
            		
            		// The background colour fills the whole bar first, and the progress part is
            		// then drawn over it.
            		Canvs[line].drawRect(0, 0, Pref.TOPW_WIDTH-1, 1, paintb);
            		            		            			            		            		
            		if(down.fileflag == Cont.FILE_NONE)
            		{           
            			if((down.size != 0) & Pref.TOPW_WINO1)
            			{
                			text.append(" ");
                			// The size check avoids dividing by zero, so a link of unknown size
                			// shows no percentage; seek 250 of size 1000 gives 25.
                			text.append(100*down.seek/down.size);
                			text.append("%");
            			}            			                			           			
                        
                        if(Pref.TOPW_WINO2)
                        {
                        	text.append(" ");
                        	text.append(Cont.MkB(down.kbps));
                        	text.append("/s");
                        }
                        
                        if(Pref.TOPW_WINO3)
                        {
                        	text.append(" ");
                            text.append(Cont.Mkb(down.peer.Seek()));
                        }
                        
                        if((down.size != 0) & Pref.TOPW_WINO4)
                        {
                        	// When the downloaded amount is shown, the total joins it with a
                        	// slash, as "downloaded/total".
                        	text.append(Pref.TOPW_WINO3 ? "/" : " ");
                        	text.append(Cont.Mkb(down.size));	
                        }
                        
                        if(Pref.TOPW_WINO5)
                        {
                        	text.append(" ");
                        	text.append(Cont.Hms(down.elap));
                        }
                        
                        if((down.size != 0) & Pref.TOPW_WINO6)
                        {
                        	text.append(Pref.TOPW_WINO5 ? "/" : " ");
                        	text.append(Cont.Hms(down.left));	
                        }
                        
                        if(down.size != 0)
                        {                    	
	                        // Progress width scales with seek/size, so a width of 200 a quarter
	                        // downloaded fills about 49 pixels.
	                        Canvs[line].drawRect(0, 0, (Pref.TOPW_WIDTH - 1)*down.seek/down.size, 1, paintp);
                        }	                	
            		}
                		
            		Bars[line].setMinimumHeight(Pref.TOPW_HEIGHT);
            		Bars[line].setMaxHeight(Pref.TOPW_HEIGHT);
            		Bars[line].setImageBitmap(Bitms[line]);
            		            		            		
            		Texts[line].setHeight(Pref.TOPW_HEIGHT);
                	text.append(" ");
            		text.append(down.name);
                	try
                	{
                		Texts[line].setText(text);
                	} catch (Throwable e) {}
                	
                	line++;
                	// Rows beyond the third are never filled.
                	if(line == 3) break;
            	}

            	// The overlay is hidden when no link is started or the main activity has focus.
            	if((line == 0) | Main.Focus) topView.setVisibility(View.INVISIBLE);
                else
                {
                	// Unused rows are emptied and collapsed to zero height so the overlay shrinks
                	// to the rows in use.
                	for(; line != 3; line++)
                	{
                    	try
                    	{
                    		Texts[line].setText(null);
                    	} catch (Throwable e) {}

                    	Texts[line].setHeight(0);
                    	Bars[line].setMaxHeight(0);
                    	Bars[line].setMinimumHeight(0);
                    	Bars[line].setImageBitmap(null);
                    }

                	topView.setVisibility(View.VISIBLE);
                }
            }
            else if(!topFocus & (topView != null))
            {
            	// The overlay exists but is turned off: it is hidden once, and topFocus stops this
            	// from repeating.
            	topFocus = true;
            	topView.setVisibility(View.INVISIBLE);	            	
            }

            // Only runs when onCreate built a notification and the preference is still on.
            if((notification != null) & Pref.SERV_FLAG)
            {
            	// Default title and text; with scheduling on, the text becomes the current time
            	// and the schedule start and stop.
            	name = strMain.substring(0);	            	
            	text = new StringBuilder(strServ);

            	if(Pref.SCHD_FLAG) text = new StringBuilder(Cont.dateFormat1.format(new Date()) + " / " + Pref.SCHD_START + " / " + Pref.SCHD_STOP);

            	// With NOTE_FLAG set, the short-circuit skips the count and the default title and
            	// text stay; the same happens when nothing is started.
            	if(Pref.NOTE_FLAG || ((count = Links.countFlag(Cont.LINK_START)) == 0)) count = 0;
            	else
            	{
            		// Each active download is shown in turn for three ticks
            		if(++Tick > 3)
            		{
            			Tick = 1;
            			Tack++;
            		}
            		// From Tick = Tack = 0, the first three ticks match no link; then each link is
            		// shown for three ticks, first ticks 4 to 6, second ticks 7 to 9, and Tack
            		// wraps back to 1 past the count.
            		if(Tack > count)Tack = 1;
            		line = 0;

                	for(Link down : Links.listStat(Cont.LINK_START))
                	{
                		if((down == null)) continue;
                		
                		// Counts non-null started links to find the Tack-th one.
                		if(++line != Tack) continue;
                		
                		name = down.name;
                		// With more than one download the title is numbered, as "2. name".
                		if(count != 1) name = line + ". " + name;
                		
                		text = new StringBuilder();
                		
                		if(down.fileflag == Cont.FILE_NONE)
                		{           
                			if(down.waitflag)
                			{
                				// Shows the waiting text; later links cannot match Tack, so this
                				// text stays.
                				text = new StringBuilder(Cont.String(R.string.s2511));
                				continue;
                			}

                			if((down.size != 0) & Pref.NOTE_WINO1)
                			{
                				text.append(Cont.SB);
                				text.append(100*down.seek/down.size);
                				text.append("%");
                			}            			                			           			

                			if(Pref.NOTE_WINO2)
                			{
                				text.append(Cont.SB);
                				text.append(Cont.MkB(down.kbps));
                				text.append("/s");
                			}

                			if(Pref.NOTE_WINO3)
                			{
                				text.append(Cont.SB);
                				text.append(Cont.Mkb(down.peer.Seek()));
                			}

                			if((down.size != 0) & Pref.NOTE_WINO4)
                			{
                				text.append(Pref.NOTE_WINO3 ? "/" : Cont.SB);
                				text.append(Cont.Mkb(down.size));	
                			}

                			if(Pref.NOTE_WINO5)
                			{
                				text.append(Cont.SB);
                				text.append(Cont.Hms(down.elap));
                			}

                			if((down.size != 0) & Pref.NOTE_WINO6)
                			{
                				text.append(Pref.NOTE_WINO5 ? "/" : Cont.SB);
                				text.append(Cont.Hms(down.left));	
                			}

                			if(line != 3) text.append(Cont.SB);
                			else break;
                		}
                		else if(down.fileflag == Cont.FILE_REPLY) 
                		{
                			// A reply-state link shows one of two strings depending on waitflag.
                			text = new StringBuilder(Cont.String(down.waitflag 
                					? R.string.s2511 : R.string.s2496));
                		}
                		else if(down.fileflag == Cont.FILE_CREATE) 
                		{
                			text = new StringBuilder(Cont.String(R.string.down8));
                		}
                	}
            	}

            	try
            	{
            		Cont.NotificationManager();
            		notification.setLatestEventInfo(Cont.This, name, text.toString().trim(), notePending);
            		// Posting only while Flag holds keeps a late tick from bringing the
            		// notification back after onDestroy.
            		if(Flag) Cont.Notification.notify(Cont.NOTE_SV, notification);
            	} catch (Throwable e1) {}
            }	            
        }
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();

        // Without an application context yet, this service sets it, sets Main.Flag so the reCheck
        // loop will run, and loads preferences.
        if(Cont.This == null)
        {
        	Cont.This = getApplicationContext();
            Main.Flag = true;    		
    		Pref.Loads();
        }

    	// A null EXTS_ARCHIVE is taken to mean preferences are not loaded yet.
    	if(Pref.EXTS_ARCHIVE == null) Pref.Loads();
    	    	
        strMain = getString(R.string.app_main);
        strServ = getString(R.string.servruns);
        
        // intrFlag records whether the listener was added, so onDestroy removes it only then; a
        // failure clears it.
        intrFlag = Pref.INTR_FLAG;
        if(intrFlag) try
        {
        	Clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        	Clipboard.addPrimaryClipChangedListener(clipChange);
        }
        catch(Throwable t) {intrFlag = false;}
                
        Intent mintent = new Intent(Cont.This, Main.class);
        mintent.setAction(Intent.ACTION_MAIN);
        mintent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens Main as a launcher entry.
        notePending = PendingIntent.getActivity(Cont.This, 0, mintent, 0);

		try
		{ 
			// startForeground is called either way; with notifications off it gets an empty
			// Notification, and notification stays null so ticks skip it.
			if(!Pref.SERV_FLAG)
			{
				notification = null;
				startForeground(Cont.NOTE_SV, new Notification());
			}
			else
			{
				notification = new Notification(R.drawable.icon, null, System.currentTimeMillis()); 
				notification.setLatestEventInfo(Cont.This, strMain, strServ, notePending);
				
				startForeground(Cont.NOTE_SV, notification);
			}
		}
		catch (Throwable unused){notification = null;}

		topFocus = false;
		try
		{
	        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	        topView = (ViewGroup) inflater.inflate(R.layout.back_topwin, null);
	        Texts[0] = (TextView)topView.findViewById(R.id.topText1);
	        Texts[1] = (TextView)topView.findViewById(R.id.topText2);
	        Texts[2] = (TextView)topView.findViewById(R.id.topText3);
	        Bars[0] = (ImageView)topView.findViewById(R.id.topBar1);
	        Bars[1] = (ImageView)topView.findViewById(R.id.topBar2);
	        Bars[2] = (ImageView)topView.findViewById(R.id.topBar3);	           
			topView.setVisibility(View.INVISIBLE);			
			// A translucent system overlay sized to its content; any failure leaves topView null,
			// turning the overlay updates off.
			topParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0,
					PixelFormat.TRANSLUCENT);
			Windows = (WindowManager)getSystemService(WINDOW_SERVICE);
			Windows.addView(topView, topParams);
		}
		catch(Throwable t) {topView = null;}
		                        
        // Data is loaded before Flag is set and before the task starts ticking.
        Cont.wStart();
        Linkd.dataLoad();
        Hostd.dataLoad();
        Bookd.dataLoad();           
		Flag = true;		     
        
        recheck = new reCheck();
        // The thread pool executor keeps this long loop from blocking other AsyncTasks on the
        // serial executor.
        recheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);        
	}

	@Override
	public void onDestroy()
	{
		// Cancels first so no further save or tick races the shutdown below.
		recheck.cancel(true);
		Flag = false;
        Links.remNote();
		Links.listStopAll();
		Linkd.dataSave();
		
		if(intrFlag) 
		{
			try
			{
				Clipboard.removePrimaryClipChangedListener(clipChange);
			}
			catch(Throwable t) {}
		}
		
		try
		{
			Cont.Notification.cancel(Cont.NOTE_SV);
		}
		catch (Throwable unused){}
		
	    try
	    {
	    	Windows.removeView(topView);
	    } catch (Throwable e) {}
		
		Cont.wStop(true);
    	Cont.aStop();
    	int rate = Pref.RATE_LOAD();
    	// The rate counter goes up by one per clean shutdown, with no links in error, and stops at
    	// 8: 7 becomes 8, then stays.
    	if((rate < 8) && (Links.listStat(Cont.LINK_ERROR).size() == 0)) Pref.RATE_SAVE(rate+1);
    	super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int pos;
		
		try
		{
			if(intent != null)
			{
				// A missing "pos" gives -2, which does nothing; -3 starts all links, -1 starts
				// links matching the "stat" extra, and 0 or more starts the link at that index.
				pos = intent.getIntExtra("pos", -2);
	    		if(pos == -3) Links.listStartAll();
				else if(pos == -1) Links.listStart(intent.getIntExtra("stat", Cont.EXTS_ALL));
	    		else if(pos >= 0) Links.getLink(pos).Start();
			}
		}
		catch(Throwable t) {}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {return null;}

	ClipboardManager.OnPrimaryClipChangedListener clipChange = 
			new ClipboardManager.OnPrimaryClipChangedListener()
	{
		@Override
		public void onPrimaryClipChanged()
		{
			CharSequence clip; 
			String text;
			
			try
			{			
			    clip = Clipboard.getPrimaryClip().getItemAt(0).getText();
			    if(clip != null)
			    {
			    	text = clip.toString().trim().replace("\r", "").split("\n")[0].trim();
	
			    	// Needs a web prefix, and Cont.Extn must give a nonzero result for the name
			    	// taken from the link.
			    	if(((text.startsWith("http://")) | text.startsWith("https://") | text.startsWith("www."))
			    	&& (Cont.Extn(Cont.Name(text)) != 0))
			    	{
				    	// The editor opens only when neither Main nor AEditor has focus, so an
				    	// open screen is not interrupted.
				    	if(!Main.Focus & !AEditor.Focus)
				    	{
					    	Intent editor = new Intent(Cont.This, AEditor.class);
							editor.putExtra(Intent.EXTRA_TEXT, text);
							Cont.Activity(editor);
				    	}		    		
			    	}
			    }
			}
			    catch(Throwable t) {}
			}
	};
}
