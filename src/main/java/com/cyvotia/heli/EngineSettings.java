/*
 * Engine part registered under the type name "engine"; reading and writing its parameter lines is
 * handled by SimPart. Lines with fewer than two tokens are skipped after the base parse.
 */
package com.cyvotia.heli;

public class EngineSettings extends SimPart {

	public EngineSettings(String instanceName) {
		super("engine",instanceName);
	}

	
	@Override
	public void parseParamLine(String aLine)
	{
		super.parseParamLine(aLine);
		
		aLine=aLine.trim();
		String[] params=null;
		params=aLine.split("\\s+");	
		if(params.length<2) return;
		
		String key=params[0];
		String ctxStr=params[1];
		Double ctx=new Double(0.0);
		try{
			ctx=new Double(ctxStr); 
		}catch(Exception e){};
	}
	
	
	@Override
	public void writeParams(LogWriter writer)
	{
		super.writeParams(writer);
	}

}
