/*
 * Provides a Runnable entry point that launches a ClearView, plus a set of console routines that
 * print propeller and rotor performance rows by feeding fixed diameters, pitches and speeds into
 * Aerodynamics with a WingSurface. Most print routines end in printModelPoint or printHpPoint.
 * printModelPoint shares one airfoil-loaded WingSurface through the model field, while
 * printHpPoint builds a fresh default WingSurface on every call. Separate helpers run closed-form
 * estimates, compute rotational kinetic energy, step a spin-up loop, interpolate lookup tables,
 * parse float arrays, read URLs and query the host for a drive name and a listing token.
 */
package com.cyvotia.ui;

import com.cyvotia.control.Activation;
import com.cyvotia.heli.Aerodynamics;
import com.cyvotia.heli.WingSurface;

/**
 * Constructing an instance evaluates both field initializers. run() is the only method that
 * touches view; every other instance method either uses model or is self-contained.
 */
public class ClearViewRunner implements Runnable {

  /**
   * Created eagerly with the runner, so start() builds a ClearView even though it never calls
   * run().
   */
  ClearView view = new ClearView();

  /**
   * Stays null until the first printModelPoint call, which loads it from the airfoil file; every
   * later call reuses that same instance.
   */
  WingSurface model = null;

  /**
   * The new runner is discarded right away, so its field initializers run but run() is never
   * invoked from here; Activation.init() follows once construction is done.
   */
  public static void start(String[] args) {
    new ClearViewRunner();
    Activation.init();
  }

  public static void main(String[] args) {
    start(args);
  }

  /**
   * Returns "notfound" unless every step succeeds, so callers can test for that exact string
   * rather than for null.
   */
  public String readVolumeSerial() {
    String registerText = "notfound";
    String cmd = "cmd.exe /c dir ";
  
    java.lang.Process p = null;
    java.io.BufferedReader in = null;
    try {
      // Runtime.exec splits this string on spaces and starts a Windows shell; where cmd.exe does
      // not exist, exec throws and the empty catch keeps the default result.
      p = java.lang.Runtime.getRuntime().exec(cmd);
      in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
      // the second line of the listing holds the value, as its last token
      String lineRead = in.readLine();
      lineRead = in.readLine();
      // If the listing has fewer than two lines, readLine gives null and the default stays in
      // place.
      if (lineRead != null) {
        // Trimming first stops leading spaces from producing an empty first token, and the regex
        // treats any run of whitespace as one separator.
        String tokens[] = lineRead.trim().split("\\s+");
        if (tokens.length > 0) {
          registerText = tokens[tokens.length-1];
        }
      }
      in.close();
    } catch(Exception e) {
    }
  
    return registerText;
  }

  /**
   * Example: a display name of "Local Disk (C:)" becomes "Local Disk". A name that is null, or
   * blank after trimming, yields null.
   */
  public static String getDriveDisplayName(String drivePath) {
    String result = null;
    result = javax.swing.filechooser.FileSystemView.getFileSystemView().getSystemDisplayName(new java.io.File(drivePath));
    if (result == null) return null;
    result = result.trim();
    if ((result == null) || (result.length() < 1)) return null;
    // The last " (" is used, so in a name containing several parenthesised parts only the final
    // suffix is cut off.
    int pIndex = result.lastIndexOf(" (");
    if (pIndex > 0) {
    	result = result.substring(0, pIndex);
    }
    return result;
  }

  /**
   * The caller owns the returned reader and must close it. Any failure, such as a malformed
   * address or an unreachable host, prints the stack trace and returns null, so callers must check
   * for null.
   */
  public static java.io.BufferedReader openUrlReader(String address) {
	  try {
	  java.net.URL url = new java.net.URL(address);
      java.io.BufferedReader in = new java.io.BufferedReader(
      new java.io.InputStreamReader(url.openStream()));
      return in;
	  } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
  }
  
  /**
   * Failures are ignored silently, unlike openUrlReader, so a bad address prints nothing at all.
   */
  public static void printUrlContent(String address) {
    try {
      java.io.BufferedReader in = new java.io.BufferedReader(
      new java.io.InputStreamReader(
      new java.net.URL(address).openStream()));
      if (in == null) return;
      String inputLine;
      // Echoes every line until end of stream; if an exception is thrown partway through, the
      // close call is skipped.
      while ((inputLine = in.readLine()) != null)
        System.out.println(inputLine);
      in.close();
    } catch (Exception e) {
    }
  }   

