/*
 * Spherical drag part built on LiftSurface. onInit zeroes lift, base drag and prop wash, so only
 * the induced-drag term acts, and that term is scaled from dragCoef. Its parameter lines read and
 * write dragCoef, debug and breakPartName.
 */
package com.cyvotia.heli;

public class DragSphere extends LiftSurface {

	float dragCoefficient=1.0f;

	@Override
	public void onInit(){
		super.onInit();
		propWashCoef=0.0f;
		liftCoef=0; 
		dragCoef=0;
		// Example: dragCoef 0.4 gives 10. The value is read only here, so a dragCoef parsed later
		// takes effect only after onInit runs again.
		inducedDragCoef=25.0f*dragCoefficient; 
	}
	
	public DragSphere(String instanceName) {
		super("dragsphere",instanceName);
	}
	

	@Override
	public void setSimContextIfPresent(com.cyvotia.plane.PlaneModel simulation)
	{
		super.setSimContextIfPresent(simulation);
	}

	@Override
	public void parseParamLine(String aLine)
	{
		try{
		String[] params=null;	
		aLine=aLine.trim();
		params=aLine.split("\\s+");	
		if(params.length<2) return;
		
		String key=params[0];
		String ctxStr=params[1];
		Double ctx=new Double(0.0);
		// A non-numeric value leaves ctx at 0, so dragCoef or debug then become 0; breakPartName
		// uses the raw text.
		try{
			ctx=new Double(ctxStr); 
		}catch(Exception e){};
		
		if(key.equals("dragCoef")){
			dragCoefficient=ctx.floatValue();
		}
		if(key.equals("debug")){
			debugLevel=ctx.floatValue();
		}
		if(key.equals("breakPartName")){
			breakPartName=ctxStr;
		}
		
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(e);
		};
		
	}
	
	@Override
	public void writeParams(LogWriter writer)
	{
		writer.writeLine("dragCoef "+dragCoefficient);
		writer.writeLine("debug "+debugLevel);
		writer.writeLine("breakPartName "+breakPartName);
	}

}
