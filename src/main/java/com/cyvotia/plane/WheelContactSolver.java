package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;
import com.xith3d.scenegraph.GeomDataInterface;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.TransformGroup;
import com.xith3d.scenegraph.TriangleArray;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Ground contact for a plane's contact point cloud. It moves the points into world space, samples
 * the terrain height under each one, tracks the deepest penetrating point and moves the rigid body
 * up to it.
 */
public class WheelContactSolver
{
	SceneUtil forces = new SceneUtil();
	Matrix4f worldMatrix = null;
	float degToRad = (float)(Math.PI / 180.0);
	float pendingCrashTime = 0;
	FlightModel world = null;
	/**
	 * Created on the first triggerCrash call and reused after that.
	 */
	public LandingContact crashController = null;

	/*
	Collision detector	
	 */
	public WheelContactSolver(FlightModel wrld)
	{
		world = wrld;		
	}
				
	/**
	 * Convert KPH to meters per second
	 */
	public float convertSpeed( RigidBody body, float kph )
	{
		// Example: 36 kph * 1000 = 36000 metres per hour, and / 3600 gives 10 metres per second.
		kph = kph * 1000;
		kph = kph / 3600;

		// Scales by the same bias factor that computeContactVelocities divides by.
		kph *= body.world.bias;
		return kph;
	}
	
	/**
	 * Transform the points cloud of the model to the orientation and position
	 * of its model's rigid body.
	 */
	public void transformContactPoints( RigidBody body, PlaneData model )
	{
		// The point arrays are only filled once pointsLoaded is set, so nothing is touched before
		// that.
		if ( !model.pointsLoaded )
			return;
		
		int i, j, k;
		Matrix4f mWorld = null;
		
		mWorld = body.getWorldMatrix();
		
		// Reset the deepest contact depth to a high number.
		model.maxDistanceA = 100000.0f;
		
		// Reset number of points below 0.0f.
		k = 0;
			
		for ( i = 0; i < model.pointCount; i++ )
		{
			mWorld.transform(model.initialPoints[i]);
			
			// tempPoints receives the world-space position. initialPoints is then refilled from
			// the model-space points.
			model.tempPoints[i] = new Point3f();
			model.tempPoints[i].set(model.initialPoints[i]);
			
			model.initialPoints[i] = new Point3f();
			model.initialPoints[i].set(model.points[i]);
			
			model.pointVectors[i] = new Vector3f(0,0,0);
		}
	}
	
	/**
	 * Transform the points cloud of the model to the orientation and position
	 * of its model's rigid body, then compute the instantaneous velocities of
	 * the contact points.
	 */
	public void computeContactVelocities( RigidBody body, PlaneData model )
	{
		if ( !model.pointsLoaded )
			return;
		
		int i, j, k;
		Matrix4f mWorld = null;

		mWorld = body.getWorldMatrix();
		
		// Reset the deepest contact depth to a high number.
		model.maxDistanceA = 100000.0f;
		
		// Reset number of points below 0.0f.
		k = 0;
			
		// tempPoints must be copied before initialPoints is overwritten, so that it still holds
		// the previous world position. Velocity is displacement divided by bias. Example: y going
		// from 2.0 to 1.5 with bias 0.5 gives -1.0. A zero bias yields infinite or NaN components.
		for ( i = 0; i < model.pointCount; i++ )
		{
			model.tempPoints[i] = new Point3f();
			model.tempPoints[i].set(model.initialPoints[i]);
			
			model.initialPoints[i] = new Point3f();
			model.initialPoints[i].set(model.points[i]);
			
			mWorld.transform(model.initialPoints[i]);
			
			model.pointVectors[i] = new Vector3f();
			model.pointVectors[i].x = (model.initialPoints[i].x - model.tempPoints[i].x) / body.world.bias;
			model.pointVectors[i].y = (model.initialPoints[i].y - model.tempPoints[i].y) / body.world.bias;
			model.pointVectors[i].z = (model.initialPoints[i].z - model.tempPoints[i].z) / body.world.bias;
		}
	}

