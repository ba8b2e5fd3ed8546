/*
 * Holds one input controller's axis assignments, per-axis reversal values and hold and idle
 * settings, and moves them between instances and a text file of key value lines. saveToFile and
 * loadFromFile both resolve the given name as a system class-loader resource and use that
 * resource's file path, so the file must already be findable on the classpath. copyFrom copies
 * every field except axisCount, while copyAxisSettings leaves the controller identity alone.
 */
package com.cyvotia.ui;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.StringTokenizer;

import com.cyvotia.core.SceneUtil;

/**
 *	ControllerConfig - storage for user input configuration settings.
 *	
 */

public class ControllerConfig {
	
	// Class variables
	public int controllerIndex;
	public String controllerName;
	public int throttleAxis;
	public int throttleAxisReversed;
	public int rudderAxis;
	public int rudderAxisReversed;
	public int aileronAxis;
	public int aileronAxisReversed;
	public int elevatorAxis;
	public int elevatorAxisReversed;
	public int holdOn;
	public int holdOff;
	public int idleOn;
	public int idleOff;
	public int axisCount;

	
	 /**
     * ControllerConfig Constructor
     */
	public ControllerConfig() {
		// -1 and "Undefined" mark a config with no controller chosen. Every other field starts at
		// 0, which hasAnyValue treats as unset.
		controllerIndex = -1;
		controllerName = "Undefined";
		throttleAxis = 0;
		throttleAxisReversed = 0;
		rudderAxis = 0;
		rudderAxisReversed = 0;
		aileronAxis = 0;
		aileronAxisReversed = 0;
		elevatorAxis = 0;
		elevatorAxisReversed = 0;
		holdOn = 0;
		holdOff = 0;
		idleOn = 0;
		idleOff = 0;
		axisCount = 0;
	}

	
	/**
	 *	Copies properties from another ControllerConfig
	 */
	public void copyFrom(ControllerConfig other) {
		// axisCount is not copied, so it keeps this instance's value.
		controllerIndex = other.controllerIndex;
		controllerName = other.controllerName;
		throttleAxis = other.throttleAxis;
		throttleAxisReversed = other.throttleAxisReversed;
		rudderAxis = other.rudderAxis;
		rudderAxisReversed = other.rudderAxisReversed;
		aileronAxis = other.aileronAxis;
		aileronAxisReversed = other.aileronAxisReversed;
		elevatorAxis = other.elevatorAxis;
		elevatorAxisReversed = other.elevatorAxisReversed;
		holdOn = other.holdOn;
		holdOff = other.holdOff;
		idleOn = other.idleOn;
		idleOff = other.idleOff;
	}
	
	
	/**
	 *	Reports true if any axis or button setting is set.
	 */
	boolean hasAnyValue() {
		// controllerIndex, controllerName and axisCount are not checked, so a config with only a
		// controller chosen reports false.
		boolean bReturn = false;
		if (throttleAxis != 0) bReturn = true;
		if (rudderAxis != 0) bReturn = true;
		if (aileronAxis != 0) bReturn = true;
		if (elevatorAxis != 0) bReturn = true;
		if (throttleAxisReversed != 0) bReturn = true;
		if (rudderAxisReversed != 0) bReturn = true;
		if (aileronAxisReversed != 0) bReturn = true;
		if (elevatorAxisReversed != 0) bReturn = true;
		if (idleOn != 0) bReturn = true;
		if (idleOff != 0) bReturn = true;
		if (holdOn != 0) bReturn = true;
		if (holdOff != 0) bReturn = true;
		return bReturn;
	}

	
	/**
	 *	Copies only axis and button settings
	 */
	public void copyAxisSettings(ControllerConfig other) {
		// controllerIndex, controllerName and axisCount are left unchanged.
		throttleAxis = other.throttleAxis;
		throttleAxisReversed = other.throttleAxisReversed;
		rudderAxis = other.rudderAxis;
		rudderAxisReversed = other.rudderAxisReversed;
		aileronAxis = other.aileronAxis;
		aileronAxisReversed = other.aileronAxisReversed;
		elevatorAxis = other.elevatorAxis;
		elevatorAxisReversed = other.elevatorAxisReversed;
		holdOn = other.holdOn;
		holdOff = other.holdOff;
		idleOn = other.idleOn;
		idleOff = other.idleOff;
	}
	
	
	/**
	 *	Saves properties to named text file
	 *	
	 */
	public void saveToFile(String filename) {
	    PrintWriter logWriter = null;
		// This lookup runs outside the try. A name not found on the classpath gives a null url,
		// and the NullPointerException from getFile reaches the caller instead of being printed.
		URL url = ClassLoader.getSystemResource(filename);
		String fileName = url.getFile();
		// A Windows path comes back as "/C:/dir/file", with the colon at index 2. Dropping the
		// first character gives "C:/dir/file".
		if (fileName.indexOf(':') == 2) fileName = fileName.substring(1);
		fileName = SceneUtil.decodeSpaces(fileName);
	    try {
	    	// Writes one "key value" line per field, without axisCount. An exception while opening
	    	// the file is printed to the console.
	    	logWriter = new PrintWriter(new FileOutputStream(fileName));
	    	logWriter.println("controllerIndex " + controllerIndex);
	    	// The name may hold spaces, because loadFromFile reads back everything after the key.
	    	// It survives the round trip apart from trimmed outer spaces.
	    	logWriter.println("controllerName " + controllerName);
	    	logWriter.println("axesT " + throttleAxis);
	    	logWriter.println("axesTRev " + throttleAxisReversed);
	    	logWriter.println("axesR " + rudderAxis);
	    	logWriter.println("axesRRev " + rudderAxisReversed);
	    	logWriter.println("axesA " + aileronAxis);
	    	logWriter.println("axesARev " + aileronAxisReversed);
	    	logWriter.println("axesE " + elevatorAxis);
	    	logWriter.println("axesERev " + elevatorAxisReversed);
	    	logWriter.println("holdOn " + holdOn);
	    	logWriter.println("holdOff " + holdOff);
	    	logWriter.println("idleOn " + idleOn);
	    	logWriter.println("idleOff " + idleOff);
	    	logWriter.close();
	    } catch(Exception ex) {
	    	System.out.println(ex);
 		}
	}
	
	
	/**
	 *	Loads properties from named text file
	 *	
	 */
	public void loadFromFile(String filename) {
	    // Reads "key value" lines. Unknown keys are skipped and non-numeric values become 0. A
	    // line with no tokens throws, and the catch below stops reading, while fields
	    // read before it keep their new values.
	    boolean isEOF;
	    int count;
	    LineNumberReader logReader = null;
		try {
			// Unlike saveToFile, a missing resource here only prints the exception and leaves
			// every field unchanged.
			URL url = ClassLoader.getSystemResource(filename);
			System.out.println(url);
			String fileName = url.getFile();
			if (fileName.indexOf(':') == 2) fileName = fileName.substring(1);
			fileName = SceneUtil.decodeSpaces(fileName);
		    logReader = new LineNumberReader(new FileReader(fileName));
		    String s = "";
		    String s0 = "";
			isEOF = false;
		    while (!isEOF) {
		    	s = logReader.readLine();
		    	if (s == null)  {
		    		isEOF = true;
		    	} else {
		        	count = 0;
		    		StringTokenizer st0 = new StringTokenizer(s, " ");
		    		s0 = st0.nextToken();
		    		// A key with no value yields "", which fails to parse and leaves iVal at 0.
		    		String sVal = st0.hasMoreTokens() ? st0.nextToken() : "";
		    		int iVal = 0;
		    		try {
		    			iVal = Integer.parseInt(sVal);
		    		} catch (Exception ex) {
		    			
		    		}
		    		if (s0.equals("controllerIndex")) controllerIndex = iVal;
		    		// The name takes the whole rest of the line rather than sVal, so
		    		// "controllerName Flight Stick" gives "Flight Stick".
		    		if (s0.equals("controllerName")) controllerName = stripFirstWord(s);
		    		if (s0.equals("axesT")) throttleAxis = iVal;
		    		if (s0.equals("axesTRev")) throttleAxisReversed = iVal;
		    		if (s0.equals("axesR")) rudderAxis = iVal;
		    		if (s0.equals("axesRRev")) rudderAxisReversed = iVal;
		    		if (s0.equals("axesA")) aileronAxis = iVal;
		    		if (s0.equals("axesARev")) aileronAxisReversed = iVal;
		    		if (s0.equals("axesE")) elevatorAxis = iVal;
		    		if (s0.equals("axesERev")) elevatorAxisReversed = iVal;
		    		if (s0.equals("holdOn")) holdOn = iVal;
		    		if (s0.equals("holdOff")) holdOff = iVal;
		    		if (s0.equals("idleOn")) idleOn = iVal;
		    		if (s0.equals("idleOff")) idleOff = iVal;
		    	}
		    }
		    logReader.close();
	    }
	    catch(Exception ex) {
	      System.out.println(ex);
	    }
	    finally {
	    	// Closes the reader when an exception left the loop early. After the normal close
	    	// above, closing a BufferedReader again has no effect.
	    	if (logReader != null) {
	    		try {
	    			logReader.close();
	    		} catch (Exception ex) {
	    		}
	    	}
	    }
	}
	
	
	/** Removes leading word from a string */
	String stripFirstWord(String s) {
		// Takes everything after the first space and trims it, so "key  a b " becomes "a b". With
		// no space, indexOf gives -1 and the whole string is kept, trimmed.
		int p = s.indexOf(" ");
		s = s.substring(p+1);
		s = s.trim();
		return s;
	}

}
