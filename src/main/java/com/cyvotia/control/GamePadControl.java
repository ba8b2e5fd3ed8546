/*
 * Turns game-controller, serial or keyboard input into stick outputs (elevator, aileron, rudder,
 * throttle) and two on/off switches, once per tick in sleepOneTick while holding the flight
 * model's lock. Device discovery runs through reloadControllers, enumerateSerialPorts,
 * openControllerFile, refreshController, getAllControllers and obtainAxes, which pick the device
 * named in controlMap and fetch its components into axes. The UI edits controlMapBuffer and raises
 * the reloadPending, applyMapPending and saveMapPending flags, and the tick consumes them in that
 * order before polling. pollController scales each axis against a calibrated center and range, and
 * a small state machine on flightModel.rudInput drives calibration. With no controller selected,
 * or with channelCount 2 or 3, the keyboard axes are used instead, and each path finishes in
 * refreshDisplay.
 */
package com.cyvotia.control;

import com.cyvotia.core.KeyboardReader;
import com.cyvotia.core.SerialReader;
import com.cyvotia.core.Task;
import com.cyvotia.core.CommandThread;
import com.cyvotia.core.WrappedController;
import com.cyvotia.heli.ServoDamper;
import com.cyvotia.ui.ControllerConfig;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.swing.SwingUtilities;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * GamePadControl polls attached controllers / keyboard and converts raw axis data
 * into simulator axis command values (aileron, elevator, rudder, throttle).
 *
 * It runs as a CommandThread slot (sleepOneTick) and updates simple filtered outputs
 * together with switch states used by the UI.
 */
public class GamePadControl extends CommandThread {

	/**
	 * Shared hub for keyboard input, view, config and settings; sleepOneTick locks on it, and the
	 * range methods reach the stick fields through flightModel.gamePad rather than through this.
	 */
	FlightModel flightModel = null;

	// Smoothing filters for the stick outputs.
	public ServoDamper aileronFilter = new ServoDamper();
	public ServoDamper elevatorFilter = new ServoDamper();
	public ServoDamper rudderFilter = new ServoDamper();
	public ServoDamper auxFilter = new ServoDamper();
	public ServoDamper throttleFilter = new ServoDamper();
	public ServoDamper spareFilter = new ServoDamper();
	// the filters are the servos ServoSelectionDialog sets
	public ServoDamper throttleServo=throttleFilter, rudderServo=rudderFilter, aileronServo=aileronFilter, elevatorServo=elevatorFilter, auxServo=auxFilter;

	public float unitScale = 1.0f;
	public float baseScale = 1.0f;
	public float outputScale = 1.0f;
	public float inputScale = 1.0f;
	public float displayScale = 1.0f;
	public volatile float inputLevel = 0;
	// performance scale, put back to its base when the trial ends
	public float perf = 1.0f, basePerf = 1.0f;
	// set by the servo dialog, read and cleared by the model
	public volatile float servoSettingsChanged = 0;
	// the shown model's sound listener, copied each tick by MainControl2
	public volatile String modelInfo = "";
	public volatile float sourceTask = 0, sourceDepth = 0, sourceIndex = 0, sourceLimit = 0, sourceOffset = 0;

	// Live control map, the buffer edited by the UI, and a spare map.
	public volatile ControllerConfig controlMap = new ControllerConfig();
	/**
	 * The editable copy of the mapping: applyMap and applyPendingMap copy it into controlMap,
	 * refreshController copies the live map back into it after a match, and pollController pulls
	 * axis settings from it on every poll.
	 */
	public volatile ControllerConfig controlMapBuffer = new ControllerConfig();
	/**
	 * Starts as a second reference to the controlMapBuffer object, not a copy, so edits through
	 * either name reach the same map.
	 */
	public volatile ControllerConfig currentConfig = controlMapBuffer;
	public volatile ControllerConfig defaultControlMap = new ControllerConfig();

	/**
	 * While false, sleepOneTick calls reloadControllers on every tick; reloadControllers and
	 * applyMap set it true.
	 */
	public volatile boolean initialized = false;
	/**
	 * Consumed at the next tick that is not keyboard-only; reloadControllers clears it.
	 */
	public volatile boolean reloadPending = false;
	/**
	 * Consumed by applyMap, which clears it.
	 */
	public volatile boolean applyMapPending = false;
	/**
	 * Consumed by applyPendingMap, which clears it.
	 */
	public volatile boolean saveMapPending = false;

	/**
	 * obtainAxes and checkAxes set -2 when the controller returns a null component array and -3
	 * when it returns an empty one; nothing in this class sets it back.
	 */
	public volatile float axesError = -1.0f;
	/**
	 * Set to -2 when the aileron or elevator axis is not analog, -3 for rudder and -4 for
	 * throttle; the checks run in that order, so a non-analog throttle leaves -4.
	 */
	public volatile float axisStatus = -1.0f;
	/**
	 * 1 or 0, from isPressed or from the fallback; labelled Thr.Hold/Gear in the status text.
	 */
	public volatile float throttleHoldSwitch = 0;
	/**
	 * Starts on; labelled Idle Up in the status text.
	 */
	public volatile float aileronSwitch = 1.0f;

	// Filtered outputs.
	public volatile float elevator = 0;
	/**
	 * pollController writes these through the filters, while readKeyboardInputs copies the
	 * keyboard axes in without filtering.
	 */
	public volatile float aileron = 0;
	public volatile float rudder = 0;
	public volatile float throttle = 0;

	// Scaled axis values before filtering.
	public volatile float elevatorRaw = 0;
	/**
	 * scaleAxis output after the reversal sign flips, before filtering.
	 */
	public volatile float aileronRaw = 0;
	public volatile float rudderRaw = 0;
	public volatile float throttleRaw = 0;

	public volatile float extraInput = 0;
	public volatile float extraLevel = 1.0f;
	public volatile float spareInput = 0;
	public volatile float spareOutput = 0;
	public volatile float reserveInput = 0;
	public volatile float reserveOutput = 0;

	// Polled axis values.
	public volatile float throttleValue = 0;
	public volatile float rudderValue = 0;
	public volatile float aileronValue = 0;
	public volatile float elevatorValue = 0;
	/**
	 * Raw poll data of the components at controlMap.holdOn, holdOff, idleOn and idleOff; isPressed
	 * turns each into 0 or 1.
	 */
	public volatile float holdSwitchValue = 0;
	public volatile float gearSwitchValue = 0;
	public volatile float idleSwitchValue = 0;
	public volatile float idleSwitchAltValue = 0;

	// Inputs used instead of the controller when the flight model asks for it.
	public volatile float elevatorFallback = 0;
	/**
	 * pollController feeds these through the filters when flightModel.targetPitch or targetRoll is
	 * 1; readKeyboardInputs copies them unfiltered when targetPitch is 1.
	 */
	public volatile float aileronFallback = 0;
	public volatile float rudderFallback = 0;
	public volatile float throttleFallback = 0;
	public volatile float throttleHoldFallback = 0;
	public volatile float aileronSwitchFallback = 0;

