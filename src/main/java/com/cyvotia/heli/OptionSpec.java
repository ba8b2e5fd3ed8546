/*
 * Holds an array of option values and an active flag that starts false and turns true only through
 * activate().
 */
package com.cyvotia.heli;

public class OptionSpec
{
	String[] values = null;
	String[] labels = null;
	int selectedIndex = -1;
	String[] defaultValues = {"param1", "description1"};
	boolean active = false;

	public OptionSpec(String[] values) {
		this.values = values;
		active = false;
	}


	public void activate()
	{
		active = true;
	}

	public boolean isActive()
	{
		return active;
	}

	public String[] getValues()
	{
		return values;
	}

}
