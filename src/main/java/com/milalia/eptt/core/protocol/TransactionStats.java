/*
 * Holds public counters for sent, failed and completed transactions, starting at zero, plus a
 * location that starts as null.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.LocationInfo;

public class TransactionStats {

  public int sentCount = 0;
  public int failedCount = 0;
  public int completedCount = 0;
  public LocationInfo location;

  public TransactionStats() {
    this.location = null;
  }
}
