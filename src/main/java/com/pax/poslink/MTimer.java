package com.pax.poslink;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts ticks at one per 100 ms on one daemon Timer thread that all instances share; an
 * instance's task cancels itself once the instance is gone.
 */
class MTimer {
	private static final Timer tm = new Timer(true);
	private tick m_task = null;

	public MTimer()
	{
		m_task = new tick(this);
		int period = 100;
		tm.schedule(m_task, 0, period);
	}

	public int getTick()
	{
		return m_task.getTicks();
	}

	public void setTick(int tick)
	{
		// Writes the counter with no synchronization while the timer thread is incrementing it.
		m_task.m_tick = tick;
	}

	static class tick extends TimerTask {
		private int m_tick = 0;
		private final WeakReference<MTimer> owner;
		public tick(MTimer owner)
		{
			m_tick = 0;
			this.owner = new WeakReference<MTimer>(owner);
		}

		public int getTicks()
		{
			return m_tick;
		}

		public void run() {
			if (owner.get() == null) cancel();
			m_tick++;
		}
	}
}
