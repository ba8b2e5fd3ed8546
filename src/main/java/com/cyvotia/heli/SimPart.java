package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;

import java.util.Hashtable;

public class SimPart
	{
	/** 
	 *	@schema modelParamName=debug
	 */
	float debugLevel = 0;
	
	private String partName="genericPart";
	
	private String paramFilePath = "";
	private String paramDir = "";
	
	/**
	 * The key is typeName + separator + part name, for example "mainrotor.rotor".
	 */
	private Hashtable paramCache = null; /** shared cache of parsed params, keyed by type and part name */
	private String typeName = "genericType";
	private String separator = ".";
	
	/** used to shutdown the part */
	private boolean disabled = false;
	
	/** 
	 *	@schema modelParamName=breakPartName
	 */
	String breakPartName = "none";
	
	PlaneModel simContext = null;

	public SimPart()
	{
		super();
		
		partName="genericPart";
	}
	
	public SimPart( String pType , String pPartName )
	{
		super();
		
		typeName = pType;
		partName = pPartName;
	}
	
	/**
	 * parse one parameter-value line
	 * @param line
	 */
	public void parseParamLine( String line )
	{	
			// Only the first two tokens count. Lines with fewer are ignored.
			String [] a;
			
			a = line.trim().split("\\s+"); // split line to chunks, assume: keyword value {value}
			if(a.length<2) 
				return;
			String key = a[0],value = a[1];
			Double dt = new Double(0.0);
			
			try
			{
				// An unparseable value leaves dt at 0.0, so numeric keys become 0.
				dt = new Double(value);
			}
			catch (Exception e)
			{}
						
			
			if(key.equals("debug")) debugLevel = dt.floatValue();
			if(key.equals("breakPartName")) breakPartName = value;
			
		}
		
		public void writeParams(LogWriter aLW) {
		    aLW.writeLine("debug "+debugLevel);
			aLW.writeLine("breakPartName "+breakPartName);
	}
	
	/**
	 * There is no way to re-enable a part once disabled.
	 */
	public void disable()
	{
		disabled = true;
		System.out.println("****** part name "+getChannelName()+" is disabled! ");
	}
	
	public boolean isDisabled()
	{
		return disabled;
	}
	
	public void setSimContext( PlaneModel p )
	{
		simContext = p;
	}
	
	
	/**
	 * Unlike setSimContext, a null argument keeps the current context.
	 */
	public void setSimContextIfPresent( PlaneModel p )
	{
		if( p != null )
			simContext = p;
	}
	public void attachSimContext( PlaneModel p )
	{
		simContext = p;
	}

	public void onInit() {
	    
	}
	

	
	public void logMessage(String msgLine) {
		if( simContext != null  ) simContext.simulation.logger.writeLine(msgLine);
	}

	public void setBreakPartName( String value )
	{
		breakPartName = value;
	}
	
	public String getBreakPartName()
	{
		return breakPartName;
	}
	
	
	public void setPartName( String newName )
	{
		this.partName = newName;
	}
	
	public void setTypeName(String newType) {
		typeName = newType;
	}
	
	public String getChannelType()
	{
		return typeName ;
	}
	
	public void setParamCache(Hashtable value)
	{
		paramCache = value;
	}
	
	public Hashtable getParamCache()
	{
		return paramCache;
	}
	
	public void setParamDir(String value)
	{
		paramDir = value;
		// Built from the current partName with no separator added, so paramDir needs its own
		// trailing separator. A later rename does not update this path.
		paramFilePath = paramDir + partName + ".txt";
	}
	
	
	public String getParamDir()
	{
		return paramDir;
	}
	
	public String getChannelName()
	{
		return partName;
	}

	public String getName() { return getChannelName(); }
	

	
	/** helper, map value from 0-1 to [-1..1] and look it up in the curve
	 * 
	 * @param v
	 * @param curve
	 * @return
	 */
	float lookupFromUnit( float v , float [] curve)
		{
		// Maps 0..1 onto -1..1. Example: 0.5 becomes 0, the table middle.
		return interpolateTable( v*2-1 , curve );
		}
	
	float lookupClampedUnit( float v , float [] curve)
		{
		return lookupClamped( v*2-1 , curve );
		}
	
	/** helper, return clamped value
 * 
 * @param v
 * @param curve
 * @return
 */
	float lookupClamped( float v , float [] curve)
	{
		float r;
	
		// The result is clamped to [-1, 1] even when table entries lie outside it.
		r = interpolateTable( v , curve );
		if(r>1) r=1;
		if(r<-1) r=-1;
		
		return r;
	}
	
	float interpolateTable( float v  , float curve[] )
		{
		// clamp
		if(v>1) v=1;
		if(v<-1) v=-1;
		
		backOut:
		{
			
		// sweep around the lookup table from [-1..1]
		
		if(curve==null)
			{
			// With no table the clamped input itself is returned.
			v = v;
			break backOut;
			}
		
		if(curve.length<=0)
			{
			v = v;
			break backOut;
			}
		if(curve.length==1)
			{
			v = curve[0];
			break backOut;
			}
		
		float unit = (v+1)/2; // [-1..1] to [0 .. 1]
		
		// Example with table {0, 10, 20}: v = 0.5 gives unit 0.75 and p = 1.5, so the result is
		// 15.
		float p = unit*(curve.length-1); // convert to table pos
		
		// position in table
		int ip = (int) Math.floor( p ); // int part
		float ps = p-ip; // fraction
		
		// Reached only at v = 1, where ip+1 would run past the end.
		if(ip==curve.length-1) 
			v = curve[ curve.length-1 ];
		else
			{
		    float a = curve[ ip ];
		    float b = curve[ ip + 1 ];
		    
		    float d = b - a;
		    
		    v = a + d * ps;
			}
		}// backOut
		
		return v;
		}
	
	
	float[] parseFloatArray( String [] tokens , float[] currentList )
		{
		// set default
		if(tokens==null) return currentList;
		if(tokens.length<2) return currentList;
		
		int n = tokens.length -1;
		
		float [] tmpList = new float[ n ];
		int j = 0;
		
		try{
		
		// tokens[0] is the keyword. Parsing stops at the first bad number and keeps the prefix.
		// Example: "c 1 2 x 4" gives {1, 2}.
		for(int i=0 ; i < tokens.length-1 ; i++)
			{
			n = i+1;
			tmpList[i] = Float.parseFloat( tokens[n] );
			j=i+1;
			}
		
		}// try
		catch (Exception e)
			{
			
			}
		
		if(j==0) // use default list because no fields were found
			{
			return currentList;
			}
		
		// use shortened list
		float [] newList = new float[ j ];
		for(int i=0 ; i < j ; i++)
			{
			newList[i] = tmpList[i];
			}

		return newList;
		}
	
	void writeFloatArray( LogWriter aLW , String aLabel , float [] lut ) {
		try{
			aLW.write( aLabel );
			for(int i=0;i<lut.length;i++)
				aLW.write(" "+lut[i]);
			aLW.writeLine("");
			
		}
		catch (Exception e)
		{
			
		}
	}
	
	
	// load from param cache
	public void readParams()
	{
		try
		{
		System.out.println("SimPart: readParams: part name="+getChannelName()  );
		
		String a[] = new String[0];
		
		OptionSpec params = null;
		
		// Without a cache, params stays null, so getValues throws, the outer catch ends the call,
		// and onInit is skipped.
		if(paramCache!=null)
			{
			params = (OptionSpec)(paramCache.get( typeName+separator+getChannelName() )); // check if we have shared copy ready
			if(params==null)
			{
				System.out.println("SimPart: readParams: Warning: params file empty for part name="+getChannelName()  );
				params = new OptionSpec( new String[0] ); // empty instance
				// The empty instance is stored so other parts with the same key share it.
				paramCache.put( typeName+separator+getChannelName() , params ); // add shared instance
			}
		}
		
		a = params.getValues();
		
		// parse loaded lines
		for(int i=0;i<a.length;i++)
			 try
			 {
				 // Each line fails on its own, so one bad line does not stop the rest.
				 parseParamLine( a[i] );
			 }
			 catch(Exception e)
			 {
			 }
			 
			 // Runs once after the loop, not once per line.
			 onInit();
		}
		catch (Exception e)
		{
			System.out.println("SimPart: readParams: Error: params not read for part name="+getChannelName()+" : "+e );
			e.printStackTrace();
		}
	}
	
	
	String stripKeyword(String line)
	{
		// With no space, indexOf gives -1, so the whole trimmed line is returned.
		String left=line.substring(line.indexOf(" ")+1);
		left = left.trim();
		return left;
	}


	// save to param cache
	public void saveParams()
		{

		// Replaces the cache entry with freshly written lines. Without a cache nothing is saved.
		if( paramCache != null ) {
			LogWriter aLW = new LogWriter( getChannelName() ); // local virtual file
		  	aLW.setWriter(null); // force local write mode

			this.writeParams( aLW );
			String [] a = aLW.getLines();
			OptionSpec params = new OptionSpec(a);
			paramCache.put( typeName+separator+getChannelName() , params ); // add shared instance
			return;
		}
		}
	}
