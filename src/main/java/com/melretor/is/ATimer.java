package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A timer of the application or of a form (IdxForm). The client counts the interval and sends a
 * "timer" message for each tick, handled by RD3Tick.
 */
public class ATimer implements Serializable, Cloneable
{
	public int Index = 0;
	public int IdxForm = 0;
	public String iGuid = "";
	public String Code = "";
	/**
	 * Interval in seconds; MilliSec, when not 0, gives it in milliseconds instead.
	 */
	public int Interval = 0;
	public int MilliSec = 0;
	/**
	 * Number of ticks before the timer stops by itself (0: no limit).
	 */
	public int NumTicks = 0;
	public int TicksDone = 0;
	public boolean Enabled = true;
	/**
	 * Read from the run-time configuration (RTC_Permanent) and used by nothing: the timers of a
	 * form run from its opening to its closing, whether it is active or not.
	 */
	public boolean Permanent = false;
	/**
	 * Set by TimerHandler.ActivateTimers.
	 */
	public boolean Active = false;
	public boolean RD3NewObj = true;
	private LinkedHashMap RD3Sent = new LinkedHashMap();

	public void set_bEnabled(boolean v)
	{
		// Enabling again restarts the count, so a timer that stopped after NumTicks runs for
		// NumTicks more ticks.
		if (v && !Enabled) TicksDone = 0;
		Enabled = v;
	}

	public void set_bPermanent(boolean v) { Permanent = v; }

	public String GetRD3Ident() { return "tim:" + Index; }

	/**
	 * A tick sent by the client: counts it and fires MainFrm.TimerTickCB when the timer is
	 * running. After NumTicks ticks the timer disables itself.
	 */
	public void RD3Tick(WebEntryPoint MainFrm)
	{
		// Ticks that arrive while the timer is disabled or inactive are dropped and not counted.
		if (!Enabled || !Active) return;
		if (NumTicks > 0) {
			TicksDone++;
			// With NumTicks 3, the third tick disables the timer but still fires the callback
			// below.
			if (TicksDone >= NumTicks) Enabled = false;
		}
		MainFrm.DTTObj.AddMsg(3, iGuid, 8, "ATimer.RD3Tick", "Timer " + Code + " tick");
		MainFrm.TimerTickCB(Index);
	}

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap p = new LinkedHashMap();
		// The client always gets milliseconds: Interval 5 gives 5000, and MilliSec 250 gives 250.
		p.put("int", Integer.toString(MilliSec != 0 ? MilliSec : Interval * 1000));
		// The client runs the timer only when it is both enabled and activated.
		p.put("ena", Enabled && Active ? "1" : "0");
		p.put("frm", IdxForm != 0 ? "frm:" + IdxForm : "");
		Glb.RD3Diff(pnode, "tim", GetRD3Ident(), p, RD3Sent, fulltree || RD3NewObj);
		RD3NewObj = false;
	}

	ATimer CloneFor(int NewIndex, int NewFormIdx)
	{
		try {
			ATimer t = (ATimer)super.clone();
			t.Index = NewIndex;
			t.IdxForm = NewFormIdx;
			// The copy counts its ticks from zero, whatever the original has done.
			t.TicksDone = 0;
			t.RD3NewObj = true;
			t.RD3Sent = new LinkedHashMap();
			return t;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
