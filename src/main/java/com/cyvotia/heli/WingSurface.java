package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.ui.LineRenderer;
import com.jme.renderer.ColorRGBA;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/** 
* Airfoil surface.
* Lift and drag coefficients are looked up in tables of coefficient vs. angle of attack,
* either one of several predefined airfoil types or custom tables covering 0 to 180 degrees.
* <p>Creates and draws a wing surface outline, modelled as a flat rectangle, and generates lift and drag
* from the motion of the surface between updates.
*/
public class WingSurface 
{
	private SceneUtil sceneUtil = new SceneUtil(); // Reusable object for accessing useful functions.
    /** Transform from wing local coords to rigid body local. */
	private Matrix4f localToBody = new Matrix4f(); // Transform position by this to convert coords from wing to rigid body object local space. 
	private Matrix4f bodyToLocal = new Matrix4f(); // Transform points by this to convert rigid body local coords to wing local coords. 
                                                   
	private Matrix3f rotationBase = new Matrix3f();
	private Matrix3f rotationScratch = new Matrix3f();
	
	Point3f cornerA = new Point3f();  // Corners of the wing.
	Point3f cornerB = new Point3f();
	Point3f cornerC = new Point3f();
	Point3f cornerD = new Point3f();
	public Point3f bodyPoint = new Point3f();
	
	private Vector3f scratchVector = new Vector3f();
	private Point3f scratchPoint = new Point3f();
	/** Index for airfoil type (lift vs. angle, drag vs.angle relationship). */
	private int airfoilType = 0;
	Vector3f centerOffset = new Vector3f(); // Center of wing in local coordinates.
	
	float dihedralAngle = 0.0f;
	float incidenceAngle = 0.0f;
	float unusedOffset = 0.0f;
	float yawAngle = 0.0f;
	float rollAngle = 0.0f;
    
	// Bounding box of the wing in local coordinates.
	float minX = 9999;
	float maxX = -9999;
	float minZ = 9999;
	float maxZ = -9999;
	float minY = 9999;
	float maxY = -9999;
	
	float leftExtent = 0.0f;
	float rightExtent = 0.0f;
	float backExtent = 0.0f;
	float frontExtent = 0.0f;
	float bottomExtent = 0.0f;
	float topExtent = 0.0f;
	float area = 0.0f;  // Area of wing of this control surface. Used with velocity to determine lift and drag.
	
	private Vector3f offsetVector = new Vector3f(); // Velocity applied to this surface by another object, subtracted from its own velocity.
	public Vector3f liftVector = new Vector3f();  // Lift force in rigid body coordinates.
	public Vector3f forceVector = new Vector3f();  // Lift force in world coordinates.
	public Vector3f dragVector = new Vector3f();
	public Vector3f velocityDirection = new Vector3f();
	public Point3f centerOfPressure = new Point3f();
	
	public Vector3f momentVector = new Vector3f();
	public Vector3f momentArm = new Vector3f();
	public Point3f referencePoint = new Point3f();
	
	float effectiveAngle = 0.0f;
	public float lift = 0.0f; // Scalar lift force.
	public float moment = 0.0f; 
	float sweepDegrees = 0.0f;
	
	/** Measured to the direction of relative airflow across surface. */
	float angleOfAttack = 0.0f;
	
	float windAngle = 0.0f;
	
	float degToRad = (float)(Math.PI / 180.0f); // PI radians = 180 deg.
	
	public boolean unusedFlag = false;
	
	public boolean isEnabled = false;
	
	Point3f trailingPoint = new Point3f(); // Trailing point. Velocity vector full length.
	Point3f previousPoint = new Point3f(); // Trailing point at last iteration. Velocity vector full length.
	Vector3f tempDirection = new Vector3f();
	
	/** Sequence number of this wing section. */
	public int sectionIndex = 0;
	
	// Airfoil types.
	public final static int MODE_SYMMETRIC = 0;
	public final static int MODE_CAMBERED = 1;
	public final static int MODE_REFLEX = 2;

	public String wingName = "none";
	/** Profile drag, added to the table drag coefficient. */
	private float profileDrag = 1.0f;
	/** Scale factor for the drag table coefficient. */
	private float liftScale = 1.0f;
	/** Scale factor for the lift table coefficient. */
	private float liftCoef = 1.0f;
	/** Parameter to scale everything as desired. */
	private float scaleFactor = 0.8f;  
    /** Size of the default wing. */
	private float span = 1.0f;
	
    /** Lift table for airfoil type 0. */
    static float liftAnglesType0[] = { 0f, 5f, 10f, 16f, 20f, 25f, 30f, 45f, 50f, 60f, 80f, 90f };
    static float liftValuesType0[] = { 0f, 0.49f, 0.8f, 0.7f, 0.75f, 0.85f, 1.0f, 1.1f, 1.05f, 0.9f, 0.35f, 0.0f };
	
    /** Lift table for airfoil type 1. */
	static float liftAnglesType1[] = { 0f, 5f, 10f, 12f, 14f, 15f, 17f, 20f, 35f, 40f, 55f, 60f, 90f };
    static float liftValuesType1[] = { 0f, 0.54f, 0.95f, 1.1f, 0.63f, 0.62f, 0.61f, 0.65f, 1.05f, 1.1f, 1.0f, 0.9f, 0.0f };
	
    /** Lift table for airfoil type 2. */
    static float liftAnglesType2[] = { 0f, 5f, 10f, 14f, 16f, 20f, 22f, 35f, 40f, 45f, 50f, 60f, 90f };
	static float liftValuesType2[] = { 0f, 0.5f, 1.0f, 1.1f, 0.6f, 0.61f, 0.63f, 0.9f, 1.05f, 1.06f, 1.02f, 0.65f, 0.0f };
	
	/** Drag table for airfoil type 0. */
	static float dragAnglesType0[] = { 0f, 10f, 11f, 20f, 25f, 30f, 50f, 60f, 70f, 80f, 90f };
	static float dragValuesType0[] = { 0f, 0.02f, 0.11f, 0.3f, 0.4f, 0.6f, 1.3f, 1.5f, 1.7f, 1.8f, 1.81f };
	
	/** Drag table for airfoil type 1. */
	static float dragAnglesType1[] = { 0f, 12f, 14f, 20f, 25f, 60f, 70f, 80f, 90f };
	static float dragValuesType1[] = { 0f, 0.01f, 0.15f, 0.3f, 0.4f, 1.55f, 1.7f, 1.8f, 1.85f };
	
