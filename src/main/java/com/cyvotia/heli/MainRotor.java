package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.state.TextureState;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** main rotor with cyclic control and flybar simulation
 */
public class MainRotor extends TailRotorPitch
{
    /**
     * Flybar state is reset and given its tilt limit in attachSimContext, then stepped once per
     * update.
     */
    SpringDamper flybar = new SpringDamper( null ); // flybar and paddles
	
	/**
	 * Channel numbers are floats because they are parsed with the shared numeric parser and passed
	 * as-is to readChannel.
	 */
	float aileChannel = 1;
	String aileName="none",aileType="none";
	float pitchOffset=0;
	
	float elevChannel = 1;
	String elevName="none",elevType="none";
	float yawOffset=0;
	
	float elevInput = 0 , aileInput = 0; // input stick positions
	
	/** control inputs for aileron and elevator */
	ControlInput2 aileControlPart = null, elevControlPart = null;

	float shaftLimit = 0.5f;
	float rotorAngle = 0;		/**  rotor position  */
	float velocityX = 0 , velocityZ = 0;
	
	float diskTiltCoef = 1f;
	float conningCoef = 1f;
	float cyclicDragCoef=1;		/**  how strongly cyclic power sags the rotor  */
	float cyclicPower=0;		/**  cyclic power used to adjust the induced inflow  */
	
	Vector3f visualVector = new Vector3f(); 			/**  computed in setSimContext  */
	
	float twoPi = (float)(2*Math.PI);
	
	private TextureState ts = null;

	
	float flybarTiltAngle = 30; 	/** max flybar tilt angle */
	float flybarHillerCoef = 0.5f; 	/** higher for more hiller than bell control */
	float flybarPaddleCoef = 1.0f; 	/** how big the flybar paddles are */
	float flybarWeightCoef = 1; 	/** higher for heavier paddles, lower for lighter */
	
	float cyclicForceCoef = 1.0f; 	/** amount of effect for cyclic */
	

	public MainRotor( String pType) {
		super( pType );
		setTypeName("mainrotor");
	}
	public TextureState getRotorTexture(){
		return ts;
	}
	public void setRotorTexture(TextureState ts){
		this.ts=ts;
	}
	public void applyTextureState(TextureState ts){
		setRotorTexture(ts);
	}
	public float getInertia(){
		return momentOfInertia;
	}

	
	/**
	 * Stick inputs are re-read on every call. With no matching control part, the last value read
	 * (initially 0) is kept.
	 */
	public void setSimContext(PlaneModel p) {
		super.setSimContext(p);

		// read control input
		if(aileControlPart!=null)
		  {
		    aileInput = aileControlPart.readChannel(aileChannel);
		  }
		if(elevControlPart!=null)
		{
		  elevInput = elevControlPart.readChannel(elevChannel);
		}

		visualVector = computeVisualRotor(p);
	}
	public Vector3f getVisualVector(){
		return visualVector;
	}
	
	/**
	 * Uses cyclicPower from the most recent update, which is 0 before the first one. With
	 * cyclicDragCoef 1 the factor stays between 1.0 and 1.5.
	 */
	public float adjustInducedInflow(float inflow) {
		return inflow*(1+cyclicPower);
	} // adjust inflow based on cyclic power state
	
