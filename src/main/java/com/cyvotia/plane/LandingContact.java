package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.xith3d.scenegraph.BranchGroup;
import com.xith3d.scenegraph.Geometry;
import com.xith3d.scenegraph.Shape3D;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** Adjusts position and rotation of the body when its landing gear points touch the ground. */
public class LandingContact
{
 /**
  * Stays -1 until initVertices or initFromScene runs. settleOnGround reads index 0, so one of them
  * must be called first, with at least one point.
  */
 int vertexCount = -1;
 Point3f restPoints[];
 Point3f worldPoints[];

 Point3f tmpPoint = new Point3f();
 Point3f tmpPoint2 = new Point3f();

 Vector3f tmpVector= new Vector3f();
 Vector3f tmpVector2= new Vector3f();
 Vector3f tmpVector3= new Vector3f();
 Vector3f tmpVector4= new Vector3f();

 float groundHeights[];
 float contactAngles[];

 float tmpHeight=0.0f;
 float minDistance=0.0f;
 float scratch=0.0f;
 float lastHeight=0.0f;

 int sortPass=0;

 float groundGap=0.0f;

 PlaneData mesh = null;
 RigidBody heli = null;
 FlightModel state = null;
 PlaneModel sceneCtx = null;
 OrientationSnapshot shadowState = null;

 public int groundContactCount=0;

 Matrix3f rotation=null;
 float pendingLift=0.0f;

 int frameCount=0;

 volatile float blend=0.0f;

 /**
  * The scene must be non-null; planeData, body and controls are read from it here.
  */
 public LandingContact(FlightModel modelParam, PlaneModel scene)
 {
  state = modelParam;
  sceneCtx = scene;
  mesh = scene.planeData;
  heli = scene.body;
  shadowState = scene.controls;
 }

 /**
  * zeroGroundOffset always returns 0, so each gap is simply the world y of the point.
  */
 public void transformVertices(Matrix4f controls)
 {
  for (int i = 0; i < vertexCount; i++)
  {
   worldPoints[i].set(restPoints[i]);
   controls.transform(worldPoints[i]);
   groundHeights[i] = zeroGroundOffset(worldPoints[i]);
  }
 }

 /**
  * Lifts accumulate and are applied only once the total exceeds 0.003. For example, 0.002 then
  * 0.002 makes 0.004, applied on the second call. Below the threshold the world points are not
  * refreshed.
  */
 public void raiseAboveGround(float mDown)
 {
  System.out.println("move above ground="+mDown+" frame="+frameCount);

  pendingLift+=mDown;

  if(pendingLift>0.003f)
  {
   heli.predictedPosition.y=heli.predictedPosition.y+pendingLift;
   heli.setPosition(heli.predictedPosition);
   transformVertices(heli.getWorldMatrix());
   pendingLift=0.0f;
  }
 }

 /**
  * Exchange sort, ascending by gap, so index 0 ends up as the lowest point. The three arrays swap
  * together to stay aligned. contactAngles is not moved, so contactAngles[0] belongs to slot 0
  * rather than to a particular point.
  */
 public void sortByGroundDistance()
 {
  for(int i=0;i<vertexCount;i++)
  {
   for(int j=i+1;j<vertexCount;j++)
   {
    if(((worldPoints[i].y-groundHeights[i])>(worldPoints[j].y-groundHeights[j])))
    {
     {
      {
       tmpPoint = restPoints[i];
       tmpPoint2 = worldPoints[i];
       tmpHeight = groundHeights[i];

       restPoints[i] = restPoints[j];
       worldPoints[i] = worldPoints[j];
       groundHeights[i] = groundHeights[j];

       restPoints[j] = tmpPoint;
       worldPoints[j] = tmpPoint2;
       groundHeights[j] = tmpHeight;
      }
     }
    }
   }
  }
 }

