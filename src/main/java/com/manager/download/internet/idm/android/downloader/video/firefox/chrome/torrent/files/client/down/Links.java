/*
 * Holds the process-wide ordered list of download entries, where list order is both display order
 * and start order. Every mutation locks List. Most readers loop over a clone, so they do not hold
 * the lock while calling into Link. Views filter by status (-1 all, 0 unfinished, 1 finished or
 * failed) and by extension type. Start enforces the running limits, and listRerun and listNext
 * start paused entries when a slot frees.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

// Links class - list processing
public class Links {

/**
 * Also serves as the lock object for every structural change.
 */
private static ArrayList<Link> List = new ArrayList<Link>();

public static ArrayList<Link> listClone() {
	synchronized(List) {
		@SuppressWarnings("unchecked")
		ArrayList<Link> clt=(ArrayList<Link>)List.clone();
		return(clt);
	}
}

/**
 * For example, status 0 with flagex EXTS_ALL returns every entry that is neither LINK_FULL nor
 * LINK_ERROR.
 */
public static ArrayList<Link> listCopy(int status, int flagex) {
	ArrayList<Link> list = new ArrayList<Link>();
	for (Link link : listClone()) {
		if (link != null) {
			if (flagex == Cont.EXTS_ALL | link.extn == flagex) {
				if ((status == -1)
						| (status == 0 & link.flag != Cont.LINK_FULL
								&
								link.flag != Cont.LINK_ERROR)
						| (status == 1 & (link.flag == Cont.LINK_FULL | link.flag == Cont.LINK_ERROR))) {
					list.add(link);
				}
			}
		}
	}
	return(list);
}

public static ArrayList<Link> listStat(int status) {
	ArrayList<Link> list = new ArrayList<Link>();
	for (Link link : listClone()) {
		if(link != null) if(link.flag == status) list.add(link);
	}
	return(list);
}

// down link operations
public static void moveDown(int status, int flagex, ArrayList<Link> selected) {
	ArrayList<Link> selt=(ArrayList<Link>)selected.clone();
	synchronized(List) {
		for (Link link : selt) link.number = getPos(link);
		Collections.sort(selt);
		for (int i = selt.size() - 1; i != -1; i--) {
			Link link = selt.get(i);
			ArrayList<Link> copy=listCopy(status, flagex);
			int pos = copy.indexOf(link);
			if (pos != -1 & pos != copy.size() - 1) {
				Link next = copy.get(pos + 1);
				if (selt.indexOf(next) == -1) {
					pos = List.indexOf(link);
					int rep = List.indexOf(next);
					List.set(rep, link);
					List.set(pos, next);
				}
			}
		}
	}
}

// up link operations
public static void moveUp(int status, int flagex, ArrayList<Link> selected) {
	ArrayList<Link> selt=(ArrayList<Link>)selected.clone();
	synchronized(List) {
		for (Link link : selt) link.number = getPos(link);
		Collections.sort(selt);
		for (Link link : selt) {
			ArrayList<Link> copy=listCopy(status, flagex);
			int pos = copy.indexOf(link);
			if (pos != 0 & pos != -1) {
				Link prev = copy.get(pos - 1);
				if (selt.indexOf(prev) == -1) {
					pos = List.indexOf(link);
					int rep = List.indexOf(prev);
					List.set(rep, link);
					List.set(pos, prev);
				}
			}
		}
	}
}

// End link operations
public static void moveEnd(Link link) {
	synchronized (List) {
		int pos = List.indexOf(link);
		if (pos != -1 & pos != List.size() - 1) {
			List.remove(link);
			List.add(link);
		}
	}
}

// Select all links operations
public static ArrayList<Link> allSelect(int status, int flagex) {
	return(listCopy(status, flagex));
}

// Invert selections links operations
public static ArrayList<Link> allInvert(int status, int flagex,
		ArrayList<Link> selected) {
	ArrayList<Link> list=listCopy(status, flagex);
	for (Link link : selected) list.remove(link);
	return(list);
}

