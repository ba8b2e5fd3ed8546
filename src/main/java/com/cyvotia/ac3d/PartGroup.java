package com.cyvotia.ac3d;

import java.util.ArrayList;

/**
 * The polygons of one object that share a material and the same SURF flags; each group becomes
 * one mesh or shape.
 */
public class PartGroup {

  private PartKey key;
  private ArrayList polygons=new ArrayList();

  public PartGroup(PartKey p_key)
  {
    key=p_key;
  }

  public ArrayList getPolygons()
  {
    return polygons;
  }

  public int getSurfaceIndex()
  {
    return key.surfaceIndex;
  }

  public boolean isDoubleSided()
  {
    return (key.flags&0x20)!=0;
  }

  public boolean isWireframe()
  {
    // surface types 1 (closed line) and 2 (line)
    return (key.flags&0x0F)!=0;
  }
}
