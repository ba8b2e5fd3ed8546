package com.cyvotia.core;

import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.TriangleStripArray;

import java.util.Random;

import javax.vecmath.Color4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 * A special-purpose particle emitter class.
 */
public class StarEmitter {
    // timestep for particle engine
    public float timeStep = 1f / 100f; // 100Hz

    // overall speed of particle engine
    public float speed = 0;

    // parameters for particle engine
    public float[] velocityCurve = { 5, 4, 3, 2, 2 };

    /**
     * All three curve tables are indexed by a particle's local age. Entry i is the value at the
     * start of phase i, and values in between are blended linearly. Anything past the last entry
     * takes the last value.
     */
    public float[] jitterCurve = { 0.05f, 0.1f, 0.25f, 0.35f, 0.5f };

    public float[] sizeCurve = { 0.1f, 1, 2.5f, 4, 6 };

    // weights for the phases
    public float[] weights = { 0.25f, 0.25f, 0.25f, 0.25f };

    // phase duration in normalized units
    public float[] phaseDurations = { 1.0f, 1.0f, 1.0f, 1.0f };

    // blend modes
    public final int MODE_NONE = 0;

    public final int MODE_ADDITIVE = 1;

    public final int MODE_BLEND = 2;

    public final int MODE_SCREEN = 3;

    private TriangleStripArray geometry = null;

    public TextureAppearance texture = null;

    private StarParticle[] particles = null;

    /**
     * One UV per quad corner, in the same order as baseQuad, so corner j always gets uvs[j].
     */
    private TexCoord2f[] uvs = { new TexCoord2f(0, 0), new TexCoord2f(1, 0),
            new TexCoord2f(0, 1), new TexCoord2f(1, 1) };

    private Vector3f upVector = new Vector3f(0, 1, 0);

    private Vector3f gravity = new Vector3f(0, 0, 0);

    private Vector3f direction = new Vector3f(0, 1, 0);

    private Vector3f wind = new Vector3f(0, 0, 0);

    private Matrix3f rotation = new Matrix3f();

    /**
     * Entry k*4+j is the very Point3f object of corner j of particle k, not a copy. The renderer
     * sees particle motion through these shared references.
     */
    private Point3f[] vertices = null; // will hold actual vertices for the
                                       // renderer to use

    private Point3f[] baseQuad = { new Point3f(0, -1, -1),
            new Point3f(0, -1, 1), new Point3f(0, 1, -1), new Point3f(0, 1, 1) }; // untransformed
                                                               // quad

    private Point3f[] orientedQuad = { new Point3f(0, -1, -1),
            new Point3f(0, -1, 1), new Point3f(0, 1, -1), new Point3f(0, 1, 1) };

    private Point3f position = new Point3f(10, 0, 0);

    private Color4f[] colors = null; // will hold actual colors for the renderer

    private Color4f color = new Color4f(0.1f, 0.1f, 0.14f, 1.0f); // color of the emitted particles

    private boolean active = false;

    private Random random = new Random(); // for introducing "chaos"

    private float frameDelta = 0; // time between last 2 frames

    private float emitTimer = 0f; // time accumulated for fixed-step updates

    private ParticleListener listener = null;

    public float scale = 1.0f; // particle size

    public float damping = 0.1f; // drag factor

    public float spread = 0.1f; // "chaos" factor

    public float lifeSpan = 2.5f;

    public float spreadAngle = (float) Math.PI / 4; // angle

    public float emitRate = 1;

    public float duration = 1.0f;

    public float bounciness = 0.1f; // bouncy ratio after floor contact

    public float epsilon = 0.000001f;

    public float pi = (float) Math.PI;

    private long startTime = 0;

    private long lastTime = 0;

    private long frameTime = 0;

    private int particleCount = 0;

    private int started = 0;

    boolean initialized = false;

    float spawnTimer = 0.0f; // time since the last particle spawn

    public volatile float changed = 0;

    int version = 1;

    /**
     * One pooled particle. It is dead while alive is 0, and only respawn brings it back. Its
     * position, color and corners objects live as long as the pool does, because the emitter's
     * vertex and color arrays hold them.
     */
    private class StarParticle {
        float alive = 0; // is ttl > 0?

        float phase = 0;

        float speed = 0;

        int index = 0; // position in the original particle array

        float bounceCount = 0;

        float scale = 0; // size of the particle

        Vector3f velocity = null;

        Vector3f direction = null;

