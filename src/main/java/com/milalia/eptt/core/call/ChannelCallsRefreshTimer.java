/*
 * Timer that, on expiry, asks the owning manager's call handler to refresh the channel calls for
 * the selected transmit target.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.platform.Util;

final class ChannelCallsRefreshTimer extends Util.Timer
{
  private CallManagerImpl owner;

  ChannelCallsRefreshTimer(CallManagerImpl owner, String name)
  {
    super(name);
    this.owner = owner;
  }

  @Override
  public final void expired()
  {
    // Both conditions are read at expiry time, so a timer that fires outside channel mode, or with
    // a limit of one call, does nothing.
    if ((this.owner.inChannelMode) && (this.owner.getMaxCalls() > 1)) {  
      this.owner.callHandler.updateChannelCalls(this.owner.selectedTx.id, this.owner.selectedTx.type);
    }
  }
}
