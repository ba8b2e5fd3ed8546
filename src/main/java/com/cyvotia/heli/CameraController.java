package com.cyvotia.heli;

import com.jme.math.Vector3f;

import com.cyvotia.control.FlightModel;
import com.cyvotia.plane.RigidBody;

import javax.vecmath.Point3f;

// Adaptive helicopter camera follower with auto-framing and visibility mode logic.
public class CameraController {
   FlightModel simulation=null;
   com.cyvotia.core.CameraController camera=null;

   /**
    * The camera starts at eye height above the origin. Only targetPos.y is refreshed later, from
    * simulation.eyeHeight on every frame.
    */
   public CameraController(FlightModel simulation){this.simulation=simulation;
      camera=new com.cyvotia.core.CameraController(simulation);
      targetPos=new Vector3f(0,simulation.eyeHeight,0);
      }

   Point3f eyePoint=new Point3f();
   Vector3f worldZ=new Vector3f(0,0,1);
   Vector3f baseForward=new Vector3f(0,0,1);
   Vector3f targetPos=new Vector3f();
   Vector3f contactCenter=new Vector3f();
   Vector3f axisDir=new Vector3f();
   Vector3f lowerPoint=new Vector3f();
   Vector3f lowerDir=new Vector3f();
   Vector3f midPoint=new Vector3f();
   Vector3f midDir=new Vector3f();
   Vector3f lowerEdge=new Vector3f();
   Vector3f upperEdge=new Vector3f();
   float wheelDiameter=0;
   float edgeScreenGap=0;
   Vector3f targetScreen=new Vector3f();
   Vector3f centerScreen=new Vector3f();
   Vector3f lowerScreen=new Vector3f();
   float enableFactor=1;          
   // key parameters
   float minDistance=10;           // narrowest zoom angle in degrees
   float maxDistance=50;           // widest zoom angle in degrees
   float targetDistance=40;        // default zoom angle in degrees
   float maxHeight=150;            // maximum on-screen size in speed mode
   float minHeight=75;             // minimum on-screen size in speed mode
   float speedThreshold=6;         // lower bound of the distance interpolation
   float speedRange=24;            // upper bound of the distance interpolation
   float lowerBlend=0.15f;         // screen-height ratio used at low height ratios
   float maxHeightRatio=0.8f;      // target screen-height blend ratio
   // framing mode selection
   float cameraMode=0;             // 0 = default (distance framing), 1 = speed/vertical framing
   float modeDefault=0;
   float modeSpeed=1;
   float modeFollow=2;
   float modeFree=3;
   float initialMaxHeight=150;

   // adaptive zoom state
   float currentDistance=targetDistance; // current zoom angle in degrees

   // control rates
   float angleStep=0.0017000001f;  // base rotation rate constant
   float fullTurnRate=angleStep*360;          // scaled
   float slewLimit=6*angleStep;
   float yawRate=0;
   float pitchRate=0;
   float gainLimit=5;

   float groundHeight=0;
   float speedScale=100;
   float controlOutput=0;
   float distanceToTarget=0;

   float chaseLimit=250;
   float heightGap=0;              // measured screen-space height gap
   float heightError=0;            // 상하 자세 보정 오차
   float heightRatio=1;            // 화면 높이 대비 보정 비율

   Vector3f scratchUp=new Vector3f();
   Vector3f scratchRight=new Vector3f();
   Vector3f newOffset=new Vector3f();
   float rateLimit=0;
   Vector3f rightAxis=new Vector3f();
   Vector3f upAxis=new Vector3f(0,1,0);
   Vector3f worldUp=new Vector3f(0,1,0);
   Vector3f viewDir=new Vector3f(0,0,1);

   Vector3f dirScratch=new Vector3f();
   /**
    * 0 means the next active followWheel call seeds the camera frame again. It is cleared when the
    * model is missing or hidden.
    */
   float initialized=0;

   /**
    * The frame is skipped when there is no model, no updater or no predicted position. It is also
    * skipped when the predicted position is exactly (0,0,0).
    */
   public void updateModel(RCModel modelScene){onWheelUpdate(modelScene);}

