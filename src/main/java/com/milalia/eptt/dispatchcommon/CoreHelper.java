/*
 * Supplies the comparators used to sort participants, list entries and departments, each ordering
 * by name without regard to case after any grouping rule. Every comparator class has a static
 * getter that creates one instance on its first call and returns that same instance afterwards, so
 * all callers share it.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Participant;

import java.util.Comparator;

public class CoreHelper {

    /**
     * Joined participants sort before all others. Within each group they sort by name,
     * ignoring case. A null name throws.
     */
    public static class ParticipantsCompare implements Comparator<Participant> {
        public int compare(Participant p1, Participant p2) {
            // Always sort joined participants to the top of the list.
            if (p2.state == Participant.State.JOINED 
                    && p1.state != Participant.State.JOINED) {
                return 1;
            }
            else if (p1.state == Participant.State.JOINED
                    && p2.state != Participant.State.JOINED) {
                return -1;
            }
            
            // Then by name
            return p1.name.compareToIgnoreCase(p2.name);
        }
        /**
         * Always false, even for the same instance, so no two comparators of this class are ever
         * treated as equal.
         */
        public boolean equals(Object obj) {
            return false;
        }
    }

    /**
     * Null until getParticipantsComparator first runs; every later call returns this one object.
     */
    private static ParticipantsCompare participantsCompare = null;
    
    public static final ParticipantsCompare getParticipantsComparator() {
        if(participantsCompare == null) {
            participantsCompare = new ParticipantsCompare();
        }
        return participantsCompare;
    }
    
    /**
     * Orders entries by fully qualified name, ignoring case, with no presence grouping.
     */
    public static class ListEntryCompare implements Comparator<List.Entry> {
        public int compare(List.Entry e1, List.Entry e2) {
            return e1.getFullyQualifiedName().compareToIgnoreCase(e2.getFullyQualifiedName());
        }
        public boolean equals(Object obj) {
            return false;
        }
    }

    private static ListEntryCompare listEntryCompare = null;
    
    public static final ListEntryCompare getListEntryComparator() {
        if(listEntryCompare == null) {
            listEntryCompare = new ListEntryCompare();
        }
        return listEntryCompare;
    }
    
    /**
     * Moves entries whose presence is 8 or 0 below all others, then orders each group by fully
     * qualified name, ignoring case.
     */
    public static class ListEntryWithPresenceCompare implements Comparator<List.Entry> {
        public int compare(List.Entry e1, List.Entry e2) {
            int p1 = e1.getPresence();
            int p2 = e2.getPresence();
            
            // Place presence 8 and 0 at bottom of list
            if((p1 == 8 || p1 == 0) &&
               (p2 != 8 && p2 != 0)) {
                // Example: presence 0 against presence 3 reaches here and returns 1, so the first
                // entry sorts after the second; 0 against 8 falls through to the name comparison.
                return 1;
            }
            else if((p2 == 8 || p2 == 0) &&
                    (p1 != 8 && p1 != 0)) {
                return -1;
            }
            
            return e1.getFullyQualifiedName().compareToIgnoreCase(e2.getFullyQualifiedName());
        }
        public boolean equals(Object obj) {
            return false;
        }
    }

    private static ListEntryWithPresenceCompare listEntryWithPresenceCompare = null;
    
    public static final ListEntryWithPresenceCompare getListEntryWithPresenceComparator() {
        if(listEntryWithPresenceCompare == null) {
            listEntryWithPresenceCompare = new ListEntryWithPresenceCompare();
        }
        return listEntryWithPresenceCompare;
    }    
    
    /**
     * Orders departments by name, ignoring case; a null name on either department throws.
     */
    public static class DepartmentCompare implements Comparator<DepartmentList.Department> {
        public int compare(DepartmentList.Department d1, DepartmentList.Department d2) {
            return d1.name.compareToIgnoreCase(d2.name);
        }
        public boolean equals(Object obj) {
            return false;
        }
    }

    private static DepartmentCompare departmentCompare = null;
    
    public static final DepartmentCompare getDepartmentComparator() {
        if(departmentCompare == null) {
            departmentCompare = new DepartmentCompare();
        }
        return departmentCompare;
    }
}
