/*
 * Presents four keyboard-driven axes as a JInput gamepad Controller tied to the flight settings
 * passed in. getComponents builds one KeyboardKeyComponent per index and keeps the array, and poll
 * then asks each stored component to refresh. Until getComponents has run, poll does nothing and
 * still returns true; the other Controller methods return null, zero or fixed values.
 */
package com.cyvotia.core;

import com.cyvotia.control.FlightModel;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;
import net.java.games.input.Rumbler;

public class KeyboardReader implements Controller {

      	/**
      	 * Sizes both the values array and the component array, matching the four entries of
      	 * labels.
      	 */
      	int componentCount = 4;
            
     	float[] values = new float[componentCount];

     	public String deviceName = "";
     	public String[] labels = {"L/R Arrows","Up/Dn Arrows","Keys Q/W", "Keys A/S"};
       
	Component[] components = null;
     	Type type = Type.GAMEPAD;
     	FlightModel settings = null;


     	public KeyboardReader(String deviceName, FlightModel settings) {
          	this.settings  = settings;
          	this.deviceName = deviceName;
     	}


     	public void setEventQueueSize(int frames) {/*do not use */};	

	protected boolean filterEvent(Event e) { return true; }  

     	public EventQueue getEventQueue() { return null; };

	public Type getType() {
          	System.out.println("KbdTxReader: getType" +type);
          	return type;
     	}
		
     	public String getName() {
       		return deviceName;
     	}
  
     	public Rumbler[] getRumblers() { return null; };
  
     	public PortType getPortType() { return null; };

     	public int getPortNumber() {return 0;};
       
     	public boolean poll() {
        		if (components == null)
	        		return true;
        		for (int i=0; i<components.length; i++) {
	      			// getPollData retrieves the value for a controller component
        		 	components[i].getPollData();
    			}
        		return true;
    		}

    	public Component getComponent(Component.Identifier identifier) {
        		return null;
     	}


     	/**
     	 * Each call replaces the stored array with fresh components, so poll refreshes only the
     	 * set returned most recently.
     	 */
     	public Component[] getComponents() {
        		components = new Component[componentCount];
        		for (int i=0; i<componentCount; i++) 
            			components[i] = new KeyboardKeyComponent(i, this);	
        		return components;
     	}


    	public Controller[] getControllers() { return null; }
	 
}