  /**
   * Prints 91 rows, one for each whole degree from 0 to 90 inclusive, all at a 7-inch diameter and
   * 12000 rpm with zero forward speed.
   */
  public void runAngleSweep() {
      float meters_per_sec = 0f;
      float force = 1f;
      float lift = 1f;
      float drag = 1f;

      float in_diam = 7f; // inches
      float in_deg = 6f; // deg
      float rpm = 12000f;
      // Whole numbers up to 90 are exact in float, so the loop runs exactly 91 times with no
      // rounding drift.
      for (float deg = 0; deg <= 90; deg++) {
          printHpPoint(in_diam, deg, rpm, meters_per_sec, force, lift, drag);
      }
  }

  /**
   * Integrates a spin-up with explicit Euler steps: each step turns net torque into angular
   * acceleration, adds that to angular velocity and converts to rpm. The rpm from the previous
   * step feeds the drag term of the next step.
   */
  public void simulateSpinUp() {
      float M = 0.1f; // moment of inertia

      float acc = 0f;
      // angular acceleration in radians per second per second
      float k1 = 0.000f; // linear term.
      float k2 = 0.000f; // quadratic term.
      float k3 = 0.00f; // cubic term.
      float k4 = 0.04f;

      float M2 = 1f; // engine torque in newtons meters.
      float mu = 0f; // angular velocity in radians per second.
      float w = 1f; // rpm.
      int i = 0;
      int max = 200;
      // 200 steps of 0.01 s cover two simulated seconds.
      float deltaT = (1f / 100f);
      for (i = 0; i < max; i++) {
          // Drag is k4 times the rpm value from the previous step. It balances torque at w = M2/k4
          // = 1/0.04 = 25. First step: acc = (1 - 0.04) / 0.1 = 9.6, mu = 0.096, w ≈ 0.917.
          acc = (M2 - k4*w)/M;
          mu += acc * deltaT;
          // 30/pi converts radians per second into revolutions per minute.
          w = 30f * mu / 3.1415927f;
          System.out.println("1 i=" + i + "rpm=" + w + " M=" + M + " acc=" + acc);
      }
      // second run with torque and drag scaled by the ratio N.
      System.out.println("1 i=" + i + "rpm=" + w + " M=" + M + " acc=" + acc);
      // Every value is reset here because the first loop left M, w and mu changed.
      float N = 0.5f;
      k4 = 0.04f;
      M =  0.1f;
      w = 1f;
      mu = 0f;
      // Halving both torque and drag keeps the balance point at 0.5/0.02 = 25.
      M2 = N * M2;
      k4 = k4 * N;
      for (i = 0; i < max; i++) {
          acc = (M2 - k4*w)/M;
          mu += acc * deltaT;
          // Dividing by N doubles the reported rpm for the same angular velocity, so the balance
          // is reached at mu ≈ 1.309 instead of 2.618. Both runs approach a printed rpm of 25 with
          // the same time constant of about 0.26 s.
          w = 30f * mu / 3.1415927f / N;
          System.out.println("2 i=" + i + "rpm=" + w + " M=" + M + " acc=" + acc);
      }
      System.out.println("2 i=" + i + "rpm=" + w + " M=" + M + " acc=" + acc);
  }