	/** Drag table for airfoil type 2. */
	static float dragAnglesType2[] = { 0f, 10f, 12f, 15f, 17f, 20f, 25f, 50f, 65f, 75f, 90f };
	static float dragValuesType2[] = { 0f, 0.01f, 0.04f, 0.1f, 0.2f, 0.29f, 0.4f, 1.3f, 1.6f, 1.8f, 1.9f };
	
    // Place holder arrays, set to the table used by the current interpolation. Angles are in degrees.
	/** Lift index array, lift corresponding to what angle of attack. */
    static float activeAngles[] = liftAnglesType0;
    /** Lift data array, lift measured at this angle of attack. */ 
    static float activeValues[] = liftValuesType0;
    
    /** Custom lift angles in degrees, 0 to 180, for positive direction movement only. */
    static float customLiftIndex180Pos[] = { 0f, 5f, 10f, 16f, 20f, 25f, 30f, 45f, 50f, 60f, 80f, 90f, 100f, 120f, 130f, 135f, 150f, 155f, 160f, 164f, 170f, 175f, 180f };
    /** Custom Lift data at index angle for positive direction only. */
	static float customLiftData180Pos[] = { 0f, 0.49f, 0.8f, 0.7f, 0.75f, 0.85f, 1.0f, 1.1f, 1.05f, 0.9f, 0.35f, 0.0f, 0.35f, 0.9f, 1.05f, 1.1f, 1.0f, 0.85f, 0.75f, 0.7f, 0.8f, 0.49f, 0.0f };
	/** Custom drag angles in degrees, 0 to 180, for positive direction movement only. */
	static float customDragIndex180Pos[] = { 0f, 10f, 11f, 20f, 25f, 30f, 50f, 60f, 70f, 80f, 90f, 100f, 110f, 120f, 130f, 150f, 155f, 160f, 169f, 170f, 180f };
	/** Custom drag coefficient at index angle for positive direction only. */
	static float customDragData180Pos[] = { 0f, 0.02f, 0.11f, 0.3f, 0.4f, 0.6f, 1.3f, 1.5f, 1.7f, 1.8f, 1.81f, 1.8f, 1.7f, 1.5f, 1.3f, 0.6f, 0.4f, 0.3f, 0.11f, 0.02f, 0.0f };
	/** Custom lift angles for negative direction movement only. */
    static float customLiftIndex180Neg[] = { 0f, 5f, 10f, 16f, 20f, 25f, 30f, 45f, 50f, 60f, 80f, 90f, 100f, 120f, 130f, 135f, 150f, 155f, 160f, 164f, 170f, 175f, 180f };
    /** Custom Lift data at index angle for negative direction only. */
    static float customLiftData180Neg[] = { 0f, 0.49f, 0.8f, 0.7f, 0.75f, 0.85f, 1.0f, 1.1f, 1.05f, 0.9f, 0.35f, 0.0f, 0.35f, 0.9f, 1.05f, 1.1f, 1.0f, 0.85f, 0.75f, 0.7f, 0.8f, 0.49f, 0.0f };
	/** Custom drag angles for negative direction movement only. */
	static float customDragIndex180Neg[] = { 0f, 10f, 11f, 20f, 25f, 30f, 50f, 60f, 70f, 80f, 90f, 100f, 110f, 120f, 130f, 150f, 155f, 160f, 169f, 170f, 180f };
	/** Custom drag coefficient at index angle for negative direction only. */
	static float customDragData180Neg[] = { 0f, 0.02f, 0.11f, 0.3f, 0.4f, 0.6f, 1.3f, 1.5f, 1.7f, 1.8f, 1.81f, 1.8f, 1.7f, 1.5f, 1.3f, 0.6f, 0.4f, 0.3f, 0.11f, 0.02f, 0.0f };
	/**
	 * Filled by readAirfoilFile and kept between calls. A file with fewer data lines leaves arrays
	 * from an earlier read in place.
	 */
	float[] liftIndexPos = null;
	float[] liftDataPos = null;
	float[] dragIndexPos = null;
	float[] dragDataPos = null;
	
	float[] liftIndexNeg = null;
	float[] liftDataNeg = null;
	float[] dragIndexNeg = null;
	float[] dragDataNeg = null;
	float[] unusedData = null;
	
    int sampleIndex = 0;
	int callCount = 0;  // Counter returned by nextSequence.
	
	public float drag = 0.0f;
	
	public float maxSpeed = 3.0f;
	
	private Vector3f velocity = new Vector3f();
	private Vector3f relativeVelocity = new Vector3f();
 	private Vector3f localVelocity = new Vector3f();
 	private Vector3f worldVelocity = new Vector3f();
	
	/** Sets the custom lift table for positive angles of attack.
	@param liftIndex - angles of attack of the table entries.
	@param liftValue - lift coefficients at those angles.
	*/
	public void setCustomLift180Pos( float liftIndex[], float liftValue[] ) 
	{
		if( liftIndex == null || liftValue == null ) {
			return;
		}
         
		validateTables( liftIndex, liftValue );
        if( liftIndex == null )return;
		if( liftValue == null || !tablesValid )return;
		
		// The custom tables are static, so this replaces them for every WingSurface, not just this
		// one. The values are copied into new arrays.
		customLiftIndex180Pos = new float[liftIndex.length];
		customLiftData180Pos = new float[liftIndex.length];
		

		for( int i = 0; i < liftIndex.length; i++ ) {
			customLiftIndex180Pos[i] = liftIndex[i];
			customLiftData180Pos[i] = liftValue[i];
		}
		
	} // setCustomLift180Pos method
    
	/** Sets the custom drag table for positive angles of attack.
	@param dragIndex - angles of attack of the table entries.
	@param dragData - drag coefficients at those angles.
	*/
	public void setCustomDrag180Pos( float dragIndex[], float dragData[] ) 
	{
		if( dragIndex == null || dragData == null ) {
			return;
		}
		 
		validateTables( dragIndex, dragData );
        if( dragIndex == null )return;
		if( dragData == null || !tablesValid )return;
		

		customDragIndex180Pos = new float[dragIndex.length];
		customDragData180Pos = new float[dragIndex.length];
		

		for( int i = 0; i < dragIndex.length; i++ ) {
			customDragIndex180Pos[i] = dragIndex[i];
			customDragData180Pos[i] = dragData[i];
		}
		
	} // setCustomDrag180Pos method
   
