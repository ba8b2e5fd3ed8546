package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;
import javax.vecmath.Vector3f;

/**
 * Governor regulation model
 * 
 */

public class Governor extends SimPart implements ControlInput2 {

	/**
	 * The three Axis objects and axisOffset are never read in this class.
	 */
	Axis xAxis = new Axis("X-Axis");
	
	Axis yAxis = new Axis("Y-Axis");

	Axis zAxis = new Axis("Z-Axis");

	float output = 0; // output signal on channel 1

	float input1Channel = 1; // input1 channel
	
	float input2Channel = 1; // input2 channel

	String input1Name = "none"; // Input1 object reference 

	String input1Type = "none";

	float input1Value = 0;

	String input2Name = "none"; // Input2 object reference 

	String input2Type = "none";
	
	float input2Value = 0;

	ControlInput2 input1Source = null;
	
	ControlInput2 input2Source = null;

	float twoPi = (float) Math.PI * 2;

	float throttleLimit = 0;

	float pitchLimit = 0;

	float collectiveLimit = 0;

	float cyclicLimit = 0;

	String mode = "y"; // default mode

	float gainScale = 1f;
	
	float reverseDirection = 0f; // force to run in reverse

	float rpm = 0; // target rpm

	private Vector3f axisOffset = new Vector3f();

	public Governor(String n)
	{
		super("governor",n);
	}

	@Override
	public void attachSimContext(PlaneModel bodyModel)
	{
		
	}
	
	/**
	 * use this as a scaling factor for the control input
	 */
	public float getScale() { return 1f; }
	
	
	/**
	 * read the control signal, if it is a valid to write then return the correct signal 
	 */
	public float readChannel(float channel)
	{
		// Only channel 1 carries a signal; every other channel number reads as 0.
		if (channel == 1)
		{
			// speed
			if (reverseDirection == 0) return output;
			// Any non-zero reverseDirection flips the sign, so 1 and -1 both reverse.
			return -output;
		}
		return 0;
	}
	
	public float getRpm() { return rpm; }

	/**
	 * Set the target rpm
	 * @param r
	 */
	public void setRpm(float r) { rpm = r; }

	/**
	 * look up the input object needed for this part
	 * 
	 * @param inputObjectList
	 */
	public void linkInputs(ControlInput2[] inputObjectList)
	{
		// A null list leaves both sources as they were. The loop does not stop at a match, so the
		// last matching entry wins, and one entry can feed both inputs.
		if (inputObjectList == null) return;
		for (int i=0; i < inputObjectList.length; i++)
		{
			if (inputObjectList[i].getChannelName().equals(input1Name) &&
				inputObjectList[i].getChannelType().equals(input1Type))
			{
				input1Source = inputObjectList[i];
			}
			if (inputObjectList[i].getChannelName().equals(input2Name) &&
					inputObjectList[i].getChannelType().equals(input2Type))
			{
				input2Source = inputObjectList[i];
			}
		}
	}
	
	/**
	 * read the linked inputs and set the output
	 * 
	 * @param bodyModel
	 */
	@Override
	public void setSimContext(PlaneModel bodyModel)
	{
		// An unlinked input keeps its previous value, which starts at 0.
		if (input1Source != null)
		{
			// read the input
			input1Value = input1Source.readChannel(input1Channel);
		}

		if (input2Source != null)
		{
			// read the input
			input2Value = input2Source.readChannel(input2Channel);
		}

		output = 1;

	}

	/**
	 * parse the GovernorModel part parameters
	 */
	@Override
	public void parseParamLine(String inLine)
	{
		super.parseParamLine(inLine);

		String line = inLine.trim();
		String lineArray[] = line.split("\\s+");
		// A line with fewer than two tokens is ignored here, after the superclass has seen it.
		if (lineArray.length < 2) return;

		String key = lineArray[0];
		String val = lineArray[1];

		Double valD = new Double(0);
		// A value that is not a number leaves valD at 0, so numeric keys get 0. The name and type
		// keys still take the raw token.
		try {
			valD = new Double(val);
		} catch (Exception te) {}

		// input1Channel
		if (key.equals("input1Chanel"))  input1Channel = valD.floatValue();
		if (key.equals("input1Name"))  input1Name = val;
		if (key.equals("input1Type"))  input1Type = val;
		// input2Channel
		if (key.equals("input2Chanel"))  input2Channel = valD.floatValue();
		if (key.equals("input2Name"))  input2Name = val;
		if (key.equals("input2Type"))  input2Type = val;
		// rpm
		if (key.equals("rpm"))  rpm = valD.floatValue();
		// reverse
		if (key.equals("reverseDirection"))  reverseDirection = valD.floatValue();
	}
	
	/**
	 * write the parameters of this part so we can recreate this part later
	 */
	@Override
	public void writeParams(LogWriter bw)
	{
		super.writeParams(bw);
		// These keys must match the spelling parseParamLine accepts ("input1Chanel"), or written
		// files will not read back.
		bw.writeLine("input1Chanel " + input1Channel);
		bw.writeLine("input1Name " + input1Name);
		bw.writeLine("input1Type " + input1Type);
		bw.writeLine("input2Chanel " + input2Channel);
		bw.writeLine("input2Name " + input2Name);
		bw.writeLine("input2Type " + input2Type);
		bw.writeLine("rpm " + rpm);
		bw.writeLine("reverseDirection " + reverseDirection);
	}

}
