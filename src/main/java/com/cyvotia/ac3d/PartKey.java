package com.cyvotia.ac3d;

/**
 * Key of a PartGroup: the material index and the SURF flags (low 4 bits the surface type, 0x10
 * smooth, 0x20 two sided) that the polygons of the group share.
 */
public class PartKey {

  int surfaceIndex;
  int flags;

  public PartKey(int p_surfaceIndex,int p_flags)
  {
    surfaceIndex=p_surfaceIndex;
    flags=p_flags;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof PartKey))
      return false;
    PartKey key=(PartKey)obj;
    return (key.surfaceIndex==surfaceIndex)&&(key.flags==flags);
  }

  public int hashCode()
  {
    return surfaceIndex*256+flags;
  }
}