 /**
  * Per-frame step: transform, sort, then either leave the ground or lift the body and resolve one
  * contact, two contacts, or more than two.
  */
 public void settleOnGround()
 {
  frameCount++;
  transformVertices(heli.getWorldMatrix());

  sortByGroundDistance();

  blend=0.0f;

  for(int i=0;i<vertexCount;i++)
  {
  }

  if(rotation==null)
  {
   rotation=new Matrix3f();
   rotation.setIdentity();
  }

  groundGap=worldPoints[0].y-groundHeights[0];
  if(groundGap>=0.0f)
  {
   //go back to flying code
   System.out.println("go back to flying code, frame="+frameCount);
   // Applies the rotation from the last contact frame once, then resets it to identity.
   // The latched tilt signs are then cleared.
   heli.multiplyRotation(rotation);
   rotation.setIdentity();

   for(int i=0;i<vertexCount;i++)
   {
    contactAngles[i]=0.0f;
   }
   return;
  }

  //raise helicopter to nearest vertex
  raiseAboveGround(-groundGap);


  groundContactCount=0;

  for(int i=0;i<vertexCount;i++)
  {
   // A point counts as touching within a tolerance of 0.01.
   if((worldPoints[i].y-groundHeights[i])<=0.01f)
   {
    groundContactCount++;
   }
  }
  System.out.println("Vert on the ground="+groundContactCount);

  rotation.setIdentity();

  blend=1.0f;

  if(groundContactCount==1)
  {

   float mult=1.0f;

   //tip towards this point until lift from ground
   Point3f newOriginalPoint = new Point3f();

   //test points for below ground top and bottom with sign for roll
   newOriginalPoint.set(worldPoints[0]);

   Matrix3f localWorldRotation=frameFromNormal(worldPoints[0],heli);


   newOriginalPoint.set(worldPoints[0]);
   float rotSign=tiltSign(newOriginalPoint,localWorldRotation,heli);

   {
    // The tilt direction is latched on the first contact frame and kept until the body leaves the
    // ground.
    if(contactAngles[0]==0.0f)
    {
     contactAngles[0]=rotSign;
    }

    // Weight is 1 for a point straight below the centre and 0 for one level with it. For example,
    // weight 0.75 gives a tilt of 200 × 0.25 = 50, times the sign.
    float weight=groundWeight(worldPoints[0],heli);
    //fix angle on ground
     rotation=solveTiltedFrame(worldPoints[0],contactAngles[0]*(200.0f*(1.0f-weight)),localWorldRotation,heli);

     heli.multiplyRotation(rotation);

    //get world point from rotation
    newOriginalPoint.set(restPoints[0]);
    // Shifting by the change in the contact point's world position keeps it fixed, so the body
    // pivots about it.
    heli.getWorldMatrix().transform(newOriginalPoint);

    //direction from vertex we turn around
    tmpVector.sub(worldPoints[0],newOriginalPoint);
    //move to ground, opposite force from rotation
    heli.predictedPosition.x = heli.predictedPosition.x + tmpVector.x;
    heli.predictedPosition.y = heli.predictedPosition.y + tmpVector.y;
    heli.predictedPosition.z = heli.predictedPosition.z + tmpVector.z;

    heli.setPosition(heli.predictedPosition);
    transformVertices(heli.getWorldMatrix());

    //bounce from ground tip
    heli.verticalVelocity.y=-heli.verticalVelocity.y*(0.3f+0.5f*weight);
   }

  }

  // The pivot is the projection of the body position onto the line through the two lowest points.
  if(groundContactCount==2)
  {
   Point3f newOriginalPoint = new Point3f();

   //closest point on the segment between the two contact points
   projectOntoSegment(heli.predictedPosition, worldPoints[0], worldPoints[1], newOriginalPoint);

   Vector3f v1 = new Vector3f();
   Vector3f v2 = new Vector3f();
   v1.sub(worldPoints[1],worldPoints[0]);
   v2.sub(newOriginalPoint,heli.predictedPosition);

   Point3f newOriginalPoint2 = new Point3f();

   //test points for below ground top and bottom with sign for roll
   newOriginalPoint2.set(newOriginalPoint);

   Matrix3f localWorldRotation=frameFromNormal(newOriginalPoint,heli);
   newOriginalPoint2.set(newOriginalPoint);
   float rotSign=tiltSign(newOriginalPoint2,localWorldRotation,heli);


   {
    if(contactAngles[0]==0.0f)
    {
     contactAngles[0]=rotSign;
    }
    float weight=groundWeight(newOriginalPoint2,heli);

     //roll towards ground
     rotation=rollFrameAboutZ(worldPoints[0],contactAngles[0]*(100.0f*(1.0f-weight)),localWorldRotation,heli);
     Point3f newOriginalPoint3 = new Point3f();

     //contact midpoint in body space
     newOriginalPoint3.set(newOriginalPoint);
     // Taken into body space before rotating, so its new world position can be found and the body
     // shifted back by the difference.
     heli.getInverseWorldMatrix().transform(newOriginalPoint3);
     heli.multiplyRotation(rotation);

     //get world point from rotation
     newOriginalPoint2.set(newOriginalPoint3);
     heli.getWorldMatrix().transform(newOriginalPoint2);

     //direction from vertex we turn around
     tmpVector.sub(newOriginalPoint,newOriginalPoint2);
     //move to ground, opposite force from rotation
     heli.predictedPosition.x = heli.predictedPosition.x + tmpVector.x;
     heli.predictedPosition.y = heli.predictedPosition.y + tmpVector.y;
     heli.predictedPosition.z = heli.predictedPosition.z + tmpVector.z;
     heli.setPosition(heli.predictedPosition);

     //bounce from ground tip
     heli.verticalVelocity.y=-heli.verticalVelocity.y*(0.2f+0.5f*weight);
   }
  }

  //completely level
  if(groundContactCount>2)
  {
   // With three or more contacts the tilt is cleared and a small downward velocity is set.
   heli.verticalVelocity.y=-0.01f;
   rotation.setIdentity();
  }
 }

