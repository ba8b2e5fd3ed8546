/*
 * Loads a landscape folder and places its sky, terrain, water and control geometry into the scene
 * graph held by ctx.app. load comes first: it expires the current model, reads
 * landscape-params.txt, optionally cuts sky tiles, loads the sky box and .ac objects, rewrites the
 * params file, and then builds and posts the flying model. attach later hangs the prepared nodes,
 * water passes, physics parts and extra objects into the scene, and detach takes them out again.
 * Leaf meshes named GroundType<n> with n of 100 or more are split off as water. Work for other
 * components is handed over as Task objects posted to ctx.sensorTask.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.control.WaterScene;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.PanoramaConverter;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.SkyBackground;
import com.cyvotia.core.SkyBoxShape;
import com.cyvotia.core.Task;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.cyvotia.ground.GroundManager;
import com.cyvotia.plane.PlaneModel2;
import com.cyvotia.plane.PlaneModel3;
import com.cyvotia.ui.SkyDome;
import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.image.Image;
import com.jme.image.Texture;
import com.jme.image.TextureCubeMap;
import com.jme.light.DirectionalLight;
import com.jme.light.LightNode;
import com.jme.math.Matrix4f;
import com.jme.math.Plane;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.pass.BasicPassManager;
import com.jme.renderer.pass.RenderPass;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.jme.scene.shape.Box;
import com.jme.scene.shape.Torus;
import com.jme.scene.state.FogState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;
import com.jmex.effects.LensFlare;
import com.jmex.effects.LensFlareFactory;
import com.jmex.effects.water.WaterRenderPass;
import com.xith3d.loaders.texture.TextureLoader;
import com.xith3d.scenegraph.BranchGroup;
import com.xith3d.scenegraph.QuadArray;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.Transform3D;
import com.xith3d.scenegraph.TransformGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Holds the values read from landscape-params.txt next to the nodes built from them. Flag floats
 * are compared exactly: loadSkyBox, loadObjects, generateTiles and loadRealSky act only at exactly
 * 1, while loadCtlObjects is off only at exactly 0, so a file value of 0.9 or 2 leaves the first
 * four off but turns control objects on.
 */
public class Landscape extends BaseLandscape {

  /**
   * Grows with each call: the constructor appends the class name and every load appends " loaded
   * from <path>", so repeated loads keep lengthening it; within this class it only feeds console
   * messages.
   */
  public String description="";

  // values read from landscape-params.txt
  volatile float grassLevel=999f;
  /**
   * Both levels start at 999, which writeParams treats as unset and leaves out of the file; any
   * other value read from the file is written back on the next rewrite.
   */
  public volatile float shadowLevel=999f;
  public float landscapeType=0f;

  /**
   * Weather values from the params file; clampParams limits them after each readParams, so a file
   * value of 150 for windSpeed is stored as 100.
   */
  public float windSpeed=0f;
  public float windGusts=0f;
  public float windDirection=0f;
  public float thermalSpeed=0f;
  public float windTurbulence=0f;
  public float thermalTurbulence=0f;

  private String imagePath=null;
  /**
   * One ModelInfo per "loadobject" line, rebuilt empty at the start of every readParams; attach
   * turns each entry into a loadLandObject call and writeParams writes them back in the same line
   * form.
   */
  private ArrayList loadObjectEntries=new ArrayList();

  public GroundManager groundManager=new GroundManager();
  /**
   * All three names refer to the single groundManager instance, so a call through any of them acts
   * on the same ground state.
   */
  public GroundManager terrain=groundManager, groundProbe=groundManager, passManager=groundManager;

  /**
   * Read as a float and cast to int when handed to groundManager, so 2.7 becomes 2. readParams
   * does not reset it, so a landscape whose file lacks the key keeps the value of the one loaded
   * before, or -500 if none set it.
   */
  public float defaultGroundType=-500f;

  public static int maxLoadRetries=5;

  /**
   * landscape rotation in degrees
   */
  public Point3f landscapeRot=new Point3f(0f, 0f, 0f);

  /**
   * initial position of model
   */
  public Point3f initModelPos=new Point3f(2f, 0.02f, -5f);

  /**
   * initial rotation of model
   */
  public Point3f initModelRot=new Point3f(0f, 2.5132742f, 0f);

  /**
   * initial speed vector of model
   */
  public Vector3f initSpeedVect=new Vector3f(0f, 0f, 0f);

  /**
   * initial position of plane
   */
  public Point3f initPlanePos=null;

  /**
   * initial rotation matrix of plane
   */
  public Matrix3f initPlaneRotMat=null;

  /**
   * initial speed vector of plane
   */
  public Vector3f initPlaneSpeedVect=null;

  /**
   * initial position of heli
   */
  public Point3f initHeliPos=null;

  /**
   * initial rotation matrix of heli
   */
  public Matrix3f initHeliRotMat=null;

  /**
   * initial speed vector of heli
   */
  public Vector3f initHeliSpeedVect=null;

  /**
   * Replaced by loadJMEObjects with the node that ld.loadScaledNamedNode(0f, "#") returns; attach
   * and detach move it in and out of ctx.app.objectsNode only while sceneNode is set, and refresh
   * gives it the shadow projection.
   */
  Node waterNode=new Node();

  /**
   * Kept across loads: refresh updates it and hands it to loaderView.syncShadows, and detach
   * empties its children but leaves the node itself in place.
   */
  Node refractionNode=new Node();

  Transform3D transform=new Transform3D();
  TransformGroup transformGroup=new TransformGroup(transform);

  /**
   * Pixel size of each generated sky tile and of the panorama canvas; they are cast to int where
   * used, so 1024.6 gives 1024.
   */
  float tileResolutionX=1024f;
  float tileResolutionY=1024f;

  /**
   * Set to 1 in the file to cut panorama.jpg into six sky tiles; loadLandscapeFiles sets it back
   * to 0 before writeParams rewrites the file, so the cut runs on one load only.
   */
  float generateTiles=0f;

  /**
   * Box limits read from the gym* keys and written back unchanged; the default of plus or minus
   * 100000 stays for any key no file has set, since readParams does not reset them.
   */
  public float gymX1=-100000f;
  public float gymX2=100000f;
  public float gymZ1=-100000f;
  public float gymZ2=100000f;
  public float gymY1=-100000f;
  public float gymY2=100000f;

  /**
   * At exactly 1, loadLandscapeFiles loads data/objects.ac to build sceneNode and the water
   * spatials; otherwise no scene node is built and attach skips the scene, water and refraction
   * nodes.
   */
  float loadObjects=0f;
  /**
   * At exactly 0, or when data/controls.ac is not found, loadCtlObjects makes empty control nodes
   * instead of loading the file.
   */
  public float loadCtlObjects=0f;

  float loadSkyBox=1f; // default sky box is created

  public float loadRealSky=0f; // real sky is not loaded on default

  SkyBackground skyBoxData=null;
  public SkyDome skyDome=null;

  /**
   * Non-null from loadJMEObjects until detach; attach, refresh and detach use it as the sign that
   * the scene, water and refraction nodes are present.
   */
  Node sceneNode=null; // ac3d loader is creating this

  Node objectsNode=new Node();

  /**
   * Built by loadCtlObjects; enableWater attaches it to ctx.app.objectsNode and locks its meshes,
   * disableWater detaches it.
   */
  Node ctlObjectsNode=null;

  /**
   * Loaded with centers from controls.ac, or empty; it is handed both to groundManager and to
   * loaderView.updateControls.
   */
  Node ctlNode=null;

  String landscapePath="";

  /**
   * Taken from the loadModelName line; when set it overrides ctx.defaultModel in loadModel, and
   * every readParams resets it to null first.
   */
  private String loadModelName=null;
  /**
   * When false, load skips loadModel, so no replacement model is created after attachLoadedModel
   * has expired the current one.
   */
  public volatile boolean loadModelOnStart=true;
  /**
   * Set to true at the end of attach only if nothing threw before it; this class never sets it
   * back to false.
   */
  public volatile boolean attachComplete=false;

  /**
   * 1 while ctlObjectsNode is meant to be attached, 0 otherwise; it makes repeated calls of
   * enableWater or disableWater do nothing.
   */
  private float waterAttached=0f;

  /**
   * Only the exact value 1234 triggers generatePanoramaImages; unlike generateTiles it is written
   * back unchanged, so it triggers again on every load while the file keeps it.
   */
  float generatePanorama=0f;


  public Landscape(FlightModel ctx) {

    super(ctx);

    description+=getClass().getName();
    System.out.println("=>Constrictor " + description);

  }


  /**
   * Load landscape from given path
   */
  @Override
  public int load(String path) {

    // Sets ctx.gearPosition to 1 for the duration and back to 0 at the end. Every exception inside
    // is swallowed, so the gear value is always reset and 0 is always returned, whether or not the
    // landscape loaded.
    System.out.println("=>Load " + description + " path=" + path);
    this.landscapePath=path;

    try {

      ctx.gearPosition=1f;

      // remove loaded model and set load model scheduler
      attachLoadedModel(ctx);

      // get landscape name
      String str="";
      try {

        // Shows the part after the first slash: "landscapes/field" gives "field"; with no slash
        // indexOf returns -1, so the whole path is shown.
        str=path.substring(path.indexOf("/") + 1);

      } catch(Exception e1) {

      }
      // The message stays up until attach hides it after its sky and water setup.
      ctx.showMessage("Loading landscape " + str);

      // Must run before loadModel, because loadModel reads the loadModelName that readParams sets
      // inside this call.
      loadLandscapeFiles(path);

      if(loadModelOnStart) {

        System.out.println("========> Landscape: attach: 2: Util.loadModel " + ctx.defaultModel);

        loadModel();

      } // if loadModelOnStart

    } catch(Exception eee) {

    }

    ctx.gearPosition=0f;

    description+=" loaded from " + path;
    System.out.println("=>Load complete " + description);

    return 0;
  }


