package com.cyvotia.heli;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;
import com.cyvotia.control.FlightModel2;
import com.cyvotia.core.SceneUtil;

/**
 * This class holds a helicopter model's tuning values together with their defaults. loadParams
 * overwrites only the values named in the parameter file, and every value is stored as a float,
 * flags included.
 */
public class HeliModel2 extends ModelBase {

    float flybarDelayCoef = 0.3f;
    float flybarSwashMix = 1.0f;
    float maxHeadRollRate = 1.8f;
    float maxHeadPitchRate = 1.4f;
    float flyBarMixRate = 1.8f;
    float cyclicForceCoef = 2.0f;
    float cyclicPowerReduceCoef = 0.3f;
    private float rotorFlexCoef = 1.0f;
    private float bladeFlexCoef = 0.8f;
    private float bladeRelStallDeg = 0.1f;
    private float verNumber = 0.0f;
    private float massFlag = 1.0f;
    private Vector4f thrustVector2 = new Vector4f(0.0f, 1.0f, -0.08f, 0.0f);
    private float deltaAngle = 15.0f;
    private volatile float enginePowerCoef = 1.0f;
    private volatile float engineBogDownCoef = 10.0f;
    private volatile float engineSpeedUpCoef = 1.0f;
    private float headFlexCoef = 1.0f;
    private float translationalThrustCoef = 0.0f;
    private float pitchUpCoef = 0.0f;
    private float conningCoef = 0.0f;
    private float governorOn = 1.0f;
    private float bladeMass = 0.1f;
    /**
     * All curve arrays hold exactly five points. The loaders write indices 0 to 4 in place and
     * never resize them.
     */
    private float[] throtCurve1 = {0.0f, 0.5f, 0.8f, 0.8f, 0.8f};
    private float[] throtCurve2 = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    private float loPitch = -10.0f;
    private float hiPitch = 10.0f;
    private float[] pitchCurve1 = {-1.0f, 0.0f, 6.11f, 8.0f, 10.0f};
    private float[] pitchCurve2 = {-10.0f, -5.0f, 0.0f, 5.0f, 10.0f};
    private float[] tailPitchCurve1 = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    private float[] tailPitchCurve2 = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    private float useModelInitPos = 0.0f;
    private Point3f initModelPos = new Point3f(2.0f, 0.02f, -5.0f);
    private Point3f initModelRot = new Point3f(0.0f, 2.5132742f, 0.0f);
    private Point4f tailEnd = new Point4f(0.9f, -0.1f, 0.0f, 1.0f);
    private Point4f frontLeftSkid = new Point4f(-0.2f, -0.21f, -0.12f, 1.0f);
    private Point4f frontRightSkid = new Point4f(-0.2f, -0.21f, 0.12f, 1.0f);
    private Point4f backLeftSkid = new Point4f(0.23f, -0.21f, -0.12f, 1.0f);
    private Point4f backRightSkid = new Point4f(0.23f, -0.21f, 0.12f, 1.0f);
    private float skidScale = 1.0f;
    private float vertAngle = 0.5f;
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
    private float specialMode = 0.0f;
    private float autoExtraGainCoef = 0.0f;
    private float autoLowRPMGainCoef = 50.0f;
    private float autoDownGainCoef = 35.0f;
    /**
     * This is copied from the inherited topMainRotRPM when the object is built. A later
     * topMainRotRPM line does not change it; only a topAutoRPM line does.
     */
    private float topAutoRPM = topMainRotRPM;
    private float modelType3 = 0.0f;
    /**
     * This defaults to 0 until a setupComplete line sets it.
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
    private float groundEffectLevel = 1.0f;
    private float groundEffectCoef = 2.0f;
    private float trotSlopDelay = 20.0f;
    private float servoAelType = 3.0f;
    private float servoAelSpec = 0.26f;
    private float servoAelStopDist = 0.2f;
    private float servoAelBandWidth = 0.01f;
    private float servoEleType = 3.0f;
    private float servoEleSpec = 0.26f;
    private float servoEleStopDist = 0.2f;
    private float servoEleBandWidth = 0.01f;
    private float servoTroType = 3.0f;
    private float servoTroSpec = 0.26f;
    private float servoTroStopDist = 0.2f;
    private float servoTroBandWidth = 0.01f;
    private float servoRudType = 3.0f;
    private float servoRudSpec = 0.26f;
    private float servoRudStopDist = 0.2f;
    private float servoRudBandWidth = 0.01f;
    private float servoPitType = 3.0f;
    private float servoPitSpec = 0.26f;
    private float servoPitStopDist = 0.2f;
    private float servoPitBandWidth = 0.01f;
    /**
     * apilot keys write straight into this instance, and loadParams then normalises apilotOn.
     */
    private AutoPilot autoPilot = new AutoPilot();
    /**
     * Each breakPart line in a parameter file adds one entry here, in file order.
     */
    private ArrayList<MotionState> breakParts = new ArrayList<>();
    public float physicsMode = 1.0f;
    float paramCoef01 = 0.0f;
    float paramCoef02 = 0.0f;
    float paramCoef03 = 0.0f;
    float paramCoef04 = 0.0f;
    float paramCoef05 = 0.0f;
    float paramCoef06 = 0.0f;
    float paramCoef07 = 0.0f;
    float paramCoef08 = 0.0f;
    float paramCoef09 = 0.0f;
    float paramCoef10 = 0.0f;
    float paramCoef11 = 0.1f;
    float paramCoef12 = 0.2f;
    private float gyroType = 0.0f;
    private float gyroGain = 70.0f;
    private float gyroTailSlopCoef = 0.5f;