  /**
   * Prints rotational energy for three inputs. The first two lines compare the mass path and the
   * inertia path on equivalent inputs.
   */
  public void printEnergyTable() {
      float diameter = 0.5f;
      float mass = 245f;
      float step = 0.5f;
      float rpm = 200f;
      // Example with diameter 0.5, mass 245, step 0.5 and 200 rpm: the factor is 0.5·245·0.25² =
      // 7.656, omega ≈ 20.94 rad/s, energy ≈ 1679 J and watt-hours ≈ 0.466.
      float energy = rotorEnergyInertia(diameter, mass, step, rpm);
      float wh = rotorWattHoursInertia(diameter, mass, step, rpm);
      System.out.println("energy=" + energy + " wh=" + wh);
      // 19.68504 inches becomes 0.5 m in rotorMass, and 540.1354·0.45359 ≈ 245, so this gives the
      // same ≈7.656 factor and energy as the inertia path.
      float ke = rotorEnergyMass(diameter, 540.1354f, 19.68504f, rpm);
      float wh2 = rotorWattHoursMass(diameter, 540.1354f, 19.68504f, rpm);
      System.out.println("0.5f,245,0.5f,200 energy1=" + ke + " wh=" + wh2);


      // Repeats the first inertia case, this time with its inputs labelled in the output.
      diameter = 0.5f;
      mass = 245f;
      step = 0.5f;
      rpm = 200f;
      energy = rotorEnergyInertia(diameter, mass, step, rpm);
      wh = rotorWattHoursInertia(diameter, mass, step, rpm);
      System.out.println("0.5f,245,0.5f,200 energy=" + energy + " wh=" + wh);

      // Factor 1·1·0.35² = 0.1225 and omega ≈ 15.71 rad/s give about 15.1 J, or 0.0042 Wh.
      diameter = 1f;
      mass = 1f;
      step = 0.7f;
      rpm = 150f;
      energy = rotorEnergyInertia(diameter, mass, step, rpm);
      wh = rotorWattHoursInertia(diameter, mass, step, rpm);
      System.out.println("1.0f,1,0.7f,150 energy=" + energy + " wh=" + wh);

  }

  /**
   * Dividing joules by 3600 seconds gives watt-hours.
   */
  static float rotorWattHoursMass(float diameter, float mass, float step, float rpm) {
      float energy = rotorEnergyMass(diameter, mass, step, rpm);
      return energy / (60.0f*60.0f);
  }

  static float rotorWattHoursInertia(float diameter, float mass, float step, float rpm) {
      float energy = rotorEnergyInertia(diameter, mass, step, rpm);
      return energy / (60.0f*60.0f);
  }



  /**
   * Returns 0.5·m·omega² with m taken from rotorMass, so its step argument is in inches.
   */
  static float rotorEnergyMass(float diameter, float mass, float step, float rpm) {
      // Converts rpm into radians per second: 200 rpm gives about 20.94.
      float omega = rpm / 60f * 2f *3.1415927f;
      float m = rotorMass(diameter, mass, step);
      float ke = 0.5f * m * omega * omega;
      return ke;
  }

  /**
   * Same as rotorEnergyMass, except that m comes from rotorInertia, whose step argument is in
   * metres.
   */
  static float rotorEnergyInertia(float diameter, float mass, float step, float rpm) {
      float omega = rpm / 60f * 2f *3.1415927f;
      float m = rotorInertia(diameter, mass, step);
      float ke = 0.5f * m * omega * omega;
      return ke;
  }


  /**
   * The result is diameter times mass times a scale factor times (step/2)², with step given in
   * inches.
   */
  static float rotorMass(float diameter, float mass, float step) {
      step = step*0.0254f; // inches -> meters.
      // The step argument is reassigned locally, so callers keep their own values.
      float m = diameter * mass * 0.45359f * (step/2f) * (step/2f);
      return m;
  }

  /**
   * The same product as rotorMass, but with no unit conversion and no extra factor, so step must
   * already be in metres.
   */
  static float rotorInertia(float diameter, float mass, float step) {
      float m = diameter * mass * (step/2f) * (step/2f);
      return m;
  }
  
  /**
   * Prints one performance row for a 12-inch, 6-pitch propeller at 6000 rpm.
   */
  public void runDefaultCase() {
      float f_diam = 12f; // inches
      float f_deg = 6f; // deg
      float f_rpm = 6000f;
      printPropellerPerformance(f_diam, f_deg, f_rpm);

  }

