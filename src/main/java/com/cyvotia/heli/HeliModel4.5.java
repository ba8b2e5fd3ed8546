/*
 * Loads a helicopter model's flight, geometry, servo, gyro, autopilot and rendering parameters
 * from a text resource. The values go into fields of this class, fields it inherits, and the
 * shared options, flight and RenderState objects. readParams finds the resource through the system
 * class loader, reads it line by line, splits each line on spaces into a keyword and its values,
 * and assigns every field whose keyword matches; unknown keywords are ignored. Only after the
 * whole file is read does it clamp a few values and call deriveParams and finishSetup, so those
 * two see the complete raw parameter set. Field initializers give the defaults for any keyword the
 * file omits.
 */
package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.render.RenderState;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 *  Helicopter model. Holds the flight parameters of the model,
 *  which are read from a "keyword value ..." parameter file.
 */

public class HeliModel4 extends ModelBase {

  /**
   * These fields have no access modifier, so other classes in com.cyvotia.heli can read them
   * directly. Each one keeps its initializer value unless the parameter file has a line with the
   * matching keyword.
   */
  float flybarDelayCoef = 0.3f;
  float flybarSwashMix = 1.0f;
  float maxHeadRollRate = 1.8f;
  float maxHeadPitchRate = 1.4f;
  float flyBarMixRate = 1.8f;
  float cyclicForceCoef = 2.0f;
  float cyclicPowerReduceCoef = 0.3f;
  /**
   * readParams only writes the private fields that carry a keyword mapping. Fields with no
   * keyword, such as headFlexCoef's neighbours pitchUpCoef or lengthFactor, keep their initializer
   * until a line such as "pitchUpCoef" or "translationalThrustCoef" overwrites them.
   */
  private float rotorFlexCoef = 1.0f;
  private float bladeFlexCoef = 0.8f;
  private float bladeRelStallDeg = 0.1f;
  private float verNumber = 0.0f;
  private float massFlag = 1.0f;
  /**
   * Filled by the "thrustVector" keyword, not by a keyword with this field's own name. A parsed
   * line always stores 1.0 as the fourth component, whatever the file says.
   */
  private Vector4f thrustVector2 = new Vector4f( 0.0f, 1.0f, -0.08f, 0.0f );
  private float deltaAngle = 15.0f;
  /**
   * Declared volatile, so a write from readParams becomes visible to any other thread that later
   * reads these engine coefficients, without extra locking.
   */
  private volatile float enginePowerCoef = 1.0f;
  private volatile float engineBogDownCoef = 10.0f;
  private volatile float engineSpeedUpCoef = 1.0f;
  private float headFlexCoef = 1.0f;
  private float lengthFactor = 0.0f;
  private float pitchUpCoef = 0.0f;
  private float conningCoef = 0.0f;
  private float governorOn = 1.0f;
  private float bladeMass = 0.1f;
  /**
   * Five-entry table filled in place by the "throtCurve1" line. The array object itself is never
   * replaced, so any reference taken before readParams sees the new values.
   */
  private float[] forceTableA = { 0.0f, 0.5f, 0.8f, 0.8f, 0.8f };
  /**
   * Filled in place by the "throtCurve2" line, in the same way as forceTableA.
   */
  private float[] forceTableB = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
  private float loPitch = -10.0f;
  private float hiPitch = 10.0f;
  /**
   * Each curve holds exactly five points. readParams writes all five indexes from one line, so a
   * line with fewer than five numbers throws and stops the whole read.
   */
  private float[] pitchCurve1 = { -1.0f, 0.0f, 6.11f, 8.0f, 10.0f };
  private float[] pitchCurve2 = { -10.0f, -5.0f, 0.0f, 5.0f, 10.0f };
  private float[] tailPitchCurve1 = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
  private float[] tailPitchCurve2 = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
  private float useModelInitPos = 0.0f;
  /**
   * Replaced by a new Point3f when the file has an "initModelPos" line; the matching
   * "useModelInitPos" keyword sets the separate flag above.
   */
  private Point3f initModelPos = new Point3f( 2.0f, 0.02f, -5.0f );
  private Point3f initModelRot = new Point3f( 0.0f, 2.5132742f, 0.0f );
  /**
   * Four-component points whose fourth value is 1.0, and readParams keeps that value at 1.0
   * whenever it rebuilds one of them from the file.
   */
  private Point4f tailEnd = new Point4f( 0.9f, -0.1f, 0.0f, 1.0f );
  private Point4f frontLeftSkid = new Point4f( -0.2f, -0.21f, -0.12f, 1.0f );
  private Point4f frontRightSkid = new Point4f( -0.2f, -0.21f, 0.12f, 1.0f );
  private Point4f backLeftSkid = new Point4f( 0.23f, -0.21f, -0.12f, 1.0f );
  private Point4f backRightSkid = new Point4f( 0.23f, -0.21f, 0.12f, 1.0f );
  /**
   * Set by the "skidScale" keyword.
   */
  private float gripScale = 1.0f;
  private float vertAngle = 0.5f;
  /**
   * Both crash-speed defaults are above 200, so unless the file sets them to 200 or less, the
   * clamp after the read loop replaces them. Example: with no "vertCrashSpeed" line, 110000
   * becomes 5.
   */
  private float vertCrashSpeed = 110000.0f;
  private float tailCrashSpeed = 9000.0f;
  private float dragCoef = 0.2f;
  private float dragArea = 0.1f;
  private float energyCoef = 0.006f;
  private float mainBladesCoef = 0.002f;
  private float groundLevel = -0.21f;
  private float rotorLiftCoef = 0.025f;
  private float bladeLiftCoef = 1.0f;
  private float cycExpo = 0.35f;
  private float rudExpo = -0.25f;
  private float modelIsElectric = 0.0f;
  private float mode = 0.0f;
  private float autoExtraGainCoef = 0.0f;
  private float autoLowRPMGainCoef = 50.0f;
  private float autoDownGainCoef = 35.0f;
  /**
   * Copies topMainRotRPM once, when the object is constructed, before readParams runs. A
   * "topMainRotRPM" line in the file does not update this field; only a "topAutoRPM" line changes
   * it.
   */
  private float topAutoRPM = topMainRotRPM;
  private float modelType = 0.0f;
  /**
   * Has no initializer, so it starts at 0.0f until a "setupComplete" line sets it.
   */
  private float setupComplete;
  private float aelSlopPoint = 0.2f;
  private float elevSlopPoint = 0.2f;
  private float aelSlopDelay = 15.0f;
  private float elevSlopDelay = 15.0f;
  private float headDampPoint = 0.3f;
  private float headDampDelay = 20.0f;
  private float aelFlybarDelay = 1.5f;
  private float elevFlybarDelay = 1.5f;
  private float rudSlopPoint = 0.2f;
  private float rudSlopDelay = 1.0f;
  private float gyroStopPoint = 0.3f;
  private float gyroStopDelay = 2.0f;
  private float rudServoDelay = 3.0f;
  /**
   * Set by the "groundEffectLevel" keyword rather than one matching its own name.
   */
  private float groundClearance = 1.0f;
  private float groundEffectCoef = 2.0f;
  private float trotSlopDelay = 20.0f;
  /**
   * Each servo group of four fields is filled, in order, from the Type, Spec, StopDist and
   * BandWidth keywords of one channel. Example: servoAelType, servoAelSpec, servoAelStopDist and
   * servoAelBandWidth fill aileronMax, aileronMin, aileronRate and aileronStep.
   */
  private float aileronMax = 3.0f;
  private float aileronMin = 0.26f;
  private float aileronRate = 0.2f;
  private float aileronStep = 0.01f;
  private float elevatorMax = 3.0f;
  private float elevatorMin = 0.26f;
  private float elevatorRate = 0.2f;
  private float elevatorStep = 0.01f;
  /**
   * Filled from the servoTro keywords, in the same Type, Spec, StopDist, BandWidth order.
   */
  private float primaryStiffness = 3.0f;
  private float primaryDamping = 0.26f;
  private float primaryTravel = 0.2f;
  private float primaryThreshold = 0.01f;
  /**
   * Filled from the servoRud keywords.
   */
  private float flapsMax = 3.0f;
  private float flapsMin = 0.26f;
  private float flapsRate = 0.2f;
  private float flapsStep = 0.01f;
  /**
   * Filled from the servoPit keywords.
   */
  private float brakeMax = 3.0f;
  private float brakeMin = 0.26f;
  private float brakeRate = 0.2f;
  private float brakeStep = 0.01f;
  /**
   * Created with the model. Its originX, originY, originZ, pitch, yaw, roll and minX fields take
   * the apilot keyword values, and originX is then forced to 0 unless it equals exactly 2.
   */
  private AutoPilot autoPilot = new AutoPilot();
  /**
   * Gains one MotionState per "breakPart" line. The list is never cleared inside readParams, so a
   * second call appends another copy of each part.
   */
  private ArrayList<MotionState> breakParts = new ArrayList<>();
  public float physicsMode = 1.0f;

/**
 * Runs once at startup to load the named parameter resource. It returns normally even when reading
 * fails, because every exception is caught and printed. In that case only the lines before the
 * failure have been applied, and the clamps, deriveParams and finishSetup are not run.
 */
@Override
public void readParams(String modelName){      //startup init 
	
// Reset before reading, so a file without a "modelType" line leaves 0 even if an earlier call set
// another value. Most other fields are not reset this way and keep what a previous call stored.
modelType = 0;

  String currentLine; StringTokenizer tokenLine; 
  String keyword, value;  Double valueDouble;                
  LineNumberReader inputStream; 
  // The static RenderState.instanceCount is cleared first, so it stays 0 unless a "textureMode"
  // line sets it.
  RenderState.instanceCount = 0;  boolean notEnd = true;
  // Called with the resource name before the resource is opened.
  SceneUtil.sortResourceLines( modelName );
  
  try{                              
  	// getSystemResource returns null when the resource is missing; the getFile call below then
  	// throws, and the outer catch reports the error.
  	URL fileURL = ClassLoader.getSystemResource( modelName );                                   
	System.out.println("Heli Model: readParams: File name="+modelName);  
      	// getFile returns the URL's path part, still URL-encoded, which is why it goes through
      	// SceneUtil.decodeSpaces before being opened as a local file.
      	String fileName = fileURL.getFile();     
      	if( fileName.charAt(0)=='/'){
	    fileName = fileName.substring(1);    
	}  // strip the leading slash of the URL path
      	fileName = SceneUtil.decodeSpaces(fileName);                                                 
		
	// FileReader needs a plain file on disk. A resource packed inside an archive yields a path it
	// cannot open, and the resulting exception lands in the outer catch.
	inputStream = new LineNumberReader( new FileReader(fileName) );
		
	// Runs until readLine returns null at end of file. Every line must hold at least a keyword and
	// one value, because both tokens are taken unconditionally.
	while( notEnd ){
	  	currentLine = inputStream.readLine();
		if( currentLine==null ){ notEnd = false; 
		} else {
	    	   // Only the space character separates tokens. A tab-separated line arrives as a
	    	   // single token, so the second nextToken throws NoSuchElementException. An empty
	    	   // line throws on the first one, which also ends the read.
	    	   tokenLine = new StringTokenizer( currentLine, " " );
	           keyword = tokenLine.nextToken();       
                   value = tokenLine.nextToken();
                   // The first value defaults to 0.0 and is parsed tolerantly. Example: "bladeMass
                   // abc" sets bladeMass to 0. This tolerance also lets "breakPart", whose first
                   // value is a name, get past this step with value still holding that name.
                   valueDouble = new Double( 0.0 );
	           try{ 
			valueDouble = new Double( value );
		        } catch( Exception e){
		   }
		   // The tests are separate ifs, not an else-if chain, so every line is checked against
		   // every keyword. A keyword repeated in the file ends with the value of its last
		   // occurrence.
		   if( keyword.equals("coef01")){ coef01 = valueDouble.floatValue();  }
		   if( keyword.equals("coef02")){ coef02 = valueDouble.floatValue();  }
		   if( keyword.equals("coef03")){ coef03 = valueDouble.floatValue();  }
		   if( keyword.equals("coef04")){ coef04 = valueDouble.floatValue();  } 
		   if( keyword.equals("coef05")){ coef05 = valueDouble.floatValue();  }
		   if( keyword.equals("coef06")){ coef06 = valueDouble.floatValue();  }
		   if( keyword.equals("coef07")){ coef07 = valueDouble.floatValue();  }
		   if( keyword.equals("coef08")){ coef08 = valueDouble.floatValue();  }
		   if( keyword.equals("coef09")){ coef09 = valueDouble.floatValue();  }
		   if( keyword.equals("coef10")){ coef10 = valueDouble.floatValue();  }
		   if( keyword.equals("coef11")){ coef11 = valueDouble.floatValue();  }
		   if( keyword.equals("coef12")){ coef12 = valueDouble.floatValue();  }
		   if( keyword.equals("cyclicPowerReduceCoef")){ 
                        cyclicPowerReduceCoef = valueDouble.floatValue();  }
		  
		   // These keywords write into the shared options object, not into fields of this class.
		   if( keyword.equals("renderFlag")){
		        options.renderFlag = valueDouble.floatValue();  }
		   if( keyword.equals("renderEnvBlend")){
                        options.renderEnvBlend = valueDouble.floatValue();  } 
		   if( keyword.equals("physicsMode")){  
		        physicsMode = valueDouble.floatValue();  } 
		   if( keyword.equals("rotorFlexCoef")){       
		        rotorFlexCoef = valueDouble.floatValue();  } 
		   if( keyword.equals("setupComplete")){    
                        setupComplete = valueDouble.floatValue();  }
                   // cyclicPower, tailRotorPower, governorMainRotRPM, topMainRotRPM and
                   // rotorInertia are not declared in this class; they are written here like the
                   // class's own fields.
                   if( keyword.equals("cyclicPower")){
                        cyclicPower = valueDouble.floatValue();  }
                   if( keyword.equals("tailRotorPower")){
                        tailRotorPower = valueDouble.floatValue();  }
		   if( keyword.equals("governorMainRotRPM")){
                        governorMainRotRPM = valueDouble.floatValue();  }
                   if( keyword.equals("topMainRotRPM")){
                        topMainRotRPM = valueDouble.floatValue();  }
		   if( keyword.equals("governorOn")){
                        governorOn = valueDouble.floatValue();  }
		   if( keyword.equals("rotorInertia")){
                        rotorInertia = valueDouble.floatValue();  } 
		   if( keyword.equals("bladeMass")){
                        bladeMass = valueDouble.floatValue();  }
		   if( keyword.equals("loPitch")){
                        loPitch = valueDouble.floatValue();  }
                   if( keyword.equals("hiPitch")){
                        hiPitch = valueDouble.floatValue();  }
		   // The first point comes from the tolerant parse above. The next four are read with
		   // strict parses and no local catch, so a bad or missing number aborts the rest of the
		   // file through the outer catch.
		   if( keyword.equals("pitchCurve1")){
                        pitchCurve1[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[4] = valueDouble.floatValue();                 
                   }
		   // Same five-value format as pitchCurve1, written into pitchCurve2 in place.
		   if( keyword.equals("pitchCurve2")){
                        pitchCurve2[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[4] = valueDouble.floatValue();   
                   }  
		   // Same five-value format, written into tailPitchCurve1.
		   if( keyword.equals("tailPitchCurve1")){
                        tailPitchCurve1[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[4] = valueDouble.floatValue();                 
                   }
		   // Same five-value format, written into tailPitchCurve2.
		   if( keyword.equals("tailPitchCurve2")){
                        tailPitchCurve2[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[4] = valueDouble.floatValue();   
                   }                                      
		   // Reads x y z from one line and builds a new Vector3f in options. Only the y and z
		   // values are parsed strictly.
		   if( keyword.equals("tailRotorCoord")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        options.tailRotorCoord 
                             = new Vector3f( x,y,z);
                   }
		   // The throtCurve keywords fill forceTableA and forceTableB; the keyword names and the
		   // field names differ.
		   if( keyword.equals("throtCurve1")){
                        forceTableA[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[4] = valueDouble.floatValue();                 
                   }
		   if( keyword.equals("throtCurve2")){
                        forceTableB[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[4] = valueDouble.floatValue();   
                   }                                                           
		   if( keyword.equals("useModelInitPos")){
                        useModelInitPos = valueDouble.floatValue();  }
		   // Three values x y z replace the whole Point3f. The same three-value pattern is used
		   // for initModelRot and for the four skid and tail points below.
		   if( keyword.equals("initModelPos")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        initModelPos = new Point3f( x,y,z);
                   }
		   if( keyword.equals("initModelRot")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        initModelRot = new Point3f( x,y,z);
                   }	
		   // The file gives only x y z; the fourth component is fixed at 1.0.
		   if( keyword.equals("tailEnd")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        tailEnd = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("frontLeftSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        frontLeftSkid = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("frontRightSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        frontRightSkid = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("backLeftSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        backLeftSkid = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("backRightSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        backRightSkid = new Point4f( x,y,z,1.0f);
                   }
		   // Fills thrustVector2, with the fourth component set to 1.0.
		   if( keyword.equals("thrustVector")){
                        float thrustx = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float thrusty 
                             = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float thrustz = valueDouble.floatValue();  
                        thrustVector2 = new Vector4f(thrustx,thrusty,thrustz,1.0f);
                     }
		   // The file keywords are spelled "smokeExostVect" and "smokeExostPoint"; a line using
		   // the options field name is ignored as unknown.
		   if( keyword.equals("smokeExostVect")){
                        float exhaustx = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float exhausty = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float exhaustz = valueDouble.floatValue();  
                        options.smokeExhaustVect 
                          = new Vector3f( exhaustx,exhausty,exhaustz );
                     }
		   if( keyword.equals("smokeExostPoint")){
                        float exhaustx = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float exhausty = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );   
                        float exhaustz = valueDouble.floatValue();  
                        options.smokeExhaustPoint  
                          = new Point3f( exhaustx,exhausty,exhaustz );
                     }
                    if( keyword.equals("vertAngle")){
                        vertAngle = valueDouble.floatValue();  }
	             if( keyword.equals("skidScale")){
                        gripScale = valueDouble.floatValue();  }
                     if( keyword.equals("vertCrashSpeed")){
                        vertCrashSpeed = valueDouble.floatValue();  }
                     if( keyword.equals("tailCrashSpeed")){
                        tailCrashSpeed = valueDouble.floatValue();  }                            
                     if( keyword.equals("dragCoef")){
                        dragCoef = valueDouble.floatValue();  }
                     if( keyword.equals("dragArea")){
                        dragArea = valueDouble.floatValue();  }                            
                     if( keyword.equals("energyCoef")){
                        energyCoef = valueDouble.floatValue();  }                          
                     // mainBladesDiam and modelWeight are not declared in this class.
                     if( keyword.equals("mainBladesDiam")){
                        mainBladesDiam = valueDouble.floatValue();  }
                     if( keyword.equals("mainBladesCoef")){
                        mainBladesCoef = valueDouble.floatValue();  }
                     if( keyword.equals("modelWeight")){
                        modelWeight = valueDouble.floatValue();  }                           
                     if( keyword.equals("groundLevel")){
                        groundLevel = valueDouble.floatValue();  }                  
                     if( keyword.equals("rotorLiftCoef")){
                        rotorLiftCoef = valueDouble.floatValue();  }      
                     if( keyword.equals("bladeLiftCoef")){
                        bladeLiftCoef = valueDouble.floatValue();  }     
		     if( keyword.equals("cycExpo")){
                        cycExpo = valueDouble.floatValue();  }
		     if( keyword.equals("rudExpo")){
                        rudExpo = valueDouble.floatValue();  } 
		     if( keyword.equals("modelIsElectric")){
                        modelIsElectric = valueDouble.floatValue();  }       
        	     // mode first takes the "specialMode" value. The override test below is outside
        	     // any keyword check, so it runs on every line, and a positive flight.modeOverride
        	     // wins over the file. Example: with modeOverride 2 and "specialMode 1" anywhere
        	     // in the file, mode ends as 2.
        	     if( keyword.equals("specialMode")){
                        mode = valueDouble.floatValue();  }             
           	     if( flight.modeOverride > 0.0f ){
                         mode = flight.modeOverride; }         
                     if( keyword.equals("conningCoef")){
                        conningCoef = valueDouble.floatValue();  }                    
                     if( keyword.equals("aelSlopPoint")){
                        aelSlopPoint = valueDouble.floatValue();  }
                     if( keyword.equals("elevSlopPoint")){
                        elevSlopPoint = valueDouble.floatValue();  }
                     if( keyword.equals("aelSlopDelay")){
                        aelSlopDelay = valueDouble.floatValue();  } 
	     	     if( keyword.equals("elevSlopDelay")){
                        elevSlopDelay = valueDouble.floatValue();  } 
                     if( keyword.equals("headDampPoint")){
                        headDampPoint = valueDouble.floatValue();  }
                     if( keyword.equals("headDampDelay")){        
                        headDampDelay = valueDouble.floatValue();  } 
		     if( keyword.equals("aelFlybarDelay")){
                        aelFlybarDelay = valueDouble.floatValue();  } 
                     if( keyword.equals("elevFlybarDelay")){
                        elevFlybarDelay = valueDouble.floatValue();  } 
		     if( keyword.equals("rudSlopPoint")){
                        rudSlopPoint = valueDouble.floatValue();  } 
                     if( keyword.equals("rudSlopDelay")){
                        rudSlopDelay = valueDouble.floatValue();  }  
		     if( keyword.equals("trotSlopDelay")){
                        trotSlopDelay = valueDouble.floatValue();  }                           
                     if( keyword.equals("gyroStopPoint")){
                        gyroStopPoint = valueDouble.floatValue();  }
                     if( keyword.equals("gyroStopDelay")){
                        gyroStopDelay = valueDouble.floatValue();  } 
		     if( keyword.equals("rudServoDelay")){
                        rudServoDelay = valueDouble.floatValue();  }
		     // The keyword "groundEffectLevel" stores into groundClearance.
		     if( keyword.equals("groundEffectLevel")){ 
                        groundClearance = valueDouble.floatValue();  }
		     if( keyword.equals("groundEffectCoef")){ 
                        groundEffectCoef = valueDouble.floatValue();  }
                     if( keyword.equals("autoExtraGainCoef")){
                        autoExtraGainCoef = valueDouble.floatValue();  }
                     if( keyword.equals("autoLowRPMGainCoef")){
                        autoLowRPMGainCoef = valueDouble.floatValue();  }
                     if( keyword.equals("autoDownGainCoef")){
                        autoDownGainCoef = valueDouble.floatValue();  }
                     if( keyword.equals("topAutoRPM")){
                        topAutoRPM = valueDouble.floatValue();  } 
		     if( keyword.equals("modelType")){
                        modelType = valueDouble.floatValue();  } 
		     // These camera and view keywords write into the shared flight object, each into the
		     // flight field named on its line.
		     if( keyword.equals("fieldOfView")){ 
                        flight.fovY = valueDouble.floatValue();  }
		     if( keyword.equals("fieldOfViewFar")){ 
                        flight.nearPlane = valueDouble.floatValue();  }                         
                     if( keyword.equals("fieldOfViewNear")){ 
                        flight.farPlane = valueDouble.floatValue();  }
		     if( keyword.equals("startZoomDistance")){ 
                        flight.cameraDistance = valueDouble.floatValue();  }
		     if( keyword.equals("endZoomDistance")){ 
                        flight.cameraHeight = valueDouble.floatValue();  }
		     if( keyword.equals("headFlexCoef")){ 
                        headFlexCoef = valueDouble.floatValue();  }
		     // "textureMode" stores into the static RenderState.instanceCount, which was cleared
		     // to 0 before the loop.
		     if( keyword.equals("textureMode")){ 
                        RenderState.instanceCount = valueDouble.floatValue();  }
		     if( keyword.equals("deltaAngle")){ 
                        deltaAngle = valueDouble.floatValue();  }
		     // "translationalThrustCoef" stores into lengthFactor.
		     if( keyword.equals("translationalThrustCoef")){ 
                        lengthFactor = valueDouble.floatValue();  }
		     if( keyword.equals("pitchUpCoef")){ 
                        pitchUpCoef = valueDouble.floatValue();  }
                     // Each servo keyword sets one field of its channel group, following the order
                     // Type, Spec, StopDist, BandWidth described at the servo field declarations.
                     if( keyword.equals("servoAelType")){
                        aileronMax	        
                                      = valueDouble.floatValue();  }
                     if( keyword.equals("servoAelSpec")){
                        aileronMin =  
                                 valueDouble.floatValue();  }
                     if( keyword.equals("servoAelStopDist")){
                        aileronRate =  
                                 valueDouble.floatValue();  } 
                        if( keyword.equals("servoAelBandWidth")){
                           aileronStep =  
                                     valueDouble.floatValue();  } 
                        if( keyword.equals("servoEleType")){
                           elevatorMax =		      
                                    valueDouble.floatValue();  }
                        if( keyword.equals("servoEleSpec")){
                           elevatorMin =      
                                 valueDouble.floatValue();  }
                        if( keyword.equals("servoEleStopDist")){
                           elevatorRate =      
                                 valueDouble.floatValue();  } 
                        if( keyword.equals("servoEleBandWidth")){
                           elevatorStep =      
                                 valueDouble.floatValue();  }  
                        if( keyword.equals("servoTroType")){
                           primaryStiffness =
                                   valueDouble.floatValue();  }
                        if( keyword.equals("servoTroSpec")){
                           primaryDamping =
                                 valueDouble.floatValue();  }
                        if( keyword.equals("servoTroStopDist")){
                           primaryTravel =      
                                valueDouble.floatValue();  } 
                        if( keyword.equals("servoTroBandWidth")){
                           primaryThreshold = 
                                  valueDouble.floatValue();  }
                        if( keyword.equals("servoRudType")){
                           flapsMax =
                                   valueDouble.floatValue();  }
                        if( keyword.equals("servoRudSpec")){
                           flapsMin =
                                 valueDouble.floatValue();  }
                        if( keyword.equals("servoRudStopDist")){
                           flapsRate =      
                                valueDouble.floatValue();  } 
                        if( keyword.equals("servoRudBandWidth")){
                           flapsStep = 
                                   valueDouble.floatValue();  }  
                        if( keyword.equals("servoPitType")){         
                           brakeMax    
                               = valueDouble.floatValue();  }
                        if( keyword.equals("servoPitSpec")){
                            brakeMin =  
                                   valueDouble.floatValue();  }
                        if( keyword.equals("servoPitStopDist")){
                            brakeRate =      
                                 valueDouble.floatValue();  } 
                        if( keyword.equals("servoPitBandWidth")){
                           brakeStep =     
                               valueDouble.floatValue();  }  
			// The gyro fields written here are not declared in this class.
			if( keyword.equals("gyroType")){
                           gyroType 
                                      = valueDouble.floatValue();  }
                        if( keyword.equals("gyroGain")){
                           gyroGain =   
                                  valueDouble.floatValue();  }   
			if( keyword.equals("gyroTailSlopCoef")){
                           gyroTailSlopCoef = 
                                  valueDouble.floatValue();  }
                        if( keyword.equals("gyroTailPowerCoef")){
                           gyroTailPowerCoef =    
                                valueDouble.floatValue();  }                            
                        // "torkAccCoef", "torkRotCoef" and "weathervaneCoef" store into slopeGain,
                        // powerScale and impactScale.
                        if( keyword.equals("torkAccCoef")){
                           slopeGain = valueDouble.floatValue(); }
                        if( keyword.equals("torkRotCoef")){
                           powerScale = valueDouble.floatValue(); }
                        if( keyword.equals("weathervaneCoef")){
                           impactScale = valueDouble.floatValue(); }
                        if( keyword.equals("verNumber")){
                           verNumber = valueDouble.floatValue(); }   
                        if( keyword.equals("massFlag")){
                           massFlag = valueDouble.floatValue();  }  
			// The float keywords write into the shared options object.
			if( keyword.equals("useFloats")){
                           options.useFloats = valueDouble.floatValue(); } 
                        if( keyword.equals("floatsOffset")){
                           options.floatsOffset = valueDouble.floatValue(); } 
                        if( keyword.equals("floatsHeight")){
                           options.floatsHeight = valueDouble.floatValue(); } 
                        if( keyword.equals("floatsWaterLineHeight")){
                           options.floatsWaterLineHeight = valueDouble.floatValue(); }  
                        if( keyword.equals("floatsVolumeUnits")){
                           options.floatsVolumeUnits = valueDouble.floatValue(); }
                        // Each apilot keyword fills one AutoPilot field, in the order originX,
                        // originY, originZ, pitch, yaw, roll, minX. originX is normalised after
                        // the loop.
                        if( keyword.equals("apilotOn")){
                           autoPilot.originX = valueDouble.floatValue(); } 
                        if( keyword.equals("apilotAelGain")){
                           autoPilot.originY = valueDouble.floatValue(); }
                        if( keyword.equals("apilotElevGain")){
                           autoPilot.originZ = valueDouble.floatValue(); }
                        if( keyword.equals("apilotRudGain")){
                           autoPilot.pitch = valueDouble.floatValue(); }
                        if( keyword.equals("apilotTrotGain")){
                           autoPilot.yaw = valueDouble.floatValue(); }
                        if( keyword.equals("apilotFBGain")){
                           autoPilot.roll = valueDouble.floatValue(); }
                        if( keyword.equals("apilotRLGain")){
                           autoPilot.minX = valueDouble.floatValue(); }
			if( keyword.equals("bladeRelStallDeg")){
                           bladeRelStallDeg = valueDouble.floatValue(); }
                        if( keyword.equals("bladeFlexCoef")){
                           bladeFlexCoef = valueDouble.floatValue(); }
                        if( keyword.equals("enginePowerCoef")){
                           enginePowerCoef = valueDouble.floatValue(); }
                        if( keyword.equals("engineBogDownCoef")){
                           engineBogDownCoef = valueDouble.floatValue(); }
                        if( keyword.equals("engineSpeedUpCoef")){
                           engineSpeedUpCoef = valueDouble.floatValue(); }
			if( keyword.equals("flybarDelayCoef")){
                           flybarDelayCoef = valueDouble.floatValue();}
                        if( keyword.equals("flybarSwashMix")){
                           flybarSwashMix = valueDouble.floatValue(); }  
                        if( keyword.equals("maxHeadRollRate")){
                           maxHeadRollRate = valueDouble.floatValue(); }
                        if( keyword.equals("maxHeadPitchRate")){
                           maxHeadPitchRate = valueDouble.floatValue(); }
                        if( keyword.equals("flyBarMixRate")){
                           flyBarMixRate = valueDouble.floatValue(); }
                        if( keyword.equals("cyclicForceCoef")){
                           cyclicForceCoef = valueDouble.floatValue(); } 
                        // frontDragCoef and rollRate are not declared in this class;
                        // "sideDragCoef" stores into rollRate.
                        if( keyword.equals("frontDragCoef")){
                           frontDragCoef = valueDouble.floatValue(); } 
                        if( keyword.equals("sideDragCoef")){
                           rollRate = valueDouble.floatValue(); } 
                        // Line format is "breakPart <model> cx cy cz ax ay az". value still holds
                        // the model name, because its tolerant parse failed without replacing it.
                        // All six numbers are parsed strictly.
                        if( keyword.equals("breakPart")){
                           String breakModel = value; 
                           value = tokenLine.nextToken();  
                           float centerX  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float centerY  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float centerZ  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float axisX  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float axisY  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float axisZ  = new Double( value ).floatValue();    
			   // The constructor takes centerX before the model name and the remaining coordinates
			   // after it. Each breakPart line appends a new entry.
			   MotionState breakPart = new MotionState( centerX, breakModel, centerY, centerZ,
                                                                    axisX, axisY, axisZ );
			   breakParts.add( breakPart );
                        }                  
            }                      
          }
       // Runs after the whole file, so it also catches the defaults. Any crash speed above 200,
       // including the 110000 and 9000 initial values, becomes 5; values of 200 or less are kept.
       if( vertCrashSpeed > 200 ){ vertCrashSpeed = 5; }
       if( tailCrashSpeed > 200 ){ tailCrashSpeed = 5; }
       // Copied after the loop, so the last "modelIsElectric" line, or its 0.0 default, is what
       // options sees.
       options.electric = modelIsElectric; 
       // The apilotOn value is reduced to two states: exactly 2 is kept, and anything else, such
       // as 1 or 2.5, becomes 0.
       if( autoPilot.originX != 2 ){ autoPilot.originX = 0; }
       inputStream.close();
       // deriveParams and finishSetup run only after every raw value is stored and clamped, so
       // anything they compute reflects the full file. An exception earlier skips both.
       deriveParams();
       finishSetup();
       } catch ( Exception e ){ e.printStackTrace();
		System.out.println( e );}
 
  }

  /**
   * Declared after readParams, which Java allows for fields. Like the other defaults they stay 0
   * unless a matching "coefNN" line is read.
   */
  float coef01 = 0;  float coef02 = 0; float coef03 = 0;
  float coef04 = 0;  
}
