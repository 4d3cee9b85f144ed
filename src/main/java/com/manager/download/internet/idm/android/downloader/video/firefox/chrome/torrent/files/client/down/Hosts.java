/*
 * Holds the shared list of per-site Host settings and resolves download settings for a Link. Each
 * getter prefers a value set on the link itself, then the first Host whose name patterns match the
 * link's host, then the app preferences. The list is guarded by locking on itself, and lookups
 * scan a shallow clone.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Pref;

import java.util.ArrayList;

public class Hosts
{
	private static ArrayList<Host> List=new ArrayList<Host>();
	
	public static ArrayList<Host> listClone()
	{
		synchronized (List)
		{
			return (ArrayList<Host>) List.clone();
		}
	}
	
	public static void listClear()
	{
		synchronized (List)
		{
			List.clear();
		}
	}
	
	public static void listAdd(ArrayList<Host> list)
	{
		synchronized (List)
		{
			List.addAll(list);
		}
	}
	
	public static void hostInsert(Host obj)
	{
		synchronized (List)
		{
			List.add(obj);
		}
	}
	
	public static void hostRemove(Host obj)
	{
		synchronized (List)
		{
			List.remove(obj);
		}
	}
	
	public static int getPos(Host obj)
	{
		synchronized (List)
		{
			return List.indexOf(obj);
		}
	}
	
	/**
	 * Names from the comma-separated argument are tried in order, and each is checked against
	 * hosts in list order, so the earliest name with any match decides. Returns null when nothing
	 * matches.
	 */
	public static Host getHost(String hostNames)
	{
		Host found=null;
		
		String[] names=hostNames.split(",");
		
		for (String name:names)
		{
			for (Host host:Hosts.listClone())
			{
				if (host!=null)
				{
					String[] patterns=host.host.split(",");
					
					for (String pattern:patterns)
					{
						boolean anyStart=pattern.startsWith("*");
						boolean anyEnd=pattern.endsWith("*");
						// Every star is stripped, and stars at the ends choose the test. "*abc*"
						// matches any name containing "abc", "*abc" one ending in it, "abc*" one
						// starting with it, and plain "abc" only an equal name.
						pattern=pattern.replace("*","");
						
						if (anyStart&anyEnd)
						{
							if (name.indexOf(pattern)!=-1)
							{
								found=host;
								break;
							}
						}
						else
						if (anyStart)
						{
							if (name.endsWith(pattern))
							{
								found=host;
								break;
							}
						}
						else
						if (anyEnd)
						{
							if (name.startsWith(pattern))
							{
								found=host;
								break;
							}
						}
						else
						{
							if (name.compareTo(pattern)==0)
							{
								found=host;
								break;
							}
						}
					}
				}
				
				if (found!=null) break;
			}
			
			if (found!=null) break;
		}
		
		return found;
	}
	
	public static String getPath(Link down)
	{
		String path=Pref.DOWN_DIRS.substring(0);
		
		if (down.path.length()!=0)
		{
			// A path set on the link wins and is cut back to its directory, so "/x/y/f.bin" gives
			// "/x/y".
			path=down.path.substring(0,down.path.lastIndexOf("/"));
		}
		else
		{
			Host host=getHost(Cont.Host(down.link));
			if (host!=null) path=host.path.substring(0);
			
			if (getCatalog(down)) path=path+"/"+Cont.Folders()[down.extn];
		}
		
		return path;
	}
	
	public static boolean getCatalog(Link down)
	{
		boolean flag=false;
		
		// A link catalog of length 4 means yes and a longer one means no. A shorter one defers to
		// the matching host under the same rule. A host value shorter than 4, or no matching host,
		// falls back to Pref.CATS_FLAG.
		if (down.catalog.length()==4)
		{
			flag=true;
		}
		else
		if (down.catalog.length()<4)
		{
			Host host=getHost(Cont.Host(down.link));
			
			if (host!=null)
			{
				if (host.catalog.length()==4)
				{
					flag=true;
				}
				else
				if (host.catalog.length()>4)
				{
					flag=false;
				}
				else
				{
					flag=Pref.CATS_FLAG;
				}
			}
			else
			{
				flag=Pref.CATS_FLAG;
			}
		}
		
		return flag;
	}
	
	public static String getUseragent(Link down)
	{
		String str=null;
		
		// Links containing this marker always get the fixed agent, ahead of any link or host
		// setting.
		if (down.link.indexOf("dimonvideo")!=-1)
		{
			str="DVGet";
		}
		else
		if (down.useragent.length()!=0)
		{
			str=down.useragent;
		}
		else
		{
			Host host=getHost(Cont.Host(down.link));
			
			if (host!=null)
			{
				str=host.useragent;
			}
			else
			{
				if (Cont.User==null) Cont.User=Cont.Useragents()[0];
				// A preference of 0 selects Cont.User, which is set on first use to the first
				// listed agent. Any other value indexes the agent list.
				str=(Pref.DOWN_USERAGENT()==0)?Cont.User:Cont.Useragents()[Pref.DOWN_USERAGENT()];
			}
		}
		
		return str;
	}
	
	public static int getLoads(Link down)
	{
		int loads=0;
		
		// Zero on the link counts as unset. A matching host's value is used even when it is also
		// zero.
		if (down.loads!=0)
		{
			loads=down.loads;
		}
		else
		{
			Host host=getHost(Cont.Host(down.link));
			
			if (host!=null)
			{
				loads=host.loads;
			}
			else
			{
                loads= Pref.DOWN_LOADS();
			}
		}
		
		return loads;
	}
	
	public static int getThreads(Link down)
	{
		int threads=0;
		
		if (down.threads!=0)
		{
			threads=down.threads;
		}
		else
		{
			Host host=getHost(Cont.Host(down.link));
			
			if (host!=null)
			{
				threads=host.threads;
			}
			else
			{
				threads=Pref.DOWN_THREADS();
			}
		}
		
		return threads;
	}
}
