package com.melretor.svc;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timers of a service entry point. Interval[i] is the period in milliseconds of timer i (0 = not
 * used); while the timers are active each one calls MainFrm.TimerTickCB(i) on its period.
 */
public class TimerHandler
{
	WebEntryPoint MainFrm;
	/**
	 * Empty by default, so ActivateTimers then starts no thread at all.
	 */
	public int[] Interval = new int[0];
	Timer Clock = null;

	public TimerHandler(WebEntryPoint MainFrm)
	{
		this.MainFrm = MainFrm;
	}

	/**
	 * Starts (Activate true) or stops the timers. A service has no forms, so only the application
	 * timers (FormIdx 0) exist; other indexes do nothing.
	 */
	public synchronized void ActivateTimers(int FormIdx, boolean Activate)
	{
		if (FormIdx != 0) return;
		// Activating again restarts the timers from now.
		if (Clock != null) { Clock.cancel(); Clock = null; }
		if (!Activate) return;
		for (int i = 0; i < Interval.length; i++)
		{
			if (Interval[i] <= 0) continue;
			// One daemon thread serves every timer, so it never keeps the JVM alive. It is created
			// only when some interval is positive.
			if (Clock == null) Clock = new Timer("TimerHandler", true);
			final int idx = i;
			// At a fixed rate the first tick comes one period after activation, and late ticks run
			// back to back to catch up.
			Clock.scheduleAtFixedRate(new TimerTask() {
				public void run()
				{
					// Ticks are run one at a time on the entry point, and not once it is unloading.
					synchronized (MainFrm)
					{
						if (MainFrm.Unloading) return;
						// A failing tick is only logged. An uncaught exception would end the Timer
						// thread and, with it, every timer on it.
						try { MainFrm.TimerTickCB(idx); }
						catch (Exception e) { MainFrm.DTTObj.AddMsg(1, "", 200, "TimerHandler.ActivateTimers", "Timer " + idx + ": " + e.getMessage()); }
					}
				}
			}, Interval[i], Interval[i]);
		}
	}
}
