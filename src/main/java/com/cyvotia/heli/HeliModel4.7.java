/*
 * Advances a helicopter model one frame at a time. step() takes the position change since
 * lastPosition plus wind as air velocity and rotates it into the body frame. From it come rotor
 * thrust, rotor-plane lift, airframe drag and a tether force, which are summed with gravity and
 * integrated into velocity and position over the frame time. applyStabilizer() blends the pilot
 * inputs in flight.dataTask with corrections from body-frame thrust, velocity and heading, and can
 * drive collective toward a target height using the accelY left by step(). exportState() copies
 * control and rotor values into telemetry, and loadSettings() reads five control channels and
 * writes the parameter file.
 */
package com.cyvotia.heli;

import com.cyvotia.core.DebugLog;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.plane.OrientationSnapshot;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Helicopter model: rotor aerodynamics and forces.
 */
public class HeliModel4 extends ModelBase {

    /**
     * Clamped to 0..1 inside step() before use; it is the share of thrust that is scaled down by
     * cyclic and collective rate, and any nonzero value also cuts the stabilizer gain to 0.2.
     */
    float cyclicPowerReduceCoef = 0.3f;
    private float rotorFlexCoef = 1.0f;
    private float bladeFlexCoef = 0.8f;
    private float bladeRelStallDeg = 0.1f;
    private OrientationSnapshot body = null;
    /**
     * State 0 means normal flight; stateRecover makes step() return early, and any other nonzero
     * state zeroes lift, drag, thrust and tether force.
     */
    private CrashTimer crashMessage = new CrashTimer();
    /**
     * A negative value selects the anchor-based tether calculation; otherwise the history-based
     * one is used, with this value scaling its mass term.
     */
    private float tetherCoef = 1.0f;
    /**
     * Holds recent positions; once full, points 0, 3 and 6 feed the tether calculation, and until
     * then the tether force is forced to zero.
     */
    private SampleHistory history = new SampleHistory(21);
    private float  cyclicPitch = 0;
    private float  cyclicRoll = 0;
    private float  collective = 0;
    /**
     * Divides the position change to get velocity and divides cyclicPitch and collective to get
     * rates; when it is zero the whole force and integration block is skipped.
     */
    private float  frameTime = 0;  //in seconds
    private Matrix4f bodyToWorld = new Matrix4f();
    private Matrix4f worldToBody = new Matrix4f();
    private ForceCalculator forceCalc = new ForceCalculator();
    private Point3f position = new Point3f(0,0,0);
    private Point3f lastPosition = new Point3f(0,0,0);
    private Point3f anchorPoint = new Point3f(0,0,0);
    private float tailAngle = 0;
    /**
     * Rebuilt every frame from thrustVector2 plus ground-effect jitter, normalized, then scaled by
     * pitchTorque and rotated to the world frame.
     */
    private Vector4f thrustVector =  new Vector4f(0,1, 0,0); //in Newtons, Body
    private Vector4f thrustVector2 = new Vector4f(0,1,-0.08f,0); //Body
    /**
     * Degrees added to the angle of attack per unit of liftProj; since liftProj is clamped to ±1,
     * the shift is at most ±deltaAngle.
     */
    private float deltaAngle = 15.0f;
    /**
     * World velocity plus wind at first, then transformed in place into the body frame halfway
     * through step().
     */
    private Vector4f airVelocity =   new Vector4f(0,0,0,0);
    private Vector4f airVelocityCopy = new Vector4f(0,0,0,0);
    private Vector4f mastSpeedVector = new Vector4f(0,0,0,0);
    private Vector4f rotPlaneSpeedVector = new Vector4f(0,0,0,0); //Body
    private Vector4f forceAccum = new Vector4f(0,0,0,0);
    private Vector4f liftVector = new Vector4f(0,0,0,0);
    private Vector4f dragVector = new Vector4f(0,0,0,0);
    private Vector4f accumulator = new Vector4f(0,0,0,0);
    private Vector4f dragDirection = new Vector4f(0,0,0,0);
    private Vector3f tetherForce = new Vector3f(0,0,0);
    private float airSpeed = 0;
    private float slip = 0;
    private float velocityX = 0;
    private float velocityY = 0;
    private float velocityZ = 0;
    private float accelX;
    private float accelY;
    private float accelZ;
    private float stepTime;
    /**
     * Used as speedKoef = 1 + min(planeSpeed, speedLimit)/speedLimit*lengthFactor; with
     * lengthFactor 0.4 and 5 m/s in-plane speed that gives 1.2, and the default 0 keeps it at 1.
     */
    private float lengthFactor = 0;
    private float speedLimit = 10.0f;
    private float governorOn = 1.0f;
    /**
     * Only element 3 of either curve is read here, for telemetry.stallLimit; pitchInput == 0 picks
     * pitchCurve1.
     */
    private float[] pitchCurve1 = {-1.0f, 0.0f, 6.11f, 8.0f, 10.0f};
    private float[] pitchCurve2 = {-10.0f, -5.0f, 0.0f, 5.0f, 10.0f};
    private float inducedCoef = 0.04f;
    private float dragCoef = 0.2f;
    private float dragArea = 0.1f;
    private float mainBladesCoef = 0.002f;
    private float rotorLiftCoef = 0.025f;
    private float modelIsElectric = 0;
    private float mode = 0;
    private float  gravity = 9.81f;
    private float rotorSpeed = 0;
    private float dragForce = 0;
    private volatile float debugFlag = 0;
    private float pitchInput = 1.0f;
    private float rollInput = 0;
    private volatile float inputPitch = 0;
    private float pitchTorque = 0;
    private float liftForce = 0;
    private float flowAngle = 0;
    private float flowFactor = 0;
    private float targetAngle = 0;
    /**
     * Height below which ground-effect jitter is added to the thrust direction; groundEffectCoef
     * scales that jitter.
     */
    private float groundClearance = 1.0f;
    private float groundEffectCoef = 2.0f;
    private float elevatorStep = 3.0f;
    private float elevatorRate = 0.26f;
    private float elevatorMin = 0.2f;
    private float elevatorMax = 0.01f;
    private float brakeMax = 3.0f;
    private float brakeMin = 0.26f;
    private float brakeRate = 0.2f;
    private float brakeStep = 0.01f;
    private float primaryStiffness = 3.0f;
    private float primaryDamping = 0.26f;
    private float primaryTravel = 0.2f;
    private float primaryThreshold = 0.01f;
    private float flapsMax = 3.0f;
    private float flapsMin = 0.26f;
    private float flapsRate = 0.2f;
    private float flapsStep = 0.01f;
    private float aileronMax = 3.0f;
    private float aileronMin = 0.26f;
    private float aileronRate = 0.2f;
    private float aileronStep = 0.01f;
    private float stallFlag = 0;
    private float bladeSpeed;
    private float pauseFlag = 0;
    float targetHeight = 0;
    float lowCollectiveFlag = 0;
    float elapsedTime5 = 0;
    private float prevSpinRateX = 0;
    private float prevSpinRateY = 0;
    private float prevSpinRateZ = 0;

