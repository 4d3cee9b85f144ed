package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

public class Host implements Comparable<Object>
{
	public volatile Long id=-1L;
	public volatile String host="";
	public volatile String path="";
	public volatile String catalog="";
	public volatile String useragent="";
	public volatile int loads=0;
	public volatile int threads=0;
	public volatile int number=0;
	
	public synchronized void Load(String line)
	{
		// Needs at least six "<l>"-separated fields, and no field may contain "<l>". A seventh
		// field is optional; without it number stays 0.
		String[] linel=line.split("<l>");
		host=linel[0];
		path=linel[1];
		catalog=linel[2];
		useragent=linel[3];
		loads=Integer.parseInt(linel[4]);
		threads=Integer.parseInt(linel[5]);
		if (linel.length>=7) number=Integer.parseInt(linel[6]);
	}
	
	public synchronized String Save()
	{
		StringBuilder line=new StringBuilder();
		line.append(host);
		line.append("<l>");
		line.append(path);
		line.append("<l>");
		line.append(catalog);
		line.append("<l>");
		line.append(useragent);
		line.append("<l>");
		line.append(loads);
		line.append("<l>");
		line.append(threads);
		line.append("<l>");
		// Stores the current list position, or -1 if this host is not in the list; sorting by
		// number after a load restores that order.
		line.append(Hosts.getPos(this));
		
		return line.toString();
	}
	
	public int compareTo(Object obj)
	{
		return (number>((Host)obj).number)?1:
			   (number<((Host)obj).number)?-1:0;
	}
}