	/** Sets the custom lift table for negative angles of attack. Angles and lift data are negated before they are stored.
	@param liftIndex - angles of attack of the table entries.
	@param liftData - lift coefficients at those angles.
    */
	public void setCustomLift180Neg( float liftIndex[], float liftData[] ) 
	{
		if( liftIndex == null || liftData == null ) {
			return;
		}
         
		// Negates the caller's arrays in place, so passing the same arrays again flips them back.
		for( int i=0; i< liftIndex.length && i< liftData.length; i++ ) {
            liftIndex[i] = -liftIndex[i];
			liftData[i] = -liftData[i];
		}
		validateTables( liftIndex, liftData );
        if( liftIndex == null )return;
		if( liftData == null || !tablesValid )return;
		
		customLiftIndex180Neg = new float[liftIndex.length];
		customLiftData180Neg = new float[liftIndex.length];
		

		for( int i = 0; i < liftIndex.length; i++ ) {
			customLiftIndex180Neg[i] = liftIndex[i];
			customLiftData180Neg[i] = liftData[i];
		}
		
	} // setCustomLift180Neg method
    
	/** Sets the custom drag table for negative angles of attack. Angles are negated before they are stored.
	@param dragIndex - angles of attack of the table entries.
	@param dragData - drag coefficients at those angles.
    */
	public void setCustomDrag180Neg( float dragIndex[], float dragData[] ) 
	{
		if( dragIndex == null || dragData == null ) {
			return;
		}
         
		// Negates the caller's angle array in place. The data array is left as given.
		for( int i=0; i < dragIndex.length; i++ ) {
            dragIndex[i] = -dragIndex[i];
		}
			
		validateTables( dragIndex, dragData );
        if( dragIndex == null )return;
		if( dragData == null || !tablesValid )return;
		
		customDragIndex180Neg = new float[dragIndex.length];
		customDragData180Neg = new float[dragIndex.length];
		
		for( int i = 0; i < dragIndex.length; i++ ) {
			customDragIndex180Neg[i] = dragIndex[i];
			customDragData180Neg[i] = dragData[i];
		}
		
	} // setCustomDrag180Neg method
    
    /** Set by validateTables: true when the last tables checked were accepted. */
	private boolean tablesValid = false;
    /** Checks that the tables have equal length, ascending integer angles, and cover 0 to 180 degrees. */
	private void validateTables( float[] index, float[] value ) {
		tablesValid = false;
        if( index == null) {
			value = null;
			return;
		}
        if( value == null) {
			value = null;
			return;
		}
        if( index.length != value.length ) {
			index = null;
			value = null;
			return;
		}
		for(int i=0; i< index.length; i++ ) 
		{
            if( i< (index.length-1) ) 
			{
				if( index[i] >= index[i+1] ) {
					index = null;
					value = null;
					return;
				}
				if( (int)index[i] != index[i] ) {
					index = null;
					value = null;
					return;
				}
			}
		}
        if( index[0] != 0f || index[index.length-1] != 180f ) {
			index = null;
			value = null;
			return;
		}
		
		tablesValid = true;
	} // validateTables method
     
	/** Sets the airfoil type, clamped to 0..3. Type 3 uses the custom tables. */
	public void setAirfoilType( int atype ) 
	{
       // Out-of-range values are clamped rather than rejected: -1 becomes 0, and 7 becomes 3, the
       // custom tables.
       if( atype < 0 )atype = 0;
	   if( atype > 3 )atype = 3;
	   
	   
	   airfoilType = atype;
		
	} // setAirfoilType method
   	/** Gets the airfoil type. */
	public int getAirfoilType() 
	{
		return airfoilType;		
	} // getAirfoilType method
   
   	/** Reads airfoil table of lift and drag vs. angle of attack and sets custom lift and drag table. */
	public void readAirfoilFile( String fileName ) 
	{
		String airfoilDataString = fileName;
		
		System.out.println("WingSurface: readAirfoil data, wing name=" + getWingName() + " file name=" + airfoilDataString );
		
	    try {
            // The name is resolved against the classpath and then opened with FileReader, so it
            // must resolve to a plain file on disk.
            URL url = ClassLoader.getSystemResource( airfoilDataString );
			if( url == null ) {
				System.out.println("WingSurface: readAirfoil data, file name=" + airfoilDataString + " not found, default values used." );
                return;
			}
			String decodedFileString = url.getFile();
		    // A file URL path such as /C:/dir/file becomes C:/dir/file before it is opened.
		    if( decodedFileString.indexOf(':') == 2 ) {
                decodedFileString = decodedFileString.substring(1);
			}
            decodedFileString = SceneUtil.decodeSpaces( decodedFileString );
		           
	        // Read this file ...
		    LineNumberReader dataReader = new LineNumberReader( new FileReader( decodedFileString ) );
			    
	        boolean pastEndOfFile = true;
			int lineTracker = 0;
		    String dataLine;
				
            while( pastEndOfFile ) 
	        {
			    dataLine = dataReader.readLine();

			    if( dataLine == null ) {
                    pastEndOfFile = false;
	   		    } else {
				    // Lines of two characters or fewer, and lines starting with //, are skipped.
				    // The remaining lines are taken in order as positive lift angles, lift data,
				    // drag angles and drag data, then the same four for negative angles. Lines
				    // past the eighth are ignored.
				    if( dataLine.length() > 2 && !dataLine.substring(0,2).equals("//") ) {
						// Data line.
					    lineTracker++;
                  
                        // read colums of number
						if( lineTracker  == 1 )  liftIndexPos = parseFloats( dataLine );
						if( lineTracker  == 2 )  liftDataPos = parseFloats( dataLine );
						if( lineTracker  == 3 )  dragIndexPos = parseFloats( dataLine );
						if( lineTracker  == 4 )  dragDataPos = parseFloats( dataLine );
						
						if( lineTracker  == 5 )  liftIndexNeg = parseFloats( dataLine );
						if( lineTracker  == 6 )  liftDataNeg = parseFloats( dataLine );
						if( lineTracker  == 7 )  dragIndexNeg = parseFloats( dataLine );
						if( lineTracker  == 8 )  dragDataNeg = parseFloats( dataLine );	
					    
			        } 
	
		       } // not end of file
              
               
             }// pastendoffile loop
	         	
			dataReader.close();
            
    	} catch( Exception e ) {
		    e.printStackTrace();
		    System.out.println( e );
		}
		// Runs even after an exception, using whatever was parsed. Setters given a null array
		// return without changing anything.
		setCustomLift180Pos( liftIndexPos, liftDataPos );
		setCustomDrag180Pos( dragIndexPos, dragDataPos );
		setCustomLift180Neg( liftIndexNeg, liftDataNeg );
		setCustomDrag180Neg( dragIndexNeg, dragDataNeg );
        
        System.out.println("SimWing: readAirfoil data ended" );
	} // readAirfoilFile method
     
