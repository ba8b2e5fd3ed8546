package com.cyvotia.heli;

import com.cyvotia.sim.parts.BodyGeometry;
import com.cyvotia.sim.parts.CrashReport;
import com.cyvotia.util.CollisionSolver;
import com.cyvotia.core.DebugLog;
import com.cyvotia.util.PositionHistory;
import com.cyvotia.util.SceneTask;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel2 extends ModelBase {
	float throttleBias = 0.3f;               // 0.0 = thrust not reduced by rotation rate, 1.0 = fully reduced
	private float rotorFlexCoef = 1.0f;
	private float bladeFlexCoef = 0.8f;
	private float bladeRelStallDeg = 0.1f;
	
	private BodyGeometry bodyGeometry = null;
    private CrashReport crashReport = new CrashReport();
    // negative: collide using the last three positions, otherwise the collision history
    private float massFlag = 1;
    private PositionHistory history = new PositionHistory (21);   // recent positions for collision detection

	private float pitchRate = 0.0f;
	private float turnRate = 0.0f;
	private float angVelZ = 0.0f;          // rolling rotation rate
	private float frameTime = 0.0f;       // time since last frame

    private Matrix4f bodyRotation = new Matrix4f();
    private Matrix4f inverseRotation = new Matrix4f();
    private CollisionSolver boundsHelper = new CollisionSolver();
    private Point3f position = new Point3f(0, 0, 0);
    private Point3f prevForward = new Point3f(0, 0, 0);
    private Point3f prevUp = new Point3f(0, 0, 0);
    private float trimAngle;
    private Vector4f thrustVector = new Vector4f(0, 1, 0, 0);
    private Vector4f thrustVector2 = new Vector4f(0, 1, -0.08f, 0);     // untilted thrust direction
    private float deltaAngle = 15.0f;
    private Vector4f localVelocity = new Vector4f(0, 0, 0, 0);        // air speed vector (mtrs/sec)
    private Vector4f airVelocity = new Vector4f(0, 0, 0, 0);
    private Vector4f mastVelocity = new Vector4f(0, 0, 0, 0);      // Air speed along the mast
    private Vector4f rotPlaneVelocity = new Vector4f(0, 0, 0, 0);  // Air speed in the rotor plane
    private Vector4f rotPlaneOffset = new Vector4f(0, 0, 0, 0);
    private Vector4f tailRotorForce = new Vector4f(0, 0, 0, 0);
    private Vector4f dragVector = new Vector4f(0, 0, 0, 0);
    private Vector4f accumulator = new Vector4f(0, 0, 0, 0);
    private Vector4f dampingForce = new Vector4f(0, 0, 0, 0);
    private Vector3f contactForce = new Vector3f(0, 0, 0);
    private float airSpeed;         // (mtrs/sec)
    private float lateralInput;
    private float anchorX = 0;
    private float anchorY = 0;
    private float anchorZ = 0;
    private float accelX;
    private float accelY;
    private float accelZ;
    private float stepTime;
    private float translationalThrustCoef = 0.0f;// Amount of thrust to add due to horizontal motion
    private float maxPlaneSpeed = 10;            // Max. rotor-plane air speed for translational calcs
    private float groundContact = 1.0f;
    private float[] pitchCurve1 = {-1.0f, 0.0f, 6.11f, 8.0f, 10.0f};
    private float[] pitchCurve2 = {-10.0f, -5.0f, 0.0f, 5.0f, 10.0f};

    private float bladeDragCoef = 0.04f;
    private float dragCoef = 0.2f;              // to estimate aero drag due air speed
    private float dragArea = 0.1f;
    private float mainBladesCoef = 0.002f;       // factor for rotor thrust
    private float rotorLiftCoef = 0.025f;

    private float modelIsElectric = 0.0f;
    private float specialMode = 0.0f;
    private float gravity2 = 9.81f;          // acceleration due to gravity (mtrs/sec^2)
    private float rotorRpm = 0.0f;
    private float dragMagnitude = 0;                                         // Aero drag (no other drag included)
    private volatile float thrustCut = 0.0f;
    private float gainScale = 1.0f;

    private float collective = 0.0f;
    private volatile float rollInput = 0.0f;
    private volatile float collective2 = 0.0f;
    private volatile float pitchInput = 0.0f;
    private volatile float collectiveInput = 0.0f;
    private float forwardSpeed = 0.0f;
    private float lateralSpeed = 0.0f;
	private float inflowRatio = 0.0f;
	private float inflowFactor = 0.0f;
	private float collectiveOut = 0.0f;

    private float groundEffectLevel = 1.0f;        // Height above ground for turbulence near the ground
    private float turbulenceScale = 2.0f;
    private float aileType = 3.0f;

    private float aileSpec = 0.26f;

    private float aileStopDist = 0.2f;
    private float aileBandWidth = 0.01f;
    private float eleType = 3.0f;
    private float eleSpec = 0.26f;
    private float eleStopDist = 0.2f;
    private float eleBandWidth = 0.01f;
    private float troType = 3.0f;
    private float troSpec = 0.26f;
    private float troStopDist = 0.2f;
    private float troBandWidth = 0.01f;
    private float rudType = 3.0f;
    private float rudSpec = 0.26f;
    private float rudStopDist = 0.2f;
    private float rudBandWidth = 0.01f;
    private float pitType = 3.0f;
    private float pitSpec = 0.26f;
    private float pitStopDist = 0.2f;
    private float pitBandWidth = 0.01f;
    private AutoPilot autoPilot = new AutoPilot();
    private float autorotating = 0.0f;

    private float rotorAngle;

    Vector3f upVector = new Vector3f(0, 1, 0);
    Vector3f sideVector = new Vector3f(0, 0, 0);
    Vector3f forwardVector = new Vector3f(0, 0, 0);
    float resetFlag = 0.0f;
    float elapsedTime4 = 0.0f;
    private float savedAngVelX = 0.0f;
    private float savedAngVelY = 0.0f;
    private float savedAngVelZ = 0.0f;
    
	/**
	 * Truncates toward zero after scaling by 1000 and dividing by 100. 3.47 → 3470 → 34 → "3.4".
	 * Math.abs is needed because Java's % keeps the sign of the dividend, so -3.47 gives a
	 * remainder of -4.
	 */
	String formatTenths (float x) {   // truncates to 1 decimal place
		long nth =(long)(x * 1000);
		nth =(long)(nth/100);	           // truncate to 1 dec place
		long nth1 = nth%10;
		long nth2 = (long)(nth/10);
		return "" + nth2 + "." + Math.abs(nth1);
	}
		
	/**
	 * Pads with spaces up to len. Strings already len or longer are returned unchanged. The cap of
	 * 50 keeps substring within the padding literal.
	 */
	String formatPadded (float x, int len) { // F format with length
	  String s = formatTenths (x);
	  if (len > 50) len =50;
	  if (s.length() < len) s = (s + "                                                         ").substring(0, len);
	  return s;
	}
		
	@Override
	public void updateScene (SceneTask task) { }
	
	private float drag=0;

	private void updateFlight() {
        
        elapsedTime4 += Aerodynamics.timeStep;

        // elapsedTime4 advances before this return, so it keeps counting after a crash.
        if (crashReport.state == crashReport.crashed)  return;    // If crashed, don't do any more flight dynamics
        checkCollisions();

        // In this mode rotor rpm only follows the ground state and the physics step below is
        // skipped entirely.
        if (specialMode !=0) { 
            // Are we on the ground ?  If so turn off rotor rpm
            if (Aerodynamics.grounded == 1) rotorRpm = 0;
            else rotorRpm = ratedRpm;
            if (bodyGeometry.tailStrike == 1) {
                Aerodynamics.tailFlag = 1;
            } else Aerodynamics.tailFlag = 0;
            
            Aerodynamics.world.refresh();

            return;
        } else {       // update tail rotor flag
            if (Aerodynamics.tailFlag == 1) {
                Aerodynamics.tailFlag = 0;
                Aerodynamics.world.refresh();
            }
        }

        // Angular rates are saved only on steps where stepPhysics ran.
        if (crashReport.state == 0f && drag == 0) {
            stepPhysics();             // set angular velocity 
            savedAngVelX = pitchRate;
            savedAngVelY = turnRate;
            savedAngVelZ = angVelZ;
        }
      
        // Must come before the velocity division below, which would otherwise produce infinities.
        if (frameTime == 0) {
            System.out.println("calc(): Frame time=0");
           return;
        }

        // Velocity in world coordinates = (NEW position - OLD position) / frame time
        localVelocity.x =  position.x - prevForward.x;
        localVelocity.y =  position.y - prevForward.y;
        localVelocity.z =  position.z - prevForward.z;
        localVelocity.scale (1 / frameTime);
        
        getBody().update(Aerodynamics);
       localVelocity.x  += getBody().velocityOffset.x ;
       localVelocity.y  += getBody().velocityOffset.y ;
       localVelocity.z  += getBody().velocityOffset.z ;

        // Calculate the aero drag:
        airVelocity.set(localVelocity);
        clampFinite(airVelocity);
        dragVector.x = -localVelocity.x;
        dragVector.y = -localVelocity.y;
        dragVector.z = -localVelocity.z;
        normalize(dragVector);          // Return unit length
        // Copies the unit drag direction before it is scaled, so blade drag can reuse the
        // direction further down.
        dampingForce.set(dragVector);
        airSpeed = localVelocity.length();
        // Drag grows with the square of air speed. At 10 m/s: 0.2 * 100 * 0.1 = 2.
        dragMagnitude = dragCoef * airSpeed * airSpeed * dragArea;
       
        dragVector.scale (dragMagnitude);  // unit vector along drag scaled to the drag strength
        
        DebugLog.log("mtrPS,km/hr,drag,timeframe,y",airSpeed, airSpeed*3.6f, dragMagnitude, frameTime, position.y);
        // Rotates the velocity into body axes: y is then along the mast, and x/z lie in the rotor
        // plane.
        inverseRotation.transform (localVelocity);
        mastVelocity = new Vector4f(0, localVelocity.y, 0, 0);
        DebugLog.log("mastSpeedVect", mastVelocity);
        lateralInput = localVelocity.y;               // component along the mast
        rotPlaneVelocity = new Vector4f(localVelocity.x, 0, localVelocity.z, 0);   // speed in the rotor plane
        DebugLog.log("rotPlaneSpeedVect", rotPlaneVelocity);
        float speedFactor = 1.0f;
        float rpsKnots = rotPlaneVelocity.length();
        
        // More thrust when moving through the air in the rotor plane (translational lift)
        if (rpsKnots > maxPlaneSpeed) rpsKnots = maxPlaneSpeed;
        float horizSpeedFactor = 1.0f + (rpsKnots / maxPlaneSpeed) * translationalThrustCoef;

        trimAngle = tanOffset(collective, gainScale);
        
        if (groundContact == 1 && thrustCut == 0) {
            if (gainScale == 0 && collective < -0.04f) {
                rotorRpm = computeRotorRpm(gainScale, thrustCut, collective);
            } else {
                rotorRpm = computeHoverThrust();
            }
        } else {
            rotorRpm = computeRotorRpm(gainScale, thrustCut, collective);
        }

        // Mast speed is divided by revolutions per second. At 3 m/s and 1800 rpm that is 3 / 30 =
        // 0.1. Below 100 rpm the ratio is forced to 0 rather than divided by a small number.
        if (rotorRpm > 100) {   // Don't bother calculating for (nearly) stationary rotors
            inflowRatio = (lateralInput / (rotorRpm / 60f));
        } else  {
            inflowRatio = 0;
        }

        inflowFactor = inflowFactorFor(inflowRatio);

        collectiveOut = interpolatePitch(collective, gainScale);
        torqueTerm = collectiveOut - inflowFactor;

        Vector4f normSpeed1 = new Vector4f(localVelocity);
        normalize(normSpeed1);
        int coll = (int) torqueTerm;
        sign2(coll);
        if (Math.abs(coll) >= bladeBins.length) {
            coll = bladeBins.length-1;
        }

        rotorAngle = rotorRpm / 60.0F * (rotorSpeed * 3.0F);
        // Down thrust:
        forwardSpeed = (sign2(torqueTerm) * mainBladesCoef * rotorAngle * rotorAngle * interpolateTorque(Math.abs(torqueTerm))) * horizSpeedFactor;

        DebugLog.log("bldSpdPS,wAdjP,blCoef " + rotorAngle + "," + torqueTerm + "," + interpolateTorque(Math.abs(torqueTerm)));

        if (autorotating == 1) {
            forwardSpeed=0;
        }

        if (Aerodynamics.rotorLimits.countAbove(0.0f) > 0){
            forwardSpeed = 0.0f;
        }

        cyclicAmp = torqueTerm / 130 * rotorFlexCoef;
        advanceRotor();

        // A NaN is the only float that is not equal to itself.
        if (forwardSpeed != forwardSpeed) forwardSpeed = 0.0f;         // Avoid possible NaN
        if (Math.abs(forwardSpeed) < massKg * 0.001f) forwardSpeed = 0.001f * Math.abs(torqueTerm);
            // asin of the normalised velocity's y part, converted to degrees. y = 0.5 gives 30.
            float tilt = (float)(Math.asin(normSpeed1.y) / Math.PI) * 180;            // Nose-up lean angle (deg)

            if (tilt != tilt) tilt = 0.0f;                                      // Avoid possible NaN
            float rotorLift = rotorSpeed * rotorSpeed * 3.14f;
            float pitchMoment = forwardSpeed / massKg;
            // Limits the thrust-per-mass term to ±1, so coneAngle shifts by at most deltaAngle (15
            // degrees by default).
            if (pitchMoment > 1) pitchMoment = 1;
            if (pitchMoment < -1) pitchMoment = -1;
            float coneAngle = -tilt + (pitchMoment * deltaAngle);
            float atanValue = rotorLift * (rotorRpm / ratedRpm);

            float thetaCnt = sign2(coneAngle) * liftCurve(Math.abs(coneAngle));

            atanValue = rotorLiftCoef * atanValue * (airSpeed) * airSpeed * thetaCnt;

            lateralSpeed = atanValue * 2;
            if (lateralSpeed != lateralSpeed) {         // for possible NaNs
                lateralSpeed = 0.0f;
            }
            // The side force is capped at 30 g, for example ±300 N for a 1 kg model, to keep a bad
            // table value from throwing the model.
            float maxSideForce = massKg * 30;          // 30 gees
            if (lateralSpeed > maxSideForce) lateralSpeed = maxSideForce;
            if (lateralSpeed < -maxSideForce) lateralSpeed = -maxSideForce;
            float tremainder = sine (Math.abs(coneAngle));

            float gforce = (rotorLift * (rotorRpm / ratedRpm));     // Blade drag calc.
            float bladeDrag = (bladeDragCoef * gforce * (airSpeed) * (airSpeed) * tremainder);
            if (bladeDrag != bladeDrag) {                         // Prevent possible NaNs
               bladeDrag = 0.0f;
            }
            float extraDrag = 0.0f;
            // The unit drag direction copied earlier is scaled by |side force| / 18 and added to
            // the aero drag.
            float dragScale = Math.abs(lateralSpeed) / 18;  // Blade drags factor
            dampingForce.scale (dragScale);
            dragVector.x += dampingForce.x;
            dragVector.y += dampingForce.y;
            dragVector.z += dampingForce.z;
        tailRotorForce.x = 0;
        tailRotorForce.y = 1;
        tailRotorForce.z = 0;
        tailRotorForce.scale (lateralSpeed);                   // side force vector
        bodyRotation.transform (tailRotorForce);
        
        if (lateralSpeed != lateralSpeed) lateralSpeed = 0.0f;        // Avoid possible NaNs.
        // This is 1 at ground level, falling to 0 at groundEffectLevel metres and staying 0 above
        // it. With level 1 and height 0.25 it gives 0.75.
        float groundProximity = (groundEffectLevel - Aerodynamics.world.terrain.heightAbove(position)) / groundEffectLevel;
        if (groundProximity < 0) groundProximity = 0;                 // Not if too high
        // This comes after the division, so a zero level also replaces the infinite or NaN result
        // with 0 and turns turbulence off.
        if (groundEffectLevel == 0) groundProximity = 0f;

        // Random turbulence near the ground
       	float posOffset = ((float) Math.random() - 0.5f) * 0.04f * groundProximity * turbulenceScale;
		float negOffset = ((float) Math.random() - 0.5f) * 0.02f * groundProximity * turbulenceScale;

        if (posOffset > 0.5f) posOffset = 0.5f;
        if (posOffset < -0.5f) posOffset = -0.5f;
        if (negOffset > 0.5f) negOffset = 0.5f;
        if (negOffset < -0.5f) negOffset = -0.5f;
        thrustVector.set (thrustVector2.x + posOffset,thrustVector2.y,thrustVector2.z + negOffset, 0);
        // Renormalising makes the jitter tilt the thrust direction without changing its size.
        thrustVector.normalize();
        float pBodyTorque = 0.0f;
        float tBodyTorque = 0.0f;
        float rBodyTorque = 0.0f;
    
        // Rate is divided by the frame time and by 2π, times 4. Only the upper bound is clamped,
        // because dFactor below uses magnitudes and is floored at 0.
        float pd = pitchRate / frameTime / 6.2831855f * 4f;    // pitching derivative
      float rd = angVelZ / frameTime / 6.2831855f * 4f;    // rolling derivative
        if (pd > 1) pd = 1;
        if (rd > 1) rd = 1;
        float dFactor = (1 - Math.abs(pd) - Math.abs(rd));
         if (dFactor < 0) dFactor = 0;
        if (throttleBias < 0.0f) throttleBias = 0.0f;
        if (throttleBias > 1.0f) throttleBias = 1.0f;
        // throttleBias blends unreduced and rate-reduced thrust. A bias of 0.3 with dFactor 0.5
        // leaves 0.7 + 0.15 = 0.85 of the thrust.
        forwardSpeed = forwardSpeed * (1-throttleBias) + throttleBias *  forwardSpeed * dFactor;

        thrustVector.scale (forwardSpeed);
        bodyRotation.transform (thrustVector);
        
        DebugLog.log("thrustVect", thrustVector);
        DebugLog.log("dragVect", dragVector);
        clampFinite(thrustVector);      // clamping any possible NaNs
        clampFinite(tailRotorForce);
        clampFinite(dragVector);

        stepTime =frameTime;
        // Negative massFlag uses the last positions with a window of two frame times. Otherwise
        // entries 0, 3 and 6 of the 21-entry history are used, with a six-frame window and
        // massFlag as the mass multiplier.
        if (massFlag < 0) {
            contactForce = boundsHelper.computeForce (position,
            prevForward, prevUp, massKg * 0.4f, stepTime * 2, 10);
            if (contactForce == null) contactForce = new Vector3f(0,0,0);
        } else {
            history.add(position);
            if(history.isFull()){
                contactForce = boundsHelper.computeForce (history.get(0),
                history.get(3),history.get(6),  massKg * massFlag, stepTime*6.0F, 100);
                
                // null if no collision
                if (contactForce == null) contactForce = new Vector3f(0,0,0);
            }
            // Within 0.5 m of the terrain, collision force is dropped.
            if (Aerodynamics.world.terrain.heightAbove(RigidBody.worldPosition) < 0.5f) {
                contactForce = new Vector3f(0, 0, 0); }
        }

        // Once a crash state is set, only weight and the accumulator still act.
        if (crashReport.state != 0f) {
            contactForce = new Vector3f(0, 0, 0);
            tailRotorForce = new Vector4f(0, 0, 0, 0); 
            dragVector = new Vector4f(0, 0, 0, 0); 
            thrustVector.scale(0f);
        }
        
        // resetFlag suppresses drag, contact and side force for exactly one step and is then
        // cleared.
        if (resetFlag == 1) {
            dragVector.scale(0f);
            contactForce.scale(0f);
            tailRotorForce.scale(0f);
        }

        resetFlag = 0;                              // clear special flag
        // Until the history has filled, no contact force is applied.
        if(!history.isFull()) contactForce = new Vector3f(0,0,0);
        // Forces are summed in newtons and divided by massKg below to give acceleration. Weight
        // (massKg * gravity2) acts on Y only, so it still applies when the crash or reset branches
        // have zeroed the other forces.
        accelX = thrustVector.x + tailRotorForce.x + dragVector.x + contactForce.x + accumulator.x + 0f;
        accelY = thrustVector.y + tailRotorForce.y + dragVector.y + contactForce.y + accumulator.y - (massKg * gravity2) + rotPlaneOffset.y;
        accelZ = thrustVector.z + tailRotorForce.z + dragVector.z + contactForce.z + accumulator.z + 0f;
        DebugLog.log("accX,Y,Z", accelX, accelY, accelZ);
        accelX /= massKg;
        accelY /= massKg;
        accelZ /= massKg;
        anchorX += accelX * stepTime;
        anchorY += accelY * stepTime;
        anchorZ += accelZ * stepTime; 
        
        // Semi-implicit Euler: the velocity in anchorX..Z was updated with this step's
        // acceleration first, and the displacement uses that new velocity. For example, 2 m/s plus
        // an acceleration of 1 m/s² over 0.01 s gives 2.01 m/s and a displacement of 0.0201 m.
        float hx = anchorX*stepTime;
        float hy = anchorY*stepTime;
        float hz = anchorZ*stepTime;

        if (hx != hx) hx = 0.0f;
        if (hy != hy) hy = 0.0f;
        if (hz != hz) hz = 0.0f;
        // On the ground the stored velocity is zeroed and X/Z movement is cancelled, but this
        // step's vertical displacement is still applied. Pitch and roll rates are cut to a tenth
        // each step while grounded.
        if (RigidBody.onGround >= 1.0f) {
            anchorX = 0.0f;         // Stop at ground level
            anchorY = 0.0f;
            anchorZ = 0.0f;
            hx = 0.0f;
            hz = 0.0f;
            pitchRate *= 0.1f;
            angVelZ *= 0.1f;
        }
        position.x += hx;
        position.y += hy;       // final calc of new physics position
        position.z += hz;
}
    
    /**
     * Re-load servo settings and parameters.
     */
    private void loadCoefficients() {
        aileType =  Aerodynamics.servos.aileServo.getType();
        aileSpec = Aerodynamics.servos.aileServo.getSpec();
        aileStopDist = Aerodynamics.servos.aileServo.getStopDist();
        aileBandWidth =  Aerodynamics.servos.aileServo.getBandWidth();

        eleType = Aerodynamics.servos.eleServo.getType();
        eleSpec = Aerodynamics.servos.eleServo.getSpec();
        eleStopDist = Aerodynamics.servos.eleServo.getStopDist();
        eleBandWidth = Aerodynamics.servos. eleServo.getBandWidth();

        troType = Aerodynamics.servos.troServo.getType();
        troSpec = Aerodynamics.servos.troServo.getSpec();
        troStopDist = Aerodynamics.servos.troServo.getStopDist();
        troBandWidth = Aerodynamics.servos.troServo.getBandWidth();

        rudType = Aerodynamics.servos.rudServo.getType();
        rudSpec = Aerodynamics.servos.rudServo.getSpec();
        rudStopDist  = Aerodynamics.servos.rudServo.getStopDist();
        rudBandWidth = Aerodynamics.servos.rudServo.getBandWidth();

        pitType  = Aerodynamics.servos.pitServo.getType();
        pitSpec = Aerodynamics.servos.pitServo.getSpec();
        pitStopDist = Aerodynamics.servos.pitServo.getStopDist();
        pitBandWidth =Aerodynamics.servos.pitServo.getBandWidth();

        loadParams(Aerodynamics.simName+Aerodynamics.simPath);
    }

private void exportState(){

       telemetry.position.set(RigidBody.angularVelocity);
       telemetry.velocity.set(RigidBody.worldPosition);
       telemetry.time = Aerodynamics.timeStep;
       telemetry.ambient = modelIsElectric;
       telemetry.density = groundEffectCoef;
       telemetry.pitchError = torqueTerm;
       telemetry.throttle =thrustCut;
       telemetry.speed = gainScale;
       telemetry.autoFlag = collective2;
       telemetry.secondSpeed = rollInput;
       telemetry.lift = pitchInput;
       telemetry.label = collectiveInput;
       telemetry.angularVelocity.x = pitchRate;
       telemetry.angularVelocity.y = turnRate;
       telemetry.angularVelocity.z = angVelZ;
       telemetry.aileronIn = aileronIn;
       telemetry.elevatorIn = elevatorIn;
       telemetry.rudderIn = rudderIn;
       telemetry.cyclicPitch = cyclicAmp;
       telemetry.rollRate = bladeFlexCoef;
           
       if (gainScale == 0) {
            // Reports the stall margin against point 3 of the active pitch curve: 0.1 + 8.0 = 8.1
            // when gainScale is 0, otherwise 0.1 + 5.0 = 5.1.
            telemetry.stopValue = bladeRelStallDeg+pitchCurve1[3];
       } else {
	    telemetry.stopValue = bladeRelStallDeg+pitchCurve2[3];
       }
}

private void applyControls() {  // auto

        // autoFlag is set to 1 only while the autopilot is enabled. The early return skips the
        // reset to 0 at the end.
        if (autoPilot.enabled == 1) {
             Aerodynamics.autoFlag = 1;            

        float rateMult = 1;
        // Any non-zero throttleBias cuts the attitude gains to a fifth.
        if (throttleBias != 0) rateMult = 0.2f;
        
         Aerodynamics.servos.elevTrimOut =  Aerodynamics.servos.elevTrim;
         Aerodynamics.servos.aileOut =  Aerodynamics.servos.aileTrim;
         Aerodynamics.servos.rudOut = Aerodynamics.servos.rudTrim;

        upVector.set(thrustVector2.x,thrustVector2.y,thrustVector2.z);
        RigidBody.worldToBody().transform (upVector);
        
        // Control auto-pilot using attitude vectors.
        
          scratch = sign2(autoPilot.elevatorGain) * autoPilot.elevatorGain * autoPilot.elevatorGain * rateMult;

        Aerodynamics.servos.elevOut = upVector.z * autoPilot.elevatorScale * scratch + Aerodynamics.servos.trimE * (1 - scratch * autoPilot.elevatorGain);
        
        scratch = sign2(autoPilot.aileronGain) * autoPilot.aileronGain * autoPilot.aileronGain * rateMult;

          Aerodynamics.servos.aileCmd = -upVector.x * autoPilot.aileronScale * scratch + Aerodynamics.servos.trimA * (1 - scratch * autoPilot.aileronGain);
       
        sideVector.set(RigidBody.worldPosition.x,RigidBody.worldPosition.y,RigidBody.worldPosition.z);
        RigidBody.worldToBody().transform (sideVector);                    
        
        scratch = sign2(autoPilot.trimGain) * autoPilot.trimGain * autoPilot.trimGain;
         Aerodynamics.servos.elevTrimOut = sideVector.z * autoPilot.trimScale * scratch + Aerodynamics.servos.elevTrim * (1 - scratch * autoPilot.trimGain);
        
        // COLLECTIVE:
        float factorA = -0.2f;
        // Altitude hold moves the throttle 0.5 per second of time step, down when above target and
        // not sinking, or below target and climbing faster than 0.5 m/s, otherwise up. The result
        // is clamped to ±1.
        if (autoPilot.targetAltitude > 0) {
            groundLevel = autoPilot.targetAltitude; // altitude setting (mtrs)
            float delta3 = Math.abs(position.y - groundLevel); 	// vertical distance to target (metres)
            if (delta3 > 2) delta3=2;
            float factor3 = delta3/2f;

            float vAccel = Math.abs(RigidBody.angularVelocity.y) * 5;
            if (vAccel < 0.1f) vAccel = 0.1f;
            if (vAccel > 30) vAccel = 30;
            float triAngle =1;
            if (position.y < 0.5f) {
                factor3 = 1;
            } else  factor3 = 1;

            if (position.y > groundLevel) {
                if (RigidBody.velocity.y > -0.1f) {
                    Aerodynamics.servos.throttleOut -= (0.5f * Aerodynamics.timeStep);
                } else {
                    Aerodynamics.servos.throttleOut += (0.5f * Aerodynamics.timeStep);
                }
            } else {
                if (RigidBody.velocity.y > 0.5f) {
                    Aerodynamics.servos.throttleOut -= (0.5f * Aerodynamics.timeStep);
                } else {
                    Aerodynamics.servos.throttleOut += (0.5f * Aerodynamics.timeStep);
                }
            }
            if (Aerodynamics.servos.throttleOut > 1) Aerodynamics.servos.throttleOut = 1;
            if (Aerodynamics.servos.throttleOut < -1) Aerodynamics.servos.throttleOut = -1;
        } else{
            // With no target altitude set, throttle follows the trim value.
            Aerodynamics.servos.throttleOut =  Aerodynamics.servos.throttleTrim;   
        }

        forwardVector.set(RigidBody.angularVelocity);
        RigidBody.worldToBody().transform (forwardVector);
        rateCorrection = -forwardVector.z;
        
        scratch = sign2(autoPilot.elevatorHoldGain) * autoPilot.elevatorHoldGain * autoPilot.elevatorHoldGain;
        
        // No correction while already pushing further in the same direction
        if (upVector.z > .5F && Aerodynamics.servos.elevOut > 0) rateCorrection = 0;
        if (upVector.z < -.5F && Aerodynamics.servos.elevOut < 0) rateCorrection = 0;
        
         Aerodynamics.servos.elevOut = upVector.z * autoPilot.elevatorHoldGain + Aerodynamics.servos.elevOut + rateCorrection * 0.09f * scratch * autoPilot.elevatorDamping;
        
        rateCorrection = forwardVector.x;  //aileron
        if (upVector.x > .5F &&  Aerodynamics.servos.aileCmd < 0) rateCorrection = 0;
        if (upVector.x < -.5F &&  Aerodynamics.servos.aileCmd > 0) rateCorrection = 0;
        
        scratch = sign2(autoPilot.aileronHoldGain) * autoPilot.aileronHoldGain * autoPilot.aileronHoldGain * autoPilot.aileronDamping;
        
         Aerodynamics.servos.aileCmd = -upVector.x * autoPilot.aileronHoldGain + Aerodynamics.servos.aileCmd + rateCorrection * 0.09f * scratch;
         return;
       }
             Aerodynamics.autoFlag = 0;
     }

/**
 * Zero counts as positive.
 */
private float sign (float v) { // 0 returns plus
      if (v >= 0) return 1;
      else return -1;
    }
    
private void printAnglesDeg(String title, Tuple3f v) {
	// Radians per degree; dividing by it converts radians to degrees.
	float degToRad = 0.017453292f;
	System.out.println(title + " x=" + (v.x / degToRad) + " y=" + (v.y / degToRad) + " z=" + (v.z / degToRad));
    }
}
