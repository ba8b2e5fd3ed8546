package com.cyvotia.heli;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.heli.plane.RigidBody;
import com.cyvotia.plane.Wing;
import com.jme.scene.Node;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Rotor and flight model for a helicopter; stick input, rotor speed, stored rotor energy and
 * collision response are all kept in the fields below and advanced one frame at a time.
 */
public class HeliModel2 extends ModelBase {
   private CrashTimer crashTimer = new CrashTimer();
   private float pitchRate = 0.0F;
   private float yawRate = 0.0F;
   private float angVelZ = 0.0F;
   private float frameTime = 0.0F;
   private Matrix4f bodyRotation = new Matrix4f();
   private Point3f position = new Point3f(0.0F, 0.0F, 0.0F);
   private Point3f prevForward = new Point3f(0.0F, 0.0F, 0.0F);
   private Point3f prevUp = new Point3f(0.0F, 0.0F, 0.0F);
   private float gain = 1000000.0F;
   private volatile float enginePowerCoef = 1.0F;
   private volatile float engineBogDownCoef = 10.0F;
   private volatile float engineSpeedUpCoef = 1.0F;
   private float lateralInput = 0.0F;
   private float anchorX = 0.0F;
   private float anchorY = 0.0F;
   private float anchorZ = 0.0F;
   private float bladeMass = 0.1F;
   /**
    * Five-point curves indexed by the stick position mapped from -1..1 onto 0..4 in computeLift.
    */
   private float[] throtCurve1 = new float[]{0.0F, 0.5F, 0.8F, 0.8F, 0.8F};
   private float[] throtCurve2 = new float[]{1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
   private float hiPitch = 10.0F;
   private float[] pitchCurve1 = new float[]{-1.0F, 0.0F, 6.11F, 8.0F, 10.0F};
   private float energyCoef = 0.006F;
   private float cycExpo = 0.35F;
   private float rudExpo = -0.25F;
   private float specialMode = 0.0F;
   private float autoExtraGainCoef = 0.0F;
   private float autoLowRPMGainCoef = 50.0F;
   private float autoDownGainCoef = 35.0F;
   /**
    * Captured once when the field initialisers run, which is after the ModelBase constructor, so
    * it holds whatever maxRpm had then and does not follow later changes.
    */
   private float topAutoRPM = this.maxRpm;
   private float rotorRpm = 0.0F;
   private float lift = 0.0F;
   private volatile float debugEnabled = 0.0F;
   private float gainScale = 1.0F;
   private volatile float cyclicRoll = 0.0F;
   private volatile float collective2 = 0.0F;
   private volatile float yawInput = 0.0F;
   private volatile float collectiveInput;
   private float forwardSpeed = 0.0F;
   private float lateralSpeed = 0.0F;
   private float collectiveOut = 0.0F;
   private float angVelX = 0.0F;
   private float spinY = 0.0F;
   private float spinZ = 0.0F;
   private float contactFlag = 0.0F;
   public float physicsMode = 1.0F;
   Node collisionNode = null;
   float debugTimer = 0.0F;
   float heading = 0.0F;
   private float effectScale = 1.0F;
   private float noiseScale = 1.0F;
   private float brakeScale = 1.0F;
   private float pi = 3.1415927F;
   private float windSpeed = 0.0F;
   private Wing animationState = null;

   // Free-move mode: the model is translated directly from the stick inputs, facing away from the origin.
   private void updateFlightPhysics() {
      // The heading is atan(x/z), plus pi when z is negative; e.g. position (1, 0, 1) gives pi/4,
      // then the extra pi below gives 5pi/4.
      float horiz = (float)Math.sqrt((double)(this.position.x * this.position.x + this.position.z * this.position.z));
      float basePitch = (float)Math.atan((double)(this.position.x / horiz / (this.position.z / horiz)));
      if (this.position.z / horiz < 0.0F) {
         basePitch += 3.1415927F;
      }

      basePitch += 3.1415927F;
      Matrix3f yawRotation = new Matrix3f();
      this.heading += this.yawInput * this.aerodynamics.timeStep * 2.0F;
      yawRotation.rotY(basePitch + -1.5707964F + this.heading);
      this.body.setRotation(yawRotation);
      // The sign is removed before the curve and put back after, so both stick directions are
      // shaped alike. The result replaces the input field, so a value that is not refreshed gets
      // reshaped on the next call.
      this.cyclicRoll = SceneUtil.sign(this.cyclicRoll) * SceneUtil.biasCurve(-0.8F, Math.abs(this.cyclicRoll));
      this.collective2 = SceneUtil.sign(this.collective2) * SceneUtil.biasCurve(-0.8F, Math.abs(this.collective2));
      // Dead zone: values inside plus or minus 0.1 become zero. Larger values are moved 0.1 toward
      // zero so there is no jump at the edge; 0.35 becomes 0.25.
      if (this.collectiveInput > 0.0F && (double)this.collectiveInput < 0.1D) {
         this.collectiveInput = 0.0F;
      }

      if (this.collectiveInput < 0.0F && (double)this.collectiveInput > -0.1D) {
         this.collectiveInput = 0.0F;
      }

      if ((double)this.collectiveInput > 0.1D) {
         this.collectiveInput -= 0.1F;
      }

      if ((double)this.collectiveInput < -0.1D) {
         this.collectiveInput += 0.1F;
      }

      this.collectiveInput = SceneUtil.sign(this.collectiveInput) * SceneUtil.biasCurve(-0.8F, Math.abs(this.collectiveInput));
      float pitchForce = this.cyclicRoll * this.aerodynamics.timeStep * 20.0F;
      float collForce = this.collectiveInput * this.aerodynamics.timeStep * 10.0F;
      float rollForce = -this.collective2 * this.aerodynamics.timeStep * 20.0F;
      Vector3f axisX = new Vector3f(1.0F, 0.0F, 0.0F);
      Vector3f axisZ = new Vector3f(0.0F, 0.0F, 1.0F);
      Matrix3f headingRotation = new Matrix3f();
      // The body already carries +heading, so undoing it here makes the stick move the model in
      // the frame facing away from the origin, whatever the current yaw.
      headingRotation.rotY(-this.heading);
      headingRotation.transform(axisX);
      headingRotation.transform(axisZ);
      this.body.getRotation().transform(axisX);
      this.body.getRotation().transform(axisZ);
      this.anchorX = axisX.x * rollForce + axisZ.x * pitchForce;
      this.anchorY = axisX.y * rollForce + axisZ.y * pitchForce + collForce;
      this.anchorZ = axisX.z * rollForce + axisZ.z * pitchForce;
      this.position.x += this.anchorX;
      this.position.y += this.anchorY;
      this.position.z += this.anchorZ;
      // Spin set by a collision bounce lasts only until the next free-move frame.
      this.pitchRate = 0.0F;
      this.yawRate = 0.0F;
      this.angVelZ = 0.0F;
      this.debugTimer += this.aerodynamics.timeStep;
      // Logs at most every 0.1 s, and only when debugEnabled is exactly 1.
      if (this.debugTimer > 0.1F && (double)this.debugEnabled == 1.0D) {
         this.debugTimer = 0.0F;
         float distance = (float)Math.sqrt((double)(this.position.x * this.position.x + this.position.y * this.position.y + this.position.z * this.position.z));
         String message = "";
         String colided;
         if ((double)this.contactFlag == 1.0D) {
            colided = "YES";
         } else {
            colided = "NO ";
         }

         this.aerodynamics.log("Colided=" + colided + "   XCoord=" + this.roundToHundredths(this.position.x) + "   YCoord=" + this.roundToHundredths(this.position.y) + "   ZCoord=" + this.roundToHundredths(this.position.z) + "      Distance=" + this.roundToHundredths(distance) + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
      }

      if (this.debugEnabled == 0.0F) {
         this.aerodynamics.clearLog();
      }

      // The collision check runs after this method, so a logged "YES" reports the previous frame's
      // hit.
      this.contactFlag = 0.0F;
   }

   /**
    * Truncates toward zero rather than rounding: 1.239 gives 1.23 and -1.239 gives -1.23.
    */
   private float roundToHundredths(float num) {
      float a = num * 100.0F;
      int big = (int)a;
      a = (float)big / 100.0F;
      return a;
   }

   /**
    * Runs the integration for the active special mode, then tests the result against the collision
    * world while holding the aerodynamics lock.
    */
   private void checkCollisions() {
      synchronized(this.aerodynamics) {
         if (this.specialMode == 1.0F) {
            this.updateDynamics();
            this.body.rotate(this.body.scratchPoint);
            this.body.setPosition(this.body.predictedPosition);
         } else if (this.specialMode == 2.0F) {
            this.updateFlightPhysics();
            this.body.rotate(this.body.scratchPoint);
            this.body.setPosition(this.body.predictedPosition);
         }

         if (this.physicsMode != 1.0F && this.aerodynamics.world.canCollide(this.getHandle(), this.collisionNode)) {
            try {
               this.aerodynamics.world.setPosition(this.getHandle(), this.body.predictedPosition.x, this.body.predictedPosition.y, this.body.predictedPosition.z);
               this.aerodynamics.world.setRotation(this.getHandle(), CameraController.fromJmeMatrix3(this.body.getRotation()));
               this.aerodynamics.world.step(this.getHandle());
               this.contactFlag = 0.0F;
               // After a hit in special modes 1 and 2, or while a crash is already running, only
               // contactFlag is set.
               if (this.aerodynamics.world.hitFlag != 1.0F) {
                  return;
               }

               this.contactFlag = 1.0F;
               if (this.crashTimer.state != 0.0F) {
                  return;
               }

               if (this.specialMode == 1.0F) {
                  return;
               }

               if (this.specialMode == 2.0F) {
                  return;
               }

               this.crashTimer.resetPhase();
               this.crashTimer.phaseTime = 1.5F;
               this.crashTimer.phaseLength = 2.0F;
               this.crashTimer.impactTime = this.body.verticalVelocity.y;
               this.crashTimer.lastDelta = this.body.speed;
               this.crashTimer.label = "You just hit an object !";
               this.crashTimer.arm();
               com.jme.math.Vector3f fn = new com.jme.math.Vector3f();
               com.jme.math.Vector3f pos = new com.jme.math.Vector3f();
               this.aerodynamics.world.prepare(this.getHandle());
               fn = this.aerodynamics.world.getContactNormal(this.getHandle());
               float possibleDepth = this.aerodynamics.world.getContactDepth(this.getHandle());
               // push the model back out along the contact normal and bounce it off
               this.position.x += fn.x * 3.0F * possibleDepth;
               this.position.y += fn.y * 3.0F * possibleDepth;
               this.position.z += fn.z * 3.0F * possibleDepth;
               float bounce = (float)Math.sqrt((double)(this.anchorX * this.anchorX + this.anchorY * this.anchorY + this.anchorZ * this.anchorZ));
               // Keeps 80% of the translation speed, so a per-frame step of 0.5 becomes 0.4.
               bounce *= 0.8F;
               this.anchorX = -bounce * fn.x;
               this.anchorY = -bounce * fn.y;
               this.anchorZ = -bounce * fn.z;
               // Random tumble per second: pitch 3 to 6, yaw 5 to 14, third axis 1 to 3, scaled to
               // one frame.
               this.pitchRate = (3.0F + (float)Math.random() * 3.0F) * this.aerodynamics.timeStep;
               this.yawRate = (5.0F + (float)Math.random() * 9.0F) * this.aerodynamics.timeStep;
               this.angVelZ = (1.0F + (float)Math.random() * 2.0F) * this.aerodynamics.timeStep;
            } catch (Exception e) {
            }

         }
      }
   }

   /**
    * The two cyclic axes use cycExpo and yaw uses rudExpo. collectiveInput is copied with no
    * curve.
    */
   private void applySettings2() {
      this.debugEnabled = this.aerodynamics.params.debugFlag;
      this.gainScale = this.aerodynamics.params.gainParam;
      this.collective2 = this.aerodynamics.params.collectiveParam;
      this.cyclicRoll = this.aerodynamics.params.cyclicParam;
      this.yawInput = this.aerodynamics.params.yawParam;
      this.collectiveInput = this.aerodynamics.params.collectiveInputParam;
      this.collective2 = SceneUtil.sign(this.collective2) * SceneUtil.biasCurve(this.cycExpo, Math.abs(this.collective2));
      this.cyclicRoll = SceneUtil.sign(this.cyclicRoll) * SceneUtil.biasCurve(this.cycExpo, Math.abs(this.cyclicRoll));
      this.yawInput = SceneUtil.sign(this.yawInput) * SceneUtil.biasCurve(this.rudExpo, Math.abs(this.yawInput));
   }

   private void updateBody() {
      // Grows linearly with rotor speed up to 0.3 at maxRpm; at half of maxRpm it is 0.15.
      float baseSpeed = 0.3F * this.rotorRpm / this.maxRpm;
      float bodyForce = baseSpeed + Math.abs(this.forwardSpeed) / 10.0F / this.referenceSpeed;
      bodyForce *= this.noiseScale;
      bodyForce += this.windSpeed * this.effectScale;
      if (this.debugEnabled == 0.0F && this.rotorRpm > 1000.0F) {
         this.yawRate += bodyForce * this.aerodynamics.timeStep;
      } else {
         // Decays by 5% per call regardless of timeStep.
         this.yawRate *= 0.95F;
      }

      // Built once: a 0.2 by 0.2 square at height 0.1, turned a quarter turn about X.
      if (this.animationState == null) {
         Matrix3f normal = new Matrix3f();
         normal.setIdentity();
         Point3f pt1 = new Point3f();
         Point3f pt2 = new Point3f();
         Point3f pt3 = new Point3f();
         Point3f pt4 = new Point3f();
         Vector3f sideForward = new Vector3f(1.0F, 0.0F, 0.0F);
         float xs = 0.1F;
         float zs = 0.1F;
         float ys = 0.1F;
         pt1.x = -xs;
         pt1.y = ys;
         pt1.z = -zs;
         pt2.x = xs;
         pt2.y = ys;
         pt2.z = -zs;
         pt3.x = xs;
         pt3.y = ys;
         pt3.z = zs;
         pt4.x = -xs;
         pt4.y = ys;
         pt4.z = zs;
         this.animationState = new Wing(normal, sideForward, pt1, pt2, pt3, pt4, this.modelState, 0);
         this.animationState.moveBy(new Vector3f(this.pi / 2.0F, 0.0F, 0.0F));
      }

      if (this.animationState != null) {
         this.body.dampingForce = 0.0F;
         this.body.groundContact.contactStiffness = 1000000.0F;
         this.animationState.applyTo(this.body);
         this.yawRate -= 0.05F * this.animationState.lift * this.aerodynamics.timeStep * this.brakeScale;
      }

   }

   /**
    * Zero maps to -1.
    */
   private int sign2(float x) {
      return x > 0.0F ? 1 : -1;
   }

   /**
    * Linear lookup on the magnitude of index, so -2.25 reads the same as 2.25: table[2] + 0.25 *
    * (table[3] - table[2]). Indices past the end keep their fraction inside the last segment, so
    * with five entries 7.5 returns the midpoint of entries 3 and 4.
    */
   private float interpolateLift(float index) {
      int iPosition = (int)index;
      int iSign = this.sign2((float)iPosition);
      iPosition = Math.abs(iPosition);
      float P = Math.abs(index) - (float)iPosition;
      if (iPosition >= this.liftTable.length - 1) {
         iPosition = this.liftTable.length - 2;
      }

      float result = this.liftTable[iPosition] + (this.liftTable[iPosition + 1] - this.liftTable[iPosition]) * P;
      return result;
   }

   private float interpolateTorque(float index) {
      int iPosition = (int)index;
      int iSign = this.sign2((float)iPosition);
      iPosition = Math.abs(iPosition);
      float P = Math.abs(index) - (float)iPosition;
      if (iPosition >= this.lookupThrust.length - 1) {
         iPosition = this.lookupThrust.length - 2;
      }

      float result = this.lookupThrust[iPosition] + (this.lookupThrust[iPosition + 1] - this.lookupThrust[iPosition]) * P;
      return result;
   }

   /**
    * Maps inputs above 18 to fixed steps, e.g. 25 gives 8 and anything above 30 gives 0. Inputs of
    * 18 or less are returned unchanged, so 18.5 gives 16 but 18 gives 18.
    */
   private float quantizeStep(float input) {
      if (input > 30.0F) {
         input = 0.0F;
      } else if (input > 29.0F) {
         input = 1.0F;
      } else if (input > 28.0F) {
         input = 2.0F;
      } else if (input > 27.0F) {
         input = 4.0F;
      } else if (input > 26.0F) {
         input = 6.0F;
      } else if (input > 24.0F) {
         input = 8.0F;
      } else if (input > 22.0F) {
         input = 10.0F;
      } else if (input > 20.0F) {
         input = 12.0F;
      } else if (input > 19.0F) {
         input = 14.0F;
      } else if (input > 18.0F) {
         input = 16.0F;
      }

      return input;
   }

   private float sine(float x) {
      x = (float)Math.sin((double)x);
      return x;
   }

   private float computeLift(float coefficient, float liftPhase, float baseRotorRpm) {
      float modelSpeed = 0.0F;
      if (this.gain <= 0.0F) {
         return 0.0F;
      } else {
         float seedLift;
         if (this.modelState.mode == 1.0F) {
            seedLift = 0.0F;
            return seedLift;
         } else if (this.modelState.mode == 2.0F) {
            seedLift = 0.0F;
            return seedLift;
         } else {
            // liftPhase 1 means the rotor is driven only by its stored energy.
            if (liftPhase == 1.0F) {
               seedLift = this.computeRotorSpeed();
               this.lift = this.computeLiftForSpeed(seedLift);
               return seedLift;
            } else {
               seedLift = 0.0F;
               // map the -1..1 input onto the throttle curve points and interpolate
               baseRotorRpm = (baseRotorRpm + 1.0F) / 2.0F;
               baseRotorRpm *= (float)(this.throtCurve1.length - 1);
               // Kept just below the last index so indexRpm + 1 stays inside the curve, and above
               // zero. Input 0 maps to index 2 (0.8 on throtCurve1), and -0.5 maps to index 1
               // (0.5).
               if ((double)baseRotorRpm >= (double)this.throtCurve1.length - 1.0D) {
                  baseRotorRpm = (float)this.throtCurve1.length - 1.0F - 0.001F;
               }

               if ((double)baseRotorRpm <= 0.0D) {
                  baseRotorRpm = 1.0E-4F;
               }

               int indexRpm = (int)Math.floor((double)baseRotorRpm);
               float pRpm = baseRotorRpm - (float)Math.floor((double)baseRotorRpm);
               float targetRpm;
               if (coefficient == 0.0F) {
                  targetRpm = this.throtCurve1[indexRpm] + (this.throtCurve1[indexRpm + 1] - this.throtCurve1[indexRpm]) * pRpm;
               } else {
                  targetRpm = this.throtCurve2[indexRpm] + (this.throtCurve2[indexRpm + 1] - this.throtCurve2[indexRpm]) * pRpm;
               }

               seedLift = this.computeThrust(0.0F, targetRpm, targetRpm * this.maxRpm);
               return seedLift;
            }
         }
      }
   }

   /**
    * Returns the rotor speed for the next frame. targetRpm is the requested speed, and normPitch
    * is the speed fraction used when engine power is zero.
    */
   private float computeThrust(float throttleCurve, float normPitch, float targetRpm) {
      float maxLift = 0.0F;
      float liftCap = this.maxRpm * this.rotorRadius / 20.0F;
      // The engine limit uses the same (rpm * radius / 20) squared form as the request, so the two
      // can be compared. The request is capped and then turned back into rpm below.
      float InducedLiftLimit = liftCap * liftCap * this.pitchCurve1[4] * this.enginePowerCoef;
      float miningLimit = targetRpm * this.rotorRadius / 20.0F;
      float lowMiningLimit = miningLimit * miningLimit * this.airDensity;
      if (lowMiningLimit > InducedLiftLimit) {
         lowMiningLimit = InducedLiftLimit;
      }

      miningLimit = (float)Math.sqrt((double)(lowMiningLimit / this.airDensity)) * 20.0F / this.rotorRadius;
      // A NaN is the only value not equal to itself.
      if (miningLimit != miningLimit) {
         miningLimit = 0.0F;
      }

      if ((double)miningLimit > (double)(2.0F * this.maxRpm)) {
         miningLimit = 2.0F * this.maxRpm;
      }

      float performance;
      // First-order lag toward the limit. With rotorRpm 1000, limit 1500, coefficient 1 and
      // timeStep 0.01, the result is 1005.
      if (targetRpm > this.rotorRpm) {
         if (miningLimit > this.rotorRpm) {
            performance = this.engineSpeedUpCoef;
            maxLift = this.rotorRpm + (miningLimit - this.rotorRpm) * performance * this.aerodynamics.timeStep;
         } else {
            performance = this.engineBogDownCoef;
            maxLift = this.rotorRpm - (this.rotorRpm - miningLimit) * performance * this.aerodynamics.timeStep;
         }
      } else {
         performance = this.engineBogDownCoef;
         maxLift = this.rotorRpm - (this.rotorRpm - targetRpm) * performance * this.aerodynamics.timeStep;
      }

      // computeRotorSpeed also changes this.lift, but the next line overwrites it, so only the
      // returned speed is kept.
      miningLimit = this.computeRotorSpeed();
      this.lift = this.computeLiftForSpeed(maxLift);
      if (this.enginePowerCoef == 0.0F) {
         maxLift = normPitch * this.maxRpm;
      }

      // With throttleCurve 0, a result more than 100 rpm below what stored energy sustains is
      // raised to that speed. computeHoverThrust passes 1 and skips this floor.
      if (!(maxLift > miningLimit)) {
         if (maxLift < miningLimit - 100.0F && throttleCurve == 0.0F) {
            maxLift = miningLimit;
         }
      }

      return maxLift;
   }

   // Rotor speed that the energy stored in the rotor can sustain after this frame's losses and gains.
   private float computeRotorSpeed() {
      float actuatorAuthority = this.rotorRpm / 60.0F * (this.rotorRadius * 3.0F);
      if (Math.abs(this.forwardSpeed) < this.referenceSpeed * 0.001F) {
         this.forwardSpeed = 0.0F;
      }

      if (this.forwardSpeed != this.forwardSpeed) {
         this.forwardSpeed = 0.0F;
      }

      Vector4f upVec = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
      this.bodyRotation.transform(upVec);
      float tempRefSpeed = this.forwardSpeed;
      if (Math.abs(this.forwardSpeed) < this.referenceSpeed * 0.45F) {
         // Below 0.45 of referenceSpeed the magnitude is held at that floor, signed by airDensity;
         // sign2 makes a density of zero or less negative.
         tempRefSpeed = (float)this.sign2(this.airDensity) * this.referenceSpeed * 0.45F;
      }

      this.lift -= Math.abs(this.lateralSpeed) * this.frameTime * 0.09F;
      float lateralLift = this.rotorRpm;
      // Below 300 rpm the drag loss is charged as if at 100 rpm.
      if (lateralLift < 300.0F) {
         lateralLift = 100.0F;
      }

      this.lift -= lateralLift * this.frameTime * 0.009F;
      this.lift -= Math.abs(this.pitchRate) * this.frameTime * 250.0F;
      this.lift -= Math.abs(this.yawRate) * this.frameTime * 750.0F;
      this.lift -= Math.abs(this.angVelZ) * this.frameTime * 250.0F;
      if (this.lift < 0.0F) {
         this.lift = 0.0F;
      }

      // The signs of the climb and descent terms flip between upright and inverted attitude.
      if (upVec.y > 0.0F) {
         if (this.position.y < 1.0F && tempRefSpeed < 0.0F) {
            this.lift += tempRefSpeed * this.frameTime;
         } else {
            if (this.lateralInput < 0.0F && this.collectiveOut < 0.0F && Math.abs(this.forwardSpeed) < this.referenceSpeed * 0.5F) {
               this.lift += this.lateralInput * this.autoLowRPMGainCoef * (this.collectiveOut / this.hiPitch) * this.referenceSpeed * this.frameTime;
            }

            if (this.lateralInput < 0.0F && this.collectiveOut < 0.0F) {
               this.lift += this.lateralInput * this.autoDownGainCoef * (this.collectiveOut / this.hiPitch) * this.referenceSpeed * this.frameTime;
            }

            this.lift -= tempRefSpeed * this.frameTime;
            if (tempRefSpeed < 0.0F) {
               this.lift -= this.autoExtraGainCoef * tempRefSpeed * this.frameTime;
            }
         }
      } else {
         if (this.lateralInput > 0.0F && this.collectiveOut > 0.0F && Math.abs(this.forwardSpeed) < this.referenceSpeed * 0.5F) {
            this.lift += this.lateralInput * this.autoLowRPMGainCoef * (this.collectiveOut / this.hiPitch) * this.referenceSpeed * this.frameTime;
         }

         if (this.lateralInput > 0.0F && this.collectiveOut > 0.0F) {
            this.lift += this.lateralInput * this.autoDownGainCoef * (this.collectiveOut / this.hiPitch) * this.referenceSpeed * this.frameTime;
         }

         this.lift += tempRefSpeed * this.frameTime;
         if (tempRefSpeed > 0.0F) {
            this.lift += this.autoExtraGainCoef * tempRefSpeed * this.frameTime;
         }
      }

      if (this.lift < 0.0F) {
         this.lift = 0.0F;
      }

      // This is the inverse of computeLiftForSpeed, so feeding that method's output back in
      // returns the same rpm, before the topAutoRPM cap.
      actuatorAuthority = (float)Math.sqrt((double)(this.lift / (this.bladeMass * 2.0F * this.energyCoef * (this.solidity / 100.0F)))) * 60.0F / (this.rotorRadius * 3.0F);
      if (actuatorAuthority > this.topAutoRPM) {
         actuatorAuthority = this.topAutoRPM;
      }

      return actuatorAuthority;
   }

   private float computeLiftForSpeed(float rpm) {
      // Energy grows with the square of rpm times radius.
      float currentRpmFactor = rpm * this.rotorRadius * 3.0F / 60.0F;
      float currentRpmFactor2 = currentRpmFactor * currentRpmFactor;
      float Liftsrc = currentRpmFactor2 * (this.bladeMass * 2.0F * this.energyCoef * (this.solidity / 100.0F));
      return Liftsrc;
   }

   private float computeHoverThrust() {
      if (this.gain <= 0.0F) {
         return 0.0F;
      } else if (this.modelState.mode == 1.0F) {
         return 0.0F;
      } else if (this.modelState.mode == 2.0F) {
         return 0.0F;
      } else {
         // throttleCurve 1 skips the low-speed floor in computeThrust.
         float result = this.computeThrust(1.0F, 1.0F, this.inputThrust);
         return result;
      }
   }

   private void setInputThrust(float newV) {
      this.inputThrust = newV;
   }

   private float getThrottle() {
      return this.rotorRpm;
   }

   /**
    * Clamped to 0..maxRpm.
    */
   private void setThrottle(float throtIn) {
      if (throtIn < 0.0F) {
         throtIn = 0.0F;
      }

      if (throtIn > this.maxRpm) {
         throtIn = this.maxRpm;
      }

      this.rotorRpm = throtIn;
   }

   /**
    * Arcsine of val over pi times the radius, in degrees; val equal to half that arc gives 30.
    * Values beyond the arc give NaN.
    */
   private float asinDegrees(float val) {
      float tiltArcRadius = (float)(this.rotorRadius * Math.PI);
      float tiltCosRadians = (float)Math.asin((double)(val / tiltArcRadius));
      float tiltAscRadians = (float)(tiltCosRadians / (Math.PI / 2.0D));
      float temp = tiltAscRadians * 90.0F;
      return temp;
   }

   /**
    * Only x, y and z are scaled and w is left as is. A zero-length vector gives NaN.
    */
   private void normalize(Vector4f vec) {
      float length = (float)Math.sqrt((double)(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z));
      vec.x /= length;
      vec.y /= length;
      vec.z /= length;
   }

   /**
    * All stored positions start at the spawn point, and translation and spin are cleared before
    * placing the model aimed at AimPosition.
    */
   private void resetAt(RigidBody r, Point3f spawn, Point3f AimPosition) {
      this.position.set(spawn);
      this.prevForward.set(spawn);
      this.prevUp.set(spawn);
      this.anchorX = 0.0F;
      this.anchorY = 0.0F;
      this.anchorZ = 0.0F;
      this.angVelX = 0.0F;
      this.spinY = 0.0F;
      this.spinZ = 0.0F;
      this.setPlacement(r, this.position.x, this.position.y, this.position.z, AimPosition.x, AimPosition.y, AimPosition.z);
   }
}
