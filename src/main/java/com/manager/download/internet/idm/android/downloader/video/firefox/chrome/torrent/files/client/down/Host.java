/*
 * Holds one site's download settings and converts them to and from a separator-joined text line
 * for Hostd's table. The saved line ends with the host's current index in Hosts. Load reads that
 * index back into number, so compareTo can restore the list order after loading.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;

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
		String[] fields=line.split(Cont.SL);
		host=fields[0];
		path=fields[1];
		catalog=fields[2];
		useragent=fields[3];
		loads=Integer.parseInt(fields[4]);
		threads=Integer.parseInt(fields[5]);
		// A six-field line leaves number at 0. A line with fewer fields throws, with the earlier
		// fields already set.
		if (fields.length>=7) number=Integer.parseInt(fields[6]);
	}
	
	public synchronized String Save()
	{
		StringBuilder line=new StringBuilder();
		line.append(host);
		line.append(Cont.SL);
		line.append(path);
		line.append(Cont.SL);
		line.append(catalog);
		line.append(Cont.SL);
		line.append(useragent);
		line.append(Cont.SL);
		line.append(loads);
		line.append(Cont.SL);
		line.append(threads);
		line.append(Cont.SL);
		line.append(Hosts.getPos(this));
		
		return line.toString();
	}
	
	public int compareTo(Object obj)
	{
		return (number>((Host)obj).number)?1:
			   (number<((Host)obj).number)?-1:0;
	}
}
