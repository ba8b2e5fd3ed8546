package com.cyvotia.heli;

// Fuel tank part; it handles no parameters beyond those of SimPart.
public class FuelTank extends SimPart {

	public FuelTank(String name) {
		super("fueltank",name);
	}

	@Override
	public void parseParamLine(String param) {
		super.parseParamLine(param);
		String toks[] = param.trim().split("\\s+");
		if (toks.length<2) { return;}
		String cmd = toks[0];
		String ss =  toks[1];
		Double ff = new Double(0);
		try { ff = new Double(ss); } catch (Exception e ) { }
	}	
	
	/**
	 * Only the superclass parameters are written.
	 */
	@Override
	public void writeParams(LogWriter wr) {
		super.writeParams(wr);
	}
}
