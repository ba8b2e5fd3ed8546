package com.cyvotia.heli;

import com.jme.scene.TriMesh;

import java.nio.FloatBuffer;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A general lift/drag surface physics part
 *
 */
public class LiftSurface  extends PhysicsPart{
	
	TriMesh wingMesh=null;


	// additional non-file model params
	WingSurface model=null;
	String meshName=null;
	

	// additional model parameters
	float propWashCoef=0f;
	float liftCoef=1f;
	float dragCoef=1f;
	float inducedDragCoef=1f;
	float airfoilIndex=1;
	String airfoilName="NACA-0009";
	Matrix3f rotation=new Matrix3f();
	Vector3f position3=new Vector3f();
	
	// thrust wash parts
	String thrustWashName="notdefined";
	PhysicsPropeller thrustWash=null;
	Vector3f thrustVector=new Vector3f();
	com.jme.math.Vector3f forcePoint=new com.jme.math.Vector3f();
	com.jme.math.Vector3f forceVector=new com.jme.math.Vector3f();
	com.jme.math.Vector3f upAxis=new com.jme.math.Vector3f(0.0f,1.0f,0.0f);
	com.jme.math.Matrix3f worldRotation=null;
	com.jme.math.Vector3f upVector=new com.jme.math.Vector3f(0.0f,1.0f,0.0f);
	private com.jme.math.Vector3f totalForce=new com.jme.math.Vector3f();
	float propWashDistanceCoef=0.4f;
	float propWashRange=10.0f;
	float forceThreshold=1000.0f;

	public LiftSurface(String text1, String instanceName) {
		super(text1,instanceName);
	}

	public LiftSurface(String instanceName) {
		super("liftsurface",instanceName);
	}

	/**
	 * Order matters: the pose is refreshed first, then the offset and forces are computed, then
	 * the result is applied at the pressure centre.
	 */
	@Override
	public void update(com.cyvotia.plane.PlaneModel simulation)
	{
		if(isDisabled()||model==null) return;

		updateFrame();

		
		// the offset is a velocity: start from still air (the body's position is no velocity)
		totalForce.x=0;
		totalForce.y=0;
		totalForce.z=0;
	
		////////////////////////
		// prop/thrust wash logic
		////////////////////////
		if(thrustWash!=null){
			float coef=(-0.4f)*propWashCoef;
			// A zero distance coefficient skips the falloff and applies the full wash.
			if(this.propWashDistanceCoef!=0){

				javax.vecmath.Vector3f relPos=new javax.vecmath.Vector3f(model.getVelocity());
				relPos.sub(simulation.body.velocity);

				// The clamp keeps range above zero for the division below. It writes back, so
				// writeParams saves the clamped value.
				if(propWashDistanceCoef<0.0001f) propWashDistanceCoef=0.0001f;
				if(propWashDistanceCoef>20.0f) propWashDistanceCoef=20.0f;
				float range=this.propWashRange*propWashDistanceCoef;

				float len=relPos.length();
				if(len>range) len=range;

				// Linear falloff on relative speed. propWashRange 10 and coefficient 0.4 give
				// range 4. A speed of 1 keeps 0.75 of coef; 4 or more gives 0.
				coef*=(1.0f-(len/range));

			}
			
			com.jme.math.Vector3f fVector=new com.jme.math.Vector3f(thrustWash.getForceVector());
			fVector.multLocal(coef);
			totalForce.x+=fVector.x;
			totalForce.y+=fVector.y;
			totalForce.z+=fVector.z;
			
		}
		////////////////////////
		

		
		
		// update the model with any thrust wash changes 
		model.setOffset(
				totalForce.x,
				totalForce.y,
				totalForce.z);

		model.updateForces(simulation.body);
		if(debugLevel==1){
			model.drawOutline(simulation.world.settings, simulation.body);
			model.drawForceVectors(simulation.world.settings,simulation.body);
		}
		
		

		// subtract out center of mass
		forcePoint.x=model.centerOfPressure.x-simulation.planeData.centerOfGravity.x;
		forcePoint.y=model.centerOfPressure.y-simulation.planeData.centerOfGravity.y;
		forcePoint.z=model.centerOfPressure.z-simulation.planeData.centerOfGravity.z;

		
		thrustVector.set(model.forceVector);
		thrustVector.add(model.velocityDirection);
		
		forceVector.set(thrustVector.x,thrustVector.y,thrustVector.z);
		// The sum of force and velocity direction is doubled before use.
		forceVector.multLocal(2.0f);
		
		if(debugLevel==1)logMessage("thrustVect="+forceVector+" len="+forceVector.length()+" at="+forcePoint);
		// Tiny forces are skipped. With forceThreshold 1000, the cutoff length is 0.01.
		if(forceVector.length()>0.00001f*forceThreshold){
			simulation.world.loaderView.getDynamicNode(simulation.getOwner()).addForce(forceVector, forcePoint);		
		}
	}


