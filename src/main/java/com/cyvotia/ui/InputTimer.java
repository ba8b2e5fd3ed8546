/*
 * Tracks how long each of sixteen named control keys has been held, using the high-resolution
 * counter from sun.misc.Perf. Key events arrive through pressKeyCode and releaseKeyCode, which
 * match a key code against the keyCodes table and start or clear the timer of each matching slot.
 * poll refreshes heldTimes and chooses the key table in force from the flight model's
 * lastThrottle, while keyValue hands out elapsed seconds in increments. The per-slot arrays share
 * indices with keyNames, and a start time of zero marks a slot as not held.
 */
package com.cyvotia.ui;

import java.awt.event.KeyEvent;

import sun.misc.Perf;

import com.cyvotia.control.FlightModel;

public class InputTimer {
	private Perf perf = Perf.getPerf();
	/**
	 * Counter ticks per second; dividing a tick difference by this gives seconds.
	 */
	private long frequency = perf.highResFrequency();
	FlightModel context = null;

	public float keyElevator = 0.0f;
	public float keyAileron = 0.0f;
	public float keyThrottle = 0.0f;
	public float keyRudder = 0.0f;

	public float keyHoldUp = 0.0f;
	public float keyHoldDown = 0.0f;
	public float keyIdleUp = 0.0f;
	public float keyIdleDown = 0.0f;

	/**
	 * Key code used in the alternate tables for slots with no binding there; such a slot matches
	 * only a key event carrying this exact code.
	 */
	private int noKeyCode = 999999;
	public String[] keyNames = { "TD", "TM", "TU", "RL", "RM", "RR", "AL", "AM", "AR", "ED", "EM", "EU", "THU", "THD",
			"IUU", "IUD" };
	/**
	 * Active table, index-aligned with keyNames: slot i fires when an event's code equals
	 * keyCodes[i]. poll may replace this reference with one of the alternate tables.
	 */
	public int[] keyCodes = { KeyEvent.VK_Q, KeyEvent.VK_W, KeyEvent.VK_E, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_D,
			KeyEvent.VK_J, KeyEvent.VK_K, KeyEvent.VK_L, KeyEvent.VK_I, KeyEvent.VK_U, KeyEvent.VK_M, KeyEvent.VK_F1,
			KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4 };
	public int[] keyCodesAlt = { KeyEvent.VK_Q, noKeyCode, KeyEvent.VK_W, KeyEvent.VK_A, noKeyCode, KeyEvent.VK_S,
			KeyEvent.VK_LEFT, noKeyCode, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, noKeyCode, KeyEvent.VK_DOWN, KeyEvent.VK_F1,
			KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4 };
	public int[] keyCodesAlt2 = { KeyEvent.VK_Q, noKeyCode, KeyEvent.VK_W, KeyEvent.VK_A, noKeyCode, KeyEvent.VK_S,
			KeyEvent.VK_LEFT, noKeyCode, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, noKeyCode, KeyEvent.VK_DOWN, KeyEvent.VK_F1,
			KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4 };

	public boolean resetRequested = false;
	/**
	 * Per-slot state sized from keyNames so indices line up; a pressStartTimes entry of 0 means
	 * that key is not held.
	 */
	public int[] pressCounts = new int[keyNames.length];
	public float[] heldTimes = new float[keyNames.length];
	public long[] pressStartTimes = new long[keyNames.length];

	public InputTimer(FlightModel context) {
		this.context = context;
	}

	/**
	 * Maps an axis index to its key-driven value: 0 aileron, 1 elevator, 2 throttle, 3 rudder; any
	 * other index yields 0. The four fields are public and are not written anywhere in this class.
	 */
	public float axisValue(int i) {
		if (i == 0)
			return keyAileron;
		if (i == 1)
			return keyElevator;
		if (i == 2)
			return keyThrottle;
		if (i == 3)
			return keyRudder;
		return 0;
	}