    // Reads "key value..." lines of the model parameter file into the model's fields.
    @Override
    public void loadParams(String fName) {
        // Only this use of modelSettings is guarded. Keys that write modelSettings, and the
        // electricFlag step after the loop, dereference it directly. When it is null, the load
        // stops at the catch.
        if (this.modelSettings != null)
            this.modelSettings.setStatus("", fName);

        // These two are reset before parsing, so a file without modelType or textureMode lines
        // gets 0 instead of the previous file's value.
        this.modelType3 = 0.0f;
        // FlightModel2.instanceCount is static, so this reset and the textureMode key affect every
        // user of that field, not just this model.
        FlightModel2.instanceCount = 0.0f;

        // This runs before the file is opened, so the loop reads the file as this call leaves it.
        SceneUtil.sortResourceLines(fName);

        try {
            // getSystemResource returns null when the name is not on the class path. The getFile
            // call below then throws, and the method ends at the catch with no fields read.
            URL fURL = ClassLoader.getSystemResource(fName);
            System.out.println("Heli Model: readParams: File name=" + fName);

            String availStatFrag = fURL.getFile();
            // One leading slash is dropped from the URL path before it is handed to FileReader as
            // a file-system path.
            if (availStatFrag.charAt(0) == '/')
                availStatFrag = availStatFrag.substring(1);

            String availStatPath = SceneUtil.decodeSpaces(availStatFrag);
            LineNumberReader inp2 = new LineNumberReader(new FileReader(availStatPath));
            String aLine; StringTokenizer t;
            boolean eof = false;

            while (eof == false) {
                aLine = inp2.readLine();
                if (aLine == null) { eof = true; }
                else {
                    // Only the space character separates tokens. Runs of spaces are skipped, but a
                    // tab-separated line stays a single token and throws at the next nextToken
                    // call.
                    t = new StringTokenizer(aLine, " ");
                    // Every line must hold at least two space-separated tokens. A blank or
                    // one-word line throws NoSuchElementException, which ends the loop at the
                    // catch below. The remaining lines are then never read, and the checks and
                    // rotor and sensor steps after the loop are skipped.
                    String s = t.nextToken();
                    String sVal = t.nextToken();
                    Double val = new Double(0.0); double v = 0.0;
                    // A first value that does not parse is swallowed and treated as 0.0. The key
                    // is then still assigned 0 rather than left at its default. This is also how
                    // breakPart lines pass, because their second token is a name.
                    try { val = new Double(sVal); v = val.doubleValue(); } catch(Exception e) {};

                    // These tests are not chained with else, so each line is checked against every
                    // key. A key matches at most one branch. If a key appears twice, the last line
                    // wins, except breakPart, which appends.
                    if (s.equals("coef01")) paramCoef01 = (float)v; if (s.equals("coef02")) paramCoef02 = (float)v;
                    if (s.equals("coef03")) paramCoef03 = (float)v; if (s.equals("coef04")) paramCoef04 = (float)v;
                    if (s.equals("coef05")) paramCoef05 = (float)v; if (s.equals("coef06")) paramCoef06 = (float)v;
                    if (s.equals("coef07")) paramCoef07 = (float)v; if (s.equals("coef08")) paramCoef08 = (float)v;
                    if (s.equals("coef09")) paramCoef09 = (float)v; if (s.equals("coef10")) paramCoef10 = (float)v;
                    if (s.equals("coef11")) paramCoef11 = (float)v; if (s.equals("coef12")) paramCoef12 = (float)v;
                    if (s.equals("cyclicPowerReduceCoef")) this.cyclicPowerReduceCoef = (float)v;

                    if (s.equals("renderFlag")) this.modelSettings.renderFlag = (float)v;
                    if (s.equals("renderEnvBlend")) this.modelSettings.renderEnvBlend = (float)v;
                    if (s.equals("physicsMode")) this.physicsMode = (float)v;
                    if (s.equals("rotorFlexCoef")) this.rotorFlexCoef = (float)v;
                    if (s.equals("setupComplete")) this.setupComplete = (float)v;
                    if (s.equals("cyclicPower")) this.cyclicPower = (float)v;
                    if (s.equals("tailRotorPower")) this.tailRotorPower = (float)v;
                    if (s.equals("governorMainRotRPM")) this.governorMainRotRPM = (float)v;
                    if (s.equals("topMainRotRPM")) this.topMainRotRPM = (float)v;
                    if (s.equals("governorOn")) this.governorOn = (float)v;
                    if (s.equals("rotorInertia")) this.rotorInertia = (float)v;
                    if (s.equals("bladeMass")) this.bladeMass = (float)v;
                    if (s.equals("loPitch")) this.loPitch = (float)v;
                    if (s.equals("hiPitch")) this.hiPitch = (float)v;

                    // pitch curves (5 points each)
                    if (s.equals("pitchCurve1")) { this.pitchCurve1[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.pitchCurve1[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.pitchCurve1[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.pitchCurve1[3] = (float)d3.doubleValue();
                        // sVal and val are reused here. That does not disturb the later checks,
                        // because only the breakPart branch reads sVal afterwards, and a line has
                        // only one key.
                        sVal = t.nextToken(); val = new Double(sVal); this.pitchCurve1[4] = (float)val.doubleValue();
                    }
                    if (s.equals("pitchCurve2")) { this.pitchCurve2[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.pitchCurve2[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.pitchCurve2[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.pitchCurve2[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.pitchCurve2[4] = (float)val.doubleValue();
                    }
                    // tail rotor pitch curves
                    if (s.equals("tailPitchCurve1")) { this.tailPitchCurve1[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.tailPitchCurve1[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.tailPitchCurve1[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.tailPitchCurve1[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.tailPitchCurve1[4] = (float)val.doubleValue();
                    }
                    if (s.equals("tailPitchCurve2")) { this.tailPitchCurve2[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.tailPitchCurve2[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.tailPitchCurve2[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.tailPitchCurve2[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.tailPitchCurve2[4] = (float)val.doubleValue();
                    }
                    // Three-value keys follow the same rule: the first number is lenient, while
                    // the second and third must parse and be present.
                    if (s.equals("tailRotorCoord")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.modelSettings.tailRotorCoord = new Vector3f(v1, v2, v3);
                    }
                    if (s.equals("throtCurve1")) { this.throtCurve1[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.throtCurve1[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.throtCurve1[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.throtCurve1[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.throtCurve1[4] = (float)val.doubleValue();
                    }
                    if (s.equals("throtCurve2")) { this.throtCurve2[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.throtCurve2[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.throtCurve2[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.throtCurve2[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.throtCurve2[4] = (float)val.doubleValue();
                    }
                    if (s.equals("useModelInitPos")) this.useModelInitPos = (float)v;
                    if (s.equals("initModelPos")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.initModelPos = new Point3f(v1, v2, v3);
                    }
                    if (s.equals("initModelRot")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.initModelRot = new Point3f(v1, v2, v3);
                    }
                    if (s.equals("tailEnd")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        // The points are stored with w = 1.0, and only x, y and z come from the
                        // file.
                        float v3 = (float)val.doubleValue(); this.tailEnd = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("frontLeftSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.frontLeftSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("frontRightSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.frontRightSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("backLeftSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.backLeftSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("backRightSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.backRightSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("thrustVector")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        // The loaded vector gets w = 1.0, whereas the field's default has w = 0.0.
                        float v3 = (float)val.doubleValue(); this.thrustVector2 = new Vector4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("smokeExostVect")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue();
                        this.modelSettings.smokeExostVect = new Vector3f(v1, v2, v3);
                    }
                    if (s.equals("smokeExostPoint")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue();
                        this.modelSettings.smokeExostPoint = new Point3f(v1, v2, v3);
                    }
                    if (s.equals("vertAngle")) this.vertAngle = (float)v;
                    if (s.equals("skidScale")) this.skidScale = (float)v;
                    if (s.equals("vertCrashSpeed")) this.vertCrashSpeed = (float)v;
                    if (s.equals("tailCrashSpeed")) this.tailCrashSpeed = (float)v;
                    if (s.equals("dragCoef")) this.dragCoef = (float)v;
                    if (s.equals("dragArea")) this.dragArea = (float)v;
                    if (s.equals("energyCoef")) this.energyCoef = (float)v;
                    if (s.equals("mainBladesDiam")) this.mainBladesDiam = (float)v;
                    if (s.equals("mainBladesCoef")) this.mainBladesCoef = (float)v;
                    if (s.equals("modelWeight")) this.modelWeight = (float)v;
                    if (s.equals("groundLevel")) this.groundLevel = (float)v;
                    if (s.equals("rotorLiftCoef")) this.rotorLiftCoef = (float)v;
                    if (s.equals("bladeLiftCoef")) this.bladeLiftCoef = (float)v;
                    if (s.equals("cycExpo")) this.cycExpo = (float)v;
                    if (s.equals("rudExpo")) this.rudExpo = (float)v;
                    if (s.equals("modelIsElectric")) this.modelIsElectric = (float)v;
                    if (s.equals("specialMode")) this.specialMode = (float)v;
                    // This check sits outside any key test, so it runs on every line. A positive
                    // Aerodynamics.specialModeOverride therefore always replaces specialMode,
                    // wherever the specialMode line appears in the file.
                    if (Aerodynamics.specialModeOverride > 0.0f) this.specialMode = Aerodynamics.specialModeOverride;
                    if (s.equals("conningCoef")) this.conningCoef = (float)v;

                    // control-rod tuning
                    if (s.equals("aelSlopPoint")) this.aelSlopPoint = (float)v;
                    if (s.equals("elevSlopPoint")) this.elevSlopPoint = (float)v;
                    if (s.equals("aelSlopDelay")) this.aelSlopDelay = (float)v;
                    if (s.equals("elevSlopDelay")) this.elevSlopDelay = (float)v;
                    if (s.equals("headDampPoint")) this.headDampPoint = (float)v;
                    if (s.equals("headDampDelay")) this.headDampDelay = (float)v;
                    if (s.equals("aelFlybarDelay")) this.aelFlybarDelay = (float)v;
                    if (s.equals("elevFlybarDelay")) this.elevFlybarDelay = (float)v;

                    if (s.equals("rudSlopPoint")) this.rudSlopPoint = (float)v;
                    if (s.equals("rudSlopDelay")) this.rudSlopDelay = (float)v;
                    if (s.equals("trotSlopDelay")) this.trotSlopDelay = (float)v;
                    if (s.equals("gyroStopPoint")) this.gyroStopPoint = (float)v;
                    if (s.equals("gyroStopDelay")) this.gyroStopDelay = (float)v;
                    if (s.equals("rudServoDelay")) this.rudServoDelay = (float)v;

                    // ground-effect tuning
                    if (s.equals("groundEffectLevel")) this.groundEffectLevel = (float)v;
                    if (s.equals("groundEffectCoef")) this.groundEffectCoef = (float)v;

                    if (s.equals("autoExtraGainCoef")) this.autoExtraGainCoef = (float)v;
                    if (s.equals("autoLowRPMGainCoef")) this.autoLowRPMGainCoef = (float)v;
                    if (s.equals("autoDownGainCoef")) this.autoDownGainCoef = (float)v;
                    if (s.equals("topAutoRPM")) this.topAutoRPM = (float)v;

                    if (s.equals("modelType")) this.modelType3 = (float)v;
                    // These keys write static Aerodynamics fields. The values outlive this model
                    // and apply to whatever reads those fields next.
                    if (s.equals("fieldOfView")) Aerodynamics.fovY = (float)v;
                    if (s.equals("fieldOfViewFar")) Aerodynamics.farPlane = (float)v;
                    if (s.equals("fieldOfViewNear")) Aerodynamics.nearPlane = (float)v;
                    if (s.equals("startZoomDistance")) Aerodynamics.startZoomDistance = (float)v;
                    if (s.equals("endZoomDistance")) Aerodynamics.endZoomDistance = (float)v;
                    if (s.equals("headFlexCoef")) this.headFlexCoef = (float)v;
                    if (s.equals("textureMode")) FlightModel2.instanceCount = (float)v;
                    if (s.equals("deltaAngle")) this.deltaAngle = (float)v;
                    if (s.equals("translationalThrustCoef")) this.translationalThrustCoef = (float)v;
                    if (s.equals("pitchUpCoef")) this.pitchUpCoef = (float)v;

                    // per-servo simulation params
                    if (s.equals("servoAelType")) this.servoAelType = (float)v;
                    if (s.equals("servoAelSpec")) this.servoAelSpec = (float)v;
                    if (s.equals("servoAelStopDist")) this.servoAelStopDist = (float)v;
                    if (s.equals("servoAelBandWidth")) this.servoAelBandWidth = (float)v;
                    if (s.equals("servoEleType")) this.servoEleType = (float)v;
                    if (s.equals("servoEleSpec")) this.servoEleSpec = (float)v;
                    if (s.equals("servoEleStopDist")) this.servoEleStopDist = (float)v;
                    if (s.equals("servoEleBandWidth")) this.servoEleBandWidth = (float)v;
                    if (s.equals("servoTroType")) this.servoTroType = (float)v;
                    if (s.equals("servoTroSpec")) this.servoTroSpec = (float)v;
                    if (s.equals("servoTroStopDist")) this.servoTroStopDist = (float)v;
                    if (s.equals("servoTroBandWidth")) this.servoTroBandWidth = (float)v;
                    if (s.equals("servoRudType")) this.servoRudType = (float)v;
                    if (s.equals("servoRudSpec")) this.servoRudSpec = (float)v;
                    if (s.equals("servoRudStopDist")) this.servoRudStopDist = (float)v;
                    if (s.equals("servoRudBandWidth")) this.servoRudBandWidth = (float)v;
                    if (s.equals("servoPitType")) this.servoPitType = (float)v;
                    if (s.equals("servoPitSpec")) this.servoPitSpec = (float)v;
                    if (s.equals("servoPitStopDist")) this.servoPitStopDist = (float)v;
                    if (s.equals("servoPitBandWidth")) this.servoPitBandWidth = (float)v;

                    // gyro and torque
                    if (s.equals("gyroType")) this.gyroType = (float)v;
                    if (s.equals("gyroGain")) this.gyroGain = (float)v;
                    if (s.equals("gyroTailSlopCoef")) this.gyroTailSlopCoef = (float)v;
                    if (s.equals("gyroTailPowerCoef")) this.gyroTailPowerCoef = (float)v;
                    if (s.equals("torkAccCoef")) this.torkAccCoef = (float)v;
                    if (s.equals("torkRotCoef")) this.torkRotCoef = (float)v;
                    if (s.equals("weathervaneCoef")) this.weathervaneCoef = (float)v;
                    if (s.equals("verNumber")) this.verNumber = (float)v;
                    if (s.equals("massFlag")) this.massFlag = (float)v;

                    // floats -> ModelSettings
                    if (s.equals("useFloats")) this.modelSettings.useFloats = (float)v;
                    if (s.equals("floatsOffset")) this.modelSettings.floatsOffset = (float)v;
                    if (s.equals("floatsHeight")) this.modelSettings.floatsHeight = (float)v;
                    if (s.equals("floatsWaterLineHeight")) this.modelSettings.floatsWaterLineHeight = (float)v;
                    if (s.equals("floatsVolumeUnits")) this.modelSettings.floatsVolumeUnits = (float)v;

                    // per-model autopilot params
                    if (s.equals("apilotOn")) this.autoPilot.apilotOn = (float)v;
                    if (s.equals("apilotAelGain")) this.autoPilot.apilotAelGain = (float)v;
                    if (s.equals("apilotElevGain")) this.autoPilot.apilotElevGain = (float)v;
                    if (s.equals("apilotRudGain")) this.autoPilot.apilotRudGain = (float)v;
                    if (s.equals("apilotTrotGain")) this.autoPilot.apilotTrotGain = (float)v;
                    if (s.equals("apilotFBGain")) this.autoPilot.apilotFBGain = (float)v;
                    if (s.equals("apilotRLGain")) this.autoPilot.apilotRLGain = (float)v;

                    // rotor, engine and flybar params
                    if (s.equals("bladeRelStallDeg")) this.bladeRelStallDeg = (float)v;
                    if (s.equals("bladeFlexCoef")) this.bladeFlexCoef = (float)v;
                    if (s.equals("enginePowerCoef")) this.enginePowerCoef = (float)v;
                    if (s.equals("engineBogDownCoef")) this.engineBogDownCoef = (float)v;
                    if (s.equals("engineSpeedUpCoef")) this.engineSpeedUpCoef = (float)v;
                    if (s.equals("flybarDelayCoef")) this.flybarDelayCoef = (float)v;
                    if (s.equals("flybarSwashMix")) this.flybarSwashMix = (float)v;
                    if (s.equals("maxHeadRollRate")) this.maxHeadRollRate = (float)v;
                    if (s.equals("maxHeadPitchRate")) this.maxHeadPitchRate = (float)v;
                    if (s.equals("flyBarMixRate")) this.flyBarMixRate = (float)v;
                    if (s.equals("cyclicForceCoef")) this.cyclicForceCoef = (float)v;

                    // breakPart <name> followed by six numeric values
                    if (s.equals("breakPart")) {
                        String frag = sVal;
                        String tD = t.nextToken();  float delay = (float)(new Double(tD)).doubleValue();
                        String tX = t.nextToken();  float sX = (float)(new Double(tX)).doubleValue();
                        String tY = t.nextToken();  float sY = (float)(new Double(tY)).doubleValue();
                        String tZ = t.nextToken();  float sZ = (float)(new Double(tZ)).doubleValue();
                        String tR = t.nextToken();  float r0 = (float)(new Double(tR)).doubleValue();
                        String tK = t.nextToken();  float kindIdx = (float)(new Double(tK)).doubleValue();
                        // The constructor takes delay before the name, which is not the file
                        // order.
                        MotionState bp = new MotionState(delay, frag, sX, sY, sZ, r0, kindIdx);
                        // breakParts is not cleared in this method, so every call appends to the
                        // parts already held from earlier loads.
                        this.breakParts.add(bp);
                    }

                }
            } // end while

            // Both crash-speed limits are reset to 5 whenever they exceed 200, and this includes
            // the field defaults. If the file omits vertCrashSpeed, the default of 110000 ends as
            // 5, and so does the default of 9000 for tailCrashSpeed. A file value of 150 stays
            // 150, and a value of 200 stays 200, because the test is strictly greater than.
            if (this.vertCrashSpeed > 200.0f)
                this.vertCrashSpeed = 5.0f;
            if (this.tailCrashSpeed > 200.0f)
                this.tailCrashSpeed = 5.0f;

            // This is copied once after the loop, so the last modelIsElectric line decides the
            // flag.
            this.modelSettings.electricFlag = this.modelIsElectric;
            // Only an apilotOn value of exactly 2.0 survives loading. Any other value, including
            // 1, is forced to 0.
            if (this.autoPilot.apilotOn != 2.0f)
                this.autoPilot.apilotOn = 0.0f;
            // The reader is closed only on this path, after a complete read.
            inp2.close();
            // These run only after every line has been read, so they see the final values. Both
            // are skipped if any line threw.
            this.applyRotorPoints();
            this.buildContactSensors();
        } // end try
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }
    }

}