	/* Turn a string into an array of floats. */
	float[] parseFloats( String dataLine ) 
	{
		float[] result = null;
        Vector dataVector = new Vector();
		// Only spaces separate values. A token containing a tab does not parse and becomes 0.
		StringTokenizer items = new StringTokenizer( dataLine, " ");
		// Collect tokens until the tokenizer throws at the end of the line.
		try {
            int vectorIndex=0;
            while( true ) 
			{
                // nextToken throws once the tokens run out, and that is how this loop ends.
                String thisString = items.nextToken();
			    dataVector.add( vectorIndex++, thisString );

			}
		} catch( Exception e ) {
		    int vSize=0;
		    vSize = dataVector.size();
			// An empty or all-space line yields null, not an empty array.
			if( vSize == 0 ) {
                dataVector = null;
				return null;
			}
		    result = new float[vSize];
			float thisFloat = 0f;
			Double tDouble = new Double(0.0);
            for( int j=0; j< vSize; j++ ) {
               String thisString = (String) dataVector.get( j );
               thisFloat = 0.0f;
			   // A token that is not a number becomes 0 rather than rejecting the line: "5 x 10"
			   // gives {5, 0, 10}.
			   try {
                   tDouble = new Double( thisString );
			       thisFloat = tDouble.floatValue();
				} catch(Exception ee ) {
				}
			   result[j] = thisFloat; 
		    }
			
		}
		dataVector = null;
		
		return result;
	} // parseFloats method
	
	public void setWingName( String stringValue ) 
	{
       wingName = stringValue;
		
	} // setwingName method
   
	public String getWingName() 
	{
       return wingName;		
	} // getWingName method
   
    /** Prints the custom lift and drag tables. */
	public void printCustomData() 
	{
		System.out.println("Wing name=" + getWingName() + " Custom airfoil data:" );
		System.out.println("customLiftIndex180Pos=" + formatArray( customLiftIndex180Pos ) );
		System.out.println("customLiftData180Pos=" + formatArray( customLiftData180Pos ) );
		System.out.println("customDragIndex180Pos=" + formatArray( customDragIndex180Pos ) );
		System.out.println("customDragData180Pos=" + formatArray( customDragData180Pos ) );
		
		System.out.println("customLiftIndex180Neg=" + formatArray( customLiftIndex180Neg ) );
		System.out.println("customLiftData180Neg=" + formatArray( customLiftData180Neg ) );
		System.out.println("customDragIndex180Neg=" + formatArray( customDragIndex180Neg ) );
		System.out.println("customDragData180Neg=" + formatArray( customDragData180Neg ) );
		
	} // printCustomData method
    
    String formatArray( float ia[] ) 
	{
		String outString = "";
		if( ia == null ) return "null array";
		
		for( int i=0; i<ia.length; i++ ) {
           outString = outString + ia[i] +" ";
		}
        return outString;
	} // formatArray
    
    /** Creates a default wing surface with an identity transform. */
    public WingSurface( String wingNameString ) 
	{
        wingName = wingNameString;
		
		Matrix3f rotationNone = new Matrix3f();
        rotationNone.setIdentity();
		Vector3f offsetNone = new Vector3f();
        configure( wingNameString, rotationNone, offsetNone, 
			       new Point3f( span, 0f, span/2f ),  
			       new Point3f( 0f, 0f, span/2f ),  
			       new Point3f( 0f, 0f, -span/2f ),  
			       new Point3f( -span/2f, 0f, -span/2f ), 0 
			     );
	}
   
    /** Creates a wing surface with the given transform and corner points. */
    public WingSurface( String wingNameString, Matrix3f m, Vector3f offsetVector, 
		                Point3f pPosition, Point3f pLift, Point3f pDrag, Point3f pTorque, int seqValue ) 
	{
		configure( wingNameString, m, offsetVector, pPosition, pLift, pDrag, pTorque, seqValue );
		
	}
    /** Sets the name, transform and corner points of the wing, and derives its bounding box and area.
    @param wingNameString - name of the wing for reference.
    @param m wing rotation from local to body frame.
    @param offsetVector is the offset of the wing from the body centre.
    @param pPosition one corner of the wing model.
    */
    public void configure( String wingNameString, Matrix3f m, Vector3f offsetVector, 
		                Point3f pPosition, Point3f pLift, Point3f pDrag, Point3f pTorque, int seqValue ) 
	{
		wingName = wingNameString;
        // Corner points are kept by reference, not copied.
        cornerA = pPosition;
		cornerB = pLift;
		cornerC = pDrag;
		cornerD = pTorque;
        
        this.setTransform( m, offsetVector );
		
        /** determine bounding box. */
        minX = pLift.x;
		// The x range runs from pLift.x to pPosition.x and the z range from pDrag.z to
		// pPosition.z. The y range comes from pPosition.y alone, and pTorque is only stored.
		// Corners must be passed in this order.
		maxX = pPosition.x;
		
		minY = pPosition.y;
		maxY = pPosition.y;

        minZ = pDrag.z;
		maxZ = pPosition.z;
		
		// Default wing: x 0..1 and z -0.5..0.5 give centre (0.5, 0, 0), left and back extents of
		// -0.5, and area 1.
		centerOffset.x = (minX + maxX)/2.0f;
		centerOffset.y = (minY + maxY)/2.0f;
		centerOffset.z = (minZ + maxZ)/2.0f;
		
		leftExtent = minX - centerOffset.x;
		rightExtent = maxX - centerOffset.x;
		
		bottomExtent = minY - centerOffset.y;
		topExtent = maxY - centerOffset.y;
		
		backExtent = minZ - centerOffset.z;
		frontExtent = maxZ - centerOffset.z;
		
        // setCoefficients and setArea overwrite this value.
        area = (maxX - minX) * (maxZ - minZ);
        this.sectionIndex = seqValue;
		
	} // configure method
    
    
    /** Sets the rotation and translation used to convert points from wing local coords to rigid body coords. */
	public void setTransform( Matrix3f m, Vector3f offsetV ) 
	{
	    localToBody.setIdentity();
	    localToBody.setRotation( m );
		localToBody.setTranslation( offsetV );
		// bodyToLocal is recomputed only here, so localToBody must be changed only through this
		// method to keep the two inverse to each other.
		bodyToLocal.invert( localToBody );
		
	} // setTransform method
   
    public Matrix4f getLocalToBody() 
	{
       return localToBody;
	} // getLocalToBody method
   
    public Matrix4f getBodyToLocal() 
	{
		return bodyToLocal;
	}
   
