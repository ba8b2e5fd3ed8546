/*
 * Converts a tree of Ac3dObject nodes rooted at rootObject into a scene graph: a Xith3D
 * TransformGroup or BranchGroup tree, or a jME Node tree. When a group has a child named XYZGroup
 * or XYZObject, that marker supplies a rotation and an origin. The group's vertices are moved into
 * that local frame, and a pair of nodes named "_tg" and "_rot" is inserted; the outer node carries
 * the transform that maps the local points back. Objects named COORD_... are stored as points in
 * namedNodes and are not drawn. Each build resets Ac3dGeometryBuilder first and prints its
 * statistics at the end.
 */
package com.cyvotia.ac3d;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Geometry;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.jme.scene.shape.Box;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.xith3d.scenegraph.BranchGroup;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.Transform3D;
import com.xith3d.scenegraph.TransformGroup;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Ac3dModelLoader {
  
  /**
   * Root of the object tree; buildTransformGraph and loadScaledNamedNode return an empty node when
   * it is null.
   */
  public Ac3dObject rootObject = null;
  
  public ArrayList objects=new ArrayList();
  public Ac3dModel sourceModel;
  
  private String name=""; 

  public Hashtable namedNodes=new Hashtable();     // name (node name, COORD_ label) to node or coordinate
  /**
   * Maps mesh name to centre of gravity; only loadNodeWithCenters fills it, from the jME tree it
   * has just built.
   */
  public Hashtable meshCenters=new Hashtable();
  // PlaneModel3 reads the name table as groups; both names hold the same table.
  public Hashtable groups=namedNodes;
  
  /**
   * Integer factor applied to the axis vectors in buildAxisMatrix; it is separate from the float
   * newScale that the jME loaders pass to the geometry builder.
   */
  int scale=1;
  
  public Ac3dModelLoader(String p_name)
  {
    name=p_name;
  }
  
  public void setRootObject(Ac3dObject obj)
  {
    rootObject=obj;
  }
  
  public void addObject(Ac3dSurface surface)
  {
    objects.add(surface);
  }
  public void setSourceModel(Ac3dModel source)
  {
    sourceModel=source;
  }
  
  public Ac3dSurface[] getObjects()
  {
    Ac3dSurface[] result=new Ac3dSurface[0];    
    // Passing a zero-length Ac3dSurface array makes toArray return an Ac3dSurface[]; with no
    // surfaces, that same empty array comes back.
    return (Ac3dSurface[])objects.toArray(result);
  }
  
  public String getName()
  {
    return name;
  }
  
  /**
   * Recursively adds Xith3D nodes for src under group. Type 1 objects become shapes unless they
   * are the XYZObject marker or a COORD_ point. Other objects become a plain TransformGroup, or a
   * "_tg"/"_rot" pair when a child marks a frame, with the children appended under "_rot". Unnamed
   * objects are renamed "defaultName" first, so the later compareTo calls never see null.
   */
  public void appendToGroup(TransformGroup group,Ac3dObject src)
  {
    // create appropriate sg node
    
    if (src.getName()==null)
      src.setName("defaultName");
    
    // type 1: object carrying surfaces
    if (src.getType()==1)
    {
      // The marker that defines a frame is read only for its geometry and never becomes a shape.
      if (src.getName().compareTo("XYZObject")==0)
      {// axis marker object, not rendered
        return;
      }
      if (storeCoordinate(src)==true)
        return;
      
      // Every non-null shape from the builder is added and named after src, so several shapes can
      // share one name.
      for (Shape3D  b3d : (ArrayList<Shape3D>)Ac3dGeometryBuilder.collectShapes(this,src,new ArrayList()))
      {
        if (b3d!=null)
        {
          group.addChild(b3d);  
          b3d.setName(src.getName());
        }
      }
    } 
    else
    { // build sn or g node depending on source type
      // The first child named XYZGroup or XYZObject decides the local frame; without one, the
      // object becomes a plain group further down.
      Ac3dObject trans=findTransformChild(src);

      if (trans!=null)
      { // *** rotation group/ ...
        Matrix3f rot3=getRotationMatrix(trans);
        // setScale factors the scale out of the axis matrix and sets it to 1, leaving a pure
        // rotation R even when the marker's axes are not unit length.
        rot3.setScale(1.0f);
        if (rot3!=null)
        {
          // do transform of vertecies
          Vector3f spos=getOrigin(trans);
          
          // With R inverted and the origin o negated, transformPoints maps each vertex p to
          // inverse(R) times (p - o), its local-frame coordinates. Example: o=(1,0,0), R identity,
          // p=(3,2,0) gives (2,2,0); the transform below adds o back, so the point renders at
          // (3,2,0).
          rot3.invert();
          spos.scale(-1.0f);
          Vector3f opos=getOrigin(trans);
                    
          transformPoints(rot3,spos,src);
          // Inverting again restores R, which the outer group must carry so that R times the local
          // point plus o gives the original position.
          rot3.invert();

          Matrix3f rot2=getRotationMatrix(trans);
          {// add transform
            // g2 gets translation o and rotation R; g3 has no transform of its own and holds the
            // children.
            TransformGroup g2=new TransformGroup();
            Transform3D transform=new Transform3D();
            transform.setTranslation(opos);
                       
            transform.setRotation(rot3);
            g2.setTransform(transform);
            
            g2.setName(src.getName()+"_tg");
            // add rotation
            TransformGroup g3=new TransformGroup();
            g3.setName(src.getName()+"_rot");
           
            g2.addChild(g3);
            
            group.addChild(g2);  // outer group carries the transform
            // Both nodes are registered by name; a later group with the same name replaces the
            // earlier entry.
            namedNodes.put(g2.getName(),g2);
            namedNodes.put(g3.getName(),g3);
            
            TransformGroup  target=g3;
            for (Ac3dObject child : (ArrayList<Ac3dObject>)src.getChildren())
            {
              appendToGroup(target,child);
            }           
          }
          // The frame branch ends here, so the marker test and the plain group below are skipped.
          return;
        }        
      }      
      {
        if (src.getName()!=null)
        {// name base (transform or axis), not needed
          // A marker group reached as a child is dropped together with its coordinate children.
          if (src.getName().compareTo("XYZGroup")==0)
             return;          
          if (src.getName().compareTo("XYZObject")==0)
            return;
        }          
      }
      TransformGroup g1=new TransformGroup();
      group.addChild(g1);

      for (Ac3dObject child : (ArrayList<Ac3dObject>)src.getChildren())
      {
        appendToGroup(g1,child); 
      }
      
    }   
  }
  
  /**
   * Builds the Xith3D tree: resets the geometry builder, gives namedNodes a fresh table, calls
   * prepare on the root, and appends it under a TransformGroup named "world".
   */
  public TransformGroup buildTransformGraph() throws Ac3dLoadException
  {
    Ac3dGeometryBuilder.reset();
    
    TransformGroup world=new TransformGroup();

    long t1=System.currentTimeMillis();
   
    long t2=System.currentTimeMillis();
    
    // Assigning the new table to both fields keeps groups and namedNodes as one table; reassigning
    // only one of them would split them.
    namedNodes=groups=new Hashtable();
    
    
    // With no root, the world comes back empty and still unnamed.
    if (rootObject==null)
      return world;
    
    rootObject.prepare();    
    appendToGroup(world,rootObject);
    world.setName("world");
    System.out.println("Statistics: "+Ac3dGeometryBuilder.getStatistics());
    return world;
  }
  
  // com.jme specific
  public com.jme.math.Matrix3f copyMatrix(Matrix3f src)
  {
    // Copies the nine elements index for index, so row i, column j of the vecmath matrix becomes
    // row i, column j of the jME matrix.
    com.jme.math.Matrix3f rot2=new com.jme.math.Matrix3f();
    rot2.m00=src.m00;
    rot2.m01=src.m01;
    rot2.m02=src.m02;
    rot2.m10=src.m10;
    rot2.m11=src.m11;
    rot2.m12=src.m12;
    rot2.m20=src.m20;
    rot2.m21=src.m21;
    rot2.m22=src.m22;
    return rot2;
  }
  
  private void buildSceneNodes(Node world,Ac3dObject src,float newScale)
  {
    buildSceneNodesFor(world, src, newScale, null);
  }

  /**
   * jME counterpart of appendToGroup, with the same rules for type 1, COORD_, markers and frames.
   * It attaches Node objects and passes newScale and targetSurfaceName to collectMeshesNamed.
   * After a frame's children are built, it moves the vertices back to their original coordinates.
   */
  private void buildSceneNodesFor(Node world,Ac3dObject src,float newScale,String targetSurfaceName)
  {
    // A new depth-test state is made on every call and set on each transform or group node built
    // here; LessThanOrEqualTo also lets fragments at equal depth pass.
    ZBufferState rs = DisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
    rs.setEnabled(true);
    rs.setFunction( ZBufferState.TestFunction.LessThanOrEqualTo );
    
    // create appropriate sg node
    
    if (src.getName()==null)
      src.setName("defaultName");
    
    // type 1: object carrying surfaces
    if (src.getType()==1)
    {
      if (src.getName().compareTo("XYZObject")==0)
      {// axis marker object, not rendered
        return;
      }
      if (storeCoordinate(src)==true)
        return;
      
      for (Geometry  b3d : (ArrayList<Geometry>)Ac3dGeometryBuilder.collectMeshesNamed(this,src,new ArrayList(),newScale, targetSurfaceName))
      {
        if (b3d!=null)
        {
          world.attachChild(b3d);  
          b3d.setName(src.getName());
        }
      }
    } 
    else
    { // build sn or g node depending on source type
      Ac3dObject trans=findTransformChild(src);

      if (trans!=null)    
      { // *** rotation group/ ...
        // The copy is normalised to scale 1, leaving a pure rotation R as in appendToGroup.
        Matrix3f rot3=new Matrix3f(getRotationMatrix(trans));
        rot3.setScale(1.0f);
        if (rot3!=null)
        {
          // do transform of vertecies
          Vector3f spos=new Vector3f(getOrigin(trans));
          
          // Each vertex p becomes inverse(R) times (p - o) before the children are built.
          rot3.invert();
          spos.scale(-1.0f);
          Vector3f opos=new Vector3f(getOrigin(trans));
                    
          transformPoints(rot3,spos,src);
          rot3.invert();
          
          
          Matrix3f rot2=new Matrix3f(getRotationMatrix(trans));
          {// add transform
             // jme
            Node g2=new Node();
            g2.setName(src.getName()+"_tg");
            g2.setLocalTranslation(new com.jme.math.Vector3f(opos.x,opos.y,opos.z));
            
            // The outer node carries R and the translation o, mapping local points back to where
            // they were.
            g2.setLocalRotation(copyMatrix(rot3));

            // add empty rotation group
            Node g3=new Node();
            g3.setName(src.getName()+"_rot");
                        
            g2.attachChild(g3);
            // jme specific update
            g3.updateGeometricState(0,true);
            g3.updateRenderState();
            g2.updateGeometricState(0,true);
            g2.updateRenderState();
            
            // right now a single state
            g2.setRenderState(rs);
            g3.setRenderState(rs);

            world.attachChild(g2);  // outer node carries the transform
            
            // update names
            namedNodes.put(g2.getName(),g2);
            namedNodes.put(g3.getName(),g3);
            
            Node  target=g3;
            
            // Children are built under g3 while the vertices are still in local coordinates, so
            // the mesh builder reads the local values.
            for (Ac3dObject child : (ArrayList<Ac3dObject>)src.getChildren())
            {
              buildSceneNodesFor(target,child,newScale,targetSurfaceName);
            }
            
            // rotate the points back, then undo the translation with an identity rotation
            Vector3f vchk=new Vector3f(0,0,0);
            transformPoints(rot3,vchk,src);
            spos.scale(-1.0f);
            //swap with identity rot
            rot3.setIdentity();
            transformPoints(rot3,spos,src);
          }          
          // world is refreshed before returning, so its transforms and bounds include the new
          // frame nodes.
          world.updateGeometricState(0,true);
          world.updateRenderState();
          return;
          
        }                
      }   
      
      {
        if (src.getName()!=null)
        {// name base (transform or axis), not needed
          if (src.getName().compareTo("XYZGroup")==0)
             return;          
          if (src.getName().compareTo("XYZObject")==0)
            return;
        }          
      }
      
      // Unlike the Xith3D walk, the plain group node keeps the source object's name and is queued
      // as opaque.
      String nodeName=src.getName();
      Node g1=new Node(nodeName);
      g1.setRenderQueueMode(com.jme.renderer.Renderer.QUEUE_OPAQUE);
      g1.setRenderState(rs);
      
      world.attachChild(g1);
            
      for (Ac3dObject child : (ArrayList<Ac3dObject>)src.getChildren())
      {
        buildSceneNodesFor(g1,child,newScale,targetSurfaceName);
      }          
    }   
    // Each call, nested ones included, refreshes the node it attached to, so upper nodes of a deep
    // tree are updated once per level below them.
    world.updateGeometricState(0,true);
    world.updateRenderState();
  }
  
  /**
   * This local scale of 1 shadows the int field of the same name and is only passed on as
   * newScale.
   */
  public Node loadNamedNode(String nodeName)
  {
    float scale=1;
    return loadScaledNamedNode(scale, nodeName);
  }
  
  // The builders under the names PlaneModel3 calls them by.
  public TransformGroup indexGroups() throws Ac3dLoadException
  {
    return buildTransformGraph();
  }

  public Node buildNode()
  {
    return loadNode();
  }

  public Node buildCollisionNode() throws Ac3dLoadException
  {
    return loadNodeWithCenters();
  }

  public Node loadNode()
  {
    return loadScaledNamedNode(1, null);    
  }
  public Node loadScaledNode(float newScale)
  {
    return loadScaledNamedNode(newScale, null);
  }
  
  /**
   * Builds the jME tree: resets the geometry builder, gives namedNodes and groups one fresh table,
   * prepares the root, and walks it under a Node named "world". newScale and targetSurfaceName are
   * handed unchanged to every mesh request.
   */
  public Node loadScaledNamedNode(float newScale, String targetSurfaceName)
  {
    Shape3D[] shapes=null;
    Ac3dGeometryBuilder.reset();
    
    
    Node world=new Node();

    long t1=System.currentTimeMillis();
   
    long t2=System.currentTimeMillis();
    
    namedNodes=groups=new Hashtable();
    
    
    if (rootObject==null)
      return world;
    
    rootObject.prepare();   
    buildSceneNodesFor(world,rootObject,newScale,targetSurfaceName);
    world.setName("world");
    System.out.println("Statistics: "+Ac3dGeometryBuilder.getStatistics());
    return world;
  }
  
  // dumps the scene graph structure to stdout
  public static void printSceneGraph(Spatial what,String indent)
  {
    // A Node line gets three more "=" than the indent it receives and passes that indent to its
    // children, so a child mesh lines up with its parent's line while a child node goes one step
    // deeper.
    String ind="===";
    // Class names are matched exactly, so subclasses of TriMesh or Node fall to the last branch
    // and print their class name without children.
    if (what.getClass().getName().equals("com.jme.scene.TriMesh"))
    {
      System.out.println(indent+" Name="+what.getName()+" Type="+ "com.jme.scene.TriMesh");
    }
    else
    {
      if (what.getClass().getName().equals("com.jme.scene.Node"))
      {
         List list=((Node)what).getChildren(); 
         int count=0;
         String  indent2=indent+ind;
         if (list!=null)
           count=list.size();
         System.out.println(indent2+" Name="+what.getName()+" Type="+"Node "+" children="+count);
         if (list==null)
          return;
         for (Object obj :list)
         {
            printSceneGraph((Spatial)obj,indent2);            
         }
       } else
         System.out.println(indent+" Name="+what.getName()+" Type="+what.getClass().getName());
    }
      
  }
  
  /**
   * Builds a jME node with no hierarchy: every Spatial the builder collects from rootObject, at
   * scale 1 and with no target name, is attached directly under "world". This method does not
   * replace namedNodes.
   */
  public Node loadFlatNode() throws Ac3dLoadException
  {
    
    Ac3dGeometryBuilder.reset();
    
    Node world=new Node();

    long t1=System.currentTimeMillis();
   
    long t2=System.currentTimeMillis();
    

    world.setName("world");
    
    int i=0;
    ArrayList result=new ArrayList();
    for (Spatial b3d : (ArrayList<Spatial>)Ac3dGeometryBuilder.collectMeshesRecursive(this,rootObject,result,1,null))
    {
      world.attachChild(b3d);
      i++;
    }  
    System.out.println("Statistics: "+Ac3dGeometryBuilder.getStatistics());
    return world;
  }
  
  public Node loadNodeWithCenters() throws Ac3dLoadException
  {
    // loadNode rebuilds namedNodes; meshCenters is then replaced by a fresh table filled from the
    // finished tree.
    Node node=loadNode();
    meshCenters=new Hashtable();
    // The centres include world translations, which are already computed because
    // buildSceneNodesFor ends each call with updateGeometricState.
    meshCenters=collectMeshCenters(node,meshCenters);
    return node;
  }
  
  public
  Node createPlaceholderModel()
  {
    Node node=loadNode();
    node.setModelBound(new BoundingBox());
    node.updateModelBound();
    // updateGeometricState computes the world bound that the next line reads.
    node.updateGeometricState(0,true);
    BoundingBox bb=(BoundingBox)node.getWorldBound();
    
    // two flat boxes spanning the model bounds
    Box body=new Box("modelBody", bb.getCenter(), bb.xExtent,bb.yExtent,bb.zExtent/10.0f);
    Box wings=new Box("modelWings", bb.getCenter(), bb.xExtent/10.0f,bb.yExtent,bb.zExtent);
    
    
    
    Node anode=new Node();
    anode.attachChild(body);
    anode.attachChild(wings);
    return anode;
    
  }
  
  /**
   * Each Shape3D that collectShapeTreeAll gathers from rootObject is added as a direct child of
   * the BranchGroup "world".
   */
  public BranchGroup loadBranchGroup() throws Ac3dLoadException
  {
    Ac3dGeometryBuilder.reset();
    
    BranchGroup world=new BranchGroup();

    long t1=System.currentTimeMillis();
   
    long t2=System.currentTimeMillis();
    

    world.setName("world");
    
    int i=0;
    ArrayList result=new ArrayList();
    for (Shape3D b3d : (ArrayList<Shape3D>)Ac3dGeometryBuilder.collectShapeTreeAll(this,rootObject,result))
    {
      world.addChild(b3d);
      i++;
    }  
    System.out.println("Statistics: "+Ac3dGeometryBuilder.getStatistics());
    return world;
  }
  
  /**
   * Like loadBranchGroup but uses collectShapeTree and names the BranchGroup after the root; a
   * null rootObject throws NullPointerException at the setName call.
   */
  public BranchGroup loadNamedBranchGroup() throws Ac3dLoadException
  {
    Ac3dGeometryBuilder.reset();
    
    BranchGroup world=new BranchGroup();

    long t1=System.currentTimeMillis();
   
    long t2=System.currentTimeMillis();
    

    world.setName(rootObject.getName());
    
    int i=0;
    ArrayList result=new ArrayList();
    for (Shape3D b3d : (ArrayList<Shape3D>)Ac3dGeometryBuilder.collectShapeTree(this,rootObject,result))
    {
      world.addChild(b3d);
      i++;
    }  
    System.out.println("Statistics: "+Ac3dGeometryBuilder.getStatistics());
    return world;
  }
  
  
  /* ****************************** internal ********************************* */
  public boolean storeCoordinate(Ac3dObject src)
  {
    // Stores the first point of an object whose name is longer than six characters and starts with
    // "COORD_", keyed by the full name, and returns true so callers skip drawing it. A name of
    // exactly "COORD_" is too short and returns false. The object needs at least one point; an
    // empty array throws ArrayIndexOutOfBoundsException.
    if (src.getName()==null)
      return false;
    if (src.getName().length()<=6)
      return false;
    if (src.getName().substring(0,6).compareTo("COORD_")!=0)
      return false;
    Point3f[] coords=src.getPoints();
    namedNodes.put(src.getName(),coords[0]);
    return true;    
  }
  
  
  /**
   * Returns the first child named XYZGroup or XYZObject. A child with a null name ends the scan
   * with null even if a marker follows it, and no match also gives null.
   */
  Ac3dObject findTransformChild(Ac3dObject src)
  { // find one with type XYZGroup or XYZObject amonmg children of obj
    
    for (Ac3dObject obj : (ArrayList<Ac3dObject>)src.getChildren())
    {
      if (obj.getName()==null)
        return null;
      if (obj.getName().compareTo("XYZGroup")==0)
         return obj;
      if (obj.getName().compareTo("XYZObject")==0)
       return obj;
    }
    
    return null;
  }
  
  /**
   * Each marker name has its own matrix builder; any other name gets the identity.
   */
  Matrix3f getRotationMatrix(Ac3dObject src)
  {
    if (src.getName().compareTo("XYZGroup")==0)
      return buildAxisMatrix(src);
    if (src.getName().compareTo("XYZObject")==0)
      return buildObjectRotationMatrix(src);
    Matrix3f mat=new Matrix3f();
    mat.setIdentity();
    return mat;
  }
  
  /**
   * Reads the first point of the children named XCoord, YCoord, ZCoord and OCoord. Each axis is
   * its point minus the origin, times scale, placed as a column. Example: O=(1,1,1), X=(2,1,1),
   * Y=(1,3,1), Z=(1,1,2) give columns (1,0,0), (0,2,0) and (0,0,1); the callers' setScale removes
   * the uneven length. A missing child leaves its point at zero, and a repeated name keeps the
   * last one.
   */
  Matrix3f buildAxisMatrix(Ac3dObject src)
  {
    Point3f xPoint=new Point3f();
    Point3f yPoint=new Point3f();
    Point3f zPoint=new Point3f();
    Point3f oPoint=new Point3f();
    
    Point3f[] points=null;
    float[][] points2=null;
    
    
    for (Ac3dObject obj : (ArrayList<Ac3dObject>)src.getChildren())
    {
      if (obj.getName().compareTo("XCoord")==0)
      {
        points=obj.getPoints();
        xPoint.x=points[0].x;
        xPoint.y=points[0].y;
        xPoint.z=points[0].z;
      }
      if (obj.getName().compareTo("YCoord")==0)
      {
        points=obj.getPoints();
        yPoint.x=points[0].x;
        yPoint.y=points[0].y;
        yPoint.z=points[0].z;        
      }
      if (obj.getName().compareTo("ZCoord")==0)
      {
        points=obj.getPoints();
        zPoint.x=points[0].x;
        zPoint.y=points[0].y;
        zPoint.z=points[0].z;
      }
      if (obj.getName().compareTo("OCoord")==0)
      {
        points=obj.getPoints();
        oPoint.x=points[0].x;
        oPoint.y=points[0].y;
        oPoint.z=points[0].z;
      }
    }
    // put o to zero
    xPoint.x-=oPoint.x; 
    xPoint.y-=oPoint.y;
    xPoint.z-=oPoint.z;
    yPoint.x-=oPoint.x; 
    yPoint.y-=oPoint.y;
    yPoint.z-=oPoint.z;
    zPoint.x-=oPoint.x; 
    zPoint.y-=oPoint.y;
    zPoint.z-=oPoint.z;
    
    xPoint.x*=scale;
    xPoint.y*=scale;
    xPoint.z*=scale;
    yPoint.x*=scale;
    yPoint.y*=scale;
    yPoint.z*=scale;
    zPoint.x*=scale;
    zPoint.y*=scale;
    zPoint.z*=scale;
         
    
    Matrix3f result=new Matrix3f(
        xPoint.x,  yPoint.x, zPoint.x,
        xPoint.y,  yPoint.y, zPoint.y,
        xPoint.z,  yPoint.z, zPoint.z);
    return result;
  }
  
  /**
   * Treats an XYZObject's four vertices as a corner marker: one vertex whose distances to the
   * other three are about 1:2:3. That corner goes to points[0] and the rest are sorted nearest
   * first. The columns are the unit directions to points[2] (x), points[1] (y) and points[3] (z).
   * Example: corner (0,0,0) with (0,1,0), (2,0,0) and (0,0,3) gives the identity. A wrong vertex
   * count or wrong proportions print a message and return the identity.
   */
  Matrix3f buildObjectRotationMatrix(Ac3dObject src)
  {
    Vector3f x=new Vector3f();
    Vector3f y=new Vector3f();
    Vector3f z=new Vector3f();
    Vector3f o=new Vector3f();
    
    Point3f[] points=null;
    float[][] points2=null;
    
    Matrix3f result=new Matrix3f();
    result.setIdentity();
    points=src.getPoints();
    
    if (points.length!=4)
    {
      System.out.println("AC3DModel:getRotMatrix: wrong vertexx number in XYZObject "+src.getName());
      return result;
    }
    float dist[]=new float[3];
    
    // find rect corner
    int rectCorner=findRightAngleCorner(points[0],points[1],points[2],points[3]);
    if (rectCorner<0)
    {
      System.out.println("AC3DModel:getRotMatrix: wrong proportions in XYZObject "+src.getName());
      return result;      
    }
    Point3f plocal=new Point3f();
    plocal.set(points[0]);
    // The swap exchanges coordinate values between the Point3f objects of the array from getPoints
    // rather than swapping references.
    points[0].set(points[rectCorner]);
    points[rectCorner].set(plocal);
    dist=computeEdgeLengths(points[0],points[1],points[2],points[3]);
    float refdist=0.0f;
    // sort axis from smallest to biggest
    if (dist[0]>dist[1])
    {
      // dist[k] belongs to points[k+1], so each swap of distances is matched by a swap of the same
      // two points; three compare-and-swap steps fully sort the three values.
      refdist=dist[1];
      dist[1]=dist[0];
      dist[0]=refdist;
      plocal.set(points[2]);
      points[2].set(points[1]);
      points[1].set(plocal);  
    }
    
    if (dist[0]>dist[2])
    {
      refdist=dist[2];
      dist[2]=dist[0];
      dist[0]=refdist;
      plocal.set(points[3]);
      points[3].set(points[1]);
      points[1].set(plocal);  
    }
    
    if (dist[1]>dist[2])
    {
      refdist=dist[2];
      dist[2]=dist[1];
      dist[1]=refdist;
      plocal.set(points[3]);
      points[3].set(points[2]);
      points[2].set(plocal);  
    }
    
    // normalize distances relative to the shortest edge
    dist[1]/=dist[0];
    dist[2]/=dist[0];
    dist[0]=1.0f;
    
    if ((dist[1]>1.9f)&&(dist[1]<2.1f))
    {
      dist[1]=2.0f;
    }
    if ((dist[2]>1.9f)&&(dist[2]<2.1f))
    {
      dist[2]=3.0f;
    }
    
    // The shortest edge gives y, the middle edge x, and the longest z.
    o.set(points[0]);
    x.set(points[2]);
    y.set(points[1]);
    z.set(points[3]);
    
    // axes relative to the origin corner
    x.x-=o.x;
    x.y-=o.y;
    x.z-=o.z;
    y.x-=o.x;
    y.y-=o.y;
    y.z-=o.z;
    z.x-=o.x;
    z.y-=o.y;
    z.z-=o.z;
    // Normalising drops the 1:2:3 lengths; the columns are orthogonal only as far as the marker's
    // edges are.
    x.normalize();
    y.normalize();
    z.normalize();
    
    Matrix3f result2=new Matrix3f(
        x.x,  y.x, z.x,
        x.y,  y.y, z.y,
        x.z,  y.z, z.z);
    return result2;
  }
  
  /**
   * Runs the same corner search and sort as buildObjectRotationMatrix and returns the right-angle
   * corner as the origin; on failure it prints the same messages and returns the zero vector.
   */
  Vector3f getObjectOrigin(Ac3dObject src)
  {
    Point3f x=new Point3f();
    Point3f y=new Point3f();
    Point3f z=new Point3f();
    Point3f o=new Point3f();
    
    Point3f[] points=null;
    float[][] points2=null;
    
    Vector3f result=new Vector3f();
    points=src.getPoints();
    
    if (points.length!=4)
    {
      System.out.println("AC3DModel:getRotMatrix: wrong vertexx number in XYZObject "+src.getName());
      return result;
    }
    float dist[]=new float[3];
    
    // find rect corner
    int rectCorner=findRightAngleCorner(points[0],points[1],points[2],points[3]);
    if (rectCorner<0)
    {
      System.out.println("AC3DModel:getRotMatrix: wrong proportions in XYZObject "+src.getName());
      return result;      
    }
    Point3f plocal=new Point3f();
    plocal.set(points[0]);
    points[0].set(points[rectCorner]);
    points[rectCorner].set(plocal);
    dist=computeEdgeLengths(points[0],points[1],points[2],points[3]);
    float refdist=0.0f;
    // sort axis from smallest to biggest
    if (dist[0]>dist[1])
    {
      refdist=dist[1];
      dist[1]=dist[0];
      dist[0]=refdist;
      plocal.set(points[2]);
      points[2].set(points[1]);
      points[1].set(plocal);  
    }
    
    if (dist[0]>dist[2])
    {
      refdist=dist[2];
      dist[2]=dist[0];
      dist[0]=refdist;
      plocal.set(points[3]);
      points[3].set(points[1]);
      points[1].set(plocal);  
    }
    
    if (dist[1]>dist[2])
    {
      refdist=dist[2];
      dist[2]=dist[1];
      dist[1]=refdist;
      plocal.set(points[3]);
      points[3].set(points[2]);
      points[2].set(plocal);  
    }
    // normalize distances relative to the shortest edge
    dist[1]/=dist[0];
    dist[2]/=dist[0];
    dist[0]=1.0f;
    if ((dist[1]>1.9f)&&(dist[1]<2.1f))
    {
      dist[1]=2.0f;
    }
    if ((dist[2]>1.9f)&&(dist[2]<2.1f))
    {
      dist[2]=3.0f;
    }
    
    o.set(points[0]);
    x.set(points[2]);
    y.set(points[1]);
    z.set(points[3]);
    
    Vector3f result2=new Vector3f(o.x,o.y,o.z);
    return result2;
  }
  
  /**
   * Dispatches on the marker name like getRotationMatrix; any other name gets the zero vector.
   */
  Vector3f getOrigin(Ac3dObject src)
  {
    Vector3f result=new Vector3f();
    if (src.getName().compareTo("XYZGroup")==0)
      return getGroupOrigin(src);
    if (src.getName().compareTo("XYZObject")==0)
      return getObjectOrigin(src);
    return result;
  }
    
    
  
  /**
   * Returns the first point of the child named OCoord, or zero if there is none; with several, the
   * last one wins.
   */
  Vector3f getGroupOrigin(Ac3dObject src)
  {
    Point3f x=new Point3f();
    Point3f y=new Point3f();
    Point3f z=new Point3f();
    Point3f o=new Point3f();
    
    Point3f[] points=null;
    float[][] points2=null;
    
    for (Ac3dObject obj : (ArrayList<Ac3dObject>)src.getChildren())
    {
      if (obj.getName().compareTo("OCoord")==0)
      {
        points=obj.getPoints();
        o.x=points[0].x;
        o.y=points[0].y;
        o.z=points[0].z;
      }
    }
    Vector3f result=new Vector3f(o.x,o.y,o.z);
    return result;
  }
  
  /**
   * Distances from the first point to the second, third and fourth, in that order; callers pass
   * points[0] first, so dist[k] measures the edge to points[k+1].
   */
  float[] computeEdgeLengths(Point3f x,Point3f y,Point3f z,Point3f o)
  {
    float dist[]=new float[3];
    Point3f plocal=new Point3f();
    Vector3f vlocal=new Vector3f();
    
    plocal.set(x);
    plocal.sub(y);
    vlocal.set(plocal);
    dist[0]=vlocal.length();

    plocal.set(x);
    plocal.sub(z);    
    vlocal.set(plocal);
    dist[1]=vlocal.length();
    
    plocal.set(x);
    plocal.sub(o);
    vlocal.set(plocal);
    dist[2]=vlocal.length();    
    return dist;
  }
  
  /**
   * Tests each vertex as the corner and returns the index of the first that passes, or -1. Only
   * the first argument matters, because isRectangularCorner sorts the other three distances, so
   * the differing argument orders give the same test.
   */
  int findRightAngleCorner(Point3f x,Point3f y,Point3f z,Point3f o)
  {// find rectangular angle corner

    if (isRectangularCorner(x,y,z,o)==true)
       return 0;
    if (isRectangularCorner(y,x,z,o)==true)
       return 1;
    if (isRectangularCorner(z,y,x,o)==true)
       return 2;
    if (isRectangularCorner(o,y,z,x)==true)
       return 3;    
    
    return -1;
  }
  
  /**
   * Sorts the three distances from x and divides by the smallest; the corner passes when the
   * ratios lie strictly between 1.9 and 2.1 and between 2.9 and 3.1. Example: 1.0, 2.05 and 2.95
   * pass; 1, 2 and 2 fail. If x coincides with another vertex, dividing by 0 gives NaN or
   * Infinity, every comparison fails, and the result is false.
   */
  boolean isRectangularCorner(Point3f x,Point3f y,Point3f z,Point3f o)
  {// tests if edge proportions from this corner are 1:2:3
    float dist[]=new float[3];
    Point3f plocal=new Point3f();
    Vector3f vlocal=new Vector3f();
    
    plocal.set(x);
    plocal.sub(y);
    vlocal.set(plocal);
    dist[0]=vlocal.length();

    plocal.set(x);
    plocal.sub(z);    
    vlocal.set(plocal);
    dist[1]=vlocal.length();
    
    plocal.set(x);
    plocal.sub(o);
    vlocal.set(plocal);
    dist[2]=vlocal.length();
    
    float refdist=0.0f;
    // sort axis from smallest to biggest
    if (dist[0]>dist[1])
    {
      refdist=dist[1];
      dist[1]=dist[0];
      dist[0]=refdist;
    }
    
    if (dist[0]>dist[2])
    {
      refdist=dist[2];
      dist[2]=dist[0];
      dist[0]=refdist;
    }
    if (dist[1]>dist[2])
    {
      refdist=dist[2];
      dist[2]=dist[1];
      dist[1]=refdist;
    }
    dist[1]/=dist[0];
    dist[2]/=dist[0];
    dist[0]=1.0f;
    if ((dist[1]>1.9f)&&(dist[1]<2.1f)&&
        (dist[2]>2.9f)&&(dist[2]<3.1f))
      return true;
    else
      return false;
  }
  
  /**
   * Sets each point p to rot times (p + pos) for every type 1 object reached from src, writing
   * back into the Point3f objects from getPoints. Other objects pass the call to their children,
   * while a type 1 object's own children are not visited. Example: pos=(-1,0,0), identity rot,
   * p=(3,2,0) gives (2,2,0).
   */
  void transformPoints(Matrix3f rot,Vector3f pos,Ac3dObject src)
  {
    Matrix4f m=new Matrix4f(rot,pos,1);
    if (src.getType()==1)
    {
      Point3f[] points= src.getPoints(); 
      if (points!=null)
        for (int i=0;i<points.length;i++)
        {
          // translate, then rotate
          points[i].x+=pos.x;
          points[i].y+=pos.y;
          points[i].z+=pos.z;
          Vector3f shit;
          shit= new Vector3f(points[i].x,points[i].y,points[i].z);
          rot.transform(shit);
          points[i].x=shit.x;
          points[i].y=shit.y;
          points[i].z=shit.z;          
        }
      if (src.getName().compareTo("OCoord")==0)
        {
        }

      if (src.getName().compareTo("XCoord")==0)
      {
      }
      if (src.getName().compareTo("YCoord")==0)
      {
      }
      if (src.getName().compareTo("ZCoord")==0)
      {
      }

      if (src.getName().compareTo("smallBox")==0)
      {
      }
        
      return;
    }
          
    for (Ac3dObject child : (ArrayList<Ac3dObject>)src.getChildren())
    {
      transformPoints(rot,pos,child);
    }
  }
  
  /**
   * Walks a jME tree and stores each named TriMesh's centre of gravity under its name, filling and
   * returning the table passed in. Exact class-name tests mean subclasses of Node are not
   * descended and subclasses of TriMesh are not measured. A null spatial or null children list
   * leaves the table unchanged, and a repeated mesh name keeps the last centre.
   */
  public static Hashtable collectMeshCenters(Spatial what,Hashtable targetCollection)
  {
    
    if (what==null)
      return targetCollection;
    
    if (what.getClass().getName().equals("com.jme.scene.Node"))
    {
       List list=((Node)what).getChildren();
       if (list==null)
        return targetCollection;
       for (Object obj :list)
       {
         targetCollection.putAll(collectMeshCenters((Spatial)obj,targetCollection));
       }
       return targetCollection;
     }
    else
    {
      if (what.getClass().getName().equals("com.jme.scene.TriMesh"))
      {
        TriMesh shape=(TriMesh)what;
        if (what.getName()!=null)
        {
           targetCollection.put(what.getName(),computeCenterOfGravity(what));
        }
        
        return targetCollection;
      }
      return targetCollection;
       
    }    
  }
  
  
  /**
   * Averages the mesh vertices and adds the mesh's world translation; world rotation and scale are
   * not applied. A non-TriMesh, whose cast fails with a caught ClassCastException, or a vertex
   * count that is not a multiple of three gives the zero vector.
   */
  public static com.jme.math.Vector3f computeCenterOfGravity(Spatial model)
  {
    
    System.out.println("OdeColision: getMesgCG: "+model.getClass().getName());
    
    com.jme.math.Vector3f ps =new com.jme.math.Vector3f(0,0,0);
    
    TriMesh trimesh=null;
    try
    {
      trimesh=(TriMesh)model;
    } catch (Exception ex)
    {
      System.out.println("OdeColision: getMesgCG: "+model.getName()+" is not TriMesh, CG set to 0");
      return ps;
    }
    
    int vcount=trimesh.getVertexCount();
    
    if ((vcount%3)!=0)
    {
      System.out.println("OdeColision: getMesgCG: "+trimesh.getName()+" is not triangle array, CG set to 0");
      return ps;
    }
    
    FloatBuffer f =trimesh.getVertexBuffer();
    // Three floats per vertex are read from the start of the buffer; a buffer holding fewer throws
    // BufferUnderflowException.
    float[] fa=new float[3*vcount];
    int index=0;
    
    f.rewind();
    f.get(fa);
    
    // larger meshes only sample the first third of their vertices
    if (vcount>30)
      vcount=(vcount/3)-((vcount/3)%3);
    
    // vcount stays a multiple of three, so each step reads one whole triangle. Example: 60
    // vertices are cut to 20 - 2 = 18, so the first six triangles are summed; 30 or fewer are all
    // used.
    for (int i=0;i<vcount;i+=3)
    {// for each face
      index=(i+0)*3;
      ps.x+=(fa[index+0]);
      ps.y+=(fa[index+1]);
      ps.z+=(fa[index+2]);
      
      index=(i+1)*3;
      ps.x+=(fa[index+0]);
      ps.y+=(fa[index+1]);
      ps.z+=(fa[index+2]);

      index=(i+2)*3;
      ps.x+=(fa[index+0]);
      ps.y+=(fa[index+1]);
      ps.z+=(fa[index+2]);      
    }
    // An empty mesh passes the multiple-of-three test with a count of 0, and the division below
    // then gives NaN.
    com.jme.math.Vector3f trans=trimesh.getWorldTranslation();
    
    // average, then add world translation
    ps.x=((ps.x/((float)vcount))+trans.x);
    ps.y=((ps.y/((float)vcount))+trans.y);
    ps.z=((ps.z/((float)vcount))+trans.z);

    return ps;
  }
}