	/**
	 * Returns the number of contact points found below the terrain.
	 */
	public int findGroundContacts( RigidBody body, PlaneData model )
	{
		int i, j, k;
		Matrix4f mWorld = null;
		
		mWorld = body.getWorldMatrix();
		
		// Reset the deepest contact depth.
		model.maxDistanceA = 0.0f;
		
		// Reset number of points below 0.0f.
		k = 0;
		
		// Reset all spare points collected.
		model.spareOffset = 0f;
		// spareScale becomes 1 only if a new deepest point has weight 100 or more.
		model.spareScale = 0;
		// spareLimit ends as the lowest height among the points that are not skipped.
		model.spareLimit = 999999.0f;
						
		// pointScalars[0] is read after this loop, so pointCount is expected to be at least one.
		for ( i = 0; i < model.pointCount; i++ )
		{
			model.initialPoints[i] = new Point3f();
			model.initialPoints[i].set(model.points[i]);
			
			// Transform contact point to model's world space.
			mWorld.transform(model.initialPoints[i]);
			
			// Now get the height of the point from the environment.
			model.pointScalars[i] = world.mainMenu.groundManager.sampleHeight( model.initialPoints[i] );
			// getWeight is read straight after sampleHeight, so it belongs to the sample just
			// taken.
			model.pointWeights[i] = world.mainMenu.groundManager.getWeight();
			
			if ( model.pointWeights[i] < 100.0f )
				model.spareOffset = 1.0f;				
		}
		
		// Start the minimum height with the first point.
		model.minScalar = model.pointScalars[0];
		
		// Check all contact point world space Y vector components.  If they
		// are less than 0.0f, they are below the height of the terrain at
		// their position.
		for ( i = 0; i < model.pointCount; i++ )
		{
			// Store the min Y amount of penetration depth.
			if ( model.minScalar > model.pointScalars[i] )
				model.minScalar = model.pointScalars[i];
			
			// Skip the center point when its weight is below 100.
			if (  model.pointWeights[i] < 100.0f && i == model.centerIdx )
				continue;
			
			// Check for negative Y values.
			if ( model.pointScalars[i] < 0.0f )
			{
				// Check if this is deeper than any other found depth.
				if ( model.maxDistanceA > model.pointScalars[i] )
				{
					// Increase number of points found in contact with terrain.
					k++;
					
					// Track the last index for points below 0.0f.
					model.maxDistanceB = model.maxDistanceA;
					// The index and depth of the previous deepest point are kept in the B fields.
					model.heliIndexB = model.heliIndex;
					model.heliIndex = i;
					model.maxDistanceA = model.pointScalars[i];
					
					if ( model.pointWeights[i] >= 100.0f )
						model.spareScale = 1.0f;
				}
			}
			
			// Track the lowest point height.
			if ( model.spareLimit > model.pointScalars[i] )
				model.spareLimit = model.pointScalars[i];
		}
		
		// k grows only when a point is deeper than every earlier one. It therefore counts changes
		// of the deepest point, and it is above zero exactly when a checked point is below zero.
		return k;
	}
	
	/**
	 * Uses heliIndex from the latest findGroundContacts. Example: y = 10, deepest height -0.3,
	 * offset 0.1 gives y = 10.4.
	 */
	public void snapToGround( RigidBody body, PlaneData model, float crashOffset )
	{
		// Move the plane's Y position so the deepest contact point sits at the offset.
		body.predictedPosition.y = body.predictedPosition.y - model.pointScalars[model.heliIndex] + crashOffset;
		// Setting last and previous to the same point clears the displacement carried between
		// frames.
		body.lastPosition.set(body.predictedPosition);
		body.previousPosition.set(body.predictedPosition);
		
		// Reset manual crush correction speed.
		body.blendWeight = 1.0f;
		
		// Update position of the rigid body using the predicted position.
		body.setPosition(body.predictedPosition);
	}
	
	/**
	 * Bounce velocity is minus the contact point's vertical velocity times a coefficient.
	 * landBounceCoef1 is used below landSpeed and landBounceCoef2 otherwise, and the result is
	 * clamped to plus or minus 5.
	 */
	public void applyWheelSpring( RigidBody body, PlaneData model, float crashOffset )
	{
		// Only handle points with a weight below 100.
		if ( model.pointWeights[model.heliIndex] >= 100.0f )
			return;
		
		// Move the plane's Y position so the deepest contact point sits at the offset.
		body.predictedPosition.y = body.predictedPosition.y - model.pointScalars[model.heliIndex] + crashOffset;
		body.lastPosition.set(body.predictedPosition);
		body.previousPosition.set(body.predictedPosition);
		
		// Zero out the accumulated forces.
		body.forceAccumulator.scale(0.0f);
		
		float vMax = 6.0f;
		
		if ( body.speed < model.landSpeed )
			body.verticalVelocity.y = -model.pointVectors[model.heliIndex].y * model.landBounceCoef1;		
		else
			body.verticalVelocity.y = -model.pointVectors[model.heliIndex].y * model.landBounceCoef2;
		
		if ( body.verticalVelocity.y > 5.0f )
			body.verticalVelocity.y = 5.0f;
		
		if ( body.verticalVelocity.y < -5.0f )
			body.verticalVelocity.y = -5.0f;
		
		// Reset manual crush correction speed.
		body.blendWeight = 1.0f;
		
		// Update position of the rigid body using the predicted position.
		body.setPosition(body.predictedPosition);		
	}
	
	/**
	 * Same snap and bounce as applyWheelSpring, except there is no weight check and no clamp, and
	 * scale multiplies the bounce.
	 */
	public void applyScaledWheelSpring( RigidBody body, PlaneData model, float crashOffset, float scale )
	{
		// Move the plane's Y position so the deepest contact point sits at the offset.
		body.predictedPosition.y = body.predictedPosition.y - model.pointScalars[model.heliIndex] + crashOffset;
		body.lastPosition.set(body.predictedPosition);
		body.previousPosition.set(body.predictedPosition);
		
		// Zero out the accumulated forces.
		body.forceAccumulator.scale(0.0f);
		
		float vMax = 5.0f;
		
		if ( body.speed < model.landSpeed )
			body.verticalVelocity.y = -model.pointVectors[model.heliIndex].y * model.landBounceCoef1 * scale;		
		else
			body.verticalVelocity.y = -model.pointVectors[model.heliIndex].y * model.landBounceCoef2 * scale;
		
		// Reset manual crush correction speed.
		body.blendWeight = 1.0f;
		
		// Update position of the rigid body using the predicted position.
		body.setPosition(body.predictedPosition);		
	}