 /**
  * Rolls about the lowest point and shrinks mult by 0.02 until no other point is below y = 0, or
  * mult reaches 0; that is at most about 51 passes. Checks y directly, not groundHeights. Also
  * overwrites the rotation field.
  */
 public Matrix3f solveTiltedFrame(Point3f p,float rotAngle,Matrix3f localWorldRotation,RigidBody heli)
 {
  Matrix3f dest = new Matrix3f();
  float mult=1.0f;
  Point3f tempPoint = new Point3f();
  Point3f vertx3f = new Point3f();
  float error=1.0f;

  //lock first point to ground, rotate about it, reduce the angle until no other point is below ground
  while (error == 1.0f)
  {


    rotation = rollFrameAboutZ(worldPoints[0], rotAngle * mult, localWorldRotation, heli);

    error = 0.0f;
    dest.set(heli.getRotation());
    dest.mul(rotation);

    //rotated position of the contact vertex
    vertx3f.set(restPoints[0]);
    dest.transform(vertx3f);
    vertx3f.add(heli.getPosition());

    //now make translated frame have vert0 at origin
    tmpVector.sub(worldPoints[0],vertx3f);     //translation in world space

    for(int i=1;i<vertexCount;i++)     //skip vertex[0] make contact
    {
     tempPoint.set(restPoints[i]);

      //rotate local vertex to local frame
      dest.transform(tempPoint);
      //move to world frame position
      tempPoint.add(heli.getPosition());
      //apply translation
      tempPoint.x+=tmpVector.x;
      tempPoint.y+=tmpVector.y;
      tempPoint.z+=tmpVector.z;

     if(tempPoint.y<0.0f)           //below ground rotate less
     {
      mult=mult-0.02f;
      error=1.0f;
      if(mult<0.0f)
      {
       mult=0.0f;
       error=0.0f;
      }
      break;
     }
    }
  }
  return rotation;
 }

 //rotation about the z axis of the given local frame
 public Matrix3f rollFrameAboutZ(Point3f vertx3f,float rotAngle,Matrix3f local,RigidBody heli)
 {
  Matrix3f tempMatrix = new Matrix3f();
  Matrix3f localInv = new Matrix3f();
  Matrix3f dest = new Matrix3f();

  localInv.invert(local);

  tempMatrix.setIdentity();
  tempMatrix.rotZ(rotAngle * 3.14f * state.bias / 180.0f);

  //get inverse and roll wheel frame, then roll it
  dest.setIdentity();
  dest.set(localInv);
  dest.mul(tempMatrix);
  dest.mul(local);
  return dest;
 }