  /**
   * Create objects used on this landscape
   */
  private Node createSceneObjects() {

    // Builds a fixed scene from classpath images under jmetest/data: a torus with two texture
    // units, the second sphere-mapped, four boxes sharing one clamped wall texture, and a flat 100
    // by 4 by 100 slab at y = -15 with a bounding box for culling.
    Node b=new Node("objects");

    // Setup our test object

    Torus t=new Torus("Torus", 50, 50, 10.0f, 20.0f);
    t.setLocalTranslation(new com.jme.math.Vector3f(50, -5, 20));

    // Grab a texture to use for our mesh...
    TextureState ts2=ctx.app.displaySystem.getRenderer().createTextureState();
    Texture t0=TextureManager.loadTexture(
      WaterScene.class.getClassLoader().getResource("jmetest/data/images/Monkey.jpg"), Texture.MinificationFilter.BilinearNearestMipMap,
      Texture.MagnificationFilter.Bilinear);
    Texture t1=TextureManager.loadTexture(
      WaterScene.class.getClassLoader().getResource("jmetest/data/texture/north.jpg"), Texture.MinificationFilter.BilinearNearestMipMap,
      Texture.MagnificationFilter.Bilinear);
    t1.setEnvironmentalMapMode(Texture.EnvironmentalMapMode.SphereMap);
    ts2.setTexture(t0, 0);
    ts2.setTexture(t1, 1);
    ts2.setEnabled(true);
    t.setRenderState(ts2);

    b.attachChild(t);

    TextureState ts=ctx.app.displaySystem.getRenderer().createTextureState();
    Texture ti=TextureManager.loadTexture(
      WaterScene.class.getClassLoader().getResource("jmetest/data/texture/wall.jpg"), Texture.MinificationFilter.BilinearNearestMipMap,
      Texture.MagnificationFilter.Bilinear);
    ti.setWrap(Texture.WrapMode.Clamp);
    ts.setTexture(ti);
    Box b1=new Box("box1", new com.jme.math.Vector3f(-10, -10, -10), new com.jme.math.Vector3f(10, 10, 10));
    b1.setLocalTranslation(new com.jme.math.Vector3f(25, -7, 25));
    b1.setRenderState(ts);
    b.attachChild(b1);

    Box b2=new Box("box2", new com.jme.math.Vector3f(-5, -5, -5), new com.jme.math.Vector3f(5, 5, 5));
    b2.setLocalTranslation(new com.jme.math.Vector3f(15, 10, 0));
    b2.setRenderState(ts);
    b.attachChild(b2);

    Box b3=new Box("box3", new com.jme.math.Vector3f(-5, -5, -5), new com.jme.math.Vector3f(5, 5, 5));
    b3.setLocalTranslation(new com.jme.math.Vector3f(0, -10, 15));
    b3.setRenderState(ts);
    b.attachChild(b3);

    Box b4=new Box("box4", new com.jme.math.Vector3f(-5, -5, -5), new com.jme.math.Vector3f(5, 5, 5));
    b4.setLocalTranslation(new com.jme.math.Vector3f(20, 0, 0));
    b4.setRenderState(ts);
    b.attachChild(b4);

    TextureState ts7=ctx.app.displaySystem.getRenderer().createTextureState();
    Texture ti7=TextureManager.loadTexture(
      WaterScene.class.getClassLoader().getResource("jmetest/data/images/Monkey.jpg"), Texture.MinificationFilter.BilinearNearestMipMap,
      Texture.MagnificationFilter.Bilinear);
    ti7.setWrap(Texture.WrapMode.Clamp);
    ts7.setTexture(ti7);
    Box b7=new Box("box5", new com.jme.math.Vector3f(-50, -2, -50), new com.jme.math.Vector3f(50, 2, 50));
    b7.setLocalTranslation(new com.jme.math.Vector3f(0, -15, 0));
    b7.setRenderState(ts7);

    b7.setModelBound(new BoundingBox());
    b7.updateModelBound();

    b.attachChild(b7);

    return b;
  }


  /**
   * apply linear fog to given node
   */
  private void applyFog(Node n) {

    // Linear per-vertex white fog between fogDistance/10 and fogDistance: with the default 10000
    // it begins at 1000 and is full at 10000. A new fog state is made on every call and the node's
    // render state is refreshed so it takes effect.
    FogState fs=ctx.app.displaySystem.getRenderer().createFogState();

    fs.setDensity(1.0f);
    fs.setEnabled(true);
    fs.setColor(new ColorRGBA(1f, 1f, 1f, 1f));

    fs.setEnd(fogDistance);
    fs.setStart(fogDistance / 10);

    fs.setDensityFunction(FogState.DensityFunction.Linear);
    fs.setQuality(FogState.Quality.PerVertex);

    n.setRenderState(fs);
    n.updateRenderState();
  }


  void attachLensFlare(Node node) {

    // Loads four flare textures from the classpath, the first with an explicit RGBA8 format, and
    // enables and applies each state before the flare is built from them at half intensity.
    TextureState[] textures=new TextureState[4];
    textures[0]=DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
    textures[0].setTexture(TextureManager.loadTexture(SkyDome.class.getClassLoader()
      .getResource("jmetest/data/texture/flare1.png"), Texture.MinificationFilter.BilinearNearestMipMap, Texture.MagnificationFilter.Bilinear,
      Image.Format.RGBA8, 1f, true));
    textures[0].setEnabled(true);
    textures[0].apply();

    textures[1]=DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
    textures[1].setTexture(TextureManager.loadTexture(SkyDome.class.getClassLoader()
      .getResource("jmetest/data/texture/flare2.png"), Texture.MinificationFilter.BilinearNearestMipMap, Texture.MagnificationFilter.Bilinear));
    textures[1].setEnabled(true);
    textures[1].apply();

    textures[2]=DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
    textures[2].setTexture(TextureManager.loadTexture(SkyDome.class.getClassLoader()
      .getResource("jmetest/data/texture/flare3.png"), Texture.MinificationFilter.BilinearNearestMipMap, Texture.MagnificationFilter.Bilinear));
    textures[2].setEnabled(true);
    textures[2].apply();

    textures[3]=DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
    textures[3].setTexture(TextureManager.loadTexture(SkyDome.class.getClassLoader()
      .getResource("jmetest/data/texture/flare4.png"), Texture.MinificationFilter.BilinearNearestMipMap, Texture.MagnificationFilter.Bilinear));
    textures[3].setEnabled(true);
    textures[3].apply();

    LensFlare lf=LensFlareFactory.createBasicLensFlare("flare", textures);
    lf.setIntensity(0.5f);

    LightNode flareLightNode=new LightNode("SunNode");
    flareLightNode.setLight(new DirectionalLight());

    com.jme.math.Vector3f sunD=new com.jme.math.Vector3f(-0.1f, -0.1f, -0.1f);
    com.jme.math.Vector3f sunA=new com.jme.math.Vector3f(0.1f, 0.1f, 0.1f);

    // The flare hangs under a LightNode that holds a default DirectionalLight and sits at local
    // position (-100, 2, 0) beneath it.
    flareLightNode.attachChild(lf);
    node.attachChild(flareLightNode);
    lf.setLocalTranslation(new com.jme.math.Vector3f(-100f, 2f, 0f));

  }


  /**********************************************************
   * attach landscape objects to scene graph
   ************************************************************/
  @Override
  public void attach() {

    // sceneNode is only set by loadJMEObjects, so the scene, objects, water and refraction nodes
    // are attached together or not at all; deadband 1 marks that state and detach sets it back to
    // 0.
    if(sceneNode!=null) {

      ctx.app.objectsNode.attachChild(sceneNode);
      ctx.app.objectsNode.attachChild(objectsNode);
      ctx.app.objectsNode.attachChild(waterNode);
      ctx.app.objectsNode.attachChild(refractionNode);

      ctx.app.objectsNode.updateRenderState();
      ctx.app.objectsNode.updateGeometricState(0f, true);

      ctx.deadband=1f;

    }

    ctx.loaderView.setLandscapeType(getOwner(), landscapeType);

    // With loadRealSky exactly 1 a procedural sky dome is added under objectsNode; its sun casts
    // shadows only when ctx.app.flagB is set.
    if(loadRealSky==1f) {

      skyDome=createSkyDome(ctx.app.objectsNode);
      skyDome.setRootNode((Spatial) (ctx.app.rootNode));

      if(ctx.app.flagB) skyDome.getSunNode().getLight().setShadowCaster(true);

      ctx.app.rootNode.updateRenderState();
      ctx.app.objectsNode.attachChild(skyDome);

    }

    // Any exception in the sky, water, part or object setup is printed and skips the remaining
    // steps, leaving attachComplete as it was.
    try {

      // Runs only when loadSkyBox is 1 and loadJMESkyBox has created ctx.app.environment. The box
      // goes under photoNode, which goes under simNode, so the landscape rotation can be set on
      // photoNode apart from the fixed rotation of the box itself.
      if(loadSkyBox==1f&&ctx.app.environment!=null) {

        FogState fog=ctx.app.displaySystem.getRenderer().createFogState();
        fog.setEnabled(false);
        ctx.app.environment.setRenderState(fog);

        ctx.app.photoNode.attachChild(ctx.app.environment);
        ctx.app.simNode.attachChild(ctx.app.photoNode);

        ctx.app.photoNode.setCullHint(Spatial.CullHint.Dynamic);
        ctx.app.photoNode.updateGeometricState(0f, true);
        ctx.app.photoNode.updateWorldBound();

        // synch skybox with terrain
        com.jme.math.Matrix3f m1;
        Matrix3f m2=new Matrix3f();

        m2.setIdentity();

        // Builds the box's fixed base orientation from the angles PI, PI/2 and 0 through
        // setRotation3XYZ, then converts it from vecmath to jME form before setting it.
        ctx.cameraController.setRotation3XYZ(m2, (float) Math.PI, (float) (Math.PI / 2f), 0f);

        // now apply this rotation
        m1=CameraController.fromJmeMatrix3(m2);
        ctx.app.environment.setLocalRotation(m1);
        ctx.app.environment.updateGeometricState(0f, true);
        ctx.app.environment.updateRenderState();

        // now apply the landscape rotation (degrees to radians)
        m2.setIdentity();

        // Builds m2 = Rz(-z) times Rx(x) times Ry(y) in radians; on a vector this turns about Y
        // first, then X, then Z, the same order rotateGroupGeometry uses on vertices. Example:
        // landscapeRot (0, 90, 0) gives a pure turn of 1.5708 rad about Y.
        Matrix3f m3=new Matrix3f(m2); // duplicate

        m3.rotZ(-landscapeRot.z * 0.017453292f);
        m2.mul(m3);

        m3.setIdentity();
        m3.rotX(landscapeRot.x * 0.017453292f);
        m2.mul(m3);

        m3.setIdentity();
        m3.rotY(landscapeRot.y * 0.017453292f);
        m2.mul(m3);

        m3.setIdentity();

        m1=CameraController.fromJmeMatrix3(m2);
        ctx.app.photoNode.setLocalRotation(m1);
        ctx.app.photoNode.updateGeometricState(0f, true);

        ctx.app.simNode.updateRenderState();

      }

      if(ctx.app.spatials!=null) {

        // waterPasses is sized to match spatials before the loop, because addWaterOnSpatial stores
        // each pass at the same index as its spatial and clearWaterPasses later walks both arrays
        // together.
        ctx.app.waterPasses=new WaterRenderPass[ctx.app.spatials.length];

        for(int i=0;i<ctx.app.spatials.length;i++)
          addWaterOnSpatial(i);

      }

      ctx.hideMessage();

      // A non-null ctx.app.box means loadNode still holds children to remove; clearing box
      // afterwards keeps this from running again until box is set elsewhere.
      if(ctx.app.box!=null) { // check for to be detached loadNode

        if(ctx.app.loadNode!=null) ctx.app.loadNode.detachAllChildren();

        // refresh render of rootNode
        ctx.app.rootNode.updateGeometricState(0f, true);
        ctx.app.box=null;

      }

      ctx.loaderView.setLandscapeType(getOwner(), landscapeType);
      ctx.loaderView.updateControls(getOwner(), ctlNode);

      // Part names containing "*" become physics parts. The mass is the text after "_mass=" up to
      // the end of the name: "rock*_mass=2.5" gives 2.5, while "_mass=2kg" does not parse and
      // leaves the mass at 1. Names with "**" also get rest() right after creation.
      if(ctx.loaderView.getWorld()!=null) {

        String[] e=ctx.loaderView.getPartNames();

        for(int i=0;i<e.length;i++) {

          String s=e[i];
          if(s==null) continue;

          if(s.indexOf("*")>=0) {

            float mass=1f;
            if(s.indexOf("_mass=")>=0) {

              try {

                mass=Float.parseFloat(s.substring(s.indexOf("_mass=") + 6));

              } catch(Exception esx) { }
              ;

            }

            ctx.loaderView.createPart(getOwner(), s, mass);

            // reset angular velocities
            if(s.indexOf("**")>=0) ctx.loaderView.getPart(getOwner(), s).rest();

            System.out.println("create land part " + s);

          }

        }

      }

      // Each loadobject entry from the params file becomes a posted load task; the entries are
      // replayed on every attach, not only the first.
      for(Object obj:loadObjectEntries) {

        ModelInfo modelInfo=(ModelInfo) obj;
        if(modelInfo==null) continue;

        if(modelInfo.getModelName().equals("loadobject"))
          loadLandObject(modelInfo.getModelDir(), modelInfo.getModelFile(), modelInfo.getOffsetX(), modelInfo.getOffsetY(),
            modelInfo.getOffsetZ());

      }

      attachComplete=true;

    } catch(Exception ess) {

      System.out.println("Landscape: Attach: Exception " + ess);
      ess.printStackTrace();

    }

  }