	/**
	 * The first call builds the LandingContact from the body's contact data. Each later call only
	 * settles it on the ground.
	 */
	public void triggerCrash( FlightModel world, PlaneModel model, RigidBody body, OrientationSnapshot state )
	{
		PlaneData data = model.planeData;

		if ( !model.planeData.pointsLoaded )
			return;

		if ( crashController == null )
		{
			crashController = new LandingContact( world, model );

			crashController.initVertices( body.groundContact );
		}

		else
			crashController.settleOnGround();
	}

	/**
	 * Velocities must be computed first, because findGroundContacts overwrites initialPoints. The
	 * input is passed to the sampler before any heights are sampled.
	 */
	public void updateContact( FlightModel flightModel, PlaneData model, RigidBody body, float crashOffset )
	{
		// Compute the world space velocities for each of the spring points.
		computeContactVelocities( body, model );
		
		// Pass the current input to the height sampler.
		flightModel.mainMenu.groundManager.applyInput( flightModel.ailInput );
		
		// Check spring points for collision with the landscape.
		if ( findGroundContacts( body, model ) > 0 )
		{
			// Apply the springs to the plane.
			applyWheelSpring( body, model, crashOffset );
		}
	}
	
	void addForceComponents( Vector3f force, FlightModel world )
	{
		forces.divide( force.x, world.bias );
		forces.divide( force.y, world.bias );
		forces.divide( force.z, world.bias );
	}

	/**
	 * Returns null when worldBranch is null or the coordinate data is not three floats per vertex.
	 * Reads only the first child group and its first Shape3D.
	 */
	public Wing computeBoundingBox( TransformGroup worldBranch, PlaneData model, int wingID )
	{
		Matrix4f matWorld = null;
		Matrix3f matOrient = new Matrix3f();
		Point3f wingFrontLeft = new Point3f();
		Point3f wingFrontRight = new Point3f();
		Point3f wingRearLeft = new Point3f();
		Point3f wingRearRight = new Point3f();
		Vector3f vecPos = new Vector3f();

		// The ±9999 start values mean coordinates outside that range are not picked up as
		// extremes.
		float maxX = -9999;			
		float minX = 9999;			
		float minZ = 9999;
		float maxZ = -9999;			
		float minY = 9999;			
		float maxY = -9999;
		int i = 0;
		TransformGroup node = null;
		
		if ( worldBranch == null )
			return null;
		
		node = (TransformGroup)worldBranch.getChild( 0 );
		
		matWorld = node.getLocalToVworld().getMatrix4f();
		
		// Orientation and translation come from the node's local-to-world matrix, while the
		// extremes stay in the node's own coordinates.
		matWorld.getRotationScale( matOrient );
		matWorld.get( vecPos );
			
		Shape3D gs = (Shape3D)node.getChild(0);
			
		 // Get the triangle array for the current object
		TriangleArray ta = (TriangleArray) gs.getGeometry();
			
		 // Get a list of each vertex
		int numberOfVerts = ta.getNumVertices();
			
		// Get the vertex array
		GeomDataInterface gdi = ta.getCoordinateData();
			
		int cnt = gdi.getCount();
	
		if ( cnt != (numberOfVerts * 3) )
			return null;
			
		float [] vertexs = new float [cnt];
		float [] vdata = gdi.getFloatData();
	
		Vector3f v = new Vector3f();
			
		// Run through all the vertices and get the largest and smallest
		// values for each axis.
		for (i=0; i<(numberOfVerts*3); i+=3) 
		{
			if ( vdata[i] < minX )
				minX = vdata[i];
			
			if ( vdata[i] > maxX )
				maxX = vdata[i];
			
			if ( vdata[i+1] < minY )
				minY = vdata[i+1];
			
			if ( vdata[i+2] > maxY )
				maxY = vdata[i+1];
			
			if ( vdata[i+2] < minZ )
				minZ = vdata[i+2];
			
			if ( vdata[i+2] > maxZ )
				maxZ = vdata[i+2];
		}
		
		// All four corners use minY, giving a flat rectangle at the lowest height. Front corners
		// use maxZ and rear corners use minZ.
		wingFrontLeft.x = maxX;
		wingFrontLeft.y = minY;
		wingFrontLeft.z = maxZ;
		wingFrontRight.x = minX;
		wingFrontRight.y = minY;
		wingFrontRight.z = maxZ;
		wingRearLeft.x = minX;
		wingRearLeft.y = minY;
		wingRearLeft.z = minZ;
		wingRearRight.x = maxX;
		wingRearRight.y = minY;
		wingRearRight.z = minZ;
	
		return new Wing( matOrient, vecPos, wingFrontLeft, wingFrontRight, wingRearLeft, wingRearRight, model, wingID );
	}
}
