/*
 * Turns a serial stream of channel bytes into a JInput Controller and calibrates each channel's
 * range. The port's event thread runs serialEvent, which splits bytes into frames at a sync byte,
 * stores samples in rawValues and widens minValues and maxValues. The polling thread calls
 * getComponents, which sizes its JoystickChannel array from channelCount. It also calls poll,
 * which refreshes those channels and then resets or calibrates bounds as requested through
 * settings.rudInput. The volatile fields are the state the two threads share.
 */
package com.cyvotia.core;

import java.io.IOException;
import java.io.InputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import com.cyvotia.control.FlightModel;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;
import net.java.games.input.Rumbler;

public class SerialReader implements Controller, SerialPortEventListener  { 

     	public static final int CHANNEL_COUNT = 20;	//channels 1 ... 20;

     	public String portName = "";

      	volatile public int channelCount = 0;	//  number of channels in the last complete frame
      	volatile public int rawValues[] = new int[CHANNEL_COUNT];		
      	volatile public int maxValues[] = new int[CHANNEL_COUNT];
      	volatile public int minValues[] = new int[CHANNEL_COUNT];
      	volatile public int levels[] = new int[CHANNEL_COUNT];
        
     	Component[] components = null;
     	Type type = Type.GAMEPAD;
     	InputStream inputStream = null;
     	SerialPort port = null;

     	/**
     	 * Position of the next sample in the frame being received; it becomes channelCount and
     	 * returns to 0 on each sync byte.
     	 */
     	volatile int sampleIndex = 0;
     	volatile int frameCount = 0;
     	byte[] readBuffer = new byte[CHANNEL_COUNT];
     	FlightModel settings = null;
     	volatile float[] scaled = new float[CHANNEL_COUNT];
     	volatile float[] lowerBounds = new float[CHANNEL_COUNT];
     	volatile float[] upperBounds = new float[CHANNEL_COUNT];
     	volatile float[] midpoints = new float[CHANNEL_COUNT];

     	/**
     	 * Default calibration range per baud rate; the constructor's midpoints come to 110 at 9600
     	 * and 120 at 19200.
     	 */
     	public static int UPPER_9600 = 140;		/*  Upper bound at 9600 baud */
     	public static int LOWER_9600 = 80;		/*  Lower bound at 9600 baud */       
     	public static int UPPER_19200 = 160;		/*  Upper bound at 19200 baud */
         public static int LOWER_19200 = 80;		/*  Lower bound at 19200 baud */       
     	int mask = 0xFF;    
     	int currentByte = 0;	/*  We need this to be zero at first  */
     	int reserved = 0;       
     	public int state = 0;
    	public static int IDLE_STATE = 0;
     	public static int ACTIVE_STATE = 1;
     	int syncByte = 0;	/*  Synchronization Byte  */   


    	public void setEventQueueSize(int frames) {/*do not use */};

     	protected boolean filterEvent(Event e) { return true; }
	
     	public EventQueue getEventQueue() { return null; };


