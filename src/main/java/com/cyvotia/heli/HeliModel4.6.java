/*
 * Holds the tuning values for one helicopter model, writes them out as "key value" text lines,
 * loads the model's parameters and geometry, and steps the rotor-head and tail response.
 * loadObject reads params.txt and then runs applyTuning and deriveParams. It then loads collision
 * geometry from colbody.ac when that file exists, or else builds a placeholder from body.ac, and
 * registers the model with the simulation. updateDynamics reads and rewrites shared state each
 * step: filtered spin and yaw, cyclicRoll, cyclicPitch, collective and the spin terms. writeParams
 * saves the current field values, including any that updateDynamics has clamped, such as
 * flyBarMixRate.
 */
package com.cyvotia.heli;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.graphics.TextureSettings;
import com.cyvotia.ac3d.ModelLoader;

/**
 * Most fields are plain floats, with flags stored as 0 or 1. Many are saved by writeParams under a
 * key that differs from the field name, so the key list in writeParams is the mapping to follow
 * when renaming.
 */
public class HeliModel4 extends ModelBase {
    float flybarDelayCoef = 0.3f;
    float flybarSwashMix = 1;
    float maxHeadRollRate = 1.8f;
    float maxHeadPitchRate = 1.4f;
    /**
     * updateDynamics clamps this field in place: it is held to 0..1.9 when cyclicPowerReduceCoef
     * is zero, and only floored at 0 otherwise, so the clamped value is the one later saved.
     */
    float flyBarMixRate = 1.8f;
    float cyclicForceCoef = 2.0f;
    /**
     * updateDynamics only tests this for zero: zero selects the direct-following head model and
     * any other value selects the integrating one, and its magnitude is not used there.
     */
    float cyclicPowerReduceCoef = .3f;
    private float rotorFlexCoef = 1;
    private float bladeFlexCoef = .8f;
    private float bladeRelStallDeg = .1f;
    private float verNumber = 0;
    private float massFlag = 1;
    /**
     * Only x, y and z are saved, under the key "thrustVector"; w is not written.
     */
    private Vector4f thrustVector2 = new Vector4f(0, 1, -.08f, 0);
    private float deltaAngle = 15;
    private volatile float enginePowerCoef = 1;
    private volatile float engineBogDownCoef = 10;
    private volatile float engineSpeedUpCoef = 1;
    private float headFlexCoef = 1f;
    private float lengthFactor = 0;
    private float speedLimit = 10;
    private float pitchUpCoef = 0;
    private float conningCoef = 0;
    private float governorOn = 1;
    private float bladeMass = .1f;
    /**
     * writeParams reads exactly indices 0 to 4 of this and the following curve arrays, so a
     * shorter array throws inside its try and ends the write partway.
     */
    private float[] forceTableA = {0, .5f, .8f, .8f, .8f};
    private float[] forceTableB = {1, 1, 1, 1, 1};
    private float loPitch = -10;   // max blade pitch, negative
    private float hiPitch = 10;   // max blade pitch, positive
    private float[] pitchCurve1 = {-1, 0, 6.11f, 8, 10};
    private float[] pitchCurve2 = {-10, -5, 0, 5, 10};
    private float[] tailPitchCurve1 = {0, 0, 0, 0, 0};
    private float[] tailPitchCurve2 = {0, 0, 0, 0, 0};
    private float useModelInitPos = 0;
    private Point3f initModelPos = new Point3f(2, .02f, -5);
    /**
     * The y rotation is 0.8 times pi, about 2.513 radians.
     */
    private Point3f initModelRot = new Point3f(0, (float) Math.PI * 0.8f, 0);
    /**
     * These are homogeneous points with w = 1; writeParams saves only x, y and z.
     */
    private Point4f tailEnd = new Point4f(0.9f, -0.1f, 0, 1);
    private Point4f frontLeftSkid = new Point4f(-0.2f, -.21f, -0.12f, 1.0f);// body coords
    private Point4f frontRightSkid = new Point4f(-0.2f, -.21f, 0.12f, 1.0f);
    private Point4f backLeftSkid = new Point4f(0.23f, -.21f, -0.12f, 1.0f);// body coords
    private Point4f backRightSkid = new Point4f(0.23f, -.21f, 0.12f, 1.0f);
    private float gripScale = 1;
    private float vertAngle = .5f;
    private float vertCrashSpeed = 110000;   // destruct speed, vertical
    private float tailCrashSpeed = 9000;
    private float dragCoef = 0.2f;
    private float dragArea = 0.1f;
    private float energyCoef = 0.006f;
    private float mainBladesCoef = .002f;
    private float groundLevel = -.21f;
    private float rotorLiftCoef = .025f;
    private float bladeLiftCoef = 1;
    private float cycExpo = .35f;
    private float rudExpo = -.25f;
    private float modelIsElectric = 0;
    private float mode = 0;
    private float autoExtraGainCoef = 0;
    private float autoLowRPMGainCoef = 50;
    private float autoDownGainCoef = 35;
    /**
     * Copied from the inherited topMainRotRPM once, when the instance is constructed, so later
     * changes to topMainRotRPM do not reach this field.
     */
    private float topAutoRPM = topMainRotRPM;
    private float modelType4 = 0;
    /**
     * Not initialised, so it starts at 0 until something assigns it.
     */
    private float setupComplete;
    private float aelSlopPoint = .2f;
    private float elevSlopPoint = .2f;
    private float aelSlopDelay = 15;
    private float elevSlopDelay = 15;
    private float headDampPoint = .3f;
    private float headDampDelay = 20;
    private float aelFlybarDelay = 1.5f;
    private float elevFlybarDelay = 1.5f;
    private float rudSlopPoint = .2f;
    private float rudSlopDelay = 1;
    private float gyroStopPoint = .3f;
    private float gyroStopDelay = 2.0f;
    /**
     * updateDynamics uses this as the divisor of the heading-gyro yaw filter: with 3, each step
     * closes one third of the gap between filteredYaw and inputYaw.
     */
    private float rudServoDelay = 3;
    /**
     * Saved under the key "groundEffectLevel".
     */
    private float groundClearance = 1;
    private float groundEffectCoef = 2;
    private float trotSlopDelay = 20;
    /**
     * The aileron, elevator, primary, flaps and brake groups are saved under the servoAel,
     * servoEle, servoTro, servoRud and servoPit keys, in the order Type, Spec, StopDist,
     * BandWidth.
     */
    private float aileronMax = 3.0f;
    private float aileronMin = 0.26f;
    private float aileronRate = 0.2f;
    private float aileronStep = 0.01f;
    private float elevatorMax = 3.0f;
    private float elevatorMin = 0.26f;
    private float elevatorRate = 0.2f;
    private float elevatorStep = 0.01f;
    private float primaryStiffness = 3.0f;
    private float primaryDamping = 0.26f;
    private float primaryTravel = 0.2f;
    private float primaryThreshold = 0.01f;
    private float flapsMax = 3.0f;
    private float flapsMin = 0.26f;
    private float flapsRate = 0.2f;
    private float flapsStep = 0.01f;
    private float brakeMax = 3.0f;
    private float brakeMin = 0.26f;
    private float brakeRate = 0.2f;
    private float brakeStep = 0.01f;
    /**
     * Its originX, originY, originZ, pitch, yaw, roll and minX values are saved as the apilot
     * keys, from apilotOn through apilotRLGain.
     */
    private Dimensions autoPilot = new Dimensions();
    /**
     * writeParams reads parts.length, so this must be assigned before a write; while it is null
     * the write throws after all the scalar lines and no breakPart lines are produced.
     */
    private MotionState[] parts = null;
    public float physicsMode = 1;
    /**
     * Compared with gyroModeHeading, gyroModeRate and gyroModeTail; any other value leaves
     * cyclicRoll untouched apart from the range clamp.
     */
    private float gyroType = 0;
    private float gyroGain = 70;
    /**
     * In the rate and tail gyro branches this is the fraction of the previous cyclicRoll kept each
     * step; 0.5 halves it before the new drive term is added.
     */
    private float gyroTailSlopCoef = 0.5f;
    private float gyroTailPowerCoef = 50;

