package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.plane.PlaneModel;
import com.cyvotia.ui.LineRenderer;
import com.jme.math.Matrix3f;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;

import javax.vecmath.Point3f;

/**
 * propeller part: computes rpm, thrust and reaction torque and applies them to the airframe
 */
public class PhysicsPropeller  extends PhysicsPart
	{
	
	float driveshaftNumber = 1;
	String motorName = "none";
	String motorType = "none"; 
	
	ControlInput2 motor = null;
	Actuator engine = null; 
	

	
	float throttleScale = 1;
	float motorRatio= 0; //range -1(full reverse) to +1 (full forward)
	float direction = 0; //0 for clockwise 1 for counter-clockwise
	
	float diameter = 12; //inches
	float pitch = 6; //distance per revolution
	float pitchDegree=6; //pitch angle in degrees
	float pitchDegreeMax=16; //maximum pitch angle
	float pitchDegreeMin=-16; //minimum pitch angle
	float maxRpm = (float) 6000.0;

	float rpm = 0; //current rpm, always positive #
	float angle = 0; //radians
	float torqueCoef = 1;
	
	
	float precessionForce=.2f; //positive applies precession force, negative applies cyclic force, 0=none
	float maxSpeed=10; //cap on the horizontal speed term used for thrust scaling
	float thrustCoef=0;//thrust change based on horizontal speed / max speed, 0 = no effect
	float kineticEnergy=0; 
	float mass = 0.010f; //prop mass
	float angularVelocity = 0;//radians/second
	/**
	 * Computed once from the defaults as 0.18. Only setMass recomputes it, and updateRpm replaces
	 * it in engine mode.
	 */
	float momentOfInertia = mass * diameter * diameter * 0.125f;
	float engineTorque = 0;// last applied engine torque
	float controlSound = 1f; //0=no sound effect and vice versa.
	
	float dragAdjust = 1; //drag multiplier, 1 default
	float inducedDragAdjust = 1; //induced drag multiplier, 1 default
	float liftAdjust = 1; //thrust multiplier, 1 default
	float windmillAdjust = 1; //multiplier applied to negative (windmilling) torque
	
	float power = 0;
	float torque = 0;
	float thrust = 0;
	float lift = 0;
	float inflow = 0; //axial velocity along the prop shaft
	float effectivePitch = 0;
	float relativePitchDegree = 0;
	float advance = 0;
	float advanceDegree = 0;
	String airfoilName = "NACA-0009";
	float airfoilIndex = 3; //0-2 built-in NACA profiles, 3 custom airfoil file
	WingSurface airfoil = null;
	PlaneModel simState = null;
	Matrix3f rotation = null;
	Vector3f position2 = new Vector3f(0, 0, 0); //prop position in world frame
	Matrix3f inverseRotation = null;
	Vector3f bodyTranslation = new Vector3f();
	Vector3f up = new Vector3f(0, 1, 0);
	javax.vecmath.Vector3f velocity = new javax.vecmath.Vector3f();
	javax.vecmath.Vector3f localVelocity = new javax.vecmath.Vector3f();
	Vector3f localVelocityVec = new Vector3f();
	Vector3f currentPosition = new Vector3f();
	Vector3f lastPosition = new Vector3f();
	float spareValue = 0;
	
	public PhysicsPropeller(String name)
		{
		super("propeller", name);	
		}

	
	

	
	@Override
	public void setSimContextIfPresent(PlaneModel sim)
		{
		super.setSimContextIfPresent(sim);
		}
	
	
	
	public void findMotor(ControlInput2[] actuators)
		{
		if(actuators == null) return; //not operating
		for(int i = 0; i < actuators.length; i++)
			{
			// Both name and type must match. If several actuators match, the last one wins.
			if(actuators[i].getChannelName().equals(motorName) && actuators[i].getChannelType().equals(motorType))
				{
				motor = actuators[i];
				}
			}
		}
	
	public void findEngine(Actuator[] actuators)
		{
		if(actuators == null) return; //not operating
		for(int i = 0; i < actuators.length; i++)
			{
			// Both name and type must match. If several actuators match, the last one wins.
			if(actuators[i].getChannelName().equals(motorName) && actuators[i].getChannelType().equals(motorType))
				{
				engine = actuators[i];
				}
			}
		}
	
	/**
	 * reset parts, occurs before simulation steps
	 * 
	 * @param sim
	 */
	public void attachSimContext(PlaneModel sim)
		{
		super.attachSimContext(sim);
		resetPart(sim);
		}

	public void resetPart(PlaneModel sim)
		{
		// The hub's current body-frame position seeds lastPosition, so the first finite-difference
		// velocity in updateKinematics starts from the mount point rather than from the origin.
		rotation = getRotationNode().getWorldRotation().toRotationMatrix();
		position2.set(getRotationNode().getWorldTranslation());
		lastPosition.multLocal(0f);
		rotation.multLocal(lastPosition);
		lastPosition.addLocal(position2);
		toBodyFrame(sim, lastPosition);
		
		//reset the prop
		rpm=0;
		angularVelocity = 0;
		angle=0;
		engineTorque = 0;
		torque = 0;
		System.out.println("************** PhysicsProp: reset");
		}
	
	/**
	 * called by world before simulation steps
	 * @param sim
	 */
	public void prepareStep(PlaneModel sim)
		{
		//  set the speed ratio to reflect rpm  + in cw direction
		simState = sim;
		if(controlSound == 1)
			{
			// Clockwise gives a negative ratio, and the ratio stays within -1..1 while rpm stays
			// within maxRpm.
			if(direction == 0)
				sim.state.speedRatio = -rpm / maxRpm;
			else
				sim.state.speedRatio = rpm / maxRpm;
			}
		}
	
	/**
	 * main physics step
	 * @param sim
	 */
	@Override
	public void update(PlaneModel sim)
		{
		Aerodynamics.debugEnabled = this.debugLevel;
		// Pitch distance is rederived from pitchDegree every step, so the runtime pitch always
		// follows the angle.
		pitch = Aerodynamics.angleToDistance(diameter, pitchDegree);
		
		
		// Order matters. Kinematics sets rotation, position2 and inflow for the later steps, and
		// updateRpm reads the torque left by the previous step's computeForces. applyTorqueForces
		// then uses this step's torque.
		updateKinematics(sim);// for next two upcoming steps
		updateRpm(sim);
		computeForces(sim);
		applyTorqueForces(sim);;
		float tooBigToMatter=(float)10000;
		// The sign of precessionForce selects the mode, and the magnitude is always passed as a
		// positive value. 10000 deg/s serves as the rate scale.
		if(precessionForce > 0) applyPrecessionForce(sim,tooBigToMatter,precessionForce);
		if(precessionForce <0) applyCyclicForce(sim,tooBigToMatter,-precessionForce);
			
		}


		/**
		 * angular position of prop
		 * @return angle radians
		 */
	public float getAngle()
		{
		return angle;
		}
	
	public float getRotationAngle()
		{
		return getAngle();
		}
	
	public String getPartName()
		{
		return getChannelName();
		}
	
	public float getRpm()
		{
		return rpm;
		}
	
	/**
	 * max rpm at full throttle
	 * @return
	 */
	public float getMaxRpm()
		{
		return maxRpm;
		}
	
	public float getDiameter()
		{
		return diameter;
		}
	
	public void setDiameter(float d)
		{
		diameter = d;
		}
	
	public float getMass()
		{
		return mass;
		}
	
	public void setMass(float m)
		{
		mass = m;
		momentOfInertia = mass * diameter * diameter * 0.125f;
		}
	
	
	/**
	 * compute kinematics
	 * @param sim
	 */
	
	void updateKinematics(PlaneModel sim)
		{		
		// body position
		bodyTranslation.x = sim.body.verticalVelocity.x;
		bodyTranslation.y = sim.body.verticalVelocity.y;
		bodyTranslation.z = sim.body.verticalVelocity.z;
		
		rotation = getRotationNode().getWorldRotation().toRotationMatrix();
		position2.set(getRotationNode().getWorldTranslation());
		// Zeroing and then rotating leaves only the node's world translation, that is, the hub.
		currentPosition.multLocal(0f); // only need one point to get prop circle to move
		rotation.multLocal(currentPosition);
		currentPosition.addLocal(position2);
		toBodyFrame(sim, currentPosition);
		velocity = new javax.vecmath.Vector3f();
		// Velocity is a finite difference over stepSize, so stepSize must be nonzero. The body
		// translation is subtracted from each component.
		velocity.x = (currentPosition.x - lastPosition.x) / sim.world.timeStep - bodyTranslation.x;
		velocity.y = (currentPosition.y - lastPosition.y) / sim.world.timeStep - bodyTranslation.y;
		velocity.z = (currentPosition.z - lastPosition.z) / sim.world.timeStep - bodyTranslation.z;
		// This must come after the velocity is computed, or the difference would always be zero.
		lastPosition.set(currentPosition);
		
		//now compute velocity in body axes
		localVelocity = new javax.vecmath.Vector3f();
		localVelocity.set(velocity);
		sim.body.getInverseRotation().transform(localVelocity);
		localVelocityVec = new Vector3f();
		localVelocityVec.x = localVelocity.x;
		localVelocityVec.y = localVelocity.y;
		localVelocityVec.z = localVelocity.z;
		
		// Rotating by the inverse of the node's world rotation puts velocity in the prop frame,
		// where y is the shaft. inflow below therefore depends on this order.
		inverseRotation = getRotationNode().getWorldRotation().toRotationMatrix();
		inverseRotation.invertLocal();
		inverseRotation.multLocal(localVelocityVec); //convert to local prop rotation frame
		
		//compute inflow as axial velocity along prop shaft
		inflow = (float)  localVelocityVec.y ;
		advance =  (float)Aerodynamics.computeSpeedInches (inflow,rpm);
		advanceDegree = Aerodynamics.slopeAngleDeg(diameter, advance);
		effectivePitch = pitch - advance;
		relativePitchDegree = pitchDegree - advanceDegree;

		
		}
	
	/**
	 * computes prop inertia in SI units
	 * @param kDens shape factor applied to mass * radius^2
	 * @param massPounds mass of prop in (pounds)
	 * @param diameterInches prop diameter in inches
	 *  @return moment of inertia in Kg*M^2
	 */
   static float computeInertia(float kDens, float massPounds, float diameterInches)
   {
      // Inches to meters, and pounds to kilograms below. Example: 12 in gives 0.1524 m radius.
      float radiusMeters = diameterInches * 0.0254f / 2.0f;
      return kDens * massPounds * 0.45359f * radiusMeters * radiusMeters;
   }
   
   /**
    * compute kinetic energy of prop
    * @param kDens shape factor applied to mass * radius^2
    * @param massPounds mass of prop in (pounds)
    * @param diameterInches prop diameter in inches
    * @param rpm
    * @return kenetic Engery in Joules
    */
   static float computeKineticEnergy(float kDens, float massPounds, float diameterInches,float rpm)
   {
	   // rpm/60*2pi gives rad/s.
	   float angularSpeed=
	      rpm / 60.0f * 2.0f * (float) Math.PI;
	return (float) 0.5 * computeInertia(kDens,massPounds,diameterInches) * angularSpeed *angularSpeed;
   }
	
	
/**
 * update the rpm and torque for current conditions	
 * @param sim
 */
private void updateRpm(PlaneModel sim)
	{	
	if (motor!=null) //prop rpm follows the motor channel
		{
		motorRatio = motor.readChannel(driveshaftNumber);
		// Maps a channel value in -1..1 linearly onto 0..maxRpm. Example: with maxRpm 6000, -1
		// gives 0, 0 gives 3000 and 1 gives 6000.
		float nn = (motorRatio+1);
		nn  = (float) (nn * 0.5f);
		rpm = maxRpm * nn; 
		rpm = maxRpm * nn; //net neutral maps to maxRpm/2
		// In motor mode, angle, angularVelocity and kineticEnergy are not advanced.
		return;
		}
	
	// With neither a motor nor an engine, rpm keeps its last value, which is 0 after resetPart.
	if (engine==null) return; //not set up
		
	
	//compute new rpm for the actuator model
	float tq = torque;
			// Only negative (windmilling) torque is scaled before it is passed to the engine
			// model.
			if(torque<0)
				tq=torque*windmillAdjust;
	
	// Inertia is recomputed every step in SI units with shape factor 0.5, replacing the value from
	// the field initializer and setMass. Example: 0.010 lb and 12 in give radius 0.1524 m and
	// about 5.27e-5 kg*m^2.
	momentOfInertia=computeInertia(.5f,mass,diameter);

	rpm = engine.computeAction(driveshaftNumber, momentOfInertia, tq, sim);
	if(sim != null)
		{
		// A frozen world forces rpm to zero after the engine has been stepped.
		if(sim.world.lift == 1f)
			rpm = 0;
		}
	rpm = SceneUtil.sanitize(rpm);
	
	// rpm*pi/30 converts to rad/s. Example: 6000 rpm gives about 628.3 rad/s.
	angularVelocity = rpm * (float) Math.PI / 30f; //compute angular velocity
		
	
	if(direction == 0)
		angle -= angularVelocity * sim.world.timeStep;
	else
		angle += angularVelocity * sim.world.timeStep;
	// One correction per step keeps the angle within 0..2pi only while a step turns the prop less
	// than a full revolution. Example: 6000 rpm at a 0.01 s step is already about 6.28 rad.
	if(angle > Math.PI * 2f)
		angle -= (float) Math.PI * 2f;
	if(angle < 0)
		angle += (float) Math.PI * 2f;
	
	
	// With inertia in kg*m^2 and rate in rad/s, this is in joules.
	kineticEnergy = 0.5f * momentOfInertia * angularVelocity * angularVelocity;
		
	if(debugLevel == 1.0){
			logMessage(getPartName() + " rpm=" + rpm + " thrust gm=" + ((thrust * 1000.0f) / 9.8f) + " deg=" + pitchDegree
				+ " rel deg=" + relativePitchDegree);
			logMessage(getPartName() + " tq=" + torque + " eng tq=" + engineTorque + " pwr=" + (745f * power) + " enrgy="
				+ (kineticEnergy / 36000f));
		
	} //end debug
	}

/**
 * hook for subclasses to adjust the computed torque, returns it unchanged by default
 */ 
public float adjustInducedInflow(float inducedInflow)
	{
	return inducedInflow; 
	}

Vector3f forcePoint = new Vector3f();
Vector3f thrustVector = new Vector3f();
Vector3f forceVector = new Vector3f();
/**
 * compute force and torque
 * @param sim
 */
void computeForces(PlaneModel sim)
	{
	thrust = Aerodynamics.computeForce(diameter,pitchDegree,rpm,liftAdjust,inflow,airfoil);
	lift= Aerodynamics.toMetersPerSecond(effectivePitch,rpm);
	
	torque =  Aerodynamics.computePitchForce(diameter, pitchDegree, this.rpm, dragAdjust, inducedDragAdjust, inflow,airfoil);
	torque = adjustInducedInflow(torque); 
	power = Aerodynamics.torqueToPower(torque, rpm);
	
	if(sim.world.config.updateState(0)>0)
		thrust = 0;
	
	// modify thrust
	float speedScale=1f;
	// Squared horizontal speed is capped at maxSpeed, so maxSpeed must be nonzero. Example:
	// maxSpeed 10, thrustCoef 0.2 and a squared speed of 4 give a factor of 1.08, reaching at most
	// 1.2.
	float speedSquared=Math.abs(localVelocityVec.x*localVelocityVec.x + localVelocityVec.z*localVelocityVec.z);
	if(speedSquared>maxSpeed) speedSquared=maxSpeed; //constant after max speed
	float speedRatio = 1+ ((float)(speedSquared/ maxSpeed)*(float)thrustCoef);
	thrust = thrust * speedRatio;
	
	// Thrust acts along the prop's local y axis and is applied at the hub relative to the center
	// of mass.
	thrustVector.set(0, thrust, 0);
	rotation.multLocal(thrustVector);
	toWorldFrame(sim, thrustVector);
	forcePoint.set(0, 0, 0);
	rotation.multLocal(forcePoint);
	forcePoint.addLocal(position2);
	forcePoint.x -= sim.state.centerOfMass.x;
	forcePoint.y -= sim.state.centerOfMass.y;
	forcePoint.z -= sim.state.centerOfMass.z;
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(thrustVector, forcePoint);
	
	// forceVector is only stored for getForceVector: the thrust direction scaled by lift.
	forceVector.set(thrustVector);
	forceVector.normalizeLocal();
	forceVector.multLocal(lift);
	
	}

/**
 * apply propeller rotation reaction torque to the airframe as a pair of opposite forces
 * at +-0.3 along z, the sign depending on the prop direction.
 * @param sim
 */
public void applyTorqueForces(PlaneModel sim) {
	Vector3f force1 = new Vector3f();
	Vector3f force2 = new Vector3f();
	Vector3f point1 = new Vector3f();
	Vector3f point2 = new Vector3f();

	float z;
	

	
	z = 1f;
	// Only exactly 1 flips the couple here, while the rpm, angle and sound code treat any nonzero
	// direction as counter-clockwise.
	if(direction == 1f)
		z = -1f; //reverse rotation direction for counter-clock-wise prop
	
	//rear point
	point1.set(0, 0, .3f);
	// The two x forces at z=+0.3 and z=-0.3 cancel as a net force and leave a pure moment about
	// the prop y axis of 0.3*torque*torqueCoef. Example: torque 2 and torqueCoef 1 give a 0.6
	// moment, with the sign set by direction.
	force1.set(-z * torque * .5f * torqueCoef, 0, 0);
	
	rotation.multLocal(point1);
	point1.addLocal(position2);
	point1.x -= sim.state.centerOfMass.x;
	point1.y -= sim.state.centerOfMass.y;
	point1.z -= sim.state.centerOfMass.z;

	rotation.multLocal(force1);
	toWorldFrame(sim, force1);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force1, point1);
	
	//forward point
	point2.set(0, 0, -.3f);
	force2.set(z * torque * .5f * torqueCoef, 0, 0); 
	
	rotation.multLocal(point2);
	point2.addLocal(position2);
	point2.x -= sim.state.centerOfMass.x;
	point2.y -= sim.state.centerOfMass.y;
	point2.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force2);
	toWorldFrame(sim, force2);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force2, point2);
		
		
	}

