package com.melretor.is;

import com.melretor.XMLNode;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The timers of an application (index 0 not used).
 */
public class TimerHandler implements Serializable
{
	public WebEntryPoint MainFrm;
	public ATimer[] Timers = new ATimer[1];

	public TimerHandler(WebEntryPoint w)
	{
		MainFrm = w;
	}

	/**
	 * Starts or stops the timers of the form FormIdx, or the application's timers when FormIdx is
	 * 0. Stopping with 0 stops every timer (end of session).
	 */
	public void ActivateTimers(int FormIdx, boolean flActive)
	{
		for (int i = 1; i < Timers.length; i++) {
			ATimer t = Timers[i];
			if (t == null) continue;
			// Stopping with 0 stops every timer, not only the application's. Starting with 0
			// touches only the application's timers.
			if (FormIdx == 0 && !flActive) t.Active = false;
			else if (t.IdxForm == FormIdx) t.Active = flActive;
		}
	}

	/**
	 * A component's timers are appended to the owner's; the component's BaseTimerIdx gives the
	 * shift of their indexes.
	 */
	public void AppendTo(TimerHandler Owner)
	{
		// b is the owner's last index. For example, an owner of length 4 and a component of length
		// 3 give 6 slots, and the component's timers land at 4 and 5.
		int b = Owner.Timers.length - 1;
		MainFrm.BaseTimerIdx = b;
		ATimer[] n = new ATimer[Owner.Timers.length + Timers.length - 1];
		System.arraycopy(Owner.Timers, 0, n, 0, Owner.Timers.length);
		for (int i = 1; i < Timers.length; i++) {
			// Moved timers get their new index and are marked RD3NewObj.
			if (Timers[i] != null) { Timers[i].Index = i + b; Timers[i].RD3NewObj = true; }
			n[i + b] = Timers[i];
		}
		Owner.Timers = n;
	}

	/**
	 * Copies the timers of the form (FormIdx & 0xFFFF) for its new instance FormIdx. The copies
	 * follow the last timer; returns the shift of their indexes.
	 */
	public int OpenMultipleForm(int FormIdx)
	{
		int base = Timers.length - 1;
		// The low 16 bits give the form the instance comes from. For example, 0x30005 copies the
		// timers of form 5.
		int org = FormIdx & 0xFFFF;
		ArrayList add = new ArrayList();
		for (int i = 1; i < Timers.length; i++)
			if (Timers[i] != null && Timers[i].IdxForm == org) add.add(Timers[i].CloneFor(Timers.length + add.size(), FormIdx));
		if (add.size() > 0) {
			ATimer[] n = new ATimer[Timers.length + add.size()];
			System.arraycopy(Timers, 0, n, 0, Timers.length);
			for (int i = 0; i < add.size(); i++) n[Timers.length + i] = (ATimer)add.get(i);
			Timers = n;
		}
		// The base is returned even when no timer was copied.
		return base;
	}

	/**
	 * Writes the timers of the form FormIdx (0: the application's ones).
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree, int FormIdx)
	{
		for (int i = 1; i < Timers.length; i++)
			if (Timers[i] != null && Timers[i].IdxForm == FormIdx) Timers[i].RD3RenderDifferences(pnode, fulltree);
	}
}