    /**
     * writes  model parameter variables to disk
     * @param path specifies where to write to
     */
    @Override
    public void writeParams(String path) {
        // Only the resource at path can be written, because the file name comes from the class
        // path lookup; a path that is not already on the class path cannot be created here.
        System.out.println("writeParams: " + this.getClass().getName());
        FileOutputStream out; // declare a file output object
        PrintWriter p; // declare a print stream object

        // Open a file into which we'll write the persistence data.
        URL url = ClassLoader.getSystemResource(path);
        System.out.println(url);

        // getSystemResource returns null for a path that is not on the class path, and this
        // dereference sits outside the try, so the resulting NullPointerException reaches the
        // caller.
        String filename = url.getFile();
        if( filename.charAt( 0 ) == '/' ) filename = filename.substring( 1 );  // strip leading slash
        // URL.getFile returns the path in URL-encoded form, so it goes through
        // SceneUtil.decodeSpaces before being opened as a local file.
        filename = SceneUtil.decodeSpaces( filename );

        try {
            // Create a new file output stream
            // and connect print stream to it
            out = new FileOutputStream( filename, false );
            // PrintWriter buffers its output, so nothing is guaranteed to reach the file until
            // close runs.
            p = new PrintWriter( out );

            // Write the data to the file
            p.println( "frontDragCoef " + frontDragCoef );
            p.println( "sideDragCoef " + rollRate );

            p.println( "renderFlag " + options.renderFlag );
            p.println( "renderEnvBlend " + options.renderEnvBlend );
            p.println( "physicsMode " + physicsMode );

            p.println( "cyclicPowerReduceCoef " + cyclicPowerReduceCoef );
            p.println( "rotorFlexCoef " + rotorFlexCoef );
            p.println( "flybarDelayCoef " + flybarDelayCoef );
            p.println( "flybarSwashMix " + flybarSwashMix );
            p.println( "maxHeadRollRate " + maxHeadRollRate );
            p.println( "maxHeadPitchRate " + maxHeadPitchRate );
            p.println( "flyBarMixRate " + flyBarMixRate );
            p.println( "cyclicForceCoef " + cyclicForceCoef );

            p.println( "setupComplete " + setupComplete );

            p.println( "cyclicPower " + cyclicPower );
            p.println( "tailRotorPower " + tailRotorPower );
            p.println( "governorMainRotRPM " + governorMainRotRPM );
            p.println( "rotorInertia " + rotorInertia );
            p.println( "topMainRotRPM " + topMainRotRPM );
            p.println( "governorOn " + governorOn );
            p.println( "bladeMass " + bladeMass );
            p.println( "throtCurve1 " + forceTableA[0] + " " + forceTableA[1]
                    + " " + forceTableA[2] + " " + forceTableA[3] + " " + forceTableA[4] );
            p.println( "throtCurve2 " + forceTableB[0] + " " + forceTableB[1]
                    + " " + forceTableB[2] + " " + forceTableB[3] + " " + forceTableB[4] );
            p.println( "loPitch " + loPitch );   // negative
            p.println( "hiPitch " + hiPitch );   // positive
            p.println( "pitchCurve1 " + pitchCurve1[0] + " " + pitchCurve1[1]
                    + " " + pitchCurve1[2] + " " + pitchCurve1[3] + " " + pitchCurve1[4] );
            p.println( "pitchCurve2 " + pitchCurve2[0] + " " + pitchCurve2[1]
                    + " " + pitchCurve2[2] + " " + pitchCurve2[3] + " " + pitchCurve2[4] );
            p.println( "tailPitchCurve1 " + tailPitchCurve1[0] + " " + tailPitchCurve1[1]
                    + " " + tailPitchCurve1[2] + " " + tailPitchCurve1[3] + " " + tailPitchCurve1[4] );
            p.println( "tailPitchCurve2 " + tailPitchCurve2[0] + " " + tailPitchCurve2[1]
                    + " " + tailPitchCurve2[2] + " " + tailPitchCurve2[3] + " " + tailPitchCurve2[4] );
            p.println( "tailRotorCoord " + options.tailRotorCoord.x + " " + options.tailRotorCoord.y + " " + options.tailRotorCoord.z );

            p.println( "useModelInitPos " + useModelInitPos );
            p.println( "initModelPos " + initModelPos.x + " " + initModelPos.y + " " + initModelPos.z );
            p.println( "initModelRot " + initModelRot.x + " " + initModelRot.y + " " + initModelRot.z );
            p.println( "tailEnd " + tailEnd.x + " " + tailEnd.y + " " + tailEnd.z );                    // tail end coordinate
            p.println( "frontLeftSkid " + frontLeftSkid.x + " " + frontLeftSkid.y + " " + frontLeftSkid.z );
            p.println( "frontRightSkid " + frontRightSkid.x + " " + frontRightSkid.y + " " + frontRightSkid.z );
            p.println( "backLeftSkid " + backLeftSkid.x + " " + backLeftSkid.y + " " + backLeftSkid.z );
            p.println( "backRightSkid " + backRightSkid.x + " " + backRightSkid.y + " " + backRightSkid.z );

            p.println( "thrustVector " + thrustVector2.x + " " + thrustVector2.y + " " + thrustVector2.z );
            p.println( "vertAngle " + vertAngle );
            p.println( "vertCrashSpeed " + vertCrashSpeed );   // destruct speed, vertical
            p.println( "tailCrashSpeed " + tailCrashSpeed );
            p.println( "dragCoef " + dragCoef );
            p.println( "dragArea " + dragArea );

            p.println( "energyCoef " + energyCoef );
            p.println( "mainBladesDiam " + mainBladesDiam );
            p.println( "mainBladesCoef " + mainBladesCoef );
            p.println( "modelWeight " + modelWeight );
            p.println( "groundLevel " + groundLevel );
            p.println( "rotorLiftCoef " + rotorLiftCoef );

            p.println( "bladeLiftCoef " + bladeLiftCoef );
            p.println( "cycExpo " + cycExpo );
            p.println( "rudExpo " + rudExpo );
            p.println( "modelIsElectric " + modelIsElectric );
            // Writing has a side effect: when flight.pitch is positive, mode is reset to 0 on the
            // object itself, not just in the saved line.
            if( flight.pitch > 0 ) mode = 0;
            p.println( "specialMode " + mode );
            p.println( "conningCoef " + conningCoef );
            p.println( "aelSlopPoint " + aelSlopPoint );
            p.println( "elevSlopPoint " + elevSlopPoint );
            p.println( "aelSlopDelay " + aelSlopDelay );
            p.println( "elevSlopDelay " + elevSlopDelay );
            p.println( "headDampPoint " + headDampPoint );
            p.println( "headDampDelay " + headDampDelay );
            p.println( "aelFlybarDelay " + aelFlybarDelay );
            p.println( "elevFlybarDelay " + elevFlybarDelay );
            p.println( "rudSlopPoint " + rudSlopPoint );
            p.println( "rudSlopDelay " + rudSlopDelay );
            p.println( "trotSlopDelay " + trotSlopDelay );
            p.println( "gyroStopPoint " + gyroStopPoint );
            p.println( "gyroStopDelay " + gyroStopDelay );
            p.println( "rudServoDelay " + rudServoDelay );
            p.println( "groundEffectLevel " + groundClearance );
            p.println( "groundEffectCoef " + groundEffectCoef );
            p.println( "autoExtraGainCoef " + autoExtraGainCoef );
            p.println( "autoLowRPMGainCoef " + autoLowRPMGainCoef );
            p.println( "autoDownGainCoef " + autoDownGainCoef );
            p.println( "topAutoRPM " + topAutoRPM );
            p.println( "modelType " + modelType4 );
            p.println( "textureMode " + TextureSettings.textureMode );
            p.println( "startZoomDistance " + flight.cameraDistance );
            p.println( "endZoomDistance " + flight.cameraHeight );

            p.println( "fieldOfView " + flight.fovY );
            p.println( "fieldOfViewFar " + flight.nearPlane );
            p.println( "fieldOfViewNear " + flight.farPlane );
            p.println( "skidScale " + gripScale );
            p.println( "deltaAngle " + deltaAngle );
            p.println( "headFlexCoef " + headFlexCoef );
            p.println( "translationalThrustCoef " + lengthFactor );
            p.println( "topTranslationalSpeed " + speedLimit );
            p.println( "pitchUpCoef " + pitchUpCoef );
            p.println( "servoAelType " + aileronMax );
            p.println( "servoAelSpec " + aileronMin );
            p.println( "servoAelStopDist " + aileronRate );
            p.println( "servoAelBandWidth " + aileronStep );
            p.println( "servoEleType " + elevatorMax );
            p.println( "servoEleSpec " + elevatorMin );
            p.println( "servoEleStopDist " + elevatorRate );
            p.println( "servoEleBandWidth " + elevatorStep );
            p.println( "servoTroType " + primaryStiffness );
            p.println( "servoTroSpec " + primaryDamping );
            p.println( "servoTroStopDist " + primaryTravel );
            p.println( "servoTroBandWidth " + primaryThreshold );
            p.println( "servoRudType " + flapsMax );
            p.println( "servoRudSpec " + flapsMin );
            p.println( "servoRudStopDist " + flapsRate );
            p.println( "servoRudBandWidth " + flapsStep );
            p.println( "servoPitType " + brakeMax );
            p.println( "servoPitSpec " + brakeMin );
            p.println( "servoPitStopDist " + brakeRate );
            p.println( "servoPitBandWidth " + brakeStep );

            p.println( "gyroType " + gyroType );
            p.println( "gyroGain " + gyroGain );
            p.println( "gyroTailSlopCoef " + gyroTailSlopCoef );
            p.println( "gyroTailPowerCoef " + gyroTailPowerCoef );

            p.println( "torkAccCoef " + slopeGain );
            p.println( "torkRotCoef " + powerScale );
            p.println( "weathervaneCoef " + impactScale );
            p.println( "verNumber " + verNumber );
            p.println( "massFlag " + massFlag );

            p.println( "useFloats " + options.useFloats );
            p.println( "floatsOffset " + options.floatsOffset );
            p.println( "floatsHeight " + options.floatsHeight );
            p.println( "floatsWaterLineHeight " + options.floatsWaterLineHeight );
            p.println( "floatsVolumeUnits " + options.floatsVolumeUnits );

            p.println( "apilotOn " + autoPilot.originX );
            p.println( "apilotAelGain " + autoPilot.originY );
            p.println( "apilotElevGain " + autoPilot.originZ );
            p.println( "apilotRudGain " + autoPilot.pitch );
            p.println( "apilotTrotGain " + autoPilot.yaw );
            p.println( "apilotFBGain " + autoPilot.roll );
            p.println( "apilotRLGain " + autoPilot.minX );

            p.println( "bladeFlexCoef " + bladeFlexCoef );
            p.println( "bladeRelStallDeg " + bladeRelStallDeg );
            p.println( "enginePowerCoef " + enginePowerCoef );
            p.println( "engineBogDownCoef " + engineBogDownCoef );
            p.println( "engineSpeedUpCoef " + engineSpeedUpCoef );

            p.println( "smokeExostVect " + options.smokeExostVect.x + " " + options.smokeExostVect.y + " " + options.smokeExostVect.z );
            p.println( "smokeExostPoint " + options.smokeExostPoint.x + " " + options.smokeExostPoint.y + " " + options.smokeExostPoint.z );

            // One breakPart line is written per element of parts, using that element's describe()
            // text as the value.
            System.out.println( "WriteParams - pData len=" + parts.length );
            for (int i = 0; i < parts.length; i++) {
                p.println( "breakPart " + parts[i].describe() ); // a broken off part
                System.out.println( "WriteParams - pData len=" + parts.length + " cmd=" + "breakPart" + " " + parts[i].describe() );
            }

            // close flushes the buffered lines. sortResourceLines runs after it, so it sees the
            // complete file; it is given the resource path, not the decoded file name.
            p.close();
            SceneUtil.sortResourceLines( path );

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println( e );
        }
    }

