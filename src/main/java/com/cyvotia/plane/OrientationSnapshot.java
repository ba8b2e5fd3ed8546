package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;

/** Copies commands from the flight model into per-frame data.
 */
public class OrientationSnapshot
{
 FlightModel source = null;

 /**
  * Each field is volatile on its own; a reader on another thread may see some fields from one copy
  * and some from the next.
  */
 public volatile float throttle = 0;
 public volatile float throttleHold = 0;
 public volatile float elevator = 0;
 public volatile float aileron = 0;
 public volatile float rudder = 0;
 public volatile float idleUp = 0;

 PlaneModel scene = null;
 PlaneData mesh = null;

 /**
  * Scene and mesh are kept only if lastThrottle is exactly 1.0 at construction. Otherwise
  * copyFromSource never applies expo or the tilt-rotor swap for the life of this object.
  */
 public OrientationSnapshot(FlightModel m, PlaneModel sceneParam)
 {
  source = m;

  // plane data is only used when lastThrottle is 1
  if (source.lastThrottle == 1.0f)
  {
   scene = sceneParam;
   if (scene != null)
   {
    mesh = scene.planeData;
   }
  }
 }

 public void copyFromSource()
 {
  throttle = source.dataTask.throttle;
  throttleHold = source.dataTask.throttleHoldSwitch;
  elevator = source.dataTask.elevator;
  aileron = source.dataTask.aileron;
  rudder = source.dataTask.rudder;
  idleUp = source.dataTask.aileronSwitch;

  // Expo values are percentages, for example 30 becomes 0.3. The curve takes the magnitude and the
  // sign is put back afterwards.
  if ((scene != null) && (mesh != null))
  {
   // adjust sticks for exponential
   aileron = SceneUtil.sign(aileron) * SceneUtil.biasCurve(scene.planeData.aelExpo / 100.0f, Math.abs(aileron));
   elevator = SceneUtil.sign(elevator) * SceneUtil.biasCurve(scene.planeData.elevExpo / 100.0f, Math.abs(elevator));
   rudder = SceneUtil.sign(rudder) * SceneUtil.biasCurve(scene.planeData.ruderExpo / 100.0f, Math.abs(rudder));
  }

  // Swap example: aileron 0.2 and rudder 0.5 become aileron -0.5 and rudder 0.2. This applies only while
  // speed is below twice slowSpeed.
  if ((mesh != null) && (scene != null) && (mesh.tiltRotor==1.0f) && (scene.body.speed < mesh.slowSpeed * 2.0f))
  {
   // rotate cyclic inputs into rotated mapping
   float posXTemp = aileron;

   aileron = -rudder;
   rudder =posXTemp;
  }
 }
}