        Vector3f offset = new Vector3f();

        boolean hasBounced = false;

        Point3f[] corners = null;

        Point3f position = null;

        Point3f lastPosition = new Point3f();

        Color4f color;

        float lifetime = 0;

        float age = 0;

        // quad corners that are offset by the particle's position
        private Point3f[] baseCorners = new Point3f[4];

        // max particle age in seconds
        public float maxAge = 14.0f;

        // current random offset
        Vector3f jitter = new Vector3f();

        // current segment it's in (phase) or -1 if it's done
        private int segment = 0;

        // previous segment (if different, need to update random component)
        private int previousSegment = 0;

        StarParticle(int iIndex, float iSpeed, Vector3f iVel, Vector3f iPos,
                Color4f iColor, float fLifetime, Point3f[] baseQuad) {
            index = iIndex;
            speed = iSpeed;
            alive = 0.0f;
            direction = new Vector3f(iVel);
            direction.normalize();
            new Vector3f();
            lifetime = fLifetime;

            // Initial velocity is the direction scaled by iSpeed. The first live update rebuilds
            // it.
            velocity = new Vector3f(iVel);
            velocity.scale(iSpeed);
            color = new Color4f(iColor);
            position = new Point3f(iPos);

            corners = new Point3f[4];

            for (int i = 0; i < 4; ++i)
                corners[i] = new Point3f();

            float scale = 0;
            float offsetY = 0;

            for (int i = 0; i < 4; ++i) {

                float offsetX = (index == 1) ? 5.0f : 0.0f;
                // Placeholder x values. Respawn moves the corners onto the particle's position
                // before the particle is alive.
                corners[i].x = 10 * i;

                // Stores references to the shared quad points, not copies, so transformQuad
                // reaches every particle.
                this.baseCorners[i] = baseQuad[i];
            }
        }

        // start particle's "life" and initalize all parameters
        public void respawn(float iSpeed, Vector3f iVel, Point3f iPos,
                Color4f iColor, float fLifetime, Point3f[] baseQuad) {
            alive = 1.0f;
            speed = iSpeed;
            direction = new Vector3f(iVel);
            direction.normalize();
            age = 0;
            lifetime = fLifetime;
            // Color and position are set in place rather than reassigned, which keeps the
            // references held by the emitter's arrays valid.
            color.set(iColor);
            position.set(iPos);
            bounceCount = 0;

            for (int i = 0; i < 4; ++i) {
                this.baseCorners[i] = baseQuad[i];
            }

            // offset the quad to the particle's position
            for (int i = 0; i < 4; ++i) {
                // Corners start at a tenth of the base quad size until the first update applies
                // the size curve. Example: base corner (0, 1, -1) at position (10, 0, 0) gives
                // (10, 0.1, -0.1).
                corners[i].scaleAdd(0.1f, this.baseCorners[i], this.position);
            }
        }

        // returns interpolated value from the specified table
        float interpolate(float[] param, float phase) {
            // Example with velocityCurve {5, 4, 3, 2, 2}: phase 1.5 gives 4 + (3 - 4) * 0.5 = 3.5,
            // and any phase of 4 or more gives 2.
            int index = (int) phase;

            // end? just return last value
            if (index >= param.length - 1) {
                return param[param.length - 1];
            }

            // before start? just return first value
            if (index < 0)
                return param[0];

            // fraction
            float fraction = phase - index;

            return param[index] + (param[index + 1] - param[index]) * fraction;
        }

