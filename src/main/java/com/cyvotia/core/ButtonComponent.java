package com.cyvotia.core;

import com.cyvotia.ui.ChannelTable;

import net.java.games.input.Component;

/**
 * A button channel of a WrappedController: its name and value are the entry of the ChannelTable
 * at its index.
 */
public class ButtonComponent
    implements Component
{

    ChannelTable table = null;
    int index = 0;

    public ButtonComponent(int i, ChannelTable t)
    {
	this.index = i;
	table = t;
    }

    public Component.Identifier getIdentifier(){ return null; }
    public float getDeadZone(){ return 0.0f; }

    public float getPollData()
    {
	return (float)table.getIntAt(index);
    }

    public boolean isRelative() { return false; }
    public boolean isAnalog(){ return false; }
    public String getName() { return table.getNameAt(index); }

}