  public void loadLandObject(String path,String modelFileName,float offsetX,float offsetY,float offsetZ) {

    // Builds a fresh ControlInput listener carrying the model file, the folder with a trailing
    // slash and the offset, and posts it as a KIND_SLOT_7 task. The task name joins folder and
    // file: "objs" and "tree.ac" give "objs/tree.ac".
    Task e=new Task(Task.KIND_SLOT_7);
    RCModel listener=new ControlInput(ctx);

    listener.setModelType(modelFileName); // set what to load
    listener.setModelPath(path + "/"); // set where to load
    System.out.println("Landscape: loadLandObject: modelName=" + listener.getModelType() + " modelPath=" + listener.getModelPath());

    e.listener=listener;
    e.name=listener.getModelPath() + listener.getModelType();

    listener.offset.set(offsetX, offsetY, offsetZ);
    ctx.sensorTask.post(e); // post to message scheduler

  }


  /**
   * expire the currently loaded model and post its descriptor to the loader
   */
  public synchronized static void attachLoadedModel(FlightModel ctx) {

    // Locks on the Landscape class. If ctx.connection has a renderer, the renderer's model is
    // expired; then, whenever ctx.connection is set, a KIND_SLOT_11 task carrying it is posted and
    // kept in ctx.currentSample. With ctx.connection null nothing happens.
    ModelRenderer render=null;
    RCModel listener=(RCModel) ctx.connection;

    if(listener!=null) render=listener.getRenderer();

    if(render!=null) {

      if(render!=null) listener=render.getModel();
      if(listener!=null) listener.expire();

    }

    if(ctx.connection!=null) {

      ctx.currentSample=new Task(Task.KIND_SLOT_11);
      ctx.currentSample.listener=ctx.connection;
      ctx.sensorTask.post(ctx.currentSample);

    }

  }


  /**
   * create the model selected by its params and post it to the loader
   */
  private synchronized void loadModel() {

    // loadModelName from the params file, when present, replaces ctx.defaultModel and sets
    // customPath to modelsAltPath plus that name; otherwise the current default and customPath are
    // used unchanged.
    if(loadModelName!=null) {

      ctx.defaultModel=loadModelName;
      ctx.customPath=ctx.modelsAltPath + ctx.defaultModel;

      System.out.println("Landscape : loadModel: use loadModelName=" + loadModelName);

    } else System.out.println("Landscape : loadModel: use loadModelName was not defined, use " + ctx.defaultModel);

    System.out.println("Landscape : loadModel mp=" + ctx.modelsAltPath + " mn=" + ctx.defaultModel + " mpn=" + ctx.customPath);

    // first read current modeltype
    float v[]=SceneUtil.readModelParams(ctx.modelsAltPath, ctx.defaultModel);
    String paramsPath=ctx.customPath + "/params.txt";

    // v[0] is passed on as the model type and v[1] as the subtype; the type is also kept in
    // ctx.lastThrottle.
    ctx.lastThrottle=v[0];
    System.out.println("Util: loadModel: modeltype=" + ctx.lastThrottle);

    // Type 0 picks a class by subtype: 6 PlaneModel2, 5 HeliModel4, 4 HeliModel, 3 HeliModel2, 2
    // or 1 HeliModel3, anything else ModelBase. Any other type uses 4 PlaneModel, 5 PlaneModel3, 6
    // PlaneModel2, otherwise PlaneModel. Example: v = {1, 5} yields PlaneModel3.
    if(ctx.lastThrottle==0f) {

      if(v[1]==6f)
        ctx.connection=new PlaneModel2(ctx);
      else if(v[1]==5f)
        ctx.connection=new HeliModel4(ctx);
      else if(v[1]==4f)
        ctx.connection=new HeliModel(ctx);
      else if(v[1]==3f)
        ctx.connection=new HeliModel2(ctx);
      else if(v[1]==2f)
        ctx.connection=new HeliModel3(ctx);
      else if(v[1]==1f)
        ctx.connection=new HeliModel3(ctx);
      else ctx.connection=new ModelBase(ctx);

    } else {

      if(v[1]==4f)
        ctx.connection=new com.cyvotia.plane.PlaneModel(ctx);
      else if(v[1]==5f)
        ctx.connection=new PlaneModel3(ctx);
      else if(v[1]==6f)
        ctx.connection=new PlaneModel2(ctx);
      else ctx.connection=new com.cyvotia.plane.PlaneModel(ctx);

    } // else

    ctx.connection.setModelType(v[0]);
    ctx.connection.setModelSubtype(v[1]);

    RCModel listener=(RCModel) ctx.connection;
    listener.setModelType(ctx.defaultModel);
    listener.setModelPath(ctx.modelsAltPath);

    ctx.connection.modelName=ctx.defaultModel;

    // The model loads its files from customPath first; only then is a KIND_SLOT_10 task named with
    // the same path posted with the new model as listener.
    listener.loadObject(ctx.customPath); // load model by listener

    Task loadModel=new Task(Task.KIND_SLOT_10);

    loadModel.listener=ctx.connection; // send initial model parameters
    loadModel.name=ctx.customPath;

    ctx.sensorTask.post(loadModel);

  }


  private SkyDome createSkyDome(Node ds) {

    // Also stores the dome in the skyDome field, so the caller's assignment and detach see the
    // same object. The day, latitude, longitude, meridian, hour, turbidity, exposure and gamma are
    // fixed constants here and are the place to change the sky.
    skyDome=new SkyDome("skyDome", new com.jme.math.Vector3f(0, 0, 0), 11, 18, 850f);

    skyDome.setModelBound(new BoundingSphere());
    skyDome.updateModelBound();
    skyDome.updateRenderState();

    skyDome.setUpdateTime(1f);
    skyDome.setTimeWarp(1f);

    skyDome.setDay(267f);
    skyDome.setLatitude(-0.9f);

    skyDome.setLongitude(-47.083f);
    skyDome.setStandardMeridian(-45f);

    skyDome.setHour(9.75f);
    skyDome.setTurbidity(2f);

    skyDome.setSunEnabled(true);
    skyDome.setExposure(true, 18f);

    skyDome.setOvercastFactor(0f);
    skyDome.setGammaCorrection(2.5f);

    skyDome.setIntensity(1f);

    return skyDome;

  }


  /**
   * Rotates the vertices of every child whose class is exactly Shape3D, in degrees: Y first, then
   * X, then Z with the sign flipped, matching the skybox rotation in attach. Coordinates are read
   * out, turned and written back into the same QuadArray. Example: rot (0, 90, 0) maps (1, 0, 0)
   * to (0, 0, -1). A null group returns at once.
   */
  void rotateGroupGeometry(BranchGroup bgLode,Point3f rot) { // in deg

    QuadArray geometry=null;
    Shape3D sd=null;
    Point3f obb_local[];
    int num;

    if(bgLode==null) return;

    Matrix3f m=new Matrix3f();
    m.rotX(rot.x * 0.017453292f);

    // go through all children of bgLode
    for(Enumeration iterator=bgLode.getAllChildren();iterator.hasMoreElements();) {

      Object ob=iterator.nextElement();
      if(ob.getClass().getName().equals("com.xith3d.scenegraph.Shape3D")) {

        sd=(Shape3D) ob;
        geometry=(QuadArray) sd.getGeometry();
        num=geometry.getNumVertices();

        obb_local=new Point3f[num];
        for(int i=0;i<obb_local.length;i++)
          obb_local[i]=new Point3f();

        geometry.getCoordinates(0, obb_local);

        m.setIdentity();
        m.rotY(rot.y * 0.017453292f);
        for(int i=0;i<obb_local.length;i++)
          m.transform(obb_local[i]);

        m.setIdentity();
        m.rotX(rot.x * 0.017453292f);
        for(int i=0;i<obb_local.length;i++)
          m.transform(obb_local[i]);

        m.setIdentity();
        m.rotZ(-rot.z * 0.017453292f);
        for(int i=0;i<obb_local.length;i++)
          m.transform(obb_local[i]);

        // and recreate geometry
        geometry.setCoordinates(0, obb_local);

        sd.setGeometry(geometry);

      }

    } // for

  }


