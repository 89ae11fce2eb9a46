/*
 * Describes one member of a call by index, user id, names, call state and the listenOnly and
 * isEmergency flags. The nested State class numbers the call states, converts them to and from
 * their names, and maps each state to a Presence value through getInCallPresence.
 */
package com.milalia.eptt.core.common;

public final class Participant {
    public int     index;
    public int     userId;
    public String  name;
    public String  firstName;
    public String  lastName;
    public int     state;

    public Participant() { }

    /**
     * Copies the fields one by one; a null source leaves every field at its default.
     */
    public Participant(Participant source) {
        if(source != null) {
            index     = source.index;
            userId    = source.userId;
            name      = source.name;
            firstName = source.firstName;
            lastName  = source.lastName;
            state     = source.state;
            listenOnly= source.listenOnly;
        }
    }

    public boolean listenOnly = false;
    public boolean isEmergency = false;

    /**
     * Call states from 0 to 12, with getName and parseString as inverses over these values.
     */
    public final static class State {
        public static final int UNAVAILABLE         = 0;
        public static final int WAITING_FOR_ANSWER  = 1;
        public static final int JOINED              = 2;
        public static final int LEFT                = 3;
        public static final int SERVER_RESOURCES    = 4;
        public static final int SIGNED_OUT          = 5;
        public static final int NOT_RESPONDING      = 6;
        public static final int BUSY                = 7;
        public static final int DND                 = 8;
        public static final int SILENT              = 9;
        public static final int CALL_DROPPED        = 10;
        public static final int CIRCUIT_CALL        = 11;
        public static final int OVERRIDE            = 12;

        /**
         * Gives the constant name for 0 to 12, e.g. 9 gives "SILENT"; other values give "UNKNOWN".
         */
        public static String getName(int state) {
            switch(state) {
                case  0: return "UNAVAILABLE";
                case  1: return "WAITING_FOR_ANSWER";
                case  2: return "JOINED";
                case  3: return "LEFT";
                case  4: return "SERVER_RESOURCES";
                case  5: return "SIGNED_OUT";
                case  6: return "NOT_RESPONDING";
                case  7: return "BUSY";
                case  8: return "DND";
                case  9: return "SILENT";
                case  10: return "CALL_DROPPED";
                case  11: return "CIRCUIT_CALL";
                case  12: return "OVERRIDE";
            }
            return "UNKNOWN";
        }

        /**
         * Text that is not an exact state name gives -1, and null throws NullPointerException from
         * the String switch.
         */
        public static int parseString(String state) {
            switch(state) {
                case "UNAVAILABLE": return 0;
                case "WAITING_FOR_ANSWER": return 1;
                case "JOINED": return 2;
                case "LEFT": return 3;
                case "SERVER_RESOURCES": return 4;
                case "SIGNED_OUT": return 5;
                case "NOT_RESPONDING": return 6;
                case "BUSY": return 7;
                case "DND": return 8;
                case "SILENT": return 9;
                case "CALL_DROPPED": return 10;
                case "CIRCUIT_CALL": return 11;
                case "OVERRIDE": return 12;
            }
            return -1;
        }

        /**
         * Reduces a participant's call state to a presence value. For example, BUSY (7) becomes
         * Presence.NOT_RESPONDING (4), OVERRIDE becomes IN_CALL, and JOINED becomes AVAILABLE.
         */
        public static int getInCallPresence(int memberState) {
            switch (memberState) {
                case State.JOINED:
                    return Presence.AVAILABLE;
                case State.SERVER_RESOURCES:
                case State.SIGNED_OUT:
                case State.NOT_RESPONDING:
                case State.BUSY:
                case State.CALL_DROPPED:
                    return Presence.NOT_RESPONDING;
                case State.DND:
                    return Presence.DND;
                case State.SILENT:
                    return Presence.SILENT;
                case State.CIRCUIT_CALL:
                    return Presence.CIRCUIT_CALL;
                case State.OVERRIDE:
                    return Presence.IN_CALL;
                case Participant.State.LEFT:
                case Participant.State.WAITING_FOR_ANSWER:
                case Participant.State.UNAVAILABLE:
                    return Presence.UNAVAILABLE;
                // Any value outside the listed states, such as -1 or 13, is reported as AVAILABLE.
                default:
                    return Presence.AVAILABLE;
            }
        }
    }
}
