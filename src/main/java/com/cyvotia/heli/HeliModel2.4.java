package com.cyvotia.heli;
import javax.vecmath.Vector3f;

public class HeliModel2 extends ModelBase {

	/**
	 * Applies the lift of each of the four rotors at its position on the body.
	 */
	private void applyBuoyancy() {
		
        Vector3f tailPos = new Vector3f();
        // Mode 1 scales the horizontal force by tailScale and sideScale. Any other mode uses
        // yawScale, with the x part at half the z weight (0.05 against 0.1).
        if (state.mode == 1.0F) {
            tailPos.z = -RigidBody.offset.z * state.tailScale * 0.1F;
            tailPos.x = -RigidBody.offset.x * state.sideScale * 0.1F;
        } else {
            tailPos.z = -RigidBody.offset.z * state.yawScale * 0.1F;
            tailPos.x = -RigidBody.offset.x * state.yawScale * 0.05F;
        }
        
        com.jme.math.Vector3f force = new com.jme.math.Vector3f();
        com.jme.math.Vector3f pos = new com.jme.math.Vector3f();
        
        float thrust = 0.0f;
        float zLift = 0.0f;
        int rotorId = 0;
        
        float maxVz = state.maxLift;
        // Mode 0 applies no rotor forces at all.
        if (state.mode == 0.0F)
            return;
        /*
        * First rotor: lift added to the horizontal force.
        */
        rotorId = state.index1;
        thrust = buoyancyForce(state.speeds[rotorId]);
        zLift = state.rpms[rotorId];
        // A rotor pushes only when its lift is positive and its rpm is at least 100.
        if (thrust > 0.0f && zLift >= 100.0F) {
        	// The first two rotors carry the horizontal force as well. tailPos.y is never set, so
        	// the vertical part is the lift alone.
        	force.set(tailPos.x, tailPos.y + thrust, tailPos.z);
        	pos.set(state.positions[rotorId].x, state.positions[rotorId].y, state.positions[rotorId].z);
        	Aerodynamics.world.bodyFor(getBody()).addForce(force, pos);
        }

        /*
        * Second rotor: lift added to the horizontal force.
        */
        rotorId = state.index2;
        thrust = buoyancyForce(state.speeds[rotorId]);
        zLift = state.rpms[rotorId];
        if (thrust > 0.0f && zLift >= 100.0F) {
        	force.set(tailPos.x, tailPos.y + thrust, tailPos.z);
        	pos.set(state.positions[rotorId].x, state.positions[rotorId].y, state.positions[rotorId].z);
        	Aerodynamics.world.bodyFor(getBody()).addForce(force, pos);
        }

        /*
        * Third rotor: vertical lift only.
        */
        rotorId = state.index3;
        thrust = buoyancyForce(state.speeds[rotorId]);
        zLift = state.rpms[rotorId];
        
        if (thrust > 0.0f && zLift >= 100.0F) {
	        force.set(0.0f, thrust, 0.0f);
	        pos.set(state.positions[rotorId].x, state.positions[rotorId].y, state.positions[rotorId].z);
	        Aerodynamics.world.bodyFor(getBody()).addForce(force, pos);
        }
        
        /*
         * Fourth rotor: vertical lift only.
         */
        rotorId = state.index4;
        thrust = buoyancyForce(state.speeds[rotorId]);
        zLift = state.rpms[rotorId];
        
        if (thrust > 0.0f && zLift >= 100.0F) {
	        force.set(0.0f, thrust, 0.0f);
	        pos.set(state.positions[rotorId].x, state.positions[rotorId].y, state.positions[rotorId].z);
	        Aerodynamics.world.bodyFor(getBody()).addForce(force, pos);
        }
        
	}
	
	float buoyancyForce(float velocity) {
		
		float force = 0;
		
		// Speed is measured as offset minus velocity, so lift grows as velocity goes down. Below
		// zero there is no lift; above maxLift it is clamped, so the force tops out at airDensity
		// * bladeSpan. For example, offset 2, velocity -3 and maxLift 10 give 5, which is half the
		// maximum force.
		float thrustSpeed = (-velocity + state.offset);
		
		if (thrustSpeed < 0.0f)
			return 0.0f;
		if (thrustSpeed > state.maxLift)
			thrustSpeed = state.maxLift;
		// With maxLift at zero this becomes 0/0, which is NaN. The callers' thrust > 0 test
		// rejects NaN, so no force is applied.
		force = thrustSpeed / state.maxLift * airDensity * state.bladeSpan;
		return force;
	}

	@Override
	public Dimensions getHelper() {
		return autoPilot;
	}

	@Override
	public void setHelper(Dimensions v) {
		autoPilot = v;
		// Replacing the helper re-applies the parameter set so the new helper takes effect.
		applyParam(Aerodynamics.PARAM_ROOT + Aerodynamics.PARAM_SUFFIX);
	}
	
    // Servo settings
    private float servoAelType         =   3;    
    private float servoAelSpec         =   0.26f;   
    private float servoAelStopDist     =   0.2f;  
    private float dragCoefC         =   0.01f;    

    private float servoEleType         =   3;    
    private float servoEleSpec         =   0.26f;   
    private float servoEleStopDist     =   0.2f;  
    private float servoEleBandWidth    =   0.01f;    
 
    private float servoTroType         =   3;     
    private float servoTroSpec         =   0.26f;    
    private float servoTroStopDist     =   0.2f;  
    private float servoTroBandWidth    =   0.01f;     
    
    private float servoRudType         =   3;     
    private float servoRudSpec         =   0.26f;    
    private float servoRudStopDist     =   0.2f;
    private float servoRudBandWidth    =   0.01f; 

    private float servoPitType         =   3;     
    private float servoPitSpec         =   0.26f;   
    private float servoPitStopDist     =   0.2f;
    private float servoPitBandWidth    =   0.01f;    

    private Dimensions autoPilot = new Dimensions();
    
	@Override
	public void applySettings() {
		//configuration
		Aerodynamics.servos.aileron.setType((int)servoAelType);            
        Aerodynamics.servos.aileron.setSpec(servoAelSpec);           
        Aerodynamics.servos.aileron.setStopDist(servoAelStopDist);        
        Aerodynamics.servos.aileron.setBandWidth(dragCoefC);
		
        Aerodynamics.servos.elevator.setType((int)servoEleType);          
        Aerodynamics.servos.elevator.setSpec(servoEleSpec);            
        Aerodynamics.servos.elevator.setStopDist(servoEleStopDist);       
        Aerodynamics.servos.elevator.setBandWidth(servoEleBandWidth);        
        
        Aerodynamics.servos.tailRotor.setType((int)servoTroType);           
        Aerodynamics.servos.tailRotor.setSpec(servoTroSpec);          
        Aerodynamics.servos.tailRotor.setStopDist(servoTroStopDist);       
        Aerodynamics.servos.tailRotor.setBandWidth(servoTroBandWidth);        
                
        Aerodynamics.servos.rudder.setType((int)servoRudType);            
        Aerodynamics.servos.rudder.setSpec(servoRudSpec);           
        Aerodynamics.servos.rudder.setStopDist(servoRudStopDist);       
        Aerodynamics.servos.rudder.setBandWidth(servoRudBandWidth);        

        Aerodynamics.servos.pitch.setType((int)servoPitType);            
        Aerodynamics.servos.pitch.setSpec(servoPitSpec);           
        Aerodynamics.servos.pitch.setStopDist(servoPitStopDist);       
        Aerodynamics.servos.pitch.setBandWidth(servoPitBandWidth);  
	}

}
