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
 public volatile float pitch = 0;
 public volatile float roll = 0;
 public volatile float yaw = 0;
 public volatile float posX = 0;
 public volatile float posZ = 0;
 public volatile float posY = 0;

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
  pitch = source.dataTask.partGroups;
  roll = source.dataTask.maxScale;
  yaw = source.dataTask.spareSpeed;
  posX = source.dataTask.servos;
  posZ = source.dataTask.spareCtl;
  posY = source.dataTask.modeSix;

  // Expo values are percentages, for example 30 becomes 0.3. The curve takes the magnitude and the
  // sign is put back afterwards.
  if ((scene != null) && (mesh != null))
  {
   // adjust sticks for exponential
   posX = SceneUtil.sign(posX) * SceneUtil.biasCurve(scene.planeData.aelExpo / 100.0f, Math.abs(posX));
   yaw = SceneUtil.sign(yaw) * SceneUtil.biasCurve(scene.planeData.elevExpo / 100.0f, Math.abs(yaw));
   posZ = SceneUtil.sign(posZ) * SceneUtil.biasCurve(scene.planeData.ruderExpo / 100.0f, Math.abs(posZ));
  }

  // Swap example: posX 0.2 and posZ 0.5 become posX -0.5 and posZ 0.2. This applies only while
  // speed is below twice slowSpeed.
  if ((mesh != null) && (scene != null) && (mesh.tiltRotor==1.0f) && (scene.body.speed < mesh.slowSpeed * 2.0f))
  {
   // rotate cyclic inputs into rotated mapping
   float posXTemp = posX;

   posX = -posZ;
   posZ =posXTemp;
  }
 }
}
