/*
 * The constructor builds a dome that holds one colour per vertex, ignores scene lights and tests
 * depth without writing it, then colours it once. Later, updateSky works from the turbidity and
 * the clock fields. computeSunPosition first sets sunTheta and sunPhi. Those give sunDirection,
 * which aims the light and places sunNode. Each vertex's direction then gives a Perez luminance
 * and chromaticity, which are converted through XYZ to gamma-corrected RGB. Most setters only
 * store a value, which takes effect at the next updateSky. render() should run each frame so the
 * dome stays around the camera.
 */
package com.cyvotia.ui;

import com.jme.light.DirectionalLight;
import com.jme.light.LightNode;
import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Dome;
import com.jme.scene.state.LightState;
import com.jme.scene.state.RenderState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jme.util.geom.BufferUtils;

import java.nio.FloatBuffer;

/**
 * A sky dome coloured by the Preetham daylight model: the sun position follows from the day of the
 * year, latitude, longitude, standard meridian and hour, and the sky colour from the turbidity.
 * The sun is a directional light in a LightNode. update() advances the clock by the time warp and
 * recolours the dome; render() keeps the dome centred on the camera.
 */
public class SkyDome extends Node {

    private Dome dome;
    private LightNode sunNode;
    private DirectionalLight sun;
    private Spatial rootNode = null;

    /**
     * Minimum real seconds between clock advances.
     */
    private float updateTime = 1f;
    private float timeWarp = 1f;
    private float day = 1f;
    /**
     * These three are kept in radians; their setters take degrees.
     */
    private float latitude = 0f;
    private float longitude = 0f;
    private float standardMeridian = 0f;
    private float hour = 12f;
    private float turbidity = 2f;
    private boolean sunEnabled = true;
    private boolean exposureEnabled = false;
    /**
     * Divisor for the exponential exposure curve, used only while exposureEnabled is true.
     */
    private float exposure = 18f;
    private float overcast = 0f;
    private float gamma = 2.5f;
    private float intensity = 1f;

    private long lastUpdate = System.currentTimeMillis();
    /**
     * Zenith angle in radians: 0 is overhead, and above HALF_PI the sun is below the horizon.
     */
    private float sunTheta = 0f;
    private float sunPhi = 0f;
    private Vector3f sunDirection = new Vector3f(0, 1, 0);

    public SkyDome(String name, Vector3f center, int planes, int radialSamples, float radius) {
        super(name);
        dome = new Dome(name + "Dome", center, planes, radialSamples, radius, false);
        // Sized to the vertex count; updateSky fills it with RGBA in vertex order.
        dome.setColorBuffer(BufferUtils.createColorBuffer(dome.getVertexCount()));
        // The sky's look comes only from its vertex colours, never from the sun or other lights.
        dome.setLightCombineMode(LightCombineMode.Off);
        dome.setRenderQueueMode(Renderer.QUEUE_SKIP);
        attachChild(dome);

        sun = new DirectionalLight();
        sun.setDiffuse(new ColorRGBA(1f, 1f, 1f, 1f));
        sun.setAmbient(new ColorRGBA(0.4f, 0.4f, 0.4f, 1f));
        sun.setEnabled(true);
        sunNode = new LightNode(name + "Sun");
        sunNode.setLight(sun);

        DisplaySystem display = DisplaySystem.getDisplaySystem();
        if (display != null && display.getRenderer() != null) {
            ZBufferState zbuf = display.getRenderer().createZBufferState();
            // Depth is tested but never written, so anything drawn after the dome shows in front
            // of it. This is set up only if a renderer exists at construction.
            zbuf.setWritable(false);
            zbuf.setEnabled(true);
            zbuf.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
            dome.setRenderState(zbuf);
        }
        // Runs last because it needs the dome and the sun light to exist.
        updateSky();
    }

    public void setUpdateTime(float seconds) { updateTime = seconds; }
    public void setTimeWarp(float warp) { timeWarp = warp; }
    public void setDay(float val) { day = val; }
    public void setLatitude(float degrees) { latitude = degrees * FastMath.DEG_TO_RAD; }
    public void setLongitude(float degrees) { longitude = degrees * FastMath.DEG_TO_RAD; }
    public void setStandardMeridian(float degrees) { standardMeridian = degrees * FastMath.DEG_TO_RAD; }
    /**
     * Unlike the other setters, this recolours the sky at once.
     */
    public void setHour(float val) { hour = val; updateSky(); }
    public void setSunPosition(float val) { setHour(val); }
    public void setTurbidity(float val) { turbidity = val; }
    public void setSunEnabled(boolean val) { sunEnabled = val; sun.setEnabled(val); }
    public void setExposure(boolean enabled, float val) { exposureEnabled = enabled; exposure = val; }
    public void setOvercastFactor(float val) { overcast = val; }
    public void setGammaCorrection(float val) { gamma = val; }
    public void setIntensity(float val) { intensity = val; }

