package com.cyvotia.heli;
import javax.vecmath.Vector3f;

public class HeliModel4 extends ModelBase {


	/*
	 *  push the tuning values into the control channels
	 */

	@Override
	public void applyTuning()
	{
	    // Each channel gets its four tuning values in max, min, rate, step order. The max is cast
	    // to int first, so the default 3.0f reaches setMax as 3 and any fraction is dropped.
	    Aerodynamics.controls.aileron.setMax( (int)aileronMax );
	    Aerodynamics.controls.aileron.setMin( aileronMin );
	    Aerodynamics.controls.aileron.setRate( aileronRate );
	    Aerodynamics.controls.aileron.setStep( aileronStep );

	    Aerodynamics.controls.elevator.setMax( (int)elevatorMax );
	    Aerodynamics.controls.elevator.setMin( elevatorMin );
	    Aerodynamics.controls.elevator.setRate( elevatorRate );
	    Aerodynamics.controls.elevator.setStep( elevatorStep );

	    // The primary channel uses the same slot order, filled from the stiffness, damping, travel
	    // and threshold fields.
	    Aerodynamics.controls.primary.setMax( (int)primaryStiffness );
	    Aerodynamics.controls.primary.setMin( primaryDamping );
	    Aerodynamics.controls.primary.setRate( primaryTravel );
	    Aerodynamics.controls.primary.setStep( primaryThreshold );

	    Aerodynamics.controls.flaps.setMax( (int)flapsMax );
	    Aerodynamics.controls.flaps.setMin( flapsMin );
	    Aerodynamics.controls.flaps.setRate( flapsRate );
	    Aerodynamics.controls.flaps.setStep( flapsStep );

	    Aerodynamics.controls.brake.setMax( (int)brakeMax );
	    Aerodynamics.controls.brake.setMin( brakeMin );
	    Aerodynamics.controls.brake.setRate( brakeRate );
	    Aerodynamics.controls.brake.setStep( brakeStep );

	}	/* end applyTuning() */



	/*
	 * manage simple ground simulation
	 */

	private void applyWheelForces()
	{
		// The y component stays zero, so only x and z oppose body motion. Mode 1 scales them by
		// tailRatio and ratio. Any other mode scales both by yawGain, with x at half the z factor.
		// For example, verticalVelocity.z 2 and yawGain 5 give z = -2 * 5 * 0.1 = -1.0.
		Vector3f wheelVelocity = new Vector3f();
		if( options.mode==1 )
		{
			wheelVelocity.z = -body.verticalVelocity.z * options.tailRatio * 0.1f;
			wheelVelocity.x = -body.verticalVelocity.x * options.ratio * 0.1f;
		}
		else
		{
			wheelVelocity.z = -body.verticalVelocity.z * options.yawGain  * 0.1f;
			wheelVelocity.x = -body.verticalVelocity.x * options.yawGain  * 0.05f;
		}

		com.jme.math.Vector3f work = new com.jme.math.Vector3f();
		com.jme.math.Vector3f mass = new com.jme.math.Vector3f();
		float applicationForce = 0.0f;
		float raw = 0.0f;
		int i = 0;
		float range = options.range;

		// Mode 0 applies no ground forces at all and returns here.
		if( options.mode==0 )
			return;

		// All four contacts follow the same pattern. The index selects compression, load and
		// offset from parallel arrays in options, so each index must fit all three arrays. A force
		// is added only when the spring result is positive and the load is at least 100.
		i = options.primaryIndex;
		applicationForce = computeSpringForce( options.compressions[i] );
		raw   = options.loads[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    // The first two contacts add the damping velocity to the upward spring force, and the
		    // contact's offset is passed as the second argument to addForce.
		    work.set( wheelVelocity.x, wheelVelocity.y + applicationForce, wheelVelocity.z );	// velocity and compression
		    mass.set( options.offsets[i].x, options.offsets[i].y, options.offsets[i].z );
		    Aerodynamics.physicsWorld.getNode( this.getNodeKey() ).addForce( work, mass );
		}

		i = options.secondaryIndex;
		applicationForce = computeSpringForce( options.compressions[i] );
		raw   = options.loads[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    work.set( wheelVelocity.x, wheelVelocity.y + applicationForce, wheelVelocity.z );	// velocity and compression
		    mass.set( options.offsets[i].x, options.offsets[i].y, options.offsets[i].z );
		    Aerodynamics.physicsWorld.getNode( this.getNodeKey() ).addForce( work, mass );
		}

		i = options.tertiaryIndex;
		applicationForce = computeSpringForce( options.compressions[i] );
		raw   = options.loads[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    // The third and fourth contacts push straight up with the spring force alone, with no
		    // velocity damping.
		    work.set( 0.0f, applicationForce, 0.0f );	// compression only
		    mass.set( options.offsets[i].x, options.offsets[i].y, options.offsets[i].z );
		    Aerodynamics.physicsWorld.getNode( this.getNodeKey() ).addForce(  work, mass );
		}

		i = options.quaternaryIndex;
		applicationForce = computeSpringForce( options.compressions[i] );
		raw   = options.loads[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    work.set( 0.0f, applicationForce, 0.0f );	// compression only
		    mass.set( options.offsets[i].x, options.offsets[i].y, options.offsets[i].z );
		    Aerodynamics.physicsWorld.getNode( this.getNodeKey() ).addForce(  work, mass );
		}

	}	/* end applyWheelForces() */



