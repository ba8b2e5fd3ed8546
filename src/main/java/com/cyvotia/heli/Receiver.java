/*
 * findSelectedInput has to run before readChannel yields anything. Until an input matches both
 * inputName and inputType, readChannel returns 0. The two names are read from parameter lines and
 * written back in the same "key value" form.
 */
package com.cyvotia.heli;

import com.cyvotia.control.GamePadControl;
import com.cyvotia.plane.PlaneModel;

// Passes on the channel of the input selected by inputName and inputType.
public class Receiver extends SimPart implements ControlInput2 {

	GamePadControl controller = null;
	
	String inputName = "none";
	String inputType = "none";
	
	ControlInput2 selectedInput = null;
	
	public Receiver(String name) {
		super("receiver",name);
	}
	
	@Override
	public void setSimContext(PlaneModel parent) {
	}
	
	public float getScale() { return 8.0f; }
	
	public void findSelectedInput(ControlInput2[] inputs) {
		
		// Both names must match case-sensitively. With several matches the last one wins, and with
		// none the previous selection is kept.
		for (int i=0;i<inputs.length;i++) {
			if (inputs[i].getChannelName().equals(inputName)) {
				if (inputs[i].getChannelType().equals(inputType)) {
					selectedInput = inputs[i];
				}
			}
		}
	}

	public float readChannel(float deltaTime) {
		
		if (selectedInput==null) {
			return 0;
		}
		
		return selectedInput.readChannel( deltaTime);
	}
	
	
	@Override
	public void parseParamLine(String param){
		super.parseParamLine(param);
		
		try {
			String toks[] = param.trim().split("\\s+");
			// Lines with fewer than two tokens are skipped, and only the first two tokens are
			// read.
			if (toks.length<2) { return;}
			String cmd = toks[0];
			String ss =  toks[1];
			
			Double ff = new Double(0);
			
			
			try { ff = new Double(ss); } catch (Exception e ) { }
			
			if (cmd.equals("inputName"))           inputName = ss;
			if (cmd.equals("inputType"))           inputType = ss;
			
		} catch( Exception e ) {
			e.printStackTrace();
			System.out.println(e);
		}
		
	}
	
	@Override
	public void writeParams(LogWriter wr) {
		super.writeParams(wr);
		wr.writeLine("inputName "+inputName );
		wr.writeLine("inputType "+inputType );
	}
}