     	public SerialReader(String portName, CommPortIdentifier portId, FlightModel settings) {
          	this.settings  = settings;
          	for (int i=0; i<CHANNEL_COUNT; i++) {      		
	         	if(this.settings.baudRate == 9600) {
	              		upperBounds[i] = UPPER_9600;
	              		lowerBounds[i] = LOWER_9600;
		      	} else {
	              		upperBounds[i] = UPPER_19200;	
	              		lowerBounds[i] = LOWER_19200;	      
		      	}

	         	//  INITIALIZE/RESET
	         	maxValues[i] = 0;
	         	// Starting min at 254 and max at 0 means the first received sample replaces both.
	         	minValues[i] = 254;
	         	midpoints[i] = lowerBounds[i] + (upperBounds[i] -lowerBounds[i])/2;
          	}
             
    		System.out.println("ComTxReader: Constructor called");   
          	this.portName  = portName;
     		try {
          	  	// Opens the port with a 2000 ms timeout and registers for data-available events.
          	  	// Any failure is only printed, so the reader can exist without an open port.
          	  	port = ((SerialPort) portId.open(this.portName, 2000));
     			inputStream = port.getInputStream();
     	        	port.addEventListener(this);
	     		port.notifyOnDataAvailable(true);
          		// At 19200 baud RTS is raised and DTR lowered both before and after the port
          		// parameters are set.
          		if ( this.settings.baudRate == 19200.0f ) {
        		    	port.setRTS(true);
       				port.setDTR(false);
      	    		}     
      		    	port.setSerialPortParams( (int)this.settings.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
     		 	if ( this.settings.baudRate == 19200.0f ) {
        		    	port.setRTS(true);
       				port.setDTR(false);
      	    		}       	    		
     		} 
  	     	catch (Exception e) {
		 		System.out.println("Exception when init port "+portName+" Exception=" +e);
	     	}				
         }

	public void closePort() {
 		try { if (inputStream != null) { inputStream.close(); }} catch (Exception E) {} ;
 		try { if (port != null) { port.close(); }} catch (Exception E) {} ;
     	} 
   
   	public Type getType() {
          	System.out.println("ComTxReader: getType" +type);
          	return type;
     	}
		
     	public String getName() {
          	return portName;
     	}

     	public Rumbler[] getRumblers() { return null; };
  
     	public PortType getPortType() { return null; };
       
     	public int getPortNumber() {return 0;};

     	public boolean poll() {	
          	if (components == null)  return true;
        		for (int j=0; j<components.length; j++) {
	        	 	float value = 0;	
	               		components[j].getPollData();
	      	}
	      	// settings.rudInput drives calibration: 1 = reset, 2 = idle, 3 = calibrate
	      	if(settings.rudInput == 1.0f){
	            	// A value of 1 resets once and becomes 2 in the same call, so idle also runs
	            	// then; 3 calibrates once and drops to 0, and 0 leaves the bounds alone.
	            	resetSamples();
	            	settings.rudInput = 2.0f;
	      	}
	      	if(settings.rudInput == 2.0f){
	            	idle();
           	} 
	      	if(settings.rudInput == 3.0f){
	            	calibrate();
				settings.rudInput = 0.0f;		//	Calibrate then turn calibration mode OFF
		} 
	      	return true;
     	}


     	/*  === === === === === === === === === === UTILITIES === === === === === === === === === === */
     	private void resetSamples() {				//  RE-INITIALIZE / RESET -- all settings
	       	for (int i=0; i<CHANNEL_COUNT; i++) {
	       		maxValues[i] = 0;
	       		minValues[i] = 254;	       
	       		// The current reading becomes the midpoint, so wherever the channel rests at reset
	       		// time is taken as its center.
	       		midpoints[i] = rawValues[i];
	       	}
     	}

     	private void idle(){							//  PASSIVE / DO NOTHING -- just means don't change anything
     	}
			 
	private void calibrate() {
	 		//  widen a channel that barely moved around its midpoint
			for (int i=0; i<CHANNEL_COUNT; i++) {	
			   	// Near 110 (within 15) a still channel gets midpoint ± 30, e.g. 112 gives 82..142.
			   	// Otherwise its range is opened toward 80 or 130 and recentred: midpoint 130 with
			   	// min 128 and max 132 gets min 80 and midpoint 80 + 52 / 2 = 106.
			   	if(absDiff(minValues[i],midpoints[i]) < 5 &&				   
		      	  	absDiff(maxValues[i],midpoints[i]) < 5) {
					if( absDiff(midpoints[i],110) < 15 ) {					 
				   		maxValues[i] = (int)midpoints[i] +30;
				   		if(maxValues[i] > 254) {
					   		maxValues[i] = 254; 			//  ceiling / top limit 
					}
					   	minValues[i] = (int)midpoints[i] -30;
					   	if(maxValues[i] < 0) {
					   		maxValues[i] = 0; 	//  floor / bottom limit 
					}					
				} else {
	 		     	if(midpoints[i] >= 120) {
	 		     		minValues[i] = 80;} 
	 		     	if(midpoints[i] <= 100) {
	 		     		maxValues[i] = 130; }
		      		midpoints[i]=minValues[i]+(maxValues[i]-minValues[i])/2;
	 			} 
			   	} else if (absDiff(minValues[i],midpoints[i]) < 5 &&				   
			      		absDiff(maxValues[i],midpoints[i]) > 20){
		         	// When only the max end moved more than 20 away, the midpoint is recentred
		         	// with integer division, e.g. min 108 and max 150 around 110 give 129.
		         	midpoints[i]=minValues[i]+(maxValues[i]-minValues[i])/2;
	 			}  else if (absDiff(maxValues[i],midpoints[i]) < 5 &&				   
		        		absDiff(minValues[i],midpoints[i]) > 20) {
		         	midpoints[i]=minValues[i]+(maxValues[i]-minValues[i])/2;
			 	}
		      	// Whichever branch ran, the bounds are copied from the recorded extremes.
		      	upperBounds[i] = maxValues[i];
		      	lowerBounds[i] = minValues[i];
            }
     	}
  
    	float absDiff(float x, float y) {
       		return Math.abs(x - y) ;
     	}


     	public Component getComponent(Component.Identifier identifier) {
        		return null;
     	}

    	public Controller[] getControllers() { return null; }

	//  === === === === === === === === === === LOAD COMPONENTS === === === === === === === === === === 

     	public Component[] getComponents() {
        		// channelCount comes from the last completed frame, so null is returned until one
        		// has arrived. Reading it once keeps the array size fixed even if the event thread
        		// updates it meanwhile.
        		int count = channelCount;
        		if (count==0) return null;
	        	components = new Component[count];
			for (int i=0; i<count; i++)
	                		components[i] = new JoystickChannel(i, this);	
	                		
        		return components;
     	}


   	public void serialEvent(SerialPortEvent event) {
		switch(event.getEventType()) {
          		case SerialPortEvent.DATA_AVAILABLE:              
          			try {
          				boolean hasMore = true;
          				while(hasMore) {
      	          			// Keeps reading until available() reports nothing left, at most 20
      	          			// bytes per read.
      	          			if(inputStream.available() > 0){
      	         				int bytesRead = inputStream.read(readBuffer);
	
	              				if (bytesRead > 0) {
					   			for (int i=0; i<bytesRead; i++) {
							    		currentByte = readBuffer[i];
							    		// Masking gives the unsigned value 0..255 of the signed
							    		// byte.
							    		currentByte = (currentByte &=mask);
							    		syncByte = 0; 
							    		
    								syncByte = 0;
							    		// The sync byte is 255 at 19200 baud and 0 at 9600 or any
							    		// other rate; state follows the same choice.
							    		if(settings.baudRate == 9600) {
				                        		syncByte = 0;
					                    		state = IDLE_STATE;
				                  		}
							    		if(settings.baudRate == 19200) {
					                        syncByte = 255;
					                        state = ACTIVE_STATE;
					            		}			                	        
		                	    	    	if(currentByte == syncByte) {
			                        		// A sync ends the frame: at 19200 the bytes 255, 100,
			                        		// 120, 255 set channelCount to 2.
			                        		channelCount = sampleIndex;
        	        		               	sampleIndex = 0;
	        			        	} else if(sampleIndex < CHANNEL_COUNT) {
					                   	// Samples are kept only while fewer than 20 are in the
					                   	// frame; later bytes are dropped until the next sync.
					                   	rawValues[sampleIndex] = currentByte;
					                	//  record the high and low reading for calibration
				                    		if (maxValues[sampleIndex] < currentByte) 
                                            	maxValues[sampleIndex] = currentByte;
				                    		if (minValues[sampleIndex] > currentByte) 
		                                     	minValues[sampleIndex] = currentByte;
			                        	sampleIndex++;
					                }
					        	}
	                			} 
	            		} else hasMore = false;	            		
       	        	}
	       } catch (IOException e) { System.out.println("inputStream.read exception="+e); }
	       break;
		default: 
		}
	} 	

}
