/*
 * Holds the jME scene objects the simulator shares: named nodes for the scene graph, the sky box,
 * lights, a z-buffer and light state, water passes, and a pass manager with plain and shadowed
 * render passes. FlightModel keeps one instance in a static field, and FlightCanvas.doSetup writes
 * the display system and renderer into this class's static fields and resets frameCount, so other
 * code can reach them through the model.
 */
package com.cyvotia.control;

import com.cyvotia.core.SkyBoxShape;
import com.jme.light.DirectionalLight;
import com.jme.light.PointLight;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.renderer.lwjgl.LWJGLCamera;
import com.jme.renderer.pass.BasicPassManager;
import com.jme.renderer.pass.RenderPass;
import com.jme.renderer.pass.ShadowedRenderPass;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Box;
import com.jme.scene.state.LightState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jmex.effects.water.WaterRenderPass;

import java.awt.Canvas;
import java.awt.Container;

  public class SimScene
  {
  /**
   * Volatile, so a value set on one thread, such as the reset to 1 in FlightCanvas.doSetup, is
   * seen by others.
   */
  public volatile long frameCount=0L;
  /**
   * Static, like renderer and shadowedRenderPass, so each is shared by every SimScene rather than
   * held per instance.
   */
  public static DisplaySystem displaySystem=null;
  public Canvas canvas=null;
  public Container container=null;
  public static Renderer renderer;
  public Node rootNode=new Node("rootNode"); 
  /**
   * Same Node as rootNode; reassigning one field does not update the other.
   */
  public Node root=rootNode;
  public LWJGLCamera camera=null;
  public Node photoNode=new Node("photoNode"); 
  public Node simNode=new Node("simNode");  
  public Node textNode=new Node("textNode");  
  public Node txNode=new Node("txNode");  
  public Node objectsNode=new Node("objectsNode"); 
  public SkyBoxShape environment=null;
  public Box box=null;
  public Node loadNode=new Node("loadNode"); 
  public Node modelsNode=new Node("modelsNode");
  // the models node, attached under simNode as the hud node
  public Node hudNode=modelsNode;
  public Node modelPartsNode=new Node("modelPartsNode"); 
  public Node modelPartsShadowsNode=new Node("modelPartsShadowsNode");   
  public Spatial []spatials=null;
  public WaterRenderPass[] waterPasses=null;
  public ZBufferState zBufferState=null;
  public boolean flagT=false,flagW=false,flagB=false;
  public DirectionalLight directionalLight = new DirectionalLight(); 
  public PointLight pointLight = new PointLight();
  public LightState lightState=null;
  public ColorRGBA whiteColor=new ColorRGBA(1.0f,1.0f,1.0f,1.0f);
  public ColorRGBA grayColor=new ColorRGBA(0.5f,0.5f,0.5f,0.5f);
  public Vector3f lightPosition=new Vector3f(0.0f,2.0f, 0.0f);
  public BasicPassManager passManager = new BasicPassManager();  
  public RenderPass renderPass=new RenderPass();   
 /**
  * Created when the class loads, before any instance exists.
  */
 public static ShadowedRenderPass shadowedRenderPass=new ShadowedRenderPass();



    /**
     * Empty, so running the class directly does nothing.
     */
    public static void main(String[] args) {
    } 
  

}