/**
 * apply precession forces as pairs of opposite forces along y, scaled by the body rate
 * in degrees/second relative to maxBodyRate and by rpm / maxRpm.
 * @param sim
 */
public void applyPrecessionForce(PlaneModel sim,float maxBodyRate, float precessionForce) 
	{
	Vector3f force1 = new Vector3f();
	Vector3f force2 = new Vector3f();
	Vector3f point1 = new Vector3f();
	Vector3f point2 = new Vector3f();

	float tooBigToMatter =0;
	 // Scales with rpm/maxRpm, so the force is zero when the prop is stopped.
	 float pc=precessionForce* (float)(this.rpm/maxRpm);

	// Converts rad/s to deg/s to match maxBodyRate.
	float br=sim.body.scratchVector.z / (float) Math.PI * 180.0f;
	if(br>maxBodyRate)br=maxBodyRate*0f;
	if(br<-maxBodyRate)br=-maxBodyRate*0f;
	
	
	// Example: maxBodyRate 10000, a rate of 100 deg/s and pc 0.2 give force 0.002. Each mirrored
	// pair at unit distance adds a moment of 2*force.
	float force=br/maxBodyRate*pc;
	
	// pos y is up
	// apply mirrored forces at +-z
	point1.set(0, 0, 1);
	force1.set(0, -force, 0);
	rotation.multLocal(point1);
	point1.addLocal(position2);
	point1.x -= sim.state.centerOfMass.x;
	point1.y -= sim.state.centerOfMass.y;
	point1.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force1);
	toWorldFrame(sim, force1);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force1, point1);
	
	point2.set(0, 0, -1);
	force2.set(0, force, 0); 
	rotation.multLocal(point2);
	point2.addLocal(position2);
	point2.x -= sim.state.centerOfMass.x;
	point2.y -= sim.state.centerOfMass.y;
	point2.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force2);
	toWorldFrame(sim, force2);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force2, point2);
	
	//apply mirrored forces at +-x
	br=sim.body.scratchVector.y / (float) Math.PI * 180.0f;
	if(br>maxBodyRate)br=maxBodyRate;
	if(br<-maxBodyRate)br=-maxBodyRate;
	
	 force=br/maxBodyRate*pc;
	
	point1.set(1, 0, 0);
	force1.set(0, -force, 0);
	rotation.multLocal(point1);
	point1.addLocal(position2);
	point1.x -= sim.state.centerOfMass.x;
	point1.y -= sim.state.centerOfMass.y;
	point1.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force1);
	toWorldFrame(sim, force1);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force1, point1);
	
	point2.set(-1, 0, 0);
	force2.set(0, force, 0); 
	rotation.multLocal(point2);
	point2.addLocal(position2);
	point2.x -= sim.state.centerOfMass.x;
	point2.y -= sim.state.centerOfMass.y;
	point2.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force2);
	toWorldFrame(sim, force2);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force2, point2);
	
	if(debugLevel == 1f)
		{
		
		}	
	}

