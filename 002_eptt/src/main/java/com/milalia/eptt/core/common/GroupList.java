/*
 * Keeps the talk groups in the entries array inherited from List, and defines integer code tables
 * for group type, initiate type and call cleanup condition that convert to and from their text
 * names. Each group entry carries its settings, and its name can embed an owner after a separator,
 * which getName and getOwner split apart. After loading, updateGroupTypes narrows enterprise and
 * personal groups into more specific types. On its first run, sort records each entry's position
 * as its server index; every run orders the entries by channel number, favorite flag and name,
 * then fills in missing channel numbers. Channel count and highest channel number are computed
 * lazily and cached, and sort clears that cache.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class GroupList extends List {

    /**
     * Group type codes 0 to 6; getName maps any other code to "UNKNOWN", and parseString maps any
     * unmatched text to -1.
     */
    public static final class GroupType {
        public static final int PERSONAL = 0;
        public static final int MEMBER = 1;
        public static final int ENTERPRISE = 2;
        public static final int BROADCAST = 3;
        public static final int DISPATCH = 4;
        public static final int SURVEILLANCE = 5;
        public static final int CONTACT_ON_CHANNEL_LIST = 6;

        public static String getName(int type) {
            switch (type) {
                case PERSONAL:
                    return "PERSONAL";
                case MEMBER:
                    return "MEMBER";
                case ENTERPRISE:
                    return "ENTERPRISE";
                case BROADCAST:
                    return "BROADCAST";
                case DISPATCH:
                    return "DISPATCH";
                case SURVEILLANCE:
                    return "SURVEILLANCE";
                case CONTACT_ON_CHANNEL_LIST:
                    return "CONTACT_ON_CHANNEL_LIST";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Matching is exact and case-sensitive, so "personal" gives -1, and a null argument throws
         * NullPointerException because switch on a null String does.
         */
        public static int parseString(String str) {
            switch (str) {
                case "PERSONAL":
                    return PERSONAL;
                case "MEMBER":
                    return MEMBER;
                case "ENTERPRISE":
                    return ENTERPRISE;
                case "BROADCAST":
                    return BROADCAST;
                case "DISPATCH":
                    return DISPATCH;
                case "SURVEILLANCE":
                    return SURVEILLANCE;
                case "CONTACT_ON_CHANNEL_LIST":
                    return CONTACT_ON_CHANNEL_LIST;
                default:
                    return -1;
            }
        }
    }

    /**
     * Initiate type codes; updateGroupTypes reads ANYONE and BROADCAST to turn enterprise groups
     * into dispatch and broadcast groups.
     */
    public static final class InitiateType {
        public static final int OWNER = 0;
        public static final int MEMBER = 1;
        public static final int ANYONE = 2;
        public static final int BROADCAST = 3;

        public static String getName(int type) {
            switch (type) {
                case OWNER:
                    return "OWNER";
                case MEMBER:
                    return "MEMBER";
                case ANYONE:
                    return "ANYONE";
                case BROADCAST:
                    return "BROADCAST";
                default:
                    return "UNKNOWN";
            }
        }

        public static int parseString(String str) {
            switch (str) {
                case "OWNER":
                    return OWNER;
                case "MEMBER":
                    return MEMBER;
                case "ANYONE":
                    return ANYONE;
                case "BROADCAST":
                    return BROADCAST;
                default:
                    return -1;
            }
        }
    }

    /**
     * Cleanup condition codes; Entry starts with 1, WITH_ONE_OR_LESS_MEMBERS, and unknown names
     * parse to -1.
     */
    public static final class CleanupCallCondition {
        public static final int WITHOUT_INITIATOR = 0;
        public static final int WITH_ONE_OR_LESS_MEMBERS = 1;
        public static final int WITH_ZERO_MEMBERS = 2;

        public static String getName(int type) {
            switch (type) {
                case WITHOUT_INITIATOR:
                    return "WITHOUT_INITIATOR";
                case WITH_ONE_OR_LESS_MEMBERS:
                    return "WITH_ONE_OR_LESS_MEMBERS";
                case WITH_ZERO_MEMBERS:
                    return "WITH_ZERO_MEMBERS";
                default:
                    return "UNKNOWN";
            }
        }

        public static int parseString(String str) {
            switch (str) {
                case "WITHOUT_INITIATOR":
                    return WITHOUT_INITIATOR;
                case "WITH_ONE_OR_LESS_MEMBERS":
                    return WITH_ONE_OR_LESS_MEMBERS;
                case "WITH_ZERO_MEMBERS":
                    return WITH_ZERO_MEMBERS;
                default:
                    return -1;
            }
        }
    }

    /**
     * One group record; presence is transient, so a deserialized entry has presence 0 until it is
     * set again.
     */
    public static class Entry extends List.Entry implements Serializable {
        private static final long serialVersionUID = -8952336162770109013L;

        // separators between group name and owner name
        static final String[] typeSymbol = new String[] {
                "@", "%", "",
        };

        public int version = 0;

        public String name = null;
        /**
         * Defaults to 2, ENTERPRISE, which is the type updateGroupTypes refines.
         */
        public int groupType = 2;
        public String description = null;
        public String customer = null;
        public int priority = 0;
        /**
         * Defaults to 1, MEMBER, which updateGroupTypes leaves as an enterprise group.
         */
        public int initiateType = 1;
        public boolean canInitiate = true;
        public boolean isReceiver = true;
        public boolean joinCallInProgress = true;
        public boolean editorOption = true;
        public boolean visibilityOption = true;
        public boolean alertGroupMembers = true;
        public int cleanupCallCondition = 1;
        public int floorTakenDuration = 30;
        public int callIdleTimeout = 30;
        /**
         * 0 marks a group on the local network; getFormattedGroupTypeStr reports any other value
         * as "Remote Group" whatever its groupType.
         */
        public int networkType = 0;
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
         * A value of 0 or less means no channel yet; sort then gives the entry the next free
         * number.
         */
        public int channelNumber = 0;
        public boolean largeGroup = false;

        public int uid = -1;
        public MessageTemplate[] messageTemplates = null;

        /**
         * Transient, so it is not written when the entry is serialized.
         */
        public transient int presence = 0;

        /**
         * Stays -1 until sort stores the entry's pre-sort position here, and getEntryByServerIndex
         * matches on that value.
         */
        public int serverIndex = -1;

        /** 
         * Returns a readable description of the group type; groups on another network are "Remote Group".
         */
        public String getFormattedGroupTypeStr() {
            // DISPATCH, SURVEILLANCE, CONTACT_ON_CHANNEL_LIST and ENTERPRISE all keep the default
            // text; for example, a local MEMBER group named "team@alice" gives "Member Group
            // (owner: alice)".
            String format = "Enterprise Group";
            if (this.networkType == 0) {
                if (this.groupType == GroupType.PERSONAL) {
                    format = "Personal Group";
                } else if (this.groupType == GroupType.MEMBER) {
                    String owner = this.getOwner();
                    format = "Member Group (owner: " + owner + ")";
                } else if (this.groupType == GroupType.BROADCAST) {
                    format = "Broadcast Group";
                }
            } else {
                format = "Remote Group";
            }

            return format;
        }

        @Override
        public Entry clone() {
            // Copies every field, including the transient presence and serverIndex, and clones
            // each message template into a new array, so the copy's template array can be changed
            // without touching the original's.
            Entry copy = new Entry();
            copy.id = this.id;
            copy.dId = this.dId;
            copy.version = this.version;
            copy.largeGroup = this.largeGroup;
            copy.networkType = this.networkType;
            copy.networkDisplayName = this.networkDisplayName != null ? new String(this.networkDisplayName) : null;
            copy.externalAlias = this.externalAlias != null ? new String(this.externalAlias) : null;
            copy.rxMessages = this.rxMessages;
            copy.hasLocation = this.hasLocation;
            copy.blockable = this.blockable;
            copy.blocked = this.blocked;
            copy.favorite = this.favorite;
            copy.channelNumber = this.channelNumber;

            copy.name = this.name != null ? new String(this.name) : null;
            copy.groupType = this.groupType;
            copy.description = this.description != null ? new String(this.description) : null;
            copy.customer = this.customer != null ? new String(this.customer) : null;
            copy.priority = this.priority;
            copy.initiateType = this.initiateType;
            copy.canInitiate = this.canInitiate;
            copy.isReceiver = this.isReceiver;
            copy.joinCallInProgress = this.joinCallInProgress;
            copy.editorOption = this.editorOption;
            copy.visibilityOption = this.visibilityOption;
            copy.alertGroupMembers = this.alertGroupMembers;
            copy.cleanupCallCondition = this.cleanupCallCondition;
            copy.floorTakenDuration = this.floorTakenDuration;
            copy.callIdleTimeout = this.callIdleTimeout;
            copy.viewGroupAllowed = this.viewGroupAllowed;
            copy.listenOnly = this.listenOnly;
            copy.presence = this.presence;
            copy.serverIndex = this.serverIndex;
            copy.uid = this.uid;
            if (this.messageTemplates == null) {
                copy.messageTemplates = null;
            } else {
                int numMsgs = this.messageTemplates.length;
                copy.messageTemplates = new MessageTemplate[numMsgs];
                for (int i = 0; i < numMsgs; i++) {
                    copy.messageTemplates[i] = this.messageTemplates[i].clone();
                }
            }

            return copy;
        }

        @Override
        public String getFullyQualifiedName() {
            return name;
        }

        public String getName() {
            String temp;
            int index;
            if (name != null) {
                index = name.indexOf(typeSymbol[1]);
                if (index < 0) {
                    index = name.indexOf(typeSymbol[0]);
                }
                if (index > 0) {
                    temp = name.substring(0, index);
                    return temp;
                } else {
                    temp = name;
                    return temp;
                }
            } else {
                return name;
            }
        }

        /**
         * Uses the same search as getName and returns the text after the separator; "ops%bob"
         * gives "bob", while a name with no separator, a separator at position 0, or a null name
         * gives "".
         */
        public String getOwner() {
            String temp;
            int index;
            if (name != null) {
                index = name.indexOf(typeSymbol[1]);
                if (index < 0) {
                    index = name.indexOf(typeSymbol[0]);
                }
                if (index > 0) {
                    temp = name.substring(index + 1);
                    return temp;
                } else {
                    temp = "";
                    return temp;
                }
            } else {
                return "";
            }
        }

        @Override
        public int getPresence() {
            return presence;
        }
    }

    /**
     * Deep-copied by clone when present.
     */
    public DepartmentList departmentList = null;

    // cached data
    private transient int channelCount = -1;
    /**
     * -1 means not yet computed; sort resets both, and clone copies whatever is cached.
     */
    private transient int maxChannelNumber = -1;


    /**
     * Default capacity is 511 entries; list type 1 marks this as a group list.
     */
    public GroupList() {
        super(511);
        type = 1;
        name = "Groups";
    }

    public GroupList(int maxSize) {
        super(maxSize);
        type = 1;
        name = "Groups";
    }

    @Override
    public GroupList clone() {
        // Gives the copy the same capacity, then copies the entries through the parent's copyData
        // before the cached counts and department list.
        GroupList copy = new GroupList(this.entries.length);
        copy.copyData(this);

        copy.channelCount = this.channelCount;
        copy.maxChannelNumber = this.maxChannelNumber;
        if (this.departmentList != null) {
            copy.departmentList = this.departmentList.clone();
        }
        return copy;
    }

    @Override
    public Entry getEntry(int index) {
        return (Entry) super.getEntry(index);
    }

    

    /**
     * Returns -1 when no entry has that id, which is the same value as an unset serverIndex.
     */
    public synchronized int getServerIndexOfEntry(int gId){
        Debug.debug1(64, "LIST: getServerIndexOfEntry ", gId);
        Entry g = getEntryByGid(gId);
        return g != null ? g.serverIndex : -1;
    }
    
    /**
     * Returns the first entry with a matching serverIndex and skips null slots; before the first
     * sort every index is -1, so no value of 0 or more can match.
     */
    public synchronized Entry getEntryByServerIndex(int serverIndex){
        Debug.debug1(64, "LIST: getEntryByServerIndex ", serverIndex);
        for (List.Entry entry : entries) {
            Entry groupEntry = (Entry)entry;
            if (groupEntry != null && groupEntry.serverIndex == serverIndex)
                return groupEntry;
        }
        return null;
    }
    
    /**
     * Linear scan that returns the first entry whose id matches, or null.
     */
    public Entry getEntryByGid(int gId) {
        for (List.Entry entry : entries) {
            if (entry != null && entry.id == gId)
                return (Entry)entry;
        }
        return null;
    }

    /**
     * The instanceof test also skips null slots; the first match wins.
     */
    public Entry getEntryByUid(int uid) {
        for (List.Entry entry : entries) {
            if (entry instanceof Entry) {
                Entry groupEntry = (Entry) entry;
                if (groupEntry.uid == uid) {
                    return groupEntry;
                }
            }
        }

        return null;
    }

    @Override
    public Entry getEntry(String key) {
        // The parent resolves the key to an index, and getEntry(int) then casts the result to a
        // group entry.
        int i = getIndexOfEntry(key);
        Entry item = getEntry(i);
        return item;
    }

    public Entry[] getEntriesUnderDepartment(int dId) {
        // A first pass counts the matches so the result array is exactly the right size; the
        // second pass fills it in the same order.
        int len = 0;
        for (List.Entry entry : entries) {
            if (entry != null && entry.dId == dId) {
                len++;
            }

        }

        if (len == 0) {
            // Returns null, not an empty array, when no group belongs to the department.
            return null;
        }

        Entry[] groups = new Entry[len];

        int i = 0;
        for (List.Entry entry : entries) {
            if (entry != null && entry.dId == dId) {
                groups[i++] = (Entry)entry;
            }
        }

        return groups;
    }

    @Override
    public GroupListIterator iterator() {
        return new GroupListIterator(this.entries);
    }

    /**
     * Changes entries in place. For an enterprise group, alertGroupMembers false wins over
     * initiate type, so a non-alerting ANYONE group becomes SURVEILLANCE, not DISPATCH. Broadcast
     * groups also stop receiving messages. Personal groups whose names begin with "COCL" become
     * CONTACT_ON_CHANNEL_LIST, and the other personal groups become unblockable. Converted entries
     * no longer match either branch, so a second call changes nothing further.
     */
    public void updateGroupTypes() {

        for (List.Entry entry : entries) {
            if (entry instanceof Entry) {
                Entry groupEntry = (Entry) entry;
                if (groupEntry.groupType == GroupType.ENTERPRISE) {
                    if (groupEntry.alertGroupMembers == false) {
                        groupEntry.groupType = GroupType.SURVEILLANCE;
                    } else if (groupEntry.initiateType == InitiateType.ANYONE) {
                        groupEntry.groupType = GroupType.DISPATCH;
                    } else if (groupEntry.initiateType == InitiateType.BROADCAST) {
                        groupEntry.groupType = GroupType.BROADCAST;
                        groupEntry.rxMessages = false;
                    }
                } else if (groupEntry.groupType == GroupType.PERSONAL) {
                    if (groupEntry.name.startsWith(CONTACT_ON_CHANNEL_LIST_PREFIX)) {
                        groupEntry.groupType = GroupType.CONTACT_ON_CHANNEL_LIST;
                    } else {
                        groupEntry.blockable = false;
                    }
                }
            }
        }
    }
    
    public void sort() {
        // invalidate cached channel data
        channelCount = -1;
        maxChannelNumber = -1;

        // Every slot is cast and dereferenced here and below, so the array must hold no null
        // entries. Only the first entry is checked: if its serverIndex is unset, every entry gets
        // its current position before sorting.
        boolean needToUpdateServerIndicies = entries.length > 0 && ((Entry)entries[0]).serverIndex < 0;
        Debug.debug1(2, "LIST: sort, updateServerIndicies?", needToUpdateServerIndicies);
        
        if (needToUpdateServerIndicies){
            for (int i = 0; i < entries.length; i++){
                Entry entry = (Entry) this.entries[i];
                entry.serverIndex = i;
            }
        }
        // Entries with a positive channel number come first, then the rest; within each part,
        // favorites come first and then names in case-insensitive order.
        Arrays.sort(entries, new GroupComparator());
        
        //need to fill missing channelNumber or auto increase channelNumber
        int n = 1;
        for (List.Entry entry : entries) {
            Entry groupEntry = (Entry)entry;
            if (groupEntry.channelNumber <= 0) {
                groupEntry.channelNumber = n++;
            }
            else {
                n = groupEntry.channelNumber + 1;
            }
        }
    }

    private static class GroupComparator implements Comparator<List.Entry> {

        @Override
        public int compare(List.Entry item1, List.Entry item2) {
            int ch1 = ((Entry) item1).channelNumber;
            int ch2 = ((Entry) item2).channelNumber;
            
            if (ch1 > 0 && ch2 > 0) {
                if (ch1 < ch2) {
                    return -1;
                } else if (ch1 > ch2) {
                    return 1;
                }
            } else if (ch1 > 0) {
                return -1;
            } else if (ch2 > 0) {
                return 1;
            }
                    
            boolean fav1 = ((Entry) item1).favorite;
            boolean fav2 = ((Entry) item2).favorite;
            
            if (fav1 && !fav2) {
                return -1;
            } else if (!fav1 && fav2) {
                return 1;
            }
            
            String groupName1 = ((Entry) item1).name.toLowerCase();
            String groupName2 = ((Entry) item2).name.toLowerCase();
            
            return groupName1.compareTo(groupName2);
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }

    public static final class GroupListIterator extends ListIterator {

        GroupListIterator(List.Entry entries[]) {
            super(entries);
        }

        @Override
        public final GroupList.Entry next() {
            return (GroupList.Entry) super.next();
        }
    }

    /**
     * Counts the non-null slots once and returns the cached count until sort clears it; entries
     * added or removed in the meantime are not counted.
     */
    public int getChannelCount() {
        if (channelCount < 0) {
            channelCount = 0;
            for (List.Entry groupEntry : entries) {
                if (groupEntry != null) {
                    channelCount++;
                }
            }
        }
        return channelCount;
    }

    /**
     * Returns 0 when no entry has a positive channel number; like getChannelCount, it keeps the
     * cached value until sort.
     */
    public int getMaxChannelNumber() {
        if (maxChannelNumber < 0) {
            maxChannelNumber = 0;
            for (List.Entry groupEntry : entries) {
                if (groupEntry != null && ((Entry)groupEntry).channelNumber > maxChannelNumber) {
                    maxChannelNumber = ((Entry)groupEntry).channelNumber;
                }
            }
        }
        return maxChannelNumber;
    }

    public Entry getEntryByChannel(int channelNumber) {
        // Returns the first entry on that channel; passing 0 can match an entry whose channel is
        // still unset.
        for (List.Entry entry : entries) {
            if (entry != null && ((Entry)entry).channelNumber == channelNumber)
                return (Entry)entry;
        }
        return null;
    }
    /**
     * Name prefix that makes updateGroupTypes turn a personal group into CONTACT_ON_CHANNEL_LIST.
     */
    public static final String CONTACT_ON_CHANNEL_LIST_PREFIX = "COCL";
}