	public volatile float auxOutput = 0;

	private float holdTimer = 0;
	float holdElapsed = 0;
	private float idleTimer = 0;
	float idleElapsed = 0;

	/**
	 * Loaded by reloadControllers through openControllerFile when channelCount is 1.
	 */
	private static final String controllerFileName = "controller.txt";

	public volatile float rawAxisX = 0;
	public volatile float rawAxisY = 0;
	public volatile float rawAxisZ = 0;

	/**
	 * Components of the selected controller; the controlMap axis and switch fields index into it.
	 * obtainAxes sets it to null when the device reports no components, and pollController then
	 * returns early.
	 */
	Component[] axes = null;

	float lastSample = -1.0f;
	float[] sampleValues = new float[100];
	int[] sampleCounts = new int[100];

	// Calibrated center positions.
	public float elevatorCenter = 0;
	/**
	 * Used as the mid point in scaleAxis; resetRange zeroes them, and calibrateRange and the
	 * calibration tasks sample the current stick positions into them.
	 */
	public float aileronCenter = 0;
	public float throttleCenter = 0;
	public float rudderCenter = 0;

	float offsetX = 0;
	float offsetY = 0;
	float offsetZ = 0;

	float deadZoneRoll = 0.2f;
	float deadZonePitch = 0.2f;
	float maxRollAngle = 15.0f;
	float maxPitchAngle = 15.0f;
	float stickSensitivity = 0.3f;
	float returnRate = 20.0f;
	float expoRoll = 1.5f;
	float expoPitch = 1.5f;
	float switchThreshold = 0.2f;
	float rateFactor = 1.0f;
	float blendFactor = 0.3f;
	float rampUp = 2.0f;
	float rampDown = 3.0f;
	float rampScale = 1.0f;
	float rampLimit = 2.0f;
	float hysteresis = 0.2f;
	float decaySpeed = 20.0f;
	float speedFactor = 1.0f;
	float biasOffset = 0;

	// Ticks since start; -1 once the no-activity check has fired.
	long idleTicks = 0;

	// Range seen during calibration.
	public float elevatorMax = 0;
	/**
	 * Extremes seen by recordRange, which only moves them outward; starting at 0 they always
	 * include 0, and nothing in this class resets them, so finishRange widens each range at least
	 * to include 0.
	 */
	public float aileronMax = 0;
	public float rudderMax = 0;
	public float throttleMax = 0;
	public float elevatorMin = 0;
	public float aileronMin = 0;
	public float rudderMin = 0;
	public float throttleMin = 0;

	// Current stick ranges used for scaling.
	public float elevatorHigh = 0.8f;
	/**
	 * Scaling bounds, starting at ±0.8. pollController stretches them to include each polled
	 * value, so they only grow until resetRange sets ±1 or calibrateRange re-centers them.
	 */
	public float aileronHigh = 0.8f;
	public float rudderHigh = 0.8f;
	public float throttleHigh = 0.8f;
	public float elevatorLow = -0.8f;
	public float aileronLow = -0.8f;
	public float rudderLow = -0.8f;
	public float throttleLow = -0.8f;

	long lastPollTime = 0;
	/**
	 * Recomputed on each poll as 1.05/intervalMs and passed to every filter.
	 */
	float filterStep = 0;
	float[] channelValues = new float[12];

	/**
	 * Only stores the model; discovery waits for the first tick because initialized starts false.
	 */
	public GamePadControl(FlightModel flightModel) {
		this.flightModel = flightModel;

	}


	/*
	 * This is called once per game task slot.
	 */
	@Override
	public void sleepOneTick() {

		// The whole tick holds the flight model's monitor, so no other block synchronized on
		// flightModel can enter partway through a tick.
		synchronized (flightModel) {

			// A task is dequeued on every tick; on the keyboard-only path it is dropped unused,
			// and only the two calibration kinds act on it.
			Task task=dequeue();

			// Runs before any branch, so the keyboard axes keep moving and decaying even while a
			// controller is in use.
			updateKeyboardAxes();


			if(idleTicks>=0) {idleTicks++;}
			// Fires once the counted ticks exceed 10 seconds of intervalMs while the app has drawn
			// no frame: with an intervalMs of 20, tick 501 gives 10020 > 10000. Setting idleTicks
			// to -1 stops the counter above and keeps the product from passing 10000 again, so
			// this fires at most once.
			if(idleTicks*flightModel.gamePad.intervalMs>10*1000 && FlightModel.app.frameCount==0) {
				// No activity for 10 seconds.
				System.out.println("no activity detected");
				// The action is stored before invokeLater so the view's run on the Swing thread
				// finds it.
				flightModel.clearView.pendingAction=flightModel.clearView.actionVideoDriverError;
				idleTicks=-1;
				
				try { 
	 				SwingUtilities.invokeLater(flightModel.clearView);
	 		} catch (Exception ex) {
	 				ex.printStackTrace();
	 		}
				
				
			}


			//--------------------
			if(flightModel.channelCount==3
					||flightModel.channelCount==2) {
				// With 2 or 3 channels only the keyboard is read: the pending flags,
				// initialization and calibration tasks are all skipped.
				readKeyboardInputs();
				refreshDisplay();
				return; }

			// Order matters: a reload re-selects the device before a pending map is applied, and
			// initialization is tested last so a reload done just above is not repeated in the
			// same tick.
			if(this.reloadPending) {reloadControllers();}
			if(this.applyMapPending) {applyMap();}
			if(this.saveMapPending) {applyPendingMap();}
			if(this.initialized==false) {reloadControllers();}
			if(task!=null) {
				// These run even with no controller selected; both methods do nothing without a
				// controller and axes.
				if(task.kind==Task.KIND_SLOT_13) {calibrateThreeAxes();}
				if(task.kind==Task.KIND_SLOT_25) {calibrateFourAxes();}
			}

			// When no device matched the saved name, controller is null and the keyboard stands in
			// for it.
			if(this.controller!=null) {
				this.pollController();
				refreshDisplay();
				return;

			} else {


				readKeyboardInputs();
				refreshDisplay();

				return;
			}

		}//synchronized (flightModel)
	}



	//===========================================================

	/* ========================================
	   Discover controller type (game pad or stick)
	   ======================================== */

	// Identify a game controller: game pads, sticks, unknown devices and COM port
	// controllers are accepted if they expose at least one component.

	public boolean isGameController(net.java.games.input.Controller controller) {

		// Only the first comPortPrefix.length() characters are compared, and only when the name is
		// longer; "Com Port COM3" is cut to "Com Port " and matches. A name no longer than the
		// prefix is compared whole.
		try {

			String s=controller.getName();
			String ss=s;
			if(s.length()>comPortPrefix.length()) {
				ss=s.substring(0,comPortPrefix.length());
			} 


			if (controller.getType() == net.java.games.input.Controller.Type.GAMEPAD
					||controller.getType() == net.java.games.input.Controller.Type.STICK
					||controller.getType() == net.java.games.input.Controller.Type.UNKNOWN
					||ss.equals(comPortPrefix)
					) {




				// Accepted types and COM-port names are still refused when they expose no
				// components, since obtainAxes needs at least one.
				if(controller.getComponents().length==0) {

					System.out.println("GamePadControl: isGameController: controller "+  controller.getName() + " skipped because has no axes");


					return false;

				}

				return true;

			} else {
				return false;
			}
		} catch(Exception e) {
			// Any exception while inspecting the device, such as a null name, counts as a game
			// controller.
			return true;
		}
	}


