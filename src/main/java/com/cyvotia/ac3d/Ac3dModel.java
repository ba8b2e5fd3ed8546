package com.cyvotia.ac3d;

import java.net.URL;
import java.util.ArrayList;

/**
 * The contents of one AC3D file as read by ModelLoader: where it came from, its MATERIAL list
 * (as Ac3dSurface, in file order) and its top OBJECT.
 */
public class Ac3dModel {

  URL source;
  ArrayList surfaces=new ArrayList();
  Ac3dObject root=null;

  public Ac3dModel(URL p_source)
  {
    source=p_source;
  }
}