	/**
	 * read local environment, compute simulation and apply forces
	 */
	public void update(PlaneModel p) {
	    super.update(p);
	    if(isDisabled())
	      {
	        return;
	      }
	    
	    float deg2Radians = (float) (Math.PI/180.0f);
	    
	    // Works on a copy so scaling leaves the body velocity untouched.
	    Vector3f workVel = new Vector3f( p.body.velocity ); workVel.scale( p.simulation.bias );
	    // Stick deflection becomes a paddle target angle of flybarPaddleCoef*10 degrees in
	    // radians. Full stick with coef 1 gives about 0.1745 rad.
	    flybar.updateClamped( p.simulation.bias , workVel , p.controls.aileron*(flybarPaddleCoef*10*deg2Radians) , p.controls.elevator*(flybarPaddleCoef*10*deg2Radians) , 0.15f*flybarWeightCoef);
	    // The flybar's z offset drives x and its x offset drives z. flybarHillerCoef 0.5 gives a
	    // factor of 1.
	    float fX = flybar.getOffsetZ() * flybarHillerCoef*2; 		// swapped x-z
	    float fZ = flybar.getOffsetX() * flybarHillerCoef*2;	// swapped x-z;
	    
	    if(debugLevel==1)
	      drawFlybarLine( p );
	    
	    // abs keeps a negative rpm from reversing the cyclic force. rpmF is 1 at maxRpm.
	    float rpmF = Math.abs(rpm)/maxRpm;
	    // aileForce is built from elevInput and fX, and elevForce from aileInput and fZ. Example:
	    // elevInput 1, fX 0, rpmF 1 and coef 1 give 0.3.
	    float aileForce = 0.3f*cyclicForceCoef*(elevInput - fX)*rpmF; // approximation
	    float elevForce = 0.3f*cyclicForceCoef*(aileInput - fZ)*rpmF;
	    
	    // approximate cyclic power
	    cyclicPower = Math.abs(elevInput*rpmF) + Math.abs(aileInput*rpmF);
	    // Clamped before scaling, so cyclicPower never exceeds 0.5*cyclicDragCoef. Example: 0.4 +
	    // 0.8 = 1.2 clamps to 1, then becomes 0.5.
	    if( cyclicPower > 1) cyclicPower = 1;

	    	cyclicPower = .5f*cyclicPower*cyclicDragCoef;
	    	
	    // A positive gate zeroes only the forces. cyclicPower has already been updated.
	    if( p.simulation.config.updateState( 0 ) > 0) {
	    	aileForce=0;
	    	elevForce=0;
	    }
	    
	    applyCyclicForces( p , aileForce , elevForce );

	}
		private void drawFlybarLine(PlaneModel p) {
			p.simulation.settings.setLineWidth(10);
			Point3f sP = new Point3f(0,0.14f,0);
			p.body.getWorldMatrix().transform(sP);
			Vector3f eP = new Vector3f(flybar.getOffsetZ(),2,-flybar.getOffsetX());
			p.body.getWorldMatrix().transform(eP);
			// dP is the same object as eP, so normalize also changes eP.
			Vector3f dP = eP;
			dP.normalize();
			p.simulation.settings.addLine(sP, dP, ColorRGBA.blue, ColorRGBA.blue );
		}

	/**
	 * rotor computation for visual animation (computed after simulation run ) 
	 * - also add conning angle 
	 * 
	 * @param p
	 * @return
	 */
	private Vector3f computeVisualRotor( PlaneModel p ) {
		// conning ( relativePitchDegree / 130 ) * conning coef 
		p.aircraftState.rotorSpeed = (relativePitchDegree/130)*conningCoef;

		velocityX = p.body.velocity.x * p.simulation.bias; velocityZ = p.body.velocity.z * p.simulation.bias;  	// x,z are horizontal
		
		// Wraps into [0, 2π] with one correction, which only holds while rotorDelta per call stays
		// under 2π.
		rotorAngle += p.aircraftState.rotorDelta;
		if(rotorAngle>2*Math.PI)
			rotorAngle -= (float)(2*Math.PI);
		if(rotorAngle<0)
			rotorAngle += (float)(2*Math.PI);

		// linear offset according to velocity
        float zOffset = 0 , xOffset = 0;
		
        float theta = rotorAngle;
        float velX = velocityX*0.8f;	// VIS
		float velZ = velocityZ*0.8f;	//VIS
		float ofs = 0; 
		
		float vL = (float) Math.sqrt(velX*velX + velZ*velZ);

		float rtD = 0.0f;
		
		
		// asin only yields [-π/2, π/2]. Below this limit the direction stays 0 rather than
		// dividing by a near-zero length.
		if(vL>0.0001f)
			rtD = (float) Math.asin(velX/vL);
		// fix upper quarters
		if(velZ<0)
		{
			// Mirrors into the rear half when velZ < 0: rtD becomes -π - rtD. Example: velX 0 with
			// velZ -1 gives -π.
			rtD = (float)-Math.PI/2 - ((float)Math.PI/2+rtD);
		}
		float phi = rtD + (float)Math.PI + theta;

		// y carries the rotor angle, not a coordinate, and is copied to tipY below.
		Vector3f v = new Vector3f(velX,theta,velZ);
		
		// Tilt grows linearly with horizontal speed. A scaled speed of 2 gives amplitude
		// 10*diskTiltCoef.
		v.x = vL*5*(float)Math.sin(phi)*diskTiltCoef;
		v.y = theta;
		v.z = vL*5*(float)Math.cos(phi)*diskTiltCoef;

		p.aircraftState.tipX = v.x;
		p.aircraftState.tipY = v.y;
		p.aircraftState.tipZ = v.z;
		
			
		return v;
	}
	