//force pairs for a hard mounted prop:
public void applyCyclicForce(PlaneModel sim,float maxBodyRate, float precessionForce) 
	{
	Vector3f force1 = new Vector3f();
	Vector3f force2 = new Vector3f();
	Vector3f point1 = new Vector3f();
	Vector3f point2 = new Vector3f();

	float tooBigToMatter =0;
	 float pc=precessionForce* (float)(this.rpm/maxRpm);

	float br=sim.body.scratchVector.z / (float) Math.PI * 180.0f;
	if(br>maxBodyRate)br=maxBodyRate*0f;
	if(br<-maxBodyRate)br=-maxBodyRate*0f;
	
	
	float force=br/maxBodyRate*pc;
	
	// pos y is up
	// apply mirrored forces at +-x
	point1.set(this.diameter/2,0,0);
	point1.set(1, 0, 0);
	force1.set(0, -force, 0);
	rotation.multLocal(point1);
	point1.addLocal(position2);
	point1.x -= sim.state.centerOfMass.x;
	point1.y -= sim.state.centerOfMass.y;
	point1.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force1);
	toWorldFrame(sim, force1);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force1, point1);
	
	point2.set(-this.diameter/2, 0, 0);
	point2.set(-1, 0, 0);
	force2.set(0, force, 0); 
	rotation.multLocal(point2);
	point2.addLocal(position2);
	point2.x -= sim.state.centerOfMass.x;
	point2.y -= sim.state.centerOfMass.y;
	point2.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force2);
	toWorldFrame(sim, force2);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force2, point2);
	
	//apply mirrored forces at +-z
	br=sim.body.scratchVector.y / (float) Math.PI * 180.0f;
	if(br>maxBodyRate)br=maxBodyRate;
	if(br<-maxBodyRate)br=-maxBodyRate;
	
	 force=br/maxBodyRate*pc;
	
	point1.set(0,0,this.diameter/2);
	point1.set(0, 0, 1);
	force1.set(0, force, 0); // + is up
	rotation.multLocal(point1);
	point1.addLocal(position2);
	point1.x -= sim.state.centerOfMass.x;
	point1.y -= sim.state.centerOfMass.y;
	point1.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force1);
	toWorldFrame(sim, force1);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force1, point1);
	
	point2.set(0, 0, -this.diameter/2);
	point2.set(0, 0, -1);
	force2.set(0, -force, 0);
	rotation.multLocal(point2);
	point2.addLocal(position2);
	point2.x -= sim.state.centerOfMass.x;
	point2.y -= sim.state.centerOfMass.y;
	point2.z -= sim.state.centerOfMass.z;
	rotation.multLocal(force2);
	toWorldFrame(sim, force2);
	
	sim.world.loaderView.getDynamicNode(sim.getOwner()).addForce(force2, point2);
	
	if(debugLevel == 1f)
		{
		
		}	
	}