	@Override
	public void setSimContext(com.cyvotia.plane.PlaneModel simulation)
	{
		super.setSimContext(simulation);
	}

	/**
	 * update the model surface pose
	 */
	public void updateFrame()
	{
		// The pose comes from the mesh's world rotation and translation, so it must run before
		// updateForces.
		rotation=
			com.cyvotia.core.CameraController.toVecmathMatrix3((wingMesh.getWorldRotation().toRotationMatrix()));
		com.jme.math.Vector3f worldPos=wingMesh.getWorldTranslation();
		position3.set(worldPos.x,worldPos.y,worldPos.z);
		model.setTransform(rotation, position3);
	}

	/**
	 * find prop/thrust wash parts for the velocity table
	 * @param props
	 */
	public void findThrustWash(PhysicsPropeller[] props)
	{
		// The last matching propeller wins. With no match, thrustWash stays as it was, null by
		// default, meaning no wash.
		for(int i=0;i<props.length;i++){
			if(props[i].getChannelName().equals(this.thrustWashName)){
				thrustWash=props[i];
			}}
	}

	
	@Override
	public void setSimContextIfPresent(com.cyvotia.plane.PlaneModel simulation)
	{
		super.setSimContextIfPresent(simulation);
	

		// creates a wing object, extracting wing coordinates
		// if no wing geometry then return null
		model=createWingModel(simulation);
		if(model==null) return;
		model.setLiftCoef(this.liftCoef);
		// dragCoef feeds setLiftScale and inducedDragCoef feeds setProfileDrag.
		model.setLiftScale(this.dragCoef);
		model.setProfileDrag(this.inducedDragCoef);

		// set airfoil type
		airfoilIndex=3;// custom airfoil
		// Names compare ignoring case. Any other name is a custom file: "MyFoil" reads
		// getParamDir()+"MyFoil.txt".
		if(this.airfoilName.equalsIgnoreCase("NACA-0009")) airfoilIndex=0;
		if(this.airfoilName.equalsIgnoreCase("NACA-0012")) airfoilIndex=1;
		if(this.airfoilName.equalsIgnoreCase("NACA-0015")) airfoilIndex=2;

		// if custom airfoil type, then set the airfoil using the defined name
		if(airfoilIndex==3){
			String file=this.getParamDir()+this.airfoilName+".txt";
		 	model.readAirfoilFile(file);
		 	model.printCustomData();
		 	saveParams();
		}

		model.setAirfoilType((int)airfoilIndex);

	}

	
	@Override
	public void attachSimContext(com.cyvotia.plane.PlaneModel simulation)
	{
	    // make sure the velocity is correct this first frame
		if(model!=null) model.updatePreviousPoint(simulation.body);
	}

	
	/**
	 * Builds the wing model from the bounding box of the single child mesh
	 * @param simulation
	 * @return the wing model, or null if there is no usable mesh
	 */
	public WingSurface createWingModel(com.cyvotia.plane.PlaneModel simulation)
	{
		int i=0;
		WingSurface wingModel = null;
		int type = 0; // aircraft component type
		
		
		// corners of the wing outline
		Point3f a=new Point3f();
		Point3f b=new Point3f();
		Point3f c=new Point3f();
		Point3f d=new Point3f();
		// The ±9999 start values assume vertex coordinates lie inside that range.
		float minx=9999,maxx=-9999, minz=9999,maxz=-9999, minY=9999,maxy=-9999;

		// only one mesh is allowed per wing
		if(this.getRotationNode().getChildren()==null) return null;
    	int size=this.getRotationNode().getChildren().size();
    	if(size!=1) return null;
    	
		// get the coordinates from the mesh
    	
		try{
			wingMesh=(TriMesh) this.getRotationNode().getChild(0);
			meshName=wingMesh.getName();
			if(meshName==null) meshName="generic-wing-name";

			int cnt=wingMesh.getVertexCount();
			if(cnt%3!=0){
				System.out.println("PhysicsWing: init: "+wingMesh.getName()+" vertices  count error, this wing object will be ingnored");
				return null;
			}

			// read mesh data and find min/max coords
			FloatBuffer mesh=wingMesh.getVertexBuffer();

			// read the jme mesh coordinates as local floats
			float vertList[]=new float[cnt*3];
			mesh.rewind();
			mesh.get(vertList);

			// parse the data
			for(i=0;i<cnt*3;i+=3){
				if(vertList[i]<minx) minx=vertList[i];
				if(vertList[i]>maxx) maxx=vertList[i];
				if(vertList[i+1]<minY) minY=vertList[i+1];
				if(vertList[i+1]>maxy) maxy=vertList[i+1];
				if(vertList[i+2]<minz) minz=vertList[i+2];
				if(vertList[i+2]>maxz) maxz=vertList[i+2];
			}
			// The four corners form the x-z bounding rectangle on the lowest y plane, going around
			// a, b, c, d.
			a.x= maxx; a.y= minY; a.z= maxz;
			b.x= minx; b.y= minY; b.z= maxz;
			c.x= minx; c.y= minY; c.z= minz;
			d.x= maxx; d.y= minY; d.z= minz;

			// sets the rotation and origin of the wing
			rotation=
				com.cyvotia.core.CameraController.toVecmathMatrix3(this.getRotationNode().getWorldRotation().toRotationMatrix());

			com.jme.math.Vector3f worldPos=wingMesh.getWorldTranslation();
			position3.set(worldPos.x,worldPos.y,worldPos.z);
			
			// create the simulation wing model 
			wingModel= 
				new WingSurface(this.getChannelName(),rotation, position3, a, b, c, d, type);

			return wingModel;

		}catch(Exception e){
			System.out.println("PhysicsWing: init: mesh read error, this wing object will be ignored: "+e);
			return null;
		}
	}
	  

