/*
 * Wraps another Main.Observer and hands core callbacks on to it. Most calls are queued on the
 * Swing event dispatch thread with SwingUtilities.invokeLater, so the delegate's UI code runs
 * there and not on the caller's thread. Each forwarding method captures its arguments in a
 * Runnable and returns at once. The delegate therefore receives calls later, in the order they
 * were queued. userAuthenticationRequired and setThreadPriority forward nothing.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;

import javax.swing.SwingUtilities;

// This interface receives MM messages and passes them back to the application on
// the AWT thread.

public class MainObserver implements Main.Observer
{
	/**
	 * Delegate set once by the constructor; a null here fails only when a queued runnable runs on
	 * the event thread, not at the call site.
	 */
	private Main.Observer observer = null;
	
	public MainObserver(Main.Observer observer)
	{
		this.observer = observer;
	}

	/**
	 * Inner classes are non-static, so each runnable reads the enclosing observer field when it
	 * runs.
	 */
	class ServiceStateUpdateRunnable implements Runnable
	{
		public void run()
		{
			observer.serviceStateUpdate();
		}
	}
	
	public void serviceStateUpdate()
	{
		// Returns before the delegate has run, so callers must not expect UI state to be updated
		// when this returns.
		SwingUtilities.invokeLater(new ServiceStateUpdateRunnable());
	}
	
	class ErrorRunnable implements Runnable
	{
		int error;
		String extra;
		
		public ErrorRunnable(int error, String extra)
		{
			// Arguments are stored at construction, so the delegate gets the values passed at call
			// time, not later ones.
			this.error = error;
			this.extra = extra;
		}
		
		public void run()
		{
			observer.error(error, extra);
		}
	}
	
	public void error(int error, String extra)
	{
		SwingUtilities.invokeLater(new ErrorRunnable(error, extra));
	}
	
	/**
	 * We don't pass this one up to the UI thread; the password is returned
	 * directly on the calling thread.
	 */
	public String getPassword()
	{
	    return observer.getPassword();
	}
	
	class ListDataRunnable implements Runnable
	{
		/**
		 * Only the reference is stored; if the caller changes this List before the event thread
		 * runs, the delegate sees the changed contents.
		 */
		List list;
		
		public ListDataRunnable(List list)
		{
			this.list = list;
		}
		
		public void run()
		{
			// Reading list.type here means a null list throws on the event thread before the
			// delegate is called.
			Debug.debug0(2, "MainObserver listData " + list.type);
			observer.listData(list);
		}
	}
	
	public void listData(List list)
	{
        SwingUtilities.invokeLater(new ListDataRunnable(list));
	}
	
	class SessionStateChangeRunnable implements Runnable
	{
		int state;
		
		public SessionStateChangeRunnable(int state)
		{
			this.state = state;
		}
		
		public void run()
		{
			observer.sessionStateChange(state);
		}
	}
	
    public void sessionStateChange(int newState)
    {
        SwingUtilities.invokeLater(new SessionStateChangeRunnable(newState));
    }
	
	class StoreConfigurationRunnable implements Runnable
	{
		Configuration configuration;
		
		public StoreConfigurationRunnable(Configuration configuration)
		{
			this.configuration = configuration;
		}
		
		public void run()
		{
			observer.storeUserConfiguration(configuration);
		}
	}
	
	public void storeUserConfiguration(Configuration configuration)
	{
		SwingUtilities.invokeLater(new StoreConfigurationRunnable(configuration));
	}
	
	class LowerLayerUpRunnable implements Runnable
	{
		public void run()
		{
			observer.lowerLayerUp();
		}
	}
	
	public void lowerLayerUp()
	{
		SwingUtilities.invokeLater(new LowerLayerUpRunnable());
	}

	/**
	 * Not forwarded: the delegate never learns of this callback.
	 */
	public void userAuthenticationRequired(String realm, String scheme)
	{
	}

    public void setThreadPriority()
    {
    	// Nothing to do for this platform.
    }
    
	public void readyStateChange(final boolean ready)
	{
		// Anonymous runnables capture the final parameters, giving the same deferred delivery as
		// the named inner classes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.readyStateChange(ready);
			}
		});
	}

	public void groupMemberPresenceFailure(final int gid)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.groupMemberPresenceFailure(gid);
			}
		});
	}

	public void listFetchLoopFailure(final int listType, final int reason)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.listFetchLoopFailure(listType, reason);
			}
		});
	}

	public void storeProvisionConfiguration(final Configuration.ProvisionInfo provisionConfig)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.storeProvisionConfiguration(provisionConfig);
			}
		});
	}
	
	public void listManagerAvailable()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.listManagerAvailable();
			}	
		});
	}
	
	public void locationManagerAvailable()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.locationManagerAvailable();
			}	
		});
	}
	
	public void messageManagerAvailable()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.messageManagerAvailable();
			}	
		});
	}
	
	public void transactionProcessorStateChange(final int state)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.transactionProcessorStateChange(state);
			}	
		});
	}
	
	public void tcpSocketRtt(final long value)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.tcpSocketRtt(value);
			}	
		});
	}

	/**
	 * Round-trip value is captured as a final long and delivered unchanged on the event thread.
	 */
	public void pingAck(final long rtt)
    {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.pingAck(rtt);
			}	
		});
    }
}