  /**
   * Forwards the smoothing setting to the main menu: exactly 1 enables it, any other value
   * disables it.
   */
  public void updateSimulationState() {

    if(ctx.smoothing==1f) ctx.mainMenu.enableSmoothing();
    else ctx.mainMenu.disableSmoothing();

  }

  // The edit-mode control objects and the state update under the names the models call them by.
  public void enableSmoothing() { enableWater(); }
  public void disableSmoothing() { disableWater(); }
  public void refresh() { updateSimulationState(); }
  public float groundAt(Tuple3f p) { return getGroundLevel(p); }


  /**
   * waterAttached is set only after loadCtlObjects, because loadCtlObjects first calls
   * disableWater; while the flag is still 0 that call returns without detaching. Each enable
   * reloads the control nodes, so ctlObjectsNode is a fresh node from controls.ac or an empty one.
   */
  private void enableWater() {

    if(waterAttached==1f) return;

    loadCtlObjects();

    waterAttached=1f;
    if(ctlObjectsNode!=null) {

      ctx.app.objectsNode.attachChild(ctlObjectsNode);
      ctlObjectsNode.lockMeshes();
      ctx.app.objectsNode.updateRenderState();
      ctx.app.objectsNode.updateGeometricState(0f, true);

    } // if

  }


  /**
   * Only detaches; the node object is kept, and the next enableWater replaces it through
   * loadCtlObjects.
   */
  private void disableWater() {

    if(waterAttached==0f) return;

    waterAttached=0f;
    if(ctlObjectsNode!=null) {

      ctx.app.objectsNode.detachChild(ctlObjectsNode);
      ctx.app.objectsNode.updateRenderState();
      ctx.app.objectsNode.updateGeometricState(0f, true);

    } // if water is attached

  }


  @Override
  public void detach() { // deattach loaded objects

    // Leaves sceneNode, skyDome and ctx.app.environment null and deadband 0, so the next load and
    // attach start empty; waterNode and refractionNode are emptied but kept, and objectsNode is
    // emptied even when no scene was loaded.
    System.out.println("Landscape: detach: start");

    // remove water if present
    disableWater();

    if(sceneNode!=null) {

      ctx.app.objectsNode.detachChild(sceneNode);
      ctx.app.objectsNode.detachChild(waterNode);
      ctx.app.objectsNode.detachChild(refractionNode);

      if(refractionNode!=null) refractionNode.detachAllChildren();
      if(waterNode!=null) waterNode.detachAllChildren();

    }

    objectsNode.detachAllChildren();

    if(skyDome!=null) ctx.app.objectsNode.detachChild(skyDome);
    skyDome=null;

    if(ctx.app.environment!=null) ctx.app.photoNode.detachChild(ctx.app.environment);

    clearWaterPasses();

    sceneNode=null;
    ctx.app.environment=null;

    ctx.deadband=0f;

  }


  @Override
  public void handleEvent(Task e) {

  }


  @Override
  public void refresh(Task e) {

    // Every call pushes the landscape type and control node to loaderView. With a scene present it
    // builds a shadow matrix from ctx.cameraOffset, the vector (0, -1, 0) and the point (0, ground
    // level + 0.001, 0), and uses it for the water projection and the shadow sync. Exceptions are
    // swallowed.
    try {

      ctx.loaderView.setLandscapeType(getOwner(), landscapeType);
      ctx.loaderView.updateControls(getOwner(), ctlNode);

      if(sceneNode!=null) {

        Matrix4f m=CameraController.createShadowMatrixJme(new Vector3f(ctx.cameraOffset), new Vector3f(0f, -1f, 0f),
          new Vector3f(0f, ctx.ailInput + 0.001f, 0f));

        if(waterNode!=null) CameraController.setProjMat(waterNode, m);

        refractionNode.updateGeometricState(0f, true);

        ctx.loaderView.syncObjects(getOwner(), objectsNode, sceneNode);
        ctx.loaderView.syncShadows(getOwner(), refractionNode, waterNode, m);

      }

      // The dome is advanced through ctx.mainMenu.skyDome, while this class's own skyDome field
      // only decides whether the calls are made.
      if(loadRealSky==1f) {

        if(skyDome!=null) {

          ctx.mainMenu.skyDome.updateTime();

          ctx.mainMenu.skyDome.updateSky();

        }

      } // if loadRealSky

    } catch(Exception ee) { }

  }


  void loadLandscapeFiles(String path) {

    // basic values
    try {

      // Every file here is resolved under ctx.texturePath. readParams must come first since each
      // later step reads its flags; writeParams follows the tile cut so the rewritten file already
      // holds generateTiles 0. If any step throws, the remaining ones, including the task to
      // ctx.session, are skipped.
      String str=ctx.texturePath;

      // With ctx.rollTrim exactly 1, the cache path of TextureLoader.tf is set to the landscape
      // folder.
      if(ctx.rollTrim==1f) TextureLoader.tf.setCachePath(str + "/");

      this.readParams(str + "/" + "landscape-params.txt");

      if(generatePanorama==1234f) generatePanoramaImages(str);
      if(generateTiles==1f) {

        PanoramaConverter pc=new PanoramaConverter();

        pc.loadSource(str + "/" + "panorama.jpg", (int) tileResolutionX, (int) tileResolutionY);

        // Writes img0001.jpg through img0006.jpg, the names loadJMESkyBox looks for, each rendered
        // from panorama.jpg at tileResolutionX by tileResolutionY.
        for(int i=1;i<=6;i++) {

          pc.renderSphereSide(i);
          pc.writeImage(str + "/" + "img000" + i + ".jpg", pc.output);
          System.out.println("image " + i + " saved");

        }

        generateTiles=0f;

      }

      CameraController cc=new CameraController(ctx);
      cc.setupLights();

      // preloaded sky will be attached as ctx.app.environment
      if(loadSkyBox==1f) loadJMESkyBox(str);

      // Rewrites landscape-params.txt with every key this class knows, so defaults appear in the
      // file for keys it lacked.
      writeParams(str + "/" + "landscape-params.txt");

      resetState();

      loadCtlObjects();

      if(loadObjects==1f) loadJMEObjects(str, "/data/objects.ac");

      groundManager.setDefaultGroundType((int) defaultGroundType);
      System.out.println("Landscape: loadCtlObjects: defaultGroundType=" + defaultGroundType);

      System.out.println("CToken.RESET_GAME (22)  command sent");
      // Posted only when all the steps above succeeded, with ctx.session as destination.
      Task e=new Task(Task.KIND_SLOT_14);

      e.listener=ctx.session; // destination
      ctx.sensorTask.post(e); // post to message scheduler

      System.out.println("Load Landscape ended");

    } catch(Exception ee9) {

      System.out.println("Load Landscape exception " + ee9);
      ee9.printStackTrace();

    }

  }


  void generatePanoramaImages(String str) {

    // save new skymap
    System.out.println("Convert sky box to 360x180 panorama size " + (int) tileResolutionX + "x" + (int) tileResolutionY);
    // Works the other way from the tile cut: reads the six img000n.jpg faces, takes the face size
    // from img0001, turns by landscapeRot.y and writes newpanoF.jpg on a canvas of tileResolutionX
    // by tileResolutionY.
    PanoramaConverter pc=new PanoramaConverter();

    pc.faceRight=pc.readImage(str + "/" + "img0001.jpg");
    pc.faceBack=pc.readImage(str + "/" + "img0002.jpg");
    pc.faceLeft=pc.readImage(str + "/" + "img0003.jpg");
    pc.faceFront=pc.readImage(str + "/" + "img0004.jpg");
    pc.faceUp=pc.readImage(str + "/" + "img0005.jpg");
    pc.faceDown=pc.readImage(str + "/" + "img0006.jpg");

    pc.source=pc.createBlankImage((int) tileResolutionX, (int) tileResolutionY);

    pc.width=pc.faceRight.getWidth();
    pc.height=pc.faceRight.getHeight();

    pc.rotationDegrees=landscapeRot.y;

    pc.splitIntoFaces();

    pc.writeImage(str + "/" + "newpanoF.jpg", pc.source);

    System.out.println("================gen pano ended=============");

  }


  void preloadSkyBoxStub(String str) {

  }


  /**
   * The six face textures are set by loadJMESkyBox; loadCubeMap returns null until all of them are
   * non-null. envMapPath keeps the front face path.
   */
  Texture envMapTexture=null;
  String envMapPath=null;
  Texture skyFace2=null;
  Texture skyFace4=null;
  Texture skyFace3=null;
  Texture skyFace1=null;
  Texture skyFace6=null;
  Texture skyFace5=null;