public void drawForceVector(Vector3f at, Vector3f direction, LineRenderer fr, PlaneModel sim, ColorRGBA color)
	{
	try
		{
		System.out.println("at=" + at);
		Point3f line0, line1;
		line0 = new Point3f(at.x, at.y, at.z);
		// Scales the caller's direction vector in place by 100.
		direction.multLocal(100.0f);
		sim.body.getWorldMatrix().transform(line0);// world frame
		line1 = new Point3f(line0.x + direction.x, line0.y + direction.y, line0.z + direction.z);
		
		fr.addLine(line0, line1, color);
		
		}
	catch(Exception e)
		{
		};
	}

Vector3f getForceVector(){
	return forceVector;
}



/**
 * get part info from line under analysis
 * @param line parameter line, key followed by value
 */
@Override
public void parseParamLine(String line)
	{
	super.parseParamLine(line);
		
	try
		{
			// Only the first two whitespace tokens are read, so names cannot contain spaces and
			// any trailing text is ignored.
			String[] tok = line.trim().split("\\s+"); //WhiteSpace
			
			if(tok.length < 2)
				{
				return;
				}
			
			String p0 = tok[0];
			String p1 = tok[1];
			Double dv = new Double(0);
			// A non-numeric value leaves dv at 0, so a numeric key given a word is set to 0.
			try
				{
				dv = new Double(p1);
				}
			catch(Exception e0)
				{ //not numeric, keep 0
				}
			if(p0.equals("propDiamInch"))
				{
				this.diameter = dv.floatValue();
				}
			if(p0.equals("propMaxRPM"))
				{
				this.maxRpm = dv.floatValue();
				}
		
			if(p0.equals("propMass"))
				{
				this.mass = dv.floatValue();
				}
			
			if(p0.equals("propTorqCoef"))
				{
				this.torqueCoef = dv.floatValue();
				}
			
			if(p0.equals("propPrecessionForce"))
				{
				this.precessionForce = dv.floatValue();
				}
			
			
			// This only matters for a fixed-pitch prop, where onInit derives pitchDegree from it.
			// Variable pitch recomputes pitch from the angle.
			if(p0.equals("propPitchInch"))
				{
				this.pitch = dv.floatValue();
				//recomputed from pitchDegree at run-time
				}
			
			if(p0.equals("propPitchDegree"))
				{
				this.pitchDegree = dv.floatValue();
				}
			
			if(p0.equals("propPitchDegreeMin"))
				{
				this.pitchDegreeMin = dv.floatValue();
				}
			
			
			if(p0.equals("propPitchDegreeMax"))
				{
				this.pitchDegreeMax = dv.floatValue();
				}
			
			if(p0.equals("propDirection"))
				{
				this.direction = dv.floatValue();
				}
			
			if(p0.equals("airfoilDataName"))
				{
				this.airfoilName = p1; 
				}
			
			if(p0.equals("propInducedDragAdjustment"))
				{
				this.inducedDragAdjust = dv.floatValue();
				}
			
			if(p0.equals("propDragAdjustment"))
				{
				this.dragAdjust = dv.floatValue();
				}
			
			if(p0.equals("propLiftAdjustment"))
				{
				this.liftAdjust = dv.floatValue();
				}
			
			if(p0.equals("propWindmillAdjustment"))
				{
				this.windmillAdjust = dv.floatValue();
				}
			
			
			if(p0.equals("inputMotorDriveshaftNumber"))
				{
				this.driveshaftNumber = dv.floatValue();
				}
			if(p0.equals("inputMotorName"))
				{
				this.motorName = p1;
				}
		
			if(p0.equals("inputMotorType"))
				{
				this.motorType = p1;
				}
			
			
			
			
			if(p0.equals("translationalMaxSpeedMs"))
				{
				this.maxSpeed = dv.floatValue();
				}
			if(p0.equals("translationalThrustCoef"))
				{
				this.thrustCoef = dv.floatValue();
				}
			
			if(p0.equals("controlSound"))
				{
				this.controlSound = dv.floatValue();
				}
			} //end big-try
		catch(Exception e)
			{
			e.printStackTrace();
			System.out.println(e);
			}
		
	} //end params input

	
	
	
	
	/**
	 * initialize the propeller
	 */
	@Override
	public void onInit()
		{
		super.onInit();
		

		
		airfoil = new WingSurface(this.getPartName());
		airfoilIndex = 3; //assume custom
		
		// Names are matched ignoring case. Any other name is read as a file named name + ".txt" in
		// the param dir.
		if(airfoilName.equalsIgnoreCase("NACA-0009"))
			{
			airfoilIndex = 0;
			
			}
		if(airfoilName.equalsIgnoreCase("NACA-0012"))
			{
			airfoilIndex = 1;
			
			}
		if(airfoilName.equalsIgnoreCase("NACA-0015"))
			{
			airfoilIndex = 2;
			
			}
		if(airfoilIndex == 3)
			{
			//read custom polars, airfoil name is the file name in the param dir
			String fn = this.getParamDir() + airfoilName+".txt";
			airfoil.readAirfoilFile(fn);
			airfoil.printCustomData();
			this.saveParams();
			
			}
		airfoil.setAirfoilType((int)airfoilIndex);	
		
		// Equal limits mean fixed pitch. The defaults of -16 and 16 make a prop variable pitch.
		if(pitchDegreeMin==pitchDegreeMax) //fixed pitch, no pitch adjustment
			{
			pitchDegree = Aerodynamics.slopeAngleDeg(diameter, pitch);
			pitchDegreeMin = pitchDegree;
			pitchDegreeMax=pitchDegree;
			System.out.println("Fixed Pitch Prop "+this.getPartName() + ", non symmetrical profile "+airfoilName);
			
			int rpm=(int) this.maxRpm;
			
			// Prints rows from maxRpm down in steps of 500 while above 500. Example: 6000 gives
			// 6000 down to 1000, 11 rows.
			while(rpm>500) {
				float power = 745*Aerodynamics.computeTorque(diameter, pitchDegree, rpm, dragAdjust, inducedDragAdjust, 0,airfoil);
				float torque = Aerodynamics.computePitchForce(diameter, pitchDegree, rpm, dragAdjust, inducedDragAdjust, 0,airfoil);
				float thrust = Aerodynamics.computeForce(diameter, pitchDegree, rpm, liftAdjust, 0,airfoil);
				float speed=Aerodynamics.toMetersPerSecond(pitch,rpm);
				// m/s times 3.6 times 0.621 gives mph. Example: 10 m/s is about 22.4 mph.
				speed = speed *3.6f*.621f;
				System.out.println("diam="+diameter+" pitch="+pitch+" rpm="+rpm + " grams thrust="+ (thrust*1000)/9.8f +" watts required=" + power + " pound/ft torque="+ torque + " max speed mph="+ (float)speed);
				rpm-=500;
			}
			}
		else //variable pitch prop
			{
			
			// Orders the limits first, then clamps pitchDegree into them.
			if(pitchDegreeMin>pitchDegreeMax) pitchDegreeMin=pitchDegreeMax;
			if(pitchDegree<pitchDegreeMin) pitchDegree = pitchDegreeMin;
			if(pitchDegree>pitchDegreeMax) pitchDegree = pitchDegreeMax;
			pitch = Aerodynamics.angleToDistance(diameter, pitchDegree);
			
			float gramsThrust=0;
			float torqueft=0; //pound feet
			float maxRpm=this.maxRpm;
			System.out.println("Variable Pitch Prop " + this.getPartName()+", symmetrical profile "+airfoilName);
				float pitchMax = Aerodynamics.angleToDistance(diameter, pitchDegreeMax);
				System.out.println("---------- next data ----------" );
				int rpm= (int) maxRpm;
				// Prints rows from maxRpm down to half of it. Example: 6000 gives 6000 to 3000, 7
				// rows.
				while(rpm>=(int)maxRpm/2) {
					this.logPerformance(diameter, pitchMax, rpm, airfoil);
					rpm-=500;
					
				}
				
				System.out.println("---------- next data ----------" );
				// Casts truncate toward zero, so one row is printed per whole degree. Example: -16
				// to 16 gives 33 rows.
				for (int dd = (int)pitchDegreeMin;dd<= (int)pitchDegreeMax;dd++) {
					pitchMax = Aerodynamics.angleToDistance(diameter, dd);
					this.logPerformance(diameter, pitchMax, maxRpm, airfoil);
					
			}
			}
		}
		
		private void logPerformance(float diameter, float pitchDistance, float rpm, WingSurface airfoil) {
			//convert distance pitch to angle pitch for data integrity
			float pitchSlopeDeg=Aerodynamics.slopeAngleDeg(diameter, pitchDistance);
			float power = 745*Aerodynamics.computeTorque(diameter, pitchSlopeDeg, rpm, dragAdjust, inducedDragAdjust, 0,airfoil);
			float torque = Aerodynamics.computePitchForce(diameter, pitchSlopeDeg, rpm, dragAdjust, inducedDragAdjust, 0,airfoil);
			float thrust = Aerodynamics.computeForce(diameter, pitchSlopeDeg, rpm, liftAdjust, 0,airfoil);
			float speed=Aerodynamics.toMetersPerSecond(pitchDistance,rpm);
			speed = speed *3.6f*.621f;
			float test=Aerodynamics.slopeAngleDeg(diameter, pitchDistance);
			System.out.println("diam="+diameter+" pitch="+pitchDistance+" pitch deg="+test+" rpm="+rpm + " grams thrust ="+ (thrust*1000)/9.8f +" watts required=" + power + "grams/watt="+ (thrust*1000)/(9.8f*power) +" pound/ft torque="+ torque + " speed mph="+ (float)speed);
		}

	@Override
	public void writeParams(LogWriter w)
		{
		super.writeParams(w);
		// Text after the value is ignored by parseParamLine, which reads only the first two
		// tokens.
		w.writeLine("airfoilDataName " + airfoilName+" // use: NACA-0009,NACA-0012,NACA-0015 of custom airfoil file name");
		
		w.writeLine("propDiamInch " + diameter);
		w.writeLine("propInducedDragAdjustment " + inducedDragAdjust);
		w.writeLine("propDragAdjustment " + dragAdjust);
		w.writeLine("propLiftAdjustment " + liftAdjust);
		w.writeLine("propWindmillAdjustment " + windmillAdjust);
		w.writeLine("propPitchInch " + pitch);
		w.writeLine("propPitchDegree " + pitchDegree);
		w.writeLine("propPitchDegreeMin " + pitchDegreeMin );
		w.writeLine("propPitchDegreeMax " + pitchDegreeMax );
		w.writeLine("propDirection " + direction + " // 0 for CD 1 for CCD");
		w.writeLine("propMaxRPM " + maxRpm);
		w.writeLine("propTorqCoef " + torqueCoef);
		w.writeLine("propMass " + mass);
		w.writeLine("propPrecessionForce " + precessionForce);
		
		w.writeLine("translationalMaxSpeedMs " + maxSpeed);
		w.writeLine("translationalThrustCoef " + thrustCoef);
		
		w.writeLine("inputMotorDriveshaftNumber " + driveshaftNumber);
		w.writeLine("inputMotorName " + motorName);
		w.writeLine("inputMotorType " + motorType);
		w.writeLine("controlSound " + controlSound);
		}
	}