  /**
   * Uses a fresh default WingSurface rather than the shared model, so its lift and drag come from
   * whatever the empty-name constructor sets up.
   */
  public void printPropellerPerformance(float f_diam, float f_deg, float f_rpm) {
      WingSurface m = new WingSurface("");
  
      // The pitch is converted into a blade angle first; the thrust, the drag-to-lift ratio and
      // the power terms below all use that angle.
      float slope_angle = Aerodynamics.slopeAngleDeg(f_diam, f_deg);
  
      float t = Aerodynamics.computeForce(f_diam, slope_angle, f_rpm, 1f, 0f, m);
      // Scales the force by 1000 and divides it by 9.8 for the grams column.
      float grams = (t) * 1000f / 9.800f;

      // Takes the thrust times drag over lift as a tangential force, then multiplies by the tip
      // radius in metres (half the diameter times 0.0254). The result is a torque.
      float t1 = (t) * m.dragForAngle(slope_angle) / m.liftForAngle(slope_angle) * (f_diam/2f*0.0254f/1f);
      // Multiplying the torque by 2π·rpm/60 (the /60000 and ·1000 cancel) gives power. At 6000 rpm
      // that factor is about 628.3.
      float watts = t1 * 2f * 3.1415927f * f_rpm / 60000f * 1000f;

      // A second power estimate, taken from Aerodynamics' pitch-force path and then scaled by 745,
      // printed as pw2 so the two can be compared.
      float pw2 = Aerodynamics.torqueToPower(Aerodynamics.computePitchForce(f_diam, slope_angle, f_rpm, 1f, 1f, 0f, m), f_rpm) * 745f;

      System.out.println("lift=" + m.liftForAngle(slope_angle) + " drag=" + m.dragForAngle(slope_angle) + " l/d=" + (m.liftForAngle(slope_angle) / m.dragForAngle(slope_angle)));
      System.out.println("diam=" + f_diam + " pitch="+ f_deg + " rpm=" + f_rpm + " *** t=" + t + " t1=" + t1 + " grams=" + grams + " watts=" + watts + " pw2=" + pw2 + " grams/watt="  + (grams/watts));
  }

