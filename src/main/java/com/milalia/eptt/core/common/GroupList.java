/*
 * Holds the client's list of talk groups on top of the generic List, with integer codes and
 * name/parse helpers for group type, initiate type and call-cleanup condition. Lookups scan the
 * entries array linearly by group id, uid, server index, name, department or channel number.
 * sort() records each entry's array position as its serverIndex when none is set yet. It then
 * orders entries with one of the comparators below and fills in channel numbers for entries that
 * lack one, tracking the count and the lowest and highest channel for the list and, in department
 * mode, for each department. updateGroupTypes refines the types each entry arrives with from its
 * alert and initiate settings, and Entry.clone copies each field declared in Entry.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class GroupList extends List {
    /**
     * Name prefix that marks a personal group as a contact-on-channel list; updateGroupTypes
     * checks it with startsWith, so it must sit at the very start of the name.
     */
    public static final String CONTACT_ON_CHANNEL_LIST_PREFIX = "COCL";

    /**
     * Integer codes stored in Entry.groupType; getName and parseString map both ways, with unknown
     * codes giving "UNKNOWN" and unknown strings giving -1.
     */
    public static final class GroupType {
        public static final int PERSONAL              = 0;
        public static final int MEMBER                = 1;
        public static final int ENTERPRISE            = 2;
        public static final int BROADCAST             = 3;
        public static final int DISPATCH              = 4;
        public static final int SURVEILLANCE          = 5;
        /**
         * Assigned by updateGroupTypes to personal groups whose name starts with
         * CONTACT_ON_CHANNEL_LIST_PREFIX.
         */
        public static final int CONTACT_ON_CHANNEL_LIST             = 6;
        public static String getName(int value) {
            switch(value) {
                case PERSONAL:  return "PERSONAL";
                case MEMBER:    return "MEMBER";
                case ENTERPRISE:return "ENTERPRISE";
                case BROADCAST: return "BROADCAST";
                case DISPATCH:  return "DISPATCH";
                case SURVEILLANCE:  return "SURVEILLANCE";
                case CONTACT_ON_CHANNEL_LIST:   return "CONTACT_ON_CHANNEL_LIST";
                default:        return "UNKNOWN";
            }
        }
        /**
         * Matching is exact and case-sensitive, so "personal" returns -1; a null s throws
         * NullPointerException because a switch on a String dereferences it.
         */
        public static int parseString(String s) {
            switch(s) {
                case "PERSONAL": return PERSONAL;
                case "MEMBER": return MEMBER;
                case "ENTERPRISE": return ENTERPRISE;
                case "BROADCAST": return BROADCAST;
                case "DISPATCH": return DISPATCH;
                case "SURVEILLANCE": return SURVEILLANCE;
                case "CONTACT_ON_CHANNEL_LIST": return CONTACT_ON_CHANNEL_LIST;
                default:        return -1;
            }
        }
    }

    /**
     * Codes for Entry.initiateType, mapped to and from names the same way as GroupType.
     */
    public static final class InitiateType {
        public static final int OWNER     = 0;
        public static final int MEMBER    = 1;
        public static final int ANYONE    = 2;
        /**
         * updateGroupTypes turns an alerting enterprise group with this initiate type into a
         * BROADCAST group.
         */
        public static final int BROADCAST = 3;

        public static String getName(int value) {
            switch(value) {
                case OWNER:     return "OWNER";
                case MEMBER:    return "MEMBER";
                case ANYONE:    return "ANYONE";
                case BROADCAST: return "BROADCAST";
                default:        return "UNKNOWN";
            }
        }
        public static int parseString(String s) {
            switch(s) {
                case "OWNER": return OWNER;
                case "MEMBER": return MEMBER;
                case "ANYONE": return ANYONE;
                case "BROADCAST": return BROADCAST;
                default:    return -1;
            }
        }
    }
    /**
     * Codes for Entry.cleanupCallCondition, which defaults to WITH_ONE_OR_LESS_MEMBERS; the
     * mapping follows GroupType.
     */
    public static final class CleanupCallCondition {
        public static final int WITHOUT_INITIATOR       = 0;
        public static final int WITH_ONE_OR_LESS_MEMBERS= 1;
        public static final int WITH_ZERO_MEMBERS       = 2;

        public static String getName(int value) {
            switch(value) {
                case WITHOUT_INITIATOR: return "WITHOUT_INITIATOR";
                case WITH_ONE_OR_LESS_MEMBERS: return "WITH_ONE_OR_LESS_MEMBERS";
                case WITH_ZERO_MEMBERS: return "WITH_ZERO_MEMBERS";
                default:                return "UNKNOWN";
            }
        }
        public static int parseString(String s) {
            switch(s) {
                case "WITHOUT_INITIATOR": return WITHOUT_INITIATOR;
                case "WITH_ONE_OR_LESS_MEMBERS": return WITH_ONE_OR_LESS_MEMBERS;
                case "WITH_ZERO_MEMBERS": return WITH_ZERO_MEMBERS;
                default: return -1;
            }
        }
    }

    /**
     * Optional; when null, sort skips all department bookkeeping and the department branch, and
     * clone leaves the copy's list null.
     */
    public DepartmentList departmentList = null;
    /**
     * Channel statistics filled by sort(); they stay at -1 until sort has run on this instance,
     * and clone carries them over.
     */
    public transient int channelCount = -1;
    public transient int maxChannelNumber = -1;
    public transient int minChannelNumber = -1;

    /**
     * Both constructors set type to 1 and name to "Groups"; only the capacity passed to List
     * differs, 511 here.
     */
    public GroupList() {
        super(511);
        type = 1;
        name = "Groups";
    }

    public GroupList(int size) {
        super(size);
        type = 1;
        name = "Groups";
    }

    /**
     * The copy gets the same capacity as this list; copyData copies the list contents, the channel
     * statistics are carried over so no re-sort is needed, and the department list is cloned
     * rather than shared.
     */
    @Override
    public GroupList clone() {
        GroupList l = new GroupList(entries.length);
        l.copyData(this);
        l.channelCount = this.channelCount;
        l.maxChannelNumber = this.maxChannelNumber;
        l.minChannelNumber = this.minChannelNumber;
        if(this.departmentList != null) {
            l.departmentList = this.departmentList.clone();
        }
        return l;
    }

    /**
     * Narrows the return type; the cast assumes every stored entry is a GroupList.Entry.
     */
    @Override
    public Entry getEntry(int index) {
        return (Entry) super.getEntry(index);
    }

    /**
     * Returns -1 both when no group has this id and when the group has not been indexed yet, since
     * serverIndex starts at -1.
     */
    synchronized public int getServerIndexOfEntry(int gid) {
        Debug.debug1(64,"LIST: getServerIndexOfEntry ", gid);
        Entry g = this.getEntryByGid(gid);
        if(g != null) {
            return g.serverIndex;
        }
        return -1;
    }

    /**
     * Synchronized like getServerIndexOfEntry, while getEntryByGid and the other lookups are not;
     * the first entry whose serverIndex matches wins.
     */
    synchronized public Entry getEntryByServerIndex(int gIndex) {
        Debug.debug1(64,"LIST: getEntryByServerIndex ", gIndex);
        for(List.Entry e : this.entries) {
            Entry g = (Entry)e;
            if(g != null && g.serverIndex == gIndex) {
                return g;
            }
        }
        return null;
    }

    /**
     * Linear scan over the whole array that skips empty slots and returns the first match or null.
     */
    public Entry getEntryByGid(int gid) {
        for(List.Entry g : this.entries) {
            if(g != null && g.id == gid) {
                return (Entry)g;
            }
        }
        return null;
    }

    /**
     * The instanceof test skips both null slots and entries of other List.Entry types; uid
     * defaults to -1, so searching for -1 returns the first entry without a uid.
     */
    public Entry getEntryByUid(int i) {
        for(List.Entry g : this.entries) {
            if(g instanceof Entry && ((Entry)g).uid == i) {
                return (Entry)g;
            }
        }
        return null;
    }

    /**
     * Resolves the name to an index with the inherited getIndexOfEntry and reuses getEntry(int),
     * so the result is cast the same way.
     */
    @Override
    public Entry getEntry(String entryName) {
        return this.getEntry(this.getIndexOfEntry(entryName));
    }

    /**
     * Counts first, then fills an exactly sized array in array order; returns null rather than an
     * empty array when no entry has this department id.
     */
    public Entry[] getEntriesUnderDepartment(int id) {
        int count = 0;
        Entry[] founds = null;
        for(List.Entry x : entries) {
            if(x != null && x.dId == id) {
                count++;
            }
        }
        if(count == 0) {
            return null;
        }
        founds = new Entry[count];
        count = 0;
        for(List.Entry x : entries) {
            if(x != null && x.dId == id) {
                founds[count] = (Entry)x;
                count++;
            }
        }
        return founds;
    }

    /**
     * Returns the typed iterator so callers get GroupList.Entry from next() without casting.
     */
    @Override
    public GroupListIterator iterator() {
        return new GroupListIterator(entries);
    }

    // Derives group types from the alert and initiate settings of each entry.
    public void updateGroupTypes() {
        for(List.Entry l : this.entries) {
            if(l instanceof Entry) {
                Entry g = (Entry)l;
                // Only ENTERPRISE and PERSONAL inputs change, and the converted types match
                // neither branch, so calling this again leaves them alone. Example: an enterprise
                // group with alertGroupMembers true and initiateType BROADCAST becomes BROADCAST
                // and stops receiving messages, while one with MEMBER initiate stays ENTERPRISE.
                if(g.groupType == GroupType.ENTERPRISE) {
                    // A non-alerting group becomes SURVEILLANCE whatever its initiateType, because
                    // this check comes first.
                    if(g.alertGroupMembers == false) {
                        g.groupType = GroupType.SURVEILLANCE;
                    }
                    else if(g.initiateType == InitiateType.ANYONE) {
                        g.groupType = GroupType.DISPATCH;
                    }
                    else if(g.initiateType == InitiateType.BROADCAST) {
                        g.groupType = GroupType.BROADCAST;
                        g.rxMessages = false;
                    }
                }
                else if(g.groupType == GroupType.PERSONAL) {
                    // Every personal group is made blockable, including those retyped to
                    // CONTACT_ON_CHANNEL_LIST below.
                    g.blockable = true;
                    if(g.name.startsWith(CONTACT_ON_CHANNEL_LIST_PREFIX)) {
                        g.groupType = GroupType.CONTACT_ON_CHANNEL_LIST;
                    }
                }
            }
        }
    }

    /**
     * Plain ordering with no departments; myDId 0 means only entries with dId 0 keep their channel
     * numbers and all others are renumbered.
     */
    public void sort() {
        this.sort(false, 0);
    }

    public void sort(boolean useDepartments, int myDId) {
        // With no entries the minimum is reported as 0 instead of Integer.MAX_VALUE, so callers
        // never see the search sentinel on an empty list.
        boolean searchForMinChannel = this.getEntryCount() > 0;
        this.channelCount = 0;
        this.maxChannelNumber = 0;
        this.minChannelNumber = searchForMinChannel ? Integer.MAX_VALUE : 0;
        // isHome and the department statistics are reset here, before DepartmentComparator runs,
        // because that comparator puts the home department first by reading isHome.
        if(this.departmentList != null) {
            for(DepartmentList.Department d : this.departmentList.departments) {
                d.isHome = (d.dId == myDId);
                d.channelCount = 0;
                d.maxChannelNumber = 0;
                d.minChannelNumber = searchForMinChannel ? Integer.MAX_VALUE : 0;
            }
        }

        // Server indices are assigned only when the first entry has none, so they record the array
        // order from before the first sort and are kept across later sorts. Example: three
        // unindexed entries get 0, 1 and 2, which stay with them after reordering.
        boolean updateServerIndicies = entries.length > 0 && ((Entry)entries[0]).serverIndex < 0;
        Debug.debug3(8, "LIST: sort useZones=", useDepartments,
                ", updateServerIndicies?", updateServerIndicies);

        if(updateServerIndicies) {
            for(int i = 0; i < entries.length; i++) {
                ((Entry)entries[i]).serverIndex = i;
            }
        }

        // Anything that already has a channel number is fixed
        if(useDepartments && this.departmentList != null) {
            // Called before the sorts that read department names.
            this.departmentList.buildDepartmentNames();
            Arrays.sort(departmentList.departments, new DepartmentComparator());
            for(DepartmentList.Department d : this.departmentList.departments) {
                System.out.println("LIST: customer=" + d.customerName + ", id=" + d.dId + ", name=" + d.name);
            }
            // Departments are still ordered when the list is empty, but entry sorting and
            // numbering are skipped.
            if(!searchForMinChannel)
                return;
            // This sort groups entries with positive department ids by department name. Within a
            // department it puts fixed channel numbers in ascending order ahead of unnumbered
            // ones, and the loop below relies on seeing fixed numbers first.
            Arrays.sort(entries, new GroupAndZoneComparator(this.departmentList));
            for(List.Entry e : entries) {
                Entry l = (Entry)e;
                // getDepartment must return a department for each entry's dId here, since the
                // result is dereferenced without a check.
                DepartmentList.Department d = this.departmentList.getDepartment(l.dId);
                d.channelCount++;
                this.channelCount++;
                if(l.channelNumber > 0) {
                    if(l.channelNumber < d.minChannelNumber) {
                        d.minChannelNumber = l.channelNumber;
                    }
                    if(l.channelNumber > d.maxChannelNumber) {
                        d.maxChannelNumber = l.channelNumber;
                    }
                    if(l.channelNumber < this.minChannelNumber) {
                        this.minChannelNumber = l.channelNumber;
                    }
                    if(l.channelNumber > this.maxChannelNumber) {
                        this.maxChannelNumber = l.channelNumber;
                    }
                }
                else {
                    // Unnumbered entries continue after the department's highest number so far, so
                    // numbering restarts per department and the same channel number can occur in
                    // several departments. Example: a department with fixed channels 2 and 5 and
                    // two unnumbered groups gives them 6 and 7, while a department with none gives
                    // 1 and 2.
                    l.channelNumber = d.maxChannelNumber + 1;
                    // Needed when a department's first entry is unnumbered: its minimum is still
                    // Integer.MAX_VALUE and drops to 1 here.
                    if(l.channelNumber < d.minChannelNumber) {
                        d.minChannelNumber = l.channelNumber;
                    }
                    d.maxChannelNumber = l.channelNumber;
                    if(l.channelNumber < this.minChannelNumber) {
                        this.minChannelNumber = l.channelNumber;
                    }
                    if(l.channelNumber > this.maxChannelNumber) {
                        this.maxChannelNumber = l.channelNumber;
                    }
                }
            }
            return;
        }
        // Non-department mode still builds names when a department list exists, but it ignores
        // departments for ordering and numbering.
        if(this.departmentList != null) {
            this.departmentList.buildDepartmentNames();
        }
        if(!searchForMinChannel) {
            return;
        }
        // Only entries of department myDId keep their channel numbers; all others are cleared, so
        // the numbering below gives them fresh numbers after the kept ones.
        for(List.Entry l : entries) {
            if(l.dId != myDId) {
                ((Entry)l).channelNumber = 0;
            }
        }
        // Kept numbers come first in ascending order, then favorites, then the rest by lowercase
        // name.
        Arrays.sort(entries, new GroupComparator());
        for(List.Entry e : entries) {
            Entry l = (Entry)e;
            this.channelCount++;
            if(l.channelNumber > 0) {
                if(l.channelNumber < this.minChannelNumber)
                    this.minChannelNumber = l.channelNumber;
                if(l.channelNumber > this.maxChannelNumber)
                    this.maxChannelNumber = l.channelNumber;
            }
            else {
                // Numbers continue from the highest seen, so the whole list shares one sequence.
                // Example: kept channels 3 and 4 plus an unnumbered favorite and two others yield
                // 5 for the favorite, then 6 and 7 in name order.
                l.channelNumber = this.maxChannelNumber + 1;
                if(l.channelNumber < this.minChannelNumber)
                    this.minChannelNumber = l.channelNumber;
                this.maxChannelNumber = l.channelNumber;
            }
        }
    }

    /**
     * Iterates the entries array the list holds; next() only narrows the return type.
     */
    public static final class GroupListIterator extends ListIterator {
        GroupListIterator(List.Entry[] entries) {
            super(entries);
        }
        @Override
        public final Entry next() {
            return (Entry) super.next();
        }
    }

    /**
     * One group as held by the client; its name may carry an owner after a "%" or "@" separator,
     * which getName and getOwner split apart.
     */
    public static class Entry extends List.Entry implements Serializable {
        private static final long serialVersionUID = -8952336162770109013L;

        /**
         * Only the first two symbols are read, by getName and getOwner, with "%" checked before
         * "@".
         */
        static final String[] typeSymbol = {"@", "%", ""};

        /**
         * Any local type other than PERSONAL, MEMBER and BROADCAST, including DISPATCH and
         * SURVEILLANCE, falls back to "Enterprise Group"; any nonzero networkType gives "Remote
         * Group" regardless of groupType.
         */
        public String getFormattedGroupTypeStr() {
            String ret = "Enterprise Group";
            if (this.networkType == 0) { //local
                if (this.groupType == GroupType.PERSONAL) {
                    ret = "Personal Group";
                } else if (this.groupType == GroupType.MEMBER) {
                    ret = "Member Group (owner: " + this.getOwner() + ")";
                } else if (this.groupType == GroupType.BROADCAST) {
                    ret = "Broadcast Group";
                }
            } else { //other
                ret = "Remote Group";
            }
            return ret;
        }

        /**
         * Copies field by field into a new Entry, so a field added to Entry must be added here
         * too. Each message template is cloned so the copy's templates are separate objects, and
         * the transient presence is copied as well.
         */
        @Override
        public Entry clone() {
            Entry clonedEntry = new Entry();
            clonedEntry.id = this.id;
            clonedEntry.dId = this.dId;
            clonedEntry.version = this.version;
            clonedEntry.largeGroup = this.largeGroup;

            clonedEntry.networkType = this.networkType;
            clonedEntry.networkDisplayName = this.networkDisplayName != null ? new String(this.networkDisplayName) : null;
            clonedEntry.externalAlias = this.externalAlias != null ? new String(this.externalAlias) : null;
            clonedEntry.rxMessages = this.rxMessages;
            clonedEntry.hasLocation = this.hasLocation;
            clonedEntry.blockable = this.blockable;

            clonedEntry.blocked = this.blocked;
            clonedEntry.favorite = this.favorite;
            clonedEntry.channelNumber = this.channelNumber;

            clonedEntry.name = this.name != null ? new String(this.name) : null;
            clonedEntry.groupType = this.groupType;
            clonedEntry.description = this.description != null ? new String(this.description) : null;
            clonedEntry.customer = this.customer != null ? new String(this.customer) : null;
            clonedEntry.priority = this.priority;
            clonedEntry.initiateType = this.initiateType;
            clonedEntry.canInitiate = this.canInitiate;
            clonedEntry.isReceiver = this.isReceiver;
            clonedEntry.editorOption = this.editorOption;
            clonedEntry.visibilityOption = this.visibilityOption;
            clonedEntry.alertGroupMembers = this.alertGroupMembers;
            clonedEntry.cleanupCallCondition = this.cleanupCallCondition;
            clonedEntry.floorTakenDuration = this.floorTakenDuration;
            clonedEntry.callIdleTimeout = this.callIdleTimeout;
            clonedEntry.viewGroupAllowed = this.viewGroupAllowed;
            clonedEntry.listenOnly = this.listenOnly;
            clonedEntry.presence = this.presence;

            clonedEntry.serverIndex = this.serverIndex;

            clonedEntry.uid = this.uid;

            if (this.messageTemplates == null) {
                clonedEntry.messageTemplates = null;
            } else {
                int len = this.messageTemplates.length;
                clonedEntry.messageTemplates = new MessageTemplate[len];
                for (int i = 0; i < len; i++) {
                    clonedEntry.messageTemplates[i] = this.messageTemplates[i].clone();
                }
            }

            return clonedEntry;
        }

        public int version = 0;

        public boolean largeGroup = false;

        public int networkType = 0; //0=local
        public String networkDisplayName = null;
        public String externalAlias = null;
        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean viewGroupAllowed = true;
        public boolean listenOnly = false;

        public boolean blockable = true;
        public boolean blocked = false;
        public boolean favorite = false;
        /**
         * 0 means unassigned and sort fills it in; values above 0 are treated as fixed by sort and
         * by the comparators.
         */
        public int channelNumber = 0;

        /**
         * -1 when unset; getEntryByUid searches on it.
         */
        public int uid = -1;

        public String name = null;
        /**
         * Starts as ENTERPRISE; updateGroupTypes may turn it into SURVEILLANCE, DISPATCH or
         * BROADCAST.
         */
        public int groupType = GroupType.ENTERPRISE;
        public String description = null;
        public String customer = null;
        public int priority = 0;
        public int initiateType = InitiateType.MEMBER;
        public boolean canInitiate = true;
        public boolean isReceiver = true;
        public boolean editorOption = true;
        public boolean visibilityOption = true;
        public boolean alertGroupMembers = true;
        public int cleanupCallCondition = CleanupCallCondition.WITH_ONE_OR_LESS_MEMBERS;
        public int floorTakenDuration = 30;
        public int callIdleTimeout = 30;
        public MessageTemplate[] messageTemplates = null;
        /**
         * Transient, so it is not written when the entry is serialized.
         */
        public transient int presence = 0;

        public int serverIndex = -1; // determined just before doing the sort

        /**
         * Returns the raw name including any owner suffix, unlike getName.
         */
        @Override
        public String getFullyQualifiedName() {
            return this.name;
        }

        /**
         * Cuts at the first "%" or, if there is none, the first "@", but only when that separator
         * is past position 0. Example: "ops%ann" gives "ops", while "%ops" and "ops" come back
         * unchanged.
         */
        public String getName() {
            String ret = this.name;
            if(ret != null) {
                int index = ret.indexOf(typeSymbol[1]);
                if(index < 0)
                    index = ret.indexOf(typeSymbol[0]);
                if(index > 0)
                    ret = ret.substring(0, index);
            }
            return ret;
        }

        /**
         * Mirrors getName and returns the text after the separator, or an empty string when there
         * is no separator or it sits at position 0. Example: "ops@ann" gives "ann".
         */
        public String getOwner() {
            String ret = "";
            if(this.name != null) {
                int index = this.name.indexOf(typeSymbol[1]);
                if(index < 0)
                    index = this.name.indexOf(typeSymbol[0]);
                if(index > 0)
                    ret = this.name.substring(index + 1);
            }
            return ret;
        }

        @Override
        public int getPresence() {
            return this.presence;
        }
    }

    /**
     * Two positive channel numbers compare ascending, and a positive number sorts before zero or a
     * negative one. Ties and pairs without positive numbers fall to favorites first, then
     * case-insensitive names. Example: channel 4 precedes channel 0 whatever their names.
     */
    private static class GroupComparator implements Comparator {
        @Override
        public boolean equals(Object obj) {
            return false;
        }
        @Override
        public int compare(Object o1, Object o2) {
            // channel number must come first
            int c1 = ((GroupList.Entry)o1).channelNumber;
            int c2 = ((GroupList.Entry)o2).channelNumber;
            if(c1 > 0 && c2 > 0) {
                if(c1 < c2)
                    return -1;
                else if(c1 > c2)
                    return 1;
            }
            else {
                if(c1 > 0)
                    return -1;
                else if(c2 > 0)
                    return 1;
            }
            boolean f1 = ((GroupList.Entry)o1).favorite;
            boolean f2 = ((GroupList.Entry)o2).favorite;
            if(f1 && !f2)
                return -1;
            else if(!f1 && f2)
                return 1;
            return ((GroupList.Entry)o1).name.toLowerCase().compareTo(((GroupList.Entry)o2).name.toLowerCase());
        }
    }

    /**
     * Adds a department step before the GroupComparator rules, used only when both department ids
     * are positive and different; equal ids or a non-positive id fall through to the channel
     * rules.
     */
    private static class GroupAndZoneComparator implements Comparator {
        private final DepartmentList departmentList;
        GroupAndZoneComparator(DepartmentList dl) {
            this.departmentList = dl;
        }
        @Override
        public boolean equals(Object obj) {
            return false;
        }
        @Override
        public int compare(Object o1, Object o2) {
            // department comes first
            int z1 = ((List.Entry)o1).dId;
            int z2 = ((List.Entry)o2).dId;
            if(z1 > 0 && z2 > 0 && z1 != z2) {
                String s1 = departmentList.getDepartmentName(z1);
                String s2 = departmentList.getDepartmentName(z2);
                // When either department has no name the ids are compared numerically instead; for
                // example, ids 3 and 8 put 3 first.
                if(s1 != null && s2 != null)
                    return s1.toLowerCase().compareTo(s2.toLowerCase());
                else if(z1 < z2) {
                    return -1;
                } else
                    return 1;
            }
            // channel number must come next
            int c1 = ((GroupList.Entry)o1).channelNumber;
            int c2 = ((GroupList.Entry)o2).channelNumber;
            if(c1 > 0 && c2 > 0) {
                if(c1 < c2)
                    return -1;
                else if(c1 > c2)
                    return 1;
            }
            else {
                if(c1 > 0)
                    return -1;
                else if(c2 > 0)
                    return 1;
            }
            // favorite comes next
            boolean f1 = ((GroupList.Entry)o1).favorite;
            boolean f2 = ((GroupList.Entry)o2).favorite;
            if(f1 && !f2)
                return -1;
            else if(!f1 && f2)
                return 1;
            // finally sort by name
            return ((GroupList.Entry)o1).name.toLowerCase().compareTo(((GroupList.Entry)o2).name.toLowerCase());
        }
    }

    /**
     * Orders the home department first, then departments of the same customer by name, and
     * departments of different customers by customer name.
     */
    public static class DepartmentComparator implements Comparator<DepartmentList.Department> {
        @Override
        public boolean equals(Object obj) {
            return false;
        }
        @Override
        public int compare(DepartmentList.Department d1, DepartmentList.Department d2) {
            if(d1.isHome != d2.isHome) {
                return d1.isHome ? -1 : 1;
            }
            if(d1.customerId == d2.customerId) {
                return d1.name.toLowerCase().compareTo(d2.name.toLowerCase());
            }
            else {
                return d1.customerName.toLowerCase().compareTo(d2.customerName.toLowerCase());
            }
        }
    }

    /**
     * Returns the first entry in array order with this number; in department mode numbers repeat
     * across departments, so the two-argument overload is needed to pick a specific one.
     */
    public GroupList.Entry getEntryByChannel(int channelNumber) {
        for(List.Entry e : entries) {
            if(e instanceof GroupList.Entry) {
                GroupList.Entry gle = (GroupList.Entry) e;
                if(gle.channelNumber == channelNumber) {
                    return gle;
                }
            }
        }
        return null;
    }

    /**
     * Both the department id and the channel number must match.
     */
    public GroupList.Entry getEntryByChannel(int zoneId, int channelNumber) {
        for(List.Entry e : entries) {
            if(e instanceof GroupList.Entry) {
                GroupList.Entry gle = (GroupList.Entry) e;
                if(gle.dId == zoneId && gle.channelNumber == channelNumber) {
                    return gle;
                }
            }
        }
        return null;
    }

    // Compares both arrays element by element using the channel, favorite and name ordering
    public boolean entriesDiffer(Entry[] src, Entry[] target) {
        // Two null arrays count as equal, while one null array or differing lengths count as a
        // difference.
        if (src == null || target == null || src.length != target.length) {
            if (src == null && target == null) {
                return false;
            }
            Debug.debug3(64, "LIST: entriesDiffer size: ", (src != null ? src.length : null), " : ",
                    (target != null ? target.length : null));
            return true;
        }

        // Only channel number, favorite flag and case-insensitive name are compared, so entries
        // that differ only in other fields or in name case count as equal. Positions matter, so
        // the same entries in another order differ.
        GroupList.GroupComparator c = new GroupList.GroupComparator();
        for (int i = 0; i < src.length; i++) {
            if (c.compare(src[i], target[i]) != 0) {
                Debug.debug3(96, "LIST: entriesDiffer entry: ", (src[i] != null ? src[i].name : null),
                        " : ", (target[i] != null ? target[i].name : null));
                return true;
            }
        }

        return false;
    }
}
