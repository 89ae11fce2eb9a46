package com.milalia.eptt.jcommon;

/**
 * Replay window. head is the highest committed number, and numbers at or below tail are rejected.
 * Bit k of window records whether head-(k+1) was seen, covering at most 32 numbers behind head.
 */
public class SlidingWindow {
    private final static int BITS = 32;
    private SequenceNumber tail;
    private SequenceNumber head;
    private int window;

    public SlidingWindow() {
        resetTo(0);
    }

    public SlidingWindow(SequenceNumber seqNum) {
        resetTo(seqNum);
    }

    public SlidingWindow(int seqNum) {
        resetTo(seqNum);
    }

    public void resetTo(int seqNum) {
        resetTo(new SequenceNumber(seqNum));
    }

    public void resetTo(SequenceNumber seqNum) {
        // Both ends start one below seqNum with nothing seen, so seqNum is the first number
        // validate accepts. For example, resetTo(0) gives head = tail = -1.
        tail = head = seqNum.subtract(1);
        window = 0;
    }

    public boolean validate(int seqNum) {
        return validate(new SequenceNumber(seqNum));
    }

    public boolean validate(SequenceNumber seqNum) {
        // Read-only check. The caller must commit a number after it is accepted.
        if (seqNum.compareTo(head) > 0) {
            // head forward, should early exit
            return true;
        } else if (seqNum.compareTo(tail) <= 0) {
            // off the rear of the window, should early exit
            return false;
        } else if (seqNum.equals(head)) {
            // equal to the head, should early exit
            return false;
        } else {
            // within the window
            int test = 1 << (head.subtract(seqNum).value() - 1);
            // Bit head-seq-1. For example, head 10 and seq 8 test bit 1.
            if ((window & test) != 0) {
                // value already seen
                return false;
            } else {
                return true;
            }
        }
    }

    public void commit(int seqNum) {
        commit(new SequenceNumber(seqNum));
    }

    public void commit(SequenceNumber seqNum) {
        if (head.equals(tail)) {
            if (seqNum.equals(head.add(1))) {
                // special case, tail and head are next to one another
                tail = seqNum;
                head = seqNum;
            } else if (seqNum.compareTo(head) > 0) {
                // head forward
                head = seqNum;
                // Example: head = tail = 4 and commit 7 gives size 2 and window ...11111100, so 5
                // and 6 stay acceptable.
                int windowSize = getWindowSize();
                if (windowSize < BITS) {
                    window = -1;
                    window <<= windowSize; // mark all older bits seen
                } else {
                    // window is empty, move tail to fit
                    window = 0;
                    tail = head.subtract(BITS + 1);
                }
            }
        } else if (seqNum.equals(head)) {
            // head is unchanged
        } else if (seqNum.compareTo(head) > 0) {
            // head forward
            int diff = seqNum.subtract(head).value();
            // Example: head 10 and commit 13 put old head 10 at bit 2, with bits 0 and 1 (12 and
            // 11) left unseen.
            if (diff < BITS) {
                window <<= 1;
                window |= 1; // old head marked seen
                window <<= diff - 1; // skipped values not seen
                head = seqNum;
                shrinkWindow();
            } else {
                head = seqNum;
                window = 0; // window is empty
                tail = head.subtract(BITS + 1);
            }
        } else if (seqNum.compareTo(tail) > 0) {
            // within valid window region
            int test = 1 << (head.subtract(seqNum).value() - 1);
            window |= test;
            shrinkWindow();
        } else {
            // behind window, no change
        }
    }

    int getWindow() {
        return window;
    }

    /**
     * Count of numbers strictly between tail and head.
     */
    int getWindowSize() {
        if (tail.compareTo(head) >= 0) {
            return 0; // window is empty
        } else {
            return head.subtract(tail).value() - 1;
        }
    }

    SequenceNumber getSeqNum() {
        return head;
    }

    SequenceNumber getTailSeqNum() {
        return tail;
    }

    private void shrinkWindow() {
        // Every tracked number has been seen, so the tail collapses onto the head and returns to
        // the head == tail state.
        if (window == -1) {
            tail = head;
        } else {
            int windowSize = getWindowSize();
            // Caps the span at 32 tracked numbers. tail = head - 33 gives a size of exactly 32.
            if (windowSize > BITS) {
                tail = head.subtract(BITS + 1);
            }
        }
    }
}