  public void loadJMESkyBox(String str) { // skybox for jme spatials

    // An imagePath from the params file replaces the folder passed in. cvimg1.jpg is checked after
    // img0001.jpg, so when both exist the cvimg set wins; when neither exists the img000n names
    // are still tried.
    System.out.println("Landscape: loadJMESkyBox: Load JME Skybox");

    if(imagePath!=null) str=imagePath;

    int format=0;

    try {

      if(((new File(str + "/" + "img0001.jpg").exists()))) format=1;

      if(((new File(str + "/" + "cvimg1.jpg").exists()))) format=2;

    } catch(Exception es9) {

    } ;

    System.out.println("============boxType=" + format);

    String strFront="";
    String strBack="";
    String strLeft="";
    String strRight="";
    String strUp="";
    String strDown="";

    strFront=str + "/" + "img0001.jpg";
    strBack=str + "/" + "img0002.jpg";
    strLeft=str + "/" + "img0003.jpg";
    strRight=str + "/" + "img0004.jpg";
    strUp=str + "/" + "img0005.jpg";
    strDown=str + "/" + "img0006.jpg";

    if(format==2) {

      strFront=str + "/" + "cvimg1.jpg";
      strBack=str + "/" + "cvimg2.jpg";
      strLeft=str + "/" + "cvimg3.jpg";
      strRight=str + "/" + "cvimg4.jpg";
      strUp=str + "/" + "cvimg5.jpg";
      strDown=str + "/" + "cvimg6.jpg";

    } // if

    // create skybox
    if(format==2) ctx.app.environment=new SkyBoxShape("skybox", 600f, 200f, 600f);
    else ctx.app.environment=new SkyBoxShape("skybox", 600f, 600f, 600f);

    // Faces are looked up as class path resources, so the folder must be a path the class loader
    // can resolve.
    URL skyFaceU=Landscape.class.getClassLoader().getResource(strBack);
    skyFace2=TextureManager.loadTexture(skyFaceU, Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear,
      ctx.guessNoCompression, ctx.sampleBits, false);

    skyFaceU=Landscape.class.getClassLoader().getResource(strRight);
    skyFace4=TextureManager.loadTexture(skyFaceU, Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear,
      ctx.guessNoCompression, ctx.sampleBits, false);

    skyFaceU=Landscape.class.getClassLoader().getResource(strLeft);
    skyFace3=TextureManager.loadTexture(skyFaceU, Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear,
      ctx.guessNoCompression, ctx.sampleBits, false);

    skyFaceU=Landscape.class.getClassLoader().getResource(strFront);
    skyFace1=TextureManager.loadTexture(skyFaceU, Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear,
      ctx.guessNoCompression, ctx.sampleBits, false);

    skyFaceU=Landscape.class.getClassLoader().getResource(strDown);
    skyFace6=TextureManager.loadTexture(skyFaceU, Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear,
      ctx.guessNoCompression, ctx.sampleBits, false);

    skyFaceU=Landscape.class.getClassLoader().getResource(strUp);
    skyFace5=TextureManager.loadTexture(skyFaceU, Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear,
      ctx.guessNoCompression, ctx.sampleBits, false);

    // Edge clamping keeps each face from sampling its opposite edge, which would show as seams
    // where faces meet.
    skyFace2.setWrap(Texture.WrapMode.EdgeClamp);
    skyFace4.setWrap(Texture.WrapMode.EdgeClamp);
    skyFace3.setWrap(Texture.WrapMode.EdgeClamp);
    skyFace1.setWrap(Texture.WrapMode.EdgeClamp);
    skyFace6.setWrap(Texture.WrapMode.EdgeClamp);
    skyFace5.setWrap(Texture.WrapMode.EdgeClamp);

    // Face slots: 0 back, 1 right, 2 left, 3 front, 4 down, 5 up, taken from files 2, 4, 3, 1, 6
    // and 5 of the chosen set.
    ctx.app.environment.setFaceTexture(0, skyFace2);
    ctx.app.environment.setFaceTexture(3, skyFace1);
    ctx.app.environment.setFaceTexture(1, skyFace4);
    ctx.app.environment.setFaceTexture(2, skyFace3);

    ctx.app.environment.setFaceTexture(4, skyFace6);
    ctx.app.environment.setFaceTexture(5, skyFace5);

    ZBufferState buf=ctx.app.displaySystem.getRenderer().createZBufferState();
    // Depth testing is off and lighting is off below, and attach turns fog off (a fog state is made
    // on the GL thread). This keeps the box from hiding geometry and from the fog on rootNode.
    buf.setEnabled(false);
    ctx.app.environment.setRenderState(buf);

    // not lighted
    ctx.app.environment.setLightCombineMode(Spatial.LightCombineMode.Off);

    System.out.println("========after preload:");
    envMapPath=strFront;

  }


  public TextureCubeMap loadCubeMap() {

    // Returns null until loadJMESkyBox has loaded all six faces. The cube map itself comes from a
    // separate Lcvimg1 to Lcvimg6 set under ctx.texturePath; the img000n names built first are
    // replaced before use.
    if(skyFace4==null||skyFace2==null||skyFace1==null||skyFace3==null||skyFace6==null||skyFace5==null) return null;

    String path=ctx.texturePath;

    String strFront=path + "/" + "img0001.jpg";
    String strBack=path + "/" + "img0002.jpg";
    String strLeft=path + "/" + "img0003.jpg";
    String strRight=path + "/" + "img0004.jpg";
    String strUp=path + "/" + "img0005.jpg";
    String strDown=path + "/" + "img0006.jpg";

    System.out.println("123ctx.landscapePathAndName=" + ctx.texturePath);

    strFront=path + "/" + "Lcvimg1.jpg";
    strBack=path + "/" + "Lcvimg2.jpg";
    strLeft=path + "/" + "Lcvimg3.jpg";
    strRight=path + "/" + "Lcvimg4.jpg";
    strUp=path + "/" + "Lcvimg5.jpg";
    strDown=path + "/" + "Lcvimg6.jpg";

    System.out.println("123ctx.landscapePathAndName=" + ctx.texturePath + " frontSB=" + strFront);

    Image img2=TextureManager.loadImage(Landscape.class.getClassLoader().getResource(strBack), true);

    Image img4=TextureManager.loadImage(Landscape.class.getClassLoader().getResource(strRight), true);

    Image img3=TextureManager.loadImage(Landscape.class.getClassLoader().getResource(strLeft), true);

    Image img1=TextureManager.loadImage(Landscape.class.getClassLoader().getResource(strFront), true);

    Image img6=TextureManager.loadImage(Landscape.class.getClassLoader().getResource(strDown), true);

    Image img5=TextureManager.loadImage(Landscape.class.getClassLoader().getResource(strUp), true);

    // The argument order fixes which file lands in each cube slot: Lcvimg4 as back, 2 as left, 6
    // as front, 5 as right, 1 as top, 3 as bottom.
    TextureCubeMap texture=buildCubeMap(img4, img2, img6, img5, img1, img3);

    return texture;

  }


  public TextureCubeMap buildCubeMap(Image back,Image left,Image front,Image right,Image top,Image bottom) {

    // The back image becomes the cube image itself: the first data buffer of each other face is
    // appended to it in the order left, front, right, top, bottom, so the caller's back Image is
    // changed. Any null face yields null.
    if(back==null||left==null||front==null||right==null||top==null||bottom==null) return null;
    Image cubeImage=back;
    cubeImage.addData(left.getData(0));
    cubeImage.addData(front.getData(0));
    cubeImage.addData(right.getData(0));
    cubeImage.addData(top.getData(0));
    cubeImage.addData(bottom.getData(0));

    TextureCubeMap texture=new TextureCubeMap();
    texture.setImage(cubeImage);

    texture.setMinificationFilter(Texture.MinificationFilter.BilinearNearestMipMap);
    texture.setMagnificationFilter(Texture.MagnificationFilter.Bilinear);
    texture.setWrap(Texture.WrapMode.EdgeClamp);

    return texture;
  }


  /**
   * Far end of the linear fog; the fog begins at a tenth of this.
   */
  private float fogDistance=10000f;


  private FogState createFogState2() {

    // Same fog settings as applyFog, but made through ctx.app.renderer and returned instead of
    // set; on any exception the trace is printed and null returned.
    try {

      FogState fog=ctx.app.renderer.createFogState();
      fog.setDensity(1.0f);
      fog.setEnabled(true);
      fog.setColor(new ColorRGBA(1f, 1f, 1f, 1f));

      fog.setEnd(fogDistance);
      fog.setStart(fogDistance / 10);

      fog.setDensityFunction(FogState.DensityFunction.Linear);
      fog.setQuality(FogState.Quality.PerVertex);

      return fog;

    } catch(Exception es) {

      es.printStackTrace();

    } ;

    return null;

  }


  /**
   * load skybox depending on version
   */
  void loadSkybox(String path) {

    // Uses the same folder and format detection as loadJMESkyBox, but passes the six paths and the
    // format, 0 when neither file set was found, to a new SkyBackground kept in skyBoxData instead
    // of loading jME textures.
    System.out.println("Load Skybox");

    int format=0;

    try {

      if(((new File(path + "/" + "img0001.jpg").exists()))) format=1;

      if(((new File(path + "/" + "cvimg1.jpg").exists()))) format=2;

    } catch(Exception es8) {

    } ;

    System.out.println("============boxType=" + format);

    String strFront="";
    String strBack="";
    String strLeft="";
    String strRight="";
    String strUp="";
    String strDown="";

    strFront=path + "/" + "img0001.jpg";
    strBack=path + "/" + "img0002.jpg";
    strLeft=path + "/" + "img0003.jpg";
    strRight=path + "/" + "img0004.jpg";
    strUp=path + "/" + "img0005.jpg";
    strDown=path + "/" + "img0006.jpg";

    if(format==2) {

      strFront=path + "/" + "cvimg1.jpg";
      strBack=path + "/" + "cvimg2.jpg";
      strLeft=path + "/" + "cvimg3.jpg";
      strRight=path + "/" + "cvimg4.jpg";
      strUp=path + "/" + "cvimg5.jpg";
      strDown=path + "/" + "cvimg6.jpg";

    } // if type==2

    if(skyBoxData!=null) skyBoxData=null;

    skyBoxData=new SkyBackground(null, format, strFront, strBack, strLeft, strRight, strUp, strDown);

  }


  /**
   * read water data
   */
  public WaterParams readWaterParams(String fileName) {

    // Returns the WaterParams defaults when the file is not on the system class path. Each line is
    // a key followed by one or more numbers, stored in WaterParams fields whose names differ from
    // the keys; addWaterOnSpatial reads them back from those same fields.
    WaterParams waterParams=new WaterParams();

    try {

      java.net.URL URLSrc=ClassLoader.getSystemResource(fileName);

      System.out.println("Landscape: readWaterParams, file name=" + fileName);
      if(URLSrc==null) {

        System.out.println("Landscape: readWaterParams, file name=" + fileName + " not found, default values used.");
        return waterParams;

      } // if

      String wstr=URLSrc.getFile();
      // The slash before a drive letter ("/C:/") is dropped from the URL path before it is opened as a file.
      if(wstr.indexOf(':') == 2) wstr=wstr.substring(1);
      wstr=SceneUtil.decodeSpaces(wstr);

      try(java.io.LineNumberReader input=
        new java.io.LineNumberReader(new java.io.FileReader(wstr))) {
      StringTokenizer st;
      String str, sid="";
      boolean run=true;

      while(run) {

        str=input.readLine();
        if(str==null) { run=false; continue; }

        st=new StringTokenizer(str, " ");

        // A line with fewer than two tokens throws here; the outer catch then ends reading and the
        // values set so far are returned.
        sid=st.nextToken();
        str=st.nextToken();

        Double val=new Double(0.0);
        try {

          val=new Double(str);

        } catch(Exception e) {

        } ;

        // Key to field: clipBias originX, waterMaxAmplitude originY, waterLevel originZ,
        // waterSpeedReflection fogDensity, waterSpeedRefraction horizonOffset, waterRenderScale
        // cameraDistance, waterHeightFalloffSpeed viewDistance, waterHeightFalloffStart
        // nearDistance.
        if(sid.equals("clipBias"))
          waterParams.originX=val.floatValue();
        if(sid.equals("waterMaxAmplitude"))
          waterParams.originY=val.floatValue();
        if(sid.equals("waterLevel"))
          waterParams.originZ=val.floatValue();
        if(sid.equals("waterSpeedReflection"))
          waterParams.fogDensity=val.floatValue();
        if(sid.equals("waterSpeedRefraction"))
          waterParams.horizonOffset=val.floatValue();
        if(sid.equals("waterRenderScale"))
          waterParams.cameraDistance=val.floatValue();
        if(sid.equals("waterHeightFalloffSpeed"))
          waterParams.viewDistance=val.floatValue();
        if(sid.equals("waterHeightFalloffStart"))
          waterParams.nearDistance=val.floatValue();

        // waterReflectionThrottle goes to pitch and waterRefractionThrottle to yaw.
        if(sid.equals("waterReflectionThrottle"))
          waterParams.pitch=val.floatValue();
        if(sid.equals("waterRefractionThrottle"))
          waterParams.yaw=val.floatValue();

        // Colours take four numbers R G B A: "waterColorStart 0 0.2 0.3 1" gives ColorRGBA(0, 0.2,
        // 0.3, 1) in skyColor, and waterColorEnd fills fogColor the same way. A later colour value
        // that is not a number throws and ends reading.
        if(sid.equals("waterColorStart")) {

          float col=val.floatValue();
          str=st.nextToken();
          float col1=new Double(str).floatValue();
          str=st.nextToken();
          float col2=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float col3=val.floatValue();

          waterParams.skyColor=new ColorRGBA(col, col1, col2, col3);

        } // if

        if(sid.equals("waterColorEnd")) {

          float col=val.floatValue();
          str=st.nextToken();
          float col1=new Double(str).floatValue();
          str=st.nextToken();
          float col2=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float col3=val.floatValue();

          waterParams.fogColor=new ColorRGBA(col, col1, col2, col3);

        } // if

        if(sid.equals("waterPlaneNormal")) {

          // the read values are parsed but the plane normal is always up
          float x=val.floatValue();
          str=st.nextToken();
          float y=new Double(str).floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          waterParams.upVector=new com.jme.math.Vector3f(0, 1, 0);

        } // if

      } // while

      input.close();

      }

    } catch(Exception ee) {

      ee.printStackTrace();

      System.out.println(ee);

    } ;

    System.out.println("Landscape: readWaterParams: waterRefractionThrottle=" + waterParams.yaw);
    return waterParams;

  } // read water data


