package com.cyvotia.ac3d;

import javax.vecmath.Color3f;

/**
 * One AC3D MATERIAL line: rgb (diffuse), amb, emis, spec, shi and trans. Surfaces refer to it by
 * its index in the file's material list.
 */
public class Ac3dSurface {

  private Color3f diffuse;
  private Color3f ambient;
  private Color3f emissive;
  private Color3f specular;
  private float shininess;
  private float transparency;

  public Ac3dSurface(Color3f p_diffuse,Color3f p_ambient,Color3f p_emissive,Color3f p_specular,float p_shininess,float p_transparency)
  {
    diffuse=p_diffuse;
    ambient=p_ambient;
    emissive=p_emissive;
    specular=p_specular;
    shininess=p_shininess;
    transparency=p_transparency;
  }

  public Color3f getDiffuse()
  {
    return diffuse;
  }

  public Color3f getAmbient()
  {
    return ambient;
  }

  public Color3f getEmissive()
  {
    return emissive;
  }

  public Color3f getSpecular()
  {
    return specular;
  }

  public float getShininess()
  {
    return shininess;
  }

  public float getTransparency()
  {
    return transparency;
  }
}
