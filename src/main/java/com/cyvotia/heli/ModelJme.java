/*
 * Keeps a jME scene-graph copy of a simulated model in step with its rigid body and drives its
 * moving parts each frame. loadObject and loadJMEModel load the AC3D body, wrap and bind named
 * "_rot" and "_tg" nodes to fields, and may add separately loaded rotor meshes. attach hangs
 * mainNode, the projected shadow copy secondaryNode and waveNode into the application's scene
 * graph, and detach takes them out again. nextFrame picks where the frame's state comes from by
 * getSpeed(): queued text samples, recorded frames, initial settings or a spinning start pose;
 * each writes listener and modelState fields. updateScene and updateModel then copy the world
 * matrix onto the nodes, rebuild the shadow projection and call animateAllParts, whose rotor,
 * propeller and control-surface code reads those same fields, while most helpers walk Node and
 * TriMesh trees matched by exact class name.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.control.SimScene;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.SmokeEffect;
import com.cyvotia.core.Task;
import com.cyvotia.core.WaterWakeEffect;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.plane.RigidBody;
import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.bounding.BoundingVolume;
import com.jme.image.Image;
import com.jme.image.Texture;
import com.jme.image.TextureCubeMap;
import com.jme.math.Quaternion;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.ClipState;
import com.jme.scene.state.CullState;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.RenderState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.util.TextureManager;
import com.jme.util.geom.BufferUtils;
import com.xith3d.scenegraph.Transform3D;
import com.xith3d.scenegraph.TransformGroup;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public class ModelJme extends RCModel {
   SmokeEffect smokeEffect=new SmokeEffect();
   WaterWakeEffect smokeController=new WaterWakeEffect();
   SoundPlayer soundPlayer=new SoundPlayer();
   /**
    * isPaused reports true while this is false, so nextFrame, updateScene and updateModel do
    * nothing until loadJMEModel has loaded the body and set it; loadObject clears it again before
    * each reload.
    */
   boolean loaded=false;
   // current graphic model of rc model
   public Node mainNode=null;
   /**
    * Shadow copy from the loader's loadScaledNode(0). updateModel gives it the body's rotation and
    * position, applies projMatrix, shifts it 1000 along X when FlightModel.app.flagB is set and
    * 100000 down when the ground level is negative. updateModel and generateCubeMap use it without
    * a null check.
    */
   public Node secondaryNode=null;
   /**
    * Created once with the instance and reused across attach and detach: attach puts it under
    * rootNode rather than modelsNode, detach removes it and empties it, and updateModel keeps it
    * at the model's X and Z at height 0.05.
    */
   public Node waveNode=new Node("wave");
   /**
    * Name-to-node table from the loader, after organizeNodes has wrapped the "_rot" nodes;
    * bindNodes reads the control-surface fields from it and applyModelParts hands it to
    * updatePartNodes, doing nothing while it is null.
    */
   public Hashtable namedNodes=null;
   
   /**
    * Filled together with rotationMatrix from the rigid body's world matrix at the start of each
    * active updateModel; updateCubeMapOrientation and the node and shadow placement in that call
    * all read these same values.
    */
   Vector3f position = new Vector3f();
   Matrix3f rotationMatrix = new Matrix3f();
   Matrix4f worldMatrix = new Matrix4f();
   /**
    * All three components are zero; updateFlight passes it to setInitialState next to spawnPoint.
    */
   Point3f originPoint=new Point3f(0*degToRad,0*degToRad,0*degToRad);
   Point3f zeroPoint=new Point3f(0,0,0);
   Vector3f velocity=new Vector3f(0,0,0);
   /**
    * Start position handed to setInitialState. With getSpeed() 3, updateFlight replaces it with
    * random X and Z in [2, 8) and Y 0, and nextFrame in that mode reuses its X and Z every frame.
    * Example: Math.random() of 0.5 for X gives 5.
    */
   Point3f spawnPoint=new Point3f(5,1,6);
   /**
    * Scratch for the 16 world-matrix values that applyFrameValues takes from params[1] to
    * params[16] in row order m00, m01 up to m33.
    */
   float[] matrixValues = new float[16];
   /**
    * Frame timing for updateModel: the counter difference divided by flight.perfFrequency,
    * measured before the pause and active checks so lastTime stays current even on frames that do
    * nothing else.
    */
   long now=0;
   long lastTime=0;
   float frameTime=0;
   /**
    * Window of the last 25 frame times for smoothFrameTime; its length is also the divisor of the
    * average.
    */
   int frameCount=25;
   float[] frameTimes=new float[frameCount];
   float frameTotal = 0;
   /**
    * Advanced by 0.5 × flight.bias per frame while getSpeed() is 3 and passed as the middle
    * argument of setPositionComponents.
    */
   float spinAngle=0;
   
   /**
    * Shadow projection rebuilt on each active updateModel; updateScene hands it to
    * syncPartsWithMatrix, and it stays null until an updateModel call gets past its early returns.
    */
   com.jme.math.Matrix4f projMatrix=null;
   
   // screen size saved while rendering cube map faces
   int savedWidth=flight.screenWidth;

   int savedHeight=flight.screenHeight;

   Node heliRoot=null;
   /**
    * Rotor nodes found in namedNodes under fixed names such as "rotorBlades_rot" or
    * "tailDisk1_rot"; any name the model lacks leaves its field null, and the helpers
    * animateHeliRotors calls all return at once on a null node.
    */
   Node rotorBladesRot=null;
   Node rotorDiskRot=null;
   Node rotorHeadRot=null;
   Node mainDiskModel=null;
   Node rotorBladesRot1=null;
   Node rotorDiskRot1=null;
   Node rotorHeadRot1=null;
   Node tailBladesRot=null;
   Node tailDiskRot=null;
   Node tailBladesRot1=null;
   Node tailDiskRot1=null;
   /**
    * Set only by the old-style branch of loadJMEModel from separate blade and disk files;
    * heliModel being non-null is what lets animateTailRotors run and makes animateHeliRotors
    * return at once. tailGroup carries both tail meshes at tailRotorCoord.
    */
   Node heliBody=null;
   Node heliModel=null;
   Node tailBladesModel=null;
   Node tailDiskModel=null;
   Node tailGroup=null;
   /**
    * Control-surface, propeller, tilt-rotor and retract nodes bound by exact name in bindNodes,
    * for example "LAeleron_rot" or "PropDisk2_rot"; a name the model lacks leaves null, and
    * animateAllParts and animateSlide skip null nodes.
    */
   Node elevatorTg=null;
   Node elevator1Tg=null;
   Node propTg=null;
   Node propDiskTg=null;
   Node prop1Tg=null;
   Node propDisk1Tg=null;
   Node prop2Tg=null;
   Node propDisk2Tg=null;
   Node prop3Tg=null;
   Node propDisk3Tg=null;
   Node rightAileronTg=null;
   Node leftAileronTg=null;
   Node leftAileronRot=null;
   Node rightAileron1Tg=null;
   Node leftAileron1Tg=null;
   Node rightAileronRot=null;
   Node rightAileron1Rot=null;
   Node leftAileron1Rot=null;
   Node rightElevonTg=null;
   Node leftElevonTg=null;
   Node rightElevonRot=null;
   Node leftElevonRot=null;
   Node elevatorRot=null;
   Node elevator1Rot=null;
   Node rudderTg=null;
   Node rudderRot=null;
   Node rudder2Tg=null;
   Node rudder2Rot=null;
   Node propRot=null;
   Node propDiskRot=null;
   Node prop1Rot=null;
   Node propDisk1Rot=null;
   Node prop2Rot=null;
   Node propDisk2Rot=null;
   Node prop3Rot=null;
   Node propDisk3Rot=null;
   Node tiltRotorTg=null;
   Node tiltRotorRot=null;
   Node retractRot=null;
   Node retractTg=null;
   
   /**
    * Starts with a reset time of 100; loadObject later replaces it with the first value read from
    * the model's parameters.
    */
   public ModelJme(FlightModel flight) {
      super(flight);
      setResetTime(100);

      System.out.println("=>RCModelJme: Constrictor ");
      
   }
   /**
    * Puts the rigid body back to its start state. With getSpeed() 3 a new random spawn point is
    * drawn and the velocity reaching setInitialState is (0, -1, 0); other modes reuse the current
    * spawnPoint and velocity fields. attach calls this after placing the nodes.
    */
   public void updateFlight() { 
      if(getSpeed()==3){ 
         spawnPoint=new Point3f((float)Math.random()*6+2,0f,(float)Math.random()*6+2);
         velocity=new Vector3f(0f,-(float)Math.random()*3-1f,0f);
         velocity=new Vector3f(0f,-1f,0f);
         modelUpdater.setInitialState(spawnPoint, originPoint, zeroPoint,velocity);
         
      } else {
         modelUpdater.setInitialState(spawnPoint, originPoint, zeroPoint,velocity);
      }
      
   }
   /**
    * One z-buffer state shared by every spatial applyZBuffer touches; it is created on the first
    * call, so SimScene.displaySystem must already have a renderer by then.
    */
   static ZBufferState zBufferState=null;
   /**
    * Registers with SimScene.shadowedRenderPass each mesh below spatial that has no blend state of
    * its own. Classes are matched by exact name, so subclasses of TriMesh or Node are neither
    * added nor descended into; s is the log indent and grows by "===" per level. attach clears the
    * occluders before calling this.
    */
   public static void addOccluders(FlightModel flight2, Spatial spatial, String s){
      String str="===";
      if (spatial.getClass().getName().equals("com.jme.scene.TriMesh")) {
         // meshes without a blend state cast shadows
         BlendState bs=(BlendState)((TriMesh)spatial).getRenderState(RenderState.RS_BLEND);
         
         if(bs==null ){
            System.out.println(s+"added occluder for Type="+"com.jme.scene.TriMesh"+" Name="+spatial.getName());
            
            SimScene.shadowedRenderPass.addOccluder(spatial);
            
            System.out.println("ocluder added for "+spatial.getName());
            
         }
         return;
      }
      if (spatial.getClass().getName().equals("com.jme.scene.Node")) {
         String appendStr = s + str;
         List children = ((Node) spatial).getChildren();
         for (Spatial spatial2 : (List<Spatial>) children) {
            addOccluders(flight2, spatial2, appendStr);
         }
      }
   }
   

   /**
    * Sets the shared z-buffer state on spatial and on each Node and mesh below it, matched by
    * exact class name. It does not call updateRenderState, so callers have to before the state
    * takes effect; a Node with a null child list ends the walk there.
    */
   public static void applyZBuffer(FlightModel flight2, Spatial spatial){
      if(zBufferState==null){
         zBufferState = SimScene.displaySystem.getRenderer().createZBufferState();
         zBufferState.setEnabled(true);
         zBufferState.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
      }
      spatial.setRenderState(zBufferState);
      if (spatial.getClass().getName().equals("com.jme.scene.Node") ) {
         List children=((Node)spatial).getChildren();
         if(children==null){
            return;
         }
         for (Spatial spatial2 : (List<Spatial>) children) {
            applyZBuffer(flight2, spatial2);
         }
      }
   }
   
   /**
    * Builds Rx(x) · Ry(y) · Rz(z) with vecmath, where mul multiplies on the right; a zero angle
    * adds no factor. Example: eulerMatrix(0.5, 0, 0) is a plain 0.5 rad turn about X, and (0, 0,
    * 0) gives the identity.
    */
   private Matrix3f eulerMatrix(float x,float y,float z){
      Matrix3f ret= new Matrix3f();
      Matrix3f matY= new Matrix3f();
      ret.setIdentity();
      if(x!=0)ret.rotX(x);
      if(y!=0){
         matY.setIdentity();
         matY.rotY(y);
         ret.mul(matY);
      }
      if(z!=0){
         matY.setIdentity();
         matY.rotZ(z);
         ret.mul(matY);
      }
      return ret;
   }
   
   /**
    * Replaces, rather than adds to, the local rotation with a turn of angle about one axis picked
    * by render_group_code: 1 to 4 about X, 5 and 6 about Z, anything else such as 0, 7 or 8 about
    * Y. Example: code 5 with angle 0.3 gives eulerMatrix(0, 0, 0.3). updateGeometricState then
    * pushes the new transform down to the world transforms below.
    */
   private void rotateByAxis(FlightModel flight2, float render_group_code,float angle, Spatial spatial){
      if(render_group_code>=1 && render_group_code<=4){
         spatial.setLocalRotation(CameraController.
         fromJmeMatrix3(eulerMatrix(angle,0,0)));
      } else if(render_group_code>=5 &&  render_group_code<=6){
         spatial.setLocalRotation(CameraController.
         fromJmeMatrix3(eulerMatrix(0,0,angle)));
      } else {
         spatial.setLocalRotation(CameraController.
         fromJmeMatrix3(eulerMatrix(0,angle,0)));
      }
      
      spatial.updateGeometricState(0f, true);
   }
   /**
    * Sets the local rotation to eulerMatrix(x, y, z) outright, which is how control surfaces and
    * the stopped propeller pose get absolute deflections.
    */
   private void rotateSpatial(FlightModel flight2, float x,float y,float z, Spatial spatial2){
      spatial2.setLocalRotation(CameraController.
      fromJmeMatrix3(eulerMatrix(x,y,z)));
      spatial2.updateGeometricState(0f, true);
   }
   /**
    * Multiplies the current local rotation by the new turn on the right, so each call adds to the
    * last and the turn is taken about the node's own axes. Example: ten calls with x 0.1 leave the
    * node turned 1 rad about X from where it started. A null node is ignored.
    */
   private void accumulateRotation(FlightModel flight2, float x,float y,float z, Spatial spatial2){
      if(spatial2==null){
         return;
      }
      com.jme.math.Matrix3f cur=spatial2.getLocalRotation().toRotationMatrix();
      
      spatial2.setLocalRotation(cur.mult(
      CameraController.fromJmeMatrix3(eulerMatrix(x,y,z))));
      
      spatial2.updateGeometricState(0f, true);
   }
   
   /**
    * Transparency without override: material colours that are still fully opaque keep their alpha,
    * as applyTransparency describes.
    */
   public static void setTransparency(FlightModel flight2, Spatial spatial,float alpha){
      applyTransparency(flight2, spatial,alpha,false);
   }
   /**
    * Sets alpha as a transparency amount on spatial and every descendant: 0 is opaque, 1
    * invisible, and each changed material colour gets alpha 1 - alpha. Without override alpha is
    * lifted to at least 0.0001, so blending stays on and only colours whose alpha is already below
    * 1 change; a non-override call never raises such a colour back to exactly 1, so it keeps
    * following later calls. With override every colour changes, and alpha 0 turns blending off and
    * selects the opaque queue. Example: override with 0.3 gives alpha 0.7.
    */
   public static void applyTransparency(FlightModel flight2, Spatial spatial,float alpha,boolean override){
      if(spatial==null) return;
      
      if(override){
         if(alpha<=0) alpha=0;
         if(alpha>=1) alpha=1.0f;
      } else {
         if(alpha<=0) alpha=0.0001f;
         if(alpha>=1) alpha=1.0f;
      }
      BlendState bs = SimScene.displaySystem.getRenderer().createBlendState();
      if(alpha>0 ){
         bs.setEnabled(true);
         
         bs.setBlendEnabled(true);
         bs.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
         bs.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
         bs.setTestFunction(BlendState.TestFunction.GreaterThan);
         spatial.setRenderState(bs);
         // transparent render queue
         spatial.setRenderQueueMode(Renderer.QUEUE_TRANSPARENT);
         // Spatials without a material state keep their colours.
         MaterialState materialState = (MaterialState) spatial.getRenderState(RenderState.RS_MATERIAL);
         if(materialState!=null){
            // Example without override: diffuse alpha 0.5 and alpha 0.914 give 0.086, while a
            // diffuse alpha of 1 stays 1.
            ColorRGBA color= new ColorRGBA(materialState.getDiffuse());
            if(override) {
               color.a=1.0f-alpha;
            } else if(color.a<1.0f){
               color.a=1.0f-alpha;
            }
            materialState.setDiffuse(color);
            
            ColorRGBA ambientColor= new ColorRGBA(materialState.getAmbient());
            if(override) {
               ambientColor.a=1.0f-alpha;
            } else if(ambientColor.a<1.0f){
               ambientColor.a=1.0f-alpha;
            }
            materialState.setAmbient(ambientColor);
            
            ColorRGBA emissiveColor= new ColorRGBA(materialState.getEmissive());
            if(override) {
               emissiveColor.a=1.0f-alpha;
            } else if(emissiveColor.a<1.0f){
               emissiveColor.a=1.0f-alpha;
            }
            materialState.setEmissive(emissiveColor);
            
            ColorRGBA specularColor= new ColorRGBA(materialState.getSpecular());
            if(override) {
               specularColor.a=1.0f-alpha;
            } else if(specularColor.a<1.0f){
               specularColor.a=1.0f-alpha;
            }
            materialState.setSpecular(specularColor);
            
         }
         spatial.updateRenderState();
      } else {
         bs.setEnabled(false);
         
         spatial.setRenderState(bs);
         // opaque render queue
         spatial.setRenderQueueMode(Renderer.QUEUE_OPAQUE);
      }
      // Children get the same alpha and override, each with a blend state of its own; nodes whose
      // class is not exactly Node are not descended into.
      if (spatial.getClass().getName().equals("com.jme.scene.Node") ) {
         List children=((Node)spatial).getChildren();
         if(children==null){
            return;
         }
         
         for (Spatial spatial2 : (List<Spatial>) children) {
            applyTransparency(flight2, spatial2,alpha,override);
         }
      }
   }
   /**
    * Animates the four numbered propeller blade and disk pairs bound in bindNodes; animateSlide
    * skips the nodes of any pair the model lacks.
    */
   public void updatePropellers(){
      animateSlide(propRot, propDiskRot);
      animateSlide(prop1Rot, propDisk1Rot);
      animateSlide(prop2Rot, propDisk2Rot);
      animateSlide(prop3Rot, propDisk3Rot);
   }
   
   /**
    * Spins one propeller from listener.climbRate. health maps climbRate -1 to 0 and 1 to 1, and
    * each call turns the blades by -3000 × (health + 0.097) × flight.bias rad about X and the disk
    * by a fixed -0.23 rad. Example: climbRate 0 gives health 0.5 and a blade step of -1791 × bias.
    * Blades are set to transparency 0.914 and the disk to 0.840 before turning.
    */
   public void animateSlide( Spatial rot, Spatial disk){
      float health=0;
      health=(listener.climbRate+1f)/2f;
      
      if(rot!=null) this.setTransparency(flight, rot, 0.914f);
      slideX-=3000*(health+0.097f)*flight.bias;
      if(rot!=null)
         accumulateRotation(flight,-3000*(health+0.097f)*flight.bias,0f,0f,rot);
      
      if(disk!=null) this.setTransparency(flight, disk, 0.840f);
      slideY-=0.23f;
      if(disk!=null)
         accumulateRotation(flight,-0.23f,0f,0f,disk);
      
      // The stopped look is used when a planeType 1 model's health is below 0.05, or when
      // updateFactor is 1: disk invisible, blades at transparency 0 and reset to -bias rad about
      // X.
      boolean bool=false;
      if(modelState.planeType==1 && health<0.05) bool=true;
      if(modelState.updateFactor==1) bool=true;
      
      // if parts not moving show neutral position
      if(bool==true){
         if(disk!=null) 	  this.setTransparency(flight, disk, 1f);
         if(rot!=null)    this.setTransparency(flight, rot, 0f);
         if(rot!=null)
            rotateSpatial(flight,-1f*flight.bias,0f,0f,rot);
         
      }
      
   }
   float slideX=0;
   float slideY=0;
   float spareSlide=0;
   /**
    * Main and tail rotor animation for models whose rotor nodes are part of the body, so it
    * returns when heliModel is set. listener.pitch picks blade (spdF) and disk (spdF1)
    * transparency, fading the blades and showing the disk as pitch rises. Main rotors are then
    * oriented by setNodeRotation from listener values and their disks bent by applyDiskWarp; tail
    * rotors get phase added about Z. Any exception is printed and the frame goes on.
    */
   void animateHeliRotors(){
      try{
         if(heliModel!=null) return;
         
         float health=listener.pitch;
         health=health*5;
         // phase grows by pitch each call and wraps once past 2π; a pitch below 0.05 resets it to
         // 0. Example: phase 6.2 plus pitch 0.2 gives 6.4, which wraps to about 0.117. ph is its
         // integer part, 0 to 6.
         phase+=listener.pitch;
         if(phase>Math.PI*2) phase-=(float)Math.PI*2;
         if(listener.pitch<0.05f) phase=0;
         int ph=(int)(phase);
         // fade
         float spdF=0.97f;
         float spdF1=0.97f;
         // Example: pitch 0.95 gives blades 0.99 and disk 0.76. Between 0.2 and 0.6 the pair
         // alternates with the parity of ph, and at 0.2 or below the blades are at transparency 0
         // and the disk invisible.
         if(listener.pitch>0.9f){
            spdF=0.99f;
            spdF1=0.76f;
         } else if(listener.pitch>0.8f){ 
            spdF=0.96f;
            spdF1=0.720f;
            
         } else if(listener.pitch>0.7f){ 
            spdF=0.94f;
            spdF1=0.650f;
         } else if(listener.pitch>0.6f){ 
            spdF=0.92f;
            spdF1=0.6000f;
         } else if(listener.pitch>0.2f){
            if(ph%2==0){
               spdF=0.85f;
               spdF1=0.75f;
            } else {
               spdF=0.900f;
               spdF1=0.730f;
            }
         } else{ 
            spdF=0;
            spdF1=1;
            
         }
         
         
         // updateFactor 1 or 2 forces the stopped look whatever the pitch.
         if(modelState.updateFactor==2){
            spdF=0;
            spdF1=1;
         }
         if(modelState.updateFactor==1){
            spdF=0;
            spdF1=1;
         }
         
         setTransparency(flight, rotorBladesRot, spdF);
         setTransparency(flight, rotorDiskRot, spdF1);
         
         // move only corresponding disk for each main rotor
         if(spdF1==1){
            // An invisible disk is also moved 1000 units down, and put back at its origin once it
            // shows again.
            if(rotorDiskRot!=null)     rotorDiskRot.setLocalTranslation(0,-1000,0);
         } else {
            if(rotorDiskRot!=null)     rotorDiskRot.setLocalTranslation(0,0,0);
         }
         
         // The head gets a third of the blade transparency, and setNodeRotation with rotate false
         // turns it about Y only.
         setTransparency(flight, rotorHeadRot, spdF/3f);
         setNodeRotation(null,rotorBladesRot,true);
         setNodeRotation(null,rotorDiskRot,true);
         setNodeRotation(null,rotorHeadRot,false);
         applyDiskWarp(rotorDiskRot);
         
         setTransparency(flight, rotorBladesRot1, spdF);
         setTransparency(flight, rotorDiskRot1, spdF1);
         setTransparency(flight, rotorHeadRot1, spdF/3f);
         setNodeRotation(null,rotorBladesRot1,true);
         setNodeRotation(null,rotorDiskRot1,true);
         setNodeRotation(null,rotorHeadRot1,false);
         applyDiskWarp(rotorDiskRot1);
         
         
         setTransparency(flight, tailBladesRot, spdF);
         setTransparency(flight, tailDiskRot, spdF1);
         // The whole current phase, not the pitch step, is added on each call, so the tail turn
         // per frame grows with phase until it wraps.
         accumulateRotation(flight,0,0,phase,tailBladesRot);
         
         
         accumulateRotation(flight,0,0,phase,tailDiskRot);
         
         
         setTransparency(flight, tailBladesRot1, spdF);
         setTransparency(flight, tailDiskRot1, spdF1);
         accumulateRotation(flight,0,0,phase,tailBladesRot1);
         accumulateRotation(flight,0,0,phase,tailDiskRot1);
      }catch(Exception exc){ 
         exc.printStackTrace();
      }
      
   }
   /**
    * Shared by animateHeliRotors and animateTailRotors; heliModel decides which of them advances
    * it, and animateTailRotors can advance it twice per call.
    */
   float phase=0;
   // animates separately loaded rotor models
   void animateTailRotors(){
      
      // Animates a helicopter built from separate blade and disk files, so it returns while
      // heliModel is null. The same pitch bands as animateHeliRotors set blade and main disk
      // transparency; above 0.6 heliBody follows the listener angles through setNodeRotation,
      // between 0.2 and 0.6 it gains phase about Y, and at 0.2 or below it is reset only when
      // pitch is exactly 0. The tail group then spins about Z from a second phase step of pitch ×
      // 5.
      if(heliModel==null) return;
      float health=listener.pitch;
      health=health*5;
      phase+=listener.pitch;
      if(phase>Math.PI*2) phase-=(float)Math.PI*2;
      int ph=(int)(phase);
      if(listener.pitch>0.9f){
         setTransparency(flight, heliModel,0.96f);
         setTransparency(flight, mainDiskModel,0.80f);
         
         setNodeRotation(null,heliBody,true);
         
         applyDiskWarp(mainDiskModel);
         
      } else if(listener.pitch>0.8f){ 
         setTransparency(flight, heliModel,0.94f);
         setTransparency(flight, mainDiskModel,0.76f);
         setNodeRotation(null,heliBody,true);
         
         applyDiskWarp(mainDiskModel);
         
      } else if(listener.pitch>0.7f){ 
         setTransparency(flight, heliModel,0.90f);
         setTransparency(flight, mainDiskModel,0.74f);
         setNodeRotation(null,heliBody,true);
         
         applyDiskWarp(mainDiskModel);
         
      } else if(listener.pitch>0.6f){ 
         setTransparency(flight, heliModel,0.85f);
         setTransparency(flight, mainDiskModel,0.700f);
         setNodeRotation(null,heliBody,true);
         
         applyDiskWarp(mainDiskModel);
         
      } else if(listener.pitch>0.2f){
         if(ph%2==0){
            setTransparency(flight, heliModel,0.75f);
            setTransparency(flight, mainDiskModel,0.65f);
            
         } else {
            setTransparency(flight, heliModel,0.80f);
            setTransparency(flight, mainDiskModel,0.630f);
         }
         accumulateRotation(flight,0,phase,0,heliBody);
      } else{ 
         setTransparency(flight, heliModel,0);
         setTransparency(flight, mainDiskModel,1);
         if(listener.pitch==0){
            rotateSpatial(flight,0,0,0,heliBody);
            
         } else {
            accumulateRotation(flight,0,phase,0,heliBody);
         }
      }
      if(tailBladesModel==null) return;
      health=listener.pitch;
      health*=5;
      phase+=health;
      if(phase>Math.PI*2) phase-=(float)Math.PI*2;
      // health/4 above 0.3 means pitch above 0.24; example pitch 0.3 gives health 1.5 and 0.375,
      // so the blurred tail look is shown. Both branches keep turning tailGroup.
      if(health/4f>0.3f){
         if(tailBladesModel!=null) setTransparency(flight, tailBladesModel,0.997f);
         if(tailDiskModel!=null) setTransparency(flight, tailDiskModel,0.870f);
         if(tailGroup!=null)  accumulateRotation(flight,0,0,phase,tailGroup);
      } else {
         if(tailBladesModel!=null) setTransparency(flight, tailBladesModel,0f);
         if(tailDiskModel!=null) setTransparency(flight, tailDiskModel,1);
         if(tailGroup!=null) accumulateRotation(flight,0,0,phase,tailGroup);
      }
   }
   
   // prints scene graph tree
   public static void printSceneGraph(Spatial spatial, final String s){
      // Prints one line per Node with an indent of "===" per level; meshes and other classes print
      // nothing and end the walk there.
      String str="===";
      
      if (spatial.getClass().getName().equals("com.jme.scene.TriMesh")) {
         return;
      }
      if (spatial.getClass().getName().equals("com.jme.scene.Node") ) {
         System.out.println(s+"Type="+"Node "+" Name="+spatial.getName());
         
         String appendStr="";
         appendStr=s+str;
         List children=((Node)spatial).getChildren();
         for (Spatial spatial2 : (List<Spatial>) children) {
            printSceneGraph(spatial2,appendStr);
         }
      }
      
   }
   // gives transparent meshes a box bound and never culls them
   public static void fixTransparentBounds(Spatial spatial){
      
      // Compares the mesh's own render queue mode with 3; matches get a fresh BoundingBox and are
      // never culled. attach runs this on mainNode before attaching it.
      if (spatial.getClass().getName().equals("com.jme.scene.TriMesh")) {
         int queue=spatial.getRenderQueueMode();
         if(queue==3){
            spatial.setModelBound(new com.jme.bounding.BoundingBox());
            spatial.setCullHint(Spatial.CullHint.Never);
         }
         return;
      }
      if (spatial.getClass().getName().equals("com.jme.scene.Node") ) {
         List children=((Node)spatial).getChildren();
         if(children==null){
            return;
         }
         for (Spatial spatial2 : (List<Spatial>) children) {
            fixTransparentBounds(spatial2);
         }
      }
   }
   
   
   
   public static void findNodesByName(String name,Spatial spatial, Vector allName){
      // Adds to allName, without clearing it, each spatial at any depth whose name equals name
      // exactly, spatial itself included; meshes are checked but have no children, and only
      // classes named exactly Node are descended. applyDiskWarp and setupDiskMaterials use it to
      // find "movabledisk".
      if(spatial.getName().compareTo(name)==0){
         allName.add(spatial);
      }
      if (spatial.getClass().getName().equals("com.jme.scene.TriMesh")) {
         return;
      }
      if (spatial.getClass().getName().equals("com.jme.scene.Node") ) {
         List children=((Node)spatial).getChildren();
         if(children==null){
            return;
         }
         for (Spatial spatial2 : (List<Spatial>) children) {
            findNodesByName(name,spatial2, allName);
         }
      }
   }
   
   
   public static Vector3f[] readVertices(FloatBuffer vertBuffer){
      // clear() sets the position to 0 and the limit to the capacity, so reading starts at the
      // first float whatever state the buffer was in. One vector is built per three floats: with
      // capacity 10, three vectors are read and the last float is ignored. The buffer is left
      // positioned after the last float read.
      vertBuffer.clear();
      Vector3f[] ret= new Vector3f[vertBuffer.capacity()/3];
      for (int i = 0; i < ret.length; i++){
         ret[i]=new Vector3f(vertBuffer.get(),vertBuffer.get(),vertBuffer.get());
      }
      return ret;
   }
   public static void writeVertex(Vector3f vert, FloatBuffer buff, int vertNr){
      // Writes by absolute index, so the buffer position does not move. Vertex 2 fills floats 6, 7
      // and 8; a null vertex writes the origin and a null buffer writes nothing.
      if(buff==null)return;
      if(vert==null){
         buff.put(vertNr*3,0);
         buff.put(vertNr*3+1,0);
         buff.put(vertNr*3+2,0);
         return;
      }
      
      buff.put(vertNr*3,vert.x);
      buff.put(vertNr*3+1,vert.y);
      buff.put(vertNr*3+2,vert.z);
   }
   /**
    * Scratch for applyDiskWarp, reloaded from diskBaseHeights at the start of each call.
    */
   float baseHeight=0;
   /**
    * Maps each warped disk mesh to its centre height; only non-zero heights are stored.
    */
   Hashtable diskBaseHeights=new Hashtable();
   /**
    * Bends the disk into a cone: each vertex height becomes baseHeight + brake * r, where r is its
    * distance from the Y axis in the XZ plane. baseHeight is taken once per disk mesh, from the first vertex
    * within 0.1 of the axis, and kept across calls. While it is 0 it counts as not taken, so
    * vertices before that centre vertex on the first pass stay as they were. Example: baseHeight
    * 0.5, brake 0.2, vertex at r 2 gives height 0.9.
    */
   public void applyDiskWarp(Node node2){
      if(node2==null) return;
      // works on the single TriMesh named "movabledisk"
      TriMesh node=null;
      
      Vector allNodes=new Vector();
      // Only a single "movabledisk" match is warped; with none or several, node stays null and
      // nothing changes. setupDiskMaterials detaches extra matches, which leaves one for later
      // searches under the same node.
      findNodesByName("movabledisk",node2,allNodes);
      
      if(allNodes.size()==0) return;
      
      if(allNodes.size()>1){
         for (int i = 1; i < allNodes.size(); i++) {
            Spatial sp=(Spatial)allNodes.get(i);
            if(sp.getParent()!=null){
            }
         }
      }
      
      if(allNodes.size()==1){
         try{
            // When the match is not a mesh the cast fails, node stays null and the method returns.
            node=(TriMesh)allNodes.get(0);
         }catch(Exception exc){};
      }
      if(node==null) return;
      
      // Perform disk warp in software
      int vc=(node).getVertexCount();
      FloatBuffer vertBuff=(node).getVertexBuffer();
      float[] vec=new float[vc*3];
      // Rewound before the bulk get so all vc × 3 floats are read from the first vertex.
      vertBuff.rewind();
      
      vertBuff.get(vec);
      // each disk mesh keeps its own base height
      Float storedHeight=(Float)diskBaseHeights.get(node);
      baseHeight=storedHeight!=null?storedHeight.floatValue():0;
      
      for(int i=0;i<vec.length;i+=3){
         float r=(float)Math.sqrt(vec[i]*vec[i]+vec[i+2]*vec[i+2]);
         
         if(r<0.1f){
            if(baseHeight==0){
               baseHeight=vec[i+1];
            }
         }
         
         if(baseHeight!=0){
            vec[i+1]=baseHeight+listener.brake*r;
         }
         // rotorSpeedK ends up holding the brake value the warp used.
         rotorSpeedK=listener.brake;
         
      }
      if(baseHeight!=0) diskBaseHeights.put(node,Float.valueOf(baseHeight));
      // Rewound again so the changed floats overwrite the buffer from its start; the mesh is then
      // unlocked so rendering uses the rewritten vertices even though attach locked mainNode's
      // meshes.
      vertBuff.rewind();
      vertBuff.put(vec);
      (node).unlockMeshes();
      
      
   }
   
   
   /**
    * Created by the first attachFlare call and kept; while it is set, further attachFlare calls
    * only spin rotorDisc.
    */
   Node rotorPivot=null;
   
   /**
    * With rotation null the angles come from listener: yawRate becomes angles.x, rollRate angles.y
    * and fade angles.z; otherwise rotation.x, y and z fill them in that order. With rotate false
    * only the Y angle is used; otherwise Rx · Rz · Ry is built. Either matrix is transposed before
    * use, so the node gets the inverse turn. Example: rotate false with rotation (0, 0.2, 0) gives
    * -0.2 rad about Y.
    */
   void setNodeRotation(Vector3f rotation, Node node, boolean rotate){
      if(node==null){
         return;
      }
      float z=0;
      float x=0;
      float f=0;
      if(rotation==null){
         z=listener.yawRate;
         x=listener.rollRate;
         f=listener.fade;
         
      } else {
         z=rotation.x;
         x=rotation.y;
         f=rotation.z;
      }
      Tuple3f angles=new Vector3f(z,x,f);
      
      angles.y=x;
      angles.x=z;
      angles.z=f;
      if(!rotate){
         Matrix3f mat=new Matrix3f();
         mat.rotY(angles.y);
         
         mat.transpose();
         node.setLocalRotation(CameraController.fromJmeMatrix3(mat));
         return;
      }
      Matrix3f mat=new Matrix3f();
      Matrix3f mat1=new Matrix3f();
      Matrix3f mat2=new Matrix3f();
      mat.setIdentity();
      mat2.setIdentity();
      
      mat2.rotX(angles.x);
      mat.mul(mat2);
      mat2.setIdentity();
      
      mat2.rotZ(angles.z);
      mat.mul(mat2);
      
      mat2.setIdentity();
      
      mat2.rotY(angles.y);
      mat.mul(mat2);
      
      mat1.setIdentity();
      mat1.mul(mat);
      
      mat1.transpose();
      node.setLocalRotation(CameraController.fromJmeMatrix3(mat1));
   }
   
   
   /**
    * Gives the "movabledisk" mesh a two-texture blurred disk look unless rotor already has a rotor
    * texture. Texture, blend, material and light states from the loaded file are cleared first.
    * Unit 0 (flare1.png) is modulated with the primary colour and unit 1 (propBlur.png) combined
    * on top by AddSigned. Both faces are drawn, lighting is off, and override transparency 0.3
    * gives every material colour alpha 0.7 with blending on.
    */
   public void setupDiskMaterials(MainRotor rotor, Node node2){
      if(rotor.getRotorTexture()!=null) return;
      // searches for rotor disk
      // placed as single TriMesh in node, named "movabledisk"
      
      Vector allNodes=new Vector();
      findNodesByName("movabledisk",node2,allNodes);
      if(allNodes.size()==0){
         System.out.println("123 movabledisk not found");
         return;
      }
      
      // keep only the first disk mesh
      if(allNodes.size()>1){
         for (int i = 1; i < allNodes.size(); i++) {
            Spatial sp=(Spatial)allNodes.get(i);
            if(sp.getParent()!=null)
               sp.getParent().detachChild(sp);
         }
      }
      TriMesh node=null;
      if(allNodes.size()>=1){
         try{
            node=(TriMesh)allNodes.get(0);
         }catch(Exception exc){};
      }
      System.out.println("123 movabledisk not found is not true");
      if(node==null) return;
      
      TriMesh mesh= node;
      
      // These four states are emptied so states from the loaded file do not combine with those
      // built here.
      mesh.clearRenderState(RenderState.RS_TEXTURE);
      mesh.clearRenderState(RenderState.RS_BLEND);
      mesh.clearRenderState(RenderState.RS_MATERIAL);
      mesh.clearRenderState(RenderState.RS_LIGHT);
      
      
      MaterialState ms2 = SimScene.renderer.createMaterialState();
      ms2.setEnabled(true);
      mesh.setRenderState(ms2);
      
      
      mesh.setModelBound(new BoundingSphere());
      mesh.updateModelBound();
      
      TextureState  textureState = SimScene.renderer.createTextureState();
      rotor.applyTextureState(textureState);
      
      textureState.setEnabled(true);
      Texture texture = TextureManager.loadTexture(getClass().getClassLoader().getResource("Data/flare1.png"),
      Texture.MinificationFilter.BilinearNearestMipMap,Texture.MagnificationFilter.Bilinear);
      
      
      
      Texture texture1 = TextureManager.loadTexture(getClass().getClassLoader().getResource("Data/propBlur.png"),
      Texture.MinificationFilter.BilinearNearestMipMap,Texture.MagnificationFilter.Bilinear);
      textureState.setTexture(texture,0);
      textureState.setTexture(texture1,1);
      
      
      System.out.println("This video card has a total of "+ TextureState.getNumberOfTotalUnits() + " texture units.");
      System.out.println("This video card has a total of "+ TextureState.getNumberOfFixedUnits() + " fixed function pipeline texture units.");
      System.out.println("This video card has a total of "+ TextureState.getNumberOfFragmentUnits() + " units available for fragment shaders.");
      System.out.println("This video card has a total of "+ TextureState.getNumberOfVertexUnits() + " units available for vertex shaders.");
      
      // Copies unit 0's texture coordinates to unit 1 at factor 1, so propBlur.png lies on the
      // disk exactly as flare1.png does.
      mesh.copyTextureCoordinates(0, 1, 1.0f);
      
      texture.setApply(Texture.ApplyMode.Combine);
      texture.setCombineFuncRGB(Texture.CombinerFunctionRGB.Modulate);
      texture.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
      texture.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
      texture.setCombineSrc1RGB(Texture.CombinerSource.PrimaryColor);
      texture.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
      
      
      
      texture1.setApply(Texture.ApplyMode.Combine);
      texture1.setCombineFuncRGB(Texture.CombinerFunctionRGB.AddSigned);
      texture1.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
      texture1.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
      texture1.setCombineSrc1RGB(Texture.CombinerSource.Previous);
      texture1.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
      
      mesh.setRenderState(textureState);
      
      CullState cs4=SimScene.renderer.createCullState();
      cs4.setCullFace(CullState.Face.None);
      mesh.setRenderState(cs4);
      
      mesh.setLightCombineMode(Spatial.LightCombineMode.Off);
      applyTransparency(flight, mesh,0.3f,true);
      mesh.updateRenderState();
      mesh.updateGeometricState(0f, true);
      mesh.updateRenderState();
   }
   
   /**
    * Animates one main rotor from its rpm share, taken as an absolute value so reverse rpm looks
    * the same. Example: rpm 1800 of 2000 gives 0.9, which is not above 0.9, so the 0.8 band
    * applies: blades 0.96, disk 0.72. At 0.2 or below, or when updateFactor is 1 or 2, the blades
    * go to transparency 0 and the disk hides 1000 units down. Blades and disk then take
    * rotor.getVisualVector() through setNodeRotation, the head only its Y angle, and applyDiskWarp
    * bends the disk.
    */
   void animateRotor(MainRotor rotor, Node rot, Node disk, Node head){
      try{
         if(rotor==null) return;
      
         float n=1;
         float n1=1;
         float health=listener.pitch;
         float frn=rotor.getRpm()/rotor.getMaxRpm();
         if(frn<0) frn=0-frn;
         
         health=frn;
         
         // fade
         float spdF=0.97f;
         float spdF1=0.97f;
         
         
         if(health>0.9f){
            spdF=0.99f;
            spdF1=0.76f;
         } else if(health>0.8f){ 
            spdF=0.96f;
            spdF1=0.720f;
         } else if(health>0.7f){ 
            spdF=0.94f;
            spdF1=0.650f;
         } else if(health>0.6f){ 
            spdF=0.92f;
            spdF1=0.6000f;
         } else if(health>0.2f){
            spdF=0.850f;
            spdF1=0.600f;
         } else{ 
            spdF=0;
            spdF1=1;
         }
         
         if(modelState.updateFactor==2){
            spdF=0;
            spdF1=1;
         }
         if(modelState.updateFactor==1){
            spdF=0;
            spdF1=1;
         }
         
         setTransparency(flight, rot, spdF);
         setTransparency(flight, disk, spdF1);
         // move only corresponding disk for each main rotor
         if(spdF1==1){
            if(disk!=null) disk.setLocalTranslation(0,-1000,0);
         } else {
            if(disk!=null) disk.setLocalTranslation(0,0,0);
         }
         
         setTransparency(flight, head, spdF/3f);
         setNodeRotation(rotor.getVisualVector(),rot,true);
         setNodeRotation(rotor.getVisualVector(),disk,true);
         setNodeRotation(rotor.getVisualVector(),head,false);
         applyDiskWarp(disk);
      }catch(Exception exc){ 
         exc.printStackTrace();
      }
   }
   
   /**
    * Copies the pose of each part's target node onto the scene graph. For part groups, the first
    * child of the "<name>_tg" node takes the target's local translation and rotation; model parts
    * look up their render group name and also pass through updateRotorNodes. Each part has its own
    * try, so a failing one, for example a first child that is not a Node, is skipped and the rest
    * still run; for a model part that also skips its updateRotorNodes.
    */
   public void updatePartNodes(RCModel model, Hashtable nodes){
      if(model==null) return;
      PlaneData plane=model.modelState;
      for(int i=0;i<plane.partGroups.length;i++){
         try{
            Node tg=(Node)nodes.get(plane.partGroups[i].getName()+"_tg");
            if(tg!=null){
               Node child=(Node)tg.getChild(0);
               if(child!=null){
                  child.setLocalTranslation(plane.partGroups[i].getTargetNode().getLocalTranslation());
                  child.setLocalRotation(plane.partGroups[i].getTargetNode().getLocalRotation());
               }
               tg.updateGeometricState(0f,true);
            }
         }catch(Exception exc){}
      }
      for(int i=0;i<plane.modelParts.length;i++){
         try{
            Node tg=(Node)nodes.get(plane.modelParts[i].getRenderGroupName()+"_tg");
            if(tg!=null){
               Node child=(Node)tg.getChild(0);
               if(child!=null){
                  child.setLocalTranslation(plane.modelParts[i].getTargetNode().getLocalTranslation());
                  child.setLocalRotation(plane.modelParts[i].getTargetNode().getLocalRotation());
               }
            }
            updateRotorNodes(nodes,plane.modelParts[i]);
         }catch(Exception exc){}
      }
   }
   
   /**
    * Gives spatial a see-through blue material: diffuse (0, 0, 1, 0.7), with ambient, emissive and
    * specular as that blue scaled by 0.1, 0.2 and 0.1 at the same alpha, lit on both faces.
    * Blending on, no face culling and the transparent queue complete it, and updateRenderState
    * applies it at once.
    */
   void applyHighlightMaterial(Spatial spatial){
      float r=0;
      float g=0;
      float b=1;
      float a=0.7f;
      float ambientK=0.1f;
      float emissiveK=0.2f;
      float specularK=0.1f;
      MaterialState ms=SimScene.displaySystem.getRenderer().createMaterialState();
      ms.setEnabled(true);
      ms.setDiffuse(new ColorRGBA(r,g,b,a));
      ms.setAmbient(new ColorRGBA(r*ambientK,g*ambientK,b*ambientK,a));
      ms.setEmissive(new ColorRGBA(r*emissiveK,g*emissiveK,b*emissiveK,a));
      ms.setSpecular(new ColorRGBA(r*specularK,g*specularK,b*specularK,a));
      ms.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
      ms.setShininess(8.0f);
      BlendState bs=SimScene.displaySystem.getRenderer().createBlendState();
      bs.setEnabled(true);
      bs.setBlendEnabled(true);
      bs.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
      bs.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
      bs.setTestFunction(BlendState.TestFunction.GreaterThan);
      CullState cs=SimScene.displaySystem.getRenderer().createCullState();
      cs.setCullFace(CullState.Face.None);
      spatial.setRenderState(bs);
      spatial.setRenderState(ms);
      spatial.setRenderState(cs);
      SimScene.displaySystem.getRenderer();
      spatial.setRenderQueueMode(Renderer.QUEUE_TRANSPARENT);
      spatial.updateRenderState();
   }
   
   /**
    * Sets the blades of a fixed-wing propeller to the absolute rotor.getRotationAngle() and the
    * disk to 0.6371 of it, about the axis rotateByAxis picks from the render group code; example
    * angle 1.0 puts the disk at 0.6371 rad. Below 1000.1 rpm the disk is hidden by full
    * transparency and the blades shown at transparency 0.
    */
   void animateFixedWing(PhysicsPropeller rotor, Node rot, Node disk){
      if(rot!=null) setTransparency(flight, rot, 0.914f);
      if(rot!=null) rotateByAxis(flight, rotor.getRenderGroupCode(), rotor.getRotationAngle(), rot);
      if(disk!=null) setTransparency(flight, disk, 0.840f);
      if(disk!=null) rotateByAxis(flight, rotor.getRenderGroupCode(), rotor.getRotationAngle()*0.6371f, disk);
      float stopped=0;
      if(rotor.getRpm()<1000.1f) stopped=1;
      // stopped propeller shows blades only
      if(stopped==1){
         if(disk!=null) setTransparency(flight, disk, 1f);
         if(rot!=null) setTransparency(flight, rot, 0f);
      }
   }
   
   /**
    * Name endings joined to a render group name in updateRotorNodes; for group "rotor" they give
    * "rotor_rot", "rotorDisk_rot" and "rotorHead_rot".
    */
   static final String ROT_SUFFIX="_rot";
   static final String DISK_ROT_SUFFIX="Disk_rot";
   static final String HEAD_ROT_SUFFIX="Head_rot";
   /**
    * Holds the last listener.brake value applyDiskWarp used.
    */
   float rotorSpeedK=0;
   /**
    * On the first call, while rotorPivot is null, empties rot and disk of all children, builds a
    * RotorBlurNode and hangs it from a new pivot under rot; the pivot is turned π/2 about Y for
    * group codes 1 to 6 and about X otherwise. rot must be non-null on that call, since only the
    * emptying steps check it. Later calls, for any rotor, only spin that single disc by 0.01.
    */
   public void attachFlare(PhysicsPropeller rotor, Node rot,Node disk){
      if(rotorPivot==null){
         if(rot!=null) rot.detachAllChildren();
         if(disk!=null) disk.detachAllChildren();
         
         rotorDisc=
         new RotorBlurNode(new com.jme.math.Vector3f(0,1,0.5f));
         
         rotorDisc.updateRenderState();
         
         rotorPivot=new Node();
         
         if(rotor.getRenderGroupCode()>=1 && rotor.getRenderGroupCode()<=6){
            rotorPivot.setLocalRotation(new Quaternion(new float[]{0,(float)Math.PI/2f,0}));
         } else {
            rotorPivot.setLocalRotation(new Quaternion(new float[]{(float)Math.PI/2f,0,0}));
         }
         rotorPivot.attachChild(rotorDisc);
         rot.attachChild(rotorPivot);
         rot.updateGeometricState(0,true);
         rot.updateRenderState();
         
      } else {
         rotorDisc.spin(0.01f);
      }
      
   }
   /**
    * Any failure, such as a null table or key or a value that is not a Node, gives null.
    */
   private Node findNode(Hashtable table, String name){
      try{
         return (Node)table.get(name);
      }catch(Exception exc){ 
         return null;
      }
   }
   /**
    * Looks up a rotor's blade, disk and optional head nodes from its render group name and code,
    * then animates them. Codes 2, 3, 4, 6 and 8 drop the name's last character first: "Prop1" with
    * code 2 gives "Prop1_rot" and "PropDisk1_rot", "tail1" with 6 gives "tailBlades1_rot", and
    * "rotor1" with 8 gives "rotorBlades1_rot", "rotorDisk1_rot" and "rotorHead1_rot". Code 0 picks
    * names by part type, and unknown codes or part types return without animating.
    */
   public void updateRotorNodes(Hashtable rotNodes,PhysicsPropeller rotor){
      
      Node rot=null;
      Node disk=null;
      Node head=null;
      if(rotor.getRenderGroupCode()==0){
         if(rotor.getPartType()==PhysicsPart.propellerType){
            rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
            disk=findNode(rotNodes,rotor.getRenderGroupName()+DISK_ROT_SUFFIX);
         } else if(rotor.getPartType()==PhysicsPart.tailRotorType){
            rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
            disk=findNode(rotNodes,rotor.getRenderGroupName()+DISK_ROT_SUFFIX);
         } else if(rotor.getPartType()==PhysicsPart.mainRotorType){
            rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
            disk=findNode(rotNodes,rotor.getRenderGroupName()+DISK_ROT_SUFFIX);
            head=findNode(rotNodes,rotor.getRenderGroupName()+HEAD_ROT_SUFFIX);
         } else {
            return;
         }
      } else if(rotor.getRenderGroupCode()==1){
         rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName()+DISK_ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==2){	
         rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Disk1"+ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==3){	
         rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Disk2"+ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==4){	
         rot=findNode(rotNodes,rotor.getRenderGroupName()+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Disk3"+ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==5){
         rot=findNode(rotNodes,rotor.getRenderGroupName()+"Blades"+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName()+"Disk"+ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==6){
         rot=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Blades1"+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Disk1"+ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==7){	
         rot=findNode(rotNodes,rotor.getRenderGroupName()+"Blades"+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName()+"Disk"+ROT_SUFFIX);
         head=findNode(rotNodes,rotor.getRenderGroupName()+"Head"+ROT_SUFFIX);
      } else if(rotor.getRenderGroupCode()==8){	
         rot=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Blades1"+ROT_SUFFIX);
         disk=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Disk1"+ROT_SUFFIX);
         head=findNode(rotNodes,rotor.getRenderGroupName().substring(0,rotor.getRenderGroupName().length()-1)+"Head1"+ROT_SUFFIX);
      } else {
         return; // not a part to be rotated
      }
      
      // Code 0 main rotors and codes 7 and 8 go to animateRotor, which needs a MainRotor; code 0
      // propellers and tail rotors and codes 1 to 6 go to animateFixedWing.
      if(rotor.getRenderGroupCode()==0){
         if(rotor.getPartType()==PhysicsPart.mainRotorType){
            animateRotor((MainRotor)rotor ,rot,  disk, head);
         } else {
            animateFixedWing(rotor,rot, disk);
         }
      } else if(rotor.getRenderGroupCode()>=1 && rotor.getRenderGroupCode()<=6 ){
         animateFixedWing(rotor,rot, disk);
      } else {
         animateRotor((MainRotor)rotor ,rot,  disk, head);
      }
   }
   /**
    * Blur disc made by attachFlare; there is one per model instance.
    */
   RotorBlurNode rotorDisc=null;
   /**
    * Strips the last four characters from str, for example "Prop_rot" to "Prop", and reports
    * whether a part group or model part has exactly that name; model parts are compared by
    * getName, not by render group name. A null model or a str of four characters or fewer gives
    * false.
    */
   public boolean hasMatchingNode(RCModel renderer,String str){
      if(renderer==null) return false;
      PlaneData plane=renderer.modelState;
      int nameLength=str.length()-4;
      if(nameLength<1){
         return false;
      }
      str = str.substring(0,nameLength);
      
      for(int i=0;i<plane.partGroups.length;i++){
         if(plane.partGroups[i].getName().equals(str)){
            return true;
         }
      }
      for(int i=0;i<plane.modelParts.length;i++){
         if(plane.modelParts[i].getName().equals(str)){
            return true;
         }
      }
      return false;
   }
   /**
    * Clips the model at the menu's grass level. OpenGL keeps points where the plane equation is
    * non-negative, so (0, 1, 0, -grassLevel) hides everything with y below grassLevel; example
    * grassLevel 0.2 clips below y 0.2. With no menu, or a grassLevel of 999, a disabled clip state
    * is set instead.
    */
   @Override
   public void setLandscapeDetails(){
      if(flight.mainMenu!=null && flight.mainMenu.grassLevel!=999){
         // clipping plane hides the model below grass level
         ClipState clipState = SimScene.displaySystem.getRenderer().createClipState();
         clipState.setEnableClipPlane(0,true);
         clipState.setClipPlaneEquation(0,0.0,1.0,0.0,-flight.mainMenu.grassLevel);
         mainNode.setRenderState(clipState);
         mainNode.updateRenderState();
      } else {
         // disabling hiding clipping plane
         ClipState clipState = SimScene.displaySystem.getRenderer().createClipState();
         clipState.setEnableClipPlane(0,true);
         clipState.setClipPlaneEquation(0,0.0,1.0,0.0,0);
         clipState.setEnabled(false);
         if(mainNode!=null){
            mainNode.setRenderState(clipState);
         }
         if(mainNode!=null){
            mainNode.updateRenderState();
         }
      }
   }
   /**
    * Puts the loaded model into the application scene graph; with mainNode still null it returns
    * after the timeout and message steps, so updateFlight and the smoke set-up do not run. With
    * flagB set, the shadow pass gets fresh occluders: blend-less meshes of mainNode plus
    * objectsNode. It then sets z-buffer states, bounds and culling, attaches mainNode, a new
    * modelPartsNode, the reused modelPartsShadowsNode and secondaryNode under modelsNode, locks
    * meshes and resets the rigid body through updateFlight.
    */
   @Override
   public void attach(){
      System.out.println("RCModelJme: Attach: start"+getModelType()+" modelResetTime was="+getThreshold());
      
      setModelResetTime(flight.timeout);
      flight.hideMessage();
      
      // trimY 0 makes the next updateCubeMapOrientation apply the reflection textures again.
      flight.trimY=0;
      
      if(mainNode==null){
         System.out.println("RCModelJme: attach: mNode=NULLLL    model name="+getModelType());
         
         return;
      }
      if(FlightModel.app.flagB){
         SimScene.shadowedRenderPass.clearOccluders();
         addOccluders(flight,mainNode,"");
         SimScene.shadowedRenderPass.addOccluder(FlightModel.app.objectsNode);
         System.out.println("added occluder for Type=com.jme.scene.TriMesh"+" Name="+mainNode.getName());
         
      }
      
      if(mainNode!=null){
         FlightModel.app.modelsNode.setRenderState(FlightModel.app.zBufferState);
         waveNode.setRenderState(FlightModel.app.zBufferState);
         
         waveNode.setCullHint(Spatial.CullHint.Dynamic);
         FlightModel.app.rootNode.attachChild(waveNode);
         FlightModel.app.modelsNode.updateRenderState();
         
         mainNode.setModelBound(new com.jme.bounding.BoundingBox());
         mainNode.updateModelBound();
         mainNode.setCullHint(Spatial.CullHint.Dynamic);
         
         
         fixTransparentBounds(mainNode);
         
         FlightModel.app.modelsNode.attachChild(mainNode);
         
         
         // A new parts node replaces the one detach dropped; loaderView.syncParts reads it when
         // getSpeed() is 4 or 5.
         FlightModel.app.modelPartsNode=new Node();
         FlightModel.app.modelPartsNode.setRenderState(FlightModel.app.zBufferState);
         FlightModel.app.modelPartsNode.updateRenderState();
         
         FlightModel.app.modelsNode.attachChild(FlightModel.app.modelPartsNode);
         
         FlightModel.app.modelPartsShadowsNode.setRenderState(FlightModel.app.zBufferState);
         FlightModel.app.modelPartsShadowsNode.updateRenderState();
         
         FlightModel.app.modelsNode.attachChild(FlightModel.app.modelPartsShadowsNode);
         
         setLandscapeDetails();
         // Meshes are locked after the clip state is set; mainNode's shadows are locked only
         // without flagB, while secondaryNode's are locked in either case. A locked mesh needs
         // unlockMeshes before vertex edits show, as applyDiskWarp does.
         mainNode.lockMeshes();
         if(FlightModel.app.flagB==false){
            mainNode.lockShadows();
         }
         
         if(secondaryNode!=null){
            secondaryNode.setModelBound(new com.jme.bounding.BoundingBox());
            secondaryNode.updateModelBound();
            secondaryNode.setCullHint(Spatial.CullHint.Dynamic);
            FlightModel.app.modelsNode.attachChild(secondaryNode);
            secondaryNode.lockMeshes();
            secondaryNode.lockShadows();
         }
      }
      System.out.println("RCModel: attach: model name="+getModelType());
      
      updateFlight();
      // With flight.verbose, smoke is requested and started, then stopped again for planeType 1
      // models.
      if(flight.verbose){
         System.out.println("SMOKE_ON requested because smokeRequested=true");
         flight.requestSmokeOn();
         
         smokeEffect.start();
         if(modelState.planeType==1) 	smokeEffect.stop();
      }
      smokeController.heightOffset=1.0f;
      
      FlightModel.app.modelsNode.updateGeometricState(0, true);
      FlightModel.app.modelsNode.updateRenderState();
      System.out.println("RCModel: attach: mdel attached");
      
   }
   /**
    * Undoes attach: stops sound, takes mainNode, modelPartsNode and secondaryNode out of
    * modelsNode, empties them and drops the references. modelPartsShadowsNode and waveNode are
    * only detached and emptied, and are reused on the next attach. Last, the instance is removed
    * from flight.ui.
    */
   @Override
   public void detach(){
      soundPlayer.stop();
      
      if(mainNode!=null){
         FlightModel.app.modelsNode.detachChild(mainNode);
         mainNode.detachAllChildren();
         mainNode=null;
      }
      if(FlightModel.app.modelPartsNode!=null){
         FlightModel.app.modelsNode.detachChild(FlightModel.app.modelPartsNode);
         FlightModel.app.modelPartsNode.detachAllChildren();
         FlightModel.app.modelPartsNode=null;
      }
      if(FlightModel.app.modelPartsShadowsNode!=null){
         FlightModel.app.modelsNode.detachChild(FlightModel.app.modelPartsShadowsNode);
         FlightModel.app.modelPartsShadowsNode.detachAllChildren();
      }
      if(secondaryNode!=null){
         FlightModel.app.modelsNode.detachChild(secondaryNode);
         secondaryNode.detachAllChildren();
         secondaryNode=null;
      }
      if(waveNode!=null){
         FlightModel.app.rootNode.detachChild(waveNode);
         waveNode.detachAllChildren();
      }
      
      flight.ui.removeModelInstance(this);
      
   }
   // called before each frame to post state changes if needed
   // and accumulate input
   @Override
   public void nextFrame(Task task){
      // Chooses how this frame's state is produced from getSpeed(): 0 consumes queued text
      // samples, 4 applies a recorded frame, 5 applies initial settings, and 3 keeps the body at
      // spawnPoint's X and Z with spinAngle as middle component and passes (0, 0.02, 0) to
      // modelUpdater.rotate; other values are only logged. Once loaded, advanceElapsed runs first
      // with flight.bias in every mode.
      if(isPaused()){
         return;
      }
      advanceElapsed(flight.bias);
      if(getSpeed()==0){
         advanceSimulation();
      } else if(getSpeed()==4){
         applyRecordedFrame();
      } else if(getSpeed()==5){ 
         applyInitialSettings();
         
      } else if(getSpeed()==3){
         modelUpdater.setPositionComponents(spawnPoint.x,spinAngle,spawnPoint.z);
         spinAngle+=0.5f*flight.bias;
         modelUpdater.rotate(new Vector3f(0,0.02f,0));
      } else {
         System.out.println("RCModelJme: unknown control type");
      }
   }
   /**
    * Takes the next recorded frame from getRenderer(); null means no frame, which clears active so
    * updateModel does nothing until one arrives. The values use the applyFrameValues layout, and
    * an exception there is printed without clearing active.
    */
   public void applyRecordedFrame(){
      if(getRenderer()==null) return;
      float[] gotValues = getRenderer().getFrameValues();
      if(gotValues!=null){
         try{
            active=true;
            applyFrameValues(gotValues);
         } catch(Exception exc){
            exc.printStackTrace();
         }
         
      } else {
         active=false;
         return;
      }
      mainNode.updateGeometricState(0.0f, true);
   }
   
   /**
    * Consumes queued samples for one frame of flight.bias time; field 33 of each entry is the time
    * left on it. While the budget exceeds the head entry's time, that entry is dropped unapplied
    * and its time taken from the budget; the first entry that covers the rest is applied and keeps
    * the leftover time. Example: budget 0.04 over entries of 0.03 and 0.05 drops the first and
    * applies the second, leaving it 0.04. An empty queue or an unreadable entry ends the loop
    * through the catch.
    */
   public void advanceSimulation(){
      float currentFrameTime=0;
      float health=0;
      currentFrameTime=flight.bias;
      if(this.getEntryCount()==0) return;
      this.setMaxEntries(flight.sampleLimit);
      active=true;
      
      // Example with a limit of 60: 50 or more queued entries raise the budget by 5% and 10 or
      // fewer lower it by 5%, so a fuller queue drains faster and a nearly empty one slower.
      if(this.getEntryCount()>=this.getMaxEntries()/6f*5f){
         currentFrameTime*=1.05f;
      }
      if(this.getEntryCount()<=this.getMaxEntries()/6f){
         currentFrameTime*=0.95f;
      }
      
      // Other code that locks flight cannot change the queue while entries are read and removed
      // here.
      synchronized(flight){
         boolean running=true;
         while(running){
            try {
               String splittedString[] = getEntry(0);
               health=Float.parseFloat(splittedString[33]);
               // if min frame time is greater than frame time, we must advance
               if(currentFrameTime<=health){
                  // The entry is applied before field 33 is rewritten, so listener.speed, which
                  // reads field 33, gets the time left before this frame's share is taken off.
                  parseAndApplyFrame(splittedString);
                  splittedString[33]=""+(health-currentFrameTime);
                  running=false;
                  
               } else {
                  this.removeEntry(0);
                  // advance animation time
                  currentFrameTime-=health;
                  
               }
            } catch (Exception exc) {
               running=false;
            }
         }
      }
   }
   
   /**
    * Parses each field, using 0 for any that is not a number, and applies the resulting vector.
    */
   private String parseAndApplyFrame(String[] params) {
      float[] arr = new float[params.length];
      for (int j = 0; j < params.length; j++) {
         try{
            arr[j] = Float.parseFloat(params[j]);
         }catch(Exception exc){
            arr[j]=0;
         }
      }
      return applyFrameValues(arr);
   }
   
   /**
    * Applies one frame vector: params[0] is not read, params[1] to params[16] are the world matrix
    * row by row, and 17 to 51 feed listener and modelState fields in order. A shorter array stops
    * with an exception after the fields before the missing index are set, and "ok" is still
    * returned; only a null model type returns an error string.
    */
   private String applyFrameValues(float[] params) {
      try{
         
         if(getModelType()==null) return "err 131";
         
         RCModel fl=this;
         if(fl==null) return "err 13";
         
         for (int j =0; j < 16 ; j++) {
            matrixValues[j]=0;
         }
         for (int j = 1; j < 17; j++) {
            matrixValues[j - 1] = 0;
            matrixValues[j - 1] = params[j];
         }
         new RigidBody(null, null);
         // The matrix from getWorldMatrix is filled in place and then set back on the rigid body.
         RigidBody referenceFrame=fl.modelUpdater;
         Matrix4f icc =referenceFrame.getWorldMatrix();
         
         icc.m00=matrixValues[0];
         icc.m01=matrixValues[1];
         icc.m02=matrixValues[2];
         icc.m03=matrixValues[3];
         icc.m10=matrixValues[4];
         icc.m11=matrixValues[5];
         icc.m12=matrixValues[6];
         icc.m13=matrixValues[7];
         icc.m20=matrixValues[8];
         icc.m21=matrixValues[9];
         icc.m22=matrixValues[10];
         icc.m23=matrixValues[11];
         icc.m30=matrixValues[12];
         icc.m31=matrixValues[13];
         icc.m32=matrixValues[14];
         icc.m33=matrixValues[15];
         
         referenceFrame.setWorldMatrix(icc);
         
         fl.listener.throttle =  params[17];
         fl.listener.volume =    params[18];
         fl.listener.climbRate  =  params[19];
         fl.listener.blendPhase    =  params[20];
         fl.listener.engineOn     =  params[21];
         fl.listener.gain  =  params[22];
         fl.listener.lowRotorFlag        =  params[23];
         fl.listener.velocity.x              =  params[24];
         fl.listener.velocity.y              =  params[25];
         fl.listener.velocity.z              =  params[26];
         fl.listener.position.x              =  params[27];
         fl.listener.position.y              =  params[28];
         fl.listener.position.z              =  params[29];
         fl.modelUpdater.predictedPosition=new Point3f(fl.listener.position.x,fl.listener.position.y,fl.listener.position.z);
         fl.listener.angularVelocity.x           =  params[30];
         fl.listener.angularVelocity.y           =  params[31];
         fl.listener.angularVelocity.z           =  params[32];
         fl.modelUpdater.scratchPoint.set(fl.listener.angularVelocity);
         fl.listener.speed  =  params[33];
         fl.listener.pitch     =  params[34];
         fl.listener.forwardSpeed     =  params[35];
         float lastValue=0;
         lastValue =  params[36];
         // only the first non-zero crash value is kept
         if(fl.listener.crashTrigger==0){
            fl.listener.crashTrigger=lastValue;
         }
         // updateFactor is also copied to listener.mode; 1 and 2 make the rotor animations show
         // the stopped look, and 1 does the same for animateSlide.
         fl.modelState.updateFactor      =  params[37];
         fl.listener.mode      =  fl.modelState.updateFactor;
         fl.listener.yawRate          =  params[38];
         fl.listener.fade           =  params[39];
         fl.listener.rollRate         =  params[40];
         fl.listener.brake        =  params[41];
         fl.modelState.spareOffset=  params[42];
         fl.modelState.spareScale=  params[43];
         fl.modelState.spareLimit=  params[44];
         // The rigid body's frameTime is read later by animateAllParts as the tilt-rotor angle in
         // degrees.
         fl.modelUpdater.frameTime=params[45];
         fl.listener.threshold=params[46];
         fl.listener.scale=params[47];
         fl.modelState.aelRate=params[48];
         fl.modelState.elevRate=params[49];
         fl.modelState.ruderRate=params[50];
         fl.modelState.spareGain=params[51];
         
      }catch(Exception exc){
      }
      return "ok";
   }
   
   
   /**
    * Builds a shadow matrix for a height of pos.y above the ground level under pos, less 0.001;
    * example pos.y 5 over ground 1 gives 3.999. CameraController.createShadowMatrix gets
    * flight.cameraOffset, the direction (0, -1, 0) and that height.
    */
   public Matrix4f computeGroundMatrix(Matrix3f rotation, Vector3f pos){
      
      Point3f vec=new Point3f(	pos.x,pos.y, pos.z);
      
      float dist = pos.y
      -flight.mainMenu.groundManager.getGroundLevel(vec)-0.001f;
      
      // Create shadow matrix at approximate altitude.
      Matrix4f mat=
      CameraController.createShadowMatrix(new Vector3f(flight.cameraOffset),
      new Vector3f(0, -1, 0),
      new Vector3f(0, dist, 0) );
      return mat;
   }
   /**
    * Like computeGroundMatrix, but first carries the point (0, flight.ailInput, 0) from model
    * space into the world with rotation and pos, then uses its height over the ground below it
    * plus 0.001. Example: identity rotation, pos (0, 2, 0), ailInput -0.5 and ground 0 give the
    * point (0, 1.5, 0) and a height of 1.501.
    */
   public Matrix4f computeAltitudeMatrix(Matrix3f rotation, Vector3f pos){
      Matrix4f mat1 = new Matrix4f();
      
      mat1.set(rotation, pos, 1.0f);
      Point3f pt=new Point3f(0, flight.ailInput, 0);
      mat1.transform(pt);
      
      System.out.println("pos="+pos+" pt="+pt+" gdist="+flight.mainMenu.groundManager.getGroundLevel( pt));
      
      float dist = pt.y
      - (flight.mainMenu.groundManager
      .getGroundLevel(pt)) +0.001f;
      
      // Create shadow matrix at approximate altitude.
      Matrix4f mat =
      CameraController.createShadowMatrix(new Vector3f(flight.cameraOffset),
      new Vector3f(0, -1, 0),
      new Vector3f(0,dist, 0) );
      return mat;
   }
   /**
    * Moving average over the last 25 frame times: shifts the window one slot, appends time and
    * returns the sum over 25. Slots start at 0, so early results are low: a first call with 0.04
    * returns 0.0016. The sum is rebuilt on every call, so no rounding error piles up.
    */
   float smoothFrameTime(float time){
      frameTotal=0;
      
      for(int i=0;i<frameTimes.length-1;i++){
         frameTimes[i]=frameTimes[i+1];
         frameTotal+=frameTimes[i];
      }
      frameTimes[frameTimes.length-1]=time;
      frameTotal+=time;
      return frameTotal/frameTimes.length;
   }
   
   // applies initial RCModel update parameters
   public void applyInitialSettings(){
      // Lets loaderView fill the rigid body pose for the current model's source, then marks the
      // model active, starts smoke and sets frameTime 0, forwardSpeed -1 and pitch 1; pitch 1 puts
      // the pitch-driven rotor animations in their fastest band.
      if(flight.loaderView!=null){
         flight.loaderView.fillPoseState( getRenderer().getCurrentModel().getSourceName(), modelUpdater);
      }
      
      active=true;
      modelState.spareOffset=1;
      smokeEffect.start();
      modelUpdater.frameTime=0;
      listener.forwardSpeed =-1;
      listener.pitch =1;
      // init smoke location
      smokeEffect.setOffset(0,1,0);
      smokeEffect.setOrigin(1,0,0);
   }
   /**
    * Runs the per-frame scene update for getSpeed() 0, 4 and 5; other modes, such as 3, change no
    * nodes here. In 4 and 5, loaderView, which must be set, then aligns the parts nodes with
    * mainNode and the shadow parts with secondaryNode through the latest projMatrix.
    */
   @Override
   public void updateScene(Task task){
      if (isPaused()) {
         return;
      }
      if(getSpeed()==0){
         updateModel(task);
      } else if(getSpeed()==4){
         updateModel(task);
         flight.loaderView.syncParts(
         getRenderer().getCurrentModel().getSourceName(),
         FlightModel.app.modelPartsNode, mainNode);
         flight.loaderView.syncPartsWithMatrix(
         getRenderer().getCurrentModel().getSourceName(),
         FlightModel.app.modelPartsShadowsNode, secondaryNode, projMatrix);
      } else if(getSpeed()==5){ 
         updateModel(task);
         flight.loaderView.syncParts(
         getRenderer().getCurrentModel().getSourceName(),
         FlightModel.app.modelPartsNode, mainNode);
         flight.loaderView.syncPartsWithMatrix(
         getRenderer().getCurrentModel().getSourceName(),
         FlightModel.app.modelPartsShadowsNode, secondaryNode, projMatrix);
         
      }
   }
   
   /**
    * Moves all parts for one frame. A current model of kind 6 only gets applyModelParts; other
    * models get the built-in propeller and rotor animations and the control surfaces. A surface
    * turns by input × π/4 × rate/100 about Z: rudders from blendPhase, elevators from volume,
    * ailerons from throttle, left positive and right negative. Example: throttle 0.5 at aelRate
    * 100 turns the left aileron 0.3927 rad.
    */
   public void animateAllParts(){
      try{
         RCModel current=getRenderer().getCurrentModel();
         if(current!=null && current.getModelKind()==6){
            applyModelParts(current);
            return;
         }
         updatePropellers();
         animateHeliRotors();
         animateTailRotors();
         // Example: a frameTime of 90 turns the tilt rotor to -π/2 about Z.
         if(tiltRotorRot!=null){
            // frameTime is treated as degrees.
            rotateSpatial(flight,0,0,-modelUpdater.frameTime*degToRad,tiltRotorRot);
         }
         float quarterPi=0.7853982f;
         if(retractRot!=null){
            // spareGain 1 hides the retract node by moving it 1000 units down; any other value
            // puts it back at its origin.
            if(modelState.spareGain==1){
               retractRot.setLocalTranslation(new com.jme.math.Vector3f(0,-1000,0));
            } else {
               retractRot.setLocalTranslation(new com.jme.math.Vector3f(0,0,0));
            }
         }
         if(rudderRot!=null){
            rotateSpatial(flight,0,0,-listener.blendPhase*quarterPi*(modelState.ruderRate/100f),rudderRot);
         }
         if(rudder2Rot!=null){
            rotateSpatial(flight,0,0,-listener.blendPhase*quarterPi*(modelState.ruderRate/100f),rudder2Rot);
         }
         if(elevatorRot!=null){
            rotateSpatial(flight,0,0,-listener.volume*quarterPi*(modelState.elevRate/100f),elevatorRot);
         }
         if(elevator1Rot!=null){
            rotateSpatial(flight,0,0,-listener.volume*quarterPi*(modelState.elevRate/100f),elevator1Rot);
         }
         if(leftAileronRot!=null){
            rotateSpatial(flight,0,0,listener.throttle*quarterPi*(modelState.aelRate/100f),leftAileronRot);
         }
         if(leftAileron1Rot!=null){
            rotateSpatial(flight,0,0,listener.throttle*quarterPi*(modelState.aelRate/100f),leftAileron1Rot);
         }
         if(rightAileronRot!=null){
            rotateSpatial(flight,0,0,-listener.throttle*quarterPi*(modelState.aelRate/100f),rightAileronRot);
         }
         if(rightAileron1Rot!=null){
            rotateSpatial(flight,0,0,-listener.throttle*quarterPi*(modelState.aelRate/100f),rightAileron1Rot);
         }
         // elevons mix aileron and elevator input
         if(leftElevonRot!=null){
            // The elevator share is volume × elevRate/100 halved and is the same on both sides;
            // example throttle 0, volume 1, elevRate 100 turns both elevons -0.5 rad.
            rotateSpatial(flight,0,0,listener.throttle*quarterPi*(modelState.aelRate/100f)-listener.volume*(modelState.elevRate/100f)/2f,leftElevonRot);
         }
         if(rightElevonRot!=null){
            rotateSpatial(flight,0,0,-listener.throttle*quarterPi*(modelState.aelRate/100f)-listener.volume*(modelState.elevRate/100f)/2f,rightElevonRot);
         }
      }catch(Exception exc){
         exc.printStackTrace();
      }
   }
   
   /**
    * Pose update for models of kind 6: retract state as in animateAllParts, then updatePartNodes
    * over namedNodes, skipped while namedNodes is null.
    */
   public void applyModelParts(RCModel model){
      if(retractRot!=null){
         if(modelState.spareGain==1){
            retractRot.setLocalTranslation(new com.jme.math.Vector3f(0,-1000,0));
         } else {
            retractRot.setLocalTranslation(new com.jme.math.Vector3f(0,0,0));
         }
      }
      if(namedNodes==null) return;
      updatePartNodes(model,namedNodes);
   }
   
   /**
    * Sets rotQuat on texture unit 1 of each mesh below spatial when that texture is a cube map; a
    * sphere map fails the cast and is left alone, as are meshes without a texture state.
    */
   private void setCubeMapRotation(Spatial spatial, Quaternion rotQuat){
      if (spatial.getClass().getName().equals("com.jme.scene.TriMesh")) {
         TextureState textureState=(TextureState)((TriMesh)spatial).getRenderState(RenderState.RS_TEXTURE);
         if(textureState!=null){
            try{
               TextureCubeMap map=(TextureCubeMap)textureState.getTexture(1);
               if(map!=null){
                  map.setRotation(rotQuat);
               }
            }catch(Exception exc){}
         }
      } else if (spatial.getClass().getName().equals("com.jme.scene.Node")) {
         List children=((Node)spatial).getChildren();
         if(children==null){
            return;
         }
         for (Spatial spatial2 : (List<Spatial>) children) {
            setCubeMapRotation(spatial2,rotQuat);
         }
         return;
      }
   }
   
   // mode 0 removes the environment texture, 2 and 4 use a generated cube map, 1 and 3 a sphere map
   private void applyReflectionTexture(int mode, Spatial spatial, float blend){
      // In one pass, the first mesh reached that has a texture state while no shared envMapTexture
      // exists only creates that texture and gets no environment layer now, but meshes visited
      // after it do, each with its own simple clone on unit 1. Meshes in queue 3 skip modes 1 and
      // 2. For modes 2 and 4, blend up to 1 selects Interpolate with blend as the blend-colour
      // alpha, above 1 AddSigned; modes 1 and 3 use AddSigned.
      if(spatial==null) return;
      if (spatial.getClass().getName().equals("com.jme.scene.TriMesh")) {
         TriMesh mesh=(TriMesh)spatial;
         TextureState textureState=(TextureState)mesh.getRenderState(RenderState.RS_TEXTURE);
         if(mode==0){
            if(textureState==null) return;
            textureState.setTexture(null,1);
            Texture base=textureState.getTexture(0);
            if(base==null) return;
            base.setApply(Texture.ApplyMode.Modulate);
            base.setWrap(Texture.WrapMode.Repeat);
            mesh.updateRenderState();
            return;
         }
         if(flight.mainMenu!=null && textureState!=null){
            if(flight.mainMenu.envMapTexture==null){
               if(mode==2 || mode==4){
                  flight.mainMenu.envMapTexture=generateCubeMap(128);
                  if(flight.mainMenu.envMapTexture!=null){
                     System.out.println("RCModelJme: sphereMap generated");
                  }
                  flight.mainMenu.envMapTexture.setEnvironmentalMapMode(Texture.EnvironmentalMapMode.ReflectionMap);
               }
               if((mode==1 || mode==3) && flight.mainMenu.envMapPath!=null){
                  Landscape menu=flight.mainMenu;
                  URL resource=Landscape.class.getClassLoader().getResource(flight.mainMenu.envMapPath);
                  Texture.MinificationFilter minFilter=Texture.MinificationFilter.BilinearNearestMipMap;
                  Texture.MagnificationFilter magFilter=Texture.MagnificationFilter.Bilinear;
                  menu.envMapTexture=TextureManager.loadTexture(resource,minFilter,magFilter,FlightModel.imageFormat,FlightModel.sampleRate,true);
                  flight.mainMenu.envMapTexture.setEnvironmentalMapMode(Texture.EnvironmentalMapMode.SphereMap);
               }
               if(flight.mainMenu.envMapTexture!=null) flight.mainMenu.envMapTexture.setApply(Texture.ApplyMode.Blend);
            } else {
               if(spatial.getRenderQueueMode()==3){
                  if(mode==1){
                     return;
                  }
                  if(mode==2){
                     return;
                  }
               }
               textureState.setTexture(flight.mainMenu.envMapTexture.createSimpleClone(),1);
               Texture base=textureState.getTexture(0);
               Texture env=textureState.getTexture(1);
               textureState.setEnabled(true);
               if(env==null) return;
               if(mode==2 || mode==4){
                  if(blend<=1){
                     if(base!=null){
                        base.setApply(Texture.ApplyMode.Modulate);
                     }
                     env.setApply(Texture.ApplyMode.Combine);
                     env.setBlendColor(new ColorRGBA(0,0,0,blend));
                     env.setCombineFuncRGB(Texture.CombinerFunctionRGB.Interpolate);
                     env.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
                     env.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
                     env.setCombineSrc1RGB(Texture.CombinerSource.Previous);
                     env.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
                  } else {
                     if(base!=null){
                        base.setApply(Texture.ApplyMode.Modulate);
                     }
                     env.setApply(Texture.ApplyMode.Combine);
                     env.setCombineFuncRGB(Texture.CombinerFunctionRGB.AddSigned);
                     env.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
                     env.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
                     env.setCombineSrc1RGB(Texture.CombinerSource.Previous);
                     env.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
                  }
               }
               if(mode==1 || mode==3){
                  if(base!=null){
                     base.setApply(Texture.ApplyMode.Modulate);
                  }
                  env.setApply(Texture.ApplyMode.Combine);
                  env.setCombineFuncRGB(Texture.CombinerFunctionRGB.AddSigned);
                  env.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
                  env.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
                  env.setCombineSrc1RGB(Texture.CombinerSource.Previous);
                  env.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
               }
               mesh.updateRenderState();
            }
         }
         return;
      }
      if (spatial.getClass().getName().equals("com.jme.scene.Node")) {
         List children=((Node)spatial).getChildren();
         if(children==null){
            return;
         }
         for (Spatial spatial2 : (List<Spatial>) children) {
            applyReflectionTexture(mode,spatial2,blend);
         }
         return;
      }
   }
   
   /**
    * Renders six camera views of size × size pixels from (0, eyeHeight, 0) and packs them into a
    * cube map. mainNode and secondaryNode, which must both be set, are hidden only while face 3,
    * the downward view, is drawn. Face 3 goes into the fourth slot of buildCubeMap and face 4 into
    * the third.
    */
   public TextureCubeMap generateCubeMap(int size){
      Image face1=renderCubeFace(1,size);
      Image face2=renderCubeFace(2,size);
      // the model itself is hidden for the downward face
      mainNode.setCullHint(Spatial.CullHint.Always);
      secondaryNode.setCullHint(Spatial.CullHint.Always);
      Image face3=renderCubeFace(3,size);
      mainNode.setCullHint(Spatial.CullHint.Dynamic);
      secondaryNode.setCullHint(Spatial.CullHint.Dynamic);
      return buildCubeMap(face1,face2,renderCubeFace(4,size),face3,renderCubeFace(5,size),renderCubeFace(6,size));
   }
   
   /**
    * Appends the first data buffer of faces 2 to 6 to face1's image, which is changed in place and
    * becomes the six-face image of the map; if any face is null nothing is built and null is
    * returned.
    */
   public TextureCubeMap buildCubeMap(Image face1, Image face2, Image face3, Image face4, Image face5, Image face6){
      if(face1!=null && face2!=null && face3!=null && face4!=null && face5!=null && face6!=null){
         Image combined=face1;
         combined.addData(face2.getData(0));
         combined.addData(face3.getData(0));
         combined.addData(face4.getData(0));
         combined.addData(face5.getData(0));
         combined.addData(face6.getData(0));
         TextureCubeMap map=new TextureCubeMap();
         map.setImage(combined);
         map.setMinificationFilter(Texture.MinificationFilter.BilinearNoMipMaps);
         map.setMagnificationFilter(Texture.MagnificationFilter.NearestNeighbor);
         map.setWrap(Texture.WrapMode.MirrorEdgeClamp);
         return map;
      }
      return null;
   }
   
   /**
    * Draws one face at size × size by shrinking flight's screen size, setting a perspective camera
    * at (0, eyeHeight, 0) with the face's axes and rendering, then grabs the frame as RGB bytes.
    * The screen size is restored at the end, so an exception before that leaves it changed.
    */
   public Image renderCubeFace(int face, int size){
      savedWidth=flight.screenWidth;
      savedHeight=flight.screenHeight;
      flight.screenWidth=size;
      flight.screenHeight=size;
      FlightModel.app.camera.setParallelProjection(false);
      FlightModel.app.camera.update();
      flight.ui.renderFrame();
      flight.cameraController.setFov(0.7853982f);
      if(face==1){
         FlightModel.app.camera.setFrame(new com.jme.math.Vector3f(0,flight.eyeHeight,0),
         new com.jme.math.Vector3f(0,0,-1),new com.jme.math.Vector3f(0,1,0),
         new com.jme.math.Vector3f(1,0,0));
      }
      if(face==2){
         FlightModel.app.camera.setFrame(new com.jme.math.Vector3f(0,flight.eyeHeight,0),
         new com.jme.math.Vector3f(0,0,1),new com.jme.math.Vector3f(0,1,0),
         new com.jme.math.Vector3f(-1,0,0));
      }
      if(face==3){
         FlightModel.app.camera.setFrame(new com.jme.math.Vector3f(0,flight.eyeHeight,0),
         new com.jme.math.Vector3f(1,0,0),new com.jme.math.Vector3f(0,0,1),
         new com.jme.math.Vector3f(0,-1,0));
      }
      if(face==4){
         FlightModel.app.camera.setFrame(new com.jme.math.Vector3f(0,flight.eyeHeight,0),
         new com.jme.math.Vector3f(-1,0,0),new com.jme.math.Vector3f(0,0,-1),
         new com.jme.math.Vector3f(0,1,0));
      }
      if(face==5){
         FlightModel.app.camera.setFrame(new com.jme.math.Vector3f(0,flight.eyeHeight,0),
         new com.jme.math.Vector3f(1,0,0),new com.jme.math.Vector3f(0,1,0),
         new com.jme.math.Vector3f(0,0,1));
      }
      if(face==6){
         FlightModel.app.camera.setFrame(new com.jme.math.Vector3f(0,flight.eyeHeight,0),
         new com.jme.math.Vector3f(-1,0,0),new com.jme.math.Vector3f(0,1,0),
         new com.jme.math.Vector3f(0,0,-1));
      }
      FlightModel.app.camera.setParallelProjection(false);
      FlightModel.app.camera.update();
      flight.ui.renderFrame();
      int width=flight.screenWidth;
      int height=flight.screenHeight;
      ByteBuffer buffer=BufferUtils.createByteBuffer(width*height*3);
      SimScene.displaySystem.getRenderer().grabScreenContents(buffer,Image.Format.RGB8,0,0,width,height);
      // Type 1 is TYPE_INT_RGB. The grab holds rows bottom-up, so rows are read from height - y -
      // 1 and columns mirrored into width - 1 - x. Example at 128 pixels: image pixel (127, 0)
      // comes from byte index 3 × (127 × 128 + 0).
      BufferedImage image=new BufferedImage(width,height,1);
      // flip the grabbed rows and columns into the image
      for(int x=0;x<width;x++){
         for(int y=0;y<height;y++){
            int index=3*((height-y-1)*width+x);
            image.setRGB(width-1-x,y,
            (buffer.get(index+0)&0xff)<<16 | (buffer.get(index+1)&0xff)<<8 | buffer.get(index+2)&0xff);
         }
      }
      Image result=TextureManager.loadImage(image,false);
      flight.screenWidth=savedWidth;
      flight.screenHeight=savedHeight;
      return result;
   }
   
   /**
    * Applies reflection textures once and afterwards turns cube maps with the model's direction
    * from the origin, both only while flight.trimX is above 0. trimY 0 means not yet applied: the
    * model-wide renderFlag mode goes to mainNode, then each render part named in the model gets
    * its own magnitude as mode and offset as blend, and trimY becomes 1; attach resets it to 0.
    * Exceptions are swallowed.
    */
   void updateCubeMapOrientation(){
      
      try{
         
         if(flight.trimX>0){
            if(flight.trimY==0){ 
               applyReflectionTexture((int)modelState.renderFlag,mainNode,modelState.renderEnvBlend);
               for(int i=0;i<modelState.renderParts.length;i++){
                  Vector allNodes=new Vector();
                  findNodesByName(modelState.renderParts[i].getName(),mainNode,allNodes);
                  
                  for(int j=0;j<allNodes.size();j++){
                     Spatial partNode=(Spatial)allNodes.get(j);
                     applyReflectionTexture((int)modelState.renderParts[i].getMagnitude(),partNode,modelState.renderParts[i].getOffset());
                  }
               }
               
               mainNode.updateRenderState();
               
               flight.trimY=1;
            } else {
               com.jme.math.Vector3f tempPos = new com.jme.math.Vector3f(position.x,0,position.z);
               
               tempPos = tempPos.normalizeLocal();
               float angle=0;
               
               // Angle in degrees of the model's horizontal position, raised to 90 + angle for
               // positive X and 270 + angle otherwise, then negated. Example: position (1, y, 1)
               // gives atan(1) = 45, so 135 and a -135° turn about Y.
               angle=(float)Math.atan((tempPos.z)/(tempPos.x))/degToRad;
               
               if(tempPos.x>0){
                  angle=90+angle;
               } else {
                  angle=270+angle;
               }
               float rot1 = -angle+0f;
               
               Quaternion rotQuat = new Quaternion();
               rotQuat.fromAngleNormalAxis(
               rot1*degToRad, new com.jme.math.Vector3f(0, 1, 0));
               setCubeMapRotation(mainNode,rotQuat);
            }
         }
         
      } catch(Exception exc){ 
      }
   }
   /**
    * Per-frame update of the nodes from the rigid body: world matrix to mainNode, smoke commands
    * from task, shadow placement and projection for secondaryNode, waveNode, then animateAllParts,
    * and last the world-state updates and sound. Any exception is printed and the rest of the
    * frame skipped.
    */
   public void updateModel(Task task){
      try{
         now=flight.perf.highResCounter();
         frameTime = (float)(now - lastTime)/flight.perfFrequency;
         lastTime = now;
         
         if(isPaused()){
            return;
         }
         if(active==false) return;
         
         modelUpdater.getWorldMatrix().get(rotationMatrix, position);
         
         
         updateCubeMapOrientation();
         
         // 1. Set position and rotation of the object it self
         mainNode.setLocalRotation(
         CameraController.fromJmeMatrix3(rotationMatrix));
         modelUpdater.predictedPosition.x=position.x;
         modelUpdater.predictedPosition.y=position.y;
         modelUpdater.predictedPosition.z=position.z;
         
         
         mainNode.setLocalTranslation(new com.jme.math.Vector3f(position.x, position.y, position.z));
         
         if(task!=null
         &&task.kind==Task.SMOKE_ON){
            System.out.println("RCModelJme: SMOKE_ON Command done sk");
            smokeEffect.start();
            flight.requestSmokeOn();
         }
         if(task!=null
         &&task.kind==Task.SMOKE_OFF){
            
            smokeEffect.stop();
            
            System.out.println("RCModelJme: SMOKE_OFF Command done");
            flight.requestSmokeOff();
         }
         // lowRotorFlag 1 stops smoke on each frame it is set, even right after a SMOKE_ON task.
         if(listener.lowRotorFlag==1){
            smokeEffect.stop();
         }
         
         smokeEffect.update(this);
         smokeController.updateFromFlight(this);
         // 3. Update shadow positions
         
         float groundTranslateZ=0;
         ((RCModel)flight.connection).getModelUpdater();
         
         float distanceToGround;
         Point3f vec=new Point3f(	position.x,position.y, position.z);
         // Despite its name this holds the ground height under the model; a negative height sends
         // the shadow 100000 units down.
         distanceToGround=flight.mainMenu.groundManager.getGroundLevel(vec);
         // below ground the shadow is moved out of sight
         if(distanceToGround<0) {
            groundTranslateZ=-100000;
         }
         
         // Shadow height over the ground: model height minus ground plus shadowLevel, or plus
         // 0.005 when there is no menu or shadowLevel is 999. Example: y 3 over ground 1 without a
         // shadow level gives 2.005.
         if(flight.mainMenu!=null && flight.mainMenu.shadowLevel!=999 ){
            distanceToGround=
            position.y-distanceToGround+flight.mainMenu.shadowLevel;
            
         } else{
            distanceToGround=position.y
            -distanceToGround
            +0.005f;
            
         }
         
         
         projMatrix=
         CameraController.createShadowMatrixJme(new Vector3f(flight.cameraOffset),
         new Vector3f(0, -1, 0),
         new Vector3f(0, distanceToGround, 0) );
         secondaryNode.setLocalRotation( CameraController.fromJmeMatrix3( rotationMatrix ) );
         float ofs1=0;
         if(FlightModel.app.flagB){
            ofs1=1000;
         }
         secondaryNode.setLocalTranslation(new com.jme.math.Vector3f(
         position.x+ofs1, position.y+groundTranslateZ, position.z));
         
         CameraController.setProjMat(secondaryNode, projMatrix);
         if(modelTypeValue==0){
            waveNode.setLocalTranslation(new com.jme.math.Vector3f(
            position.x,  0.05f, position.z));
            
         } else {
            waveNode.setLocalTranslation(new com.jme.math.Vector3f(
            position.x,  0.05f, position.z));
         }
         waveNode.updateGeometricState(0f,true);
         animateAllParts();
         
         // Geometric updates come after animateAllParts so the part rotations reach the world
         // transforms in this frame.
         mainNode.updateGeometricState(0f,true);
         secondaryNode.updateGeometricState(0f,true);
         soundPlayer.update(flight.inputQueue,listener);
      } catch(Exception exc){ 
         
         exc.printStackTrace();
         
      }
      
   }
   /**
    * Reads group's transform, sets its translation to (x, y, z) and writes it back with
    * setTransform.
    */
   public void setGroupTranslation(TransformGroup group, float x, float y, float z){
      Transform3D tr=group.getTransform();
      tr.setTranslation(new Vector3f(x,y,z));
      group.setTransform(tr);
   }
   
   /**
    * Paused means only that no model has been loaded; see loaded.
    */
   private boolean isPaused() {
      if(loaded==false){
         return true;
      }
      
      return false;
   }
   TransformGroup transformGroup = new TransformGroup();
   @Override
   public int loadObject(String modelName1){
      // Loads the model only for getSpeed() 0, 4 and 5; other modes just record the name. While
      // loading, brakePosition is 1, the model reset time is set to 1800 and the reset time to the
      // first value read from the model's parameters; an exception is printed and leaves
      // brakePosition at 1. The result is 0 in every case.
      System.out.println("RCModel: loadObject: start name="+modelName1);
      setModelName(modelName1);
      if(getSpeed()==1){
         return 0;
      } else if(getSpeed()==3){
         return 0;
      } else if(getSpeed()==2){
         return 0;
      } else if(getSpeed()==0
      || getSpeed()==4
      || getSpeed()==5){
         System.out.println("RCModel: loadObject: modelName="+modelName1+" model path="+getModelPath());
         try{
            setModelResetTime(1800);
            System.out.println("RCModel: loadObject: setModelResetTime to 1800");
            
            flight.brakePosition=1;
            
            loaded=false;
            setResetTime(SceneUtil.readModelParams(getModelPath(), modelName1)[0]);
            System.out.println("RCModel: loadObject: modelName="+modelName1+" model type="+getModelType());
            
            loadJMEModel(getModelPath(), modelName1);
            flight.brakePosition=0;
         }catch(Exception exc){
            System.out.println("RCModel:loadObject: Exception ="+exc);
            exc.printStackTrace();
         }
      } else {
         return 0;
      }
      
      return 0;
   }
   /**
    * Width of the model along X from its world bounding box: distanceToEdge is measured from
    * points 100 units out on each side, and 200 minus both distances is the span. Example: a box
    * from x -3 to 3 that contains y 0 and z 0 gives 97 + 97 and a span of 6; a box off those lines
    * gives larger distances and a smaller result. Any failure gives 1. loadJMEModel passes the
    * result to setTimeScale.
    */
   public float computeModelSpan(Node node){
      try{
         node.setModelBound(new com.jme.bounding.BoundingBox());
         
         node.updateModelBound();
         node.updateGeometricState(0f,true);
         
         BoundingVolume bounds = node.getWorldBound();
         
         float leftDist=bounds.distanceToEdge(new com.jme.math.Vector3f(100,0,0));
         float rightDist=bounds.distanceToEdge(new com.jme.math.Vector3f(-100,0,0));
         
         return 200-leftDist-rightDist;
      }catch(Exception exc){   
      }
      return 1;
   } 
   /**
    * Loads parameters, a new sound listener and the body file, then tries separate rotor files.
    * organizeNodes wraps the body's nodes before bindNodes and the rotor lookups run, so the bound
    * fields are the inner "_rot" nodes under their new wrappers. loaded becomes true once the body
    * and its shadow copy exist, before the optional rotor files, so failures after that point are
    * printed and leave loaded true.
    */
   void loadJMEModel(String baseDirectory, String modelName1){
      System.out.println("RCModelJme: loadJMEModel: called for "+baseDirectory);
      String fullPath=baseDirectory+modelName1;
      modelState.readParamsSectioned(fullPath,"/params.txt");
      listener=new RotorSoundPlayer(flight,modelState.modelType);
      listener.setGearHeight(modelState.verNumber);
      
      listener.variant=getModelType();
      listener.basePath=flight.modelsAltPath;
      
      flight.showMessage("Loading model "+modelName1);
      
      try{
         String bodyPath;
         String rotorBladesPath;
         String rotorDiskPath;
         String tailBladesPath;
         String tailDiskPath;
         String lightPath;
         
         bodyPath=fullPath+"/data/body.ac";
         rotorBladesPath=fullPath+"/data/mainblades.ac";
         rotorDiskPath=fullPath+"/data/maindisk.ac";
         tailBladesPath=fullPath+"/data/tailblades.ac";
         tailDiskPath=fullPath+"/data/taildisk.ac";
         lightPath=fullPath+"/data/smokeR01.ac";
         try{
            // A modelType of 1 takes the body file named in the parameters instead of body.ac.
            if(modelState.modelType==1){
               bodyPath=fullPath+"/data/"+modelState.modelName;
            }
            System.out.println("RCModelJme: loadJMEModel: modelName="+bodyPath);
            
            Ac3dModelLoader modelLoader=ModelLoader.load(bodyPath);
            mainNode=modelLoader.loadNode();
            namedNodes=modelLoader.namedNodes;
            // ensuring that all nodes have one rot group
            organizeNodes(namedNodes);
            
            bindNodes(namedNodes);
            setTimeScale(computeModelSpan(mainNode));
            
            rotorHeadRot=(Node)modelLoader.namedNodes.get("rotorHead_rot");
            rotorBladesRot=(Node)modelLoader.namedNodes.get("rotorBlades_rot");
            rotorDiskRot=(Node)modelLoader.namedNodes.get("rotorDisk_rot");
            tailBladesRot=(Node)modelLoader.namedNodes.get("tailBlades_rot");
            tailDiskRot=(Node)modelLoader.namedNodes.get("tailDisk_rot");
            
            rotorHeadRot1=(Node)modelLoader.namedNodes.get("rotorHead1_rot");
            rotorBladesRot1=(Node)modelLoader.namedNodes.get("rotorBlades1_rot");
            rotorDiskRot1=(Node)modelLoader.namedNodes.get("rotorDisk1_rot");
            tailBladesRot1=(Node)modelLoader.namedNodes.get("tailBlades1_rot");
            tailDiskRot1=(Node)modelLoader.namedNodes.get("tailDisk1_rot");
            
            
            secondaryNode=modelLoader.loadScaledNode(0);
            
            loaded=true;
            
            try{
               Ac3dModelLoader body_loader=null;
               heliModel=null;
               body_loader=ModelLoader.load(rotorBladesPath);
               // A non-null loader for mainblades.ac selects the old-style helicopter: blades and
               // main disk under heliBody, tail blades and disk in tailGroup at tailRotorCoord,
               // all under heliRoot below mainNode, with the disks starting fully transparent.
               // Otherwise heliModel stays null and the body's own rotor nodes are animated.
               if(body_loader!=null){
                  System.out.println("RCModelJme: loadHeli: old stype heli model used."+rotorBladesPath);
                  
                  heliModel=	body_loader.loadNode();
                  
                  heliBody=new Node();
                  
                  heliRoot=new Node();
                  heliBody.attachChild(heliModel);
                  
                  mainDiskModel=ModelLoader.load(rotorDiskPath).loadNode();
                  setTransparency(flight, mainDiskModel,1);
                  heliBody.attachChild(mainDiskModel);
                  
                  tailBladesModel=ModelLoader.load(tailBladesPath).loadNode();
                  tailDiskModel=ModelLoader.load(tailDiskPath).loadNode();
                  if(tailDiskModel!=null){
                     setTransparency(flight, tailDiskModel,1);
                  }
                  tailGroup=new Node();
                  if(tailBladesModel!=null){
                     tailGroup.attachChild(tailBladesModel);
                  }
                  if(tailDiskModel!=null){
                     tailGroup.attachChild(tailDiskModel);
                  }
                  tailGroup.setLocalTranslation(
                  new com.jme.math.Vector3f( 	
                  modelState.tailRotorCoord.x,
                  modelState.tailRotorCoord.y,
                  modelState.tailRotorCoord.z)  );
                  
                  heliRoot.attachChild(heliBody);
                  heliRoot.attachChild(tailGroup);
                  
                  mainNode.attachChild(heliRoot);
                  
                  mainNode.updateGeometricState(0f,true);
                  return;
               }
               System.out.println("RCModelJme: loadHeli: new stype heli model used.");
               return;
            }catch(Exception exc){
               exc.printStackTrace();
               return;
            }
         }catch (Exception e) {
            System.out.println("while opening "+
            fullPath+modelName1+":\n+e");
            e.printStackTrace();  return;
         }
      }catch (Exception e) {
         System.out.println("while opening "+fullPath+modelName1+":\n");
         e.printStackTrace();  return;
      }
   }
   // wraps every rotating node into an extra parent node
   private void organizeNodes(Hashtable namedNodes2){
      // Each node whose name contains "_rot" after its first character gets a new parent named
      // name + "_1" in its place under the old parent; jME's attachChild takes the node from its
      // old parent, and the wrapper joins the end of the parent's children. namedNodes keeps
      // pointing at the inner node, so rotations later set on it are local to the wrapper. Nodes
      // without a parent, and entries that are not Nodes, are left alone.
      if(namedNodes2==null) return;
      
      for(Enumeration e=namedNodes2.elements();e.hasMoreElements();){
         
         try{
            Node node=(Node)e.nextElement();
            
            if( node.getName().indexOf("_rot")>0  ){
               
               Node par= node.getParent();
               if(par!=null){
                  Node newNode=new Node(node.getName()+"_1");
                  newNode.attachChild(node);
                  
                  par.attachChild(newNode);
                  System.out.println("organizeNodes: node reorganized:"+ par.getName());
                  par.updateGeometricState(0f, true);
                  
               }
            }
            
         }catch(Exception exc){
         }
      }
   }
   /**
    * Binds the control-surface, propeller, tilt-rotor and retract fields by exact name, spelling
    * included; any missing name leaves its field null. The count printed is the size of the whole
    * name table.
    */
   private void bindNodes(Hashtable namedNodes2){
      try{
         retractTg=(Node)namedNodes2.get("Retract_tg");
         retractRot=(Node)namedNodes2.get("Retract_rot");
         
         leftAileronTg=(Node)namedNodes2.get("LAeleron_tg");
         rightAileronTg=(Node)namedNodes2.get("RAeleron_tg");
         leftAileron1Tg=(Node)namedNodes2.get("LAeleron1_tg");
         rightAileron1Tg=(Node)namedNodes2.get("RAeleron1_tg");
         elevatorTg=(Node)namedNodes2.get("Elevator_tg");
         elevator1Tg=(Node)namedNodes2.get("Elevator1_tg");
         rudderTg=(Node)namedNodes2.get("Ruder_tg");
         
         
         propTg=(Node)namedNodes2.get("Prop_tg");
         propDiskTg=(Node)namedNodes2.get("PropDisk_tg");
         prop1Tg=(Node)namedNodes2.get("Prop1_tg");
         propDisk1Tg=(Node)namedNodes2.get("PropDisk1_tg");
         prop2Tg=(Node)namedNodes2.get("Prop2_tg");
         propDisk2Tg=(Node)namedNodes2.get("PropDisk2_tg");
         prop3Tg=(Node)namedNodes2.get("Prop3_tg");
         propDisk3Tg=(Node)namedNodes2.get("PropDisk3_tg");
         
         leftElevonTg=(Node)namedNodes2.get("LElevon_tg");
         rightElevonTg=(Node)namedNodes2.get("RElevon_tg");
         rudder2Tg=(Node)namedNodes2.get("Ruder2_tg");
         
         leftElevonRot=(Node)namedNodes2.get("LElevon_rot");
         rightElevonRot=(Node)namedNodes2.get("RElevon_rot");
         rudder2Rot=(Node)namedNodes2.get("Ruder2_rot");
         
         tiltRotorTg=(Node)namedNodes2.get("TiltRotor_tg");
         tiltRotorRot=(Node)namedNodes2.get("TiltRotor_rot");
         
         
         
         leftAileronRot=(Node)namedNodes2.get("LAeleron_rot");
         leftAileron1Rot=(Node)namedNodes2.get("LAeleron1_rot");
         
         rightAileronRot=(Node)namedNodes2.get("RAeleron_rot");
         rightAileron1Rot=(Node)namedNodes2.get("RAeleron1_rot");
         elevatorRot=(Node)namedNodes2.get("Elevator_rot");
         elevator1Rot=(Node)namedNodes2.get("Elevator1_rot");
         
         rudderRot=(Node)namedNodes2.get("Ruder_rot");
         
         propRot=(Node)namedNodes2.get("Prop_rot");
         propDiskRot=(Node)namedNodes2.get("PropDisk_rot");
         prop1Rot=(Node)namedNodes2.get("Prop1_rot");
         propDisk1Rot=(Node)namedNodes2.get("PropDisk1_rot");
         prop2Rot=(Node)namedNodes2.get("Prop2_rot");
         propDisk2Rot=(Node)namedNodes2.get("PropDisk2_rot");
         prop3Rot=(Node)namedNodes2.get("Prop3_rot");
         propDisk3Rot=(Node)namedNodes2.get("PropDisk3_rot");	
         
         System.out.println("Loading model colision points, p#="+namedNodes2.size()+" model name="+getModelName());
         
      }catch(Exception exc){ 
      }
   }
   
   
}
