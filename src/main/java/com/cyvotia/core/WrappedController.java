/*
 * Wraps a JInput Controller under a new name and appends four extra ButtonComponents, built from a
 * ChannelTable, after the wrapped controller's own components. Polling, type, port, rumblers and
 * lookup by identifier are passed to the wrapped controller, while the event queue and
 * sub-controllers are returned as null.
 */
package com.cyvotia.core;

import com.cyvotia.ui.ChannelTable;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;
import net.java.games.input.Rumbler;

public class WrappedController implements net.java.games.input.Controller
{
    Controller wrapped = null;
    Component[] buttons = null;
    Component[] rawComponents = null;
    Component[] combined = null;
    String name = "";

    ChannelTable ui = null;
	
    protected boolean filterEvent(Event event)
    {
	// Accepts every event.
	return true;
    }

    public void setEventQueueSize(int x)
    {
    }
    
    public EventQueue getEventQueue()
    {
	return null;
    }

    public WrappedController(String name, Controller controller, ChannelTable ui)
    {
	this.name = name;
	wrapped = controller;
	this.ui = ui;
	// The four buttons are created once here with indexes 0 to 3 and reused by every getComponents
	// call.
	buttons = new Component[4];
	buttons[0] = new ButtonComponent(0, ui);
	buttons[1] = new ButtonComponent(1, ui);
	buttons[2] = new ButtonComponent(2, ui);
	buttons[3] = new ButtonComponent(3, ui);
    }

    public Component[] getComponents()
    {
	// Rebuilds the combined array on each call from the wrapped controller's current components;
	// with 6 raw components the result has 10, with the buttons at indexes 6 to 9.
	rawComponents = wrapped.getComponents();

	int componentCount = 0;
	// A null raw array counts as empty, leaving only the four buttons.
	if(rawComponents != null)
	    {
		componentCount = rawComponents.length;
	    }
		
	combined = new Component[componentCount +
				 buttons.length];
	
	if(rawComponents != null)
	    {
		for(int j = 0; j < rawComponents.length; j++)
		    {
			combined[j] = rawComponents[j];
		    }
	    }
	int offset = 0;
	for(int k = componentCount;
	    k < (componentCount + buttons.length); k++)
	    {	
		combined[k] = buttons[offset];
		offset++;
	    }
	return combined;
    }

    public boolean poll()
    {
	return wrapped.poll();
    }
    
    public Controller[] getControllers()
    {
	return null;
    }

    public Controller.Type getType()
    {
	return wrapped.getType();
    }

    public Component getComponent(Component.Identifier id)
    {
	// Searches only the wrapped controller, so the added buttons are never returned by identifier.
	return wrapped.getComponent(id);
    }

    public Rumbler[] getRumblers()
    {
	return wrapped.getRumblers();
    }

    public Controller.PortType getPortType()
    {
	return wrapped.getPortType();
    }

    public int getPortNumber()
    {
	return wrapped.getPortNumber();
    }

    public String getName() { return this.name; }
}