   public void onWheelUpdate(RCModel modelScene){
      // get predicted position
      if(modelScene==null){initialized=0;return;
         }
      // A hidden model only forces the frame to be seeded again; the rest of the update still
      // runs.
      if(!modelScene.isVisible())initialized=0;
      RigidBody wn=modelScene.getModelUpdater();
      if(wn==null)return;
      if(wn.predictedPosition==null)return;
      if((wn.predictedPosition.x==0)&&(wn.predictedPosition.y==0)&&(wn.predictedPosition.z==0))return;

      eyePoint.y=simulation.eyeHeight;
      // fixed camera modes
      if(simulation.lagTime==simulation.jitter){camera.adjustZoomForDistance(wn.predictedPosition.x,wn.predictedPosition.y,wn.predictedPosition.z);
         camera.resetLookAt(eyePoint,wn.predictedPosition);
         return;
         }
      if(simulation.lagTime==simulation.maxPitch){camera.adjustZoomForDistance(wn.predictedPosition.x,wn.predictedPosition.y,wn.predictedPosition.z);
         camera.followTarget(eyePoint,wn.predictedPosition);
         return;
         }
      // followWheel projects points through this camera, so it must not run without one.
      if (simulation.app.camera==null)return;
      followWheel(modelScene);return;
      }

