/*
 * Keeps the shared in-memory list of books and the operations that read or reorder it. Every
 * access locks on the list itself, and readers iterate a shallow clone so they need not hold the
 * lock. A view number picks out books whose type equals it. Removals change the list first and
 * then queue the matching rows for deletion through Bookd.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import java.util.ArrayList;
import java.util.Collections;

public class Books
{
	private static ArrayList<Book> List=new ArrayList<Book>();
	
	public static ArrayList<Book> listClone()
	{
		synchronized (List)
		{
			return (ArrayList<Book>) List.clone();
		}
	}
	
	public static ArrayList<Book> listCopy(int view)
	{
		ArrayList<Book> books=new ArrayList<Book>();
		
		for (Book book:listClone())
		{
			if (book!=null&&book.type==view)
			{
				books.add(book);
			}
		}
		
		return books;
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
			// Works on a copy because the caller's list is cleared at the end. An empty list does
			// nothing, not even a database call.
			ArrayList<Book> books=(ArrayList<Book>) list.clone();
			
			for (Book book:books)
			{
				bookRemove(book);
			}
			
			Bookd.dataRemove(books);
			list.clear();
		}
	}
	
	public static void moveDown(int view, ArrayList<Book> list)
	{
		ArrayList<Book> selected=(ArrayList<Book>) list.clone();
		
		synchronized (List)
		{
			for (Book book:selected)
			{
				book.number=getPos(book);
			}
			
			Collections.sort(selected);
			
			// Walking from the end lets a selected block move as one, when the sort leaves the
			// selection in list order. For view [A,B,C] with A and B selected, B swaps with C,
			// then A swaps with C, giving [C,A,B]. A book already last in its view, or whose next
			// book is also selected, stays where it is.
			for (int i=selected.size()-1;i!=-1;i--)
			{
				Book book=selected.get(i);
				ArrayList<Book> listBooks=listCopy(view);
				
				if ((listBooks.indexOf(book)!=-1)&
				(listBooks.indexOf(book)!=listBooks.size()-1))
				{
					Book next=listBooks.get(listBooks.indexOf(book)+1);
					
					if (selected.indexOf(next)==-1)
					{
						int bookPos=List.indexOf(book);
						int nextPos=List.indexOf(next);
						List.set(nextPos,book);
						List.set(bookPos,next);
					}
				}
			}
		}
	}
	
	public static void moveUp(int view, ArrayList<Book> list)
	{
		ArrayList<Book> selected=(ArrayList<Book>) list.clone();
		
		synchronized (List)
		{
			for (Book book:selected)
			{
				book.number=getPos(book);
			}
			
			Collections.sort(selected);
			
			// Mirrors moveDown but walks from the front. For [A,B,C] with B and C selected, B
			// swaps with A, then C swaps with A, giving [B,C,A].
			for (Book book:selected)
			{
				ArrayList<Book> listBooks=listCopy(view);
				
				if ((listBooks.indexOf(book)!=0)&
				(listBooks.indexOf(book)!=-1))
				{
					Book prev=listBooks.get(listBooks.indexOf(book)-1);
					
					if (selected.indexOf(prev)==-1)
					{
						int bookPos=List.indexOf(book);
						int prevPos=List.indexOf(prev);
						List.set(prevPos,book);
						List.set(bookPos,prev);
					}
				}
			}
		}
	}
	
	public static void bookInsert(Book obj)
	{
		synchronized (List)
		{
			// New books go to the front of the list.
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
		ArrayList<Book> books=listCopy(view);
		
		for (Book book:list)
		{
			books.remove(book);
		}
		
		return books;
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
	 * Takes an index into the full list, not a row id, and an index out of range throws.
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
		Book found=null;
		
		for (Book book:listClone())
		{
			if (book!=null&&type==book.type&&link.compareTo(book.link)==0)
			{
				found=book;
				break;
			}
		}

		return found;
	}
}