	/** set active flight sim channel 
	 */
	public void attachSimContext(PlaneModel p) {
		// flybarTiltAngle only takes effect here, so a value parsed after attach waits for the
		// next attach.
		super.attachSimContext(p);
		
		flybar.reset();
		flybar.setMaxAngleDeg( flybarTiltAngle );
	}
	
	/** find controller pointer 
	 */
	public void findMotor(ControlInput2[] motorContextList) {
		super.findMotor(motorContextList);
	
		if (motorContextList == null)
			return;
		// A part must match both name and type. If several match, the last one wins.
		for (int i = 0; i < motorContextList.length; i++) {

			if (motorContextList[i].getChannelName().equals(aileName)
			    && motorContextList[i].getChannelType().equals(aileType)) {
				aileControlPart = motorContextList[i];
				System.out.println("PhysicsMainRotor:findControllingPart: controllingPart1 found, "+aileName+" "+aileType);
			}

			if (motorContextList[i].getChannelName().equals(elevName)
			    && motorContextList[i].getChannelType().equals(elevType)) {
				elevControlPart = motorContextList[i];
				System.out.println("PhysicsMainRotor:findControllingPart: controllingPart2 found, "+elevName+" "+elevType);
			}

		}

	}
	

	/**
	 * 
	 * apply local forces via direct simulation 
	 * 
	 */
	public void applyCyclicForces( PlaneModel p , float aileForce , float elevForce  ) {

		com.jme.math.Vector3f a = new com.jme.math.Vector3f();
		com.jme.math.Vector3f av = new com.jme.math.Vector3f();
		com.jme.math.Vector3f b = new com.jme.math.Vector3f();
		com.jme.math.Vector3f bv = new com.jme.math.Vector3f();

		
		
		av.set(diameter/2, 0, 0);
		// This second set replaces the one above, so each force acts one unit from position2
		// whatever the diameter.
		av.set( 1, 0, 0); // position vector
		a.set( 0, aileForce, 0); // impact vector

		// Positions are taken relative to aircraftState.origin before the force is collected.
		rotation.multLocal( av ); av.addLocal( position2 ); av.x-=p.aircraftState.origin.x;av.y-=p.aircraftState.origin.y;av.z-=p.aircraftState.origin.z;
		rotation.multLocal(a); toWorldFrame(p,a);
		p.simulation.loaderView.getDynamicNode( p.getOwner() ).addForce(a,av);
        
		// Each opposite pair gets equal and opposite forces at mirrored points, so together they
		// add torque with no net force.
		bv.set(-diameter/2, 0, 0);
		bv.set( -1, 0, 0); // negative aile
		b.set( 0, -aileForce, 0); // impact vector

		rotation.multLocal( bv ); bv.addLocal( position2 ); bv.x-=p.aircraftState.origin.x;bv.y-=p.aircraftState.origin.y;bv.z-=p.aircraftState.origin.z;
		rotation.multLocal(b); toWorldFrame(p,b);
		p.simulation.loaderView.getDynamicNode( p.getOwner() ).addForce(b,bv);
		
		av.set(0, 0, diameter/2); // pitch
		av.set( 0, 0, 1); // position vector
		a.set( 0, -elevForce, 0); // impact vector

		rotation.multLocal( av ); av.addLocal( position2 ); av.x-=p.aircraftState.origin.x;av.y-=p.aircraftState.origin.y;av.z-=p.aircraftState.origin.z;
		rotation.multLocal(a); toWorldFrame(p,a);
		p.simulation.loaderView.getDynamicNode( p.getOwner() ).addForce(a,av);
        
		bv.set(0, 0, -diameter/2); // pitch
		bv.set(0, 0, -1); // negative pitch
		b.set(0, elevForce, 0); // impact vector

		rotation.multLocal( bv ); bv.addLocal( position2 ); bv.x-=p.aircraftState.origin.x;bv.y-=p.aircraftState.origin.y;bv.z-=p.aircraftState.origin.z; // apply model offset
		rotation.multLocal(b); toWorldFrame(p,b);
		p.simulation.loaderView.getDynamicNode( p.getOwner() ).addForce(b,bv);
        
		if(debugLevel==1)
		{
		}

	}
	
		
	/**
	 * parse one parameter-value line
	 * @param line
	 */
	public void parseParamLine( String line )
	{
		super.parseParamLine( line );
		
		try
		{
			String [] a;
			
			a = line.trim().split("\\s+"); // split line to chunks, assume: keyword value {value}
			if(a.length<2) 
				return;
			String key = a[0],value = a[1];
			Double dt = new Double(0.0);
			
			try
			{
				// A non-numeric value leaves dt at 0, so a numeric key with bad text is set to 0.
				dt = new Double(value);
			}
			catch (Exception e)
			{}
						
			
			// Key spellings, including "Chanel", must match writeParams or saved files will not
			// read back.
			if(key.equals("inputAileChanel")) aileChannel = dt.floatValue();
			if(key.equals("inputAileName")) aileName = value;
			if(key.equals("inputAileType")) aileType = value;

			if(key.equals("inputElevChanel")) elevChannel = dt.floatValue();
			if(key.equals("inputElevName")) elevName = value;
			if(key.equals("inputElevType")) elevType = value;
			
			if(key.equals("visualRotorDiskTiltCoef")) diskTiltCoef = dt.floatValue();
			if(key.equals("visualRotorConningCoef")) conningCoef = dt.floatValue();
			if(key.equals("cyclicDragCoef")) cyclicDragCoef = dt.floatValue();
			
			if(key.equals("cyclicForceCoef")) cyclicForceCoef = dt.floatValue(); 	/** amount of effect for cyclic */
			
			if(key.equals("flybarTiltAngle")) flybarTiltAngle = dt.floatValue(); 		/**  max flybar tilt angle  */
			if(key.equals("flybarHillerCoef")) flybarHillerCoef = dt.floatValue(); 		/**  higher for more hiller than bell control  */
			if(key.equals("flybarPaddleCoef")) flybarPaddleCoef = dt.floatValue(); 		/**  how big the flybar paddles are  */
			if(key.equals("flybarWeightCoef")) flybarWeightCoef = dt.floatValue(); 		/**  higher for heavier paddles, lower for lighter  */
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e);
		}
		
	}
	
	public void onInit() {
	    super.onInit();
	}
		
	public void writeParams(LogWriter aLW) {
		super.writeParams( aLW );
		aLW.writeLine("inputAileChanel "+aileChannel);
		aLW.writeLine("inputAileName "+aileName);
		aLW.writeLine("inputAileType "+aileType);
		
		aLW.writeLine("inputElevChanel "+elevChannel);
		aLW.writeLine("inputElevName "+elevName);
		aLW.writeLine("inputElevType "+elevType);

		// Text after the value is ignored on reading, since only the second token is used.
		aLW.writeLine("visualRotorDiskTiltCoef "+diskTiltCoef+" // stronger disk tilt");
		aLW.writeLine("visualRotorConningCoef "+conningCoef+" // stronger conning angle");
		aLW.writeLine("cyclicDragCoef "+cyclicDragCoef+" // higher for stronger cyclic power sag");
		aLW.writeLine("cyclicForceCoef "+cyclicForceCoef+" // higher for faster head speed");

		aLW.writeLine("flybarTiltAngle "+flybarTiltAngle+" // max flybar tilt angle ");
		aLW.writeLine("flybarPaddleCoef "+flybarPaddleCoef+" // higher for bigger paddles");
		aLW.writeLine("flybarHillerCoef "+flybarHillerCoef+" // higher for more hiller than bell control");
		aLW.writeLine("flybarWeightCoef "+flybarWeightCoef+" // higher for heavier paddles ");
	}
	
	
}// class