    /** The root whose light state receives the sun. */
    public void setRootNode(Spatial root) {
        rootNode = root;
        // The sun is attached only if the root already has a light state; otherwise nothing is lit
        // by it.
        RenderState rs = root.getRenderState(RenderState.RS_LIGHT);
        if (rs instanceof LightState) ((LightState) rs).attach(sun);
    }

    public LightNode getSunNode() {
        return sunNode;
    }

    /** Advances the clock and recolours the sky. */
    public void update() {
        updateTime();
        updateSky();
    }

    /** Once updateTime seconds have passed, the hour moves on by that time times the time warp. */
    public void updateTime() {
        long now = System.currentTimeMillis();
        float elapsed = (now - lastUpdate) / 1000f;
        // lastUpdate stays put on an early return, so short frames add up until updateTime is
        // reached.
        if (elapsed < updateTime) return;
        lastUpdate = now;
        // Example: 2 s elapsed with timeWarp 60 gives 120/3600, so the clock moves 2 minutes.
        hour += elapsed * timeWarp / 3600f;
        // Day 365 wraps to 1, since 365 % 365 + 1 = 1. The loop covers warps of more than a day.
        while (hour >= 24f) { hour -= 24f; day = day % 365f + 1f; }
    }

    /** Keeps the dome centred on the camera, so it never comes closer. */
    public void render() {
        DisplaySystem display = DisplaySystem.getDisplaySystem();
        if (display == null || display.getRenderer() == null) return;
        Camera cam = display.getRenderer().getCamera();
        if (cam == null) return;
        setLocalTranslation(cam.getLocation());
        // Refreshes the world transform so the new position is used for this frame's drawing.
        updateGeometricState(0f, true);
    }

    /** Computes the sun position and the colour of every dome vertex. */
    public void updateSky() {
        computeSunPosition();
        // A unit vector whose y is cos(sunTheta), so sunTheta 0 gives straight up.
        sunDirection.set(FastMath.sin(sunTheta) * FastMath.cos(sunPhi), FastMath.cos(sunTheta),
            FastMath.sin(sunTheta) * FastMath.sin(sunPhi));
        // The light shines from the sun toward the scene, hence the negation; sunDirection itself
        // stays as it is.
        sun.setDirection(sunDirection.negate());
        sun.setEnabled(sunEnabled && sunTheta < FastMath.HALF_PI);
        // Places the sun node on the dome's surface along the sun's direction.
        sunNode.setLocalTranslation(sunDirection.mult(dome.radius));

        float t = turbidity;
        // Zenith luminance; chi depends on turbidity and sun angle.
        float chi = (4f / 9f - t / 120f) * (FastMath.PI - 2f * sunTheta);
        float zenithY = (4.0453f * t - 4.9710f) * FastMath.tan(chi) - 0.2155f * t + 2.4192f;
        float th = sunTheta, th2 = th * th, th3 = th2 * th, t2 = t * t;
        float zenithX = t2 * (0.00166f * th3 - 0.00375f * th2 + 0.00209f * th)
            + t * (-0.02903f * th3 + 0.06377f * th2 - 0.03202f * th + 0.00394f)
            + (0.11693f * th3 - 0.21196f * th2 + 0.06052f * th + 0.25886f);
        float zenithYc = t2 * (0.00275f * th3 - 0.00610f * th2 + 0.00317f * th)
            + t * (-0.04214f * th3 + 0.08970f * th2 - 0.04153f * th + 0.00516f)
            + (0.15346f * th3 - 0.26756f * th2 + 0.06670f * th + 0.26688f);
        // Five Perez coefficients, each linear in turbidity, for luminance (Y) and the two
        // chromaticities (x, y).
        float[] perezY = { 0.1787f * t - 1.4630f, -0.3554f * t + 0.4275f, -0.0227f * t + 5.3251f,
            0.1206f * t - 2.5771f, -0.0670f * t + 0.3703f };
        float[] perezX = { -0.0193f * t - 0.2592f, -0.0665f * t + 0.0008f, -0.0004f * t + 0.2125f,
            -0.0641f * t - 0.8989f, -0.0033f * t + 0.0452f };
        float[] perezYc = { -0.0167f * t - 0.2608f, -0.0950f * t + 0.0092f, -0.0079f * t + 0.2102f,
            -0.0441f * t - 1.6537f, -0.0109f * t + 0.0529f };

        FloatBuffer vertices = dome.getVertexBuffer();
        FloatBuffer colors = dome.getColorBuffer();
        Vector3f dir = new Vector3f();
        vertices.rewind();
        colors.rewind();
        for (int i = 0; i < dome.getVertexCount(); i++) {
            // Three floats per vertex, read in order, give the vertex's direction from the dome
            // centre.
            dir.set(vertices.get() - dome.center.x, vertices.get() - dome.center.y, vertices.get() - dome.center.z);
            dir.normalizeLocal();
            // Clamping keeps vertices at or below the horizon just above it (acos 0.001 ≈ 1.5698),
            // so the Perez term stays finite.
            float theta = FastMath.acos(Math.max(dir.y, 0.001f));
            // Rounding can push the dot product past ±1, where acos would give NaN.
            float gammaAngle = FastMath.acos(Math.max(-1f, Math.min(1f, dir.dot(sunDirection))));

            // The zenith value is scaled by the ratio of the Perez function at this vertex to its
            // value at the zenith.
            float Y = zenithY * perez(perezY, theta, gammaAngle) / perez(perezY, 0f, sunTheta);
            float x = zenithX * perez(perezX, theta, gammaAngle) / perez(perezX, 0f, sunTheta);
            float y = zenithYc * perez(perezYc, theta, gammaAngle) / perez(perezYc, 0f, sunTheta);

            if (exposureEnabled) Y = 1f - FastMath.exp(-Y / exposure);
            else Y = Y / 25f;
            // Below the horizon the sky fades out. At 0.1 rad below, the factor is 0.6; at 0.25
            // rad or more, it is 0.
            if (sunTheta > FastMath.HALF_PI) Y *= Math.max(0f, 1f - (sunTheta - FastMath.HALF_PI) * 4f);

            // xyY to XYZ; a non-positive y gives black.
            float X = y > 0f ? x / y * Y : 0f;
            float Z = y > 0f ? (1f - x - y) / y * Y : 0f;
            // Linear RGB from XYZ.
            float r = 3.240479f * X - 1.537150f * Y - 0.498535f * Z;
            float g = -0.969256f * X + 1.875991f * Y + 0.041556f * Z;
            float b = 0.055648f * X - 0.204043f * Y + 1.057311f * Z;
            // An overcast sky turns the colour toward the grey of its luminance.
            r = r * (1f - overcast) + Y * overcast;
            g = g * (1f - overcast) + Y * overcast;
            b = b * (1f - overcast) + Y * overcast;
            colors.put(shade(r)).put(shade(g)).put(shade(b)).put(1f);
        }
    }

