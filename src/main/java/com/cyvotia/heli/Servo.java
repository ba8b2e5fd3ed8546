/*
 * Each setSimContext call reads controllingInput and passes the demand through the ServoDamper,
 * using flightModel.bias as the time step. It then applies the link ratio and trim and rotates or
 * moves controlledPart along one axis. findControllingInput and findControlledPart must run first,
 * because a missing input or part makes setSimContext return early. onInit copies servoType and
 * servoSpeed into the filter, and other parts read the latest output through readChannel.
 */
package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;

// Drives the controlled part from the controlling input, filtered through a ServoDamper.
public class Servo extends SimPart implements ControlInput2 {

	float inputChannel = 1.0f;
	String inputName = "none";
	String inputType = "none";
	
	float movementMode = 0;
	String controlledPartMovement = "rotate";
	String controlledPartName = "none";
	String controlledPartType = "none";
	String controlledAxisName="z";
	
	float output = 0;
	float linkTrim = 0;
	
	public ServoDamper filter=new ServoDamper();
	
	public float servoType = 1.0f; 
	public float servoSpeed = 0.1f; 
	float servoLinkRatio=1 ; 
	PhysicsPart controlledPart = null;
	ControlInput2 controllingInput = null;
	
	public Servo(String name) {
		super("servo",name);
	}
	
	public float getScale() { return 1.0f; }
	
	public float readChannel(float deltaTime) {
		// The argument acts as a channel number. Only 1 returns output, which is clamped in place
		// to [-1, 1]; any other value gives 0.
		if (deltaTime==1) {
			if (output>1) {
				output=1;
			}
			if (output<-1) {
				output=-1;
			}
			
			return output;
		}
		return 0;
	}

	
	@Override
	public void setSimContext(PlaneModel parent) {
		if (controllingInput == null) {
			return;
		}
		float demand = 0;
		// inputChannel is handed over as the deltaTime argument, so it selects the channel on
		// which a controlling Servo answers.
		demand = controllingInput.readChannel(inputChannel);
		
		demand = filter.update(demand,parent.flightModel.bias);
		
		// apply servo link ratio and trim to demand
		output = demand;
		// For example, demand 0.3, servoLinkRatio 2 and linkTrim 0.1 give output 0.7. Values past
		// ±1 are not clamped here, only later in readChannel.
		output = servoLinkRatio * output + linkTrim;
		
		if (movementMode == 0) {
			if (controlledPart==null) return;
			// apply demand to model rotation, output of +-1 maps to +-45 degrees
			
			float rotZ = - output * ((float)Math.PI/4f);
			
			// Axis names match case-insensitively; any other name leaves the part untouched.
			if (controlledAxisName.compareToIgnoreCase("x")==0) controlledPart.setRotation(rotZ, 0, 0);
			if (controlledAxisName.compareToIgnoreCase("y")==0) controlledPart.setRotation(0, rotZ, 0);
			if (controlledAxisName.compareToIgnoreCase("z")==0) controlledPart.setRotation(0, 0, rotZ);
		
		}else if (movementMode == 1) {
			if (controlledPart==null) return;
			
			// In move mode output is used directly as the offset along the chosen axis.
			if (controlledAxisName.compareToIgnoreCase("x")==0) controlledPart.setPosition(output, 0, 0);
			if (controlledAxisName.compareToIgnoreCase("y")==0) controlledPart.setPosition(0, output, 0);
			if (controlledAxisName.compareToIgnoreCase("z")==0) controlledPart.setPosition(0, 0, output);
		
		
		}else if (movementMode == 2) {
			
		}
	}
	
	@Override
	public void attachSimContext(PlaneModel parent) {
		
		// Starts the filter centered with zero velocity, so the first update does not carry on an
		// earlier motion.
		filter.setOutput(0);
		
	}
	
