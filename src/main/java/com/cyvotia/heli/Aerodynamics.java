/*
 * Static helpers that turn rotor or propeller settings into forces. Each force method takes a
 * blade position of 0.75 of the diameter and builds a power factor from blade count, rpm squared
 * and that position to the fourth. It finds the inflow angle from the advance per revolution,
 * using computeSpeedInches and then slopeAngleDeg. That angle is subtracted from the blade pitch
 * to give the angle passed to the WingSurface lift and drag lookups, and lift and drag are then
 * resolved by the inflow or pitch angle. The static debugEnabled flag is shared by all callers,
 * and the remaining methods convert units.
 */
package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;

/**
 * <p>Implement a aero dynamics modelling class</p>
 * <p><strong>Filename:   Aerodynamics.java</strong></p>
 */
public class Aerodynamics {
    /**
     * computeThrust and computeDrag compare this with 1; any other value keeps their console
     * traces off.
     */
    public static float debugEnabled = 0;


    /**
     * Returns the angle, in radians, whose tangent is the advance over the circumference
     * position·π; position 10 and speed 31.4159 give atan(1) ≈ 0.785. A zero position makes the
     * divisor zero, so the result is ±π/2, or NaN when speed is also zero.
     */
    public static float slopeAngleRad(float position, float speed) {
        float slopeAngleRad = 0;
        slopeAngleRad = (float)Math.atan(speed / (position * Math.PI));

        return slopeAngleRad;
    };
    /**
     * Same angle as slopeAngleRad, converted to degrees: position 10 and speed 31.4159 give 45.
     */
    public static float slopeAngleDeg(float position, float speed) {
        float slopeAngleRad = 0;
            slopeAngleRad = (float)Math.atan(speed / (position * Math.PI));

        return (float)((float)slopeAngleRad/ Math.PI * 180);
    };

    /**
     * Inverse of slopeAngleDeg: converts the angle to radians and returns tan(angle)·position·π,
     * so 45 degrees at position 10 gives about 31.42.
     */
    public static float angleToDistance(float position, float angleDegrees) {
        float distanceToSweep = 0;
            distanceToSweep = (float)(Math.tan((float)(angleDegrees / 180.0f * Math.PI)) * position * Math.PI);

        return distanceToSweep;
    }
    /**
     * Maps an angle from 0..π/2 radians onto 0..1, clamping values outside that range, then reads
     * an evenly spaced table by linear interpolation. With a null or empty table the clamped
     * fraction itself is returned, and a one-entry table always gives that entry. With table {0,
     * 10, 20} and angle π/8, scaled is 0.25, x is 0.5 and the index is 0, so the result is 0 +
     * 10·0.5 = 5.
     */
    public static float interpolateTable(float angleRad, float[] table) {
        float scaled = 0;
        int inx = 0;
        scaled = (float)angleRad *2.0f / (float)Math.PI;
        if (scaled > 1.0f) {
            scaled = 1.0f;
        }
        if (scaled < 0) {
            scaled = 0;
        }
        if (table == null) return scaled;
        int maxLen = table.length;
        if (maxLen == 0) { return scaled; }
        if (maxLen == 1) { return table[0]; }
        // Fractional index into the table; the last entry sits at maxLen-1, which x reaches when
        // scaled is 1.
        float x = scaled * (maxLen -1);
        inx = (int)Math.floor(x);
        // Reached only when scaled is exactly 1; returning here keeps table[inx + 1] from running
        // past the end.
        if (inx == maxLen - 1) { return table[inx]; }
        float flow = table[inx];
        scaled = flow + ((table[inx + 1] - flow) *(x - inx));
        return scaled;

    }