    /**
     * loads a new model
     * @param oPath
     * @return  0
     */
    @Override
    public int loadObject(String oPath) {
        // Every step runs inside one try block, so a failure anywhere skips registration and
        // leaves ready unchanged.
        System.out.println( "=>HeliModelV1:loadObject: " + modelName + " path=" + oPath );
        try {

            // Cleared first because only the colbody.ac branch refills it; otherwise part centres
            // from a previously loaded model would remain after a body.ac load.
            partTable = null; // clean up part list
            String variant = flight.defaultModel;

            // A new sound player replaces the previous one on every load; variant and basePath are
            // set after construction.
            RotorSoundPlayer rs = new RotorSoundPlayer( flight, 0 );
            rotorSound = rs;
            rotorSound.variant = flight.defaultModel;
            rotorSound.basePath = flight.modelsAltPath;

            flight.showMessage( "Loading model " + variant );

            flight.config.startTime = 0;

            // applyTuning and deriveParams run after readParams, so they see the values just read
            // from params.txt.
            readParams( oPath + "/params.txt" ); // initialise model directly from .txt

            applyTuning();
            deriveParams();

            String objFileName = oPath + "/data/body.ac";
            String colName = oPath + "/data/colbody.ac";

            // Whether colbody.ac exists on the class path decides which geometry source is used.
            URL Acurl = ClassLoader.getSystemResource( colName );

            if( Acurl == null ) {
                System.out.println( "Loading the colision model data from the model data" );

                // Without collision data, the model is loaded from body.ac and only a placeholder
                // node is built, so partTable stays null.
                bodyModel = ModelLoader.load( ClassLoader.getSystemResource( objFileName ) );
                rootNode = bodyModel.createPlaceholderModel();
            } else {

                System.out.println( "Colision model data provided in colbody.ac" );
                try {
                    System.out.println( "Loading colision model data from " + Acurl );
                    // loadNodeWithCenters must run before meshCenters is read, because partTable
                    // is taken from the same loaded model.
                    collisionModel = ModelLoader.load( Acurl );
                    rootNode = collisionModel.loadNodeWithCenters();
                    partTable = collisionModel.meshCenters;
                    System.out.println( "Colision model data loaded OK" );
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println( "Loading colision model data from " + Acurl + " failed " + e );

                    bodyModel = ModelLoader.load( ClassLoader.getSystemResource( objFileName ) );
                    rootNode = bodyModel.createPlaceholderModel();
                }

            }
            // Registration happens only after geometry has loaded, so the simulation never
            // receives this model with rootNode unset.
            getSimulation().registerModel( this );
            getSimulation().setModelPath( oPath );
            ready = true;

        } catch (Exception e) {
            System.out.println( "while opening " + e );
            e.printStackTrace();
        }
        // The return value is 0 whether loading succeeded or failed, so callers have to check
        // ready instead.
        return 0;
    }