	public void reset() {
		for (int i = 0; i < keyNames.length; i++) {
			pressCounts[i] = 0;
			pressStartTimes[i] = 0;
			heldTimes[i] = 0;
		}
		// Nothing in this class clears this flag; it is left for whoever reads resetRequested.
		resetRequested = true;
	}

	public void pressKeyCode(int keyCode) {
		for (int i = 0; i < keyNames.length; i++) {
			if (keyCodes[i] == keyCode) {
				// Only a key not already held starts timing, so repeated press events while it
				// stays down do not move the start time. The loop does not stop at the first
				// match, so every slot bound to the same code starts.
				if (pressStartTimes[i] == 0) {
					pressCounts[i] = 1;
					pressStartTimes[i] = perf.highResCounter();
					heldTimes[i] = 0;
				}
			}
		}
	}

	public void poll() {
		// Only lastThrottle values 0 and 1 switch tables; any other value keeps the current one.
		// releaseKeyCode matches against whichever table is in force at release time.
		if (context.lastThrottle == 0)
			keyCodes = keyCodesAlt;
		else if (context.lastThrottle == 1)
			keyCodes = keyCodesAlt2;
		// hold time is in seconds
		long statTime = perf.highResCounter();
		for (int i = 0; i < keyNames.length; i++) {
			if (pressStartTimes[i] != 0) {
				// Example: with frequency 1,000,000 ticks/s, a press at tick 2,000,000 and a poll
				// at tick 2,500,000 give heldTimes of 0.5 s.
				heldTimes[i] = (statTime - pressStartTimes[i]) / (float) frequency;
			}
		}

	}

	public void releaseKeyCode(int keyCode) {
		for (int i = 0; i < keyNames.length; i++) {
			if (keyCodes[i] == keyCode) {
				pressCounts[i] = 0;
				pressStartTimes[i] = 0;
				heldTimes[i] = 0;
			}
		}
	}

	public int indexOfKey(String keyName) {
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].equalsIgnoreCase(keyName))
				return i;
		}
		return -1;
	}

	public synchronized float keyValue(String keyName) {
		for (int i = 0; i < keyNames.length; i++) {
			float result = 0;
			if (keyNames[i].equalsIgnoreCase(keyName)) {
				// Returns seconds since the slot's last reference point and moves that point to
				// now, so successive calls yield increments that add up to the whole hold.
				// Example: frequency 1,000, press at tick 1,000, calls at ticks 1,500 and 2,000
				// return 0.5 then 0.5. Unknown or released keys return 0.
				if (pressStartTimes[i] != 0) {// We are changing the timing
												// refernece for this key
					long now = perf.highResCounter();
					result = (now - pressStartTimes[i]) / (float) frequency;
					heldTimes[i] = 0;
					pressStartTimes[i] = now;// We are
																// changing
																// the timing
																// refernece
																// for this key
				}
				return result;
			}
		}
		return 0;
	}

	/**
	 * Case-insensitive lookup; -1 separates an unknown name from a key with zero presses.
	 */
	public int keyCount(String keyName) {
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].equalsIgnoreCase(keyName)) {
				return pressCounts[i];
			}
		}
		return -1;
	}

	public String getKeyName(int keyItem) {
		if (keyItem < 0)
			return "";
		// The bound uses pressCounts.length, which equals keyNames.length; out-of-range indices
		// give an empty string.
		if (keyItem >= pressCounts.length)
			return "";
		return keyNames[keyItem];
	}

	public int getPressCountAt(int keyItem) {
		if (keyItem < 0)
			return -1;
		if (keyItem >= pressCounts.length)
			return -1;
		return pressCounts[keyItem];
	}

	public void setPressCountAt(int keyItem, int value) {
		if (keyItem < 0)
			return;
		if (keyItem >= pressCounts.length)
			return;
		pressCounts[keyItem] = value;
	}

	/**
	 * Sets every slot whose name matches, ignoring case; an unknown name changes nothing.
	 */
	public void setPressCountByKey(String keyName, int value) {
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].equalsIgnoreCase(keyName)) {
				pressCounts[i] = value;
			}
		}
	}

}
