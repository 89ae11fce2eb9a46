/*
 * Holds a fixed-capacity array of entries in which slots may be empty and a slot's index is the
 * position callers use. The synchronized lookups scan the array in a straight line: by slot index,
 * by positive numeric id, or by the name each Entry reports through getFullyQualifiedName. Some
 * lookups call others while holding the same lock on the list instance. Subclasses supply clone
 * and iterator and rely on copyData to copy and expandListForIndex to grow the array. Nested
 * classes hold the code-to-name tables for dirty state and network type, plus an iterator that
 * skips empty slots.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.io.Serializable;
import java.util.Iterator;

public abstract class List {

	public int type;
	public int version;
	public String name;
	/**
	 * Holds one of the DirtyState codes; marked transient, so Java serialization skips it.
	 */
	public transient int dirtyState;

	
	/*
	 * Abstract Entry class holds a group/contact/list entry
	 */
	public static abstract class Entry implements Serializable {

		private static final long serialVersionUID = -5172321584325483560L;

		public int id;

		public int dId;
		
		public abstract Entry clone();
		
		public abstract String getFullyQualifiedName();
		
		public abstract int getPresence();
				
		/**
		 * The default does nothing and isBlocked reports false; subclasses may override either.
		 */
		public void setDndOn(boolean isOn){
		}
		
		public boolean isBlocked()
		{
			return false;
		}
	}
	
	public Entry[] entries;


	/*
	 *****************************************************************************************************************
	 * CONSTRUCTOR
	 *****************************************************************************************************************
	 */
	public List(int size)
	{
		type = 0;
		version = 0;
		name = null;
		// A new list starts DIRTY with every slot empty.
		dirtyState = DirtyState.DIRTY;
		entries = new Entry[size];
		
		for(int i = 0; i < size; i++){
			entries[i] = null;
		}
		
	}

	/*
	 *****************************************************************************************************************
	 * SUPPORT
	 *****************************************************************************************************************
	 */

	public synchronized int getEntryCount()
	{
		// Counts only occupied slots, so [A, null, B] gives 2 while entries.length is 3.
		int c = 0;
		for (int i = 0; i < entries.length; i++)
		{
			if(entries[i] != null){
				c++;
			}
		}
		return c;
	}

	public synchronized Entry getEntry(int index)
	{
		// An out-of-range index yields null just as an empty slot does, so callers cannot tell the
		// two apart.
		if (index < 0 || index >= entries.length)
		{
			return null;
		}
		return entries[index];
	}

	/**
	 * Returns the first slot whose entry's fully qualified name equals name exactly, skipping
	 * empty slots; a null name or no match gives -1.
	 */
	public synchronized int getIndexOfEntry(String name)
	{
		if (name == null)
		{
			return -1;
		}
		String entryName = null;

		for (int i = 0; i < entries.length; i++)
		{
			if(entries[i] == null){
				continue;
			}
			entryName = getFullyQualifiedName(entries[i]);

			if (name.equals(entryName))
			{
				return i;
			}
		}
		return -1;
	}

	public synchronized int getIndexOfEntry(int id)
	{
		// Ids of zero or less never match, so they return -1 without scanning; with duplicate ids
		// the lowest slot wins.
		if (id <= 0)
		{
			return -1;
		}

		for (int i = 0; i < entries.length; i++)
		{
			if(entries[i] == null){
				continue;
			}
			if (entries[i].id == id)
			{
				return i;
			}
		}
		return -1;
	}

	public synchronized Entry getEntryById(int id)
	{
		// Calls other synchronized methods while holding the list's lock; Java monitors are
		// reentrant, so this does not block.
		int entryIndex = getIndexOfEntry(id);

		if (entryIndex >= 0)
		{
			return getEntry(entryIndex);
		}

		return null;
	}

	public synchronized Entry getEntry(String name)
	{
		int entryIndex = getIndexOfEntry(name);

		if (entryIndex >= 0)
		{
			return getEntry(entryIndex);
		}

		return null;
	}

	public String getFullyQualifiedName(Entry e)
	{
		if(e == null)
		{
			Debug.debug0(2, "List.getFullyQualifiedName: null");
			return null;
		}
		return e.getFullyQualifiedName();
	}
	
	public abstract List clone();
	
	public abstract List.ListIterator iterator();
	
	/*
	 * Copies the fields of another list and clones its entries.
	 */
	protected void copyData(List list)
	{
		// Each non-null entry is replaced by its own clone() at the same slot index, and empty
		// slots stay empty.
		type = list.type;
		version = list.version;
		name = list.name== null? null : new String(list.name);
		dirtyState = list.dirtyState;
		entries = new Entry[list.entries.length];
		for(int i = 0; i < list.entries.length; i++){
			if(list.entries[i] != null){
				entries[i] = list.entries[i].clone();
			}else{
				entries[i] = null;
			}
		}
	}	
	
	/*
	 * Grows the entries array so that the given index fits.
	 */
	protected void expandListForIndex(int index)
	{
		Debug.debug3(8, "LIST: Expand entries from ",
									entries.length, " to ", index + 1);
		// The new array has exactly index + 1 slots, with old entries at their old positions and
		// the rest null. For example, length 3 and index 5 give 6 slots, with slots 3 to 5 empty.
		// index must be at least entries.length - 1, or the copy loop runs past the smaller array.
		Entry[] repl = new Entry[index + 1];
		for(int i = 0; i < entries.length; i++){
			repl[i] = entries[i];
		}
		entries = repl;				
	}
	
	public static final class DirtyState
	{
		public final static int CLEAN = 0;
		public final static int DIRTY = 1;
		public final static int SYNC_FAIL = 2;
		
		public static String getName(int cmd)
		{
			// Any code other than the three constants maps to UNKNOWN.
			switch(cmd)
			{
				case CLEAN:
				        return "CLEAN";
				case DIRTY:
				        return "DIRTY";
				case SYNC_FAIL:
				        return "SYNC_FAIL";
			}
			return "UNKNOWN";
		}
	}
	
	public static final class NetworkType
	{
		public static final int ESCHAT = 0;
		public static final int POC = 1;
		public static final int AIS = 2;
		public static final int ISSI = 3;
		
		public static final int parseString( String networkName )
		{
			// Matching is exact and case-sensitive. An unknown name returns -1, and a null name
			// throws because equals is called on it.
			if(networkName.equals("ESCHAT"))
				return ESCHAT;
			if(networkName.equals("POC"))
				return POC;
			if(networkName.equals("AIS"))
				return AIS;
			if(networkName.equals("ISSI"))
				return ISSI;
			return -1;
		}
		
		public static String getName(int cmd)
		{
			switch(cmd)
			{
				case ESCHAT:
				        return "ESCHAT";
				case POC:
				        return "POC";
				case AIS:
					return "AIS";
				case ISSI:
					return "ISSI";
			}
			return "UNKNOWN";
		}
	}
	
	public static final class UnpackStatus
	{
		public static final int SUCCESS = 0;
		public static final int ERROR_CORRUPT = 1;
	}
	
	/*
	 *****************************************************************************************************************
	 * Iterator
	 *****************************************************************************************************************
	 */
	public static class ListIterator implements Iterator<Entry>
	{
		/**
		 * Keeps the array reference the list had when the iterator was made; if copyData or
		 * expandListForIndex later replaces the list's array, this iterator does not see it.
		 */
		private Entry[] entries;
		private int nextIndex;
		
		ListIterator(Entry[] entries){
			this.entries = entries;
			nextIndex = 0;
		}
		
		@Override
		public boolean hasNext() {
			// Looks ahead from nextIndex without moving it, so calling hasNext repeatedly leaves
			// the position unchanged.
			int n = nextIndex;
			while(n < entries.length){
				if(entries[n] != null){
					return true;
				}
				n++;
			}
			return false;
		}

		@Override
		public Entry next() {
			Entry ret = null;
			// Steps past empty slots and returns the first occupied one, leaving nextIndex just
			// after it.
			while(ret == null && nextIndex < entries.length) {
				ret = entries[nextIndex++];
			} 
			return ret;
		}

		@Override
		public void remove() {
		}
	}
}