    /**
     * crude model of rotor dynamics etc.
     */
    private void updateDynamics() {
        // Lift scales with the square of bladeSpeed and inversely with weight: bladeSpeed 10,
        // rotorAreaCoef 1 and modelWeight 2 give 100 * 0.0018 / 2 = 0.09. This value gates how
        // fast the head follows its targets below.
        rotorDisk = bladeSpeed * bladeSpeed * rotorAreaCoef * 0.0018f / modelWeight;
        float powerSmooth = spinSmoothing;
        float gyroFilterStrength = rudServoDelay;

        rotorSpeedRatio = rotorSpeed / topMainRotRPM;

        // First-order smoothing that moves 1/powerSmooth of the gap each call: with powerSmooth 4
        // and rotorSpin 1 starting from 0, it gives 0.25, then 0.4375. The result is then clamped
        // to -1..1.
        filteredSpin += (rotorSpin - filteredSpin) / powerSmooth;
        if( filteredSpin > 1 ) filteredSpin = 1;
        if( filteredSpin < -1 ) filteredSpin = -1;
        rollInput = filteredSpin;

        // -999 marks the first call; incline is only computed once a previous bladeSpeed exists.
        if( lastBladeSpeed == -999 ) {
            lastBladeSpeed = bladeSpeed;
        } else {
            incline = bladeSpeed - lastBladeSpeed;
            lastBladeSpeed = bladeSpeed;
        }
        if( rollInput > 1 ) rollInput = 1;
        if( rollInput < -1 ) rollInput = -1;

        float mixAdjustedRotorSpeedRatio = rotorSpeedRatio;
        // Below 500 rpm the rotor-speed factor used by the rate and tail gyro drive terms is zero,
        // so the gyro adds no drive while spooling up.
        if( rotorSpeed < 500 ) {

            mixAdjustedRotorSpeedRatio = 0;  // tail rotor is 0
        }
        // The gain, the path binding and the receiver source are refreshed every step, so tuning
        // changes take effect without a reload.
        governor.setGain( gyroGain );
        flight.dataTask.landscapesPath.bindTo( flight.dataTask.playModelsPath );
        float receiverTailAngle = 0;

        // When either target flag equals 1, the receiver tail value comes from messageActive;
        // otherwise it comes from customPath.
        if( flight.targetPitch == 1 || flight.targetRoll == 1 )
            receiverTailAngle = flight.dataTask.messageActive;
        else
            receiverTailAngle = flight.dataTask.customPath;

        // Heading mode ignores the governor: yaw input is filtered, clamped and scaled by
        // rotorDisk times the tail power fraction times 2.2. For example, 1 * 0.09 * 1.0 * 2.2 =
        // 0.198.
        if( gyroType == gyroModeHeading ) {
            filteredYaw += (inputYaw - filteredYaw) / gyroFilterStrength;

            if( filteredYaw > 1 ) filteredYaw = 1;
            if( filteredYaw < -1 ) filteredYaw = -1;
            cyclicRoll = filteredYaw;
            cyclicRoll *= rotorDisk * (tailRotorPower / 100f) * 2.2f;
        } else if( gyroType == gyroModeRate ) {
            // Rate mode sets the governor's angular rate from tail power and tailD before asking
            // it for the damping term, so the order of these two calls matters.
            governor.setAngularRate( 4f * (tailRotorPower / 100f) * (2f * tailD) );
            float tailDriveFactor = governor.computeRateDamping( receiverTailAngle, cyclicRoll, flight.bias );
            tailDriveFactor = flight.dataTask.landscapesPath.lookup( tailDriveFactor, flight.bias );
            // The new cyclicRoll keeps gyroTailSlopCoef of the old value and adds the governor
            // output, which has been looked up against the bias and scaled by gyroTailPowerCoef
            // and the rotor-speed factor.
            cyclicRoll = cyclicRoll * gyroTailSlopCoef + tailDriveFactor * flight.bias * gyroTailPowerCoef * mixAdjustedRotorSpeedRatio;
            applyBodyCollision();

        } else if( gyroType == gyroModeTail ) {

            float tailDriveFactor = governor.computeStabilizer( receiverTailAngle, cyclicRoll, flight.bias );
            tailDriveFactor = flight.dataTask.landscapesPath.lookup( tailDriveFactor, flight.bias );
            // The tail drive value is also stored in dataTask.retryDelay, which makes it shared
            // state visible outside this method.
            flight.dataTask.retryDelay = tailDriveFactor;

            // Same blend as rate mode, with the tail power fraction and an extra factor of 0.4
            // applied to the drive term.
            cyclicRoll = cyclicRoll * gyroTailSlopCoef + tailDriveFactor * flight.bias * gyroTailPowerCoef * (tailRotorPower / 100f) * mixAdjustedRotorSpeedRatio * .4f;
            applyBodyCollision();
            if( debugEnabled == 0 ) {
                // The interpolateForce correction applies only with debugEnabled at 0 and the
                // rotor above 1000 rpm.
                if( rotorSpeed > 1000 ) {

                    float scaleFactor = interpolateForce( rollInput, pitchInput );
                    cyclicRoll -= scaleFactor * flight.bias;
                }
            }
        }

        // cyclicRoll is kept within plus or minus 10 * tailD * bias. With tailD 0.5 and bias 0.01
        // the limit is 0.05. A bias of 0 makes the division non-finite.
        if( cyclicRoll / flight.bias > 10 * tailD ) cyclicRoll = 10 * tailD * flight.bias;
        if( cyclicRoll / flight.bias < -10 * tailD ) cyclicRoll = -10 * tailD * flight.bias;
        if( cyclicPowerReduceCoef == 0 ) {

            // Direct model: head rates are computed as targets, and cyclicPitch and collective
            // ease toward them.
            aeroScale = flybarSwashMix * (cyclicPower / 100f) * 45 * stepScale;
            airflowModel.applyForce(
                    flight.bias, new Vector3f( cyclicPitch, cyclicRoll, collective ),
                    body.posX * aeroScale, body.yaw * aeroScale,
                    flybarDelayCoef );
            if( flyBarMixRate >= 1.9f ) flyBarMixRate = 1.9f;
            if( flyBarMixRate < 0 ) flyBarMixRate = 0;
            // Full-stick head rate in degrees per step: maxHeadRollRate 1.8, cyclicPower 100,
            // stepScale 0.01 and bias 1 give 1.8 * 1 * 360 * 0.01 = 6.48. The roll rate feeds the
            // pitch target and the pitch rate feeds the roll target.
            thrustZ = maxHeadRollRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias;
            thrustX = maxHeadPitchRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias;

            // Stick input is reduced by its own magnitude times damping times the mix rate:
            // inputPitch 0.5, damping 0.4 and mix 1.8 give 0.5 - 0.5 * 0.72 = 0.14, which is then
            // multiplied by thrustZ.
            float pitchScaling = (inputPitch - Math.abs( inputPitch ) * airflowModel.getPitchDamping() * flyBarMixRate) * thrustZ;
            float rollScaling = (inputRoll - Math.abs( inputRoll ) * airflowModel.getRollDamping() * flyBarMixRate) * thrustX;
            // Each step closes rotorDisk * cyclicForceCoef of the gap, so a product above 1
            // overshoots the target.
            cyclicPitch += (pitchScaling - cyclicPitch) * rotorDisk * cyclicForceCoef;
            collective += (rollScaling - collective) * (rotorDisk) * cyclicForceCoef;
        } else {
            // Integrating model: half the aero scale, half the flybar delay, and rates further
            // scaled by 0.08 * 3.5 = 0.28.
            aeroScale = flybarSwashMix * (cyclicPower / 100f) * 45 * stepScale * .5f;
            airflowModel.applyMoment(
                    flight.bias, new Vector3f( cyclicPitch, cyclicRoll, collective ),
                    body.posX * aeroScale, body.yaw * aeroScale,
                    flybarDelayCoef * .5f );

            if( flyBarMixRate < 0 ) flyBarMixRate = 0;
            thrustZ = maxHeadRollRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias * .08f * 3.5f;
            thrustX = maxHeadPitchRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias * .08f * 3.5f;

            // Values accumulate here instead of easing to a target: stick input adds to them, and
            // a damping term that does not depend on stick direction subtracts. The 0.00001 leak
            // pulls them back toward zero only very slowly.
            collective = collective + thrustX * rotorDisk * (inputRoll ) - flyBarMixRate * thrustX * rotorDisk * 5.5f * airflowModel.getRollDamping() - collective * rotorDisk * cyclicForceCoef * .00001f;
            cyclicPitch = cyclicPitch + thrustZ * rotorDisk * (inputPitch ) - flyBarMixRate * thrustZ * rotorDisk * 5.5f * airflowModel.getPitchDamping() - cyclicPitch * rotorDisk * cyclicForceCoef * .00001f;
        }

        // Forward and side speed in the rotor plane tilt the head through pitchUpCoef. rollSpin
        // and pitchSpin are overwritten here, so coning can only add to these values.
        cyclicPitch -= rotPlaneSpeedVector.z / 200 * pitchUpCoef;
        collective += rotPlaneSpeedVector.x / 200 * pitchUpCoef;
        rollSpin = -(rotPlaneSpeedVector.z) / 200 * pitchUpCoef;
        pitchSpin = (rotPlaneSpeedVector.x) / 200 * pitchUpCoef;

        if( conningCoef != 0 )  // conning coef
        {
            Vector3f vert = new Vector3f( 0, 1, 0 );

            Vector3f correctedNormal = new Vector3f( 0, 1, 0 );
            // Transforming world up by the inverse rotation expresses it in body axes; its x and z
            // components measure how far the body is tilted.
            Matrix3f rotorMatrix = new Matrix3f( rigidBody.getRotation() );
            rotorMatrix.invert(); // rotor inverse
            rotorMatrix.transform( correctedNormal );
            float angle = vert.angle( correctedNormal );

            // only within 45 degrees of upright
            if( angle < Math.PI / 4 ) {
                collective -= conningCoef * .001f * correctedNormal.x * speedScale;
                cyclicPitch += conningCoef * .001f * correctedNormal.z * speedScale;
                rollSpin += conningCoef * .001f * correctedNormal.z * speedScale;
                pitchSpin -= conningCoef * .001f * correctedNormal.x * speedScale;
            }

        }

        // x != x is true only for NaN, so a NaN in either value is reset to 0 before the next step
        // reads it; cyclicRoll is not reset here.
        if( cyclicPitch != cyclicPitch ) cyclicPitch = 0;// reset NaN
        if( collective != collective ) collective = 0;

    }
}
