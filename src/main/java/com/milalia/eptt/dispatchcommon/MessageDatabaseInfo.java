/*
 * Mutable holder of four public int counts, each zero until a caller sets it.
 */
package com.milalia.eptt.dispatchcommon;

public class MessageDatabaseInfo {
    public int metadataCount;
    public int messageCount;
    public int receiversCount;
    public int imageCount;
}