        /**
         * Advances the particle by one timeStep. It returns true only on the step in which the
         * particle dies, and false while it lives or once it is already dead. The ground test uses
         * the size left by the previous step, since scale is recomputed further down.
         */
        public boolean update() {
            if (alive == 0)
                return false;

            // terrain collision check
            if (position.y < scale) {

                // so it won't get stuck :)
                position.y = scale + 0.0001f;

                // bounce upwards
                velocity.y = -velocity.y;

                // scale the velocity by the bounciness factor
                velocity.scale(bounciness);

                // reduce vertical speed after a bounce
                if (bounceCount < 2.0f)
                    velocity.y *= 0.1f;
            }

            //  increment age by time step
            age += timeStep;

            // Keeping the old segment lets the jitter be resampled only when the particle enters
            // another phase.
            previousSegment = segment;
            segment = -1;

            // check which segment the particle is in
            {
                float projected = 0.0f;
                float localAge = 0.0f;

                // Finds the phase containing age. localAge becomes the phase index plus the
                // fraction of that phase elapsed. With all durations 1, age 1.25 gives segment 1
                // and localAge 1.25. With durations {0.5, 1, 1, 1}, age 0.25 gives localAge 0.5.
                for (int i = 0; i < phaseDurations.length; ++i) {
                    projected += phaseDurations[i];

                    // See if we found the interval
                    if (age < projected) {
                        segment = i;

                        // This was the segment start
                        float segmentStart = projected - phaseDurations[i];

                        // Local age is the segment index plus the fraction of
                        // the segment elapsed, so it is also used to index into the
                        // curve arrays
                        localAge = age - segmentStart;
                        // Offset by the starting point of the segment, normalized by its length
                        localAge = localAge / phaseDurations[i] + i;

                        break;
                    }
                }

                // early exit?
                if (segment == -1) {
                    // The particle is past the sum of all phase durations and dies. Its corners
                    // collapse onto its position, so it is not drawn until respawn.
                    scale = 0;
                    alive = 0.0f;
                    for (int i = 0; i < 4; ++i)
                        corners[i].set(position);
                    return true;
                }

                // calculate velocity
                speed = interpolate(velocityCurve, localAge);

                // calculate size
                scale = interpolate(sizeCurve, localAge);

                // calculate jitter
                float jitterSize = interpolate(jitterCurve, localAge);

                // resample the randomization component if we switch or respawn
                if (previousSegment != segment) {
                    // Each component is drawn from [-1, 1). The vector is then normalized and
                    // scaled so its length equals the jitter curve value.
                    jitter.x = nextRandom() - 0.5f;
                    jitter.x *= 2.0f;
                    jitter.y = nextRandom() - 0.5f;
                    jitter.y *= 2.0f;
                    jitter.z = nextRandom() - 0.5f;
                    jitter.z *= 2.0f;
                    jitter.normalize();
                    jitter.scale(jitterSize);
                }

                // Also scale the jitter magnitude using the calculated stuff
                velocity.set(direction);
                // Velocity is rebuilt every step as (unit direction + jitter) * speed, so jitter
                // is relative to a length of 1. Example: jitter 0.25 at speed 3 adds an offset of
                // length 0.75.
                velocity.add(jitter);
                velocity.scale(speed);
            }

            position.scaleAdd(timeStep, velocity, position); // p = p +
                                                             // (velocity *
                                                             // timeStep)

            // update quad corners
            for (int i = 0; i < 4; ++i) {
                // Corner = position + size * base corner. Example: size 2.5 turns base (0, 1, -1)
                // into position + (0, 2.5, -2.5).
                corners[i].scaleAdd(scale, baseCorners[i], position);
            }

            // did we go out of bounds?
            if ((age / lifetime) > 1.0f) {
                // Float division: a lifetime of 0 gives Infinity here because age is already
                // positive, so such a particle dies on its first live step.
                scale = 0.0f;
                alive = 0.0f;
                for (int i = 0; i < 4; ++i)
                    corners[i].set(position);
                return true;
            }

            return false;
        }
    }

    /**
     * Allocates the pool and one 4-vertex strip per particle, so each particle is two triangles
     * independent of its neighbours. The particles themselves are created in initialize.
     */
    public StarEmitter(int nParticles) {
        particleCount = nParticles;
        vertices = new Point3f[particleCount * 4];
        colors = new Color4f[particleCount * 4];
        particles = new StarParticle[particleCount];

        int[] nVerts = new int[particleCount];

        for (int i = 0; i < nVerts.length; ++i) {
            nVerts[i] = 4;
        }

        // xith particle engine requires dynamic geometry
        geometry = new TriangleStripArray(particleCount * 4, 49, nVerts);
        geometry.setCapability(1);
        geometry.setCapability(3);

        Vector3f offset = new Vector3f();
        Vector3f initialDirection = new Vector3f(direction);
    }

