package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Main;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Pref;

import java.util.ArrayList;

public class Tasks
{
	/**
	 * Each access locks List itself because several Thrd threads change it.
	 */
	private ArrayList<Task>
	                  List = new ArrayList<Task>();
	private Link      down;

	// Constructor
	Tasks(Link down)
	{
		this.down = down;
	}

	// Add task to list
	public void Add(Task task)
	{
		synchronized (List) { List.add(task); }
	}

	// Clear list
	public void Clear()
	{
		synchronized (List) { List.clear(); }
	}

	// Get size of the list
	public int Size()
	{
		synchronized (List) { return List.size(); }
	}

	// Get done size of the file
	public long Seek()
	{
		// This is the count of bytes done across all tasks, not a file offset.
		long size = 0;
		synchronized (List)
		{
			for (Task task : List)
				size += task.seek - task.start;
		}

		return size;
	}

	// Serialize task list
	public StringBuilder Save()
	{
		// Fields flag, number, start, seek and end are separated by "<i>"; each task ends with
		// "<t>".
		StringBuilder text = new StringBuilder();
		synchronized (List)
		{
			for (Task task : List)
			{
				text.append(task.flag);   text.append(Cont.SI);
				text.append(task.number); text.append(Cont.SI);
				text.append(task.start);  text.append(Cont.SI);
				text.append(task.seek);   text.append(Cont.SI);
				text.append(task.end);    text.append(Cont.ST);
			}
		}

		return text;
	}

	// Draw rectangles for task list
	public void View(Main.AdapterListItem view)
	{
		synchronized (List)
		{
			for (Task task : List)
			{
				if (down.size != 0)
					view.canvas.drawRect(view.width * task.start / down.size,
						0, view.width * task.seek / down.size, 1, view.paintp);
			}
		}
	}

	// Next task after one is full or failed
	public void Next(Load load, Task peer)
	{
		boolean foundNext = true;
		// The first task in list order decides. An error task is restarted; a working task may be
		// split; otherwise the download is done.
		if (peer.flag == Cont.LINK_FULL) // Full task
		{
			synchronized (List)
			{
				for (Task task : List)
				{
					if (task.flag == Cont.LINK_ERROR) // Free task with error
					{
						task.flag = Cont.LINK_START;
						new Thrd(down, load, task).start();
						foundNext = false;
						break;
					}
					else if (task.flag == Cont.LINK_START) // Working task
					{
						if (Pref.DOWN_ALGORITM() == 1) goNext(load);
						foundNext = false;
						break;
					}
				}
			}

			if (down.silentflag | foundNext)
				down.flag = Cont.LINK_FULL; // All done
		}
		else if (peer.flag == Cont.LINK_ERROR) // Task with error
		{
			synchronized (List)
			{
				for (Task task : List)
				{
					if (task.flag == Cont.LINK_START) // If thread working
					{
						foundNext = false; break;
					}
				}
			}

			if (down.silentflag | foundNext)
				down.flag = Cont.LINK_ERROR; // All error
			else if (Pref.DOWN_ALGORITM() == 1)
			{
				// A child that failed before writing any byte gives its range back to its parent
				// and is dropped.
				if (((peer.parent != null))&(peer.start == peer.seek))
				{
					peer.parent.end = peer.end;
					synchronized (List) { List.remove(peer); }
				}
			}
		}
	}

	// Resume all tasks
	public void Start(Load load)
	{
		synchronized (List)
		{
			for (Task task : List)
			{
				if ((task.flag == Cont.LINK_STOP)|(task.flag == Cont.LINK_ERROR))
				{
					task.flag = Cont.LINK_START;
					new Thrd(down, load, task).start();
				}
			}
		}
	}

	// Pause all tasks
	public void Stop()
	{
		synchronized (List)
		{
			for (Task task : List)
			{
				if (task.flag == Cont.LINK_START) task.flag = Cont.LINK_STOP;
			}
		}
	}

	// Append task, ending the last one just before it
	public void Set(Task task)
	{
		synchronized (List)
		{
			// The list must not be empty. The previous last task is cut to end one byte before the
			// new one.
			List.get(List.size() - 1).end = task.start - 1;
			List.add(task);
		}
	}

	// Split the largest slow working task into a new child task
	public void goNext(Load load)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Let the calling thread move on
				Cont.Sleep(100);

				// One split at a time, so two helpers never cut the same task.
				Task child;
				synchronized (List)
				{
					// Get active tasks
					ArrayList<Task> peers = new ArrayList<Task>();
					synchronized (List)
					{
						for (Task task : List)
						{
							if (task.flag == Cont.LINK_START) peers.add(task);
						}
					}
					// Nothing is split once the host's thread limit is reached.
					if (peers.size() >= Hosts.getThreads(down)) return;

					long time = System.currentTimeMillis();
					long size = Pref.DOWN_MINSIZE() * 2048;
					long size2 = 0, speed = 0;
					ArrayList<Item> slots = new ArrayList<Item>();
					for (Task task : peers)
					{
						size2 = task.end - task.seek;
						if (size2 > size)
						{
							speed = 0;
							if (time != task.time)
								speed = 1000 * (task.seek - task.start)/(time - task.time);
							// A task is split only if its remainder needs over 12 s at its speed. At
							// 100000 B/s, 2,000,000 bytes remaining qualifies.
							if (speed * 12 < size2)
							{
								boolean addend = true;
								// Slots stay sorted by remaining bytes, largest first.
								for (int index = 0; index < slots.size(); index++)
								{
									if (size2 > slots.get(index).dseek)
									{
										slots.add(index, new Item(task, size2));
										addend = false;
										break;
									}
								}

								if (addend)
									slots.add(new Item(task, size2));
							}
						}
					}
					if (slots.size() == 0) return;

					// Give the second half of the slot's remaining range to a child task
					Item    slot = slots.get(0);
					Task    task = new Task();
					task.number = 1; task.flag = Cont.LINK_START;
					// Parent seek 1000 and end 2999 give dseek 1999. The child gets 1999..2999 and the
					// parent ends at 1998.
					task.seek   =  slot.task. seek + slot.dseek/2;
					task.start  = task.seek; task.end = slot.task.end;
					task.parent = slot.task;
					slot.task.end        = task.start - 1;
					down.peer.Add(task);
					child = task;
				}
				// run() keeps the child on this helper thread.
				new Thrd(down, load, child).run();
			}
		}.start();
	}

	// Item for sort
	public class Item
	{
		public Task task;
		public long dseek;

		public Item(Task task, long dseek)
		{
			this.task  = task;
			this.dseek = dseek;
		}
	}
}
