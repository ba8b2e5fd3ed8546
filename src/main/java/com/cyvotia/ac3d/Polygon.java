package com.cyvotia.ac3d;

/**
 * One triangle of an AC3D SURF: indices into its object's vertices, one (u,v) pair per index, and
 * whether the surface is smooth shaded.
 */
public class Polygon {

  private Ac3dObject part;
  private int[] vertexIndices;
  private float[][] texCoords;
  private boolean smooth;

  public Polygon(Ac3dObject p_part,int[] p_vertexIndices,float[][] p_texCoords,boolean p_smooth)
  {
    part=p_part;
    vertexIndices=p_vertexIndices;
    texCoords=p_texCoords;
    smooth=p_smooth;
  }

  public int[] getVertexIndices()
  {
    return vertexIndices;
  }

  public float[][] getTexCoords()
  {
    return texCoords;
  }

  public boolean isSmooth()
  {
    return smooth;
  }

  public Ac3dObject getPart()
  {
    return part;
  }
}