public static Link isName(String name) {
	for (Link link : listClone()) {
		if (link != null) if(name.compareTo(link.name)==0) return(link);
	}
	return(null);
}

public static Link isLink(String href) {
	for (Link link : listClone()) {
		if (link != null) if(href.compareTo(link.link)==0) return(link);
	}
	return(null);
}

public static int countFlag(int flag) {
	int count = 0;
	for (Link link : listClone()) {
		if (link != null) if(flag == link.flag) count++;
	}
	return(count);
}

/**
 * The argument is a host string, as Start passes. Hosts are compared by reference from
 * Hosts.getHost, and only running entries count.
 */
public static int countHost(String link) {
	int count = 0;
	Host host = Hosts.getHost(link);
	for (Link link1 : listClone()) {
		if (link1 != null) {
			if (link1.flag == Cont.LINK_START) {
				if (host == Hosts.getHost(Cont.Host(link1.link))) {
					count++;
				}
			}
		}
	}
	return(count);
}

public static void remItem() {
	for (Link link : listClone()) {
		if (link != null) link.itemflag = false;
	}
}

public static void remNote() {
	for (Link link : listClone()) {
		if (link != null) link.remNote();
	}
}

/**
 * LINK_ALL matches any flag; matched entries leave the list first, then their rows are removed in
 * one batch.
 */
public static void remFlag(int status, int flagex, int flag) {	// links flag to remove
	ArrayList<Link> list = new ArrayList<Link>();
	for (Link link : listCopy(status, flagex)) {
		if (link != null) {
			if (flag == Cont.LINK_ALL | link.flag == flag) {
				link.remThis();
				list.add(link);
			}
		}
	}
	Linkd.dataRemove(list);
}

/**
 * The clone keeps the batch intact, because the caller's list is cleared afterwards.
 */
public static void remLink(ArrayList<Link> list) {
	if (list.size() == 0) return;
	@SuppressWarnings("unchecked") ArrayList<Link> links =
			(ArrayList<Link>) list.clone();
	for (Link link : links) link.remThis();
	Linkd.dataRemove(links);
	list.clear();
}

public static void remFile(ArrayList<Link> list) {
	remFileLoad(list, false);
}

public static void remLoad(ArrayList<Link> list) {
	remFileLoad(list, true);
}

/**
 * On a background thread, fileflag is set to 14 (restart) or 12 (remove), which blocks Start and
 * Open on that entry. A running entry is stopped and given two seconds before its file is deleted.
 * A restart resets the counters and tasks and calls Start, which may leave the entry paused. A
 * removal drops the entries from the list, then deletes their rows in one batch. The caller's list
 * is cleared at once, before the thread finishes.
 */
public static void remFileLoad(ArrayList<Link> list, final boolean flag) {
	if (list.size() == 0) return;
	final ArrayList<Link> links =
			(ArrayList<Link>) list.clone();
	final ArrayList<Link> backs = new ArrayList<Link>();
	new Thread() {
		public void run() {
			for (Link link : links) {
				if (link.fileflag == Cont.FILE_NONE) {
					backs.add(link);
					link.remNote();
					link.fileflag = flag ? 14 : 12;
					if (link.flag == Cont.LINK_START | link.flag == Cont.LINK_PAUSE | link.flag == Cont.LINK_SIZE) {
						link.flag = Cont.LINK_STOP;
						Cont.Sleep(2000);
					}
					if(new File(link.path).delete())Cont.Scan(link, false);
					link.fileflag = Cont.FILE_NONE;
					if(flag) {
						link.seek = 0l;
						link.size = 0l;
						link.kbps = 0l;
						link.elap = 0l;
						link.left = 0l;
						link.peer.Clear();
						link.Start();
					} else Links.linkRemove(link);
				}
			}
			if(!flag)Linkd.dataRemove(backs);
		}
	}.start();
	list.clear();
}

/**
 * Each Start may still leave the entry paused when a limit is reached.
 */
