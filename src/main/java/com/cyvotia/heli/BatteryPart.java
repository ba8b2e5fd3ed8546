/*
 * A part of type "batery" that passes each parameter line and parameter writing up to SimPart, so
 * the debug and breakPartName keys apply.
 */
package com.cyvotia.heli;

public class BatteryPart extends SimPart
	{

		public BatteryPart( String pName )
			{
			
			// This type string forms the param cache key together with the part name, as typeName
			// + "." + partName.
			super( "batery" , pName );
			}
		
		
		public void parseParamLine(String line)
			{
			super.parseParamLine(line);
			
			String [] a;
			
			a = line.trim().split("\\s+"); // split line to chunks, assume: keyword value {value}
			if(a.length<2) 
				return;
			String key = a[0],value = a[1];
			Double dt = new Double(0.0);
			
			try
			{
				dt = new Double(value);
			}
			catch (Exception e)
			{}
			
			}
		
		public void writeParams(LogWriter aLW) 
			{
			super.writeParams(aLW);
			}
	}