    /** Sets coefficients. */
    public void setCoefficients( float pArea, float pLiftCoef, float pLiftScale, float pProfileDrag    ) 
	{
        // Stored without scaleFactor, unlike the single-value setters. A liftCoef of 1.0 set here
        // reads back as 1.25 from getLiftCoef.
        area = pArea;
        liftCoef = pLiftCoef;
        liftScale = pLiftScale;
		profileDrag = pProfileDrag;
        
	} // setCoefficients method
   
    /** Scaled profile drag. */
    public void setProfileDrag( float value ) 
	{
		// Stored as value * 0.8 and divided back out by the getter, so setProfileDrag(1) then
		// getProfileDrag() returns 1.
		profileDrag = value * scaleFactor;
	} // setProfileDrag method
    
    public float getProfileDrag(  ) 
	{
        return profileDrag / scaleFactor;	
	} // getProfileDrag method
   
    /** Scaled lift scale. */
    public void setLiftScale( float value ) 
	{
		liftScale = value * scaleFactor;
	} // setLiftScale method
    
    public float getLiftScale(  ) 
	{
        return liftScale / scaleFactor;	
	} // getLiftScale method
    
    /** Scaled lift coef. */
    public void setLiftCoef( float value ) 
	{
		liftCoef = value * scaleFactor;
	} // setLiftCoef method
    
    public float getLiftCoef(  ) 
	{
        return liftCoef / scaleFactor;	
	} // getLiftCoef method
    
    public void setArea( float pArea ) 
	{
		area = pArea;
	} // setArea method
    
    public float getArea( ) 
	{
		return area;
	} // getArea method
    
	public int nextSequence() 
	{
        // Returns 0 on the first call, then 1, 2 and so on.
        int returnValue = callCount;
        callCount++;
        return returnValue;
		
	} // nextSequence method
    
    /** Sets the sample index. */
	public void setSampleIndex( int seqValue ) 
	{
        this.sampleIndex = seqValue;
	} // setSampleIndex method
    
    /** Draws the wing outline. */
    public void drawOutline( LineRenderer lines, RigidBody rigidBody  ) 
	{
		try {

        Point3f a0 = new Point3f( maxX, minY, minZ );
        Point3f a1 = new Point3f( maxX , minY, maxZ );
        Point3f a2 = new Point3f( minX, minY, maxZ );	
	    Point3f a3 = new Point3f( minX, minY, minZ );
 
        localToBody.transform( a0 );
        localToBody.transform( a1 );
        localToBody.transform( a2 );
        localToBody.transform( a3 );		
		
        rigidBody.getWorldMatrix().transform( a0 );
        rigidBody.getWorldMatrix().transform( a1 );
        rigidBody.getWorldMatrix().transform( a2 ); 
        rigidBody.getWorldMatrix().transform( a3 );           

            lines.addLine( a0, a1, ColorRGBA.red );
            lines.addLine( a1, a2, ColorRGBA.red );
            lines.addLine( a2, a3, ColorRGBA.red );
            lines.addLine( a3, a0, ColorRGBA.red );
		} catch( Exception e ) {
		}
		
	} // drawOutline method
   
   
    /** Draws current forces on this surface. */
    public void drawForceVectors( LineRenderer lines, RigidBody rigidBody   ) 
	{
		try {

        // centerOfPressure is already in rigid body coordinates, so only the world matrix is
        // applied.
        Point3f a0 = new Point3f( centerOfPressure );
		rigidBody.getWorldMatrix().transform( a0 );
		
        Vector3f forceVector2 = new Vector3f( this.forceVector );
		Vector3f vector2 = new Vector3f( this.velocityDirection );
		Vector3f vector3 = new Vector3f( forceVector2 );
		vector3.add( vector2 );

        lines.addLine( a0, forceVector2, ColorRGBA.gray, ColorRGBA.blue );
        lines.addLine( a0, vector2, ColorRGBA.gray, ColorRGBA.white );
        lines.addLine( a0, vector3, ColorRGBA.gray, ColorRGBA.yellow );
		
		} catch( Exception e ) { }
		
	} // drawForceVectors method
   
    /** Draws the normalized net force on this surface. */
	public void drawNormalizedForce( LineRenderer lines, RigidBody rigidBody   ) 
	{
		try {

        Point3f a0 = new Point3f( centerOfPressure );
		rigidBody.getWorldMatrix().transform( a0 );
		
		Vector3f forceVector2 = new Vector3f( this.forceVector );
		Vector3f vector2 = new Vector3f( this.velocityDirection );
		
		Vector3f vector3 = new Vector3f( forceVector2 );
		vector3.add( vector2 );
		
		vector3.normalize();

        lines.addLine( a0, vector3, ColorRGBA.gray, ColorRGBA.yellow );
		
		} catch( Exception e ) {}
		
	} // drawNormalizedForce method

    /** Draws current moment on this surface. */
	public void drawMoment( LineRenderer lines, RigidBody rigidBody  ) 
	{
		try {

        Point3f a0 = new Point3f( 0f, 0f, 0f );
        getLocalToBody().transform( a0 );
        rigidBody.getWorldMatrix().transform( a0 );
                   		
				Vector3f moment2 = new Vector3f( this.momentVector );
				rigidBody.getWorldMatrix().transform( moment2 );
				moment2.scale( 0.01f );
				
        lines.addLine( a0, moment2, ColorRGBA.white, ColorRGBA.white );
       
		} catch( Exception e ) {}
		
	} // drawMoment method
    
    /** Draws current x(red), y(white), and z(blue) axes. */
	public void drawAxes( LineRenderer lines, RigidBody rigidBody ) 
	{
		try {

        Vector3f xAxis = new Vector3f( 1.0f, 0f, 0f );
        Vector3f yAxis = new Vector3f( 0.0f, 1f, 0f );
        Vector3f zAxis = new Vector3f( 0.0f, 0f, 1f );
		
        // Transformed as vectors, so translation is dropped and the axes are directions drawn from
        // a0.
        localToBody.transform( xAxis );
        localToBody.transform( yAxis );
        localToBody.transform( zAxis );
		
        rigidBody.getWorldMatrix().transform( xAxis );
        rigidBody.getWorldMatrix().transform( yAxis );
        rigidBody.getWorldMatrix().transform( zAxis );
        
        
		Point3f a0 = new Point3f( 0f, 0f, 0f );
        getLocalToBody().transform( a0 );
        rigidBody.getWorldMatrix().transform( a0 );
		
        lines.addLine( a0, xAxis, ColorRGBA.red );
        lines.addLine( a0, zAxis, ColorRGBA.blue );
        lines.addLine( a0, yAxis, ColorRGBA.white );
       
		} catch( Exception e ) {}
		
	} // drawAxes method