    private float shade(float c) {
        if (c <= 0f) return 0f;
        // Example: with gamma 2.5 and intensity 1, c = 0.25 gives 0.25^0.4 ≈ 0.574; results are
        // capped at 1.
        return Math.min(1f, FastMath.pow(c, 1f / gamma) * intensity);
    }

    private static float perez(float[] p, float theta, float gammaAngle) {
        float cosGamma = FastMath.cos(gammaAngle);
        // cos(theta) is floored at 0.01 so the exponent stays bounded near the horizon.
        return (1f + p[0] * FastMath.exp(p[1] / Math.max(FastMath.cos(theta), 0.01f)))
            * (1f + p[2] * FastMath.exp(p[3] * gammaAngle) + p[4] * cosGamma * cosGamma);
    }

    /** Solar zenith and azimuth angles for the day, place and hour. */
    private void computeSunPosition() {
        // The last term turns the radian gap to the meridian into hours: PI/12 (15°) is one hour.
        // The sine terms shift the clock with the day.
        float solarTime = hour + 0.170f * FastMath.sin(4f * FastMath.PI * (day - 80f) / 373f)
            - 0.129f * FastMath.sin(2f * FastMath.PI * (day - 8f) / 355f)
            + 12f * (standardMeridian - longitude) / FastMath.PI;
        float declination = 0.4093f * FastMath.sin(2f * FastMath.PI * (day - 81f) / 368f);
        // Solar noon (12) gives PI.
        float hourAngle = FastMath.PI * solarTime / 12f;
        // Example: latitude 0, declination 0 and solar noon give asin(1) = HALF_PI, so sunTheta is
        // 0.
        sunTheta = FastMath.HALF_PI - FastMath.asin(FastMath.sin(latitude) * FastMath.sin(declination)
            - FastMath.cos(latitude) * FastMath.cos(declination) * FastMath.cos(hourAngle));
        sunPhi = FastMath.atan2(-FastMath.cos(declination) * FastMath.sin(hourAngle),
            FastMath.cos(latitude) * FastMath.sin(declination)
            - FastMath.sin(latitude) * FastMath.cos(declination) * FastMath.cos(hourAngle));
    }
}