    /**
     * Subtracts computeSpeedInches(speed, rpm) from pitch; when rpm is under 0.1 in magnitude,
     * that value is the fixed 1000 or -1000.
     */
    public float applyOffset(float pitch, float rpm, float speed) {
      return pitch - computeSpeedInches(speed, rpm);
    }
    /**
     * Returns the pitch minus the inflow angle in degrees at the given radius; pitch 10, radius 10
     * and an advance of 31.4159 give 10 - 45 = -35.
     */
    public float computeAngleOffset(float radius, float pitch, float rpm, float forwardSpeed) {
        // convert speed to pitch distance
        float pitchInches = computeSpeedInches(forwardSpeed, rpm);
        return pitch - slopeAngleDeg(radius, pitchInches);
    }
    /**
     * Multiplies the two inputs by 0.000947 and then by 0.44704, the miles-per-hour to
     * meters-per-second factor.
     */
    public static float toMetersPerSecond(float miles_per_hour, float hours_per_second) {
        float result;
        result = miles_per_hour * hours_per_second * 0.000947f;
        result *= 0.44704f;

        return result;
    }
    /**
     * Returns the distance advanced per revolution: speed divided by revolutions per second,
     * scaled by 39.37 (meters to inches). Speed 10 at 600 rpm is 10 rev/s, so the advance is 1 per
     * revolution and the result about 39.37. Below 0.1 rpm in magnitude the division is skipped
     * and a fixed 1000 or -1000 is returned by the sign of the speed, with zero counting as
     * positive.
     */
    public static float computeSpeedInches(float forwardSpeed, float rpm) {
        float pitchInches = 0;
        if (Math.abs(rpm) < 0.1f) {
          if (forwardSpeed >= 0) {
              pitchInches = 1000f;
          }

            else pitchInches = -1000f;

        }
       else {
            pitchInches = (float)((float)forwardSpeed / (rpm /60));
            pitchInches = (float)pitchInches * 39.37f;
        }
        return pitchInches;
    }

