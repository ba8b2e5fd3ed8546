/*
 * Builds and updates a flat ground shadow of a model's scene graph. build walks the model's
 * transform tree twice and copies every shape except the propeller parts into two flat groups of
 * world-space triangle meshes. propGroup keeps that source copy untouched, while shadowGroup is
 * the displayed copy under a new root transform group. Each refreshShadow rotates the source
 * vertices by the body's current rotation, sets their height to zero and writes them into the
 * matching shadow shapes, while updateTransform places the root through a camera controller.
 * Refresh and placement do nothing until build has run with a non-null root.
 */
package com.cyvotia.plane;

import com.cyvotia.ac3d.TextureLoader2;
import com.cyvotia.core.CameraController;
import com.xith3d.scenegraph.Appearance;
import com.xith3d.scenegraph.BranchGroup;
import com.xith3d.scenegraph.ColoringAttributes;
import com.xith3d.scenegraph.GeomDataInterface;
import com.xith3d.scenegraph.Geometry;
import com.xith3d.scenegraph.Material;
import com.xith3d.scenegraph.PolygonAttributes;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.TextureAttributes;
import com.xith3d.scenegraph.Transform3D;
import com.xith3d.scenegraph.TransformGroup;
import com.xith3d.scenegraph.TransparencyAttributes;
import com.xith3d.scenegraph.TriangleArray;

import java.net.URL;
import java.util.Enumeration;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;

/**
 * Keep in mind that the Shadow scene graph is same as Planemodel graph, they run parallel, I do not rotate shadow shape, I copy rotated shape over.
 * My rotation positions poly in space, it cannot be a sequence of rotating the shape because the geometry is repeatedly copied over.
 */
public class ShadowBuilder
{

 /**
  * Created lazily by whichever of transformShape or copyShadowGeometry runs first, then shared by
  * every shadow shape, so that method's texture path is the one used.
  */
 Appearance shadowAppearance = null;

 /**
  * Displayed copy whose vertex data is overwritten on each refresh; only this group is attached
  * under the root.
  */
 BranchGroup shadowGroup = new BranchGroup();

 /**
  * Source copy left in unrotated world space; its children are paired one to one with
  * shadowGroup's by position.
  */
 BranchGroup propGroup   = new BranchGroup();

 /**
  * Stays null until build succeeds, which the null checks in updateTransform and refreshShadow
  * rely on.
  */
 TransformGroup shadowRootGroup = null;

 

 public ShadowBuilder()
 {
 }

 public BranchGroup getShadowGroup()
 {
  return shadowGroup;
 }

 public TransformGroup getRootGroup()
 {
  return shadowRootGroup;
 }

 public void updateTransform(RigidBody body,float bias,float slowSpeed,float platformSpeed)
 {
  if(shadowRootGroup==null)
  {
   return;
  }
  new CameraController(body.world).alignToTerrainFrom(shadowRootGroup,body);
 }

 public void build(RigidBody body,TransformGroup rootGroup)
 {

  if (rootGroup == null)
  {
   return;
  }
  // Fresh groups on each build, so a rebuild replaces the old shapes instead of appending; anyone
  // holding the old group or root must fetch the new ones through the getters.
  shadowGroup=new BranchGroup();
  propGroup=new BranchGroup();

  // The same traversal run twice gives both groups equal child counts in the same order, which
  // copyShadowGeometry's pairing needs.
  copyPropShapes(body,shadowGroup, rootGroup);
  copyPropShapes(body,propGroup, rootGroup);

  shadowRootGroup = new TransformGroup();
  shadowRootGroup.addChild(shadowGroup);


 }

 public void refreshShadow(RigidBody body)
 {
  if (shadowRootGroup == null)
  {
   return;
  }
  copyShadowGeometry(body,shadowGroup,propGroup);
 }

