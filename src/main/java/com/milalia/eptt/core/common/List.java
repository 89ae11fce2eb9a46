/*
 * Abstract fixed-capacity list whose entries array may contain null slots, with lookups by index,
 * numeric id and fully qualified name. The constructor fixes the capacity. Subclasses supply
 * iterator and clone, and copyData copies every field and clones each entry. Counting and lookup
 * methods synchronize on the list instance; getEntryById and getEntry(String) first find an index
 * with getIndexOfEntry, then read it through getEntry(int). DirtyState and NetworkType hold int
 * codes with conversions to and from names.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.io.Serializable;
import java.util.Iterator;

public abstract class List {
    /**
     * Int codes for dirtyState. getName returns "UNKNOWN" for any other value.
     */
    public static final class DirtyState {
        public final static int CLEAN       = 0;
        public final static int DIRTY       = 1;
        public final static int SYNC_FAIL   = 2;

        public static String getName(int value) {
            switch(value) {
                case CLEAN: return "CLEAN";
                case DIRTY: return "DIRTY";
                case SYNC_FAIL: return "SYNC_FAIL";
            }

            return "UNKNOWN";
        }
    }

    public static final class NetworkType {
        public static final int ESCHAT = 0;
        public static final int POC = 1;
        public static final int AIS = 2;
        public static final int ISSI = 3;

        public static String getName(int value) {
            switch(value) {
                case NetworkType.ESCHAT:
                    return "ESCHAT";
                case NetworkType.POC:
                    return "POC";
                case NetworkType.AIS:
                    return "AIS";
                case NetworkType.ISSI:
                    return "ISSI";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Inverse of getName, returning -1 for an unknown name. A null argument throws, because a
         * switch on a String dereferences it.
         */
        public static int parseString(String network) {
            switch (network) {
                case "ESCHAT":
                    return ESCHAT;

                case "POC":
                    return POC;

                case "AIS":
                    return AIS;

                case "ISSI":
                    return ISSI;
            }

            return -1;
        }

    }

    /**
     * Walks the entries array and skips null slots. nextIndex is the first slot not yet examined.
     */
    public static class ListIterator implements Iterator<Entry> {
        private int nextIndex = 0;
        private Entry[] entries;

        ListIterator(Entry[] entries) {
            this.entries = entries;
        }

        public boolean hasNext() {
            // Looks ahead without moving nextIndex, so repeated calls consume nothing.
            for (int i = nextIndex; i < entries.length; i++) {
                if (entries[i] != null) {
                    return true;
                }
            }

            return false;
        }

        public Entry next() {
            Entry e = null;
            // nextIndex moves past every slot examined, including the one returned. With {A, null,
            // B}, the first call returns A and leaves nextIndex at 1; the second skips the null,
            // returns B and leaves 3; when no non-null slot remains it returns null.
            for (int i = nextIndex; e == null && i < entries.length; i++, nextIndex++) {
                e = entries[i];
            }

            return e;
        }

        public void remove() {
            //TODO: Implement method if it becomes necessary
        }
    }

    /**
     * Subclasses supply the name used by name lookups, the copy used by copyData and a presence
     * value.
     */
    public abstract static class Entry implements Serializable {
        private static final long serialVersionUID = -5172321584325483560L;

        abstract public String getFullyQualifiedName();
        abstract public Entry clone();
        abstract public int getPresence();

        public int dId;      // Domain id
        /**
         * Lookups by id ignore values of zero or below, so only positive ids can be found.
         */
        public int id;       // Assigned id from list
    }

    public int type = 0;             // Type of list network, NetworkType.*
    public int version = 0;          // Version of data pushed
    public String name = null;       // Name of the list

    /**
     * null marks an empty slot, and occupied slots need not be contiguous.
     */
    public Entry[] entries;
    /**
     * Each new instance starts DIRTY; copyData overwrites it with the source's state.
     */
    public transient int dirtyState = DirtyState.DIRTY;

    /**
     * Counts occupied slots, which may be fewer than entries.length.
     */
    public synchronized int getEntryCount() {
        int numEntries = 0;
        for (Entry e : entries) {
            if (e != null) {
                numEntries++;
            }
        }

        return numEntries;
    }

    public synchronized Entry getEntry(int index) {
        // Out-of-range indexes, including negative ones, give null instead of throwing. An empty
        // slot also gives null.
        if (index >= 0 && index < entries.length) {
            return entries[index];
        }

        return null;
    }

    // Get the index in the entry list
    synchronized int getIndexOfEntry(String fullyQualifiedName) {
        // A linear scan returns the first match, so with duplicate names the lowest index wins. A
        // null name gives -1.
        int index = -1;
        if (fullyQualifiedName == null) {
            return index;
        }

        for (int i = 0; i < entries.length; i++ ) {
            if (entries[i] != null && fullyQualifiedName.equals(getFullyQualifiedName(entries[i]))) {
                index = i;
                break;
            }
        }

        return index;
    }

    public synchronized int getIndexOfEntry(int id) {
        int index = -1;
        if (id <= 0) {
            return index;
        }

        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null && entries[i].id == id) {
                index = i;
                break;
            }
        }

        return index;
    }

    // Get Entry from Id
    public synchronized Entry getEntryById(int id) {
        int i = getIndexOfEntry(id);
        return (i >= 0) ? getEntry(i) : null;
    }

    // Get Entry from Name
    public synchronized Entry getEntry(String fullyQualifiedName) {
        int i = getIndexOfEntry(fullyQualifiedName);
        return (i >= 0) ? getEntry(i) : null;
    }

    /**
     * The capacity stays fixed for the list's life, and the loop only restates the array's default
     * nulls.
     */
    public List(int max) {
        entries = new Entry[max];
        for (int i = 0; i < max; i++) {
            entries[i] = null;
        }
    }

    public String getFullyQualifiedName(Entry item) {
        // Logs through Debug and returns null instead of throwing.
        if (item == null) {
            Debug.debug0(2, "LIST: getFullyQualifiedName: null");
            return null;
        }

        return item.getFullyQualifiedName();
    }

    public abstract ListIterator iterator();

    /**
     * Overwrites this list's fields with source's. entries becomes a new array of the same length,
     * holding each entry's clone() result, with null slots kept in place.
     */
    void copyData(List source) {
        type = source.type;
        version = source.version;
        name = source.name;
        dirtyState = source.dirtyState;

        entries = new Entry[source.entries.length];
        for (int i = 0; i < source.entries.length; i++) {
            if (source.entries[i] != null) {
                entries[i] = source.entries[i].clone();
            } else {
                entries[i] = null;
            }
        }
    }

    public abstract List clone();
}
