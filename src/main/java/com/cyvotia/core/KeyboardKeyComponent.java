/*
 * Exposes one keyboard key of a KeyboardReader as a JInput Component, reporting the key's current
 * value from the reader's keyboard input as analog poll data.
 */
package com.cyvotia.core;

import net.java.games.input.Component;

public class KeyboardKeyComponent
    implements Component
{

    // characteristics
    KeyboardReader device = null;
    String name = "";
    int index = 0;

    static final String KEY_PREFIX = "Kbd Key ";

    public KeyboardKeyComponent(int i, KeyboardReader d)
    {
	// Takes the label at the same index as its name, so i must be a valid index into the reader's
	// labels.
	this.name = d.labels[i];
	this.index = i;
	device = d;
    }

    public Component.Identifier getIdentifier(){ return null; }
    public float getDeadZone(){ return 0.0f; }

    public float getPollData() 
    {
	try
	    {
		return device.settings.keyboardInput.axisValue(index);
	    }
	catch(Exception e)
	    {
		// Any failure while reading, such as a null link in the settings chain, is printed and the
		// key reads as 0.
		e.printStackTrace();
		return 0.0f;
	    }
    }

    public boolean isRelative() { return false; }
    public boolean isAnalog(){ return true; }
    public boolean isDigital() { return true; }
    public String getName() { return name; }

}