public static void listStartAll() {
	for (Link link : listClone()) {
		if (link != null) {
			if (link.flag == Cont.LINK_STOP | link.flag == Cont.LINK_ERROR) {
				link.Start();
			}
		}
	}
}

public static void listStart(int flagex) {
	for (Link link : listCopy(0, flagex)) {
		if (link != null) if(link.flag == Cont.LINK_STOP) link.Start();
	}
}

public static void listStart() {
	listStart(Cont.EXTS_ALL);
}

/**
 * Sets every entry that is not finished or failed to LINK_STOP, including paused and sizing ones.
 */
public static void listStopAll() {
	for (Link link : listClone()) {
		if (link != null) {
			if (link.flag != Cont.LINK_FULL & link.flag != Cont.LINK_ERROR) {
				link.flag = Cont.LINK_STOP;
			}
		}
	}
}

public static void listStop(int flagex) {
	for (Link link : listClone()) {
		if (link != null) {
			if (flagex == Cont.EXTS_ALL | flagex == link.extn) {
				if (link.flag == Cont.LINK_START | link.flag == Cont.LINK_PAUSE | link.flag == Cont.LINK_SIZE) {
					link.flag = Cont.LINK_STOP;
				}
			}
		}
	}
}

public static void listStop() {
	listStop(Cont.EXTS_ALL);
}

/**
 * The running count is taken again at each step. For example, with a limit of 2, one entry running
 * and two paused, the first paused entry in list order is started. If the limit drops to 1 while 3
 * entries run, the loop walks from the list's end and pauses running entries until only 1 remains.
 */
public static void listRerun() {
	if(countFlag(Cont.LINK_START)<Pref.DOWN_LOADS()&countFlag(Cont.LINK_PAUSE)!=0)
		for (Link link : listClone()) {
			if (link != null) {
				if (link.flag == Cont.LINK_PAUSE) {
					if(countFlag(Cont.LINK_START)<Pref.DOWN_LOADS()) link.Start();
						else break;
				}
			}
		}
	else if(countFlag(Cont.LINK_START)>Pref.DOWN_LOADS()) {
		ArrayList<Link> list=listClone();
		for (int i = list.size() - 1; i != -1; i--) {
			Link link = list.get(i);
			if (link != null) {
				if (link.flag == Cont.LINK_START) {
					if(countFlag(Cont.LINK_START)>Pref.DOWN_LOADS()) link.flag = Cont.LINK_PAUSE;
						else break;
				}
			}
		}
	}
}

/**
 * Starts at most one entry: the first paused one that Start accepts.
 */
public static void listNext() {
	for (Link link : listClone()) {
		if (link != null) {
			if (link.flag == Cont.LINK_PAUSE) {
				if (link.Start()) {
					break;
				}
			}
		}
	}
}

public static void listClear() {
	synchronized (List) {
		List.clear();
	}
}

/**
 * When Pref.DOWN_ADD is 0 the batch goes to the front in its own order; otherwise it goes to the
 * end.
 */
public static void listAdd(ArrayList<Link> list) {
	synchronized (List) {
		if(Pref.DOWN_ADD==0)List.addAll(0, list);
			else List.addAll(list);
	}
}

public static void linkInsert(Link link) {
	synchronized (List) {
		if(Pref.DOWN_ADD==0)List.add(0, link);
			else List.add(link);
	}
}

public static void linkRemove(Link link) {
	synchronized (List) {
		List.remove(link);
	}
}

public static int getSize() {
	synchronized (List) {
		return(List.size());
	}
}

/**
 * Returns -1 when the entry is not in the list.
 */
public static int getPos(Link link) {
	synchronized (List) {
		return(List.indexOf(link));
	}
}

public static Link getLink(int pos) {
	synchronized (List) {
		return(List.get(pos));
	}
}

public static String[] getNames() {
	ArrayList<String> list = new ArrayList<String>();
	for (Link link : listClone()) {
		if(link!=null) {
			list.add(link.name);
		}
	}
	return(list.toArray(new String[list.size()]));
}

}