  //=========== Property file load start

  String parseValue(String texto) {

    // Drops the key and the first space, then trims: "loadModelName my model " gives "my model".
    return texto.substring(texto.indexOf(" ") + 1).trim();

  }


  /**
   * read landscape config file
   */
  public void readParams(String fileName) {

    // Only imagePath, loadModelName and the loadobject list are reset here; every other field
    // keeps its earlier value when the new file lacks its key. When the file is not found the
    // method returns before clampParams.
    imagePath=null;
    loadModelName=null;

    loadObjectEntries=new ArrayList();

    try {

      java.net.URL URLSrc=ClassLoader.getSystemResource(fileName);

      System.out.println("File name=" + fileName);
      System.out.println("Load URL=" + URLSrc);

      if(URLSrc==null) return;

      String wstr=URLSrc.getFile();
      if(wstr.indexOf(':') == 2) wstr=wstr.substring(1);

      wstr=SceneUtil.decodeSpaces(wstr);

      try(java.io.LineNumberReader input=
        new java.io.LineNumberReader(new java.io.FileReader(wstr))) {
      StringTokenizer st;
      String line, str, sid;
      boolean run=true;

      while(run) {

        line=input.readLine();
        if(line==null) { run=false; continue; }

        // Each line must hold a key and at least one value, separated by spaces. A blank or
        // single-token line is skipped, and reading goes on with the next line. A value that does
        // not parse as a number becomes 0.
        st=new StringTokenizer(line, " ");
        if(st.countTokens()<2) continue;

        sid=st.nextToken();
        str=st.nextToken();

        Double val=new Double(0.0);
        try {

          val=new Double(str);

        } catch(Exception e) {

        } ;

        if(sid.equals("imagePath")) {

          // Takes the rest of the line after "imagePath" and one space, so spaces inside the path
          // survive: "imagePath sky images" gives "sky images".
          imagePath=line.substring(line.indexOf("imagePath") + 10);
          imagePath=imagePath.trim();
          System.out.println("imagePath=" + imagePath + "<<<" + " path=" + wstr);

        }

        if(sid.equals("landscapeType")) landscapeType=val.floatValue();
        if(sid.equals("loadRealSky")) loadRealSky=val.floatValue();

        if(sid.equals("grassLevel")) grassLevel=val.floatValue();
        if(sid.equals("shadowLevel")) shadowLevel=val.floatValue();

        if(sid.equals("tileResolutionX")) tileResolutionX=val.floatValue();
        if(sid.equals("tileResolutionY")) tileResolutionY=val.floatValue();

        // textureMode is kept in ctx.instanceCount and written back under the same key.
        if(sid.equals("textureMode")) ctx.instanceCount=val.floatValue();
        if(sid.equals("generateTiles")) generateTiles=val.floatValue();

        if(sid.equals("generatePanorama")) generatePanorama=val.floatValue();

        if(sid.equals("loadObjects")) loadObjects=val.floatValue();
        if(sid.equals("loadCtlObjects")) loadCtlObjects=val.floatValue();

        if(sid.equals("defaultGroundType")) defaultGroundType=val.floatValue();

        // groundLevel goes into ctx.ailInput, which getGroundLevel returns and refresh uses for
        // the shadow point, and is handed to groundManager at once.
        if(sid.equals("groundLevel")) {

          ctx.ailInput=val.floatValue();
          groundManager.setGroundLevel(ctx.ailInput);

        }

        if(sid.equals("loadSkyBox")) loadSkyBox=val.floatValue();

        if(sid.equals("windSpeed")) windSpeed=val.floatValue();
        if(sid.equals("windGusts")) windGusts=val.floatValue();
        if(sid.equals("windDirection")) windDirection=val.floatValue();

        if(sid.equals("thermalSpeed")) thermalSpeed=val.floatValue();
        if(sid.equals("windTurbolence")) windTurbulence=val.floatValue();
        if(sid.equals("thermalTurbolence")) thermalTurbulence=val.floatValue();

        if(sid.equals("gymX1")) gymX1=val.floatValue();
        if(sid.equals("gymX2")) gymX2=val.floatValue();

        if(sid.equals("gymY1")) gymY1=val.floatValue();
        if(sid.equals("gymY2")) gymY2=val.floatValue();

        if(sid.equals("gymZ1")) gymZ1=val.floatValue();
        if(sid.equals("gymZ2")) gymZ2=val.floatValue();

        // Three-value keys: the second number becomes the point's y and the third its z, whatever
        // the local names say, matching the x y z order writeParams writes; "initModelPos 2 0.02
        // -5" gives (2, 0.02, -5). A missing token throws and stops reading the rest of the file.
        if(sid.equals("initModelPos")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initModelPos=new Point3f(x, z, y);

        } // if

        if(sid.equals("initModelRot")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initModelRot=new Point3f(x, z, y);

        } // if

        if(sid.equals("initSpeedVect")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initSpeedVect=new Vector3f(x, z, y);

        }

        if(sid.equals("initPlanePos")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initPlanePos=new Point3f(x, z, y);

        } // if

        // Nine numbers in row order m00 m01 m02 m10 m11 m12 m20 m21 m22, the order writeParams
        // writes them in.
        if(sid.equals("initPlaneRotMat")) {

          float x00=val.floatValue();
          str=st.nextToken();
          float x01=new Double(str).floatValue();
          str=st.nextToken();
          float x02=new Double(str).floatValue();

          str=st.nextToken();
          float x10=new Double(str).floatValue();
          str=st.nextToken();
          float x11=new Double(str).floatValue();
          str=st.nextToken();
          float x12=new Double(str).floatValue();

          str=st.nextToken();
          float x20=new Double(str).floatValue();
          str=st.nextToken();
          float x21=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float x22=val.floatValue();

          initPlaneRotMat=new Matrix3f(x00, x01, x02, x10, x11, x12, x20, x21, x22);

        } // if

        if(sid.equals("initPlaneSpeedVect")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initPlaneSpeedVect=new Vector3f(x, z, y);

        }

        if(sid.equals("initHeliPos")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initHeliPos=new Point3f(x, z, y);

        } // if

        if(sid.equals("initHeliRotMat")) {

          float x00=val.floatValue();
          str=st.nextToken();
          float x01=new Double(str).floatValue();
          str=st.nextToken();
          float x02=new Double(str).floatValue();

          str=st.nextToken();
          float x10=new Double(str).floatValue();
          str=st.nextToken();
          float x11=new Double(str).floatValue();
          str=st.nextToken();
          float x12=new Double(str).floatValue();

          str=st.nextToken();
          float x20=new Double(str).floatValue();
          str=st.nextToken();
          float x21=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float x22=val.floatValue();

          initHeliRotMat=new Matrix3f(x00, x01, x02, x10, x11, x12, x20, x21, x22);

        } // if

        if(sid.equals("initHeliSpeedVect")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          initHeliSpeedVect=new Vector3f(x, z, y);

        }

        if(sid.equals("landscapeRot")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          landscapeRot=new Point3f(x, z, y);

        } // if

        // sunLightVect is kept in ctx.cameraOffset, which refresh uses to build the shadow matrix.
        if(sid.equals("sunLightVect")) {

          float x=val.floatValue();
          str=st.nextToken();
          float z=new Double(str).floatValue();

          str=st.nextToken();
          val=new Double(str);
          float y=val.floatValue();

          ctx.cameraOffset=new Vector3f(x, z, y);

        } // if

        if(sid.equals("loadModelName")) {

          loadModelName=parseValue(line);

        }

        // Line form "loadobject dir file x y z": the first value is the folder, then the file name
        // and three offsets; "loadobject objs tree.ac 1 0 2" adds an entry with offset (1, 0, 2).
        if(sid.equals("loadobject")) {

          ModelInfo modelInfo=new ModelInfo();
          modelInfo.setModelName("loadobject");
          modelInfo.setModelDir(str);

          modelInfo.setModelFile(st.nextToken());

          str=st.nextToken();
          float x=new Double(str).floatValue();

          str=st.nextToken();
          float y=new Double(str).floatValue();

          str=st.nextToken();
          float z=new Double(str).floatValue();

          modelInfo.setModelOffset(x, y, z);

          loadObjectEntries.add(modelInfo);

        }

      } // while

      input.close();

      }

    } catch(Exception ee) {

      ee.printStackTrace();

      System.out.println(ee);

    } ;

    // Runs even when reading stopped early on an exception, so the weather values are always
    // within range afterwards.
    clampParams();
    System.out.println("readvalues ctx.textureMode=" + ctx.instanceCount);

  }