    public static float computeForce(float propDiamInches, float pitchAngle, float rpm, float blades, float  forwardSpeed,
                                           WingSurface surface) {

        // Blade section used for every angle and for the power factor; a 10 inch diameter gives
        // 7.5.
        float effectivePropPosition = propDiamInches * 0.75f;
        // Grows with rpm squared and position to the fourth; squaring drops the sign of rpm, which
        // is why the result is negated later for negative rpm.
        float power = blades * 5.0835492e-11f * rpm * rpm * effectivePropPosition * effectivePropPosition * effectivePropPosition * effectivePropPosition;

        float pitchRad = 0;
        float pitchDeg = (float)pitchAngle;
        float pitchInches = computeSpeedInches(forwardSpeed, rpm);
        // angle on the wing airfoil
        float lift = 0f;
        float drag = 0f;

        // Inflow angle of the air at the blade section; the airfoil sees the pitch minus this
        // angle.
        float zeroPitchAngleDeg = (float)slopeAngleDeg(effectivePropPosition, pitchInches);
        float rotatedPitchAngleDeg = (float)pitchDeg - zeroPitchAngleDeg;
        float zeroPitchAngleRad = (float)zeroPitchAngleDeg * (float)Math.PI / 180;
        pitchRad = pitchAngle * (float)Math.PI / 180;

        lift = (float)surface.liftForAngle(rotatedPitchAngleDeg);
        drag = (float)surface.dragForAngle(rotatedPitchAngleDeg);
        // Axial component: lift tilted by the inflow angle, minus the share of drag that points
        // against it.
        float drux = (float)Math.cos(zeroPitchAngleRad) * lift * power;
        drux += -(float)Math.sin(zeroPitchAngleRad) * (drag * power);
        // Restores the rotation direction that rpm squared lost.
        if (rpm < 0) {
            drux = -drux;
        }
        float result = SceneUtil.sanitize(drux);

        return result;
    };
    /**
     * Computes the in-plane force as sin(angle)·lift plus cos(angle)·drag, plus a turbulence term,
     * then divides by 4.4394 and multiplies by position/24. The angle used is the inflow angle
     * unless that is under 5 degrees in magnitude, in which case the blade pitch itself is used.
     */
    public static float computePitchForce(float propDiamInches, float pitchAngle, float rpm,
                                   float blades, float constant, float  forwardSpeed,
                                   WingSurface surface) {

        float effectivePropPosition = propDiamInches * 0.75f;
        float power = blades * 5.0835492e-11f * rpm * rpm * effectivePropPosition * effectivePropPosition * effectivePropPosition * effectivePropPosition;

        float pitchRad = 0;
        float pitchDeg = (float)pitchAngle;
        float pitchInches = computeSpeedInches(forwardSpeed, rpm);
        // angle on the wing airfoil
        float lift = 0f;
        float drag = 0f;

        float zeroPitchAngleDeg = (float)slopeAngleDeg(effectivePropPosition, pitchInches);
        float rotatedPitchAngleDeg = (float)pitchDeg - zeroPitchAngleDeg;
        float zeroPitchAngleRad = (float)zeroPitchAngleDeg * (float)Math.PI / 180;
        float turbulance = 0;
        if (Math.abs(rpm) > 60) {
            // Power already holds rpm² and position⁴, so this reduces to
            // 2e7·5.0835492e-11·blades·constant·position², independent of rpm. It is still only
            // added above 60 rpm.
            turbulance = power * 2 * 1e+8f * 0.1f * constant / (rpm * rpm * effectivePropPosition * effectivePropPosition);
        }
        float result = 0f;
        pitchRad = zeroPitchAngleRad;
        if (Math.abs(zeroPitchAngleDeg) < 5) {
            pitchRad = pitchAngle * (float)Math.PI / 180;
           }

        lift = (float)surface.liftForAngle(rotatedPitchAngleDeg);
        drag = (float)surface.dragForAngle(rotatedPitchAngleDeg);

        float drux = 0;
            drux = (float)Math.sin(pitchRad) * lift * power;
            drux += (float)Math.cos(pitchRad) * drag * power;
        float throttle = Math.abs(rpm);
        if (throttle > 700) { throttle = 700; }
          throttle = throttle / 700;
          drux = (float)(drux + turbulance);
        // at low rpm with forward speed the force follows pitch and speed
        if ( Math.abs(rpm) < 360 && Math.abs(forwardSpeed) > 1) {
           // Replaces every earlier term: pitch 9 and speed 10 give 2.1·9·10/90 = 2.1, which is
           // then negated for positive speed.
           drux = 2.1f * pitchAngle * Math.abs(forwardSpeed) / 90;

           if (forwardSpeed > 0) {
                    drux = -drux;
           }


        }
        // Only rpm below -360 flips the sign; between -360 and 0 the value from the branch above
        // stands unflipped.
        if (rpm < -360) {
            drux = -drux;
        }
        // For a 10 inch diameter, position 7.5 makes the second factor 0.3125.
        drux = (float)((drux / 4.4394f) *
                                (effectivePropPosition/2.0f/12));
        drux = SceneUtil.sanitize(drux);

        result = drux;


        return result;
    };
    /**
     * Same axial lift-and-drag resolution as computeForce, but with no sign correction for
     * negative rpm and no SceneUtil.sanitize pass on the result.
     */
    public static float computeThrust(float propDiamInches, float pitchAngle, float rpm, float blades, float  forwardSpeed,
                                           WingSurface surface) {

        float effectivePropPosition = propDiamInches * 0.75f;
        float power = blades * 5.0835492e-11f * rpm * rpm * effectivePropPosition * effectivePropPosition * effectivePropPosition * effectivePropPosition;

        float pitchDeg = (float)pitchAngle;
        float pitchInches = computeSpeedInches(forwardSpeed, rpm);
        // angle on the wing airfoil
        float lift = 0f;
        float drag = 0f;

        float zeroPitchAngleDeg = (float)slopeAngleDeg(effectivePropPosition, pitchInches);
        float rotatedPitchAngleDeg = (float)pitchDeg - zeroPitchAngleDeg;
        float zeroPitchAngleRad = (float)zeroPitchAngleDeg * (float)Math.PI / 180;
        if (Aerodynamics.debugEnabled == 1) { System.out.println("zpd=" + zeroPitchAngleDeg + " rpd=" +rotatedPitchAngleDeg + " pd=" + pitchDeg + " spd=" + forwardSpeed + " rpm=" + rpm); }
        float invertedFactor = 1f;

        lift = (float)surface.liftForAngle(rotatedPitchAngleDeg);
        drag = (float)surface.dragForAngle(rotatedPitchAngleDeg);
        float dratZ = (float)Math.cos(zeroPitchAngleRad) * lift * power;
        dratZ += -(float)Math.sin(zeroPitchAngleRad) * (drag * power);

        return dratZ;
    };

