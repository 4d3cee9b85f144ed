package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import java.util.ArrayList;
import java.util.Collections;

/**
 * In-memory list of all books, shared across threads; every access to it locks on the list.
 */
public class Books
{
	private static ArrayList<Book> List=new ArrayList<Book>();
	
	/**
	 * Shallow copy, so callers can iterate without holding the lock.
	 */
	public static ArrayList<Book> listClone()
	{
		synchronized (List)
		{
			return (ArrayList<Book>) List.clone();
		}
	}
	
	public static ArrayList<Book> listCopy(int view)
	{
		ArrayList<Book> temps=new ArrayList<Book>();
		
		for (Book temp:listClone())
		{
			if (temp!=null&&temp.type==view)
			{
				temps.add(temp);
			}
		}
		
		return temps;
	}
	
	public static void listClear()
	{
		synchronized (List)
		{
			List.clear();
		}
	}
	
	public static void listAdd(ArrayList<Book> list)
	{
		synchronized (List)
		{
			List.addAll(list);
		}
	}
	
	public static void remBook(ArrayList<Book> list)
	{
		if (list.size()!=0)
		{
			// The copy goes to the background removal, so clearing the caller's list at the end
			// does not affect it. An empty list does nothing.
			ArrayList<Book> temps=(ArrayList<Book>) list.clone();
			
			for (Book temp:temps)
			{
				bookRemove(temp);
			}
			
			Bookd.dataRemove(temps);
			list.clear();
		}
	}
	
	public static void moveDown(int view, ArrayList<Book> list)
	{
		ArrayList<Book> temps=(ArrayList<Book>) list.clone();
		
		synchronized (List)
		{
			for (Book temp:temps)
			{
				// Each number is set to the book's current list position before sorting.
				temp.number=getPos(temp);
			}
			
			Collections.sort(temps);
			
			// Walks from the last selected book back, so selected books do not pass one another. A
			// book is not swapped with a neighbour that is also selected, so a selected block
			// stays together.
			for (int a=temps.size()-1;a!=-1;a--)
			{
				Book temp1=temps.get(a);
				ArrayList<Book> listBooks=listCopy(view);
				
				if ((listBooks.indexOf(temp1)!=-1)&
				(listBooks.indexOf(temp1)!=listBooks.size()-1))
				{
					// The neighbour comes from the books of this view, but the swap happens in the
					// full list, so books of other types keep their places.
					Book temp2=listBooks.get(listBooks.indexOf(temp1)+1);
					
					if (temps.indexOf(temp2)==-1)
					{
						int temp1Pos=List.indexOf(temp1);
						int temp2Pos=List.indexOf(temp2);
						List.set(temp2Pos,temp1);
						List.set(temp1Pos,temp2);
					}
				}
			}
		}
	}
	
	public static void moveUp(int view, ArrayList<Book> list)
	{
		ArrayList<Book> temps=(ArrayList<Book>) list.clone();
		
		synchronized (List)
		{
			for (Book temp:temps)
			{
				temp.number=getPos(temp);
			}
			
			Collections.sort(temps);
			
			// Mirror of moveDown, walking from the first selected book forward.
			for (Book temp1:temps)
			{
				ArrayList<Book> listBooks=listCopy(view);
				
				if ((listBooks.indexOf(temp1)!=0)&
				(listBooks.indexOf(temp1)!=-1))
				{
					Book temp2=listBooks.get(listBooks.indexOf(temp1)-1);
					
					if (temps.indexOf(temp2)==-1)
					{
						int temp1Pos=List.indexOf(temp1);
						int temp2Pos=List.indexOf(temp2);
						List.set(temp2Pos,temp1);
						List.set(temp1Pos,temp2);
					}
				}
			}
		}
	}
	
	public static void bookInsert(Book obj)
	{
		synchronized (List)
		{
			// New books go to the front.
			List.add(0,obj);
		}
	}
	
	public static void bookRemove(Book obj)
	{
		synchronized (List)
		{
			List.remove(obj);
		}
	}
	
	public static void listClear(int view)
	{
		remBook(listCopy(view));
	}
	
	public static ArrayList<Book> allSelect(int view)
	{
		return listCopy(view);
	}
	
	public static ArrayList<Book> allInvert(int view, ArrayList<Book> list)
	{
		ArrayList<Book> temps=listCopy(view);
		
		for (Book temp:list)
		{
			temps.remove(temp);
		}
		
		return temps;
	}
	
	public static int getPos(Book obj)
	{
		synchronized (List)
		{
			return List.indexOf(obj);
		}
	}
	
	public static int getSize()
	{
		synchronized (List)
		{
			return List.size();
		}
	}
	
	/**
	 * The argument is a list index, not a database id.
	 */
	public static Book getBook(int id)
	{
		synchronized (List)
		{
			return List.get(id);
		}
	}
	
	public static Book getBook(int type,String link)
	{
		Book temps=null;
		
		for (Book temp:listClone())
		{
			if (temp!=null&&type==temp.type&&link.compareTo(temp.link)==0)
			{
				temps=temp;
				break;
			}
		}

		return temps;
	}
}