   /**
    * Each frame this rescales the rates and applies the preset. If the model is far off the view
    * axis it snaps the zoom back; otherwise it runs the zoom and steering feedback. applyAngles
    * runs last in both cases.
    */
   public void followWheel(RCModel modelScene){
      RigidBody wn=modelScene.getModelUpdater();
      targetPos.y=simulation.eyeHeight;

      // The rates follow simulation.bias on every frame. Bias 1 gives angleStep 0.017,
      // fullTurnRate 6.12 and a steering cap of 30.6 in applyAngles.
      angleStep=0.017f*simulation.bias;  // base rotation rate constant
      fullTurnRate=angleStep*360;          // scaled
      slewLimit=6*angleStep;
      // Seeding uses the axisDir left from the previous frame, before it is recomputed below.
      if(modelScene.active){if(initialized==0){initialized=1;setCameraFrame(targetPos,axisDir);}
         }
      // Each preset forces default mode and overwrites the zoom limits on every frame.
      if(simulation.servoOffsetE==simulation.camModeA){cameraMode=modeDefault;targetDistance=25;minDistance=10;speedThreshold=3;speedRange=200;
         }
      if(simulation.servoOffsetE==simulation.camModeB){cameraMode=modeDefault;targetDistance=30;minDistance=15;speedThreshold=3;speedRange=200;
         }
      if(simulation.servoOffsetE==simulation.camModeC){cameraMode=modeDefault;targetDistance=35;minDistance=15;speedThreshold=3;speedRange=200;
         }
      if(simulation.servoOffsetE==simulation.camModeD){cameraMode=modeDefault;targetDistance=25;minDistance=5;speedThreshold=3;speedRange=50;
         }
      if(simulation.servoOffsetE==simulation.camModeCustom){cameraMode=modeDefault;targetDistance=simulation.farPlane;minDistance=simulation.nearPlane;speedThreshold=simulation.cameraDistance;speedRange=simulation.cameraHeight;
         }

      simulation.debugTarget.set(new Point3f(wn.predictedPosition.x,wn.predictedPosition.y,wn.predictedPosition.z));
      simulation.startPoint.set(new Point3f(targetPos.x,targetPos.y,targetPos.z));
      contactCenter.set(wn.predictedPosition.x,wn.predictedPosition.y,wn.predictedPosition.z);
      // This is the eye-to-model vector; its length is taken before it is normalized.
      axisDir.set(-targetPos.x+contactCenter.x,-targetPos.y+contactCenter.y,-targetPos.z+contactCenter.z);
      wheelDiameter=modelScene.getTimeScale();
      distanceToTarget=axisDir.length();
      axisDir.normalizeLocal();
      float angB=(axisDir.angleBetween(worldUp));  // rotation plane inclination in rad
      // radians to degrees
      angB=(angB/(float)Math.PI)*180;
      float angV=(axisDir.angleBetween(viewDir));  // rotation plane inclination in rad
      angV=angV/0.01745329252f;
      // The off-axis limit scales with zoom. At currentDistance 40, the model must be more than
      // 60° off the view direction to trigger the reset.
      if(angV>currentDistance*1.5f){// viewDir is too off axis, terminate the view angle, set a predefined angle.
         // A zero view direction is replaced by +X so applyAngles starts from a non-zero vector.
         if((viewDir.x==0)&&(viewDir.y==0)&&(viewDir.z==0))viewDir.x=1;
         // The field of view takes half the zoom angle in radians, so 40° becomes 0.349.
         simulation.netTask.setFov((float)(targetDistance/2*3.141592653589793/180.0));
         currentDistance=targetDistance;  // reset to default zoom
         yawRate=fullTurnRate;
         pitchRate=((axisDir.y-viewDir.y)*0.5f)*fullTurnRate;
         }
      else {// (angV<=currentDistance*1.5)
         groundHeight=simulation.mainMenu.getGroundLevel(wn.predictedPosition);
         groundHeight=wn.predictedPosition.y-groundHeight;
         lowerPoint.set(contactCenter);
         lowerPoint.y=lowerPoint.y-groundHeight;
         lowerDir.set(axisDir);
         lowerDir.y=lowerDir.y-groundHeight;
         lowerDir.normalizeLocal();
         // midpoint between model and ground
         midPoint.set(contactCenter);
         midPoint.y=midPoint.y-(groundHeight/2);
         midDir.set(axisDir);
         midDir.y=midDir.y-(groundHeight/2);
         midDir.normalizeLocal();
         centerScreen=simulation.app.camera.getScreenCoordinates(contactCenter);
         lowerScreen=simulation.app.camera.getScreenCoordinates(lowerPoint);
         // calculate edge points between the wheel contact
         lowerEdge.set(contactCenter);
         // The two edges lie wheelDiameter apart, centred on midPoint. Their screen distance is
         // the apparent size that speed mode regulates.
         lowerEdge.y=midPoint.y-(wheelDiameter/2);
         upperEdge.set(contactCenter);
         upperEdge.y=midPoint.y+(wheelDiameter/2);
         edgeScreenGap=simulation.app.camera.getScreenCoordinates(lowerEdge).y-simulation.app.camera.getScreenCoordinates(upperEdge).y;
         if(edgeScreenGap<0)edgeScreenGap=-edgeScreenGap;

         heightGap=0;heightRatio=1;heightError=0;
         // use the screen-space vertical gap between model and ground
         heightGap=Math.abs(centerScreen.y-lowerScreen.y);
         // Example with screenHeight 600: the reference gap is 480, so a 240-pixel gap gives
         // heightError -240 and heightRatio 0.5.
         heightError=(heightGap-(simulation.screenHeight*maxHeightRatio));
         heightRatio=1+(heightError/(simulation.screenHeight*maxHeightRatio));  // normalized height ratio
         // 999 and 998 are sentinels for a negative ratio and for a view within 5° of world up.
         // They pin controlOutput to 1 below and saturate the screen blend at maxHeightRatio.
         if(heightRatio<0)heightRatio=999;
         if(angB<5)heightRatio=998;
         if(angB>185)heightRatio=0;
         // The clamp followed by the division caps the zoom change at ±0.333° per frame.
         if(heightError>100)heightError=100;
         if(heightError<-100)heightError=-100;
         heightError=heightError/300;

         controlOutput=1.0f;
         if(heightError>0){
            // gap too large: widen the zoom directly, without feedback scaling
            }
         else {if(maxHeight<minHeight)maxHeight=minHeight;
               if(cameraMode==modeDefault){// default mode: distance-based zoom
                  // The desired zoom falls from targetDistance at distanceToTarget <=
                  // speedThreshold to minDistance at >= speedRange. With preset A at distance
                  // 101.5 it is 17.5°; from currentDistance 40 the error is -22.5, which scales to
                  // -7.5.
                  controlOutput=minDistance+((targetDistance-minDistance)*(1.0f-ratioClamp(distanceToTarget,speedThreshold,speedRange)))-currentDistance;
                  if(controlOutput>30)controlOutput=30;
                  if(controlOutput<-30)controlOutput=-30;
                  controlOutput=10*controlOutput/30;
                  }// cameraMode==DEFAULT
               else {if(cameraMode==modeSpeed){// speed-based zoom
                        speedScale=minHeight+((maxHeight-minHeight)*(1-ratioClamp(distanceToTarget,speedThreshold,speedRange)));
                        }// speedScale setup END
                  speedScale=speedScale*wheelDiameter;
                  controlOutput=edgeScreenGap-speedScale;
                  if(controlOutput>300)controlOutput=300;
                  if(controlOutput<-300)controlOutput=-300;
                  controlOutput=10*controlOutput/300;
                  }// SPEED mode
               // 특수 비율 값이면 제어 출력을 고정
               if(heightRatio==999||heightRatio==998)controlOutput=1;
               if(enableFactor==0)controlOutput=1;
               if(cameraMode==modeSpeed){// 속도 모드에서 임계 거리 이하면 제어 0
                  if(distanceToTarget<speedThreshold)controlOutput=0;
                  }
               // heightError is not positive here, so a positive controlOutput widens the zoom and
               // a negative one narrows it.
               heightError=-heightError*controlOutput;
               }// heightError NOT > 0

         // apply control by adjusting the zoom angle (clamped)
         currentDistance=currentDistance+heightError;
         // Both branches pass through this clamp.
         if(currentDistance<minDistance)currentDistance=minDistance;
         if(currentDistance>maxDistance)currentDistance=maxDistance;
         simulation.netTask.setFov((float)(currentDistance/2*3.141592653589793/180.0));

         // blend between the low and high screen-height ratios
         float screenRatio=lowerBlend*(1-ratioClamp(heightRatio,0,1))+maxHeightRatio*ratioClamp(heightRatio,0,1);

         targetScreen=simulation.app.camera.getScreenCoordinates(contactCenter);
         yawRate=targetScreen.x-simulation.screenWidth/2;
         pitchRate=(targetScreen.y-simulation.screenHeight*screenRatio);
         // At the screen edge (an offset of width/2) this gives 1.25. Scaling by
         // currentDistance/maxDistance then slows steering at narrow zooms.
         yawRate=5*yawRate/simulation.screenWidth/2;
         pitchRate=5*pitchRate/simulation.screenHeight/2;
         // yaw/pitch rate에 currentDistance 비율 승수 적용
         yawRate=yawRate*fullTurnRate*1*(currentDistance/maxDistance);
         pitchRate=pitchRate*fullTurnRate*1*(currentDistance/maxDistance);
         }// angV<=currentDistance angle branch
      applyAngles(yawRate,pitchRate);
      }

