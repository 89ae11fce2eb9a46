/*
 * Wraps another Call.Observer and forwards per-call events to it on the Swing event dispatch
 * thread using SwingUtilities.invokeLater. The forwarded events are state changes, updates, call
 * end, location, floor deny, grant, idle, revoke and taken, emergency start, cancel and error, and
 * drops. Each method returns at once with its arguments captured as finals. Because invokeLater
 * runs Runnables in the order they are posted, events posted from one thread reach the wrapped
 * observer in that same order. Voice quality reports and tone requests are consumed here and never
 * forwarded.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;

import javax.swing.SwingUtilities;

public class CallObserver
	implements com.milalia.eptt.core.api.Call.Observer
{
	private Call.Observer observer = null;

	/**
	 * Constructor.
	 * @param observer  The observer to forward events to.
	 */
	public CallObserver(Call.Observer observer)
	{
		super();
		// Stored without a null check; a null value would fail only inside a queued Runnable on
		// the event dispatch thread.
		this.observer = observer;
	}

	@Override
	public void stateChange(final int state)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.stateChange(state);
			}
		});
	}

	@Override
	public void update()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.update();
			}
		});
	}

	@Override
	public void ended(final boolean byMe, final int reason)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.ended(byMe, reason);
			}
		});
	}

	@Override
	public void location(final int index, final LocationInfo loc)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// The LocationInfo object is handed over by reference, so the wrapped observer
				// sees its contents as they are when the Runnable runs.
				observer.location(index, loc);
			}
		});
	}

	@Override
	public void floorDeny()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.floorDeny();
			}
		});
	}

	@Override
	public void floorGrant(final int index)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.floorGrant(index);
			}
		});
	}

	@Override
	public void floorIdle()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.floorIdle();
			}
		});
	}

	@Override
	public void floorRevoke()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.floorRevoke();
			}
		});
	}

	@Override
	public void floorTaken(final Participant who, final boolean canOverride, final String talkerName, final String radioId)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// All four floor-taken details are captured together, so the wrapped observer
				// receives them as one consistent event.
				observer.floorTaken(who, canOverride, talkerName, radioId);
			}
		});
	}

	@Override
	public void emergencyCall(final boolean active)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.emergencyCall(active);
			}
		});
	}

	@Override
	public void dropped(final int reason)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.dropped(reason);
			}
		});
	}

	@Override
	public void emergencyCancel()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.emergencyCancel();
			}
		});
	}

	@Override
	public void emergencyError()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				observer.emergencyError();
			}
		});
	}

	/**
	 * Both voice quality report overloads drop their report without queuing anything.
	 */
	@Override
	public void voiceQualityReport(VoiceQualityTxReport report) {
	}

	@Override
	public void voiceQualityReport(VoiceQualityRxReport report) {
	}

	@Override
	public void playTones(int[] tones) {
		// no op
	}
}
