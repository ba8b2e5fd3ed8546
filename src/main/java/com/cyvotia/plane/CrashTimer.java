package com.cyvotia.plane;

/**
 * Each advance moves one step through ready (1), armed (2), impact (3), recover (4) and done (5).
 * Done returns the state to 0, which advance never leaves, so arm or restart is needed to run
 * again.
 */
public class CrashTimer {
	public float state;						// The current state of the internal state machine for the timer.
	public float phaseTime = 1.5f; 			// Time left in the impact state.
	public float phaseLength = 2f; 			// Time left in the recovery state.
	public float initialPhaseTime = 1.5f; 	// The value to assign to the initial state of phaseTime attribute.
	public float initialPhaseLength = 2f; 	// The value to assign to the initial state of phaseLength attribute.
	public float elapsed;
	public float stateReady = 1;			// Ready state, set when the timer is armed.
	public float stateArmed = 2; 			// Armed state, follows the ready state.
	public float stateImpact = 3; 			// Impact state, lasts until phaseTime runs out.
	
	public float stateRecover = 4; 			// Recovery state, lasts until phaseLength runs out.
	public float stateDone = 5; 			// Done state, resets the timer on the next advance.
	public float impactTime = 0;
	public float lastDelta = 0;
	public String label = "Crash!"; 		// the label for this event.

	// The same states under the names the plane models read them by.
	public float messageState = stateArmed, STATE_ARMED = stateArmed, STATE_READY = stateArmed;
	public float haltState = stateRecover, STATE_ENDED = stateRecover, STATE_HOLD = stateRecover, crashState = stateRecover;
	public float restartState = stateDone, STATE_LOAD = stateDone, STATE_ERROR = stateDone;
	public float idleState = 0, STATE_SETTLE = 0, STATE_CRASH = 0;

	/**
	 * State 0 matches none of the named states.
	 */
	public void resetPhase() {
		state = 0;
		phaseTime = initialPhaseTime;
		phaseLength = initialPhaseLength;
	}

	public void arm() {
		state = stateReady;
	}

	public void restart() {
		resetPhase();
		state = stateReady;
	}

	public void reset() { resetPhase(); }

	public void trigger() { arm(); }

	public void show() { arm(); }

	public void markCrashed() { arm(); }

	public void advance() { arm(); }

	public float update(float timeDiff) { return advance(timeDiff); }

	public float getState() {
		return state;
	}

	public float advance( float timeDiff ) {
		if ( state == stateReady ) {
			state = stateArmed;
			
			return state;
		}
		if ( state == stateArmed ) {
			state = stateImpact;
			
			return state;
		}
		if ( state == stateImpact ) 
		{
			// The switch happens on the call after phaseTime drops to zero or below. Example: 1.5
			// with steps of 0.5 takes three calls to count down and a fourth to switch.
			if ( phaseTime > 0 )
				phaseTime -= timeDiff;
			else 
			{
				phaseTime = 0;
				state = stateRecover;
			}
			
			return state;
		}
		if ( state == stateRecover ) 
		{
			if ( phaseLength > 0 )
				phaseLength -= timeDiff;
			else 
			{
				phaseLength = 0;
				phaseTime = 0;
				phaseLength = 0;
				
				state = stateDone;
			}
			
			return state;
		}
		if ( state == stateDone ) 
			resetPhase();
		
		return state;
	}
}