	Vector4f crossProduct( Vector3f a, Vector4f b ) 
	{
        // Cross product of a with the xyz of b. The w of b is ignored and the result's w is 0.
        return new Vector4f( a.y * b.z - b.y * a.z, a.z * b.x - b.z * a.x, a.x * b.y - b.x * a.y, 0f  );
	} // crossProduct method
   
    /** Gets the lift coefficient for the current airfoil type. Tables use degrees.
	    @param angle in degrees.
	 */
	public float liftForAngle( float angle ) 
	{
		int type = airfoilType;
		float inputAngle;
		if( type == 3 ) {
           // Custom chart value. 0 to 180 degrees only.
		   return interpolateCustomLift( angle, type );
		} else {
            // Standard tables use 0 to 90 angles.
			inputAngle = angle;
			// Folds the angle to 0..90 with the sign restored below. 120 gives 60, so 0.9 on type
			// 0, and -120 gives -0.9.
			if( angle > 90f ) {
                inputAngle = -180f + angle;
			} else if( angle < -90f ){
			    inputAngle =  180f + angle;
			}
            inputAngle = Math.abs( inputAngle );
            float absResult = interpolateLift( inputAngle, type );
            if( angle < 0f ) absResult = -absResult;
            return absResult;
        }
		
	} // liftForAngle method
    
    /** Interpolate lift on table. */
    private static float interpolateLift( float angle, int localType ) 
	{
		float result = 0f;
        if( localType < 0 ) localType = 0;
		if( localType > 3 ) localType = 3;
		if( localType == 0 ) {
            // activeAngles and activeValues are static, so this reassigns the pair for every
            // instance.
            activeAngles = liftAnglesType0;
            activeValues = liftValuesType0;
		} else if( localType == 1 ) {
            activeAngles = liftAnglesType1;
            activeValues = liftValuesType1;
		} else if( localType == 2 ) {
            activeAngles = liftAnglesType2;
            activeValues = liftValuesType2;
		}
		if( angle < 0f )angle = 0f;
		if( angle > 90f )angle = 90f;
		// The first table entry is 0 and the angle is clamped to at least 0, so a match never
		// happens at i = 0 and i-1 is never -1. Example on type 0 at 7.5 degrees: 0.49 + 2.5 *
		// (0.31 / 5) = 0.645.
		for(int i=0; i<activeAngles.length; i++ ) {
			if( angle < activeAngles[i] ) {
				// interpolate
				float deltaY = activeValues[i] - activeValues[i-1];
				float deltaX = activeAngles[i] - activeAngles[i-1];
				float slope = deltaY / deltaX;
				return activeValues[i-1] + (angle - activeAngles[i-1]) * slope;
			}
		}
		// An angle at or past the last entry matches nothing and returns 0.
		return result;		
	} // interpolateLift method
    
    private static float interpolateCustomLift( float angle, int localType ) 
	{
		
        if( localType < 0 ) localType = 0;
		if( localType > 3 ) {
			int maxType = 3;
		}
		
		activeAngles = customLiftIndex180Pos;
		activeValues = customLiftData180Pos;
	
		float lift = 0.0f; // Just to be safe.
        float sign = 1.0f;
		// A negative angle reads the negative-direction table with its magnitude, and the result
		// is negated.
		if( angle < 0f ) {
            sign = -1f;
			angle = -angle;
		    activeAngles = customLiftIndex180Neg;
		    activeValues = customLiftData180Neg;
		}
		if( angle < 0f )angle = 0f;
		if( angle > 180f )angle = 180f;
		
		for(int i=0; i<activeAngles.length; i++ ) {
			if( angle < activeAngles[i] ) {
				// interpolate
				float deltaY = activeValues[i] - activeValues[i-1];
				float deltaX = activeAngles[i] - activeAngles[i-1];
				float slope = deltaY / deltaX;
				lift = activeValues[i-1] + (angle - activeAngles[i-1]) * slope;
				return lift * sign;
			}
		}
		return lift * sign;
		
	} // interpolateCustomLift method
    
	/** Gets the drag coefficient for the current airfoil type. */
	public float dragForAngle( float angle ) 
	{
		int type = airfoilType;
		float inputAngle = angle;
		if( type != 3 ) {
           // Standard table.
           inputAngle = angle;
		   // Same folding as for lift, but no sign is applied afterwards. 120 and -120 both read
		   // 60, giving 1.5 on type 0.
		   if( angle > 90f ) {
               inputAngle = -180f + angle;
		   } else if( angle < -90f ){
			   inputAngle =  180f + angle;
		   }
		   if( inputAngle < 0f ) inputAngle = -inputAngle;
		}
		float absResult = 0f;
		if( type == 0 ) {
			activeAngles = dragAnglesType0;
			activeValues = dragValuesType0;
            if( inputAngle < 0f )inputAngle = 0f;
		    if( inputAngle > 90f )inputAngle = 90f;
		} else if( type == 1 ) {
            activeAngles = dragAnglesType1;
			activeValues = dragValuesType1;
			if( inputAngle < 0f )inputAngle = 0f;
		    if( inputAngle > 90f )inputAngle = 90f;
		} else if( type == 2 ) {
            activeAngles = dragAnglesType2;
			activeValues = dragValuesType2;
            if( inputAngle < 0f )inputAngle = 0f;
		    if( inputAngle > 90f )inputAngle = 90f;
		} else {
			activeAngles = customDragIndex180Pos;
			activeValues = customDragData180Pos;
			
			if( inputAngle < 0f ) {
                inputAngle = -inputAngle;
				activeAngles = customDragIndex180Neg;
			    activeValues = customDragData180Neg;
				if( inputAngle < 0f )inputAngle = 0f;
			    if( inputAngle > 180f )inputAngle = 180f;
			}
		}
		
		for(int i=0; i<activeAngles.length; i++ ) {
			if( (inputAngle) < activeAngles[i] ) {
				// interpolate
				float deltaY = activeValues[i] - activeValues[i-1];
				float deltaX = activeAngles[i] - activeAngles[i-1];
				float slope = deltaY / deltaX;
				return activeValues[i-1] + ((inputAngle) - activeAngles[i-1]) * slope;
			}
		}
		return ( inputAngle >= activeAngles[activeAngles.length-1] ) ? activeValues[activeValues.length-1] : absResult;

	} // dragForAngle method
     
