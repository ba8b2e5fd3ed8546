/*
 * Turns a control input and a measured rate into a gyro correction for one axis. Parameters arrive
 * as key/value lines in parseParamLine, which also picks the axis. findSources then binds the two
 * inputs to source channels by name and type, so it must run after those names are parsed. Each
 * setSimContext call reads the bound inputs and passes input1Value, one component of
 * planeIn.rigidBody.scratchVector, and limits converted to radians to the chosen Axis, storing the
 * result in gyroOutput. readChannel hands that result to consumers, and attachSimContext resets
 * all three Axis objects.
 */
package com.cyvotia.heli;

import javax.vecmath.Vector3f;

import com.cyvotia.plane.PlaneModel;

public class GyroControl extends SimPart implements ControlInput2 {

   	Axis xAxis = new Axis("X-Axis");
   	Axis yAxis = new Axis("Y-Axis");
   	Axis zAxis = new Axis("Z-Axis");

   	float gyroOutput = 0;

	float input1Channel = 1f;
	
	String input1Name = "none";
	String input1Type = "none";
	
	float input1Value = 0;

	float input2Channel = 1;
	
	String input2Name = "none";
	String input2Type = "none";
	float input2Value = 0;
	
	ControlInput2 input1Source = null;
	ControlInput2 input2Source = null;
	
    float twoPi = 2*3.14159265f;	
	
	// input parameters read in parseParamLine
	
	float gyroType = 0; // 0 or 1, selects which axis update is used
	float maxRotationsPerSec = 0;
	float maxDeflectionAngleDeg = 0;
	float gain = 0;
	/**
	 * Only x, y or z, in any case, change axisIndex; parseParamLine recomputes axisIndex from this
	 * after every line, so any other value leaves the previous index in place.
	 */
	String gyroAxis = "y";
	float axisIndex = 1;  // 0 = x, 1 = y, 2 = z
	float reverseDirection = 0;
	
	
	
	private Vector3f scratchVector = new Vector3f();
	
	
	public GyroControl(String nameIn){
		super("gyro", nameIn);
	}
	

	@Override
	public void attachSimContext(PlaneModel sim) {
		// Resets all three axes, not only the one axisIndex selects.
		xAxis.reset();
		yAxis.reset();
		zAxis.reset();
		float dummy = 0;
	}


	public float getScale(){
		return 1;
	}
	
	
	
	public float readChannel(float channelIn) {
		
		// Only channel 1 carries the gyro output; any other channel number reads 0. A nonzero
		// reverseDirection negates it, so a gyroOutput of 0.3 is read as -0.3.
		if(channelIn == 1)
		{
			
			if(reverseDirection == 0) return gyroOutput;
			else return -gyroOutput;
	
		
		}	
	
		return 0;
	
	}
	
	
	public void findSources(ControlInput2[] sourcesIn) {
	
		// A null array leaves any sources bound earlier unchanged.
		if(sourcesIn == null) return;
		
	
		// Every element is checked and a later match overwrites an earlier one, so the last source
		// whose name and type both match wins; with no match the source stays null and
		// setSimContext keeps the input value it last read, 0 at start.
		for(int i=0; i < sourcesIn.length; i++)
		{
			
			if(sourcesIn[i].getChannelName().equals(input1Name)  && sourcesIn[i].getChannelType().equals(input1Type))
				input1Source = sourcesIn[i];
			
			if(sourcesIn[i].getChannelName().equals(input2Name) && sourcesIn[i].getChannelType().equals(input2Type))
				input2Source = sourcesIn[i];
			
		}// next i
		
		
		
	}// end findSources
	
	
	
	
	
	
	// reads the inputs and updates the gyro output for the selected axis
	