	public void findControllingInput(ControlInput2[] inputs) {
		
		// Name and type must both match exactly. The last match wins, and each match is printed.
		for (int i=0;i<inputs.length;i++) {
			if (inputs[i].getChannelName().equals(inputName)) {
				if (inputs[i].getChannelType().equals(inputType)) {
					controllingInput = inputs[i];
					System.out.println("SimServo:findControllingPart: controllingPart found, "+inputName+" "+inputType);
				}
			}
		}
	}
	
	public void findControlledPart(PhysicsPart[] parts) {
		// A null array leaves controlledPart unchanged. As with inputs, the last part matching
		// both name and type is kept.
		if (parts==null) { return; }
		int count = parts.length;
		int i=0;
		while (i<count) {
			
			if (parts[i].getChannelName().equals(controlledPartName)) {
				if (parts[i].getChannelType().equals(controlledPartType)) {
					controlledPart = parts[i];
				}
			}
			
			i++;
		}
	}
	
	@Override
	public void parseParamLine(String param){
		super.parseParamLine(param);
		
		String toks[] = param.trim().split("\\s+");
		if (toks.length<2) { return;}
		String cmd = toks[0];
		String ss =  toks[1];
		
		Double ff = new Double(0);
		
		
		// A value that does not parse leaves ff at 0, so a numeric key given text is set to 0.
		try { ff = new Double(ss); } catch (Exception e ) { }
		
		if (cmd.equals("servoLinkRatio"))     servoLinkRatio = ff.floatValue();
		if (cmd.equals("servoLinkTrim"))      linkTrim       = ff.floatValue();
		
		// The key spelling inputChanel matches the one writeParams writes.
		if (cmd.equals("inputChanel"))           inputChannel = ff.floatValue();
		if (cmd.equals("inputName"))           inputName = ss;
		if (cmd.equals("inputType"))           inputType = ss;
		
		if (cmd.equals("controlledPartName"))  controlledPartName = ss;
		if (cmd.equals("controlledPartMovement"))  controlledPartMovement = ss;
		if (cmd.equals("controlledPartType"))  controlledPartType = ss;
		if (cmd.equals("controlledAxisName"))  controlledAxisName = ss;

		if (cmd.equals("servoType"))   servoType  = ff.floatValue();
		if (cmd.equals("servoSpeed"))  servoSpeed = ff.floatValue();
		
	}
	
	@Override
	public void onInit() {
		super.onInit();
		
		// The float servoType is truncated, e.g. 2.7 selects mode 2. filter.setMode also resets
		// the filter's threshold.
		filter.setMode((int)servoType);
		filter.setTimeConstant(servoSpeed);
	}
	
	@Override
	public void writeParams(LogWriter wr) {
		super.writeParams(wr);
		
		wr.writeLine("servoLinkRatio "+servoLinkRatio);
		wr.writeLine("controlledPartName "+controlledPartName );
		wr.writeLine("controlledPartMovement "+controlledPartMovement +" // use rotate/move/input "); 
		wr.writeLine("controlledPartType "+controlledPartType );
		
		
		wr.writeLine("inputChanel "+inputChannel );
		wr.writeLine("inputName "+inputName );
		wr.writeLine("inputType "+inputType );
		wr.writeLine("controlledAxisName "+controlledAxisName );
		wr.writeLine("servoLinkTrim "+linkTrim);
		wr.writeLine("servoType "+servoType+ " // 1=3pole,2=5pole,3=coreless,4=dgtl5pole,5=dgtl/crls");
		wr.writeLine("servoSpeed "+servoSpeed );
		
		// movementMode is derived here from controlledPartMovement, case-insensitively. An
		// unrecognized word keeps the previous mode, which starts at 0 (rotate).
		if (controlledPartMovement.equalsIgnoreCase("rotate")) movementMode=0;
		if (controlledPartMovement.equalsIgnoreCase("move"))   movementMode=1;
		if (controlledPartMovement.equalsIgnoreCase("input"))  movementMode=2;
		
	}
}