 //sign of the roll that lowers the point
 public float tiltSign(Point3f p,Matrix3f localWorldRotation,RigidBody heli)
 {
  //test points for below ground top and bottom with sign for roll
  Matrix3f localInv=new Matrix3f();
  Matrix3f tempMatrix=new Matrix3f();
  Matrix3f dest=new Matrix3f();

  Point3f topPoint=new Point3f();
  Point3f bottomPoint=new Point3f();

  float didTilt=0.0f;
  float theSign=1.0f;

  localInv.invert(localWorldRotation);

  tempMatrix.setIdentity();
  tempMatrix.rotZ(0.1f *0.314f);
  {


   dest.setIdentity();
   dest.set(localInv);
   dest.mul(tempMatrix);
   dest.mul(localWorldRotation);

   topPoint.set(p);

   //go to local frame to rotate
   heli.getInverseWorldMatrix().transform(topPoint);
   dest.transform(topPoint);

   //go back out
   heli.getWorldMatrix().transform(topPoint);
  }
  tempMatrix.setIdentity();
  tempMatrix.rotZ(-0.1f *0.314f);
  {
   dest.setIdentity();
   dest.set(localInv);
   dest.mul(tempMatrix);
   dest.mul(localWorldRotation);

   bottomPoint.set(p);

   //go to local frame to rotate
   heli.getInverseWorldMatrix().transform(bottomPoint);
   dest.transform(bottomPoint);

   //go back out
   heli.getWorldMatrix().transform(bottomPoint);
  }
  if (topPoint.y <= bottomPoint.y)
  {
   theSign = -1.0f;
  }
  return theSign;
 }


 //1 minus the ratio of horizontal distance to total distance from the body center
 public float groundWeight(Point3f p,RigidBody heli)
 {
  Vector3f framePosition=new Vector3f();

  Vector3f projVector=new Vector3f();

  Point3f centroidPoint=new Point3f(0.0f,0.0f,0.0f);

  //body center in world space
  heli.getWorldMatrix().transform(centroidPoint);

  framePosition.sub(p,centroidPoint);
  projVector.set(framePosition);

  projVector.y=0.0f;
  float scale=1.0f-projVector.length()/framePosition.length();

  return scale;

 }
 //turn axis to up position of heli
 public Matrix3f frameFromNormal(Point3f pNorm,RigidBody heli)
 {
  Point3f centroidPoint=new Point3f(0.0f,0.0f,0.0f);

  float epsilon=3.0f;   //dont allow axis to overlap
  Matrix3f identity=new Matrix3f();
  identity.setIdentity();

  Vector3f dir=new Vector3f();
  Vector3f up=new Vector3f();
  Vector3f right=new Vector3f();

  //body center in world space
  heli.getWorldMatrix().transform(centroidPoint);

  //direction from center to the point
  dir.sub(pNorm,centroidPoint);
  up.set(0.0f,1.0f,0.0f);

  //axis to paralell? may distort the basis substantially
  dir.normalize();up.normalize();
  float ang1=180.0f*(dir.angle(up))/3.14f;
  if((ang1<epsilon)||(ang1>(180.0f-epsilon)))
  {
   //if close to parallel rotate axis about a little
   up.set(1.0f,2.0f,0.0f);up.normalize();
  }

  right.cross(dir,up);
  // Recomputed from dir and right, making all three axes perpendicular.
  up.cross(dir,right);
  up.normalize();right.normalize();

  Matrix3f worldMatHeli= new Matrix3f();

  // Only the rotation part is taken; translation must not move direction vectors.
  heli.getInverseWorldMatrix().get(worldMatHeli);
  worldMatHeli.transform(dir);
  worldMatHeli.transform(up);
  worldMatHeli.transform(right);

  Matrix3f localToWorld=new Matrix3f(dir.x,dir.y,dir.z,
                                    up.x,up.y,up.z,
                                    right.x,right.y,right.z);
  Vector3f trans=new Vector3f();

  trans.set(up);
  localToWorld.transform(trans);
  return localToWorld;

 }