    /**
     * Runs once, and later calls return at once. Every particle starts dead, so nothing is drawn
     * until update respawns some.
     */
    public void initialize() {
        if (initialized)
            return;

        initialized = true;

        Vector3f position = new Vector3f(0, 0, 0);

        for (int i = 0; i < particleCount; ++i) {
            float ttl = nextSpawnValue();

            // The emitter's scale is passed as the initial speed, and particles start at the
            // origin. Respawn replaces both.
            particles[i] = new StarParticle(i, scale, direction, position,
                    color, ttl, orientedQuad);

            // set up UV and vertex maps
            for (int j = 3; j >= 0; --j) {
                geometry.setTextureCoordinate(0, i * 4 + j, uvs[j]);

                // use references to the vertices array along the line
                vertices[i * 4 + j] = particles[i].corners[j];

                // use references to the particle colors
                colors[i * 4 + j] = particles[i].color;
            }
        }

        // These are arrays of shared references, so moving a particle's corners is what changes
        // the geometry. update re-sends the same arrays.
        geometry.setCoordinates(0, vertices);
        geometry.setColors(0, colors);
    }

    private void resetTimer() {
        emitTimer = 5000;
    }

    /**
     * Consumes frame time in fixed timeStep slices. Example: a 0.035 s frame runs three steps and
     * carries 0.005 s. The comparison is strict, so a backlog of exactly one timeStep waits for
     * the next frame.
     */
    public void update(float iDelta) {
        if (!initialized) {
            return;
        }

        float currentTime = 0;
        boolean bUpdated = false;
        float newScale = 0;
        
        spawnTimer += iDelta;

        // increment time since last emission
        frameDelta = iDelta;
        emitTimer += frameDelta;

        // try updating particle position - we do this fixed STEP in order to
        // have a more deterministic behavior otherwise it depends on the
        // hardware
        while (emitTimer > timeStep) // enough time accumulated?
        {
            emitTimer = emitTimer - timeStep;
            bUpdated = true;

            // initiate system if it wasn't started yet
            if (started == 0) {
                // On the very first step the backlog is discarded, so a long first frame yields
                // one step instead of a burst of catch-up steps.
                emitTimer = 0;
                started = 1;
            }

            float nActive = 0;
            float nAgeTotal = 0;
            // update particles
            for (int i = 0; i < particleCount; ++i) {

                // sum the lifetime for alive particles
                if (particles[i].alive == 1.0f) {
                    nActive++;
                    nAgeTotal += particles[i].lifetime;
                }

                // update individual particle
                particles[i].update();
            }
            
            // mean lifetime of alive particles (not used further)
            if (nActive > 0) {
                float nMeanAge = nAgeTotal / nActive;
            } else {
                float nMeanAge = 0;
            }
            // continous spawning?
            float spawnSpeed = speed;
            if (speed > 0.1f)
                spawnSpeed = 1.0f;

            // time that has to pass between two spawns
            float spawnInterval = 1.0f / ((int) (particleCount * spawnSpeed) / (totalPhaseDuration() + 0.1f));

            // Any speed above 0.1 counts as exactly 1 for the spawn count, and the public field
            // keeps its value. Spawn rate is whole particles per (total phase time + 0.1). Example:
            // 100 particles at speed 1 with four phases of 1 gives 100 / 4.1 ≈ 24.4 per second,
            // one every ≈0.041 s. If (int)(particleCount * spawnSpeed) is 0, the interval is Infinity
            // and nothing spawns. spawnTimer grows per frame, not per step.
            if (spawnTimer > spawnInterval) {
                // try finding a particle that's dead and spawn it again
                for (int i = 0; i < particleCount; ++i) {
                    // Reuses the first dead particle in index order. At most one respawns per
                    // step, and spawnTimer restarts only when a dead one was found.
                    if (particles[i].alive == 0.0f) {
                        particles[i].respawn(scale, direction, position, color, nextSpawnValue(),
                                orientedQuad);
                        spawnTimer = 0;
                        break;
                    }
                }
            }
        } // timer

        // notify the renderer that we have changed the geometry data
        if (bUpdated) {
            
            // Re-sent only when at least one step ran. changed is only ever raised from 0 to 1
            // here, never cleared.
            geometry.setCoordinates(0, vertices);
            geometry.setColors(0, colors);

            // flag that the geometry has changed
            if (changed == 0)
                changed = 1;
        }
    }

    /**
     * Initializes on first use and loads a fresh texture appearance on every call. Every returned
     * shape shares the one geometry.
     */
    public Shape3D createShape() {
        if (!initialized) {
            initialize();
        }

        // apply a texture
        texture = new TextureAppearance("Data/star.png");

        return new Shape3D(geometry, texture.getAppearance());
    }

    /**
     * Writes into the existing array, so the curve keeps 5 entries. The other curve, weight and
     * duration setters work the same way.
     */
    public void setVelocityCurve(float a, float b, float c, float d,
            float e) {
        velocityCurve[0] = a;
        velocityCurve[1] = b;
        velocityCurve[2] = c;
        velocityCurve[3] = d;
        velocityCurve[4] = e;
    }

