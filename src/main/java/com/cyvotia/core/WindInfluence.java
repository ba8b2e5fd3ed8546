/*
 * A jME particle influence that pushes particles along a wind vector and bounces them off the
 * plane y = 0. prepare copies the wind direction once per update, optionally rotated by the
 * emitter transform, and apply then reads that cached copy for each particle, so prepare must run
 * first. With zero turbulence, apply also widens horizontal velocity after a bounce and, above a
 * terrain ground speed of 70, keeps it away from zero before scaling it randomly. Only four fields
 * are saved and restored.
 */
package com.cyvotia.core;

import com.cyvotia.control.FlightModel;
import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.util.export.InputCapsule;
import com.jme.util.export.JMEExporter;
import com.jme.util.export.JMEImporter;
import com.jme.util.export.OutputCapsule;
import com.jmex.effects.particles.Particle;
import com.jmex.effects.particles.ParticleInfluence;
import com.jmex.effects.particles.ParticleSystem;

import java.io.IOException;

/**
 * An influence to simulate "wind".
 */
public class WindInfluence extends ParticleInfluence {

    private float strength;
    private Vector3f windDirection;
    private boolean random;
    private boolean rotateWithScene;
    /**
     * Per-update copy of windDirection; apply reads this, never windDirection itself.
     */
    private Vector3f cachedWind;

    //My extra variables
    float turbulence;
    FlightModel terrain = null;
    SmokeEmitter windSource = null;
    int counter = 0;
    Vector3f velocityTemp = null;
    /**
     * Smallest horizontal speed magnitude kept after a bounce at high ground speed.
     */
    float minSpeed = 0.0011f;
    
    public WindInfluence() {
        cachedWind = new Vector3f();
        turbulence = 0;
        
    }

    public WindInfluence(FlightModel terrain, SmokeEmitter smoke, float turbulence, float strength, Vector3f direction, boolean random, boolean rotate) {
        cachedWind = new Vector3f();
        this.turbulence = 0;
        this.terrain = terrain;
        this.windSource = smoke;
        this.turbulence = turbulence;
        this.strength = strength;
        this.windDirection = direction;
        this.random = random;
        this.rotateWithScene = rotate;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public Vector3f getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(Vector3f windDirection) {
        this.windDirection = windDirection;
    }

    public boolean isRandom() {
        return random;
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    public boolean isRotateWithScene() {
        return rotateWithScene;
    }

    public void setRotateWithScene(boolean rotateWithScene) {
        this.rotateWithScene = rotateWithScene;
    }

    public void prepare(ParticleSystem system) {
        cachedWind.set(windDirection);
        if (rotateWithScene) {
            // multNormal rotates the vector without adding the emitter's translation.
            system.getEmitterTransform().multNormal(cachedWind);
        }
    }

    public void apply(float dt, Particle particle, int index) {
          // Moves the position directly rather than the velocity: strength 2, dt 0.05 and wind (1,
          // 0, 0) add 0.1 to x.
          particle.getPosition().scaleAdd(strength * dt, cachedWind, particle.getPosition());
            if(turbulence != 0){
                if (particle.getPosition().y < 0) {
                // Below ground the vertical speed is reversed and cut to 40%, so -5 becomes 2.
                particle.getVelocity().y = -particle.getVelocity().y * 0.4f;
                   }
            }
            else{
                // With turbulence 0, terrain.groundSpeed is read once a particle drops below ground;
                // without a terrain the ground speed step is skipped.
                if (particle.getPosition().y < 0) {
                particle.getVelocity().y = -particle.getVelocity().y * 0.4f;
                // The changes below are made on the vector returned by getVelocity and written
                // back at 1163.
                velocityTemp = particle.getVelocity();
                // Adds 0.3% horizontal speed on each call while the particle is below ground.
                velocityTemp.x *= 1.003f;
                velocityTemp.z *= 1.003f;
               
                // A component of -0.0005 becomes -0.0011, and 0 counts as positive and becomes
                // 0.0011.
                if(terrain != null && terrain.groundSpeed > 70f){
                    if(velocityTemp.x < 0){
                        if(velocityTemp.x > -minSpeed)
                            velocityTemp.x = -minSpeed;
                    }
                    else{
                        if(velocityTemp.x < minSpeed)
                            velocityTemp.x = minSpeed;
                    }

                    if(velocityTemp.z < 0){
                        if(velocityTemp.z > -minSpeed)
                            velocityTemp.z = -minSpeed;
                    }
                    else{
                        if(velocityTemp.z < minSpeed)
                            velocityTemp.z = minSpeed;
                    }

                    // A random factor between 0 and 1 then shrinks each horizontal component, so
                    // the clamped minimum is not kept.
                    velocityTemp.x *= FastMath.nextRandomFloat() ;
                    velocityTemp.z *= FastMath.nextRandomFloat() ;
                 }
                 particle.setVelocity(velocityTemp);
                }
            }
    }

    @Override
    public void write(JMEExporter e) throws IOException {
        super.write(e);
        OutputCapsule capsule = e.getCapsule(this);
        // Keys and defaults here must match those in read, or a saved value comes back as the
        // default.
        capsule.write(strength, "strength", 1);
        capsule.write(windDirection, "windDirection", Vector3f.UNIT_X);
        capsule.write(random, "random", false);
        capsule.write(rotateWithScene, "rotateWithScene", true);
    }

    @Override
    public void read(JMEImporter e) throws IOException {
        super.read(e);
        InputCapsule capsule = e.getCapsule(this);
        // Turbulence, terrain and wind source are not saved, so they keep whatever the constructor
        // gave them.
        strength = capsule.readFloat("strength", 1);
        windDirection = (Vector3f) capsule.readSavable("windDirection", new Vector3f(
                Vector3f.UNIT_X));
        random = capsule.readBoolean("random", false);
        rotateWithScene = capsule.readBoolean("rotateWithScene", true);
    }

    public Class getClassTag() {
        return this.getClass();
    }
}