 //return nearest point on segment given a point not on segment
 float projectOntoSegment(Point3f pointA, Point3f pointB1, Point3f pointB2,Point3f destPoint)
 {
  float magSquared = 0.0f;
  Vector3f proj=new Vector3f();

  proj.sub(pointB1, pointB2);

  //compute magnitude
  magSquared = (proj.lengthSquared());

  float dot = (pointB1.x - heli.predictedPosition.x) * (pointB2.x - pointB1.x) + (pointB1.y -
   heli.predictedPosition.y) * (pointB2.y - pointB1.y) +
   (pointB1.z - heli.predictedPosition.z) * (pointB2.z - pointB1.z);

  // Position along segment to the closest point .
  float closest = dot /magSquared;

  destPoint.x = pointB1.x - closest * (pointB2.x - pointB1.x);
  destPoint.y = pointB1.y - closest * (pointB2.y - pointB1.y);
  destPoint.z = pointB1.z - closest * (pointB2.z - pointB1.z);

  return closest;
 }
 /**
  * Rows are dir×right, dir and right. They are orthonormal only if the inputs are perpendicular.
  * Overwrites the shared tmp vectors.
  */
 public Matrix3f basisFromVectors(Point3f centerPoint,Vector3f rightParam,Vector3f dirVec,Vector3f upVec)
 {
  tmpVector3.set(rightParam);
  tmpVector2.set(dirVec);
  tmpVector3.normalize();
  tmpVector2.normalize();

  tmpVector.cross(tmpVector2,tmpVector3);
  tmpVector.normalize();

  //solve back out new rotation matrix
  Matrix3f ret = new Matrix3f(tmpVector.x,tmpVector.y,tmpVector.z,
                              tmpVector2.x,tmpVector2.y,tmpVector2.z,
                              tmpVector3.x,tmpVector3.y,tmpVector3.z);
  return ret;
 }
 /**
  * The ground is the flat plane y = 0.
  */
 public float zeroGroundOffset(Point3f po)
 {
  return 0.0f;
 }

 /**
  * The count comes from initialPoints but the coordinates from points, so points needs at least
  * that many entries.
  */
 public void initVertices(PlaneData r)
 {

  vertexCount = r.initialPoints.length;
  System.out.println("unique vert count="+vertexCount);
  restPoints = new Point3f[vertexCount];
  worldPoints = new Point3f[vertexCount];
  groundHeights = new float[vertexCount];
  contactAngles = new float[vertexCount];

  for (int i = 0; i < vertexCount; i++)
  {
   restPoints[i] = new Point3f();
   worldPoints[i] = new Point3f();

   restPoints[i].set(r.points[i]);
   contactAngles[i]=0.0f;
  }
 }

 /**
  * Matches only the exact Shape3D class name, not subclasses, and each shape needs geometry.
  * Point3f equality merges only exact duplicates. HashSet order is unspecified, so the index order
  * of the points varies.
  */
 public void initFromScene(BranchGroup landingGearGroup)
 {
  Point3f p3f;

  //collect the distinct landing gear points of the scene shapes
  Set<Point3f> dupVerts=new HashSet();

  Enumeration e = landingGearGroup.getAllChildren();
  while(e.hasMoreElements())
  {
   Object o = e.nextElement();
   if (o.getClass().getName().equals("com.xith3d.scenegraph.Shape3D"))
   {
    Shape3D s3dLocal = (Shape3D) o;
    Geometry jd = s3dLocal.getGeometry();
    for (int i = 0; i < jd.getVertexCount(); i++)
    {
     p3f = new Point3f();
     jd.getVertex(i, p3f);
     dupVerts.add(p3f);
    }
   }

   else
   {
    System.out.println(o.getClass().getName());
   }
  }



  //count unique points
  vertexCount=dupVerts.size();

  //init final arrays
  restPoints = new Point3f[vertexCount];
  worldPoints = new Point3f[vertexCount];
  groundHeights = new float[vertexCount];
  contactAngles = new float[vertexCount];

  for(int i=0;i<vertexCount;i++)
  {
   restPoints[i]=new Point3f();
   worldPoints[i] = new Point3f();
   contactAngles[i]=0.0f;
  }

  Iterator it= dupVerts.iterator();
  int i=0;
  while(it.hasNext())
  {
   restPoints[i]=(Point3f)it.next();
   i++;
  }
 }
}
