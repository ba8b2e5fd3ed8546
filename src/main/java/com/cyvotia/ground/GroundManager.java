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
 * the heights of a point above that ground (negative below it).
 */
public class GroundManager {

  float groundLevel=0f;
  int defaultGroundType=0;
  Node controlNode=null;
  /**
   * Distance from the last point asked about down to the control object under it, or
   * Float.MAX_VALUE when none lies under it.
   */
  float contactDistance=Float.MAX_VALUE;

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
    contactDistance=Float.MAX_VALUE;
    findContact(controlNode, ray);
    float ground=groundLevel;
    if(contactDistance!=Float.MAX_VALUE && p.y-contactDistance>ground) ground=p.y-contactDistance;
    return p.y-ground;
  }

  public float getContactDistance() {
    return contactDistance;
  }

  // nearest triangle under the ray's origin, in world coordinates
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
          if(d<contactDistance) contactDistance=d;
        }
      }
    }
  }

  // the names its callers give getHeightAt and setGroundLevel
  public float getGroundLevel(Tuple3f p) { return getHeightAt(p); }
  public float getGroundHeight(Tuple3f p) { return getHeightAt(p); }
  public float heightAt(Tuple3f p) { return getHeightAt(p); }
  public float heightAbove(Tuple3f p) { return getHeightAt(p); }
  public float distanceAbove(Tuple3f p) { return getHeightAt(p); }
  public float getHeight(Tuple3f p) { return getHeightAt(p); }
  public void setSource(float level) { setGroundLevel(level); }
  public void setLevel(float level) { setGroundLevel(level); }

}
