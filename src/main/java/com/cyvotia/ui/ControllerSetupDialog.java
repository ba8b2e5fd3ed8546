/*
 * Swing dialog for choosing one of the JInput controllers from context.gamePadCtrl and mapping its
 * components to throttle, rudder, aileron, elevator and two on/off switch pairs, while disabled
 * sliders show live control values. The constructor lays out the controls, then initializeAll
 * loads the controller list, restores the choice saved in controller.txt, fills the boxes and
 * starts RefreshTask. Box and checkbox changes go through updateSelection into currentMap, which
 * is copied into gamePadCtrl.currentConfig when both name the same controller. RefreshTask posts
 * the dialog to the event dispatch thread about every 30 ms so run can call updateDisplay. Accept
 * saves currentMap to controller.txt; Cancel and closing the window copy back the savedMap
 * snapshot.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.Task;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import net.java.games.input.Component;
import net.java.games.input.Controller;

public class ControllerSetupDialog extends JDialog implements Runnable {
	/**
	 * The configuration being edited. loadControllers and selectController replace it with the
	 * ControllerConfig stored in controllerMaps for the chosen controller, so edits land in that
	 * per-controller entry and are still there when the user switches away and back while the
	 * dialog is open.
	 */
	public ControllerConfig currentMap = new ControllerConfig();
	/**
	 * Copy of the configuration taken in initializeAll before any edits; Cancel and window closing
	 * copy it back into gamePadCtrl.currentConfig.
	 */
	ControllerConfig savedMap = new ControllerConfig();
	FlightModel context = null;
	/**
	 * All four sliders span -100 to 100, matching the scaling by 100 in updateDisplay.
	 */
	private JSlider throttleSlider = new JSlider(-100, 100);
	private JSlider elevatorSlider = new JSlider(-100, 100);
	private JSlider aileronSlider = new JSlider(-100, 100);
	private JSlider rudderSlider = new JSlider(-100, 100);
	private JComboBox throttleBox = new JComboBox();
	private JComboBox rudderBox = new JComboBox();
	private JComboBox aileronBox = new JComboBox();
	private JComboBox elevatorBox = new JComboBox();
	private JLabel throttleLabel = new JLabel();
	private JLabel rudderLabel = new JLabel();
	private JLabel aileronLabel = new JLabel();
	private JLabel elevatorLabel = new JLabel();
	private JComboBox controllerBox = new JComboBox();
	private JLabel controllerPromptLabel = new JLabel();
	private JButton acceptButton = new JButton();

	/**
	 * Controller whose components fill the boxes; null when none was found, which makes
	 * updateSelection and populateAxisBoxes return early.
	 */
	Controller controller = null;
	/**
	 * Every controller reported by gamePadCtrl, indexed by the numbers stored in
	 * controllerIndexByName and ControllerConfig.controllerIndex.
	 */
	Controller[] controllers = null;
	/**
	 * Display name of each analog component mapped to its position in axes as a decimal string; it
	 * feeds the throttle, rudder, aileron and elevator boxes. Example: components button, X, Y
	 * give X to "1" and Y to "2", so the stored number is the position in axes, not in the box.
	 */
	Hashtable analogAxisIndex = new Hashtable();
	/**
	 * Same mapping as analogAxisIndex but covering all components, analog or not; used by the four
	 * switch boxes.
	 */
	Hashtable axisIndexByName = new Hashtable();
	/**
	 * Controller name mapped to its index in controllers as a decimal string. Names are the keys,
	 * so two controllers with one name keep only the later index.
	 */
	Hashtable controllerIndexByName = new Hashtable();
	/**
	 * Controller name mapped to its own ControllerConfig; currentMap refers to one of these
	 * entries once a controller is chosen.
	 */
	Hashtable controllerMaps = new Hashtable();
	/**
	 * Components of the selected controller; axisNames and both name-to-index tables are built
	 * position by position from this array.
	 */
	public Component[] axes = null;
	float lastValue = 0;
	float[] valueBuffer = new float[100];
	int[] countBuffer = new int[100];
	Thread refreshThread = null;
	float previousValue = 0, tempValue = 0, offsetValue = 0, scaleValue = 0;
	int defaultMode = 2;
	private JLabel statusLabel = new JLabel();
	private JCheckBox throttleReverseCheck = new JCheckBox();
	private JCheckBox rudderReverseCheck = new JCheckBox();
	private JCheckBox aileronReverseCheck = new JCheckBox();
	private JCheckBox elevatorReverseCheck = new JCheckBox();
	private JCheckBox autoCenterCheck;
	private JLabel cvFunctionsLabel;
	private JButton cancelButton;
	private JButton calibrateButton;
	private JLabel idleUpLabel = new JLabel();
	private JComboBox idleUpOnBox = new JComboBox();
	private JComboBox throttleHoldOnBox = new JComboBox();
	private JLabel setOnLabel;
	private JLabel setOffLabel;
	private JLabel throttleHoldLabel = new JLabel();
	private JLabel idleUpOnValueLabel = new JLabel("On1");
	private JLabel throttleHoldOnValueLabel = new JLabel("On1");
	private JLabel serialProtocolLabel = new JLabel();
	private JButton restoreDefaultsButton = new JButton();
	private JComboBox idleUpOffBox = new JComboBox();
	private JComboBox throttleHoldOffBox = new JComboBox();
	private JLabel idleUpOffValueLabel = new JLabel("Off1");
	private JLabel throttleHoldOffValueLabel = new JLabel("Off1");
	private JLabel lowLabel = new JLabel();
	private JLabel highLabel = new JLabel();
	private JLabel tiltLeftLabel = new JLabel();
	private JLabel tiltRightLabel = new JLabel();
	private JLabel pullLabel = new JLabel();
	private JLabel pushLabel = new JLabel();
	private JLabel turnLeftLabel = new JLabel();
	private JLabel turnRightLabel = new JLabel();
	private JTextPane instructionsPane;
	private JLabel assignLabel;
	private JLabel rcNoteLabel = new JLabel();
	/**
	 * While set, updateSelection returns at once. The populate methods raise it before clearing
	 * and refilling the boxes, because removeAllItems, addItem and setSelectedItem fire action
	 * events that would otherwise write half-built selections into currentMap.
	 */
	boolean suppressEvents = false;
	/**
	 * Loop condition for RefreshTask, cleared by Accept, Cancel and window closing; volatile so
	 * the refresh thread sees a change made on the event dispatch thread.
	 */
	public volatile boolean running = true;
	/**
	 * Command codes for run: pendingCommand holds one of these when the dialog is posted with
	 * invokeLater, and run resets it to 0 after acting on it.
	 */
	public int refreshCommand = 1;
	public int controllerChangeCommand = 2;
	public int pendingCommand = 0;
	/**
	 * Handle to the dialog for use inside RefreshTask, where this would mean the task, so that
	 * invokeLater receives the dialog's own run method.
	 */
	ControllerSetupDialog self = this;
	RefreshTask refreshTask = new RefreshTask();
	Frame parent = null;
	boolean ready = true;
	private JCheckBox serial9600Check = new JCheckBox();
	private JCheckBox serial19200Check = new JCheckBox();
	/**
	 * Names shown in the boxes, parallel to axes; buildAxisNames prefixes them when raw names
	 * collide so each key in the name-keyed tables stays distinct.
	 */
	String[] axisNames = null;
	boolean hasDuplicateNames = false;

	/**
	 * frame is kept as parent and owns the baud-rate notices; context supplies gamePadCtrl, the
	 * device names and the shared input fields the dialog reads and writes.
	 */
	public ControllerSetupDialog(Frame frame, String title, boolean modal,
			FlightModel context) {

		// modal is passed through to JDialog; with a modal dialog, setVisible blocks its caller
		// until the dialog is hidden or disposed.
		super(frame, title, modal);

		parent = frame;
		this.context = context;
		try {
			// Layout comes first because initializeAll fills and selects the boxes and checkboxes
			// created here, and the listeners registered here are already live when it runs.
			buildLayout();
			centerOnScreen();
			// The checkbox mirrors context.yawTrim: exactly 1.0 ticks it, any other value leaves
			// it clear, the same test onAutoCenterToggled applies.
			if (context.yawTrim == 1.0f) {
				autoCenterCheck.setSelected(true);
			} else {
				autoCenterCheck.setSelected(false);
			}
		} catch (Exception e) {
			// A layout failure is printed and construction goes on to position and initialize the
			// dialog.
			e.printStackTrace();
		}

		Dimension size;
		Dimension box;

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		size = toolkit.getScreenSize();
		// box only feeds the position calculation; clamping it to the screen keeps the offsets
		// from going negative when the dialog is larger than the screen, and the dialog's own size
		// is left as set.
		box = getSize();

		if (box.height > size.height) {
			box.height = size.height;
		}

		if (box.width > size.width) {
			box.width = size.width;
		}

		// Example: a 1280 x 1024 screen and the 743 x 622 size from buildLayout give (537 / 2, 402
		// / 2) = (268, 201), integer division dropping the half pixel.
		setLocation((size.width - box.width) / 2, (size.height - box.height) / 2);
		// Runs last, once the boxes exist and the dialog has been positioned.
		initializeAll();
	}

	/**
	 * Centers the dialog on the Toolkit screen size with the same clamping as the constructor.
	 * Example: on a 640 x 480 screen the 743 x 622 dialog is clamped to 640 x 480 for the
	 * calculation, so it is placed at (0, 0).
	 */
	void centerOnScreen() {

		Dimension size;
		Dimension box;

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		size = toolkit.getScreenSize();
		box = getSize();

		if (box.height > size.height) {
			box.height = size.height;
		}

		if (box.width > size.width) {
			box.width = size.width;
		}

		setLocation((size.width - box.width) / 2, (size.height - box.height) / 2);

	}

	/**
	 * savedMap is snapshotted before any edit so that closing the window can roll back to it. As in
	 * onControllerChanged, the filled boxes are first written into currentMap, so the live config
	 * reads the sticks the boxes show. The refresh thread starts only when a controller exists.
	 */
	void initializeAll() {
		try {
			this.setAlwaysOnTop(false);
			loadControllers();
			if (controller == null) {

				statusLabel.setText("No game controller found");
			} else {
				selectController();
				buildAxisNames();
				populateAnalogBoxes();
				populateAxisBoxes();
				updateSelection(null);
				savedMap.copyFrom(currentMap);
				context.gamePadCtrl.currentConfig.copyFrom(currentMap);
				context.gamePadCtrl.applyMapPending = true;

				running = true;
				refreshThread = new Thread(refreshTask);
				refreshThread.start();
			}
		} catch (Throwable t) {
			// Any throwable during setup is reduced to a console message, leaving the dialog with
			// whatever state was reached.
			System.out.println("initAll exception");
		}
	}

	/**
	 * Rebuilds the controller list and the name-keyed tables, then picks the controller to start
	 * with: the one named in controller.txt when that name is in the current list, otherwise
	 * controllers[0]. Normally controller and currentMap describe the same device on return; with
	 * no controllers, controller stays null.
	 */
	void loadControllers() {
		suppressEvents = true;
		try {
			controllerBox.removeAllItems();
			controllerIndexByName.clear();
			controllerMaps.clear();
			controller = null;

			// An empty array ends the method with controller still null, which initializeAll
			// reports as no game controller found.
			controllers = context.gamePadCtrl.getControllers();
			if (controllers.length == 0) {
				return;
			}

			int cnt = 0;

			// One fresh ControllerConfig per controller, tagged with its index and name; a later
			// controller with a duplicate name replaces the earlier entry in both tables.
			for (int i = 0; i < controllers.length; i++) {
				ControllerConfig cMap = new ControllerConfig();
				cMap.controllerIndex = i;
				cMap.controllerName = controllers[i].getName();
				controllerMaps.put(cMap.controllerName, cMap);
				controllerIndexByName.put(cMap.controllerName, "" + i);

			}
			// The box is filled from the Hashtable key enumeration, whose order need not follow
			// controllers, so box entries are mapped back to indexes through controllerIndexByName
			// rather than by their position.
			Enumeration mapIt = controllerMaps.keys();

			while (mapIt.hasMoreElements()) {
				String key = (String) mapIt.nextElement();
				controllerBox.addItem(key);

			}
			if (controllerBox.getItemCount() == 0) {
				return;
			}
			boolean loadFailed = true;
			String cFileName = "controller.txt";
			// The file is first read into the initial, unattached currentMap only to learn which
			// controller was saved; a negative controllerIndex skips the restore and falls through
			// to the first controller.
			currentMap.loadFromFile(cFileName);
			if (currentMap.controllerIndex >= 0) {
				String cStr = (String) controllerIndexByName
						.get(currentMap.controllerName);
				if (cStr != null) {
					try {
						int cIndex = Integer.parseInt(cStr);
						// With the saved name found, currentMap is switched to that controller's
						// table entry and the file is read again into it, so the saved settings
						// end up in the object held by controllerMaps; controllerIndex is then
						// overwritten with this session's position of that name.
						controllerBox.setSelectedItem(currentMap.controllerName);
						currentMap = (ControllerConfig) controllerMaps
								.get(currentMap.controllerName);
						if (currentMap != null) {
							currentMap.loadFromFile(cFileName);
							currentMap.controllerIndex = cIndex;
							controller = controllers[cIndex];
							loadFailed = false;
						} else {
							System.out
									.println("Key not found in controllersMapHt: "
											+ currentMap.controllerName);
						}
					} catch (Exception e) {
					}
				}
			}
			// Fallback when no saved controller matched or the restore threw: the first box entry
			// is selected and currentMap and controller are set from controllers[0].
			if (loadFailed) {
				controllerBox.setSelectedIndex(0);
				currentMap = (ControllerConfig) controllerMaps
						.get(controllers[0].getName());
				controller = controllers[0];
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		suppressEvents = false;
	}

	/**
	 * Sets controller, axes and currentMap from the controller box's current entry, which is
	 * turned into an index through controllerIndexByName, and shows the baud-rate checkboxes only
	 * for controllers whose name starts with "Com Port".
	 */
	void selectController() {
		if (controller == null) {
			System.out.println("selectController returns because controller=null");
			return;
		}
		try {
			// Index used when the selected entry has no table entry. Example: with this default of
			// 2, three or more controllers select controllers[2], while one or two fall into the
			// else branch, which clears controller.
			int c = 2;
			System.out.println("selectController begins");
			String cStr = (String) controllerIndexByName
					.get((String) controllerBox.getItemAt(controllerBox
							.getSelectedIndex()));
			if (cStr != null) {
				c = Integer.parseInt(cStr);
			}
			if (c < controllers.length) {
				controller = controllers[c];
				System.out.println("Select Controller: Controller name="
						+ controller.getName());
				if (controller.getName() == null) {
					System.out.println("controller.getName() returns null string");
				}
				// The first eight characters must read "Com Port"; the length check keeps
				// substring from throwing on shorter names.
				if (controller.getName() != null
						&& controller.getName().length() >= 8
						&& controller.getName().substring(0, 8)
								.equals("Com Port")) {
					// Ticks the checkbox matching context.baudRate; a rate other than 9600 or
					// 19200 leaves both checkboxes as they were.
					if (context.baudRate == 9600) {
						serial9600Check.setSelected(true);
						serial19200Check.setSelected(false);
					} else if (context.baudRate == 19200) {
						serial9600Check.setSelected(false);
						serial19200Check.setSelected(true);
					}
					serial9600Check.setVisible(true);
					serial19200Check.setVisible(true);
					this.serialProtocolLabel.setVisible(true);

				} else {
					serial9600Check.setVisible(false);
					serial19200Check.setVisible(false);
					this.serialProtocolLabel.setVisible(false);
				}

				System.out.println("before axes = controller.getComponents()");
				axes = controller.getComponents();
				if (axes == null) {
					System.out.println("controller.getComponents() returned null");
				}
				// From here currentMap is the selected controller's entry in controllerMaps, so
				// edits made before a controller switch stay with the previous controller's entry.
				currentMap = (ControllerConfig) controllerMaps.get(controller
						.getName());
				currentMap.controllerIndex = c;
				if (axes != null) {
					// axisCount records how many components the controller reported, or -1 when
					// getComponents returned null.
					currentMap.axisCount = axes.length;
				} else {
					currentMap.axisCount = -1;
				}
				System.out
						.println("selectController>>> cMap settings:  axes lenght="
								+ currentMap.axisCount
								+ " axes "
								+ currentMap.throttleAxis
								+ " "
								+ currentMap.rudderAxis
								+ " "
								+ currentMap.aileronAxis
								+ " "
								+ currentMap.elevatorAxis + " ");
			} else {
				// Index out of range: no controller is selected and currentMap falls back to the
				// first controller's entry with controllerIndex set to -1.
				controller = null;
				currentMap = (ControllerConfig) controllerMaps
						.get(controllers[0].getName());
				currentMap.controllerIndex = -1;
			}
		} catch (Exception e) {
			// On any exception controller is cleared, so the following populateAxisBoxes and
			// updateSelection calls return early.
			System.out.println("selectController exception " + e);
			controller = null;
			currentMap = (ControllerConfig) controllerMaps.get(controllers[0]
					.getName());

		}

	}

	/**
	 * Fills the four switch boxes with every component, selects the indexes stored in currentMap,
	 * then applies fixed choices for the keyboard or, for an empty currentMap, assignDefaultAxes.
	 * Must run after buildAxisNames, because the entries come from axisNames.
	 */
	void populateAxisBoxes() {
		suppressEvents = true;
		idleUpOnBox.removeAllItems();
		throttleHoldOnBox.removeAllItems();
		idleUpOffBox.removeAllItems();
		throttleHoldOffBox.removeAllItems();

		axisIndexByName.clear();
		if (controller == null) {
			return;
		}
		if (axes == null) {
			return;
		}
		for (int i = 0; i < axes.length; i++) {
			axisIndexByName.put(axisNames[i], "" + i);

			idleUpOnBox.addItem(axisNames[i]);
			throttleHoldOnBox.addItem(axisNames[i]);
			idleUpOffBox.addItem(axisNames[i]);
			throttleHoldOffBox.addItem(axisNames[i]);
		}

		// keyForIndex turns each stored index back into its display name. Example: idleOn 5 with
		// component 5 shown as "Ctl 5: Z" selects that entry.
		idleUpOnBox.setSelectedItem(keyForIndex(axisIndexByName,
				currentMap.idleOn));
		idleUpOffBox.setSelectedItem(keyForIndex(axisIndexByName,
				currentMap.idleOff));
		throttleHoldOnBox.setSelectedItem(keyForIndex(axisIndexByName,
				currentMap.holdOn));
		throttleHoldOffBox.setSelectedItem(keyForIndex(axisIndexByName,
				currentMap.holdOff));
		if (controller == null) {
			return;
		}
		// Keyboard choices override the stored ones. They select by raw component name, which
		// matches a box entry only when buildAxisNames added no prefix; for a name absent from the
		// list, setSelectedItem leaves a non-editable box unchanged.
		if (controller.getName().equals(context.keyboardName)) {

			Component[] kbdComp = controller.getComponents();
			if (kbdComp.length < 8) {
				return;
			}
			idleUpOnBox.setSelectedItem(kbdComp[4].getName());
			idleUpOffBox.setSelectedItem(kbdComp[5].getName());
			throttleHoldOnBox.setSelectedItem(kbdComp[6].getName());
			throttleHoldOffBox.setSelectedItem(kbdComp[7].getName());
			suppressEvents = false;
		}

		// Defaults are chosen only when currentMap.hasAnyValue() returns false.
		if (!currentMap.hasAnyValue()) {
			assignDefaultAxes();
		}
		suppressEvents = false;
	}

	/**
	 * Picks default switch components by comparing the controller name with names held in context.
	 * The tests run one after another rather than as alternatives, so a name passing several ends
	 * with the last match's choice, while a matching device with fewer than eight components
	 * returns at once and skips the remaining tests. Only the boxes change here; currentMap
	 * follows when updateSelection next runs with suppressEvents clear.
	 */
	void assignDefaultAxes() {
		if (controller.getName().equals(context.fsOneName)) {
			Component[] fsOneComp = controller.getComponents();
			if (fsOneComp.length < 8) {
				return;
			}
			// fsOneName uses component 3 for both idle-up boxes and component 0 for both hold
			// boxes, so each function's on and off states come from one channel.
			idleUpOnBox.setSelectedItem(fsOneComp[3].getName());
			idleUpOffBox.setSelectedItem(fsOneComp[3].getName());
			throttleHoldOnBox.setSelectedItem(fsOneComp[0].getName());
			throttleHoldOffBox.setSelectedItem(fsOneComp[0].getName());
			suppressEvents = false;
		}
		if (controller.getName().equals(context.adcName)) {
			Component[] adcComp = controller.getComponents();
			if (adcComp.length < 8) {
				return;
			}
			// Here and in several branches below the last four components feed the four boxes.
			// Example: 12 components give positions 8, 9, 10 and 11 for idle-up on, idle-up off,
			// hold on and hold off.
			idleUpOnBox.setSelectedItem(adcComp[adcComp.length - 4].getName());
			idleUpOffBox.setSelectedItem(adcComp[adcComp.length - 3].getName());
			throttleHoldOnBox.setSelectedItem(adcComp[adcComp.length - 2].getName());
			throttleHoldOffBox.setSelectedItem(adcComp[adcComp.length - 1].getName());
			suppressEvents = false;
		}
		if (controller.getName().equals(context.ppmHashName)) {
			Component[] ppmComp = controller.getComponents();
			if (ppmComp.length < 8) {
				return;
			}
			idleUpOnBox.setSelectedItem(ppmComp[ppmComp.length - 4].getName());
			idleUpOffBox.setSelectedItem(ppmComp[ppmComp.length - 3].getName());
			throttleHoldOnBox
					.setSelectedItem(ppmComp[ppmComp.length - 2].getName());
			throttleHoldOffBox
					.setSelectedItem(ppmComp[ppmComp.length - 1].getName());
			suppressEvents = false;
		}
		if (controller.getName().equals(context.simbName)) {
			Component[] simbComp = controller.getComponents();
			if (simbComp.length < 8) {
				return;
			}
			idleUpOnBox.setSelectedItem(simbComp[simbComp.length - 4].getName());
			idleUpOffBox.setSelectedItem(simbComp[simbComp.length - 3].getName());
			throttleHoldOnBox.setSelectedItem(simbComp[simbComp.length - 2].getName());
			throttleHoldOffBox.setSelectedItem(simbComp[simbComp.length - 1].getName());
			suppressEvents = false;
		}
		// comPortName and interLinkName need only be prefixes: indexOf returning 0 means the
		// controller name starts with them.
		if (controller.getName().indexOf(context.comPortName) == 0) {
			Component[] comPortComp = controller.getComponents();
			if (comPortComp.length < 8) {
				return;
			}
			idleUpOnBox.setSelectedItem(comPortComp[comPortComp.length - 4].getName());
			idleUpOffBox
					.setSelectedItem(comPortComp[comPortComp.length - 3].getName());
			throttleHoldOnBox.setSelectedItem(comPortComp[comPortComp.length - 2]
					.getName());
			throttleHoldOffBox.setSelectedItem(comPortComp[comPortComp.length - 1]
					.getName());
			suppressEvents = false;
		}

		if (controller.getName().indexOf(context.interLinkName) == 0) {
			Component[] interLinkComp = controller.getComponents();
			if (interLinkComp.length < 8) {
				return;
			}
			idleUpOnBox.setSelectedItem(interLinkComp[interLinkComp.length - 4]
					.getName());
			idleUpOffBox.setSelectedItem(interLinkComp[interLinkComp.length - 3]
					.getName());
			throttleHoldOnBox.setSelectedItem(interLinkComp[interLinkComp.length - 2]
					.getName());
			throttleHoldOffBox.setSelectedItem(interLinkComp[interLinkComp.length - 1]
					.getName());
			suppressEvents = false;
		}
		if (controller.getName().equals(context.gamName)) {
			Component[] gamComp = controller.getComponents();
			if (gamComp.length < 8) {
				return;
			}
			idleUpOnBox.setSelectedItem(gamComp[gamComp.length - 4].getName());
			idleUpOffBox.setSelectedItem(gamComp[gamComp.length - 3].getName());
			throttleHoldOnBox.setSelectedItem(gamComp[gamComp.length - 2].getName());
			throttleHoldOffBox.setSelectedItem(gamComp[gamComp.length - 1].getName());
			suppressEvents = false;
		}

		if (controller.getName().equals(context.ppmAltName)) {
			Component[] altComp = controller.getComponents();
			if (altComp.length < 8) {
				return;
			}

			{
				// ppmAltName puts both idle-up boxes on component 0 and both hold boxes on
				// component 1.
				idleUpOnBox.setSelectedItem(altComp[0].getName());
				idleUpOffBox.setSelectedItem(altComp[0].getName());
				throttleHoldOnBox.setSelectedItem(altComp[1].getName());
				throttleHoldOffBox.setSelectedItem(altComp[1].getName());
				suppressEvents = false;
			}
		}

	}

	/**
	 * Builds axisNames from the component names. If any name appears twice ignoring case, every
	 * name, not just the clashing ones, gets the prefix "Ctl i: " with its position. Example: X,
	 * Y, x become "Ctl 0: X", "Ctl 1: Y", "Ctl 2: x". Without distinct names two components would
	 * share one key in the index tables and one would be unreachable. Null axes leave axisNames as
	 * it was.
	 */
	void buildAxisNames() {
		if (axes == null) {
			return;
		}
		axisNames = new String[axes.length];
		for (int i = 0; i < axes.length; i++) {
			axisNames[i] = axes[i].getName();
		}
		hasDuplicateNames = false;
		for (int i = 0; i < axisNames.length; i++) {
			if (countOccurrences(axisNames[i], axisNames) > 1) {
				hasDuplicateNames = true;
			}
		}
		if (hasDuplicateNames) {
			for (int i = 0; i < axisNames.length; i++) {
				String prefix = "Ctl " + i + ": ";
				axisNames[i] = prefix + axisNames[i];
			}
		}
	}

	/**
	 * Counts entries equal to nameToCheck ignoring case; the name's own entry is counted too, so a
	 * result above 1 signals a clash. A null list or null name yields 0.
	 */
	int countOccurrences(String nameToCheck, String[] listToScan) {
		int result = 0;
		if (listToScan == null) {
			return 0;
		}
		if (nameToCheck == null) {
			return 0;
		}
		for (int i = 0; i < listToScan.length; i++) {
			if (nameToCheck.equalsIgnoreCase(listToScan[i])) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Fills the four stick boxes with the analog components only, selects the indexes stored in
	 * currentMap and sets the reverse checkboxes from its flags; the keyboard then gets fixed
	 * choices, and an empty currentMap gets assignDefaultChannels.
	 */
	void populateAnalogBoxes() {
		suppressEvents = true;
		throttleBox.removeAllItems();
		rudderBox.removeAllItems();
		aileronBox.removeAllItems();
		elevatorBox.removeAllItems();
		analogAxisIndex.clear();
		if (axes == null) {
			return;
		}
		for (int i = 0; i < axes.length; i++) {
			// Non-analog components are left out here but still appear in the switch boxes filled
			// by populateAxisBoxes.
			if (axes[i].isAnalog()) {
				analogAxisIndex.put(axisNames[i], "" + i);
				throttleBox.addItem(axisNames[i]);
				rudderBox.addItem(axisNames[i]);
				aileronBox.addItem(axisNames[i]);
				elevatorBox.addItem(axisNames[i]);
			}
		}

		// When no analog entry holds the stored index, the box keeps the first item that addItem
		// selected.
		throttleBox.setSelectedItem(keyForIndex(analogAxisIndex,
				currentMap.throttleAxis));
		rudderBox.setSelectedItem(keyForIndex(analogAxisIndex,
				currentMap.rudderAxis));
		aileronBox.setSelectedItem(keyForIndex(analogAxisIndex,
				currentMap.aileronAxis));
		elevatorBox.setSelectedItem(keyForIndex(analogAxisIndex,
				currentMap.elevatorAxis));

		// A reversed flag of 0 clears the checkbox and any other value ticks it; updateSelection
		// writes back 1 or 0.
		if (currentMap.throttleAxisReversed == 0) {
			throttleReverseCheck.setSelected(false);
		} else {
			throttleReverseCheck.setSelected(true);
		}
		if (currentMap.rudderAxisReversed == 0) {
			rudderReverseCheck.setSelected(false);
		} else {
			rudderReverseCheck.setSelected(true);
		}
		if (currentMap.aileronAxisReversed == 0) {
			aileronReverseCheck.setSelected(false);
		} else {
			aileronReverseCheck.setSelected(true);
		}
		if (currentMap.elevatorAxisReversed == 0) {
			elevatorReverseCheck.setSelected(false);
		} else {
			elevatorReverseCheck.setSelected(true);
		}
		if (controller == null) {
			return;
		}
		// initially set throttle, rudder, aileron and elevator for the keyboard
		if (controller.getName().equals(context.keyboardName)) {

			// Keyboard layout: components 0 to 3 feed aileron, elevator, throttle and rudder, all
			// unreversed; fewer than four components leaves the stored choices in place.
			Component[] kbdComp = controller.getComponents();
			if (kbdComp.length < 4) {
				return;
			}

			throttleBox.setSelectedItem(kbdComp[2].getName());
			rudderBox.setSelectedItem(kbdComp[3].getName());
			aileronBox.setSelectedItem(kbdComp[0].getName());
			elevatorBox.setSelectedItem(kbdComp[1].getName());
			throttleReverseCheck.setSelected(false);
			rudderReverseCheck.setSelected(false);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(false);
			suppressEvents = false;
		}
		if (!currentMap.hasAnyValue()) {
			assignDefaultChannels();
		}
		suppressEvents = false;
	}

	/**
	 * Default stick channels and reverse flags per device name, chosen by fixed component
	 * positions. The required component count follows the highest position each branch reads:
	 * eight for most, four for names starting with comPortName, six for interLinkName and
	 * ppmAltName, nine for gamName, which reads component 8. As in assignDefaultAxes, tests are
	 * independent and a short device returns early.
	 */
	void assignDefaultChannels() {
		if (controller.getName().equals(context.fsOneName)) {
			Component[] fsOneComp = controller.getComponents();
			if (fsOneComp.length < 8) {
				return;
			}
			// Example: fsOneName maps throttle, rudder, aileron and elevator to components 4, 5, 7
			// and 6, reversing all but aileron.
			throttleBox.setSelectedItem(fsOneComp[4].getName());
			rudderBox.setSelectedItem(fsOneComp[5].getName());
			aileronBox.setSelectedItem(fsOneComp[7].getName());
			elevatorBox.setSelectedItem(fsOneComp[6].getName());
			throttleReverseCheck.setSelected(true);
			rudderReverseCheck.setSelected(true);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(true);
			suppressEvents = false;
		}
		if (controller.getName().equals(context.adcName)) {
			Component[] adcComp = controller.getComponents();
			if (adcComp.length < 8) {
				return;
			}
			throttleBox.setSelectedItem(adcComp[5].getName());
			rudderBox.setSelectedItem(adcComp[3].getName());
			aileronBox.setSelectedItem(adcComp[7].getName());
			elevatorBox.setSelectedItem(adcComp[6].getName());
			throttleReverseCheck.setSelected(false);
			rudderReverseCheck.setSelected(true);
			aileronReverseCheck.setSelected(true);
			elevatorReverseCheck.setSelected(false);
			suppressEvents = false;
		}
		if (controller.getName().equals(context.ppmHashName)) {
			Component[] ppmComp = controller.getComponents();
			if (ppmComp.length < 8) {
				return;
			}
			throttleBox.setSelectedItem(ppmComp[5].getName());
			rudderBox.setSelectedItem(ppmComp[3].getName());
			aileronBox.setSelectedItem(ppmComp[7].getName());
			elevatorBox.setSelectedItem(ppmComp[6].getName());
			throttleReverseCheck.setSelected(true);
			rudderReverseCheck.setSelected(false);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(true);
			suppressEvents = false;
		}
		if (controller.getName().equals(context.simbName)) {
			Component[] simbComp = controller.getComponents();
			if (simbComp.length < 8) {
				return;
			}
			throttleBox.setSelectedItem(simbComp[2].getName());
			rudderBox.setSelectedItem(simbComp[4].getName());
			aileronBox.setSelectedItem(simbComp[7].getName());
			elevatorBox.setSelectedItem(simbComp[6].getName());
			throttleReverseCheck.setSelected(false);
			rudderReverseCheck.setSelected(false);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(true);
			suppressEvents = false;
		}
		if (controller.getName().indexOf(context.comPortName) == 0) {
			Component[] comPortComp = controller.getComponents();
			if (comPortComp.length < 4) {
				return;
			}
			throttleBox.setSelectedItem(comPortComp[2].getName());
			rudderBox.setSelectedItem(comPortComp[3].getName());
			aileronBox.setSelectedItem(comPortComp[0].getName());
			elevatorBox.setSelectedItem(comPortComp[1].getName());
			throttleReverseCheck.setSelected(true);
			rudderReverseCheck.setSelected(false);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(true);
			suppressEvents = false;

		}
		if (controller.getName().indexOf(context.interLinkName) == 0) {
			Component[] interLinkComp = controller.getComponents();
			if (interLinkComp.length < 6) {
				return;
			}
			throttleBox.setSelectedItem(interLinkComp[3].getName());
			rudderBox.setSelectedItem(interLinkComp[1].getName());
			aileronBox.setSelectedItem(interLinkComp[5].getName());
			elevatorBox.setSelectedItem(interLinkComp[4].getName());
			throttleReverseCheck.setSelected(true);
			rudderReverseCheck.setSelected(false);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(true);
			suppressEvents = false;
		}

		if (controller.getName().equals(context.ppmAltName)) {
			Component[] altComp = controller.getComponents();
			if (altComp.length < 6) {
				return;
			}
			throttleBox.setSelectedItem(altComp[5].getName());
			rudderBox.setSelectedItem(altComp[4].getName());
			aileronBox.setSelectedItem(altComp[3].getName());
			elevatorBox.setSelectedItem(altComp[2].getName());
			throttleReverseCheck.setSelected(true);
			rudderReverseCheck.setSelected(false);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(false);
			suppressEvents = false;

		}
		if (controller.getName().equals(context.gamName)) {
			Component[] gamComp = controller.getComponents();
			if (gamComp.length < 9) {
				return;
			}
			throttleBox.setSelectedItem(gamComp[6].getName());
			rudderBox.setSelectedItem(gamComp[3].getName());
			aileronBox.setSelectedItem(gamComp[7].getName());
			elevatorBox.setSelectedItem(gamComp[8].getName());
			throttleReverseCheck.setSelected(false);
			rudderReverseCheck.setSelected(true);
			aileronReverseCheck.setSelected(false);
			elevatorReverseCheck.setSelected(false);
			suppressEvents = false;
		}
	}

	/**
	 * Reverse lookup in a name-to-index table: scans the keys and returns the first whose stored
	 * decimal string parses to vIndex, or an empty string when none does. The cost grows linearly
	 * with the table size.
	 */
	public String keyForIndex(Hashtable aTable, int vIndex) {

		Enumeration mapIt = aTable.keys();
		int kCnt = 0;

		while (mapIt.hasMoreElements()) {
			String key = (String) mapIt.nextElement();

			String sValue = (String) aTable.get(key);
			int value = 2;
			if (sValue != null) {
				value = Integer.parseInt(sValue);
			}
			if (value == vIndex) {
				return key;
			}
			kCnt++;
		}
		return "";

	}

	// Executes the pending command on the event dispatch thread
	public void run() {
		try {
			// pendingCommand is a single slot: a newer request set before this runs replaces the
			// older one, and the reset to 0 means a further posted run does nothing until a
			// command is set again.
			if (pendingCommand == refreshCommand) {

				updateDisplay();
				pendingCommand = 0;
				return;
			}
			if (pendingCommand == controllerChangeCommand) {

				onControllerChanged(null);
				pendingCommand = 0;

				return;
			}
		} catch (Throwable t) {
			System.out.println("run: getAxisValueds exception");
		}
	}

	/**
	 * Calls updateDisplay on the current thread every 30 ms until running is cleared, swallowing
	 * exceptions from the update and the sleep alike; unlike RefreshTask it sets the sliders
	 * directly instead of posting to the event dispatch thread.
	 */
	public void refreshLoop() {

		while (running) {
			try {
				updateDisplay();
				Thread.sleep(30);
			} catch (Exception e) {
			}
			Thread.yield();
		}

	}

	/**
	 * Copies the live values from context.gamePadCtrl into the sliders and switch labels; run
	 * calls it on the event dispatch thread.
	 */
	void updateDisplay() {

		// Values are scaled by 100 and truncated toward zero. Example: throttle 0.257 gives 25,
		// rudder 0.5 gives -50, since rudder and aileron are negated so positive values sit toward
		// the left end where the Turn left and Tilt left labels are. Results outside -100 to 100
		// are clamped by the slider's model.
		throttleSlider.setValue((int) (context.gamePadCtrl.throttle * 100));
		rudderSlider.setValue(-(int) (context.gamePadCtrl.rudder * 100));
		aileronSlider.setValue(-(int) (context.gamePadCtrl.aileron * 100));
		elevatorSlider.setValue((int) (context.gamePadCtrl.elevator * 100));
		// The Off value labels show idleSwitchAltValue and gearSwitchValue, the On labels
		// idleSwitchValue and holdSwitchValue.
		idleUpOffValueLabel.setText(onOffText(context.gamePadCtrl.idleSwitchAltValue));
		idleUpOnValueLabel.setText(onOffText(context.gamePadCtrl.idleSwitchValue));
		throttleHoldOffValueLabel
				.setText(onOffText(context.gamePadCtrl.gearSwitchValue));
		throttleHoldOnValueLabel
				.setText(onOffText(context.gamePadCtrl.holdSwitchValue));

	}

	/**
	 * Writes the current box and checkbox state into currentMap. Each stick box's display name is
	 * mapped to a component index through analogAxisIndex and each switch box's through
	 * axisIndexByName; an empty box or unknown name stores 0, and reverse checkboxes store 1 or 0.
	 * Example: throttleBox showing "Y" with Y mapped to "2" sets throttleAxis to 2.
	 */
	public void updateSelection(ActionEvent ev) {
		System.out
				.println(">>>>>>>>>>>>>>>>>>>>>>>updateSelection will set the cMap accordingly");
		if (suppressEvents) {
			return;
		}
		int c = 0;
		if (controller == null) {
			return;
		}
		try {
			// For an empty box getSelectedIndex is -1 and getItemAt returns null, which leads to
			// index 0.
			String channelIndexKey = ((String) throttleBox.getItemAt(throttleBox
					.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) analogAxisIndex.get(channelIndexKey);
			}
			int channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			if (throttleReverseCheck.isSelected()) {
				currentMap.throttleAxisReversed = 1;
			} else {
				currentMap.throttleAxisReversed = 0;
			}
			currentMap.throttleAxis = channelIndex;

			channelIndexKey = ((String) rudderBox.getItemAt(rudderBox
					.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) analogAxisIndex.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			if (rudderReverseCheck.isSelected()) {
				currentMap.rudderAxisReversed = 1;
			} else {
				currentMap.rudderAxisReversed = 0;
			}
			currentMap.rudderAxis = channelIndex;

			channelIndexKey = ((String) aileronBox.getItemAt(aileronBox
					.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) analogAxisIndex.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			if (aileronReverseCheck.isSelected()) {
				currentMap.aileronAxisReversed = 1;
			} else {
				currentMap.aileronAxisReversed = 0;
			}
			currentMap.aileronAxis = channelIndex;

			channelIndexKey = ((String) elevatorBox.getItemAt(elevatorBox
					.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) analogAxisIndex.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			if (elevatorReverseCheck.isSelected()) {
				currentMap.elevatorAxisReversed = 1;
			} else {
				currentMap.elevatorAxisReversed = 0;
			}
			currentMap.elevatorAxis = channelIndex;

			channelIndexKey = ((String) idleUpOnBox.getItemAt(idleUpOnBox
					.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) axisIndexByName.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			currentMap.idleOn = channelIndex;

			channelIndexKey = ((String) idleUpOffBox.getItemAt(idleUpOffBox
					.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) axisIndexByName.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			currentMap.idleOff = channelIndex;

			channelIndexKey = ((String) throttleHoldOnBox
					.getItemAt(throttleHoldOnBox.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) axisIndexByName.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			currentMap.holdOn = channelIndex;

			channelIndexKey = ((String) throttleHoldOffBox
					.getItemAt(throttleHoldOffBox.getSelectedIndex()));
			if (channelIndexKey != null) {
				channelIndexKey = (String) axisIndexByName.get(channelIndexKey);
			}
			channelIndex = 0;
			if (channelIndexKey != null) {
				channelIndex = Integer.parseInt(channelIndexKey);
			}
			currentMap.holdOff = channelIndex;

		} catch (Exception cme) {
			System.out.println("updateSelection: exception =" + cme);
			cme.printStackTrace();
		}

		// currentMap reaches the live configuration only when controller index and name both
		// match, raising saveMapPending; edits to a controller other than the live one stay in
		// currentMap. An exception above is printed and this step still runs with the fields set
		// so far.
		if (context.gamePadCtrl.currentConfig.controllerIndex == currentMap.controllerIndex
				&& context.gamePadCtrl.currentConfig.controllerName.equals(currentMap.controllerName)) {
			context.gamePadCtrl.currentConfig.copyFrom(currentMap);
			context.gamePadCtrl.saveMapPending = true;
		}
	}

	/**
	 * Treats a switch value strictly above 0.2 as On. Example: 0.5 gives On, while 0.2 and -1 give
	 * Off.
	 */
	String onOffText(float value) {
		if (value > 0.2) {
			return "On";
		} else {
			return "Off";
		}

	}

	/**
	 * Creates and positions every control in a fixed 743 x 622 dialog and wires the listeners:
	 * each mapping box and reverse checkbox calls updateSelection, the controller box calls
	 * onControllerChanged, and the buttons and remaining checkboxes call their own handlers.
	 */
	private void buildLayout() throws Exception {

		setSize(743, 622);

		// With the null layout every control needs explicit bounds; a control never given bounds
		// keeps a zero size and does not show.
		getContentPane().setLayout(null);
		throttleSlider.setBounds(new Rectangle(161, 147, 252, 28));
		// The sliders are display-only; updateDisplay moves them.
		throttleSlider.setEnabled(false);

		rudderSlider.setBounds(new Rectangle(161, 196, 252, 28));
		rudderSlider.setEnabled(false);
		aileronSlider.setBounds(new Rectangle(161, 245, 252, 28));
		aileronSlider.setEnabled(false);
		elevatorSlider.setBounds(new Rectangle(161, 294, 252, 28));
		elevatorSlider.setEnabled(false);
		throttleBox.setBounds(new Rectangle(553, 147, 154, 21));
		rudderBox.setBounds(new Rectangle(553, 196, 154, 21));
		aileronBox.setBounds(new Rectangle(553, 245, 154, 21));
		elevatorBox.setBounds(new Rectangle(553, 294, 154, 21));
		throttleBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		rudderBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		aileronBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		elevatorBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		idleUpOnBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		throttleHoldOnBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		idleUpOffBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		throttleHoldOffBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		throttleReverseCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		rudderReverseCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		aileronReverseCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});
		elevatorReverseCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSelection(e);
			}
		});

		throttleLabel.setText("Throttle");
		throttleLabel.setBounds(new Rectangle(35, 140, 98, 35));
		rudderLabel.setText("Rudder");
		rudderLabel.setBounds(new Rectangle(35, 196, 112, 21));
		aileronLabel.setText("Aileron");
		aileronLabel.setBounds(new Rectangle(35, 245, 112, 21));
		elevatorLabel.setText("Elevator");
		elevatorLabel.setBounds(new Rectangle(35, 294, 98, 21));
		controllerBox.setBounds(new Rectangle(14, 35, 420, 28));
		controllerPromptLabel.setText("Click below to select controller:");
		controllerPromptLabel.setBounds(new Rectangle(14, 7, 420, 28));
		acceptButton.setText("Accept");
		acceptButton.setBounds(new Rectangle(560, 532, 133, 28));
		acceptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAccept(e);
			}
		});
		statusLabel.setBounds(new Rectangle(7, 532, 546, 35));
		statusLabel.setForeground(Color.red);
		throttleReverseCheck.setText("Reverse");
		throttleReverseCheck.setBounds(new Rectangle(448, 147, 105, 28));
		rudderReverseCheck.setText("Reverse");
		rudderReverseCheck.setBounds(new Rectangle(448, 196, 98, 21));
		aileronReverseCheck.setText("Reverse");
		aileronReverseCheck.setBounds(new Rectangle(448, 238, 98, 28));
		elevatorReverseCheck.setText("Reverse");
		elevatorReverseCheck.setBounds(new Rectangle(448, 287, 98, 28));
		idleUpLabel.setText("IdleUp (Helis) / Flaps (Planes)");
		idleUpLabel.setBounds(new Rectangle(7, 420, 175, 28));
		idleUpLabel.setToolTipText("null");
		idleUpOnBox.setBounds(new Rectangle(252, 420, 168, 21));
		throttleHoldOnBox.setBounds(new Rectangle(252, 469, 168, 21));
		throttleHoldLabel.setText("Throttle Hold (Helis) / Gear (Planes)");
		throttleHoldLabel.setBounds(new Rectangle(7, 469, 203, 28));
		idleUpOnValueLabel.setBounds(new Rectangle(217, 420, 42, 28));
		throttleHoldOnValueLabel.setBounds(new Rectangle(217, 469, 42, 28));
		restoreDefaultsButton.setText("Restore Defaults");
		restoreDefaultsButton.setBounds(new Rectangle(45, 530, 140, 35));
		restoreDefaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRestoreDefaults(e);
			}
		});
		idleUpOffBox.setBounds(new Rectangle(532, 420, 161, 21));
		throttleHoldOffBox.setBounds(new Rectangle(532, 469, 161, 21));
		idleUpOffValueLabel.setBounds(new Rectangle(504, 420, 35, 28));
		throttleHoldOffValueLabel.setBounds(new Rectangle(504, 469, 35, 28));
		lowLabel.setText("Low");
		lowLabel.setBounds(new Rectangle(168, 119, 49, 28));
		highLabel.setText("High");
		highLabel.setBounds(new Rectangle(371, 119, 42, 28));
		tiltLeftLabel.setText("Tilt left");
		tiltLeftLabel.setBounds(new Rectangle(168, 217, 77, 28));
		tiltRightLabel.setText("Tilt right");
		tiltRightLabel.setBounds(new Rectangle(364, 217, 70, 28));
		pullLabel.setText("Pull");
		pullLabel.setBounds(new Rectangle(168, 266, 56, 28));
		pushLabel.setText("Push");
		pushLabel.setBounds(new Rectangle(371, 266, 49, 28));
		pushLabel.setToolTipText("null");
		turnLeftLabel.setText("Turn left");
		turnLeftLabel.setBounds(new Rectangle(168, 168, 77, 28));
		turnRightLabel.setText("Turn right");
		turnRightLabel.setBounds(new Rectangle(357, 168, 70, 28));
		controllerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onControllerChanged(e);
			}
		});
		rcNoteLabel.setText("For RC transmiter assign \"On\" and \"Off\" controls to same control channel.");
		rcNoteLabel.setBounds(new Rectangle(252, 490, 546, 28));
		serialProtocolLabel.setText("PIC Serial Protocol Type: ");
		serialProtocolLabel.setBounds(new Rectangle(14, 70, 168, 28));
		serial9600Check.setText("9600 / 0xF0");
		serial9600Check.setBounds(new Rectangle(168, 70, 133, 28));
		serial9600Check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				on9600Selected(e);
			}
		});
		serial19200Check.setText("19200 / 0xFF");
		serial19200Check.setBounds(new Rectangle(266, 70, 133, 28));
		serial19200Check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				on19200Selected(e);
			}
		});
		getContentPane().add(serial19200Check, null);
		getContentPane().add(serial9600Check, null);
		getContentPane().add(rcNoteLabel, null);
		rcNoteLabel.setForeground(new Color(255, 0, 0));
		getContentPane().add(turnRightLabel, null);
		getContentPane().add(turnLeftLabel, null);
		getContentPane().add(pushLabel, null);
		getContentPane().add(pullLabel, null);
		getContentPane().add(tiltRightLabel, null);
		getContentPane().add(tiltLeftLabel, null);
		getContentPane().add(highLabel, null);
		getContentPane().add(lowLabel, null);
		getContentPane().add(throttleHoldOffValueLabel, null);
		throttleHoldOffValueLabel.setForeground(new Color(0, 0, 255));
		getContentPane().add(idleUpOffValueLabel, null);
		idleUpOffValueLabel.setForeground(new Color(0, 0, 255));
		getContentPane().add(throttleHoldOffBox, null);
		getContentPane().add(idleUpOffBox, null);
		getContentPane().add(throttleHoldOnValueLabel, null);
		throttleHoldOnValueLabel.setForeground(new Color(0, 0, 255));
		getContentPane().add(idleUpOnValueLabel, null);
		idleUpOnValueLabel.setForeground(new Color(0, 0, 255));
		getContentPane().add(throttleHoldLabel, null);
		getContentPane().add(throttleHoldOnBox, null);
		getContentPane().add(idleUpOnBox, null);
		getContentPane().add(idleUpLabel, null);
		getContentPane().add(elevatorReverseCheck, null);
		getContentPane().add(aileronReverseCheck, null);
		getContentPane().add(rudderReverseCheck, null);
		getContentPane().add(throttleReverseCheck, null);
		getContentPane().add(statusLabel, null);
		getContentPane().add(acceptButton, null);
		getContentPane().add(controllerPromptLabel, null);
		controllerPromptLabel.setForeground(new Color(255, 0, 0));
		getContentPane().add(controllerBox, null);
		getContentPane().add(elevatorLabel, null);
		getContentPane().add(aileronLabel, null);
		getContentPane().add(rudderLabel, null);
		getContentPane().add(throttleLabel, null);
		getContentPane().add(elevatorBox, null);
		getContentPane().add(aileronBox, null);
		getContentPane().add(rudderBox, null);
		getContentPane().add(throttleBox, null);
		getContentPane().add(elevatorSlider, null);
		getContentPane().add(aileronSlider, null);
		getContentPane().add(rudderSlider, null);
		getContentPane().add(throttleSlider, null);
		getContentPane().add(serialProtocolLabel, null);
		instructionsPane = new JTextPane();
		getContentPane().add(instructionsPane);
		instructionsPane
				.setText("After selecting your controller, use the drop down boxes below to assign control channels "
						+ "from your controller to the ClearView control functions. Select the control channels one"
						+ " by one and move the sticks until you find the proper control for each function\n");
		instructionsPane.setBounds(new Rectangle(455, 14, 266, 98));
		instructionsPane.setBackground(new Color(192, 192, 192));
		instructionsPane.setForeground(new Color(255, 255, 255));
		instructionsPane.setEditable(false);
		assignLabel = new javax.swing.JLabel();
		getContentPane().add(assignLabel);
		assignLabel.setText("Click and assign control channels:");
		assignLabel.setBounds(new Rectangle(511, 119, 224, 28));
		assignLabel.setForeground(new Color(255, 0, 0));
		assignLabel.setOpaque(true);

		setOnLabel = new javax.swing.JLabel();
		getContentPane().add(setOnLabel);
		setOnLabel.setText("Set On");
		setOnLabel.setBounds(new Rectangle(252, 392, 63, 28));

		setOffLabel = new javax.swing.JLabel();
		getContentPane().add(setOffLabel);
		setOffLabel.setText("Set Off");
		setOffLabel.setBounds(new Rectangle(532, 392, 63, 28));

		cvFunctionsLabel = new javax.swing.JLabel();
		getContentPane().add(cvFunctionsLabel);
		cvFunctionsLabel.setText("CV Control Functions:");
		cvFunctionsLabel.setBounds(new Rectangle(14, 105, 140, 28));

		calibrateButton = new javax.swing.JButton();
		getContentPane().add(calibrateButton);
		calibrateButton.setText("Calibrate");
		calibrateButton.setBounds(new Rectangle(273, 532, 133, 28));
		calibrateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCalibrate(e);
			}
		});
		cancelButton = new javax.swing.JButton();
		getContentPane().add(cancelButton);
		cancelButton.setText("Cancel");
		cancelButton.setBounds(new Rectangle(21, 532, 133, 28));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});

		autoCenterCheck = new JCheckBox();
		getContentPane().add(autoCenterCheck);
		autoCenterCheck
				.setText("Enable Stick Auto Centering when model is reset to initial position.  ");
		autoCenterCheck.setBounds(new Rectangle(35, 343, 616, 28));
		autoCenterCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAutoCenterToggled(e);
			}
		});
		// Closing from the title bar undoes edits the same way Cancel does but does not call
		// dispose; JDialog's default close operation hides the window.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Clearing running lets RefreshTask leave its loop after its current sleep.
				running = false;
				context.rudInput = 0;
				context.thrInput = 0;
				// The snapshot replaces the live configuration and applyMapPending is raised for
				// gamePadCtrl to act on.
				context.gamePadCtrl.currentConfig.copyFrom(savedMap);
				context.gamePadCtrl.applyMapPending = true;
			}
		});
	}

	/**
	 * Clears the calibration inputs, restores the snapshot and stops the refresh loop before
	 * closing.
	 */
	private void onCancel(ActionEvent e) {
		context.rudInput = 0;
		context.thrInput = 0;
		context.gamePadCtrl.currentConfig.copyFrom(savedMap);
		context.gamePadCtrl.applyMapPending = true;
		running = false;
		dispose();
	}

	/**
	 * Captures the latest box state, resets rudInput and thrInput, stops the refresh loop, saves
	 * currentMap to controller.txt and raises reloadPending for gamePadCtrl before closing;
	 * savedMap is not copied back, so the edits stand.
	 */
	private void onAccept(ActionEvent e) {
		// Run once more so the saved file reflects the boxes even if no listener fired after the
		// last change; suppressEvents still applies to this call.
		updateSelection(null);
		context.rudInput = 0;
		context.thrInput = 0;
		String cFileName = "controller.txt";
		running = false;
		currentMap.saveToFile(cFileName);
		context.gamePadCtrl.reloadPending = true;
		dispose();
	}

	/**
	 * Drops everything up to and including the first space, then trims. Example: "Port 3 " gives
	 * "3"; a string without a space is only trimmed, because indexOf returns -1 and substring
	 * starts at 0.
	 */
	String stripPrefix(String cName) {
		String result = cName.substring(cName.indexOf(" ") + 1);
		return result.trim();
	}

	private void onRestoreDefaults(ActionEvent e) {
	}

	private void onReserved(ActionEvent e) {
	}

	/**
	 * Rebuilds the selection, names, boxes and currentMap for the controller now chosen in
	 * controllerBox, in the same order as initializeAll, then makes currentMap the live
	 * configuration. run also calls it for controllerChangeCommand, with a null event.
	 */
	private void onControllerChanged(ActionEvent e) {

		selectController();
		try {
			buildAxisNames();
			populateAnalogBoxes();
			populateAxisBoxes();
			updateSelection(e);
		} catch (Exception ce) {
			System.out.println("Controller: controllerdropdown action:");
			ce.printStackTrace();

		}
		// Unlike the copy in updateSelection this one is unconditional, so choosing a controller
		// switches the live configuration to it even if the rebuild above threw.
		context.gamePadCtrl.currentConfig.copyFrom(currentMap);
		context.gamePadCtrl.applyMapPending = true;
	}

	private void onUnusedAction(ActionEvent e) {

	}

	/**
	 * The two baud checkboxes act as a pair: ticking one clears the other. context.baudRate
	 * changes only when it held 19200, and the notice says a restart is needed; unticking the box
	 * changes nothing else, which can leave both clear.
	 */
	private void on9600Selected(ActionEvent e) {
		if (serial9600Check.isSelected()) {
			serial19200Check.setSelected(false);

			if (context.baudRate == 19200) {
				context.baudRate = 9600;
				JOptionPane
						.showMessageDialog(
								parent,
								"The PIC Serial Protocol Type is now changed to 9600\n\n"
										+ "Make sure your com port setting is 9600 bps now.\n\n"
										+ "! ! ! Restart the simulator for this setting to take place ! ! !",
								"PIC Serial Type settings", JOptionPane.INFORMATION_MESSAGE);

			}

		}

	}

	/**
	 * Mirror of on9600Selected: context.baudRate moves to 19200 only from 9600.
	 */
	private void on19200Selected(ActionEvent e) {
		if (serial19200Check.isSelected()) {
			serial9600Check.setSelected(false);

			if (context.baudRate == 9600) {
				context.baudRate = 19200;
				JOptionPane
						.showMessageDialog(
								parent,
								"The PIC Serial Protocol Type is now changed to 19200\n\n"
										+ "Make sure your com port setting is 19200 bps now.\n\n"
										+ "! ! ! Restart the simulator for this setting to take place ! ! !",
								"PIC Serial Type settings", JOptionPane.INFORMATION_MESSAGE);

			}

		}

	}

	/**
	 * Guides calibration through modal message boxes. thrInput is set to 1 first; for controller
	 * types 1 and 0, rudInput steps through 0, 1 and 3, each value set before its prompt and held
	 * while the modal box waits for OK. Only type 1 ends by submitting a Task.CALIBRATE to
	 * gamePadCtrl; type 2 shows that the keyboard needs no calibration and returns. Accept, Cancel
	 * and window closing put both inputs back to 0.
	 */
	private void onCalibrate(ActionEvent e) {
		System.out.println("start controller calibrate");
		context.thrInput = 1f;
		Task task;
		System.out.println("ctx.gamePadCtrl.getControllerType()="
				+ context.gamePadCtrl.getControllerType());
		if (context.gamePadCtrl.getControllerType() == 2) {
			JOptionPane.showMessageDialog(context.clearView.frame,
					"Keyboard does not need calibration.", "ClearView RC Calibrate",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		} else if (context.gamePadCtrl.getControllerType() == 1) {
			context.rudInput = 0f;
			JOptionPane
					.showMessageDialog(
							context.clearView.frame,
							"Center all sticks and click OK to continue.\n\n"
									+ "Please, do not continue unless all sticks are centered !\n\n",
							"ClearView RC Calibrate", JOptionPane.INFORMATION_MESSAGE);

			context.rudInput = 1f;
			JOptionPane
					.showMessageDialog(
							context.clearView.frame,
							"The program will examine all control ranges.\n\n"
									+ "Please, move the sticks full travel in each direction !\n\n"
									+ "For all switch controlled channels, toggle each switch both directions.\n\n\n\n"
									+ "When done moving all controls, click OK to continue. ",
							"ClearView RC Calibrate", JOptionPane.INFORMATION_MESSAGE);

			context.rudInput = 3f;
			JOptionPane
					.showMessageDialog(
							context.clearView.frame,
							"Center all sticks and click OK to continue.\n\n"
									+ "Please, do not continue unless all sticks are centered !\n",
							"ClearView RC Calibrate", JOptionPane.INFORMATION_MESSAGE);

			// The task is submitted only after the last centering prompt is confirmed, since
			// showMessageDialog blocks until OK is pressed.
			task = new Task(Task.CALIBRATE);
			context.gamePadCtrl.submitTask(task);

		}
		// getControllerType is queried again here rather than chained with else, so this block
		// runs whenever this call returns 0.
		if (context.gamePadCtrl.getControllerType() == 0) {
			context.rudInput = 0f;
			JOptionPane
					.showMessageDialog(
							context.clearView.frame,
							"Center all sticks and click OK to continue.\n\n"
									+ "Please, do not continue unless all sticks are centered !\n\n",
							"ClearView RC Calibrate", JOptionPane.INFORMATION_MESSAGE);

			context.rudInput = 1f;
			JOptionPane
					.showMessageDialog(
							context.clearView.frame,
							"The program will examine all control ranges.\n\n"
									+ "Please, move the sticks full travel in each direction !\n\n"
									+ "For all switch controlled channels, toggle each switch both directions.\n\n\n\n"
									+ "When done moving all controls, click OK to continue. ",
							"ClearView RC Calibrate", JOptionPane.INFORMATION_MESSAGE);

			context.rudInput = 3f;

		}

	}

	/**
	 * Unticking shows a warning and sets context.yawTrim to 0; ticking sets it to 1. The checkbox
	 * is then re-derived from yawTrim with the constructor's test, so box and value agree
	 * afterwards.
	 */
	private void onAutoCenterToggled(ActionEvent e) {
		System.out.println("enableAutoCalibrate.actionPerformed, event=" + e);

		if (!(autoCenterCheck.isSelected())) {

			JOptionPane
					.showMessageDialog(
							context.clearView.frame,
							"Every time a model is reset due to crash or pressing the space bar, \n"
									+ "the program automatically re-centers the stick positions for the rudder, \n"
									+ "elevator and aileron controls (stick auto centering).\n\n"
									+ "Uncheck this option if you want to use the Radio Tx trims in flight.\n"
									+ "Make sure your Tx is allready calibrated before disabling the auto centering.\n\n"
									+ "If you disable the stick auto centering, you may experience model control\n"
									+ "problems due to poor centering for the gamepad or Tx used. In that case, \n"
									+ "for best results, enable this option again.\n\n",
							"Stick Auto Centering Warning", JOptionPane.INFORMATION_MESSAGE);
			context.yawTrim = 0;

		} else {
			context.yawTrim = 1;

		}
		if (context.yawTrim == 1.0f) {
			autoCenterCheck.setSelected(true);
		} else {
			autoCenterCheck.setSelected(false);
		}

	}

	// Periodically schedules a display refresh on the event dispatch thread
	class RefreshTask implements Runnable {
		/**
		 * Keeps requesting a display refresh about every 30 ms until running is cleared by Accept,
		 * Cancel or closing the window; an interrupted sleep is swallowed and the loop goes on.
		 */
		public void run() {
			while (running) {
				try {
					// The command is set before posting so that run performs a refresh; with a 30
					// ms sleep per pass this comes to at most about 33 refreshes a second.
					pendingCommand = refreshCommand;
					SwingUtilities.invokeLater(self);

					Thread.sleep(30);
				} catch (Exception e) {
				}
				// Yielding after each pass gives other threads a turn before running is checked
				// again.
				Thread.yield();
			}
		}

	}
}