  /**
   * Prints batches of rows separated by blank lines. printModelPoint rows use the airfoil model
   * and convert pitch into an angle, while printHpPoint rows take the degree value directly.
   */
  public void runSweeps() {
      float meters_per_sec = 0f;
      float force = 1f;
      float lift = 1f;
      float drag = 1f;

      float in_diam = 28f; // inches
      float in_deg = 6f; // deg
      float rpm = 6000f;

      // Sweeps a 28-inch diameter at 6 pitch from 2000 to 9000 rpm in steps of 1000.
      printModelPoint(in_diam, in_deg, 2000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 3000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 4000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 5000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 6000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 7000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 8000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 9000f, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 7f; // inches
      in_deg = 3.5f;
      printModelPoint(in_diam, in_deg, 6000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 7000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 8000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 9000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 10000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 11000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 12000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 13000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 14000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 15000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 16000f, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 28f;
      // Here the second argument is a blade angle in degrees, not a pitch, because printHpPoint
      // passes it to Aerodynamics unconverted.
      printHpPoint(in_diam, 0f, 2000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 4f, 2000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 8f, 2000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 12f, 2000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 16f, 2000f, meters_per_sec, force, lift, drag);

      System.out.println("\n\n");

      in_diam = 28f;
      printHpPoint(in_diam, 0f, 3000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 4f, 3000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 8f, 3000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 12f, 3000f, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 16f, 3000f, meters_per_sec, force, lift, drag);


      in_diam = 7f; // inches
      in_deg = 5f;
      // Both calls use identical arguments, so they print the same row twice.
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 8f; // inches
      in_deg = 3.8f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      in_diam = 8f; // inches
      in_deg = 6f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 9f; // inches
      in_deg = 3.8f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      in_diam = 9f;
      in_deg = 4.7f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      in_diam = 9f;
      in_deg = 6f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 10f; // inches
      in_deg = 4.7f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      in_diam = 10f;
      in_deg = 7f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 11f; // inches
      in_deg = 4.7f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      System.out.println("\n\n");

      in_diam = 6f;
      in_deg = 3f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 7f;
      in_deg = 3.5f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 8f;
      in_deg = 4f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 9f;
      in_deg = 5f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 10f;
      in_deg = 6f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 11f;
      in_deg = 7f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 12f;
      in_deg = 8f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      System.out.println("\n\n");

      in_diam = 7f; // inches
      in_deg = 3.5f;
      printModelPoint(in_diam, in_deg, 10000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 11000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 12000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 13000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 14000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 15000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 16000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 17000f, meters_per_sec, force, lift, drag);
      printModelPoint(in_diam, in_deg, 18000f, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      printModelPoint(7f, 3.5f, 12000f, meters_per_sec, force, lift, drag);
      printModelPoint(8f, 4f, 10000f, meters_per_sec, force, lift, drag);
      printModelPoint(9f, 5f, 8000f, meters_per_sec, force, lift, drag);
      printModelPoint(10f, 6f, 8000f, meters_per_sec, force, lift, drag);
      printModelPoint(11f, 7f, 6000f, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");
      
      // Integer float steps stay exact, so this runs 8 times, for 2000 through 9000.
      for (float f_rpm = 2000; f_rpm <= 9000; f_rpm += 1000) {
          printModelPoint(12f, 6f, f_rpm, meters_per_sec, force, lift, drag);
      }
      System.out.println("\n\n");

      for (float f_rpm = 2000; f_rpm <= 9000; f_rpm += 1000) {
          printModelPoint(13f, 8f, f_rpm, meters_per_sec, force, lift, drag);
      }
      System.out.println("\n\n");

      // Runs 9 times, for 12000 through 20000 rpm.
      for (float f_rpm = 12000; f_rpm <= 20000; f_rpm += 1000) {
          printModelPoint(6f, 4f, f_rpm, meters_per_sec, force, lift, drag);
      }


      in_deg = 4f;
      in_diam = 28f;
      // The bounds make each of these outer loops run exactly once; each one prints a blank
      // separator and then 15 rows for angles 0 through 14.
      for (rpm = 3000; rpm <= 3000f; rpm += 1000f) {
            System.out.println("\n\n");
            for (float deg = 0; deg <= 14f; deg += 1f) {
                printHpPoint(in_diam, deg, rpm, meters_per_sec, force, lift, drag);
            }
      }
      
      for (rpm = 2000; rpm <= 2000f; rpm += 1000f) {
            System.out.println("\n\n");
            for (float deg = 0; deg <= 14f; deg += 1f) {
                printHpPoint(in_diam, deg, rpm, meters_per_sec, force, lift, drag);
            }
      }

      for (rpm = 1600; rpm <= 1600f; rpm += 1000f) {
            System.out.println("\n\n");
            for (float deg = 0; deg <= 14f; deg += 1f) {
                printHpPoint(in_diam, deg, rpm, meters_per_sec, force, lift, drag);
            }
      }

      for (rpm = 1400; rpm <= 1400f; rpm += 1000f) {
            System.out.println("\n\n");
            for (float deg = 0; deg <= 14f; deg += 1f) {
                printHpPoint(in_diam, deg, rpm, meters_per_sec, force, lift, drag);
            }
      }

            // This block reuses the same single-pass pattern with a 45-inch diameter at 1600 rpm.
            in_diam = 45f;
            rpm = 1600;
            for (; rpm <= 1600f; rpm += 1000f) {
                System.out.println("\n\n");
                for (float deg = 0; deg <= 14f; deg += 1f) {
                    printHpPoint(in_diam, deg, rpm, meters_per_sec, force, lift, drag);
                }
            }
  }

  /**
   * Prints a scaled family of propellers (the pitch is half the diameter) at 15000 rpm, then rpm
   * sweeps for several diameter and pitch pairs, then printHpPoint angle and rpm sweeps.
   */
  public void printSampleCase() {
      float meters_per_sec = 0f;

      float force = 1f;
      float lift = 1f;
      float drag = 1f;

      float in_diam = 11f; // inches
      float in_deg = 7f;
      float rpm = 15000f;

      // The object is built and dropped, which runs the WingSurface constructor only for its side
      // effects, if it has any.
      new WingSurface("");

      printModelPoint(6f, 3f, rpm, meters_per_sec, force, lift, drag);

      printModelPoint(7f, 3.5f, rpm, meters_per_sec, force, lift, drag);
      
      printModelPoint(8f, 4f, rpm, meters_per_sec, force, lift, drag);
      
      printModelPoint(9f, 4.5f, rpm, meters_per_sec, force, lift, drag);
      printModelPoint(10f, 5f, rpm, meters_per_sec, force, lift, drag);
      printModelPoint(11f, 5.5f, rpm, meters_per_sec, force, lift, drag);

      printModelPoint(12f, 6f, rpm, meters_per_sec, force, lift, drag);
      printModelPoint(13f, 6.5f, rpm, meters_per_sec, force, lift, drag);
      printModelPoint(14f, 7f, rpm, meters_per_sec, force, lift, drag);
      printModelPoint(15f, 7.5f, rpm, meters_per_sec, force, lift, drag);

      System.out.println("\n\n");

      in_diam = 7f; // inches
      in_deg = 4f;
      rpm = 2000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 3000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 4000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 7f; // inches
      in_deg = 5f;
      rpm = 2000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 3000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 4000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);

      in_diam = 8f; // inches
      in_deg = 4f;
      rpm = 3000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 4000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 9000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 8f; // inches
      in_deg = 6f;
      rpm = 3000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 4000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 9000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 11f; // inches
      in_deg = 7f;
      rpm = 4000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 4500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 9f; // inches
      in_deg = 5f;
      rpm = 4500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 9000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 10000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 11000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 10f; // inches
      in_deg = 6f;
      rpm = 4500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 9000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");

      in_diam = 12f; // inches
      in_deg = 6f;
      rpm = 4000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 4500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 5500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 6500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 7500f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      rpm = 8000f;
      printModelPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      System.out.println("\n\n");


      // in_deg is set, but the rows below pass explicit angles from 0 to 19 instead.
      in_diam = 28f; // inches
      in_deg = 4f;
      rpm = 3000f;
      printHpPoint(in_diam, 0f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 1f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 2f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 3f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 4f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 5f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 6f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 7f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 8f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 9f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 10f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 11f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 12f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 13f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 14f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 15f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 16f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 17f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 18f, rpm, meters_per_sec, force, lift, drag);
      printHpPoint(in_diam, 19f, rpm, meters_per_sec, force, lift, drag);

      System.out.println("\n\n");

      in_deg = 4f;
      float engine_cc = 22.4f;
      in_diam = 49f;
      in_deg = 4f;
      // Integer steps of 100 are exact in float, so this prints exactly 11 rows, for 1200 through
      // 2200.
      for (rpm = 1200f; rpm <= 2200f; rpm += 100f) {
            printHpPoint(in_diam, in_deg, rpm, meters_per_sec, force, lift, drag);
      }
  }

  /**
   * A new default WingSurface is built on every call and the angle is passed through unconverted,
   * so results can differ from printModelPoint for the same numbers.
   */
  public void printHpPoint(float in_diam, float in_deg, float rpm, float meters_per_sec, float force, float lift, float drag) {
      WingSurface m = new WingSurface("");
      float t;
      float hp;
      float grams;
      // The torque result is multiplied by 745 before being printed as hp.
      hp = Aerodynamics.computeTorque(in_diam, in_deg, rpm, lift, drag, meters_per_sec, m) * 745;
      t = Aerodynamics.computeForce(in_diam, in_deg, rpm, force, meters_per_sec, m);
      grams = (t) * 1000f / 9.800f;
      // Float division never throws: if hp is zero, the ratio prints as Infinity or NaN.
      System.out.println("diam=" + in_diam + " deg=" + in_deg + " rpm=" + rpm + " spd=" + meters_per_sec + " *** hp=" + hp + " t=" + grams + " grams/watt=" + (grams/hp));
  }

  /**
   * The first call loads the airfoil data and prints it once; later calls reuse model. Resetting
   * model to null would make the next call load the file again.
   */
  public void printModelPoint(float in_diam, float in_deg, float rpm, float meters_per_sec, float force, float lift, float drag) {
        // the airfoil data is loaded once and reused
        if (model == null) {
            model = new WingSurface("");
            model.readAirfoilFile("models/11Huey/custom2.txt");
            model.printCustomData();
        }
        // Pitch is turned into a blade angle so that the airfoil tables are read at an angle
        // rather than at a pitch.
        float slope_angle = Aerodynamics.slopeAngleDeg(in_diam, in_deg);
        float t;
        float hp;
        float grams;
        hp = Aerodynamics.computeTorque(in_diam, slope_angle, rpm, lift, drag, meters_per_sec, model) * 745;
        t = Aerodynamics.computeForce(in_diam, slope_angle, rpm, force, meters_per_sec, model);
        grams = (t) * 1000f / 9.800f;
        System.out.println("diam=" + in_diam + " pitch="+ in_deg + " rpm=" + rpm + " *** hp=" + hp + " t=" + grams 
                + " grams/watt=" + (grams/hp));
  }

  /** Interpolates input from a table, if a table is provided.  The
        input value is scaled by 2/pi, so that 0 to pi/2 maps onto 0f
        to 1f, clamped to that range, and mapped onto the range 0 to
        array.length - 1.  Without a table the scaled value is returned.
        If fraction of a value is provided between two input values,
        they are linearly interpolated to produce a final result. */
  public static float interpolateCurve(float val, float table[]) {
    // If a table is present, result is always overwritten below. Without one, the scaled fraction
    // is returned instead of the raw input.
    float result = val;
    float fraction;
    float fraction2;
    int integer;
    // Maps radians onto 0..1: pi/4 gives 0.5 and pi/2 gives 1, and larger or negative inputs are
    // clamped by the next two lines.
    fraction = val * 2f / 3.1415927f;

    if (fraction > 1f) fraction = 1f;
    if (fraction < 0f) fraction = 0f;

    if (table == null) return fraction;
    int length = table.length;
    if (length == 0) return fraction;
    // A one-entry table is constant for every input, which also avoids a zero-width column range
    // below.
    if (length == 1) return table[0];

    // Example with a 5-entry table: fraction 0.5 gives column 2.0, so table[2]; fraction 0.625
    // gives column 2.5, halfway between table[2] and table[3].
    float column = fraction * (length - 1);
    integer = (int) (Math.floor(column));
    fraction2 = column - integer;
    // A fraction of exactly 1 lands on the last index, which has no right neighbour, so that index
    // is returned without interpolation.
    if (integer == length - 1) {
    	result = table[length - 1];
    } else {
          result = table[integer] + (table[integer+1] - table[integer]) * fraction2;
    }
    return result;
}

  /**
   * Treats parts[0] as a label and parses parts[1] onward into result. Parsing stops at the first
   * entry that fails, keeps the values parsed before it and overwrites only that many leading
   * slots of result.
   */
  void parseFloatArray(String parts[], float result[]) {
         if (parts == null)  return;
         if (parts.length < 2)  return;
         // Values go into a temporary array first, so a failed parse never leaves result
         // half-written beyond the good prefix.
         float[] tempResult = new float[parts.length-1];
         int i = 0;
         int arrayLength = i;
         try {
             for (i = 0; i < parts.length-1; i++) {
                 tempResult[i] = Float.parseFloat(parts[i+1]);
             }
             arrayLength = i;
         } catch (Exception e) {
             // i is the index of the failing entry, which equals the number of values parsed
             // successfully. Example: {"x","1","2","bad","4"} keeps 1 and 2.
             arrayLength = i;
         }
         // When nothing parses, or result is null, result is left untouched.
         if (arrayLength == 0) return;
         if (result == null) return;
         // Surplus parsed values are dropped when result is shorter than the parsed count.
         arrayLength = Math.min(arrayLength, result.length);
         for (i = 0; i < arrayLength; i++) {
             result[i] = tempResult[i];
         }
  }

  /** Interpolates input from a table, if a table is provided.  It is
        assumed that the input value is between -1f and 1f, inclusive,
        and should be mapped from the range 0 to array.length - 1.
        If fraction of a value is provided between two input values,
        they are linearly interpolated to produce a final result. */
    static float interpolateSigned(float val, float table[]) {
        float result = val;
        float fraction;
        float fraction2;
        int integer;
        // The input is clamped before the null check, so without a table the clamped input is
        // returned.
        if (val > 1f) val = 1f;
        if (val < -1f) val = -1f;
        if (table == null) return val;

        int length = table.length;
        if (length == 0) return val;
        // A one-entry table is returned as it is, without the output clamp applied further down.
        if (length == 1) return table[0];

        float column;
        // Maps -1..1 onto 0..length-1. With 5 entries, 0 gives column 2 and 0.25 gives 2.5,
        // halfway between table[2] and table[3].
        column = (val + 1f) / 2f * (length - 1);
        integer = (int) (Math.floor(column));
        fraction2 = column - integer;
        // An input of exactly 1 lands on the last index, which has no right neighbour.
        if (integer == length - 1) {
        	result = table[length - 1];
        } else {
            result = table[integer] + (table[integer+1] - table[integer]) * fraction2;
        }
        // The output is clamped to -1..1 as well, so table entries outside that range are cut
        // back.
        if (result > 1f) result = 1f;
        if (result < -1f) result = -1f;
        return result;
    }

    /**
     * A null array throws NullPointerException; an empty one prints only the two separator lines.
     */
    public static void printArgs(String[] args) {
	  System.out.println("------------");
	  for (int ai = 0; ai < args.length; ai++) {
	    System.out.println(">>>" + args[ai] + "<<<");
	  }
	  System.out.println("------------");
	}

	/**
	 * This is the only place view is used; it runs on whichever thread executes this Runnable.
	 */
	public void run() {
	  view.launch();
	}

  /**
   * Prints one row of closed-form estimates for a 12-inch, 6-pitch propeller at 6000 rpm. The
   * force, lift, drag and speed locals are not passed to any of the helpers.
   */
  public void printSampleCaseTotals() {
      float meters_per_sec = 0f;
      float in_diam = 12f;
      float in_deg = 6f;
      float rpm = 6000f;
      float force = 0f;
      float lift = 0f;
      float drag = 0f;
      // Example: 12⁴ = 20736 and 6000² = 3.6e7, which with RHO and the coefficient gives a thrust
      // of about 2.11.
      float t = thrustAt(in_diam, rpm);
      // 6·6000·0.000947 ≈ 34.09.
      float spd = pitchSpeedMph(in_deg, rpm);
      // 20736·6·6000³ / 1.4e17 ≈ 0.192.
      float hp = horsepowerAt(in_diam, in_deg, rpm);
      // 12⁴·6 = 124416.
      float aam = power_term(in_diam, in_deg, rpm);
      System.out.println("diam=" + in_diam + " pitch=" + in_deg + "  rpm=" + rpm + " thrust=" + t + " load=" + aam + " speed=" + spd + " hp=" + hp);
  }

  /**
   * Thrust grows with the square of rpm and the fourth power of diameter, scaled by the density
   * constant RHO: doubling the diameter multiplies it by 16.
   */
  float thrustAt(float in_diam, float rpm) {
        float RHO = 1.225f;
        float flift = 2.310704e-12f * RHO * rpm * rpm * in_diam * in_diam * in_diam * in_diam;
        return flift;
  }


  /**
   * Same rpm²·diameter⁴·RHO form as thrustAt, with a different coefficient.
   */
  float torqueAt(float in_diam, float rpm) {
        float RHO = 1.225f;
        float flift = 2.5181173e-06f * RHO * rpm * rpm * in_diam * in_diam * in_diam * in_diam;
        return flift;
  }

  /**
   * Same form again with its own coefficient; it is independent of torqueAt, not derived from it.
   */
  float powerAt(float in_diam, float rpm) {
        float RHO = 1.225f;
        float flift = 2.467755e-05f * RHO * rpm * rpm * in_diam * in_diam * in_diam * in_diam;
        return flift;
  }


  /**
   * Linear in both pitch and rpm, so doubling either one doubles the result.
   */
  float pitchSpeedMph(float in_deg, float rpm) {
        return in_deg * rpm * 0.000947f;
  }

  /**
   * The pitchSpeedMph product with one extra constant factor applied.
   */
  float pitchSpeedMps(float in_deg, float rpm) {
        return in_deg * rpm * 0.000947f * 0.44704f;
  }

  /**
   * Dividing by 0.0254 reverses the inches-to-metres factor before the same two speed constants
   * are applied.
   */
  float pitchSpeedFromMetric(float in_diam, float meters_per_sec) {
        return in_diam / 0.0254f * meters_per_sec * 0.000947f * 0.44704f;
  }

  /**
   * Rises with the fourth power of diameter and the cube of rpm, so doubling the rpm multiplies
   * the result by 8.
   */
  float horsepowerAt(float in_diam, float in_deg, float rpm) {
        return in_diam * in_diam * in_diam * in_diam * in_deg * rpm * rpm * rpm / 1.4e17f;
  }

  /**
   * The diameter⁴·pitch factor shared with horsepowerAt, without the rpm and divisor terms.
   */
  float power_term(float in_diam, float in_deg, float rpm) {
        return in_diam*in_diam*in_diam*in_diam * in_deg;
  }

}