 public void copyPropShapes(RigidBody body,BranchGroup toShadowGroup, TransformGroup fromRootGroup)
 {

  Shape3D s3d = new Shape3D();

  if (fromRootGroup == null)
  {
   return;
  }


  Enumeration e = fromRootGroup.getAllChildren();
  boolean copy = true;
  while (e.hasMoreElements())
  {
   Object o = e.nextElement();

   // The test asks whether the placeholder is an instance of the child's class, so it matches
   // children whose class is Shape3D itself; a subclass of Shape3D fails it and goes on to the
   // TransformGroup check.
   if (o.getClass().isInstance(s3d))
   {
    Shape3D s = (Shape3D) o;
    copy = true;

    // Propeller shapes are left out by name, compared ignoring case, for the base name and the
    // suffixes 1 to 3; any other name is copied.
    if (s.getName().equalsIgnoreCase("PropDisk"))
    {
     copy = false;
    }

    if (s.getName().equalsIgnoreCase("Prop"))
    {
     copy = false;
    }

    if (s.getName().equalsIgnoreCase("PropDisk1"))
    {
     copy = false;
    }

    if (s.getName().equalsIgnoreCase("Prop1"))
    {
     copy = false;
    }


    if (s.getName().equalsIgnoreCase("PropDisk2"))
    {
     copy = false;
    }

    if (s.getName().equalsIgnoreCase("Prop2"))
    {
     copy = false;
    }

    if (s.getName().equalsIgnoreCase("PropDisk3"))
    {
     copy = false;
    }

    if (s.getName().equalsIgnoreCase("Prop3"))
    {
     copy = false;
    }



    if(copy)
    {
     Shape3D s3dNew = new Shape3D();
     //copy only non-moving prop

     transformShape(fromRootGroup,s3dNew, s);
     // The copy is flat: nested transform groups are not recreated, and each shape's coordinates
     // already carry its full world transform.
     toShadowGroup.addChild(s3dNew);

    }

   }

   else if (o instanceof TransformGroup)
   {
    TransformGroup tg = (TransformGroup) o;
    copy = true;
    // Skipping a propeller transform group skips its whole subtree, because recursion only happens
    // when copy stays true.
    if (tg.getName().equalsIgnoreCase("PropDisk_tg"))
    {
     copy = false;
    }

    if (tg.getName().equalsIgnoreCase("Prop_tg"))
    {
     copy = false;
    }


    if (tg.getName().equalsIgnoreCase("PropDisk1_tg"))
    {
     copy = false;
    }

    if (tg.getName().equalsIgnoreCase("Prop1_tg"))
    {
     copy = false;
    }

    if (tg.getName().equalsIgnoreCase("PropDisk2_tg"))
    {
     copy = false;
    }

    if (tg.getName().equalsIgnoreCase("Prop2_tg"))
    {
     copy = false;
    }


    if (tg.getName().equalsIgnoreCase("PropDisk3_tg"))
    {
     copy = false;
    }

    if (tg.getName().equalsIgnoreCase("Prop3_tg"))
    {
     copy = false;
    }



    if(copy)
    {

    //copy only non-moving parts
    copyPropShapes(body,toShadowGroup, (TransformGroup) o);
    }
   }

  }

 }



 /**
  * Fills s3dNew with a coordinates-only copy of s's triangles, moved by the local-to-vworld
  * transform of the group holding s. A shape without geometry leaves s3dNew empty, but the caller
  * still adds it, so both groups keep the same child count and copyShadowGeometry skips that pair.
  */
 public void transformShape(TransformGroup localToVworldGroup,Shape3D s3dNew, Shape3D s)
 {
  if (shadowAppearance == null)
  {
   shadowAppearance = new Appearance();
   shadowAppearance = createShadowAppearance(true, 0.0f,"Data/HeliTemplate1/data/shade.jpg");

  }

  TriangleArray ta = (TriangleArray) s.getGeometry();
  if (ta == null)
  {
   return;
  }
  TriangleArray taNew = null;
  // The shape's geometry must be a TriangleArray for the cast above to succeed.
  int vertexCount = ta.getNumVertices();
  taNew = new TriangleArray(vertexCount, TriangleArray.COORDINATES);


  Point3f vertx3f[] = new Point3f[vertexCount];
  for (int i = 0; i < vertx3f.length; i++)
  {
   vertx3f[i] = new Point3f();
  }

  //start with empty points
  taNew.setCoordinates(0,vertx3f);

  s3dNew.addGeometry(taNew);
  Geometry descriptionNew = s3dNew.getGeometry();
  TriangleArray taCopy = (TriangleArray) descriptionNew;

  Point3f newVertex[] = new Point3f[vertexCount];

  GeomDataInterface coordinateDataNew = taCopy.getCoordinateData();
  GeomDataInterface coordinateData = ta.getCoordinateData();
  // count is a number of floats, read as xyz triples below; three vertices give count 9 and three
  // loop passes.
  int count = coordinateData.getCount();

  float oldVertex[] = new float[count];
  float newVertex1[] = new float[count];
  float oldVertex1[] = coordinateData.getFloatData();
  for (int i = 0; i < count; i++)
  {
   oldVertex[i] = oldVertex1[i];
  }

  //move vertices into world space
  Transform3D localToVworld= localToVworldGroup.getLocalToVworld();
  Matrix3f rot=new Matrix3f();
  localToVworld.getRotation(rot);

  // The full transform includes translation, so a vertex at (0,1,0) under a group moved by (2,0,0)
  // is stored as (2,1,0).
  for (int i = 0; i < oldVertex.length / 3; i++)
  {
   Point3f v = new Point3f(oldVertex[i * 3], oldVertex[i * 3 + 1],oldVertex[i * 3 + 2]);
   localToVworld.transform(v);
   {
    oldVertex[i * 3] = v.x;
    oldVertex[i * 3 + 1] = v.y;
    oldVertex[i * 3 + 2] = v.z;
   }
  }

  coordinateDataNew.setFloats(0, oldVertex);
  //set up new shape geometry
  s3dNew.setGeometry(taCopy);
  s3dNew.setAppearance(shadowAppearance);


 }