    /** format value as dd.d */
    String f(float val) {
        // Truncates to tenths by integer division; 3.75 gives 3750/100 = 37, so whole 3 and
        // fraction 7, giving "3.7".
        long tenths = (long)(1000.f*val)/100L;
        long fraction = tenths%10L;
        long whole = tenths/10L;
        return "" + whole + "." + Math.abs(fraction);
    }

    /** return a string of length l filled with formatted val */
    String f(float val, int l) {
        // l is capped at 50 before padding; a formatted value that is already l characters or
        // longer comes back unchanged.
        String str2 = f(val);
        if (l > 50)  l = 50;
        if (str2.length()<l) { //pad with spaces
            str2 = (str2 + "                                                         ").substring(0,l);
        }
        return str2;
    }

    /**
     * Requires body, flight and the air model to be set; the order is sensors and dynamics, then
     * air velocity, rotor thrust, lift, drag, tether, summation and integration.
     */
    private void step() {
        elapsedTime5 += flight.deltaTime;

        // During recovery only elapsedTime5 advances; nothing is updated or integrated.
        if (crashMessage.state == crashMessage.stateRecover) return;

        update();
        
        // In this mode rotorSpeed is pinned at 2000 and the method returns before any forces, so
        // position does not move; smoothing follows body.roll.
        if (mode != 0) {
            rotorSpeed = 2000;
            if (body.roll == 1)
                flight.smoothing = 1;
            else {
                flight.smoothing = 0;
            }
            flight.mainMenu.refresh();
            return;
        }
        else { //end of time machine mode
            // On leaving the mode, smoothing is reset once and the menu refreshed.
            if (flight.smoothing == 1.0f) {
                flight.smoothing = 0;
                flight.mainMenu.refresh();
            }
        }
        // Sensors and dynamics run only when not crashed and not paused; the three prevSpinRate
        // fields then take the current cyclicPitch, cyclicRoll and collective values.
        if ((crashMessage.state == 0.0f) && (pauseFlag==0))
        {
            updateSensors();
            updateDynamics();
            prevSpinRateX = cyclicPitch;
            prevSpinRateY = cyclicRoll;
            prevSpinRateZ = collective;
        }
        if (frameTime != 0) {

            // Velocity is displacement over frameTime; for example, 0.5 m in x during 0.02 s gives
            // 25 m/s.
            airVelocity.x =   position.x - lastPosition.x;
            airVelocity.y =   position.y - lastPosition.y;
            airVelocity.z =   position.z - lastPosition.z;
            airVelocity.scale(1/ frameTime);
            // The air model is updated before its wind is read, so this frame's wind is added.
            getAirModel().update(flight);
            airVelocity.x += getAirModel().wind.x;
            airVelocity.y += getAirModel().wind.y;
            airVelocity.z += getAirModel().wind.z;

            // Only the copy is sanitized; airVelocity itself goes on unsanitized.
            airVelocityCopy.set(airVelocity);
            sanitize(airVelocityCopy);

            // Drag points against the air velocity with magnitude dragCoef*v²*dragArea; at 10 m/s
            // with the defaults that is 0.2*100*0.1 = 2 N.
            dragVector.x = -airVelocity.x;
            dragVector.y = -airVelocity.y;
            dragVector.z = -airVelocity.z;
            normalize(dragVector);//direction of drag
            // Keeps the unit drag direction, which is later scaled by lift to add lift-dependent
            // drag.
            dragDirection.set(dragVector);//for later use
            airSpeed = airVelocity.length();

            dragForce = dragCoef*airSpeed*airSpeed*dragArea; //in Newtons
            dragVector.scale(dragForce);
            DebugLog.log("mtrPS,km/hr,drag,timeframe,y", airSpeed, airSpeed*3.6f, dragForce, frameTime, position.y);
            
            // From here airVelocity is in the body frame: y runs along the mast and becomes slip,
            // while x and z lie in the rotor plane.
            worldToBody.transform(airVelocity);//Body vector
            mastSpeedVector = new Vector4f(0,airVelocity.y,0,0);
            DebugLog.log("mastSpeedVect", mastSpeedVector);
            slip = airVelocity.y;
            rotPlaneSpeedVector = new Vector4f(airVelocity.x,0,airVelocity.z,0);
            DebugLog.log("rotPlaneSpeedVect", rotPlaneSpeedVector);

            float speedKoef;
            speedKoef = rotPlaneSpeedVector.length(); //in m/s
            if (speedKoef>speedLimit) {
                speedKoef=speedLimit;
            }
            speedKoef = 1.0f + (speedKoef/ speedLimit) * lengthFactor;

            tailAngle = computeTailAngle(rollInput, pitchInput);

            // Normally the governor path uses computeDriveForce; computeForce is used with the
            // governor off, with debugFlag set, or when pitchInput is 0 and rollInput is below
            // -0.04.
            if ((governorOn == 1.0f) && (debugFlag == 0.0f)) {
                if ( (pitchInput == 0) && (rollInput < -0.04f)) {
                    rotorSpeed = computeForce( pitchInput,  debugFlag, rollInput);
                }
                else {
                    rotorSpeed = computeDriveForce(); //usual case
                }
            }
            else {
                rotorSpeed = computeForce( pitchInput,  debugFlag, rollInput);
            }
            
            // Slip is divided by revolutions per second; 1200 gives 20, so a slip of 2 gives 0.1.
            // Below 100 the angle is forced to 0, which avoids dividing by a tiny speed.
            if (rotorSpeed > 100) {
                flowAngle = slip/(rotorSpeed/60.0f); //flow angle
            }
            else {
                flowAngle = 0;
            }
            flowFactor = angleFromSine(flowAngle); //degs
            targetAngle = interpolatePitch(rollInput, pitchInput); //degrees
            angleError = targetAngle - flowFactor;
            Vector4f vect1 = new Vector4f(airVelocity);
            normalize(vect1);//direction of angleOfAttack

            // Truncates angleError toward zero, then takes its magnitude clamped to the last index
            // of tableValues.
            int idx = (int)(angleError);
            int idx2;
            idx2 = sign2(idx);
            idx = Math.abs(idx);
            if (idx>= tableValues.length) idx = tableValues.length-1;
            // Revolutions per second times rotorRadius*3.
            bladeSpeed = (rotorSpeed/60.0f)*(rotorRadius*3.0f); //tip speed
            // Grows with the square of the tip speed; its sign follows angleError, and it is used
            // below as the thrust magnitude in newtons.
            pitchTorque = sign2(angleError)*mainBladesCoef*bladeSpeed*bladeSpeed*
                interpolateTableA(Math.abs(angleError))*speedKoef;
            
            DebugLog.log("bldSpdPS,wAdjP,blCoef "+bladeSpeed+","+angleError+","+interpolateTableA(Math.abs(angleError)));
            
            if (stallFlag==1) pitchTorque=0;
            if (flight.config.compare(0.0f) > 0) pitchTorque=0;

            // For example, an error of 13 degrees gives 0.1*rotorFlexCoef.
            angleCommand = angleError/(130.0f)*rotorFlexCoef; //deg

            updateRotorVelocity();
            float alphaAA;
            // Only NaN differs from itself, so a NaN thrust becomes 0.
            if (pitchTorque != pitchTorque) pitchTorque=0;
            // A magnitude below airDensity*0.001 is replaced by 0.001*|angleError|, which is never
            // negative.
            if (Math.abs(pitchTorque)<airDensity*0.001f) pitchTorque=0.001f*Math.abs(angleError);
            
            // Angle of the body air velocity out of the rotor plane, in degrees; a NaN result is
            // reset to 0 on the next line.
            alphaAA = (float)(Math.asin(vect1.y)/3.141592653589793)*180.0f;//deg
            if (alphaAA != alphaAA) alphaAA=0.0f;
            float area1 = rotorRadius*rotorRadius*3.14f;
            // Thrust per unit airDensity, clamped to ±1; thrust equal to half of airDensity shifts
            // the angle by +7.5 degrees with the default deltaAngle.
            float liftProj = pitchTorque/airDensity; 
            if (liftProj >1.0f) liftProj=1.0f;
            if (liftProj<-1.0f) liftProj=-1.0f;
                        
            alphaAA = -alphaAA + liftProj*deltaAngle;
            // Rotor disc area scaled by rotorSpeed/referenceRpm.
            float alphaAAFactor = (area1*(rotorSpeed/referenceRpm));
            float sineAoA = sign2(alphaAA)*sine(Math.abs(alphaAA));
            liftForce = rotorLiftCoef*alphaAAFactor*airSpeed*airSpeed*sineAoA;//lift on main lift surfaces             

            // After doubling, lift is clamped to ±30*airDensity, which caps its acceleration at 30
            // once it is divided by airDensity.
            liftForce*=2.0f;
            if (liftForce != liftForce) liftForce=0;
            float k = airDensity*30.0f;
            if (liftForce > k) liftForce = k;
            if (liftForce < -k) liftForce = -k;

            float cosineAoA = cosine( Math.abs(alphaAA) );
            float dragProj = inducedCoef*alphaAAFactor*airSpeed*airSpeed*cosineAoA;
            if (dragProj != dragProj) {dragProj=0.0f;}
            dragProj = 0;
            float thrustReduce = 18.0f;
            // Adds drag of |lift|/18 along the drag direction; for example, lift 36 adds 2.
            float rotAreaFcr = Math.abs(liftForce)/thrustReduce;
            dragDirection.scale(rotAreaFcr);
            dragVector.x += dragDirection.x; 
            dragVector.y += dragDirection.y;
            dragVector.z += dragDirection.z;

            // Lift acts along the body y axis and is then rotated to the world frame.
            liftVector.x = 0; //Body frame
            liftVector.y = 1;
            liftVector.z = 0;
            liftVector.scale(liftForce); //Body
            bodyToWorld.transform(liftVector); //now in world frame

            if (liftForce != liftForce) liftForce=0;
            // The fraction is 0 at or above groundClearance and 1 at terrain height; a zero
            // clearance forces 0, which overrides the infinite or NaN quotient.
            float groundEffect = (groundClearance-flight.mainMenu.terrain.heightAbove(position))/ groundClearance;
            if (groundEffect < 0) groundEffect = 0.0f;
            if (groundClearance== 0) groundEffect=0;
            // Random jitter of up to ±0.02*fraction*coef in x and ±0.01 in z; with the defaults on
            // the ground x can reach ±0.04. The ±0.5 clamps only bind for large coefficients.
            float groundEffectX = ((float)Math.random() -0.5f)*0.04f*groundEffect*groundEffectCoef;
            float groundEffectZ = ((float)Math.random() -0.5f)*0.02f*groundEffect*groundEffectCoef;
            if (groundEffectX > 0.5f)  groundEffectX=0.5f;
            if (groundEffectX < -0.5f)  groundEffectX=-0.5f;
            if (groundEffectZ > 0.5f)  groundEffectZ=0.5f;
            if (groundEffectZ < -0.5f)  groundEffectZ=-0.5f;
            // Jitter is added to the base direction and then normalized, so only the direction
            // wobbles and not the magnitude.
            thrustVector.set(thrustVector2.x+groundEffectX,thrustVector2.y,thrustVector2.z+groundEffectZ,0);//Body
            thrustVector.normalize(); 

            float k2 = 0;
            k = 0;
            float k3 = 0;
            // Rates are scaled by 4/(2π); for example, cyclicPitch/frameTime = π/4 gives k = 0.5.
            // Only the upper bound is capped, but k3 uses magnitudes and is floored at 0.
            k = cyclicPitch/frameTime;
            k /= (2.0f*3.1415927f);
            k *= 4.0f;
            k2 = collective/frameTime;
            k2 /= (2.0f*3.1415927f);
            k2 *= 4.0f;
            if (k>1) k=1;
            if (k2>1) k2=1;
            k3 = 1.0f-Math.abs(k)-Math.abs(k2);
            if (k3<0) k3=0;
            if (cyclicPowerReduceCoef<0) cyclicPowerReduceCoef = 0;
            if (cyclicPowerReduceCoef>1) cyclicPowerReduceCoef = 1;
            // With the default 0.3 and k3 = 0.5, thrust becomes 0.7 + 0.3*0.5 = 0.85 of its value.
            pitchTorque=pitchTorque*(1-cyclicPowerReduceCoef)+cyclicPowerReduceCoef*pitchTorque*k3;//cyclic input reduces thrust
            thrustVector.scale(pitchTorque);//Body
            bodyToWorld.transform(thrustVector);//Newtons
            DebugLog.log("thrustVect", thrustVector);
            DebugLog.log("dragVect", dragVector);

            sanitize(thrustVector);
            sanitize(liftVector);
            sanitize(dragVector);

            stepTime =  frameTime;//update time step

            // The anchor-based force uses the current and last positions; a null result becomes
            // zero.
            if (tetherCoef<0) {
                tetherForce = forceCalc.computeTetherForce(position, //in Newtons
                    lastPosition, anchorPoint,  airDensity*0.4f, stepTime*2.0f, 10.0f);
                if (tetherForce == null)  tetherForce = new Vector3f(0.0f,0.0f,0.0f);
            }
            else {
                history.addPoint(position);
                // Three samples three entries apart span six steps, hence stepTime*6.
                if (history.isFull()) {
                    tetherForce = forceCalc.computeTetherForce(history.getPoint(0),
                        history.getPoint(3),history.getPoint(6),
                        airDensity*tetherCoef, stepTime*6.0f, 100.0f);//Newtons
                    if (tetherForce == null)  tetherForce = new Vector3f(0,0,0);
                }
                // Within 0.5 m of the terrain the tether force is zeroed.
                if (flight.mainMenu.terrain.heightAbove(rigidBody.predictedPosition)<0.5f) {
                        tetherForce = new Vector3f(0.0f,0.0f,0.0f);
                    }
            }
            // New zero vectors replace lift and drag, so the stored field objects change identity
            // here.
            if (crashMessage.state != 0) {
                tetherForce = new Vector3f(0,0,0);
                liftVector = new Vector4f(0,0,0,0);
                dragVector = new Vector4f(0,0,0,0);
                thrustVector.scale(0);
            }
            // Thrust is kept; the flag is cleared every frame, so it must be set again each frame
            // to hold.
            if (lowCollectiveFlag==1) {
                dragVector.scale(0.0f);
                tetherForce.scale(0.0f);
                liftVector.scale(0.0f);
            }
            lowCollectiveFlag=0;

            if (!history.isFull()) {
                tetherForce = new Vector3f(0,0,0);
            }
            accelX =  thrustVector.x+liftVector.x+dragVector.x+tetherForce.x+
                accumulator.x + 0.0f;
            // Gravity enters as airDensity*gravity, and forceAccum contributes only in y.
            accelY =  thrustVector.y+liftVector.y+dragVector.y+tetherForce.y+
                accumulator.y - airDensity*gravity +
                forceAccum.y;
            accelZ =  thrustVector.z+liftVector.z+dragVector.z+tetherForce.z+
                accumulator.z + 0.0f;

            DebugLog.log("accX,Y,Z", accelX, accelY, accelZ);
            // airDensity is the divisor that turns force into acceleration. Velocity is updated
            // before distance, so distance uses the new velocity; for example, a net 2 N with
            // airDensity 1 over 0.02 s adds 0.04 m/s.
            accelX = accelX / airDensity;
            accelY = accelY / airDensity;
            accelZ = accelZ / airDensity;
            velocityX += accelX * stepTime;
            velocityY += accelY * stepTime;
            velocityZ += accelZ * stepTime;
            float distX,distY,distZ;
            distX = velocityX* stepTime;
            distY = velocityY* stepTime;
            distZ = velocityZ* stepTime;
            if (distX != distX) distX = 0;
            if (distY != distY) distY = 0;
            if (distZ != distZ) distZ = 0;

            // Velocities are zeroed, but distY was already computed, so y still moves this frame;
            // cyclic pitch and collective decay to 10%.
            if (rigidBody.dragCoefficient >= 1) {
                velocityX = 0;
                velocityY = 0;
                velocityZ = 0;
                distX = distZ = 0;
                cyclicPitch *= 0.1f;
                collective *= 0.1f;
            }

            position.x += distX;
            position.y += distY;
            position.z += distZ;

        }
        else {
            // Nothing is integrated on such a frame.
            System.out.println("calc(): Frame time=0");
        }
    }