   /**
    * Maps value into 0..1 across low..high. Returns 0 when low > high or low < 0.
    */
   float ratioClamp(float value,float low,float high){if(low>high){return 0;
         }
      if(low<0){return 0;
         }
      if(value<low)value=low;
      if(value>high)value=high;
      return((value-low)/(high-low));
      }

   /**
    * Tilts the previous view direction along the previous camera up and right axes, with each term
    * capped at 5×fullTurnRate. setCameraFrame renormalizes the result.
    */
   void applyAngles(float yaw,float pitch){
      rateLimit=fullTurnRate*5;
      if(yaw>rateLimit)yaw=rateLimit;else {if(yaw<-rateLimit)yaw=-rateLimit;
         }
      if(pitch>rateLimit)pitch=rateLimit;else {if(pitch<-rateLimit)pitch=-rateLimit;
         }
      newOffset.set(viewDir);
      scratchUp.set(upAxis);
      scratchUp.multLocal(pitch);
      newOffset.addLocal(scratchUp);
      scratchRight.set(rightAxis);
      scratchRight.multLocal(yaw);
      newOffset.addLocal(scratchRight);
      setCameraFrame(targetPos,newOffset);
      }

   // points the camera from origin along dir
   public void setCameraFrame(Vector3f origin,Vector3f dir){
      // Without a camera, viewDir is not updated.
      if(simulation.app.camera==null)return;
      this.viewDir.set(dir);this.viewDir.normalizeLocal();
      float ang=(this.viewDir.angleBetween(worldUp));  // rotation plane inclination in rad
           // radians to degrees
      ang=(ang/(float)Math.PI)*180;
      dirScratch.set(this.viewDir);
      // Within 0.1° of straight up or down, the cross product with worldUp degenerates. viewDir is
      // already updated at this point, but the camera keeps its previous axes.
      if((ang<0.1f)||(ang>179.9f)){System.out.println("dead zone dir="+this.viewDir);
         return;
         }
      // camera right: perpendicular to view and world up
      rightAxis.set((dirScratch.cross(worldUp)));
      upAxis.set((dirScratch.cross(rightAxis)));
      // dir×(dir×worldUp) points against the part of world up perpendicular to dir, so it is
      // negated to give camera up.
      upAxis.x=-upAxis.x;upAxis.y=-upAxis.y;upAxis.z=-upAxis.z;
      upAxis.normalizeLocal();rightAxis.normalizeLocal();
      // jME's frame takes the left axis, the negated right axis.
      simulation.app.camera.setFrame(origin,rightAxis.negate(),upAxis,dirScratch);
      simulation.app.camera.setParallelProjection(false);
      simulation.app.camera.update();
      }
}
