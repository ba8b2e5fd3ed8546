package com.cyvotia.ac3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.vecmath.Point3f;

/**
 * One AC3D OBJECT. Type 1 ("poly") carries vertices and surfaces; world (0), group (2) and light
 * (3) objects only hold children. The vertices are kept in model coordinates (the loc and rot of
 * the object and its parents already applied), and the triangles are grouped by material and
 * SURF flags.
 */
public class Ac3dObject {

  private String name;
  private int type;
  private ArrayList children=new ArrayList();
  Point3f[] vertices=new Point3f[0];
  // the vertices as read; prepare() starts every build from them
  private Point3f[] readVertices=new Point3f[0];
  private LinkedHashMap partGroups=new LinkedHashMap();
  private String texturePath;
  private String textureName;
  private float scaleU=1;
  private float scaleV=1;
  private float offsetU=0;
  private float offsetV=0;
  // AC3D's default crease angle, for files without a crease line
  private float crease=61.0f;

  public Ac3dObject(int p_type)
  {
    type=p_type;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String p_name)
  {
    name=p_name;
  }

  public int getType()
  {
    return type;
  }

  public ArrayList getChildren()
  {
    return children;
  }

  public Point3f[] getPoints()
  {
    return vertices;
  }

  public Point3f[] getVertices()
  {
    return vertices;
  }

  public LinkedHashMap getPartGroups()
  {
    return partGroups;
  }

  public String getTexturePath()
  {
    return texturePath;
  }

  public String getTextureName()
  {
    return textureName;
  }

  /** The crease angle in degrees: smooth normals are averaged only across smaller angles. */
  public float getRotationDegrees()
  {
    return crease;
  }

  public float getOffsetU()
  {
    return offsetU;
  }

  public float getOffsetV()
  {
    return offsetV;
  }

  public float getScaleU()
  {
    return scaleU;
  }

  public float getScaleV()
  {
    return scaleV;
  }

  /**
   * Puts back the vertices as read, in this object and all below it. The builds move points into
   * marker frames in place, so each build starts from the file's points.
   */
  public void prepare()
  {
    vertices=new Point3f[readVertices.length];
    for (int i=0;i<readVertices.length;i++)
      vertices[i]=new Point3f(readVertices[i]);
    for (Ac3dObject child : (ArrayList<Ac3dObject>)children)
      child.prepare();
  }

  void setVertices(Point3f[] points)
  {
    readVertices=points;
    prepare();
  }

  void setTexture(String path,String p_name)
  {
    texturePath=path;
    textureName=p_name;
  }

  void setTextureRepeat(float u,float v)
  {
    scaleU=u;
    scaleV=v;
  }

  void setTextureOffset(float u,float v)
  {
    offsetU=u;
    offsetV=v;
  }

  void setCrease(float angle)
  {
    crease=angle;
  }

  /** Files a triangle in the part group of its material and SURF flags. */
  void addPolygon(int surfaceIndex,int flags,Polygon polygon)
  {
    PartKey key=new PartKey(surfaceIndex,flags);
    PartGroup group=(PartGroup)partGroups.get(key);
    if (group==null)
    {
      group=new PartGroup(key);
      partGroups.put(key,group);
    }
    group.getPolygons().add(polygon);
  }
}