    /**
     * Each channel's gain, rate, limit and deadband go into four fields in that order, whatever
     * the field names suggest; the file is written at customPath+paramsFile.
     */
    private void loadSettings() {
        elevatorStep = flight.dataTask.elevator.getGain();
        elevatorRate = flight.dataTask.elevator.getRate();
        elevatorMin = flight.dataTask.elevator.getLimit();
        elevatorMax = flight.dataTask.elevator.getDeadband();
        brakeMax = flight.dataTask.brake.getGain();
        brakeMin = flight.dataTask.brake.getRate();
        brakeRate = flight.dataTask.brake.getLimit();
        brakeStep = flight.dataTask.brake.getDeadband();
        primaryStiffness = flight.dataTask.primary.getGain();
        primaryDamping = flight.dataTask.primary.getRate();
        primaryTravel = flight.dataTask.primary.getLimit();
        primaryThreshold = flight.dataTask.primary.getDeadband();
        flapsMax = flight.dataTask.flaps.getGain();
        flapsMin = flight.dataTask.flaps.getRate();
        flapsRate = flight.dataTask.flaps.getLimit();
        flapsStep = flight.dataTask.flaps.getDeadband();
        aileronMax = flight.dataTask.aileron.getGain();
        aileronMin = flight.dataTask.aileron.getRate();
        aileronRate = flight.dataTask.aileron.getLimit();
        aileronStep = flight.dataTask.aileron.getDeadband();
        writeParams(flight.customPath+flight.paramsFile);
    }