	//===========================================================
	/* ========================================
	   Controller map initialization / refresh
	   ======================================== */

	// Commit pending control map changes (buffer -> live map) and validate axis assignments.
	public void applyPendingMap() {
		// Copies the edited buffer into the live map and clamps its indices, but unlike applyMap
		// does not search for the device again, so the current controller stays selected.
		controlMap.copyFrom(controlMapBuffer);

		checkAxes();

		if(this.controller!=null) {

		}

		this.saveMapPending=false;
	}

	// Apply pending control map changes to the active mapping used by polling/logic.
	public void applyMap() {
		controlMap.copyFrom(controlMapBuffer);

		// controlMap already holds the buffer's contents, so this mainly re-runs
		// refreshController, which re-enumerates every device and looks the saved name up afresh.
		setControlMap(controlMap);


		if(this.controller!=null) {

		}

		this.applyMapPending=false;
		this.initialized=true;
	}

	// (Re)enumerate controllers/serial ports and refresh current control map selection.
	public void reloadControllers() {


		// Only single-channel mode enumerates devices and loads the map file; other modes just
		// clear the flag and mark initialization done.
		if(flightModel.channelCount==1) {

			enumerateSerialPorts();
			openControllerFile(controllerFileName);

			if(this.controller!=null) {

			}
		}



		this.reloadPending=false;
		this.initialized=true;


	}

	/**
	 * Static, so serial ports and the keyboard reader are registered once per loaded class; later
	 * reloads reuse the same properties map without rescanning ports.
	 */
	public static boolean enumerated=false;

	// Enumerate installed serial ports and save with flight model; 
	// adds serial reader entries for serial ports.
	// Also adds the keyboard controller entry.
	public void enumerateSerialPorts()
	{
		if(enumerated) {return;}
		enumerated=true;

		// Cleared only on the first call, then filled with one reader per serial port keyed by
		// port name, plus the keyboard reader under flightModel.keyboardName.
		flightModel.properties.clear();
		Enumeration portList;
		CommPortIdentifier portId;

		portList = CommPortIdentifier.getPortIdentifiers();

		System.out.println("Enumerate serial and paralel ports...");

		while (portList.hasMoreElements()) {

			portId = (CommPortIdentifier) portList.nextElement();

			System.out.println("port Id=" + portId.getName());

			// Parallel and other port types are logged and skipped.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				System.out.println("Serial port found: port Id =" + portId.getName());

				// The reader's name is the prefix plus the port name, for example "Com Port COM1",
				// which both isGameController's prefix test and controllerType's "Com Port COM"
				// test recognize.
				SerialReader sr = new SerialReader(
						GamePadControl.comPortPrefix + portId.getName(),
						portId, flightModel);

				flightModel.properties.put(portId.getName(), sr);
			} //if Serial port
		}
		
		System.out.println("Com ht size=" + flightModel.properties.size());

