package com.cyvotia.ground;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;

import java.util.List;

import javax.vecmath.Tuple3f;

/**
 * The ground under a point: the flat ground level of the landscape, raised wherever the
 * landscape's control objects (their triangles) lie under the point. The heights it answers are
 * the heights of a point above that ground (negative below it). It also keeps the ground type
 * found under the last point: the tag of the object hit (a mesh named GroundType<n>, -1 when
 * untagged), or the landscape's default ground type where no object lies under the point.
 */
public class GroundManager {

  float groundLevel=0f;
  int defaultGroundType=0;
  Node controlNode=null;
  float groundType=0f;

  public void setDefaultGroundType(int type) {
    defaultGroundType=type;
  }

  public void setControlNode(Node node) {
    controlNode=node;
    if(controlNode!=null) controlNode.updateGeometricState(0f, true);
  }

  public void setGroundLevel(float level) {
    groundLevel=level;
  }

  /**
   * Height of the point above the ground under it.
   */
  public float getHeightAt(Tuple3f p) {
    Ray ray=new Ray(new Vector3f(p.x, p.y, p.z), new Vector3f(0f, -1f, 0f));
    nearest=Float.MAX_VALUE;
    groundType=defaultGroundType;
    findContact(controlNode, ray);
    float ground=groundLevel;
    if(nearest!=Float.MAX_VALUE && p.y-nearest>ground) ground=p.y-nearest;
    return p.y-ground;
  }

  public float getContactDistance() {
    return groundType;
  }

  float nearest=Float.MAX_VALUE;

  // nearest triangle under the ray's origin, in world coordinates, and its mesh's ground type
  void findContact(Spatial s, Ray ray) {
    if(s==null) return;
    if(s instanceof Node) {
      List<Spatial> children=((Node) s).getChildren();
      if(children==null) return;
      for(Spatial child : children) findContact(child, ray);
    } else if(s instanceof TriMesh) {
      TriMesh mesh=(TriMesh) s;
      Vector3f[] v={new Vector3f(), new Vector3f(), new Vector3f()};
      Vector3f hit=new Vector3f();
      for(int i=0; i<mesh.getTriangleCount(); i++) {
        mesh.getTriangle(i, v);
        for(int k=0; k<3; k++) mesh.localToWorld(v[k], v[k]);
        if(ray.intersectWhere(v[0], v[1], v[2], hit)) {
          float d=ray.getOrigin().y-hit.y;
          if(d<nearest) { nearest=d; groundType=groundTypeOf(mesh); }
        }
      }
    }
  }

  static float groundTypeOf(Spatial s) {
    String name=s.getName();
    if(name!=null && name.startsWith("GroundType")) {
      try { return Integer.parseInt(name.substring("GroundType".length())); } catch(Exception ex) { }
    }
    return -1f;
  }

  // the names its callers give getHeightAt and setGroundLevel
  public float getGroundLevel(Tuple3f p) { return getHeightAt(p); }
  public float getGroundHeight(Tuple3f p) { return getHeightAt(p); }
  public float heightAt(Tuple3f p) { return getHeightAt(p); }
  public float heightAbove(Tuple3f p) { return getHeightAt(p); }
  public float distanceAbove(Tuple3f p) { return getHeightAt(p); }
  public float getHeight(Tuple3f p) { return getHeightAt(p); }
  public float sampleHeight(Tuple3f p) { return getHeightAt(p); }
  public float getWeight() { return getContactDistance(); }
  public void setSource(float level) { setGroundLevel(level); }
  public void setLevel(float level) { setGroundLevel(level); }
  public void applyInput(float level) { setGroundLevel(level); }

}