  /**
   * clamp meteo parameters
   */
  public void clampParams() {

    // Ranges: windSpeed plus or minus 100, windGusts 0 to 100, windDirection plus or minus 360,
    // thermalSpeed plus or minus 10, both turbulences 0 to 100. Example: windGusts -5 becomes 0
    // and thermalSpeed 12 becomes 10.
    if(windSpeed>100f) windSpeed=100f;
    if(windSpeed<-100f) windSpeed=-100f;

    if(windGusts>100f) windGusts=100f;
    if(windGusts<0f) windGusts=0f;

    if(windDirection>360f) windDirection=360f;
    if(windDirection<-360f) windDirection=-360f;

    if(thermalSpeed>10f) thermalSpeed=10f;
    if(thermalSpeed<-10f) thermalSpeed=-10f;

    if(windTurbulence>100f) windTurbulence=100f;
    if(windTurbulence<0f) windTurbulence=0f;

    if(thermalTurbulence>100f) thermalTurbulence=100f;
    if(thermalTurbulence<0f) thermalTurbulence=0f;

  }


  // save parameters
  public void writeParams(String fileName) {

    // When the name resolves on the system class path, the matching file path is written;
    // otherwise fileName is opened as given. The file is overwritten, not appended to.
    java.net.URL URLSrc=ClassLoader.getSystemResource(fileName);
    if(URLSrc!=null) {

      System.out.println(URLSrc);

      String wstr=URLSrc.getFile();
      if(wstr.indexOf(':') == 2) wstr=wstr.substring(1);

      wstr=SceneUtil.decodeSpaces(wstr);
      fileName=wstr;

    }

    try {

      PrintWriter output;
      FileOutputStream fileStream;

      // store data in the specified file
      fileStream=new FileOutputStream(fileName, false);
      output=new PrintWriter(fileStream);

      // Optional keys are written only when set: imagePath, loadModelName, the plane and heli
      // start values, and a grass or shadow level other than 999.
      if(imagePath!=null) output.println("imagePath " + imagePath);
      if(loadModelName!=null) output.println("loadModelName " + loadModelName);

      output.println("tileResolutionX " + tileResolutionX);
      output.println("tileResolutionY " + tileResolutionY);
      output.println("generateTiles " + generateTiles);
      output.println("generatePanorama " + generatePanorama);
      output.println("loadObjects " + loadObjects);
      output.println("loadCtlObjects " + loadCtlObjects);
      output.println("loadSkyBox " + loadSkyBox);

      output.println("groundLevel " + ctx.ailInput);

      output.println("textureMode " + ctx.instanceCount);

      output.println("gymX1 " + gymX1);
      output.println("gymX2 " + gymX2);
      output.println("gymY1 " + gymY1);
      output.println("gymY2 " + gymY2);
      output.println("gymZ1 " + gymZ1);
      output.println("gymZ2 " + gymZ2);

      output.println("initModelPos " + initModelPos.x + " " + initModelPos.y + " " + initModelPos.z);

      output.println("initModelRot " + initModelRot.x + " " + initModelRot.y + " " + initModelRot.z);

      output.println("initSpeedVect " + initSpeedVect.x + " " + initSpeedVect.y + " " + initSpeedVect.z);

      if(initPlanePos!=null)
        output.println("initPlanePos " + initPlanePos.x + " " + initPlanePos.y + " " + initPlanePos.z);

      if(initPlaneRotMat!=null)
        output.println("initPlaneRotMat " + initPlaneRotMat.m00 + " " + initPlaneRotMat.m01 + " " + initPlaneRotMat.m02 + " "
          + initPlaneRotMat.m10 + " " + initPlaneRotMat.m11 + " " + initPlaneRotMat.m12 + " " + initPlaneRotMat.m20 + " "
          + initPlaneRotMat.m21 + " " + initPlaneRotMat.m22);

      if(initPlaneSpeedVect!=null)
        output.println("initPlaneSpeedVect " + initPlaneSpeedVect.x + " " + initPlaneSpeedVect.y + " " + initPlaneSpeedVect.z);

      if(initHeliPos!=null)
        output.println("initHeliPos " + initHeliPos.x + " " + initHeliPos.y + " " + initHeliPos.z);

      if(initHeliRotMat!=null)
        output.println("initHeliRotMat " + initHeliRotMat.m00 + " " + initHeliRotMat.m01 + " " + initHeliRotMat.m02 + " "
          + initHeliRotMat.m10 + " " + initHeliRotMat.m11 + " " + initHeliRotMat.m12 + " " + initHeliRotMat.m20 + " "
          + initHeliRotMat.m21 + " " + initHeliRotMat.m22);

      if(initHeliSpeedVect!=null)
        output.println("initHeliSpeedVect " + initHeliSpeedVect.x + " " + initHeliSpeedVect.y + " " + initHeliSpeedVect.z);

      output.println("landscapeRot " + landscapeRot.x + " " + landscapeRot.y + " " + landscapeRot.z);

      output.println("sunLightVect " + ctx.cameraOffset.x + " " + ctx.cameraOffset.y + " " + ctx.cameraOffset.z);

      output.println("windSpeed " + windSpeed);
      output.println("windGusts " + windGusts);
      output.println("windDirection " + windDirection);
      output.println("thermalSpeed " + thermalSpeed);
      // These keys keep the spelling readParams matches, windTurbolence and thermalTurbolence;
      // renaming one side alone would lose the values on the next load.
      output.println("windTurbolence " + windTurbulence);
      output.println("thermalTurbolence " + thermalTurbulence);

      output.println("defaultGroundType " + defaultGroundType);

      if(grassLevel!=999f) output.println("grassLevel " + grassLevel);
      if(shadowLevel!=999f) output.println("shadowLevel " + shadowLevel);

      output.println("loadRealSky " + loadRealSky);
      output.println("landscapeType " + landscapeType);

      // Each loadobject entry is written back in the same form readParams parses.
      for(Object entry:loadObjectEntries) {

        ModelInfo modelInfo=(ModelInfo) entry;
        if(modelInfo==null) continue;

        output.println("" + modelInfo.getModelName() + " " + modelInfo.getModelDir() + " " + modelInfo.getModelFile() + " "
          + modelInfo.getOffsetX() + " " + modelInfo.getOffsetY() + " " + modelInfo.getOffsetZ());

      }

      // Closing also flushes the PrintWriter's buffer; without it the file may be left empty.
      output.close();

    } catch(Exception e) {

      e.printStackTrace();

      System.out.println(e);

    } // catch

  }


  /**
   * load control objects, or create empty control nodes when there are none
   */
  public void loadCtlObjects() {

    // remove water if present
    disableWater();

    // Looks up texturePath plus /data/controls.ac on the system class path. Both nodes are
    // replaced every time: empty named nodes when the file is missing or loadCtlObjects is 0,
    // otherwise loader output with ctlNode built with centers. If loading throws, groundManager
    // keeps its old control node and ground level.
    String pathName=ctx.texturePath;

    String fileName="" + "/data/controls.ac";

    System.out.println("loadLandscape:loadCtlObjects path=" + pathName + " name=" + fileName);

    URL loadURL=java.lang.ClassLoader.getSystemResource(pathName + fileName);

    System.out.println("loadLandscape:loadCtlObjects loadURL=" + loadURL);

    try {

      groundManager.setDefaultGroundType((int) defaultGroundType);
      System.out.println("Landscape: loadCtlObjects: defaultGroundType=" + defaultGroundType);

      if((loadURL==null)||(loadCtlObjects==0f)) {

        ctlNode=new Node("ctlNode");
        ctlObjectsNode=new Node("ctlObjectsNode");

      } else {

        // load controls objects

        Ac3dModelLoader ld=ModelLoader.load(loadURL);
        ctlNode=ld.loadNodeWithCenters();

        ctlObjectsNode=ld.loadNode();

      } // else

      groundManager.setControlNode(ctlNode);

      groundManager.setGroundLevel(ctx.ailInput);

    } catch(Exception ex) {

      System.out.println("loadLandscape:loadCtlObjects exception loading ac file:" + ex);

      ex.printStackTrace();

    } ;

  }


  void loadJMEObjects(String pathName,String fileName) { // objects with collisions

    System.out.println("Landscape: loadJMEObjects: path+name=" + pathName + "," + fileName);

    // Returns at once when ctx.app.simNode is null, leaving sceneNode unset.
    if(ctx.app.simNode==null) return;

    java.lang.ClassLoader.getSystemResource(pathName + fileName);

    try {

      Ac3dModelLoader ld=ModelLoader.loadFile(pathName + fileName);

      sceneNode=ld.loadNode();

      waterNode=ld.loadScaledNamedNode(0f, "#");

      printSceneGraph(waterNode);

      // Without any leaf of ground type 100 or more the whole scene stays terrain and no water
      // spatials are built.
      if(hasHighGround(sceneNode)==0f) return; // no high grounds with water

      System.out.println("Landscape: loadJMEObjects: water objects in scene ! Procees with water!");

      // remove objects with GroundType>=100
      detachHighGroundLeaves(sceneNode);

      // load another instance of this geometry
      Node sceneNode1=ld.loadNode();

      // remove objects with GroundType<100
      detachLowGroundLeaves(sceneNode1);

      // The file is loaded twice: the first copy keeps only terrain leaves and the second only
      // water leaves, which are then detached from their parents and collected here.
      ArrayList waterSpatials=new ArrayList();
      collectWaterSpatials(sceneNode1, waterSpatials); // move wet spatials to array

      if(waterSpatials.size()>0) {

        System.out.println("Landscape: loadJMEObjects: water objects=" + waterSpatials.size());
        Object ss=waterSpatials.toArray();

        // Copies the collected leaves into ctx.app.spatials, which attach turns into water passes
        // one by one.
        ctx.app.spatials=new Spatial[waterSpatials.size()];
        for(int i=0;i<waterSpatials.size();i++)
          ctx.app.spatials[i]=(Spatial) ((Object[]) ss)[i];

      } // if

    } catch(Exception ex) {

      System.out.println("Landscape: loadJMEObjects: exception e=" + ex);
      ex.printStackTrace();

    } ;

  }