    private void exportState() {
        telemetry.attitude.set(rigidBody.heading);
        // Velocity takes rigidBody.predictedPosition, and attitude takes heading.
        telemetry.velocity.set(rigidBody.predictedPosition);
        telemetry.timeStep = flight.deltaTime;
        telemetry.electricFlag = modelIsElectric;
        telemetry.headingAngle = headingAngle;
        telemetry.angleError = angleError;
        telemetry.debugFlag = debugFlag;
        telemetry.pitchInput = pitchInput;
        telemetry.inputRoll = inputRoll;
        telemetry.inputPitch = inputPitch;
        telemetry.inputYaw = inputYaw;
        telemetry.rotorSpin = rotorSpin;
        telemetry.controls.x = cyclicPitch;
        telemetry.controls.y = cyclicRoll;
        telemetry.controls.z = collective;
        telemetry.rotorPhase = rotorPhase;
        telemetry.rotorSpinRate = rotorSpinRate;
        telemetry.tailAngle = tailPitch;
        telemetry.angleCommand = angleCommand;
        telemetry.bladeFlexCoef = bladeFlexCoef;
        // With the defaults this gives 0.1+8 = 8.1 for pitchInput 0, otherwise 0.1+5 = 5.1.
        if (pitchInput==0)
            telemetry.stallLimit = bladeRelStallDeg+pitchCurve1[3];
        else
            telemetry.stallLimit = bladeRelStallDeg+pitchCurve2[3];
    }