	@Override
	public void parseParamLine(String aLine)
	{
		// The base class parses first. A non-numeric value for a numeric key sets that field to 0.
		super.parseParamLine(aLine);
		
		try{
		
		String[] params=null;	
		aLine=aLine.trim();
		params=aLine.split("\\s+");	
		if(params.length<2) return;
		
		String key=params[0];
		String ctxStr=params[1];
		Double ctx=new Double(0.0);
		try{
			ctx=new Double(ctxStr); 
		}catch(Exception e){};
		
		
		if(key.equals("airfoilDataName")){
			airfoilName=ctxStr;
		}
		if(key.equals("dragCoef")){
			dragCoef=ctx.floatValue();
		}
		if(key.equals("inducedDragCoef")){
			inducedDragCoef=ctx.floatValue();
		}
		if(key.equals("liftCoef")){
			liftCoef=ctx.floatValue();
		}
		
		if(key.equals("propWashCoef")) propWashCoef=ctx.floatValue();
		if(key.equals("propWashDistanceCoef")) propWashDistanceCoef=ctx.floatValue();
		if(key.equals("thrustWashName")) thrustWashName=ctxStr;
		
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(e);
		};	
	}
  
	@Override
	public void writeParams(LogWriter writer)
	{
		super.writeParams(writer);

		writer.writeLine("thrustWashName "+thrustWashName);
		writer.writeLine("propWashCoef "+propWashCoef);
		
		writer.writeLine("liftCoef "+liftCoef);
		writer.writeLine("dragCoef "+dragCoef);
		writer.writeLine("inducedDragCoef "+inducedDragCoef);
		
		// The trailing note is harmless when read back, since parsing keeps only the second token.
		writer.writeLine("airfoilDataName "+airfoilName+" // use: NACA-0009,NACA-0012,NACA-0015 of custom airfoil file name");
		writer.writeLine("propWashDistanceCoef "+propWashDistanceCoef);
		
	}



}
