package com.cyvotia.heli;

import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.Task;
import com.cyvotia.plane.AirflowModel;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.heli.plane.RigidBody;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel2 extends ModelBase {
  private String label = "";
  private CrashTimer crashReport = new CrashTimer();
  private float rotorPhase = 0.0F;
  private SampleHistory history = new SampleHistory(21);
  private float pitchRate = 0.0F;
  private float yawRate = 0.0F;
  private float angVelZ = 0.0F;
  private float gain = 1.0E6F;
  private float rotorScale = 1.0F;
  private float anchorX = 0.0F;
  private float anchorY = 0.0F;
  private float anchorZ = 0.0F;
  private float accelX;
  private float accelY;
  private float accelZ;
  private float[] pitchCurve1 = new float[] { -1.0F, 0.0F, 6.11F, 8.0F, 10.0F };
  private float[] pitchCurve2 = new float[] { -10.0F, -5.0F, 0.0F, 5.0F, 10.0F };
  private float[] tailPitchCurve1 = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };
  private float[] tailPitchCurve2 = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };
  private float useModelInitPos = 0.0F;
  private Point3f initModelPos = new Point3f(2.0F, 0.02F, -5.0F);
  private Point3f initModelRot = new Point3f(0.0F, 2.5132742F, 0.0F);
  private Point4f tailEnd = new Point4f(0.9F, -0.1F, 0.0F, 1.0F);
  private Point4f frontLeftSkid = new Point4f(-0.2F, -0.21F, -0.12F, 1.0F);
  private Point4f frontRightSkid = new Point4f(-0.2F, -0.21F, 0.12F, 1.0F);
  private Point4f backLeftSkid = new Point4f(0.23F, -0.21F, -0.12F, 1.0F);
  private Point4f backRightSkid = new Point4f(0.23F, -0.21F, 0.12F, 1.0F);
  private float gravity2 = 9.81F;
  private volatile float mainBladesCoef = 0.0F;
  private volatile float collective2 = 0.0F;
  private volatile float frameIntervalMs = 0.0F;
  private float thrustCut = 0.0F;
  private float torqueY = 0.0F;
  private float fuelLevel = 0.0F;
  private volatile float yawInput = 0.0F;
  private volatile float inflowFactor = 0.0F;
  private volatile float pedalInput = 0.0F;
  private volatile float speed2 = 0.0F;
  private float drag = 0.0F;
  AirflowModel airflowModel = null;
  AirflowModel mainBladeNodeB = null;
  AirflowModel bodyState = null;
  AirflowModel gearState = null;
  float elapsedTime4 = 0.0F;
  private float savedAngVelX = 0.0F;
  private float savedAngVelZ = 0.0F;

  private void resetState(RigidBody body)
  {
    System.out.println("=>HeliModel:initNew " + this.label);
    this.airflowModel.reset();
    this.bodyState.reset();
    this.mainBladeNodeB.reset();
    this.gearState.reset();
    
    this.elapsedTime4 = 0.0F;
    
    this.simulation.clock.reset();
    this.crashReport.resetPhase();
    this.history = new SampleHistory(21);
    
    this.simulation.reset();
    this.fuelLevel = 0.0F;
    this.rigidBody.dragCoefficient = 0.0F;
    
    this.gain = 1.0F;
    this.drag = 0.0F;
    this.gravity2 = 9.8F;
    this.yawInput = 0.0F;
    this.inflowFactor = 0.0F;
    this.pedalInput = 0.0F;
    this.speed2 = 0.0F;
    this.accelX = 0.0F;
    this.accelY = 0.0F;
    this.accelZ = 0.0F;
    this.anchorX = 0.0F;
    this.anchorY = 0.0F;
    this.anchorZ = 0.0F;
    
    this.thrustCut = 0.0F;
    this.torqueY = 0.0F;
    
    this.pitchRate = 0.0F;
    this.yawRate = 0.0F;
    this.angVelZ = 0.0F;
    this.mainBladesCoef = 0.0F;
    this.collective2 = 0.0F;
    this.frameIntervalMs = 0.0F;
    
    // When useModelInitPos is 0, initModelPos becomes a reference to the start state's point, not
    // a copy. ptLoc copies it so later edits stay local.
    if ((this.simulation.startState != null) && (this.useModelInitPos == 0.0F))
    {
      this.initModelPos = this.simulation.startState.initPosition;
      this.initModelRot.x = (this.simulation.startState.initOrientationDeg.x * 0.017453292F);
      this.initModelRot.y = (this.simulation.startState.initOrientationDeg.y * 0.017453292F);
      this.initModelRot.z = (this.simulation.startState.initOrientationDeg.z * 0.017453292F);
    }
    
    Point3f ptLoc = new Point3f();
    ptLoc.set(this.initModelPos);
    
    this.rigidBody.setInitialState(ptLoc, this.initModelRot, new Point3f(0.0F, 0.0F, 0.0F), this.simulation.startState.initVelocity);
    // A full world position, orientation and anchor override the plain start position.
    if ((this.simulation.startState != null) && (this.simulation.startState.worldPosition != null) && (this.simulation.startState.worldAnchor != null) && (this.simulation.startState.worldOrientation != null))
    {
      this.rigidBody.setInitialState(this.simulation.startState.worldPosition, this.simulation.startState.worldOrientation, new Point3f(0.0F, 0.0F, 0.0F), this.simulation.startState.worldAnchor);
      ptLoc.set(this.simulation.startState.worldPosition);
    }
    
    this.rigidBody.predictedPosition.set(ptLoc);
    this.rotor.phase = 0.0F;
    // One 0.01 step settles the body so both bodies are reset at the solved position rather than
    // the raw spawn point.
    this.solver.solve(this.simulation, this.rotor, this.rigidBody, 0.01F);
    ptLoc.set(this.rigidBody.getPosition().x, this.rigidBody.getPosition().y, this.rigidBody.getPosition().z);

    this.resetAt(this.rigidBody, ptLoc, this.initModelRot);
    this.resetAt(body, ptLoc, this.initModelRot);
    
    // The world state is applied again after resetAt, and its anchor is recorded.
    if ((this.simulation.startState != null) && (this.simulation.startState.worldPosition != null) && (this.simulation.startState.worldAnchor != null) && (this.simulation.startState.worldOrientation != null))
    {
      this.rigidBody.reset();
      this.rigidBody.setInitialState(this.simulation.startState.worldPosition, this.simulation.startState.worldOrientation, new Point3f(0.0F, 0.0F, 0.0F), this.simulation.startState.worldAnchor);
      this.anchorX = this.simulation.startState.worldAnchor.x;
      this.anchorY = this.simulation.startState.worldAnchor.y;
      this.anchorZ = this.simulation.startState.worldAnchor.z;
    }
    // A second settling step runs before both bodies are linked to the rotor, so the links see the
    // final state.
    this.solver.solve(this.simulation, this.rotor, this.rigidBody, 0.01F);
    ptLoc.set(this.rigidBody.getPosition().x, this.rigidBody.getPosition().y, this.rigidBody.getPosition().z);
    this.solver.link(this.rigidBody, this.rotor);
    this.solver.link(body, this.rotor);
    
    if (this.simulation.resetFlag == 1.0F)
    {
      Task task = new Task(Task.KIND_SLOT_13);
      this.simulation.eventQueue.post(task);
    }
    
    resetInitialCoordinates(this.rigidBody);
  }
  
  // Zeroes the vector when any component is NaN and clamps infinities to +/-1000.
  private void clampFinite(Vector4f v)
  {
    // The NaN checks run before the infinity clamps, so zeroing also clears any infinity in the
    // other components. w is never touched.
    if (v.x != v.x)
    {
      v.x = 0.0F;
      v.y = 0.0F;
      v.z = 0.0F;
    }
    
    if (v.y != v.y)
    {
      v.x = 0.0F;
      v.y = 0.0F;
      v.z = 0.0F;
    }
    
    if (v.z != v.z)
    {
      v.x = 0.0F;
      v.y = 0.0F;
      v.z = 0.0F;
    }
    if (Float.isInfinite(v.x))
    {
      if (v.x == (1.0F / 0.0F)) {
        v.x = 1000.0F;
      } else {
        v.x = -1000.0F;
      }
    }
    if (Float.isInfinite(v.y))
    {
      if (v.y == (1.0F / 0.0F)) {
        v.y = 1000.0F;
      } else {
        v.y = -1000.0F;
      }
    }
    if (Float.isInfinite(v.z))
    {
      if (v.z == (1.0F / 0.0F)) {
        v.z = 1000.0F;
      } else {
        v.z = -1000.0F;
      }
    }
  }
  
  private float tanOffset(float pitchIn, float mode)
  {
    float angle = interpolatePitch(pitchIn, mode);
    // Degrees to radians (angle × π/180). For example, 10° gives tan ≈ 0.176, times π ≈ 0.554,
    // before offsetScale.
    float rad = angle / 90.0F * 3.1415927F / 2.0F;
    return this.offsetScale * (float)(3.141592653589793D * Math.tan(rad));
  }
  
  private float interpolatePitch(float x, float mode)
  {
    float fraction = 0.0F;
    // Maps x from -1..1 onto 0..length-1. With five entries, x = 0 gives pos 2 and returns
    // pitchCurve1[2] = 6.11, and x = 0.5 gives 8.0.
    float pos = (x + 1.0F) / 2.0F * (this.pitchCurve1.length - 1);
    // Both clamps keep idx + 1 inside the array, so the end entries are approached but never
    // returned exactly. For example, x = 1 yields about 9.998, not 10.
    if (pos >= this.pitchCurve1.length - 1) {
      pos = this.pitchCurve1.length - 1 - 0.001F;
    }
    if (pos <= 0.0F) {
      pos = 0.001F;
    }
    int idx = (int)Math.floor(pos);
    fraction = pos - (float)Math.floor(pos);
    float value = 0.0F;
    // Only mode 0 selects the first curve; any other value selects the second.
    if (mode == 0.0F) {
      value = this.pitchCurve1[idx] + (this.pitchCurve1[(idx + 1)] - this.pitchCurve1[idx]) * fraction;
    } else {
      value = this.pitchCurve2[idx] + (this.pitchCurve2[(idx + 1)] - this.pitchCurve2[idx]) * fraction;
    }
    return value;
  }
  
  private float interpolateRotor(float x, float mode)
  {
    float fraction = 0.0F;
    float pos = (x + 1.0F) / 2.0F * (this.tailPitchCurve1.length - 1);
    if (pos >= this.tailPitchCurve1.length - 1) {
      pos = this.tailPitchCurve1.length - 1 - 0.001F;
    }
    if (pos <= 0.0F) {
      pos = 0.001F;
    }
    int idx = (int)Math.floor(pos);
    fraction = pos - (float)Math.floor(pos);
    float value = 0.0F;
    if (mode == 0.0F) {
      value = this.tailPitchCurve1[idx] + (this.tailPitchCurve1[(idx + 1)] - this.tailPitchCurve1[idx]) * fraction;
    } else {
      value = this.tailPitchCurve2[idx] + (this.tailPitchCurve2[(idx + 1)] - this.tailPitchCurve2[idx]) * fraction;
    }
    return value;
  }
  
  private void applyRotorPoints()
  {
    // The w component is dropped, and the points are passed in the order front-right, front-left,
    // back-right, back-left, tail.
    Point3f fr = new Point3f(this.frontRightSkid.x, this.frontRightSkid.y, this.frontRightSkid.z);
    Point3f fl = new Point3f(this.frontLeftSkid.x, this.frontLeftSkid.y, this.frontLeftSkid.z);
    Point3f br = new Point3f(this.backRightSkid.x, this.backRightSkid.y, this.backRightSkid.z);
    Point3f bl = new Point3f(this.backLeftSkid.x, this.backLeftSkid.y, this.backLeftSkid.z);
    Point3f tm = new Point3f(this.tailEnd.x, this.tailEnd.y, this.tailEnd.z);
    
    this.rotor.setPoints(fr, fl, br, bl, tm);
    this.rotor.pointsSet = true;
  }
  
  private void advanceRotor()
  {
    this.rotorPhase += this.phaseStep;
    // The phase is wrapped by subtracting one full turn, so it stays within one turn only while
    // phaseStep is at most 2π.
    if (this.rotorPhase > 6.283185307179586D) {
      this.rotorPhase -= 6.2831855F;
    }
    float cosYaw = 0.0F;
    float sinYaw = 0.0F;
    float phaseVal = this.rotorPhase;
    float rateX = this.savedAngVelX * 0.8F;
    float rateZ = this.savedAngVelZ * 0.8F;
    float yawDeg = 0.0F;
    // Below 1e-4 the asin ratio is skipped so a near-zero rate never divides by zero; the
    // direction angle then stays 0 unless rateZ is negative.
    float normRate = (float)Math.sqrt(rateX * rateX + rateZ * rateZ);
    if (normRate > 1.0E-4F) {
      // asin only covers -π/2..π/2 and is in radians despite the name.
      yawDeg = (float)Math.asin(rateX / normRate);
    }
    // A negative rateZ reflects the angle into the other half-turn (-π - angle). For example,
    // rateX = 0 and rateZ = -1 give -π instead of 0.
    if (rateZ < 0.0F)
    {
      yawDeg = -1.5707964F - (yawDeg + 1.5707964F);
    }
    float yawRad = yawDeg + 3.1415927F + phaseVal;
    Tuple3f rotVec = new Vector3f(rateX, phaseVal, rateZ);
    // The initial components are overwritten here. The magnitude is 5 × normRate × rotorScale, and
    // y carries the raw phase.
    rotVec.x = (normRate * 5.0F * (float)Math.sin(yawRad) * this.rotorScale);
    rotVec.y = phaseVal;
    rotVec.z = (normRate * 5.0F * (float)Math.cos(yawRad) * this.rotorScale);
    
    this.bladeX = rotVec.x;
    this.bladeY = rotVec.y;
    this.bladeZ = rotVec.z;
  }
}
