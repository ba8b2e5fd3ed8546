/*
 * Contract for a set of sound parts, with reset, update, finish and a readiness check.
 */
package com.cyvotia.heli;

public interface Assembly {
	
	public int partCount();
	public String[] partNames();
	public SoundResource[] parts();
	public int[] partIndices();
	
	public void reset();
	
	public void update();
	public void finish();

	public boolean isReady();
	
}