  public void clearWaterPasses() {

    // Needs waterPasses to be at least as long as spatials, as attach makes it. Each water spatial
    // leaves rootNode and its slot is nulled; each existing pass is cleaned up and removed. The
    // pass manager is then replaced by a new one holding only a RenderPass over rootNode, so plain
    // rendering goes on.
    if(ctx.app.spatials!=null) {

      for(int i=0;i<ctx.app.spatials.length;i++) {

        ctx.app.rootNode.detachChild(ctx.app.spatials[i]);
        ctx.app.spatials[i]=null;

        if(ctx.app.waterPasses[i]!=null) {

          ctx.app.waterPasses[i].cleanup();
          ctx.app.passManager.remove(ctx.app.waterPasses[i]);

        } // if

      } // for

      ctx.app.passManager.clearAll();

      // reenable render pass
      ctx.app.passManager=new BasicPassManager();
      ctx.app.renderPass=new RenderPass();
      ctx.app.passManager.add(ctx.app.renderPass);

      ctx.app.renderPass.add(ctx.app.rootNode);

    } // if spatials<>null

  }


  float getTriMeshMaxY(Spatial tri) {

    // Highest vertex y of a mesh whose class is exactly TriMesh; null or any other class gives 0,
    // and a mesh with no vertices gives the start value -9999999.
    if(tri==null) return 0f;

    if(!((Object) tri).getClass().getName().equals("com.jme.scene.TriMesh")) {

      System.out.println("Not a com.jme.scene.TriMesh, class name is: " + ((Object) tri).getClass().getName());
      return 0f;

    } ;

    com.jme.math.Vector3f[] vx=((TriMesh) tri).getMeshAsTrianglesVertices(null);

    float maxy=-9999999f;
    for(int i=0;i<vx.length;i++) {

      if(maxy<vx[i].y) maxy=vx[i].y;

    } ;

    return maxy;

  }


  /**
   * create a water pass for the water spatial at the given index
   */
  public void addWaterOnSpatial(int f) {

    try {

      // Water settings come from data/<spatial name>.txt under landscapePath, for example
      // GroundType100.txt for a leaf named GroundType100. The water plane height is the mesh top
      // plus waterLevel: a top of 3.2 and waterLevel -0.1 put the plane at 3.1.
      float meshTop=getTriMeshMaxY(ctx.app.spatials[f]);

      // read water params
      String paramsFileName=ctx.app.spatials[f].getName() + ".txt";
      System.out.println("Landscape: addWaterOnSpatial: spatial name=" + ctx.app.spatials[f].getName());
      WaterParams waterParams=readWaterParams(landscapePath + "/data/" + paramsFileName);

      ctx.app.flagW=true;
      ctx.app.rootNode.attachChild(ctx.app.spatials[f]);

      // Fog is applied to rootNode once per water spatial, each time with a new fog state.
      applyFog(ctx.app.rootNode);

      Spatial waterSpatial=ctx.app.spatials[f];

      // create JME Water Pass
      ctx.app.waterPasses[f]=new WaterRenderPass(ctx.app.camera, 4, true, true);

      WaterRenderPass ras=ctx.app.waterPasses[f];
      ras.setClipBias(waterParams.originX);
      ras.setWaterMaxAmplitude(waterParams.originY);

      ras.setWaterPlane(new Plane(waterParams.upVector, (meshTop) + waterParams.originZ));
      ras.setWaterEffectOnSpatial(waterSpatial);
      ras.setReflectedScene(ctx.app.simNode);

      if(ctx.app.environment!=null) ras.setSkybox(ctx.app.environment);

      ras.setWaterColorStart(waterParams.skyColor);
      ras.setWaterColorEnd(waterParams.fogColor);

      ras.setHeightFalloffSpeed(waterParams.viewDistance);
      ras.setHeightFalloffStart(waterParams.nearDistance);

      ras.setReflectionThrottle(waterParams.pitch);
      ras.setRefractionThrottle(waterParams.yaw);

      ras.setSpeedReflection(waterParams.fogDensity);
      ras.setSpeedRefraction(waterParams.horizonOffset);

      // The render scale is cast to int, so 2.9 becomes 2.
      ras.setRenderScale((int) waterParams.cameraDistance);

      ctx.app.passManager.add(ras);

      ctx.app.rootNode.updateRenderState();
      ctx.app.rootNode.updateGeometricState(0f, true);

    } catch(Exception ee) {

      // If this fails before the pass is created, waterPasses at this index stays null, which
      // clearWaterPasses checks for.
      ee.printStackTrace();

    } ;

  }


  /**
   * add initial water
   */
  public WaterRenderPass addDefaultWater(Spatial waterSpatial) {

    // Same setup as addWaterOnSpatial with constants: a plane facing up at height 0.2, no clip
    // bias or amplitude, render scale 4. The colours set last, start (0.5, 0.5, 0.5, 1) and end
    // (0.5, 0.8, 0.6, 1), are the ones in effect.
    ctx.app.flagW=true;
    WaterRenderPass ras=null;

    applyFog(ctx.app.rootNode);

    // create JME Water Pass
    ras=new WaterRenderPass(ctx.app.camera, 4, true, true);

    ras.setClipBias(0f);
    ras.setWaterMaxAmplitude(0f);
    ras.setWaterPlane(new Plane(new com.jme.math.Vector3f(0, 1, 0), (0.2f) + 0f));
    ras.setWaterEffectOnSpatial(waterSpatial);
    ras.setReflectedScene(ctx.app.simNode);

    if(ctx.app.environment!=null) ras.setSkybox(ctx.app.environment);

    ras.setWaterColorStart(new ColorRGBA(0f, 0f, 0.1f, 1f));
    ras.setWaterColorEnd(new ColorRGBA(0f, 0.3f, 0.1f, 1f));
    ras.setWaterColorStart(new ColorRGBA(0.5f, 0.5f, 0.5f, 1f));
    ras.setWaterColorEnd(new ColorRGBA(0.5f, 0.8f, 0.6f, 1f));

    ras.setSpeedReflection(0.03f);
    ras.setSpeedRefraction(-0.14f);

    ras.setRenderScale(4);

    ctx.app.passManager.add(ras);

    ctx.app.rootNode.updateRenderState();
    ctx.app.rootNode.updateGeometricState(0f, true);

    return ras;

  } // create default water


  /**
   * print the scene graph below the given spatial
   */
  public static float printSceneGraph(Spatial branch) {

    // Depth-first console dump; only objects whose class is exactly com.jme.scene.Node are
    // descended into, so Node subclasses print as leaves. It always returns 0.
    if(((Object) branch).getClass().getName().equals("com.jme.scene.Node")) {

      System.out.println("===>Node " + branch.getName());

      List lst=((Node) branch).getChildren(); // cast

      if(lst==null) return 0f;

      for(Object obj:lst) {

        Spatial ch=(Spatial) obj;
        printSceneGraph(ch);

      } // for

    } else System.out.println("=====>leaf " + branch.getName());

    return 0f;

  }


  /**
   * collect water nodes
   */
  public static void collectWaterSpatials(Spatial node,ArrayList water) {

    // Children are copied to an array first because leaves are detached from their parents during
    // the walk, which changes the live child list. A leaf is collected only if its ground type is
    // 100 or more and it still has a parent.
    if(node==null) return;

    if(((Object) node).getClass().getName().equals("com.jme.scene.Node")) {

      List lst=((Node) node).getChildren(); // cast
      if(lst==null) return;

      Object[] obj=lst.toArray();

      for(int i=0;i<obj.length;i++) {

        collectWaterSpatials((Spatial) obj[i], water);

      } // for

    } //
    else {

      if(getGroundType(node)<100f) return;

      if(node.getParent()==null) return;

      node.getParent().detachChild(node);
      water.add(node);

    }

  }


  /**
   * Remove terrain geometry
   */
  public static float detachLowGroundLeaves(Spatial node) {

    // Leaves with ground type below 100 are removed, including names without the GroundType
    // prefix, which count as -1; the leaves left are those of type 100 or more. Children are
    // copied first for the same reason as in collectWaterSpatials.
    if(node==null) return 0f;

    if(((Object) node).getClass().getName().equals("com.jme.scene.Node")) {

      System.out.println("Clear===>Node " + node.getName());

      List lst=((Node) node).getChildren(); // cast
      if(lst==null) return 0f;

      Object[] obj=lst.toArray();

      for(int i=0;i<obj.length;i++) {

        detachLowGroundLeaves((Spatial) obj[i]);

      } // for

    } //
    else {

      if(getGroundType(node)>=100f) return 0f;

      System.out.println("detachNode=====>leaf " + node.getName());
      if(node.getParent()!=null) node.getParent().detachChild(node);

    }

    return 0f;

  }


  /**
   * Remove water geometry
   */
  public static float detachHighGroundLeaves(Spatial node) {

    // Leaves of type 100 or more are removed, so names without the prefix, at -1, stay with the
    // terrain.
    if(node==null) return 0f;

    if(((Object) node).getClass().getName().equals("com.jme.scene.Node")) {

      System.out.println("Clear===>Node " + node.getName());

      List lst=((Node) node).getChildren(); // cast
      if(lst==null) return 0f;

      Object[] obj=lst.toArray();

      for(int i=0;i<obj.length;i++) {

        detachHighGroundLeaves((Spatial) obj[i]);

      } // for

    } //
    else {

      if(getGroundType(node)<100f) return 0f; // terrain

      System.out.println("detachNode=====>leaf " + node.getName());
      if(node.getParent()!=null) node.getParent().detachChild(node);

    } // else

    return 0f;

  }


  /**
   * return 1 if scene has high grounds
   */
  public static float hasHighGround(Spatial node) {

    // Stops at the first leaf with type 100 or more; 1 means one was found, 0 that none was, which
    // is also the answer for null or childless nodes.
    if(node==null) return 0f;

    if(((Object) node).getClass().getName().equals("com.jme.scene.Node")) {

      List list=((Node) node).getChildren(); // cast
      if(list==null) return 0f;

      for(Object obj:list)
        if(hasHighGround((Spatial) obj)!=0f) return 1f;

    } //
    else {

      if(getGroundType(node)>=100f) return 1f;

    } // else

    return 0f;

  }


  /**
   * read GroundType<tag number>
   */
  public static float getGroundType(Spatial obj) {

    // Parses the digits after a leading "GroundType": "GroundType105" gives 105, while
    // "GroundType" alone, "GroundTypeA" or any name without the prefix gives -1 with a console
    // message.
    int gt=-1;

    String gr=obj.getName();
    if(gr.indexOf("GroundType")==0)
      try {

        gr=gr.substring("GroundType".length());
        gt=new Integer(gr).intValue();

        return gt;

      } catch(Exception ex) {

      } ;

    System.out.println("getGroundType not found type=" + gt);

    return gt;

  }


  void resetState() {

  }


  /**
   * The ground is flat: the point is not read and the level is always ctx.ailInput from the
   * groundLevel key.
   */
  public float getGroundLevel(Tuple3f p) {

    return ctx.ailInput;

  }

}