    /**
     * Active only when autoPilot.originX is 1; otherwise targetRoll is cleared and the dataTask
     * outputs are left untouched.
     */
    private void applyStabilizer() {
        if (autoPilot.originX == 1) {
            flight.targetRoll = 1;
            float k = 1.0f;
            // reduced stabilization gain while cyclic power reduction is active
            if (cyclicPowerReduceCoef != 0.0f) {
                k = 0.2f;
            }
            // Yaw, throttle and aux pass through first; yaw and collective may be overwritten
            // below.
            flight.dataTask.yawOut = flight.dataTask.yawIn;
            flight.dataTask.throttleOut = flight.dataTask.throttleIn;
            flight.dataTask.auxOut = flight.dataTask.auxIn;
            bodyThrust.set(thrustVector2.x,thrustVector2.y,thrustVector2.z);
            // The base thrust direction is rotated by the inverse rotation, giving the tilt that
            // pitch and roll corrections act on.
            rigidBody.getInverseRotation().transform(bodyThrust);//now is body frame

            // blend multiplies sign2 of the gain by the gain's square and by k, and (1 -
            // blend*gain) weights the pilot input against the tilt term.
            blend = sign2(autoPilot.sizeY) * autoPilot.sizeY*autoPilot.sizeY*k;
            flight.dataTask.pitchOut = bodyThrust.z * autoPilot.sizeX * blend + flight.dataTask.pitchIn * (1 - blend*autoPilot.sizeY);
            blend = sign2(autoPilot.originZ) * autoPilot.originZ*autoPilot.originZ*k;
            flight.dataTask.rollOut = -bodyThrust.x * autoPilot.sizeZ * blend + flight.dataTask.rollIn * (1 - blend*autoPilot.originZ);
            
            // predictedPosition is rotated into the body frame, and its z drives the yaw
            // correction.
            bodyVelocity.set(rigidBody.predictedPosition.x,
                rigidBody.predictedPosition.y,rigidBody.predictedPosition.z);
            rigidBody.getInverseRotation().transform(bodyVelocity);
            blend = sign2(autoPilot.pitch) * autoPilot.pitch*autoPilot.pitch;
            flight.dataTask.yawOut = bodyVelocity.z * autoPilot.speed * blend + flight.dataTask.yawIn 
                * (1 - blend * autoPilot.pitch);

            // A positive autoPilot.yaw is the target height in meters. Collective is nudged by
            // 0.001*velocityFactor per call, up or down depending on the side of the target and on
            // heading.y and accelY.
            if (autoPilot.yaw > 0.0f) { //hold altitude
                targetHeight = autoPilot.yaw; //meters
                float heightDiff = Math.abs(position.y-targetHeight);
                if (heightDiff > 2.0f) heightDiff=2.0f;
                heightDiff/=2.0f;
                // velocityFactor is 5*|heading.y| clamped to 0.1..30, and forced to 1 below 0.5 m;
                // for example, heading.y of 2 gives a step of 0.01.
                float velocityFactor = Math.abs(rigidBody.heading.y)*5.0f;
                if (velocityFactor < 0.1f) velocityFactor=0.1f;
                if (velocityFactor > 30.0f) velocityFactor=30.0f;
                if (position.y < 0.5f) {
                    velocityFactor=1;
                }
                k=1;
                if (position.y > targetHeight) {
                    if (rigidBody.heading.y > -0.1f) {
                        if (accelY > -0.2f) {
                            flight.dataTask.collectiveOut -= 0.001f*velocityFactor;//down
                        }
                    }
                    else {
                        if (accelY < 0.2f) {
                            flight.dataTask.collectiveOut += 0.001f*velocityFactor;//up
                        }
                    }
                }
                else { //position.y <= targetHeight
                    if (rigidBody.heading.y < 0.1f*k) {
                        if ((accelY < 0) || (position.y < 0.1f)) {
                            flight.dataTask.collectiveOut += 0.001f*velocityFactor;//up
                        }
                    }
                    else {
                        if (accelY > 0) {
                            flight.dataTask.collectiveOut -= 0.001f*velocityFactor;//down
                        }
                    }
                }
                // Keeps the accumulated collective within ±1.
                if (flight.dataTask.collectiveOut > 1.0f)  flight.dataTask.collectiveOut=1.0f;
                if (flight.dataTask.collectiveOut < -1.0f)  flight.dataTask.collectiveOut=-1.0f;
            }
            else {
                flight.dataTask.collectiveOut = flight.dataTask.collectiveIn;
            }

            // correction uses heading in the body frame; it is suppressed when the thrust tilt
            // already exceeds 0.5 in the same direction as the output, so the stabilizer does not
            // push further.
            bodyHeading.set(rigidBody.heading);
            rigidBody.getInverseRotation().transform(bodyHeading);
            correction = -bodyHeading.z;
            blend = sign2(autoPilot.headingGain) * autoPilot.headingGain*autoPilot.headingGain;
            if ((bodyThrust.z > 0.5f) && (flight.dataTask.pitchOut > 0)) {
                correction = 0;
            }
            if ((bodyThrust.z < -0.5f) && (flight.dataTask.pitchOut < 0)) {
                correction = 0;
            }
            flight.dataTask.pitchOut = bodyThrust.z * autoPilot.headingGain + flight.dataTask.pitchOut +
                correction * 0.09f * blend * autoPilot.minX;

            // Roll mirrors pitch with x and the signs reversed, and its blend also includes
            // autoPilot.gain.
            correction = bodyHeading.x;
            if ((bodyThrust.x > 0.5f) && (flight.dataTask.rollOut < 0)) {
                correction = 0;
            }
            if ((bodyThrust.x < -0.5f) && (flight.dataTask.rollOut > 0)) {
                correction = 0;
            }
            blend = sign2(autoPilot.roll) * autoPilot.roll*autoPilot.roll * autoPilot.gain;
            flight.dataTask.rollOut = -bodyThrust.x * autoPilot.roll + flight.dataTask.rollOut +
                    correction * 0.09f * blend;
            return;
        }
        flight.targetRoll = 0;
    }

    /**
     * Zero counts as positive and returns 1.
     */
    private float sign(float val1) {
        if (val1 >= 0.0f) return 1.0f;
        return -1.0f;
    }
}