	/*
	 * calculate application force from a spring compression
	 */
	float computeSpringForce( float springCompression )
	{
		float retval = 0.0f;
		// Compression is restLength minus the given value, so an input above restLength yields no
		// force. The result is clamped at range, so the output runs from zero up to springScale *
		// stiffnessScale. For example, restLength 1, input 0.6 and range 0.5 give compression 0.4,
		// which is 0.8 of that maximum.
		float compression = -springCompression + options.restLength;
		if( compression<0.0f )
			return 0.0f;
		if( compression > options.range )	// test upper limit
			compression = options.range;
		retval = compression / options.range * springScale * options.stiffnessScale;
		return retval;
	}


	/*
	 * helpers
	 */

	@Override
	public Dimensions getHelper()
	{
		// Returns the instance held in autoPilot itself, not a copy.
		return autoPilot;
	}


	/**
	 * Stores the given object, then calls writeParams with CONFIG_PREFIX joined to CONFIG_SUFFIX,
	 * so every call to set also writes the parameters.
	 */
	@Override
	public void setHelper(Dimensions helpers)
	{
		autoPilot = helpers;

		String key = Aerodynamics.CONFIG_PREFIX + Aerodynamics.CONFIG_SUFFIX;
		this.writeParams( key );
	}




    /**
     * Every channel shares the same defaults (max 3.0, min 0.26, rate 0.2, step 0.01), which reach
     * the controls only when applyTuning runs.
     */
    private float elevatorMax = 3.0f;
    private float elevatorMin = 0.26f;
    private float elevatorRate = 0.2f;
    private float elevatorStep = 0.01f;

    private float aileronMax = 3.0f;
    private float aileronMin = 0.26f;
    private float aileronRate = 0.2f;
    private float aileronStep = 0.01f;

    private float primaryStiffness = 3.0f;
    private float primaryDamping = 0.26f;
    private float primaryTravel = 0.2f;
    private float primaryThreshold = 0.01f;

    private float flapsMax = 3.0f;
    private float flapsMin = 0.26f;
    private float flapsRate = 0.2f;
    private float flapsStep = 0.01f;

    private float brakeMax = 3.0f;
    private float brakeMin = 0.26f;
    private float brakeRate = 0.2f;
    private float brakeStep = 0.01f;

    /**
     * Starts as a new Dimensions, so getHelper returns non-null until setHelper replaces it.
     */
    private Dimensions autoPilot = new Dimensions();


}	// end HeliModel4