    /** Interpolate drag on table. */
    private static float interpolateDrag( float absAngle, int localType  ) 
	{
        float result = 0f;
        if( localType < 0 ) localType = 0;
		if( localType > 3 ) localType = 3;
		if( localType == 0 ) {
            activeAngles = dragAnglesType0;
            activeValues = dragValuesType0;
            if( absAngle < 0f )absAngle = 0f;
		    if( absAngle > 90f )absAngle = 90f;
		} else if( localType == 1 ) {
            activeAngles = dragAnglesType1;
            activeValues = dragValuesType1;
			if( absAngle < 0f )absAngle = 0f;
		    if( absAngle > 90f )absAngle = 90f;
		} else if( localType == 2 ) {
            activeAngles = dragAnglesType2;
            activeValues = dragValuesType2;
			if( absAngle < 0f )absAngle = 0f;
		    if( absAngle > 90f )absAngle = 90f;
		}
		for(int i=0; i<activeAngles.length; i++ ) {
			if( absAngle < activeAngles[i] ) {
				// interpolate
				float deltaY = activeValues[i] - activeValues[i-1];
				float deltaX = activeAngles[i] - activeAngles[i-1];
				float slope = deltaY / deltaX;
				result = activeValues[i-1] + (absAngle - activeAngles[i-1]) * slope;
				return result;
			}
		}
		return ( absAngle >= activeAngles[activeAngles.length-1] ) ? activeValues[activeValues.length-1] : result;

	} // interpolateDrag method
    
    private static float interpolateCustomDrag( float absAngle, int localType 	) 
	{
        float result = 0f;
        if( localType < 0 ) localType = 0;
		if( localType > 3 ) localType = 3;
		
		activeAngles = customDragIndex180Pos;
		activeValues = customDragData180Pos;
		
		if( absAngle < 0f ){
		    absAngle = -absAngle;
			activeAngles = customDragIndex180Neg;
			activeValues = customDragData180Neg;
			if( absAngle < 0f )absAngle = 0f;
		    if( absAngle > 180f )absAngle = 180f;
		}
		
		for(int i=0; i<activeAngles.length; i++ ) {
			if( absAngle < activeAngles[i] ) {
				// interpolate
				float deltaY = activeValues[i] - activeValues[i-1];
				float deltaX = activeAngles[i] - activeAngles[i-1];
				float slope = deltaY / deltaX;
				result = activeValues[i-1] + (absAngle - activeAngles[i-1]) * slope;
				return result;
			}
		}
		return ( absAngle >= activeAngles[activeAngles.length-1] ) ? activeValues[activeValues.length-1] : result;

	} // interpolateCustomDrag method
    
    /** Updates the position the surface is considered to be at after forces are applied. */
    public void updatePreviousPoint( RigidBody rigidBody )
	{
        // Copy start of control surface point, which is at the center of the surface.
        previousPoint.x = centerOffset.x;
		// Must compute the same point as updateForces (wing centre at y = 0), or the velocity will
		// include the gap between the two points.
		previousPoint.y = 0f;
		previousPoint.z = centerOffset.z;
		this.getLocalToBody().transform( previousPoint );
		rigidBody.getWorldMatrix().transform( previousPoint );
		   
	} // updatePreviousPoint

    /** Sets the velocity applied to this surface by another object. It is subtracted from the surface's own velocity. */
	public void setOffset( float offsetX, float offsetY, float offsetZ ) 
	{
		offsetVector.x = offsetX;
		offsetVector.y = offsetY;
		offsetVector.z = offsetZ;
		
	} // setOffset method

    
	/**
	 * updateForces replaces this field with a new object on every call, so a reference kept from
	 * an earlier call keeps the old value.
	 */
	public Vector3f getVelocity()
    {
		return velocity;
	}
	
	public Vector3f getRelativeVelocity()
    {
		return relativeVelocity;
	}
	
	public Vector3f getWorldVelocity() { return worldVelocity; }
	
	public Vector3f getLocalVelocity() { return localVelocity; }
    