		//Add keyboard controller
		KeyboardReader kbcon=new KeyboardReader(flightModel.keyboardName,flightModel);
		flightModel.properties.put(flightModel.keyboardName, kbcon);

	}

	// Utility: detect duplicate controller names so we can disambiguate with suffixes.

	boolean isDuplicateName(String  name, String[] names) {
		// True when the name appears at least twice anywhere, found by scanning later entries
		// after each match; for [Pad, Stick, Pad] it is true for "Pad" at either position, so both
		// copies get suffixes.
		for(int i=0;i<names.length;i++) {
			if(name.equals(names[i])) {
				for(int j=i+1;j<names.length;j++) {
					if(name.equals(names[j])) {
						return true;
					}
				}

			}
		}
		return false;
	}

	/**
	 * The list built by the last refreshController; controlMap.controllerIndex indexes into it.
	 */
	Controller[] controllers=null;

	// Build combined controller list (USB/native + serial-derived controllers);
	// returns wrapped/unique-named controllers for use by the simulator.
	public  Controller[] getAllControllers()

	{
		System.out.println("==========Before ControllerEnvironment.getDefaultEnvironment()");
		ControllerEnvironment ce = ControllerEnvironment.getDefaultEnvironment();
		System.out.println("=== Before ce.getControllers()");
		// Each device is tested twice below, once for the log line and once for the filter, so a
		// device with no components prints its skip message twice.
		Controller[] controllersAll = ce.getControllers();
		System.out.println("=== After ce.getControllers() controllersAll.lenght="+controllersAll.length);
		//=====================================================
		int currentCount=0;
		for (int i = 0; i < controllersAll.length; i++) {

			System.out.println("--->Controller Name=" + controllersAll[i].getName() + " type=" + controllersAll[i].getType()+" isGameController="+isGameController(controllersAll[i]));
			//only get game controllers
			if (isGameController(controllersAll[i]) == false) {
				System.out.println("   ===>Controller Name=" + controllersAll[i].getName() + " skipped - not game controller");
				// Rejected devices are blanked in place, and the survivors are compacted into an
				// array sized by the count.
				controllersAll[i] = null;
			} else {
				currentCount++;
			}
		}

		Controller[] controllers;
		controllers=new Controller[currentCount];


		System.out.println("controllers.lenght="+controllers.length);
		int currentIndex=0;

		System.out.println("controllersAll.lenght="+controllersAll.length);
		for (int i = 0; i < controllersAll.length; i++) {
			if (controllersAll[i] != null) {
				controllers[currentIndex] = controllersAll[i];
				currentIndex++;
			}
		}
		//------------------
		if(controllers==null) {controllers=new Controller[0];}

		int c1 = controllers.length;
		int c2 = flightModel.properties.size();
		Controller[] ca;
		int cindex;
		//-----------
		System.out.println("ce.getControllers() returns " + c1 + " usb controllers");
		System.out.println("There are " + c2 + " com controllers");

		// Native controllers come first, followed by the readers from flightModel.properties in
		// whatever order its elements() enumeration gives; the cast requires each stored reader to
		// be a Controller.
		ca = new Controller[c1 + c2];

		for (int i = 0; i < c1; i++) {
			ca[i] = controllers[i];
		}
		Enumeration comControllers = flightModel.properties.elements();
		cindex = c1;
		while (comControllers.hasMoreElements()) {
			ca[cindex] = (Controller) comControllers.nextElement();
			cindex++;
		}

		System.out.println("getAllControllers: - Controller List Returned:");

		WrappedController wrapped[]=new WrappedController[ca.length];


		String controllerName;
		String[] controllerNames=new String[ca.length];

		for(int i=0;i<ca.length;i++) { 
			controllerName=ca[i].getName();
			// A name that starts with flightModel.ppmName and is exactly four characters long is
			// replaced by flightModel.ppmHashName before duplicate checking.
			if(controllerName.indexOf(flightModel.ppmName)==0) {
				if(controllerName.length()==4) { controllerName=flightModel.ppmHashName;
				}
			}

			controllerNames[i]=controllerName.trim();

		}
		// One counter runs across all duplicated names, so [Pad, Pad, Stick, Stick] become
		// Pad***01***, Pad***02***, Stick***03***, Stick***04***, and the tenth suffix is
		// ***010***. The suffix depends on list position, so a saved suffixed name can only be
		// found again while the enumeration order is unchanged.
		int di=1;

		for(int i=0;i<ca.length;i++) { 
			controllerName = controllerNames[i];

			// Duplicate names get a numbered suffix.
			if(isDuplicateName(controllerName,controllerNames)==true) {

				controllerName = controllerName + "***0"+di+"***" ; di++;
			}

			System.out.println("================================>"+  controllerName   + "--------controller Index" + i );

			wrapped[i]=new WrappedController(    controllerName,    ca[i], flightModel.panel);
			System.out.println("getAllControllers: Controller[" + i + "]" + wrapped[i].getName() + ">");

			// List axes info for this controller
			try {
				// A device that fails while its components are listed is only logged; its wrapper
				// stays in the list.
				Component[] components = wrapped[i].getComponents();
				for (int axisIndex = 0; axisIndex < components.length; axisIndex++) {
					System.out.println("getAllControllers" + wrapped[i].getName() + ", axis[" + axisIndex + "] name=" + components[axisIndex].getName());
				}

			}catch(Throwable e) {
				System.out.println("error getting axes info");
				e.printStackTrace();
			}


		}//get each controller



		System.out.println("Returning total " + wrapped.length + "  controllers");

		return wrapped;

	}//getAllControllers

	// Load control map (axis assignments, reversal flags, etc.) from controller config file and refresh controller.
	public void openControllerFile(String fileName) {

		System.out.println("Open controller flie " + fileName);
		// The map names the device to use, so it must be loaded before refreshController searches
		// by that name.
		controlMap.loadFromFile(fileName);
		refreshController();

	}

	// Replace the live control map and refresh the controller selection.
	public void setControlMap(ControllerConfig map) {

		// The passed map becomes the live map by reference, not by copy.
		this.controlMap=map;
		refreshController();

	}

	// Find the controller named in the control map and fetch its components/axes.
	public void refreshController() {

		try {
			System.out.println("Before ControllerEnvironment.getDefaultEnvironment()");
			// Cleared first, so if no device matches the saved name the tick falls back to the
			// keyboard; an exception thrown after the match is stored keeps the new controller.
			controller=null;
			System.out.println("Before GamePadControl  getAllControllers");
			controllers=this.getAllControllers();

			System.out.println("After GamePadControl  getAllControllers");
			controlMap.controllerIndex=-1;
			for(int i=0;i<controllers.length;i++) {
				System.out.println("Controller name=" +  controllers[i].getName() +" looking for "+this.controlMap.controllerName);
				// The first exact, case-sensitive name match wins.
				if(this.controlMap.controllerName.equals(controllers[i].getName())) {
					controlMap.controllerIndex=i;
					System.out.println("Controller found: name=" + controllers[i].getName());
					break;

				}
			}

			if(controlMap.controllerIndex>=0&&controlMap.controllerIndex<controllers.length) {
				System.out.println("Before controllers[controllerIndex].getAxes()");
				this.axes=controllers[controlMap.controllerIndex].getComponents();
				this.controller=controllers[controlMap.controllerIndex];

				// Seeds the UI buffer with the loaded map so edits start from what is in use.
				controlMapBuffer.copyFrom(controlMap);
				// Refetches the components and clamps the map's indices to them before the first
				// poll.
				this.obtainAxes(true);  
				System.out.println("After controller=done");
			} else {
				System.out.println("Controller not found, cindex=" + this.controlMap.controllerIndex);
			}

		} catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(e);

		}

	}

	// Strip the first word from a controller name
	String stripPrefix(String s) {

		String ss;
		// Keeps everything after the first space: "Com Port COM1" gives "Port COM1"; a name
		// without a space has indexOf -1, so the whole trimmed name is returned.
		ss=s.substring(s.indexOf(" ")+1).trim();
		return ss;
	} 

	// the names the controller dialog gives controllerType and getAllControllers
	public int getControllerType() { return controllerType(); }
	public Controller[] getControllers() { return getAllControllers(); }

	// Return controller type code (0 = none/unknown, 1 = COM, 2 = keyboard)
	public int controllerType() {
		if(controller==null) {return 0;}

		String controllerName="";
		try {
			// "Com Port COM" is 12 characters; a shorter name makes substring throw, which is
			// caught so the keyboard test still runs. Native pads and sticks fall through to 0.
			if(controller.getName().substring(0,12).equals("Com Port COM")) {return 1;}
		}catch(Exception e) {}

		try {
			if (controller.getName().substring(0, 8).equalsIgnoreCase("Keyboard"))
				return 2;
		} catch(Exception e) {}

		return 0;
	}


	// Calibrate a 3-axis control map (rudder, elevator, aileron): sample center values.
	void calibrateThreeAxes() {

		try {
			if(this.controller!=null && this.axes!=null) {			
				// Samples the current positions as centers, so the sticks should be at rest when
				// the task arrives; the throttle center is left as it was, and a bad axis index is
				// caught and logged.
				this.elevatorCenter=axes[controlMap.elevatorAxis].getPollData();
				this.aileronCenter=axes[controlMap.aileronAxis].getPollData();
				this.rudderCenter=axes[controlMap.rudderAxis].getPollData();
			}
		} catch (Exception ee) {
			System.out.println("CalibrateControler exception" + ee);
			ee.printStackTrace();
		}


	}

	// Calibrate a 4-axis control map (throttle, rudder, elevator, aileron): sample center values.
	void calibrateFourAxes() {

		try {
			if(this.controller!=null && this.axes!=null) {

				this.elevatorCenter=axes[controlMap.elevatorAxis].getPollData();
				this.aileronCenter=axes[controlMap.aileronAxis].getPollData();
				// Unlike the three-axis version, this also takes the throttle's current position
				// as its center.
				this.throttleCenter=axes[controlMap.throttleAxis].getPollData();
				this.rudderCenter=axes[controlMap.rudderAxis].getPollData();




			}
		} catch (Exception ee) {
			System.out.println("CalibrateControler exception" + ee);
			ee.printStackTrace();
		}

	}

	// ========================================
	// Get axes info for the controller, check the axis assignments, and update the controller dialog

	void obtainAxes(boolean updateUi) {



		float elevatorAxisValue=0;



		try {

			String controllerName=controller.getName();
			if(updateUi)System.out.println("obtainAxes: controllerName="+controllerName);

			// Refetched on every call, and pollController calls this on each tick, so a changed
			// component list is picked up on the next poll.
			axes=controller.getComponents();

			if(axes==null)
			{
				this.axesError=-2;
				if(updateUi)System.out.println("obtainAxes: axes=controller.getComponents() returns null");
				return;
			}
			if(updateUi)System.out.println("obtainAxes: Axes length="+axes.length);
			// Nulling axes makes pollController return before reading any component.
			if(axes.length==0)
			{
				axes=null;
				this.axesError=-3;
				return;
			}
			if(updateUi) {
				for(int i=0; i<axes.length; i++) {
					System.out.println("Controler name:" + controllerName + ", axis[" + i + "] name=" + axes[i].getName());
				}
			}
			if(updateUi)System.out.println("obtainAxes: #1 cMap.axesA="+controlMap.aileronAxis+" cMap.axesE="+controlMap.elevatorAxis+" cMap.axesR="+controlMap.rudderAxis+" cMap.axesT="+controlMap.throttleAxis);
			// An index at or past the end of the component list falls back to component 0, for the
			// four sticks and the four switch slots alike.
			if(controlMap.aileronAxis>=axes.length) {controlMap.aileronAxis=0;}
			if(controlMap.elevatorAxis>=axes.length) {controlMap.elevatorAxis=0;}
			if(controlMap.rudderAxis>=axes.length) {controlMap.rudderAxis=0;}
			if(controlMap.throttleAxis>=axes.length) {controlMap.throttleAxis=0;}

			if(controlMap.idleOn>=axes.length) {controlMap.idleOn=0;}
			if(controlMap.idleOff>=axes.length) {controlMap.idleOff=0;}
			if(controlMap.holdOn>=axes.length) {controlMap.holdOn=0;}
			if(controlMap.holdOff>=axes.length) {controlMap.holdOff=0;}



			// These checks only set axisStatus; nothing here clears it when the axes are analog.
			if(!axes[controlMap.aileronAxis].isAnalog()) {axisStatus=-2;}
			if(!axes[controlMap.elevatorAxis].isAnalog()) {axisStatus=-2;}
			if(!axes[controlMap.rudderAxis].isAnalog()) {axisStatus=-3;}
			if(!axes[controlMap.throttleAxis].isAnalog()) {axisStatus=-4;}


			if(updateUi)System.out.println("obtainAxes: #2 cMap.axesA="+controlMap.aileronAxis+" cMap.axesE="+controlMap.elevatorAxis+" cMap.axesR="+controlMap.rudderAxis+" cMap.axesT="+controlMap.throttleAxis);
			if(axes!=null) { controlMap.axisCount=axes.length; } else { controlMap.axisCount=-1; }
			// Refresh the controller dialog when the axis count changed.
			if(flightModel.clearView.controllerDialog!=null
					&& flightModel.clearView.controllerDialog.currentMap!=null
					&&controlMap.axisCount!=flightModel.clearView.controllerDialog.currentMap.axisCount
			) {
				flightModel.clearView.controllerDialog.pendingCommand=
						flightModel.clearView.controllerDialog.controllerChangeCommand;
				SwingUtilities.invokeLater(flightModel.clearView.controllerDialog);
				
			}

		}catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// Ensure axis indices are in range and update axisStatus flags for non-analog axes.
	void checkAxes() {



		try {

			// Works on the components already fetched, without refetching them; if axes is null
			// the exception is swallowed and the map is left as is.
			if(axes.length==0)
			{
				axes=null;
				this.axesError=-3;
				return;
			}

			if(controlMap.aileronAxis>=axes.length) {controlMap.aileronAxis=0;}
			if(controlMap.elevatorAxis>=axes.length) {controlMap.elevatorAxis=0;}
			if(controlMap.rudderAxis>=axes.length) {controlMap.rudderAxis=0;}
			if(controlMap.throttleAxis>=axes.length) {controlMap.throttleAxis=0;}

			if(controlMap.idleOn>=axes.length) {controlMap.idleOn=0;}
			if(controlMap.idleOff>=axes.length) {controlMap.idleOff=0;}
			if(controlMap.holdOn>=axes.length) {controlMap.holdOn=0;}
			if(controlMap.holdOff>=axes.length) {controlMap.holdOff=0;}


			if(!axes[controlMap.aileronAxis].isAnalog()) {axisStatus=-2;}
			if(!axes[controlMap.elevatorAxis].isAnalog()) {axisStatus=-2;}
			if(!axes[controlMap.rudderAxis].isAnalog()) {axisStatus=-3;}
			if(!axes[controlMap.throttleAxis].isAnalog()) {axisStatus=-4;}


		}catch (Exception ex) {


		}

	}



	/*  ========================================
	   Status bar and title texts
	   ======================================== */

	String idleUpText="Keyboard F1";
	String holdGearText="Keyboard F2";
	String keyboardF3Name="Keyboard F3";
	String keyboardF4Name="Keyboard F4";
	String idleUpText2=null;
	String holdGearText2=null;
	String statusText="";
	/**
	 * Appended so the park and model names can be cut to a fixed 40-character field even when they
	 * are short.
	 */
	String statusPadding="                                                           ";

	public String trialModeText="   Trial mode                                            ";
	/**
	 * Restored as the main title whenever trial mode is off.
	 */
	String defaultTitleText="Flight Trainer       ";
	public String trialEndedText="Trial mode ended.   Activate at http://activation.example     ";
	


	/**
	 * Accumulates flightModel.bias on each call and forces a repaint once it passes 0.75: with a
	 * bias of 0.02 that is every 38th call.
	 */
	float refreshTimer=0;
	/**
	 * Last whole number of trial seconds shown, so the title repaints only when that integer
	 * changes.
	 */
	int lastTrialSeconds=0;

	// Update UI strings (switch states, fps, trial info) and request a repaint when they change.
	void refreshDisplay() {

		// every input path ends here: hand the elevator input on to the trial clock
		flightModel.eleInput=elevator;

		boolean refresh=false;
		String tPercent="";

		// aileronSwitch is labelled Idle Up and throttleHoldSwitch Thr.Hold/Gear.
		if(this.aileronSwitch==1) { 
			idleUpText2="On";
		} else {
			idleUpText2="Off";
		}

		if(this.throttleHoldSwitch==1) {
			holdGearText2="On";
		} else {
			holdGearText2="Off";
		}


		String t1=flightModel.parkName + " / " + flightModel.defaultModel + statusPadding;
		t1=t1.substring(0,40);


		flightModel.clearView.trialTailText=" fps="+(int)flightModel.groundSpeed;
		this.refreshTimer+=flightModel.bias;
		if(refreshTimer>0.75) {refresh=true; refreshTimer=0; }
		// In trial mode the park and model names are left out of the status text.
		if(flightModel.config.status==1) {t1="";}
		statusText=

				t1 
				+ "  Idle Up: "
				+idleUpText2
				+ "  Thr.Hold/Gear: "+holdGearText2 ;

		// A repaint is requested only when the status text, the trial second or the timer changes,
		// which keeps invokeLater calls sparse.
		if(!flightModel.clearView.titleSub.equals(statusText)) {flightModel.clearView.titleSub=statusText; refresh=true; } 


		//-------------

		if(flightModel.config.status==1) {

			if(this.lastTrialSeconds!=(int)flightModel.config.remaining) {
				lastTrialSeconds=(int)flightModel.config.remaining;
				refresh=true;
			}
			String secondsLeft = "" + (int)flightModel.config.remaining;
			secondsLeft += "                            ";
			// Padded and then cut to 12 characters so the title keeps a fixed width: 95.7 seconds
			// shows as "95" followed by ten spaces.
			secondsLeft = secondsLeft.substring(0, 12);
			flightModel.clearView.titleMain=  "   Trial mode: flight seconds left="  + secondsLeft ;
		} else {
			if(!flightModel.clearView.titleMain.equals(defaultTitleText)) {flightModel.clearView.titleMain=defaultTitleText; refresh=true; }
		}

		if(refresh) {
			// Action code 5 is stored before invokeLater hands clearView, a Runnable, to the Swing
			// thread.
			flightModel.clearView.pendingAction=5;
			try { 
				SwingUtilities.invokeLater(flightModel.clearView);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Shared by the serial reader names and the isGameController prefix test.
	 */
	public final static String comPortPrefix="Com Port ";


	//============================================
	//============================================

	public Controller controller=null;

	// Scaling to output -1..1
	// above mid : a= (val-mid)/(hi-mid);
	// below mid : a=-(val-mid)/(lo-mid);
	float scaleAxis(float val,
			float mid,
			float lo,
			float hi) {

		// The value is scaled against the half range on its own side of mid, so each side reaches
		// ±1 at its own bound. With mid 0.1, lo -0.9 and hi 0.9, 0.5 gives 0.4/0.8 = 0.5, and -0.4
		// gives -(-0.5)/(-1.0) = -0.5. A value equal to mid takes the lower branch and gives 0.
		float axis=0;
		if(val>mid) { //up
			axis= (val-mid)/(hi-mid);
		} else { //down
			axis= -(val-mid)/(lo-mid)		;
		}
		return axis;

	}

	// Record instantaneous min/max values for calibration range tracking.
	public void recordRange() {

		// Works through flightModel.gamePad; pollController calls it on every poll while rudInput
		// is 2.
		if(flightModel.gamePad.aileronValue<flightModel.gamePad.aileronMin) {
			flightModel.gamePad.aileronMin=flightModel.gamePad.aileronValue;
		}
		if(flightModel.gamePad.aileronValue>flightModel.gamePad.aileronMax) {
			flightModel.gamePad.aileronMax=flightModel.gamePad.aileronValue;
		}
		if(flightModel.gamePad.elevatorValue<flightModel.gamePad.elevatorMin) {
			flightModel.gamePad.elevatorMin=flightModel.gamePad.elevatorValue;
		}
		if(flightModel.gamePad.elevatorValue>flightModel.gamePad.elevatorMax) {
			flightModel.gamePad.elevatorMax=flightModel.gamePad.elevatorValue;
		}
		if(flightModel.gamePad.rudderValue<flightModel.gamePad.rudderMin) {
			flightModel.gamePad.rudderMin=flightModel.gamePad.rudderValue;
		}
		if(flightModel.gamePad.rudderValue>flightModel.gamePad.rudderMax) {
			flightModel.gamePad.rudderMax=flightModel.gamePad.rudderValue;
		}
		if(flightModel.gamePad.throttleValue<flightModel.gamePad.throttleMin) {
			flightModel.gamePad.throttleMin=flightModel.gamePad.throttleValue;
		}
		if(flightModel.gamePad.throttleValue>flightModel.gamePad.throttleMax) {
			flightModel.gamePad.throttleMax=flightModel.gamePad.throttleValue;
		}


	}

	// Reset centers and stick ranges to defaults.
	public void resetRange() {

		// Centers at 0 with bounds of ±1; pollController calls this on every poll for a COM
		// controller while rudInput is 2.
		elevatorCenter=0;
		aileronCenter=0;
		throttleCenter=0;
		rudderCenter=0;





		flightModel.gamePad.aileronLow=-1;
		flightModel.gamePad.aileronHigh=1;
		flightModel.gamePad.elevatorLow=-1;
		flightModel.gamePad.elevatorHigh=1;
		flightModel.gamePad.rudderLow=-1;
		flightModel.gamePad.rudderHigh=1;
		flightModel.gamePad.throttleLow=-1;
		flightModel.gamePad.throttleHigh=1;


	}

	// Capture baseline center values and set initial ranges around them.
	public void calibrateRange() {

		// There is no try block here; a bad index throws back to pollController, whose catch skips
		// the rest of that poll.
		elevatorCenter=axes[controlMap.elevatorAxis].getPollData();
		aileronCenter=axes[controlMap.aileronAxis].getPollData();
		throttleCenter=axes[controlMap.throttleAxis].getPollData();
		rudderCenter=axes[controlMap.rudderAxis].getPollData();

		// Starts each range 0.33 either side of its center, 0.3 for throttle; an aileron center of
		// 0.05 gives -0.28..0.38. Stick movement then widens these bounds.
		flightModel.gamePad.aileronLow=aileronCenter-0.33f;
		flightModel.gamePad.aileronHigh=aileronCenter+0.33f;

		flightModel.gamePad.elevatorLow=elevatorCenter-0.33f;
		flightModel.gamePad.elevatorHigh=elevatorCenter+0.33f;

		flightModel.gamePad.rudderLow=rudderCenter-0.33f;
		flightModel.gamePad.rudderHigh=rudderCenter+0.33f;

		flightModel.gamePad.throttleLow=throttleCenter-0.3f;
		flightModel.gamePad.throttleHigh=throttleCenter+0.3f;


	}

	// Finalize calibration by widening the ranges to the recorded min/max values.
	public void finishRange() {

		// Only ever widens: a bound moves out to the recorded extreme and is never pulled in.
		if(flightModel.gamePad.aileronLow>flightModel.gamePad.aileronMin) {flightModel.gamePad.aileronLow=flightModel.gamePad.aileronMin;}
		if(flightModel.gamePad.aileronHigh<flightModel.gamePad.aileronMax) {flightModel.gamePad.aileronHigh=flightModel.gamePad.aileronMax;}
		if(flightModel.gamePad.elevatorLow>flightModel.gamePad.elevatorMin) {flightModel.gamePad.elevatorLow=flightModel.gamePad.elevatorMin;}
		if(flightModel.gamePad.elevatorHigh<flightModel.gamePad.elevatorMax) {flightModel.gamePad.elevatorHigh=flightModel.gamePad.elevatorMax;}
		if(flightModel.gamePad.rudderLow>flightModel.gamePad.rudderMin) {flightModel.gamePad.rudderLow=flightModel.gamePad.rudderMin;}
		if(flightModel.gamePad.rudderHigh<flightModel.gamePad.rudderMax) {flightModel.gamePad.rudderHigh=flightModel.gamePad.rudderMax;}
		if(flightModel.gamePad.throttleLow>flightModel.gamePad.throttleMin) {flightModel.gamePad.throttleLow=flightModel.gamePad.throttleMin;}
		if(flightModel.gamePad.throttleHigh<flightModel.gamePad.throttleMax) {flightModel.gamePad.throttleHigh=flightModel.gamePad.throttleMax;}
	}




	// Poll the controller, scale the axes, read the switches and filter the outputs.
	synchronized void pollController() {
		// Synchronized on this, while sleepOneTick already holds the flight model's lock.
		if(controller==null) return;

		// The buffer's axis settings are pulled in before obtainAxes clamps indices against the
		// refreshed component list.
		controlMap.copyAxisSettings(this.controlMapBuffer);
		obtainAxes(false);

		if(axes==null) return;



		
		try { 
			
			controller.poll();

			if(axes==null) return;
			// A calibration state machine on flightModel.rudInput: for native devices 1 samples
			// centers and moves to 2, 2 records extremes on each poll, and 3 widens the ranges and
			// returns to 0. Because the checks run in sequence, a 1 also records in the same poll.
			// COM controllers are instead reset to default ranges while rudInput is 2; keyboard
			// readers get neither.
			if(controllerType()==1
					&&flightModel.rudInput==2) {
				this.resetRange();

			}

			if(controllerType()==0) {

				if(flightModel.rudInput==1) {
					this.calibrateRange(); flightModel.rudInput=2; }
				if(flightModel.rudInput==2) { this.recordRange(); } 
				if(flightModel.rudInput==3) { this.finishRange(); flightModel.rudInput=0;

				}
			}
		
			elevatorValue=axes[controlMap.elevatorAxis].getPollData();
			aileronValue=axes[controlMap.aileronAxis].getPollData();
			rudderValue=axes[controlMap.rudderAxis].getPollData();
			throttleValue=axes[controlMap.throttleAxis].getPollData();

			holdSwitchValue=axes[controlMap.holdOn].getPollData();
			gearSwitchValue=axes[controlMap.holdOff].getPollData();

			idleSwitchValue=axes[controlMap.idleOn].getPollData();
			idleSwitchAltValue=axes[controlMap.idleOff].getPollData();


			
			// Widen each range to the values seen, then scale around the calibrated center.
			if(elevatorLow>elevatorValue) {elevatorLow=elevatorValue;}
			if(elevatorHigh<elevatorValue) {elevatorHigh=elevatorValue;}
			elevatorRaw= -scaleAxis(elevatorValue,elevatorCenter,elevatorLow,elevatorHigh);

			if(aileronLow>aileronValue) {aileronLow=aileronValue;}
			if(aileronHigh<aileronValue) {aileronHigh=aileronValue;}
			aileronRaw=-scaleAxis(aileronValue,aileronCenter,aileronLow,aileronHigh);

			if(rudderLow>rudderValue) {rudderLow=rudderValue;}
			if(rudderHigh<rudderValue) {rudderHigh=rudderValue;}
			rudderRaw=-scaleAxis(rudderValue,rudderCenter,rudderLow,rudderHigh);

			if(throttleLow>throttleValue) {throttleLow=throttleValue;}
			if(throttleHigh<throttleValue) {throttleHigh=throttleValue;}
			throttleRaw=-scaleAxis(throttleValue,throttleCenter,throttleLow,throttleHigh);

			// scaleAxis was negated above, so throttle and elevator equal scaleAxis when their
			// reversed flag is 0 and its negation otherwise, while rudder and aileron are negated
			// when the flag is 0 and equal scaleAxis when it is 1.
			if(this.controlMap.throttleAxisReversed==0) {throttleRaw=-throttleRaw;}
			if(this.controlMap.rudderAxisReversed==1){rudderRaw=-rudderRaw;}
			if(this.controlMap.aileronAxisReversed==1){aileronRaw=-aileronRaw;}
			if(this.controlMap.elevatorAxisReversed==0){elevatorRaw=-elevatorRaw;}
			
			
			
		
			
			
			float onPressed=0;float offPressed=0;


			// One button toggles directly; two buttons act as on / off.
			if(this.controlMap.idleOn==this.controlMap.idleOff){
				aileronSwitch=isPressed(idleSwitchValue);
			}else {
				onPressed=isPressed(idleSwitchValue);
				offPressed=isPressed(idleSwitchAltValue);

				if(onPressed==1) {aileronSwitch=1; } else { if(offPressed==1) {aileronSwitch=0; } }

			}

			if(this.controlMap.holdOn==this.controlMap.holdOff){

				throttleHoldSwitch=isPressed(holdSwitchValue);

			}else {
				onPressed=isPressed(holdSwitchValue);
				// Reads the off component's poll data directly; gearSwitchValue came from the same
				// component.
				offPressed=isPressed(axes[controlMap.holdOff].getPollData());

				if(onPressed==1) {throttleHoldSwitch=1; } else { if(offPressed==1) {throttleHoldSwitch=0; } }
			}


		}catch (Exception e) { 
		}

		// Also reached after an exception in the polling block, leaving the fields set before it
		// and the previous raw values for the filters. With the hold switch on and
		// flightModel.windY at 1, windX is set to 1.
		if(this.throttleHoldSwitch==1 && flightModel.windY==1) {

			flightModel.windX=1;

		}




			
				
	    // With an intervalMs of 20 this is 0.0525; the same step goes to all four filters.
	    filterStep=1.05f/intervalMs;
	    // The fallback values pass through the same filters as the stick, so a change of source is
	    // smoothed instead of jumping; the two switches are copied unfiltered.
	    if(flightModel.targetPitch==1 || flightModel.targetRoll==1) {

	    	elevator=elevatorFilter.filter(elevatorFallback,filterStep);
	    	aileron= aileronFilter.filter(aileronFallback,filterStep);
	    	rudder=rudderFilter.filter(rudderFallback,filterStep);
	    	throttle=throttleFilter.filter(throttleFallback,filterStep);
	    
	    	throttleHoldSwitch=throttleHoldFallback;
	    	aileronSwitch=aileronSwitchFallback;
	    } else {
	    	elevator=elevatorFilter.filter(elevatorRaw,filterStep);
	    	aileron= aileronFilter.filter(aileronRaw,filterStep);
	    	rudder=rudderFilter.filter(rudderRaw,filterStep);
	    	throttle=throttleFilter.filter(throttleRaw,filterStep);
	    	
	    }

	}

	// Return 1.0 if switch value exceeds threshold, else 0.0.
	float isPressed(float raw) {

		float pressedFlag=0;

		// Strictly greater, so 0.2 itself reads as released; a button reporting 1.0 or an axis
		// pushed past 0.2 reads as pressed.
		if(raw>0.2) {pressedFlag=1; } else {pressedFlag=0;}

		return pressedFlag;
	}


	//===============================================

	// Move an axis by the pressed keys: the center key pulls it toward 0,
	// otherwise the first key decreases and the last key increases it.
	float mixAxis(float axis,String keyRight,String keyCenter,String keyLeft,float step,float centerStep) {

		float mixed=0;
		float rightValue=0;
		float centerValue=0;
		float leftValue=0;

		rightValue=flightModel.keyboardInput.keyValue(keyRight);
		centerValue=flightModel.keyboardInput.keyValue(keyCenter);
		leftValue=flightModel.keyboardInput.keyValue(keyLeft);

		// Holding both direction keys returns 0 at once, snapping the axis to center rather than
		// holding it.
		if(rightValue>0 && leftValue>0) {return 0;}
		// Key values act as multipliers on the step, so a value of 1 moves the axis by exactly one
		// step.
		rightValue=rightValue*step; centerValue=centerValue*centerStep; leftValue=leftValue*step;




		// The center key takes priority over the direction keys and moves the axis toward 0
		// without crossing it: 0.3 with a center step of 0.2 becomes 0.1, then 0.
		if(centerValue>0) {
			if(axis>0) {
				axis=axis-centerValue;
				if(axis<0) {axis=0;}
			}
			if(axis<0) {
				axis=axis+centerValue;
				if(axis>0) {axis=0;}
			}
		} else {
			// The first key subtracts and the last adds: axis 0.5, step 0.1 and a first-key value
			// of 1 give 0.4.
			axis=axis-rightValue+leftValue;
		}

		// Clamped so that repeated presses cannot push the axis past ±1.
		if(axis<-1) {axis=-1;}
		if(axis>1) {axis=1;}

		return axis;
	}

	//=======================================
	// Step an axis back toward zero, at most 0.05 * 20 per tick.
	float decay(float axis) {


		float step=0;
		float maxStep=0.05f;
		float rate=20;
		float original=axis;

		// flightModel.bias, capped at 0.05 and scaled by 20, so at most 1.0 per tick; a bias of
		// 0.01 takes 0.5 to 0.3, then 0.1, then 0.
		step=flightModel.bias;
		if(step>maxStep) {step=maxStep;}

		// Zero takes the else branch, rises by the step and is clamped back to 0.
		if(axis>0) {
			axis=axis-step*rate;
			if(axis<0) {axis=0;}
		} else {
			axis=axis+step*rate;
			if(axis>0) {axis=0;}
		}


		return axis;
	}

	//----------------------
	// Copy keyboard axes to the outputs and update the switch states from the keys.
	void readKeyboardInputs() {

		// Aileron and rudder are negated relative to the keyboard axes; none of these pass through
		// the filters.
		elevator=flightModel.keyboardInput.keyElevator;
		aileron=-flightModel.keyboardInput.keyAileron;
		rudder=-flightModel.keyboardInput.keyRudder;
		throttle=flightModel.keyboardInput.keyThrottle;

		float onPressed=0;float offPressed=0;


		onPressed=isPressed(flightModel.keyboardInput.keyIdleUp);
		offPressed=isPressed(flightModel.keyboardInput.keyIdleDown);

		// On wins when both keys are pressed; with neither pressed the switch keeps its state.
		if(onPressed==1) {aileronSwitch=1; } else { if(offPressed==1) {aileronSwitch=0; } }

		onPressed=isPressed(flightModel.keyboardInput.keyHoldUp);
		offPressed=isPressed(flightModel.keyboardInput.keyHoldDown);

		if(onPressed==1) {throttleHoldSwitch=1; } else { if(offPressed==1) {throttleHoldSwitch=0; } }

		// While a remote pilot has control (TcpServer's requestControl-2), its setControls-2 sticks replace the keys.
		if(flightModel.targetPitch==1) {
			elevator=elevatorFallback; aileron=aileronFallback; rudder=rudderFallback; throttle=throttleFallback;
			throttleHoldSwitch=throttleHoldFallback; aileronSwitch=aileronSwitchFallback;
		}
	}

	// Poll keyboard input and update the keyboard axes and key states.
	void updateKeyboardAxes() { 
		//T=throttle E=elevator A=aileron R=rudder

		try {

			// Polling first gives mixAxis and keyCount this tick's key state.
			flightModel.keyboardInput.poll();

			// A reset puts throttle at -1, its bottom, and centers the other three axes before the
			// key mixing below.
			if(flightModel.keyboardInput.resetRequested) {

				flightModel.keyboardInput.resetRequested=false;
				flightModel.keyboardInput.keyThrottle=-1;
				flightModel.keyboardInput.keyElevator=0;
				flightModel.keyboardInput.keyAileron=0;
				flightModel.keyboardInput.keyRudder=0;


			}

			// The step per tick comes from flightModel.wingspan, limitA, limitC and limitB, with
			// the center key moving twice as fast. Since the first key subtracts, "TD", "EU", "AL"
			// and "RL" lower their axis; aileron and rudder are negated later, so "AL" raises the
			// aileron output.
			flightModel.keyboardInput.keyThrottle=	mixAxis(flightModel.keyboardInput.keyThrottle,"TD","TM","TU",flightModel.wingspan,flightModel.wingspan*2);
			flightModel.keyboardInput.keyElevator=	mixAxis(flightModel.keyboardInput.keyElevator,"EU","EM","ED",flightModel.limitA,flightModel.limitA*2);
			flightModel.keyboardInput.keyAileron=	mixAxis(flightModel.keyboardInput.keyAileron,"AL","AM","AR",flightModel.limitC,flightModel.limitC*2);
			flightModel.keyboardInput.keyRudder=	mixAxis(flightModel.keyboardInput.keyRudder,"RL","RM","RR",flightModel.limitB,flightModel.limitB*2);

			// Axes without a pressed key return toward 0.
			if(flightModel.keyboardInput.keyCount("EU")==0&& flightModel.keyboardInput.keyCount("ED")==0) {
				flightModel.keyboardInput.keyElevator=decay(flightModel.keyboardInput.keyElevator);
			}


			if(flightModel.keyboardInput.keyCount("AL")==0&& flightModel.keyboardInput.keyCount("AR")==0) {
				flightModel.keyboardInput.keyAileron=decay(flightModel.keyboardInput.keyAileron);
			}


			//rudder
			if(flightModel.keyboardInput.keyCount("RL")==0&& flightModel.keyboardInput.keyCount("RR")==0) {
				flightModel.keyboardInput.keyRudder=decay(flightModel.keyboardInput.keyRudder);
			}

			//hold,gear,idle
			flightModel.keyboardInput.keyHoldUp=flightModel.keyboardInput.keyCount("THU");
			flightModel.keyboardInput.keyHoldDown=flightModel.keyboardInput.keyCount("THD");
			flightModel.keyboardInput.keyIdleUp=flightModel.keyboardInput.keyCount("IUU");
			flightModel.keyboardInput.keyIdleDown=flightModel.keyboardInput.keyCount("IUD");


		} catch (Exception keyCheckError) {

		}
		}
	}