 /**
  * Children are paired by position. Both groups must hold only Shape3D children, and propGroup
  * needs at least as many as shadowGroup. The source is always the untouched world-space copy, so
  * each call applies the body rotation once instead of piling it onto the previous frame.
  */
 void copyShadowGeometry(RigidBody body,BranchGroup shadowGroup,BranchGroup propGroup)
 {

  if(shadowAppearance==null)
  {
   shadowAppearance =new Appearance();
   shadowAppearance = createShadowAppearance(true,0.0f,"models/raptor60/data/shade.jpg");
  }
  Enumeration shadowShapes=shadowGroup.getAllChildren();
  Enumeration propShapes=propGroup.getAllChildren();
  Object obj1;
  Object obj2;
  Shape3D shapeOld,shapeNew;

  while(shadowShapes.hasMoreElements())
  {
   obj1=shadowShapes.nextElement();
   obj2=propShapes.nextElement();
   shapeOld=(Shape3D)obj1;
   shapeNew=(Shape3D)obj2;
   Appearance ap=shapeNew.getAppearance();

   TriangleArray taOld=(TriangleArray)shapeOld.getGeometry();
   TriangleArray taNew=(TriangleArray)shapeNew.getGeometry();

   if(taNew==null)
   {
    continue;
   }

   // Vertex count of the source shape; the paired shadow shape was built from the same geometry.
   int num=taNew.getNumVertices();
   Point3f vertexNew3f[]=new Point3f[num];


   GeomDataInterface shadowCoordinates=taOld.getCoordinateData();
   GeomDataInterface propCoordinates=taNew.getCoordinateData();

   // count comes from the shadow shape but the data from the source shape; they match because both
   // were copied from the same original.
   int count=shadowCoordinates.getCount();
   float flatVertices[]=new float[count];
   float tex3[]=new float[count];
   float propVertices[]=propCoordinates.getFloatData();

   for (int i = 0; i < count; i++)
   {
    flatVertices[i]=propVertices[i];
   }

   //flatten the rotated vertices onto the ground plane
   for(int i=0;i<count/3;i++)
   {
    // Only the body rotation is applied, with no translation, and then the height is dropped. With
    // a rotation of 90 degrees about z, (1,2,0) becomes (-2,1,0) and is stored as (-2,0,0).
    Point3f v=new Point3f(flatVertices[i*3],flatVertices[i*3+1],flatVertices[i*3+2]);
    body.getRotation().transform(v);
    {
     flatVertices[i * 3] = v.x;
     flatVertices[i * 3 + 1] =-0.0f;
     flatVertices[i * 3 + 2] = v.z;
    }
   }

   // Writes into the displayed shape's own coordinate data, then reattaches that geometry and the
   // shared appearance.
   shadowCoordinates.setFloats(0,flatVertices);
   shapeOld.setGeometry(taOld);
   shapeOld.setAppearance(shadowAppearance);



  }

 }
 /**
  * If loading the texture throws anything, the exception is swallowed and the appearance is
  * returned without a texture. A null texturePath sets no texture at all.
  */
 public Appearance createShadowAppearance(boolean addTexture,float alpha,String texturePath)
 {
  Appearance ans=new Appearance();
  TextureAttributes ta=new TextureAttributes();
  ColoringAttributes ca=new ColoringAttributes();
  PolygonAttributes pa=new PolygonAttributes();
  Material m = new Material();

  // Lit mid-gray material with no specular color, modulated by the texture.
  m.setLightingEnable(true);
  m.setAmbientColor(new Color3f(0.5f, 0.5f, 0.5f));
  m.setDiffuseColor(new Color3f(0.5f,0.5f,0.5f));
  m.setEmissiveColor(new Color3f(0.5f,0.5f,0.5f));
  m.setSpecularColor(new Color3f(0.0f,0.0f,0.0f));
  m.setShininess(100.0f);
  m.setColorTarget(Material.DIFFUSE);

   // alpha becomes the transparency value, blended with source alpha against one minus source
   // alpha.
   TransparencyAttributes transparency=new TransparencyAttributes
       (TransparencyAttributes.BLENDED,alpha,TransparencyAttributes.BLEND_SRC_ALPHA,TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);

   ta.setTextureMode(TextureAttributes.MODULATE);

   ca.setShadeModel(ColoringAttributes.SHADE_FLAT);

   // With no culling, a flattened triangle is drawn whatever its winding ends up being.
   pa.setCullFace(PolygonAttributes.CULL_NONE);
   pa.setBackFaceNormalFlip(true);
   pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);

   ans.setMaterial(m);
   ans.setTextureAttributes(ta);
   ans.setColoringAttributes(ca);
   ans.setPolygonAttributes(pa);
   ans.setTransparencyAttributes(transparency);

   if(texturePath==null)
   {
    ans.setTexture(null);
   }
   else
   {
    try
    {
     // The path is resolved through the system class loader, so the texture must be on the class
     // path.
     URL textureUrl=ClassLoader.getSystemResource(texturePath);
     ans.setTexture(TextureLoader2.loadTexture(textureUrl));
    }
    catch(Exception e)
    {
    }

   }
   return ans;

 }



}
