package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts ticks at one per 100 ms on a Timer thread that is never cancelled, so each instance keeps
 * that thread running.
 */
class MTimer {
	private tick m_task = null;

	public MTimer()
	{
		Timer tm = new Timer();
		m_task = new tick();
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
		public tick()
		{
			m_tick = 0;
		}

		public int getTicks()
		{
			return m_tick;
		}

		public void run() {
			m_tick++;
		}
	}
}
