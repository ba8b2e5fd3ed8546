/*
 * Builds a translucent rotor disc from three textured quads that share one center, and animates
 * them each frame. The constructor creates the render states and gives each quad the alpha-blended
 * blur texture plus the material and transparent-queue settings from applyBladeStyle. It then
 * turns the last quad into a "shine" quad with its own texture and an additive blend. spin must be
 * called once per frame with the elapsed time. It advances the angles of the blur quads and turns
 * the shine quad by the unsigned angle between the node's world X axis and the cross product of
 * the stored axis with its world Z axis.
 */
package com.cyvotia.heli;

import com.cyvotia.control.SimScene;
import com.jme.bounding.BoundingSphere;
import com.jme.image.Texture;
import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.CullState;
import com.jme.scene.state.LightState;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;

public class RotorBlurNode extends Node {
	private static final long serialVersionUID = 6184434057601056250L;
	
	//////////////// PROPERTIES ////////////////
	private static int PROP_COUNT = 3;  //number of blade quads
	/**
	 * Index PROP_COUNT-1 is the shine quad; the lower indices are blur quads.
	 */
	Quad[] props;
	/**
	 * Rotation of each quad in radians about its local Z axis; spin keeps adding to it and never
	 * wraps it.
	 */
	float[] angles;
	/**
	 * Angular rate of each quad, multiplied by the interval passed to spin; the shine quad's rate
	 * is 0.
	 */
	float[] spinSpeeds;
	Vector3f axis;
	
	//////////////// WORK VECTORS ////////////////
	Vector3f crossVec = new Vector3f();
	/**
	 * Scratch vectors reused by spin so it does not allocate each frame; columnX and columnZ hold
	 * the node's world X and Z axes.
	 */
	Vector3f columnX = new Vector3f();
	Vector3f columnZ = new Vector3f();
	Node propNode = new Node();
	
