package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * Computes a ground-drag impulse from the first group of contact points found below the boundary.
 * The groups are checked in order: wheels, then nose or tail, then wing tips.
 */
public class ImpactResponse
{
	PlaneData model = null;
	float impactLevel = 0;
	
	public Vector3f impulse = new Vector3f( 0, 0, 0 );

	public ImpactResponse()
	{
		impulse = new Vector3f( 0, 0, 0 );
	}
	
	public void applyImpact( FlightModel world, PlaneModel bodyModel )
	{
		PlaneData data = bodyModel.planeData;
		Vector3f vTemp = null;
		
		model = bodyModel.planeData;
		
		// At full impact level nothing is done here.
		if ( impactLevel == 100 )
			return;
		
		// Reset the impact forces.
		impulse = new Vector3f( 0, 0, 0 );
		
		// Set the model active so that its collision model will be updated.
		bodyModel.bodyNode.active = true;
		
		// Sync the body node with the rigid body.
		bodyModel.bodyNode.syncWith( bodyModel.rigidBody );
		
		// At level 0 the body node is synced and the impulse stays zero.
		if ( impactLevel == 0 )
		{
			return;
		}

		else
		{
			// Only models with loaded contact points are handled.
			if ( !bodyModel.planeData.pointsLoaded )
				return;
			
			// See if both translational wheels are on the ground.
			float boundary = 0.05f + world.ailInput;
			
			// The tail wheel plus either front wheel counts as standing on the wheels.
			if ( ( data.initialPoints[data.tWheelIdx].y < boundary && data.initialPoints[data.flWheelIdx].y < boundary ) ||
				 ( data.initialPoints[data.tWheelIdx].y < boundary && data.initialPoints[data.frWheelIdx].y < boundary ) )
			{
				float angle = 0;
				
				// Clear any positive roll component of the angular target.
				if ( bodyModel.rigidBody.angularTarget.z > 0 )
					bodyModel.rigidBody.angularTarget.z = 0;
				
				// Example: yaw -30 gives angle -150, and yaw 30 gives angle 150.
				if ( bodyModel.bodyNode.yaw < 0 )
					angle = -(bodyModel.bodyNode.yaw + 180);
				
				else
					angle = -(bodyModel.bodyNode.yaw - 180);
				
				float rollOffset = -angle * data.gearSideDrag;
				
				impulse.x = 0.0f;
				impulse.y = 0.0f * data.modelMass;
				impulse.z = rollOffset;

				// Moves the heading into body space so its sign picks the drag direction.
				Matrix4f mWorld = bodyModel.rigidBody.getInverseWorldMatrix();
				
				vTemp = new Vector3f();
				vTemp.set(bodyModel.rigidBody.heading);
				
				mWorld.transform(vTemp);
				
				if ( data.tiltRotor == 1 )
				{
					if ( vTemp.y > 0 )
						impulse.y = -10.0f * data.gearDrag;
					
					else
						impulse.y = 1.0f * data.gearDrag;
				}
				
				else 
				{
					if ( vTemp.x > 0 )
						impulse.x = -10.0f * data.gearDrag;
					
					else
						impulse.x = 1.0f * data.gearDrag;
				}
				
				if ( Math.abs(vTemp.x) < 1.0f )
					impulse.z = -vTemp.z * data.gearSideDrag * 300.0f;
				
				// x and z are clamped to plus or minus 100 before the world transform. y is not
				// clamped.
				if ( impulse.x > 100.0f )
					impulse.x = 100.0f;
			
				if ( impulse.x < -100.0f )
					impulse.x = -100.0f;
				
				if ( impulse.z > 100.0f )
					impulse.z = 100.0f;
			
				if ( impulse.z < -100.0f )
					impulse.z = -100.0f;
			
				bodyModel.rigidBody.getWorldMatrix().transform(impulse);
				
				SceneUtil.sanitize(impulse);
			}

			// If either of these points is below the boundary, apply a drag force against the heading.
			else if ( data.initialPoints[data.noseTipIdx].y < boundary || data.initialPoints[data.tailTopIdx].y < boundary )
			{
				impulse.set( bodyModel.rigidBody.heading );
				impulse.normalize();
				impulse.scale( -data.bodyCrashDrag );
				
				SceneUtil.sanitize( impulse );
			}
			
			else if ( data.initialPoints[data.lWingTipIdx].y < boundary || data.initialPoints[data.rWingTipIdx].y < boundary )
			{
				impulse.set( bodyModel.rigidBody.heading );
				impulse.normalize();
				impulse.scale( -data.wingTipCrashDrag );

				SceneUtil.sanitize( impulse );
			}
			
			else
				impulse.scale(0.0f);
		}
	}
}
