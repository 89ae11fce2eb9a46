/*
 * Holds an immutable 32-bit sequence number ordered with wrap-around, so counting past the int
 * range still compares as later. Arithmetic uses plain int overflow, and each operation returns a
 * new instance. SlidingWindow builds its head and tail from these.
 */
package com.milalia.eptt.jcommon;

public class SequenceNumber implements Comparable<SequenceNumber> {
    private final static int BITS = 32;
    private final static int UPPER_TEST = (1 << (BITS - 1)) - 1; //<2^31
    private final static int MASK = (int) ((1L << BITS) - 1);
    private final int seqNum;

    public SequenceNumber(SequenceNumber seqNum) {
        this.seqNum = seqNum.seqNum;
    }

    public SequenceNumber(int seqNum) {
        this.seqNum = seqNum;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SequenceNumber &&
               this.seqNum == ((SequenceNumber)obj).seqNum) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(SequenceNumber ob) {
        // Wrapped difference: 1 minus -1 gives 2, so 1 counts as after -1.
        final int diff = this.seqNum - ob.seqNum;
        if (this.seqNum == ob.seqNum) {
            return 0;
        } else {
            // determine based on difference direction and magnitude
            if (Integer.compareUnsigned(diff, Integer.MAX_VALUE) <= 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public SequenceNumber add(SequenceNumber seqNum) {
        // The sum wraps at 32 bits; for example MAX_VALUE plus 1 gives MIN_VALUE, which compareTo
        // orders after MAX_VALUE.
        return new SequenceNumber(this.seqNum + seqNum.seqNum);
    }

    public SequenceNumber add(int i) {
        return new SequenceNumber(this.seqNum + i);
    }

    public SequenceNumber subtract(SequenceNumber seqNum) {
        return new SequenceNumber(this.seqNum - seqNum.seqNum);
    }

    public SequenceNumber subtract(int i) {
        return new SequenceNumber(this.seqNum - i);
    }

    public int value() {
        return seqNum;
    }
}