	public RotorBlurNode (Vector3f axis) {
		  super();
		  try {		  
			  Renderer renderer = SimScene.displaySystem.getRenderer();
				  
			  // Copies the vector before normalizing, so the caller's vector is unchanged and spin
			  // crosses a unit vector.
			  this.axis = new Vector3f(axis).normalizeLocal();
				  
			  //turn off backface culling
			  CullState cs = renderer.createCullState();
			  cs.setCullFace(CullState.Face.None);
			  DisplaySystem display = DisplaySystem.getDisplaySystem();
												
			  //create a blend
			  BlendState as1 = renderer.createBlendState();
			  as1.setBlendEnabled(true);
			  as1.setEnabled(true);
			  as1.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
			  as1.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
			  as1.setTestFunction(BlendState.TestFunction.GreaterThan);
			  as1.setTestEnabled(true);
				  
			  //load the blur texture
			  Texture t = TextureManager.loadTexture(
							  RotorBlurNode.class.getClassLoader().getResource("Data/propBlur.png"),
							  Texture.MinificationFilter.BilinearNearestMipMap,
							  Texture.MagnificationFilter.Bilinear);
			  TextureState ts = renderer.createTextureState();
			  ts.setTexture(t);
			  ts.setEnabled(true);
				  
			  //turn off lighting
			  LightState ls = display.getRenderer().createLightState();
			  ls.setEnabled(false);
								  
			  //depth test without depth writes
			  ZBufferState bs = renderer.createZBufferState();
			  bs.setEnabled(true);
			  bs.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
			  // Depth is tested but not written, so the overlapping translucent quads do not hide
			  // each other but are still hidden by nearer geometry already in the depth buffer.
			  bs.setWritable(false);
		
			  //create an additive blend
			  BlendState shine = display.getRenderer().createBlendState();
			  shine.setBlendEnabled(true);
			  shine.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
			  // Destination factor One adds the shine texture's color on top of what is already
			  // drawn instead of blending it over.
			  shine.setDestinationFunction(BlendState.DestinationFunction.One);
			  shine.setTestEnabled(true);
			  shine.setEnabled(true);
			  
			  //load the shine texture
			  Texture t2 = TextureManager.loadTexture(
						  RotorBlurNode.class.getClassLoader().getResource("Data/propShine.png"),
						  Texture.MinificationFilter.BilinearNearestMipMap,
						  Texture.MagnificationFilter.Bilinear);
			  
			  TextureState ts2 = renderer.createTextureState();
			  ts2.setEnabled(true);
			  ts2.setTexture(t2);
			  
			  //create props
			  props = new Quad[PROP_COUNT];
			  angles = new float[PROP_COUNT];
			  spinSpeeds = new float[PROP_COUNT];
			  for (int i = 0; i < props.length; i++) {
				  Quad prop = new Quad ("prop", 0.8f, 0.8f);
				  prop.setRenderState(cs);
				  prop.setRenderState(as1);
				  prop.setRenderState(ts);
				  prop.setRenderState(ls);
				  prop.setRenderState(bs);
				  prop.setLightCombineMode(Spatial.LightCombineMode.CombineClosest);
				  
				  // Runs after the states above, so for the blend and cull types the states set
				  // inside it are the ones the quad keeps, since a spatial holds one state per
				  // type.
				  applyBladeStyle(prop);
				  
				  prop.updateRenderState();
				  attachChild(prop);
				  
				  props[i] = prop;
				  // Example: i = 0 gives 2.523 to 3.023 and i = 1 gives 3.8922 to 4.3922, because
				  // nextFloat()/2 adds 0 to 0.5, so the blur quads turn at different rates.
				  spinSpeeds[i] = 2.523f + i*1.3692f + FastMath.rand.nextFloat()/2.0f;
			  }
			  
			  //for the shine blade
			  props[PROP_COUNT-1].setRenderState(ts2);
			  props[PROP_COUNT-1].setRenderState(shine);
			  props[PROP_COUNT-1].updateRenderState();
			  // With a rate of 0 the loop in spin leaves its angle at 0, so its visible rotation
			  // comes only from the angle set at the end of spin.
			  spinSpeeds[PROP_COUNT-1]= 0.0f;
			  angles[PROP_COUNT-1] = 0.0f;
			  			  
			  setModelBound(new BoundingSphere());
			  updateModelBound();
			  
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }

	  /**
	   * interval is the time since the last call; each quad advances by interval times its rate,
	   * e.g. 0.02 at rate 3.0 adds 0.06 radians.
	   */
	  public void spin(float interval) {
		  for (int i = 0; i < props.length; i++) {
			  angles[i] += interval*spinSpeeds[i];
			  // fromAngles replaces the whole local rotation with a pure Z rotation, so the angles
			  // array, not the quaternion, carries the accumulated turn.
			  props[i].getLocalRotation().fromAngles(0,0,angles[i]);	
		  }
		  
		  //code for the shine blade
		  getWorldRotation().getRotationColumn(2,columnZ);
		  axis.cross(columnZ, crossVec).normalizeLocal();
		  
		  getWorldRotation().getRotationColumn(0,columnX);
		  // angleBetween returns an unsigned angle from 0 to pi, so mirror-image orientations give
		  // the same shine angle.
		  float crossAngle = columnX.angleBetween(crossVec);
		  
		  props[PROP_COUNT-1].getLocalRotation().fromAngles(0, 0, crossAngle);
	  } 
	  
	  /**
	   * Gives node a half-transparent pale green material lit on both faces, an alpha blend, no
	   * back-face culling, and the transparent queue so it is drawn after opaque geometry. Ambient
	   * is 0.1 of diffuse (0.07, 0.1, 0.07), emissive 0.2 (0.14, 0.2, 0.14), and specular 0.9, all
	   * with alpha 0.5.
	   */
	  void applyBladeStyle(Spatial node) {
		  //apply a new material
		  float red = 0.7f;
		  float green = 1.0f;
		  float blue = 0.7f;
		  float alph = 0.5f;
		  
		  float ambFactor = 0.1f;
		  float emission = 0.2f;
		  float specFactor = 0.9f;
		  
		  MaterialState mat = SimScene.displaySystem.getRenderer().createMaterialState();
		  mat.setEnabled(true);	  
		  mat.setDiffuse(new ColorRGBA(red, green, blue, alph));
		  mat.setAmbient(new ColorRGBA(red*ambFactor, green*ambFactor, blue*ambFactor, alph));
		  mat.setEmissive(new ColorRGBA(red*emission, green*emission, blue*emission, alph));
		  mat.setSpecular(new ColorRGBA(red*specFactor, green*specFactor, blue*specFactor,alph));
		  mat.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
		  mat.setShininess(8.0f);
		  
		  BlendState as1 = SimScene.displaySystem.getRenderer().createBlendState();
		  as1.setEnabled(true);

		  as1.setBlendEnabled(true);
		  as1.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
		  as1.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
		  as1.setTestFunction(BlendState.TestFunction.GreaterThan);
		  
		  //turn off backface culling
		  CullState cs = SimScene.displaySystem.getRenderer().createCullState();
		  cs.setCullFace(CullState.Face.None);
		  
		  node.setRenderState(as1);
		  node.setRenderState(mat);
		  node.setRenderState(cs);
		  
		  SimScene.displaySystem.getRenderer();
		  node.setRenderQueueMode(Renderer.QUEUE_TRANSPARENT);
		  
		  node.updateRenderState();
	  }
}
