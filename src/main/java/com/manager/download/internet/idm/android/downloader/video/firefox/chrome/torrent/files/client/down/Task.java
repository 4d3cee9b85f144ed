/*
 * One byte range of a download: start, current seek, inclusive end (-1 when open-ended), status
 * flag and start time.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

public class Task
{
	public volatile int  flag;
	public volatile int  number;
	public volatile long start = 0;
	public volatile long seek  = 0;
	public volatile long end   = 0;
	public volatile long time  = 0;
	public Task  parent;
}