	@Override
	public void setSimContext(PlaneModel planeIn){
		
		// Inputs are read before the axis update so this step's update uses this step's value.
		if(input1Source != null){
			
			input1Value = input1Source.readChannel(input1Channel);
			
		}
		
		
		if(input2Source != null) input2Value = input2Source.readChannel(input2Channel);
		
		// gyroType 0 uses updateRatio, which takes only the rate limit; maxRotationsPerSec*twoPi
		// converts turns per second to radians per second, so 2 gives about 12.57. Any gyroType
		// other than 0 or 1 leaves gyroOutput at its last value.
		if(gyroType == 0){
		if(axisIndex == 0) gyroOutput = xAxis.updateRatio(planeIn.world.timeStep, input1Value, planeIn.rigidBody.scratchVector.x, maxRotationsPerSec*twoPi, gain);
		if(axisIndex == 1) gyroOutput = yAxis.updateRatio(planeIn.world.timeStep, input1Value, planeIn.rigidBody.scratchVector.y, maxRotationsPerSec*twoPi, gain);
		if(axisIndex == 2) gyroOutput = zAxis.updateRatio(planeIn.world.timeStep, input1Value, planeIn.rigidBody.scratchVector.z, maxRotationsPerSec*twoPi, gain);
		}// end if gyroType = 0
		
		
		if(gyroType == 1){
		// gyroType 1 also passes the deflection limit converted from degrees to radians: 45
		// degrees gives 45*6.2832/360, about 0.785.
		if(axisIndex == 0) gyroOutput = xAxis.update(planeIn.world.timeStep, input1Value, planeIn.rigidBody.scratchVector.x, maxRotationsPerSec*twoPi, maxDeflectionAngleDeg*twoPi / 360f, gain);
		if(axisIndex == 1) gyroOutput = yAxis.update(planeIn.world.timeStep, input1Value, planeIn.rigidBody.scratchVector.y, maxRotationsPerSec*twoPi, maxDeflectionAngleDeg*twoPi / 360f, gain);
		if(axisIndex == 2) gyroOutput = zAxis.update(planeIn.world.timeStep, input1Value, planeIn.rigidBody.scratchVector.z, maxRotationsPerSec*twoPi, maxDeflectionAngleDeg*twoPi / 360f, gain);
		}// end if gyroType = 1
		
		
		
		
	}// end setSimContext
	
	
	
	// ***** PARSE PARAMETERS *****
	
	@Override
	public void parseParamLine(String lineIn){
		
		// The base class sees every line first; lines with fewer than two tokens stop here after
		// that.
		super.parseParamLine(lineIn);
		
		String line = lineIn.trim();
		
		String tokens[] = line.split("\\s+"); // any number of spaces or tabs

	    if(tokens.length < 2) return;
	    
	    String key = tokens[0];
	    String value = tokens[1];
	    
	    Double dVal = new Double(0);
	    
	    // A value that does not parse as a number leaves dVal at 0, so a numeric key given a bad
	    // value is set to 0, while text keys still take the raw token.
	    try{
	    dVal = new Double(value);
	    }catch(Exception dNum){}
	    
		
		// Keys must match exactly as written, including input1Chanel and input2Chanel; only the
		// first two tokens of a line are used.
		if(key.equals("input1Chanel")) input1Channel = dVal.floatValue();
		if(key.equals("input1Name")) input1Name = value;
		if(key.equals("input1Type")) input1Type = value;
		
		if(key.equals("input2Chanel")) input2Channel = dVal.floatValue();
		if(key.equals("input2Name")) input2Name = value;
		if(key.equals("input2Type")) input2Type = value;
		
		if(key.equals("gyroType")) gyroType = dVal.floatValue();
		if(key.equals("maxRotationsPerSec")) maxRotationsPerSec = dVal.floatValue();
		if(key.equals("maxDeflectionAngleDeg")) maxDeflectionAngleDeg = dVal.floatValue();
		if(key.equals("gain")) gain = dVal.floatValue();
		if(key.equals("gyroAxis")) gyroAxis = value;
		if(key.equals("reverseDirection")) reverseDirection = dVal.floatValue();
		
		if(gyroAxis.equalsIgnoreCase("x")) axisIndex = 0;
		if(gyroAxis.equalsIgnoreCase("y")) axisIndex = 1;
		if(gyroAxis.equalsIgnoreCase("z")) axisIndex = 2;
	    
	}// end parseParamLine
	
	@Override
	public void writeParams(LogWriter loggerIn){

		// Writes the same keys parseParamLine reads, one key and value per line, so the output can
		// be read back; floats are written in Java's form, such as 0.0.
		super.writeParams(loggerIn);
		
		loggerIn.writeLine( "input1Chanel " + input1Channel);
		loggerIn.writeLine( "input1Name " + input1Name);
		loggerIn.writeLine( "input1Type " + input1Type);
		
		loggerIn.writeLine( "input2Chanel " + input2Channel);
		loggerIn.writeLine( "input2Name " + input2Name);
		loggerIn.writeLine( "input2Type " + input2Type);
		
		loggerIn.writeLine( "gyroType " + gyroType);
		loggerIn.writeLine( "maxRotationsPerSec " + maxRotationsPerSec);
		loggerIn.writeLine( "maxDeflectionAngleDeg " + maxDeflectionAngleDeg);
		loggerIn.writeLine( "gain " + gain);
		loggerIn.writeLine( "gyroAxis " + gyroAxis);
		loggerIn.writeLine( "reverseDirection " + reverseDirection);
		
	}// end writeParams

	
	
}
