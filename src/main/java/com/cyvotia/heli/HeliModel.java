package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.plane.OrientationSnapshot;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.cyvotia.util.ParamFileUtil;
import com.jme.scene.Node;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Heli model implementation
 */
public class HeliModel extends ModelBase {
	float flybarDelayCoef = 0.3f; 
	float flybarSwashMix = 1.0f; 
	float maxHeadRollRate = 1.8f; 
	float maxHeadPitchRate = 1.4f; 
	float flyBarMixRate = 1.8f; 
	float cyclicForceCoef = 2.0f; 
	float cyclicPowerReduceCoef = 0.3f; 
	  /**
	   * Rotor flex coef
	   */
    private float rotorFlexCoef = 1.0f; 
    private float bladeFlexCoef = 0.8f; 
    private float bladeRelStallDeg = 0.1f; 
    private float verNumber = 0f; 
    private String label = ""; 
    private OrientationSnapshot bodyGeometry = null; 
	  /**
	   * Mass flag
	   */
    private float massFlag = 1.0f; 
	  /**
	   * Pitch rate
	   */
    private float pitchRate = 0.0f; 
    private float yawRate = 0.0f; 
    private float angVelZ = 0.0f; 
    private Vector4f thrustVector2 = new Vector4f(0.0f, 1f, -0.08f, 0.0f); 
    private float deltaAngle = 15f; 
    /**
     * volatile makes writes from another thread visible to the next read.
     */
    private volatile float enginePowerCoef = 1.0f; 
    private volatile float engineBogDownCoef = 10.0f; 
    private volatile float engineSpeedUpCoef = 1.0f; 
    private float headFlexCoef = 1.0f; 
    private float translationalThrustCoef = 0.0f; 
    private float topTranslationalSpeed = 10f; 
    private float pitchUpCoef = 0f; 
    private float conningCoef = 0f; 
    private float governorOn = 1f; 
    private float bladeMass = 0.1f; 
    private float[] throtCurve1 = {
    	0.0f, 0.5f, 0.8f, 0.8f, 0.8f
    }; 
    private float[] throtCurve2 = {
    	1.0f, 1.0f, 1.0f, 1.0f, 1.0f
    }; 
    private float loPitch = -10; 
    private float hiPitch = 10; 
    private float[] pitchCurve1 = {
    	-1.0f, 0.0f, 6.11f, 8.0f, 10.0f
    }; 
    private float[] pitchCurve2 = {
    	-10.0f, -5.0f, 0.0f, 5.0f, 10.0f
    }; 
    private float[] tailPitchCurve1 = {
    	0, 0, 0, 0, 0
    }; 
    private float[] tailPitchCurve2 = {
    	0, 0, 0, 0, 0
    }; 
    private float useModelInitPos = 0.0f; 
    private Point3f initModelPos = new Point3f(2.0f, 0.02f, -5.0f); 
    private Point3f initModelRot = new Point3f(0.0f, 2.5132742f, 0.0f); 
    private Point4f tailEnd = new Point4f(0.9f, -0.10f, 0f, 1f); 
    private Point4f frontLeftSkid = new Point4f(-0.2f, -0.21f, -0.12f, 1.0f); 
    private Point4f frontRightSkid = new Point4f(-0.2f, -0.21f, 0.12f, 1.0f); 
    private Point4f backLeftSkid = new Point4f(0.23f, -0.21f, -0.12f, 1.0f); 
    private Point4f backRightSkid = new Point4f(0.23f, -0.21f, 0.12f, 1.0f); 
    private float skidScale = 1f; 
    private float vertAngle = 0.5f; 
    private float vertCrashSpeed = 110000; 
    private float tailCrashSpeed = 9000; 
    private float dragCoef = 0.2f; 
    private float dragArea = 0.1f; 
    private float energyCoef = 0.006f; 
    private float mainBladesCoef = 0.002f; 
    private float groundLevel = -0.21f; 
    private float rotorLiftCoef = 0.025f; 
    private float bladeLiftCoef = 1.0f; 
    private float cycExpo = 0.35f; 
    private float rudExpo = -0.25f; 
    private float modelIsElectric = 0f; 
    private float specialMode = 0.0f; 
    private float autoExtraGainCoef = 0.0f; 
    private float autoLowRPMGainCoef = 50f; 
    private float autoDownGainCoef = 35.0f; 
    /**
     * Field initializers run after the superclass constructor, so this copies whatever
     * topMainRotRPM holds at that moment. Later changes to topMainRotRPM do not follow.
     */
    private float topAutoRPM = topMainRotRPM; 
    private float modelType3 = 0.0f; 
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
    private float groundEffectLevel = 1.0f; 
    private float groundEffectCoef = 2.0f; 
    private float trotSlopDelay = 20.0f;
    private float servoAelType = 3f;
    private float servoAelSpec = 0.26f;
    private float servoAelStopDist = 0.2f;
    private float servoAelBandWidth = 0.01f;
    private float servoEleType = 3f;
    private float servoEleSpec = 0.26f;
    private float servoEleStopDist = 0.2f;
    private float servoEleBandWidth = 0.01f;
    private float servoTroType = 3f;
    private float servoTroSpec = 0.26f;
    private float servoTroStopDist = 0.2f;
    private float servoTroBandWidth = 0.01f;
    private float servoRudType = 3f;
    private float servoRudSpec = 0.26f;
    private float servoRudStopDist = 0.2f;
    private float servoRudBandWidth = 0.01f;
    private float servoPitType = 3f;
    private float servoPitSpec = 0.26f;
    private float servoPitStopDist = 0.2f;
    private float servoPitBandWidth = 0.01f;
    private Dimensions autoPilot = new Dimensions(); 
    private boolean modelLoaded = false; 
    /**
	 * Break part data
	 */
	private MotionState pData[]=null;
    public float physicsMode = 1.0f; 
    /**
	 * Collision model node
	 */
	Node collisionNode=null;
	Hashtable collisionData=null;
    /**
	 * Gyro type
	 */
    private float gyroType = 0.0f; 
    private float gyroGain = 70; 
    private float gyroTailSlopCoef = 0.5f; 
    private float gyroTailPowerCoef = 50; 
    private float effectScale = 1.0f; 
    private float noiseScale = 1.0f;
	 private float brakeScale = 1.0f;

/**
 * Rewrites the whole parameter file as one "key value" line per setting. It is followed by a
 * breakPart line for each part and a renderPart line for each render part.
 */
@Override
public void writeParams(String fileName) {

	System.out.println("writeParams: "+getClass().getName());
	// fileName must resolve as a system resource. Its path, not the resource contents, locates the
	// output file.
	URL pp=ClassLoader.getSystemResource(fileName);
	System.out.println(pp);
	String pn=pp.getFile();
	// A leading slash is dropped before the path is handed to resolveOutputPath.
	if(pn.charAt(0)=='/')pn=pn.substring(1);
	String fn=ParamFileUtil.resolveOutputPath(pn);
	try {
		PrintWriter out = 
		new PrintWriter(new FileOutputStream(fn, false/*Set to true to append*/)); 
		out.println("renderFlag "+airframe.renderFlag);
		out.println("renderEnvBlend "+airframe.renderEnvBlend);
		out.println("physicsMode "+physicsMode );
		out.println("cyclicPowerReduceCoef "+cyclicPowerReduceCoef);
		out.println("rotorFlexCoef "+rotorFlexCoef);
		out.println("flybarDelayCoef "+flybarDelayCoef);
		out.println("flybarSwashMix "+flybarSwashMix);
		out.println("maxHeadRollRate "+maxHeadRollRate);
		out.println("maxHeadPitchRate "+maxHeadPitchRate);
		out.println("flyBarMixRate "+flyBarMixRate);
		out.println("cyclicForceCoef "+cyclicForceCoef);
		out.println("setupComplete "+setupComplete);

		out.println("cyclicPower "+cyclicPower);
		out.println("tailRotorPower "+tailRotorPower);
		out.println("governorMainRotRPM "+governorMainRotRPM);
		out.println("rotorInertia "+rotorInertia);
		out.println("topMainRotRPM "+topMainRotRPM);
		out.println("governorOn "+governorOn);

		out.println("bladeMass "+bladeMass);
	
		// Exactly five points are written per curve, so each curve array needs at least five
		// entries.
		out.println("throtCurve1 "+throtCurve1[0]+" "+throtCurve1[1]+" "+throtCurve1[2]+" "+throtCurve1[3]+" "+throtCurve1[4]);
		out.println("throtCurve2 "+throtCurve2[0]+" "+throtCurve2[1]+" "+throtCurve2[2]+" "+throtCurve2[3]+" "+throtCurve2[4]);

		out.println("loPitch "+loPitch );
		out.println("hiPitch "+hiPitch );
		out.println("pitchCurve1 "+pitchCurve1[0]+" "+pitchCurve1[1]+" "+pitchCurve1[2]+" "+pitchCurve1[3]+" "+pitchCurve1[4]);
		out.println("pitchCurve2 "+pitchCurve2[0]+" "+pitchCurve2[1]+" "+pitchCurve2[2]+" "+pitchCurve2[3]+" "+pitchCurve2[4]);

		out.println("tailPitchCurve1 "+tailPitchCurve1[0]+" "+tailPitchCurve1[1]+" "+tailPitchCurve1[2]+" "+tailPitchCurve1[3]+" "+tailPitchCurve1[4]);
		out.println("tailPitchCurve2 "+tailPitchCurve2[0]+" "+tailPitchCurve2[1]+" "+tailPitchCurve2[2]+" "+tailPitchCurve2[3]+" "+tailPitchCurve2[4]);

		out.println("tailRotorCoord "+airframe.tailRotorCoord.x+" "+airframe.tailRotorCoord.y+" "+airframe.tailRotorCoord.z);
		out.println("useModelInitPos "+useModelInitPos);
		out.println("initModelPos "+initModelPos.x+" "+initModelPos.y+" "+initModelPos.z);
		out.println("initModelRot "+initModelRot.x+" "+initModelRot.y+" "+initModelRot.z);
		out.println("tailEnd "+tailEnd.x+" "+tailEnd.y+" "+tailEnd.z);
		out.println("frontLeftSkid "+frontLeftSkid.x+" "+frontLeftSkid.y+" "+frontLeftSkid.z);
		out.println("frontRightSkid "+frontRightSkid.x+" "+frontRightSkid.y+" "+frontRightSkid.z);
		out.println("backLeftSkid "+backLeftSkid.x+" "+backLeftSkid.y+" "+backLeftSkid.z);
		out.println("backRightSkid "+backRightSkid.x+" "+backRightSkid.y+" "+backRightSkid.z);
		out.println("thrustVector "+thrustVector2.x+" "+thrustVector2.y+" "+thrustVector2.z);
		out.println("vertAngle "+vertAngle);
		out.println("vertCrashSpeed "+vertCrashSpeed);
		out.println("tailCrashSpeed "+tailCrashSpeed);
		out.println("dragCoef "+dragCoef);
		out.println("dragArea "+dragArea);
		out.println("energyCoef "+energyCoef);
		out.println("mainBladesDiam "+mainBladesDiam );
		out.println("mainBladesCoef "+mainBladesCoef);
		out.println("modelWeight "+modelWeight );
		out.println("groundLevel "+groundLevel);
		out.println("rotorLiftCoef "+rotorLiftCoef);
		out.println("bladeLiftCoef "+bladeLiftCoef);
		out.println("cycExpo "+cycExpo);
		out.println("rudExpo "+rudExpo);
		out.println("modelIsElectric "+modelIsElectric);
		// Saving has a side effect: specialMode is cleared in the field whenever throttle input is
		// positive.
		if(flightModel.throttleInput>0)specialMode=0;
		out.println("specialMode "+specialMode);
		out.println("conningCoef "+conningCoef);
		out.println("aelSlopPoint "+aelSlopPoint);
		out.println("elevSlopPoint "+elevSlopPoint);
		out.println("aelSlopDelay "+aelSlopDelay);
		out.println("elevSlopDelay "+elevSlopDelay);
		out.println("headDampPoint "+headDampPoint);
		out.println("headDampDelay "+headDampDelay);
		out.println("aelFlybarDelay "+aelFlybarDelay);
		out.println("elevFlybarDelay "+elevFlybarDelay);
		out.println("rudSlopPoint "+rudSlopPoint);
		out.println("rudSlopDelay "+rudSlopDelay);
		out.println("trotSlopDelay "+trotSlopDelay);
		out.println("gyroStopPoint "+gyroStopPoint);
		out.println("gyroStopDelay "+gyroStopDelay);
		out.println("rudServoDelay "+rudServoDelay);
		
		out.println("groundEffectLevel "+groundEffectLevel);
		out.println("groundEffectCoef "+groundEffectCoef);
		out.println("autoExtraGainCoef "+autoExtraGainCoef);
		out.println("autoLowRPMGainCoef "+autoLowRPMGainCoef);
		out.println("autoDownGainCoef "+autoDownGainCoef);
		out.println("topAutoRPM "+topAutoRPM);
		out.println("modelType "+modelType3);

		out.println("textureMode "+FlightModel.textureMode);
		out.println("startZoomDistance "+flightModel.cameraDistance);
		out.println("endZoomDistance "+flightModel.cameraHeight);
		out.println("fieldOfView "+flightModel.fovY);
		out.println("fieldOfViewFar "+flightModel.nearPlane);
		out.println("fieldOfViewNear "+flightModel.farPlane);	
		out.println("skidScale "+skidScale);	
		out.println("deltaAngle "+deltaAngle);	
		out.println("headFlexCoef "+headFlexCoef);	
		out.println("translationalThrustCoef "+translationalThrustCoef);	
		out.println("topTranslationalSpeed "+topTranslationalSpeed);	
		out.println("pitchUpCoef "+pitchUpCoef);	

		out.println("servoAelType "+servoAelType);	
		out.println("servoAelSpec "+servoAelSpec);	
		out.println("servoAelStopDist "+servoAelStopDist);	
		out.println("servoAelBandWidth "+servoAelBandWidth);	

		out.println("servoEleType "+servoEleType);	
		out.println("servoEleSpec "+servoEleSpec);	
		out.println("servoEleStopDist "+servoEleStopDist);	
		out.println("servoEleBandWidth "+servoEleBandWidth);	

		out.println("servoTroType "+servoTroType);	
		out.println("servoTroSpec "+servoTroSpec);	
		out.println("servoTroStopDist "+servoTroStopDist);	
		out.println("servoTroBandWidth "+servoTroBandWidth);	

		out.println("servoRudType "+servoRudType);	
		out.println("servoRudSpec "+servoRudSpec);	
		out.println("servoRudStopDist "+servoRudStopDist);	
		out.println("servoRudBandWidth "+servoRudBandWidth);	

		out.println("servoPitType "+servoPitType);	
		out.println("servoPitSpec "+servoPitSpec);	
		out.println("servoPitStopDist "+servoPitStopDist);	
		out.println("servoPitBandWidth "+servoPitBandWidth);	

		out.println("gyroType "+gyroType);	
		out.println("gyroGain "+gyroGain);	
		out.println("gyroTailSlopCoef "+gyroTailSlopCoef);	
		out.println("gyroTailPowerCoef "+gyroTailPowerCoef);	

		// These keys differ from the field names. The file keys are what a reader of the file
		// matches on.
		out.println("torkAccCoef "+effectScale);	
		out.println("torkRotCoef "+noiseScale);	
		out.println("weathervaneCoef "+brakeScale);	

		out.println("verNumber "+verNumber);	
		out.println("massFlag "+massFlag);	
		out.println("useFloats "+airframe.useFloats);	
		out.println("floatsOffset "+airframe.floatsOffset);	
		out.println("floatsHeight "+airframe.floatsHeight);	
		out.println("floatsWaterLineHeight "+airframe.floatsWaterLineHeight);	
		out.println("floatsVolumeUnits "+airframe.floatsVolumeUnits);	

		out.println("apilotOn "+autoPilot.on);	
		out.println("apilotAelGain "+autoPilot.aelGain);	
		out.println("apilotElevGain "+autoPilot.elevGain);	
		out.println("apilotRudGain "+autoPilot.rudGain);	
		out.println("apilotTrotGain "+autoPilot.trotGain);	
		out.println("apilotFBGain "+autoPilot.fbGain);	
		out.println("apilotRLGain "+autoPilot.rlGain);	
	
		out.println("bladeFlexCoef " +bladeFlexCoef);
		out.println("bladeRelStallDeg "+bladeRelStallDeg );
		out.println("enginePowerCoef " + enginePowerCoef);
		out.println("engineBogDownCoef " + engineBogDownCoef);
		out.println("engineSpeedUpCoef " + engineSpeedUpCoef);

		out.println("smokeExostVect "+airframe.smokeExostVect.x+" "
			+airframe.smokeExostVect.y+" "+airframe.smokeExostVect.z);
		out.println("smokeExostPoint "+airframe.smokeExostPoint.x+" "
			+airframe.smokeExostPoint.y+" "+airframe.smokeExostPoint.z);

		// Parts

		System.out.println("WriteParams - pData len="+pData.length);	
		// pData must be non-null. Any exception in this block skips close and finishWrite.
		for(int i=0;i<pData.length;i++){
				out.println("breakPart "+pData[i].toParamString());
				System.out.println("WriteParams - pData len="+pData.length
							+" cmd=breakPart "+pData[i].toParamString());	
		}

		// RenderParts

		for(int i=0;i<airframe.renderParts.length;i++){
				out.println("renderPart "+airframe.renderParts[i].paramString());
		}
	
		out.close();
		// Runs only after close, so the file is fully flushed first.
		ParamFileUtil.finishWrite(fileName);
	} 
	catch (Exception e) {
		e.printStackTrace();

		System.out.println(e);
	} 
}
/**
 * Always returns 0. modelLoaded becomes true only if every step completes without an exception.
 */
@Override
public int loadObject(String fp) {
	System.out.println("=>HeliModelV1:loadObject: "+label+" path="+fp);
	try {
		// Cleared first so a model without colbody.ac does not keep collision parts from a
		// previous load.
		collisionData=null;
		// This local shadows the field. The log line above printed the field's value.
		String label=flightModel.defaultModel;
		rotorSound  =new RotorSoundPlayer(flightModel,0.0f);
		rotorSound.variant=flightModel.defaultModel;
		rotorSound.basePath=flightModel.modelsAltPath;
		flightModel.showMessage("Loading model "+label);
		flightModel.config.startDelay=0;
		loadParams(fp+"/params.txt");
		applySettings();
		applyRotorPoints();
		Object biis=null;
		String path=fp+"/data/body.ac";
		String path9=fp+"/data/colbody.ac";
		URL  sourceURL9=ClassLoader.getSystemResource(path9);
	
		// Without colbody.ac, the full body.ac node doubles as the collision node and
		// collisionData stays null.
		if(sourceURL9==null){
			System.out.println("Loading the colision model data from the model data");
			collisionNode=ModelLoader.load(
					ClassLoader.getSystemResource(path)).getModelNode();
		}
		else{
			System.out.println("Colision model data provided in colbody.ac");
			try{
				System.out.println("Loading colision model data from "+sourceURL9);	
				Ac3dModelLoader amx=ModelLoader.load(sourceURL9);
				collisionNode=amx.getCollisionNode();
				collisionData=amx.collisionParts;
				System.out.println("Colision model data loaded OK");
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("Loading colision model data from "+sourceURL9+" failed "+e);
				// The fallback matches the no-colbody case: body.ac supplies the node and
				// collisionData keeps its cleared value unless the failure came after it was set.
				collisionNode=ModelLoader.load(
					ClassLoader.getSystemResource(path)).getModelNode();				
			}
		}

			getLoader().attach(this);
			getLoader().load(fp);

		modelLoaded=true;
	}
	catch(Exception e){
		System.out.println("while opening "+e);
		e.printStackTrace();
	}
	return 0;
}
/**
 * Step physics
 */
private void stepPhysics(){
	// Recomputed each step from tip speed squared, frame time and weight. Example: tipSpeed 100,
	// frameTime 0.01, modelWeight 2 gives 100*100*0.01*0.0018/2 = 0.09. A modelWeight of zero
	// divides by zero.
	mass = tipSpeed*tipSpeed*frameTime*0.0018f/modelWeight;
	float sldly=rudServoDelay;
		float flydly=filterTime;
		rpmRatio = rotorRpm/topMainRotRPM;
		// First-order lag that closes 1/flydly of the gap per step. Example: flydly 4, input 1,
		// filtered 0 gives 0.25. flydly must be nonzero.
		filteredRoll += (rollInput-filteredRoll)/flydly;
		if(filteredRoll>1)filteredRoll=1;
		if(filteredRoll<-1)filteredRoll=-1;
		collective= filteredRoll;
		// -999 marks "no previous sample". The first step only records tipSpeed. Later steps set
		// windSpeed to the change in tipSpeed since the previous step.
		if(lastRoll==-999)
			lastRoll=tipSpeed;
		else{
			windSpeed=tipSpeed-lastRoll;
			lastRoll=tipSpeed;
		}
		if(collective>1)collective=1;
		if(collective<-1)collective=-1;
		float effRotorRPMPrc=rpmRatio;

		// Below 500 rpm the ratio is forced to zero, so every gyro term scaled by effRotorRPMPrc
		// contributes nothing.
		if(rotorRpm<500)effRotorRPMPrc=0;
	float zz=0.0f;
		governor.setGain(gyroGain);
 
		flightModel.dataTask.landscapesPath.configure(flightModel.dataTask.playModelsPath);
		float useMS=0;
		
		
	// hoverYawTrim is used when either target equals 1. Otherwise customPath feeds the gyro.
	if(flightModel.targetPitch!=1&&flightModel.targetRoll!=1)
		useMS=flightModel.dataTask.customPath;
		else
		useMS=flightModel.dataTask.hoverYawTrim;
	 
	// If gyroType matches none of the three modes, yawRate carries its previous value into the
	// clamp below.
	if (gyroType == gyroModeA) {
			filteredPitch += (rudderInput-filteredPitch)/sldly;
			if(filteredPitch>1)filteredPitch=1;
			if(filteredPitch<-1)filteredPitch=-1;
			yawRate = filteredPitch;
			// This mode replaces yawRate outright. The other two modes blend in the previous
			// value.
			yawRate=yawRate*mass*(tailRotorPower/100f)*2.2f;
	}
	else
	if (gyroType==gyroModeB) {
			governor.setAngularRate(4.0f*(tailRotorPower/100f)*(2.0f*rotorRadius));
			float adz=governor.computeRateDamping(
				useMS,
				yawRate,flightModel.bias);
			float cs1=flightModel.dataTask.landscapesPath.filter(adz,flightModel.bias);
			// gyroTailSlopCoef keeps that fraction of the previous rate. With 0.5, half of the
			// last rate survives before the new term is added.
			yawRate = yawRate*gyroTailSlopCoef
					+cs1*flightModel.bias*gyroTailPowerCoef*effRotorRPMPrc;

			updateBody();
		}else if(gyroType==gyroModeC){
			float adz=governor.computeStabilizer(
				useMS,
				yawRate,flightModel.bias);
			float useA=adz;
			float cs1=flightModel.dataTask.landscapesPath.filter(adz,flightModel.bias);
			flightModel.dataTask.modelScaleFactor=cs1;
			yawRate = yawRate*gyroTailSlopCoef
					+cs1*flightModel.bias*gyroTailPowerCoef*(tailRotorPower/100f)*effRotorRPMPrc*0.4f;

		updateBody();
		// The collective correction applies only when debugEnabled is zero and the rotor is above
		// 1000 rpm.
		if (debugEnabled == 0.0f) {
			if(rotorRpm>1000){
				float tm=interpolateRotor(collective,gainScale);
				yawRate=yawRate-tm*flightModel.bias;
			}
		}
	}
	// Keeps |yawRate/bias| within rotorRadius*10. Example: rotorRadius 0.6 caps it at 6*bias. A
	// zero bias makes both ratios non-finite.
	if(yawRate/flightModel.bias>rotorRadius*10.0f)
		yawRate=rotorRadius*10.0f*flightModel.bias;
	if(yawRate/flightModel.bias<-1.0f*rotorRadius*10.0f)
		yawRate=-rotorRadius*10.0f*flightModel.bias;

	// Used here only as a switch. Zero selects the full flybar path, and any other value selects
	// the reduced path.
	if(cyclicPowerReduceCoef==0f){
		
	frontalArea = flybarSwashMix*(cyclicPower/100f)*45f*throttleScale;

	mainBladeNodeB.stepFlybar(
			flightModel.bias, 
			new Vector3f(pitchRate, yawRate, angVelZ),
			bodyGeometry.rollScale*frontalArea,
			bodyGeometry.pitchScale*frontalArea,
			flybarDelayCoef);

	// These clamps write back to the field, so the saved value becomes 1.9 at most. The reduced
	// path below enforces only the lower bound.
	if(flyBarMixRate>=1.9f)flyBarMixRate=1.9f;
	if(flyBarMixRate<0)flyBarMixRate=0;
	sideArea = maxHeadRollRate*(cyclicPower/100F)*360.0f*throttleScale*
			flightModel.bias;
			airDensity = maxHeadPitchRate*(cyclicPower/100F)*360.0f*throttleScale*
		flightModel.bias;
		
	float useR=(pitchInput-Math.abs(pitchInput)*
		mainBladeNodeB.rollTilt()*flyBarMixRate)*sideArea;
	float useP=(collective2-Math.abs(collective2)*
		mainBladeNodeB.pitchTilt()*flyBarMixRate)*airDensity;
		
		
	// The rate moves toward useR by the fraction mass*cyclicForceCoef each step. Example: mass
	// 0.09 and coef 2 close 18% of the gap. A product above 1 overshoots the target.
	pitchRate=pitchRate+(useR-pitchRate)*mass*cyclicForceCoef;
	angVelZ=angVelZ+(useP-angVelZ)*mass*cyclicForceCoef;}
	else{
		frontalArea = flybarSwashMix*(cyclicPower/100f)*45f*throttleScale*0.5f;

		mainBladeNodeB.stepFlybarReduced(
				flightModel.bias, 
				new Vector3f(pitchRate, yawRate, angVelZ),
				bodyGeometry.rollScale*frontalArea,
				bodyGeometry.pitchScale*frontalArea,
				flybarDelayCoef*0.5f);

		if(flyBarMixRate<0)flyBarMixRate=0;
		// The reduced path scales the head rates by 0.08*3.5 = 0.28 of the full-path values.
		sideArea = maxHeadRollRate*(cyclicPower/100F)*360.0f*throttleScale*
				flightModel.bias*0.08f*3.5f;
			airDensity = maxHeadPitchRate*(cyclicPower/100F)*360.0f*throttleScale*
		flightModel.bias*0.08f*3.5f;
		// The 0.00001 factor makes the self-damping term tiny next to the input and flybar terms.
		angVelZ=angVelZ+airDensity*mass*collective2
			-flyBarMixRate*airDensity*mass*5.5f*mainBladeNodeB.pitchTilt()
			-angVelZ*mass*cyclicForceCoef*0.00001f;

		pitchRate=pitchRate+sideArea*mass*pitchInput-flyBarMixRate*sideArea*mass*5.5f*mainBladeNodeB.rollTilt()
		-pitchRate*mass*cyclicForceCoef*0.00001f;
	}
	// With pitchUpCoef at zero these add nothing. They also leave rollTorque and pitchTorque at
	// zero, because those two are assigned here rather than accumulated.
	pitchRate=pitchRate-((rotPlaneVelocity.z)/200f*pitchUpCoef);
	angVelZ=angVelZ+((rotPlaneVelocity.x)/200f*pitchUpCoef);
	rollTorque=-(rotPlaneVelocity.z)/200f*pitchUpCoef;
	pitchTorque=(rotPlaneVelocity.x)/200f*pitchUpCoef;

	// Coning: applied only while the body's up axis stays within 45 degrees of vertical

		if(conningCoef!=0){
			// vup and v3 both start as world up. Only v3 is transformed, so their angle is the
			// tilt from vertical.
			Vector3f vup=new Vector3f(0,1,0);
			Vector3f v3=new Vector3f(0,1,0);
			// The inverted rotation expresses world up in the rotation's local frame. v3.x and
			// v3.z are then the tilt components used below.
			Matrix3f m2=new Matrix3f(body.getRotation());
			m2.invert();
			m2.transform(v3);
			if(vup.angle(v3)<Math.PI/4)
			{
				angVelZ=angVelZ-conningCoef*0.001f*v3.x*speedScale;
				pitchRate=pitchRate+conningCoef*0.001f*v3.z*speedScale;
				rollTorque=rollTorque+conningCoef*0.001f*v3.z*speedScale;
				pitchTorque=pitchTorque-conningCoef*0.001f*v3.x*speedScale;
			}
		}
	// x != x holds only for NaN, so a NaN rate is reset to zero here instead of feeding into every
	// later step.
	if(pitchRate!=pitchRate)pitchRate=0;
	if(angVelZ!=angVelZ)angVelZ=0;
}

}
