/*
 * Keeps parallel int, float and long arrays with one slot per entry of names, read and written by
 * position or by case-insensitive name. Any change to names needs resetArrays afterwards so that
 * the arrays match its length.
 */
package com.cyvotia.ui;

/**
 *	ChannelTable - table of channel names and values.
 */

public class ChannelTable {
	
	// Class variables
    public String[] names = {"F1","F2","F3","F4"};
    public int[] intValues = new int[names.length];
    public float[] floatValues = new float[names.length];
    public long[] longValues = new long[names.length];

     /**
     * ChannelTable Constructor
     */
	public ChannelTable(String[] newNames) {
		names = newNames;
		// Needed because the field initializers sized the arrays for the four default names. Every
		// value starts at zero.
		resetArrays();
	}
	
	public ChannelTable() {
		resetArrays();
	}
	
	public void resetArrays() {
		intValues = new int[names.length];
	    floatValues = new float[names.length];
	    longValues = new long[names.length];
	}

	
	public int indexOfName(String name) {
		
		// A null name never matches, since equalsIgnoreCase(null) is false, so the result is -1.
		for (int i=0; i<names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
		
	/**
	 * Returns -1 both when no name matches and when the first match holds -1.
	 */
	public int getIntByName(String name) {
		for (int i=0; i<names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) return intValues[i];
		}
		return -1;
	}
	
	public String getNameAt(int index) {
		if (index <0) return "";
		if (index >= intValues.length) return "";
		return names[index];
	}
	
	public int getIntAt(int index) {
		if (index <0) return -1;
		if (index >= intValues.length) return -1;
		return intValues[index];
	}
	
	public void setIntAt(int index, int value) {
		if (index <0) return;
		if (index >= intValues.length) return;
		intValues[index] = value;
	}
	
	public void setIntByName(String name, int value) {
		// Every matching entry is updated, while the getters stop at the first match.
		for (int i=0; i<names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) intValues[i] = value;
		}
	}

	
}