    public void setJitterCurve(float a, float b, float c, float d,
            float e) {
        jitterCurve[0] = a;
        jitterCurve[1] = b;
        jitterCurve[2] = c;
        jitterCurve[3] = d;
        jitterCurve[4] = e;
    }

    public void setSizeCurve(float a, float b, float c, float d, float e) {
        sizeCurve[0] = a;
        sizeCurve[1] = b;
        sizeCurve[2] = c;
        sizeCurve[3] = d;
        sizeCurve[4] = e;
    }

    public void setWeights(float a, float b, float c, float d) {
        weights[0] = a;
        weights[1] = b;
        weights[2] = c;
        weights[3] = d;
    }

    public void setPhaseDurations(float a, float b, float c, float d) {
        phaseDurations[0] = a;
        phaseDurations[1] = b;
        phaseDurations[2] = c;
        phaseDurations[3] = d;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    // get random number from 0 to 1
    private float nextRandom() {
        return random.nextFloat();
    }

    // keep within range
    private float clampToSpread(float a) {
        return (a > spreadAngle) ? spreadAngle : a;
    }

    // returns a randomized lifetime for a particle
    public float nextSpawnValue() {
        float result = 0;

        // Lifetime covers all earlier phases fully, plus a random fraction of the last phase with
        // a positive duration, times speed. The defaults at speed 1 give 3 + [0, 1). With every
        // duration 0 or less, or at speed 0, the result is 0.
        if (phaseDurations[3] > 0) {
            result = phaseDurations[0] + phaseDurations[1] + phaseDurations[2]
                    + phaseDurations[3] * nextRandom();
        } else if (phaseDurations[2] > 0) {
            result = phaseDurations[0] + phaseDurations[1] + phaseDurations[2] * nextRandom();
        } else if (phaseDurations[1] > 0) {
            result = phaseDurations[0] + phaseDurations[1] * nextRandom();
        } else if (phaseDurations[0] > 0) {
            result = (phaseDurations[0] * nextRandom());
        }

        return result * speed;
    }

    public float totalPhaseDuration() {
        float result = 0;
        // Scaled by speed like nextSpawnValue, so speed 0 gives 0.
        return (phaseDurations[0] + phaseDurations[1] + phaseDurations[2] + phaseDurations[3]) * speed;
    }

    // transforms the base quad by the given matrix
    public void transformQuad(Matrix3f matrix) {
        // for each vertex, transform it by matrix
        for (int i = 0; i < 4; ++i) {
            // x' = m00 x + m10 y + m20 z multiplies by the transpose of matrix, which for a
            // rotation is its inverse. Every particle references orientedQuad, so the new
            // orientation shows on each particle's next update.
            orientedQuad[i].x = (matrix.m00 * baseQuad[i].x)
                    + (matrix.m10 * baseQuad[i].y)
                    + (matrix.m20 * baseQuad[i].z);
            orientedQuad[i].y = (matrix.m01 * baseQuad[i].x)
                    + (matrix.m11 * baseQuad[i].y)
                    + (matrix.m21 * baseQuad[i].z);
            orientedQuad[i].z = (matrix.m02 * baseQuad[i].x)
                    + (matrix.m12 * baseQuad[i].y)
                    + (matrix.m22 * baseQuad[i].z);
        }
    }

    // builds a rotation matrix
    public Matrix3f computeRotation(Point3f localUpVector) {
        Point3f xyPlane = new Point3f(localUpVector.x, 0, localUpVector.z); // project
                                                                            // local
                                                                            // up
                                                                            // vector
                                                                            // to
                                                                            // the
                                                                            // XZ
                                                                            // plane
        float verticalAngle = 0;
        // Heading of the up vector's XZ projection, measured from +X. acos gives [0, pi], and the
        // value is negated when z < 0. Example: (0, 0, -1) gives -pi/2.
        float horizontalAngle = (float) Math
                .acos(xyPlane.x
                        / (float) Math.sqrt((xyPlane.x * xyPlane.x)
                                + (xyPlane.z * xyPlane.z)));

        // NaN check
        if (horizontalAngle != horizontalAngle) {
            // A vertical or zero up vector has no XZ projection. 0/0 gives NaN, which becomes
            // heading 0.
            horizontalAngle = 0;
        }

        if (xyPlane.z < 0)
            horizontalAngle *= (-1);

        // calculate rotation
        float cV = (float) Math.cos(horizontalAngle); // y-rotation cos
        float sV = (float) Math.sin(horizontalAngle); // y-rotation sin

        Vector3f Norm = new Vector3f(0, 1, 0);
        Vector3f localUpVectorVecmath = new Vector3f(localUpVector.x,
                localUpVector.y, localUpVector.z);

        // Elevation of the up vector above the XZ plane: (0, 1, 0) gives pi/2, and any horizontal
        // vector gives 0.
        verticalAngle = (float) Math.PI / 2.0f - Norm
                .angle(localUpVectorVecmath); // rotate over the Z axis toward
                                              // the up

        Matrix3f matrixRotUpZ = new Matrix3f();
        Matrix3f matrixRotUpY = new Matrix3f();

        matrixRotUpZ.rotZ(-verticalAngle);
        matrixRotUpY.rotY(horizontalAngle);
        // mul post-multiplies, so the result is rotZ * rotY. On a column vector the heading
        // rotation acts first, then the elevation.
        matrixRotUpZ.mul(matrixRotUpY);

        return matrixRotUpZ;
    }

    // simulates bouncing particle
    private void bounce(StarParticle particle, ParticleListener listener) {
        if (particle.position.y > particle.scale)
            return;

        // so it won't get stuck :)
        particle.position.y = particle.scale + 0.0001f;

        // bounce upwards
        particle.velocity.y = -particle.velocity.y;

        // scale the velocity by the bounciness factor
        particle.velocity.scale(bounciness);
    }

    // return result is 0 or greater only
    private float absoluteValue(float i) {
        return (i > 0) ? i : -i;
    }

    /**
     * Attaching a listener also activates the emitter.
     */
    public void setListener(ParticleListener l) {
        listener = l;
        active = true;
    }

    public ParticleListener getListener() {
        return listener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setPosition(Point3f p) {
        position.set(p);
    }

    public void setPosition(Vector3f p) {
        position.x = p.x;
        position.y = p.y;
        position.z = p.z;
    }

    public void setPositionX(float x) {
        position.x = x;
    }

    public void setPositionY(float y) {
        position.y = y;
    }

    public void setPositionZ(float z) {
        position.z = z;
    }

    public Point3f getPosition() {
        // Returns a copy, as getColor does. getDirection, getGravity and getWind instead return
        // the live internal vectors.
        return new Point3f(position);
    }

    public void setColor(Color4f color) {
        this.color.set(color);
    }

    public void setColorR(float r) {
        color.x = r;
    }

    public void setColorB(float b) {
        color.z = b;
    }

    public void setColorG(float g) {
        color.y = g;
    }

    public Color4f getColor() {
        return new Color4f(color);
    }

    public void setScale(float s) {
        scale = s;
    }

    public float getScale() {
        return scale;
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }

    public float getDamping() {
        return damping;
    }

    public void setGravity(Vector3f g) {
        gravity.set(g);
    }

    public void setGravityX(float x) {
        gravity.x = x;
    }

    public void setGravityY(float y) {
        gravity.y = y;
    }

    public void setGravityZ(float z) {
        gravity.z = z;
    }

    public Vector3f getGravity() {
        return gravity;
    }

    public void setEmitRate(float e) {
        // Negative rates are clamped to 0, and setSpreadAngle clamps the same way.
        emitRate = e < 0 ? 0 : e;
    }

    public float getEmitRate() {
        return emitRate;
    }

    public void setDirection(Vector3f direction) {
        this.direction.set(direction);
        // Stored as a unit vector. A zero vector normalizes to NaN components.
        this.direction.normalize();
    }

    public Vector3f getDirection() {
        return direction;
    }

    public void setWind(Vector3f w) {
        wind.set(w);
    }

    public Vector3f getWind() {
        return wind;
    }

    public void setSpreadAngle(float a) {
        spreadAngle = a < 0 ? 0 : a;
    }

    public float getSpreadAngle() {
        return spreadAngle;
    }

    public void setSpread(float sp) {
    }

    public float getSpread() {
        return spread;
    }

    public void setLifeSpan(float ls) {
    }

    public float getLifeSpan() {
        return lifeSpan;
    }

    public void setBounciness(float b) {
        this.bounciness = b;
    }

    public float getBounciness() {
        return bounciness;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public float getParticleCount() {
        return particleCount;
    }
}