    /**
     * Sums the in-plane lift and drag components at the inflow angle with a vortex term, then
     * applies the same 4.4394 and position/24 scaling as computePitchForce. Its power factor
     * carries an extra factor of 6 compared with the other force methods.
     */
    public static float computeDrag(float propDiamInches, float pitchAngle, float rpm,
                                   float blades, float constant, float  forwardSpeed,
                                   WingSurface surface) {

        float effectivePropPosition = propDiamInches * 0.75f;
        float power = blades *6* 5.0835492e-11f * rpm * rpm * effectivePropPosition * effectivePropPosition * effectivePropPosition * effectivePropPosition;

        float pitchRad = 0;
        float pitchDeg = (float)pitchAngle;
        float pitchInches = computeSpeedInches(forwardSpeed, rpm);
        // angle on the wing airfoil
        float lift = 0f;
        float drag = 0f;

        float zeroPitchAngleDeg = slopeAngleDeg(effectivePropPosition, pitchInches);
        float rotatedPitchAngleDeg = (float)pitchDeg - zeroPitchAngleDeg;
        float zeroPitchAngleRad = (float)zeroPitchAngleDeg * (float)Math.PI / 180;
        pitchRad = zeroPitchAngleRad;

        float turbulance = 0f;

         if (Math.abs(rpm) > 0.1f) {
            turbulance = power * 2 * 1e+8f * 0.1f * constant/ (rpm * rpm * effectivePropPosition * effectivePropPosition);
              if (rpm < 0) {
                 turbulance = -turbulance;
              }
        }
        float drug = 0f;
        // Equals constant·position²·rpm²·5e-9; constant 1, position 7.5 and 1000 rpm give about
        // 0.28.
        float vortuxes = constant * effectivePropPosition * effectivePropPosition * rpm * rpm * (0.0000001f) * 0.05f;
        lift = (float)surface.liftForAngle(rotatedPitchAngleDeg);
        drag = (float)surface.dragForAngle(rotatedPitchAngleDeg);
        float drux = (float)Math.sin(pitchRad) * lift * power;
        float drotex = (float)Math.cos(pitchRad) * drag * power;
        float dragSum = drux + drotex + drug + vortuxes;
        if (Aerodynamics.debugEnabled == 1) { System.out.println("drag===>" + drux + " d2=" + drotex + " drag=" + dragSum); }
        if (Aerodynamics.debugEnabled == 1) { System.out.println("line1=" + (float)Math.sin(pitchRad)+ " " + surface.liftForAngle(rotatedPitchAngleDeg) + " " + power); }
        if (Aerodynamics.debugEnabled == 1) { System.out.println("line2=" + (float)Math.cos(pitchRad) + " " + surface.dragForAngle(rotatedPitchAngleDeg) + " " + power); }
        if (Math.abs(rpm) < 1) {
          if (forwardSpeed > 1) {

          }
        }
        dragSum = (float)( dragSum /4.4394f *
                                (effectivePropPosition/2.0f/12));
         return dragSum;
    };

    /**
     * Applies the rpm/5252 conversion of torqueToPower to the computePitchForce result; a negative
     * rpm keeps its sign through the multiplication.
     */
    public static float computeTorque(float propDiameterInches, float pitchAngleDeg,
                               float rpm, float blades, float c,
                               float forwardSpeedInches, WingSurface tail) {
        float result = computePitchForce(propDiameterInches, pitchAngleDeg, rpm, blades, c,
                                         forwardSpeedInches, tail);
          result = result * rpm / 5252;
          return result;
    };
    /**
     * Horsepower from torque in pound-feet: torque·rpm/5252, so a torque of 1 at 5252 rpm gives 1.
     */
    public static float torqueToPower(float torque, float rpm) {
        float result = 0;
        result = torque * rpm / 5252;
        return result;

    }
    /**
     * Inverse of torqueToPower; any rpm below 0.1, including every negative value, returns 0
     * instead of dividing.
     */
    public static float powerToTorque(float hp, float rpm) {
        float result = 0;
        if (rpm < 0.1f) return 0;
        result = hp * 5252 / rpm;
        return result;

    }
    /**
     * Multiplies by 4.445213; newtonsToPounds divides by the same factor, so the two undo each
     * other.
     */
    public static float poundsToNewtons(float pounds) {
        float result = 0;
        result = pounds * 4.445213f;
        return result;
    }
    public static float newtonsToPounds(float newtons) {
        float result = 0;
        result = newtons / 4.445213f;
        return result;
    }
};