    /** Updates lift and drag on this surface from its motion since the last update. */
    public void updateForces( RigidBody rigidBody ) 
	{
		// Velocity vector full length.
		this.trailingPoint.x = centerOffset.x; // Copy start of control surface point, which is at the center of the surface.
		this.trailingPoint.y = 0f;
		this.trailingPoint.z = centerOffset.z;
		this.getLocalToBody().transform( this.trailingPoint );
		rigidBody.getWorldMatrix().transform( this.trailingPoint );
		
		// Velocity is the distance the point has moved in one time step.
		velocity = new Vector3f();
		// previousPoint must be the same surface point from the previous step, set by
		// updatePreviousPoint or the last call. Before either has run it is the origin, so the
		// first velocity is the distance from the origin divided by timeStep.
		velocity.x = (this.trailingPoint.x - this.previousPoint.x) // Position traveled
				   / rigidBody.world.timeStep; // Velocity in coords per second.
		velocity.y = (this.trailingPoint.y - this.previousPoint.y)
				   / rigidBody.world.timeStep;
		velocity.z = (this.trailingPoint.z - this.previousPoint.z) // Position traveled
				   / rigidBody.world.timeStep; // Velocity in coords per second.
		
		// Subtract the offset velocity, if any.
		relativeVelocity = new Vector3f();
		// Only this value has the offset velocity removed. getVelocity still includes it.
		relativeVelocity.x = (this.trailingPoint.x - this.previousPoint.x) / rigidBody.world.timeStep - offsetVector.x;
		relativeVelocity.y = (this.trailingPoint.y - this.previousPoint.y) / rigidBody.world.timeStep - offsetVector.y;
		relativeVelocity.z = (this.trailingPoint.z - this.previousPoint.z) / rigidBody.world.timeStep - offsetVector.z;

		// Stored before the transforms below, so the next call measures motion from this step's
		// position.
		this.previousPoint.set( this.trailingPoint );
		
		// Convert back to objects local coordinates.
		this.localVelocity = new Vector3f();
		// Only the rotation of the inverse world matrix is applied, which is what a velocity
		// needs.
		this.localVelocity.set( relativeVelocity );
		rigidBody.getInverseWorldMatrix().transform( this.localVelocity );
		
		// Convert to wing local coordinates.
		worldVelocity = new Vector3f();
	    // Despite its name, this holds the velocity in wing local coordinates, the frame the angle
	    // of attack is measured in.
	    worldVelocity.set( localVelocity );
		bodyToLocal.transform( worldVelocity );
		
		Vector3f deltaLocalNorm = new Vector3f( worldVelocity );
		sceneUtil.normalize( deltaLocalNorm );
		// Asin of the normalized y component, converted to degrees. Air moving downward through
		// the wing (y = -0.5) gives +30.
		angleOfAttack =  -(float)Math.asin( deltaLocalNorm.y ) / degToRad; // Angle between velocity vector and the wing plane.
        
        // Uses the larger of the x and z components to decide forward or backward travel. On a
        // tie, z decides.
        float absX = this.worldVelocity.z;
		if( Math.abs(this.worldVelocity.x) > Math.abs( this.worldVelocity.z) ) {
			absX =  this.worldVelocity.x;  // Take component with large magnitude.
		}
		if( sceneUtil.sign( absX )  < 0 ) {
			// Travelling backwards, correct AOA.
			if( angleOfAttack > 0f ) {
				// Backward travel maps 30 to 150 and -30 to -150, so the angle spans -180 to 180.
				angleOfAttack = 90f + (90f - angleOfAttack);
			} else {
                angleOfAttack = -(180f + angleOfAttack);
			}
		}
		
		// Convert AOA of wing and velocity to symmetrical chart value.
		effectiveAngle = angleOfAttack;
		// Folds the angle back into -90..90 for the standard tables. 150 becomes -30 and -150
		// becomes 30.
		if( angleOfAttack > 90f ) {
            effectiveAngle = -180f + angleOfAttack;
		} else if( angleOfAttack < -90f ){
			effectiveAngle =  180f + angleOfAttack;
		}
		
		// Place center of pressure.	
		float steadyX = 1.0f - Math.abs( effectiveAngle )/90f;
		float positionFactor = 0.5f; // Position of cp.

		centerOfPressure = new Point3f( deltaLocalNorm.x, 0f, deltaLocalNorm.z );
		sceneUtil.normalize( centerOfPressure );
		// With the default wing (leftExtent -0.5, centre x 0.5), travel along +x at 30 degrees
		// puts the centre of pressure at x = 0.5 * 0.667 * 0.5 + 0.5 = 0.667.
		centerOfPressure.x = -centerOfPressure.x * leftExtent * steadyX * positionFactor + centerOffset.x;  // Offset from the center falls off as angle increases.
		centerOfPressure.z = -centerOfPressure.z * backExtent * steadyX * positionFactor + centerOffset.z;  // Offset from the center falls off as angle increases.

		// After this the centre of pressure is in rigid body coordinates, not world.
		this.getLocalToBody().transform( this.centerOfPressure );
        
        float absoluteRotorSpeed = worldVelocity.length();
        float constant1 = 0f;
		float constant2 = 0f;

   		if( airfoilType < 3 ) 
		{ 
			
				// Force grows with the square of speed. Area 1, liftCoef 1, speed 2 and 7.5
				// degrees on type 0 give 1 * 1 * 4 * 0.645 = 2.58.
				constant1 = area * liftCoef * absoluteRotorSpeed * absoluteRotorSpeed * interpolateLift( Math.abs( effectiveAngle ), airfoilType );
  			    // The table lookup uses the folded magnitude, so the sign is taken from the
  			    // unfolded angle of attack.
  			    lift  = constant1 * sceneUtil.sign( angleOfAttack );
		
			    // Drag uses liftScale on the table value plus a fixed 4% of profileDrag, so the
			    // drag is above zero even where the table gives 0.
			    constant2 = area * absoluteRotorSpeed * absoluteRotorSpeed * (liftScale * interpolateDrag( Math.abs( effectiveAngle ), airfoilType ) + profileDrag * 0.04f );
		}  else {
			// Custom chart.
			
				constant1 = area * liftCoef * absoluteRotorSpeed * absoluteRotorSpeed * interpolateCustomLift( (angleOfAttack), airfoilType );
  			    // The custom tables take the full -180..180 angle directly, with no folding and no
  			    // separate sign.
  			    lift = constant1;

			    constant2 = area * absoluteRotorSpeed * absoluteRotorSpeed * (liftScale * interpolateCustomDrag( angleOfAttack, airfoilType ) + profileDrag * 0.04f );
		}
		
		drag = constant2;
		lift = sceneUtil.sanitize( lift );
		drag = sceneUtil.sanitize( drag );

		// The test is false for NaN, so an undefined angle also takes the zero branch. The vectors
		// are scaled in place, so references held by callers read zero too.
		if( !( (Math.abs(effectiveAngle) < 89.99f) && (Math.abs(effectiveAngle) > 0.01f) ) ) {
			// No forces near 0 or 90 degrees angle of attack, or for an undefined angle.
			lift = 0.0f;
			drag = 0.0f;
			dragVector.scale( 0f );
			velocityDirection.scale( 0f );
	        liftVector.scale( 0f );
			forceVector.scale( 0f );
		} else {
			forceVector = new Vector3f( 0f, 1f, 0f ); // Rotated to be perpendicular to the velocity.

			Vector3f dragDirectionTemp1 = new Vector3f();
			Vector3f dragDirectionTemp2 = new Vector3f();
		    dragDirectionTemp1.set( deltaLocalNorm );
			
			dragDirectionTemp2.cross( forceVector, dragDirectionTemp1 );   // perpendicular to forceVector
			// Double cross product: with unit velocity v, v × (up × v) is the part of up
			// perpendicular to v, with length equal to the cosine of the angle of attack. At 30
			// degrees that length is 0.866, so lift is scaled by it.
			forceVector.cross( dragDirectionTemp1, dragDirectionTemp2 ); // perpendicular to velocity
			
			// Keeps the direction upward in wing coordinates, so the sign of the force comes only
			// from lift.
			if( forceVector.y < 0f ) 
				forceVector.scale( -1f );
	        forceVector.scale( lift ); // Lift is applied here.
			
			// Matrix4f.transform on a Vector3f applies only the rotation, so liftVector is a
			// body-frame direction and forceVector, after the next transform, a world-frame
			// direction.
			localToBody.transform( forceVector );
			this.liftVector.set( forceVector );
			
			rigidBody.getWorldMatrix().transform( forceVector );
			
			// dragVector is built from the body-frame velocity, and velocityDirection from the
			// world-frame relative velocity.
			dragVector.set( localVelocity );  // Drag applies in the direction the wing section is traveling.
			velocityDirection.set( relativeVelocity );  // Drag applies in the direction the wing section is traveling.
			
			dragVector.normalize();
			velocityDirection.normalize();
			
			dragVector.scale( -drag );  // Opposite direction of local velocity.
			velocityDirection.scale( -drag );
			 
			SceneUtil.sanitize( forceVector );
			SceneUtil.sanitize( liftVector );
			SceneUtil.sanitize( centerOfPressure );
			SceneUtil.sanitize( angleOfAttack );
			SceneUtil.sanitize( lift );
		} // angle is not 0 or 90 degrees
		
	} // updateForces method
	
} // WingSurface class
