package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;

/**
 * Tail rotor whose pitch angle can come from a second control input channel.
 */
public class TailRotorPitch extends PhysicsPropeller 
{
	float pitchChannel = 1;
	String pitchName = "none";
	String pitchType = "none";
	ControlInput2 pitchInput = null;
	float pitchValue = 0;
	
	public TailRotorPitch(String name)
	{
		super(name);	
		setTypeName("tailrotor");
		controlSound = 0;
	}		
	
	/**
	 * Binds pitchInput to the input whose channel name and type both match the parsed values. With
	 * several matches the last one wins; with none, pitchInput keeps its earlier value.
	 */
	public void findMotor(ControlInput2[] inputs)
	{
		super.findMotor(inputs);
		
		if(inputs == null)
			return;
		
		for(int i=0; i<inputs.length;++i) 
		{	
			if( inputs[i].getChannelName().equals(pitchName) &&	inputs[i].getChannelType().equals(pitchType) )
				pitchInput = inputs[i];
		}
	}
	
	public void setSimContext(PlaneModel simContext)
	{	
		super.setSimContext(simContext);

		float angle;
		//get control input 2 if available
		if(pitchInput != null)
		{
			pitchValue = pitchInput.readChannel(pitchChannel);	
		}
		
		//map input from -1..1 to 0..1 and interpolate between min and max pitch
		angle = (pitchValue+1.f)/2.f;
		// Without a bound input, pitchValue keeps its last value (0 at start), which gives the
		// middle pitch. Example: min -5, max 15, input 0.5 gives angle 0.75 and pitch 10.
		pitchDegree = pitchDegreeMin + (pitchDegreeMax - pitchDegreeMin)*angle;

	}
	
	/**
	 * Parse one parameter line.
	 * @param entireLine the parameter line
	 */
	public void parseParamLine(String entireLine)
	{
		//call super to allow paramaters for parent class
		super.parseParamLine(entireLine);
				
		//parse and set parameters		
		try
		{
			entireLine = entireLine.trim();
			String[] s = entireLine.split("\\s+");
			int slength = s.length;
							
			// Blank lines split into a single empty token, so they set nothing here.
			if(slength < 2) return;
						
			String name = s[0];
			String value = s[1];
			
			//decode value
			Double dvalue = new Double(0.);
			
			try
			{
				// A non-numeric value leaves dvalue at 0, so inputPitchChanel would become 0. Name
				// and type use the raw text.
				dvalue = new Double(value);
			}
			catch(Exception e){}

			// get channel number
			if(name.equals("inputPitchChanel"))
				pitchChannel = dvalue.floatValue();
			
			//get channel name
			if(name.equals("inputPitchName"))
				pitchName = value;
			
			//get channel type
			if(name.equals("inputPitchType"))
				pitchType = value;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(e);
		}
	}

	public void onInit()
	{
		super.onInit();
	}
	
	public void writeParams(LogWriter out)
	{
	  super.writeParams(out);

	  // Keys must equal those checked in parseParamLine so written params load back.
	  out.writeLine("inputPitchChanel " + pitchChannel);
	  out.writeLine("inputPitchName " + pitchName);
	  out.writeLine("inputPitchType " + pitchType);    
	}
}
