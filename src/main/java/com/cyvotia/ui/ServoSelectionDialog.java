/*
 * Shows a dialog whose four disabled sliders mirror the control values in the flight model's
 * dataTask, and lets the user pick one servo preset for all of the model's servos. The constructor
 * builds the layout, sets the throttle input to 1.0 and starts a PollLoop thread. Every 30 ms that
 * thread sets updateFlag and posts this dialog to the Swing event queue, where run refreshes the
 * sliders. The Assign button offers twelve presets, preselected from the throttle servo's kind and
 * speed, and writes the choice to all five servos. Quit or closing the window zeroes thrInput and
 * clears running, which ends the poll thread.
 */
package com.cyvotia.ui;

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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import com.cyvotia.control.FlightModel;

/**
 * Also a Runnable so it can itself be handed to SwingUtilities.invokeLater. Its run method is that
 * event-thread callback, not the poll thread's body.
 */
public class ServoSelectionDialog extends JDialog implements Runnable {

	// Class variables
	ControllerConfig settingsA = new ControllerConfig();
	ControllerConfig settingsB = new ControllerConfig();
	/**
	 * Supplies the slider values and the servos. The constructor sets it before initComponents
	 * reads it.
	 */
	FlightModel model = null;
	
	/**
	 * Each slider spans -100 to 100, which is a control value times 100. JSlider's model clamps
	 * anything outside that range to the nearest end.
	 */
	private JSlider throttleSlider = new JSlider(-100,100);
	private JSlider rudderSlider = new JSlider(-100,100);
	private JSlider aileronSlider = new JSlider(-100,100);
	private JSlider elevatorSlider = new JSlider(-100,100);
	private JLabel throttleLabel = new JLabel();
	private JLabel rudderLabel = new JLabel();
	private JLabel aileronLabel = new JLabel();
	private JLabel elevatorLabel = new JLabel();
	private JButton assignButton = new JButton();

	Controller controller = null;
	Controller[] controllers = null;
	Hashtable controllerNames = new Hashtable();
	Hashtable controllerStates = new Hashtable();
	Hashtable controllerTypes = new Hashtable();
	Hashtable controllerIndices = new Hashtable();
	
	Component[] components = null;
	float sampleValue = 0f;
	float sampleHistory[] = new float[100];
	int sampleCounts[] = new int[100];

	Thread pollThread = null;
	
	float lastThrottle = 0;
	float lastRudder = 0;
	float lastAileron = 0;
	float lastElevator = 0;

	int sampleSize = 2;
	private JLabel titleLabel = new JLabel();
	private JLabel updateLabel = new JLabel();
	private JButton helpButton = new JButton();
	private JLabel hintLabel = new JLabel();
	private JLabel statusLabel = new JLabel();
	private JLabel spareLabel = new JLabel();
	private JLabel footnoteLabel = new JLabel();
	private JLabel noteLabelI = new JLabel();
	private JLabel noteLabelH = new JLabel();
	private JLabel noteLabelG = new JLabel();
	private JLabel noteLabelF = new JLabel();
	private JLabel noteLabelE = new JLabel();
	private JLabel noteLabelC = new JLabel();

	boolean started = false;
	private JButton quitButton = new JButton();
	private JLabel servoSetNameLabel = new JLabel();
	private JLabel armsLabel = new JLabel();

	
	/**
	 * Volatile so the poll thread sees the false written by Quit or closing and leaves its loop.
	 */
	public volatile boolean running = true;
	/**
	 * PollLoop writes updateMarker into updateFlag before each post, and run resets it to 0. So
	 * run refreshes only when a post has marked it since the last refresh.
	 */
	public int updateMarker = 1;
	public int idleMode = 2;
	public int updateFlag = 0;
	/**
	 * PollLoop posts this reference, so the queued work is this dialog's own run method.
	 */
	ServoSelectionDialog updateTask = this;
	PollLoop pollLoop = new PollLoop();

	
	public ServoSelectionDialog(Frame parent, String title, boolean modal, FlightModel fm) {
		
		super(parent, title, modal);
		model = fm;
	    // thrInput stays at 1.0 while the dialog is open. Quit and window closing set it back to
	    // 0.0.
	    fm.thrInput = 1.0F;
		try {
			// A failure while building the components is printed and construction goes on, so
			// polling still starts.
			initComponents();
			centerOnScreen();
			String servoSetLabel = "Servo Set Name:     " + getServoSetName();
			servoSetNameLabel.setText(servoSetLabel);
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Same centering as centerOnScreen, repeated with the size set by initComponents.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
            this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        // Comes last because the poll thread reads the sliders and the model, which are set up
        // above.
        startPolling();
    }

	
	void centerOnScreen() {
		// getSize returns a copy, so clamping only affects the calculation. A 489 by 435 dialog on
		// a 1920 by 1080 screen lands at (715, 322).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - frameSize.width) / 2,
                         (screenSize.height - frameSize.height) / 2);
	}

	
	void startPolling() {
		// Setting running first lets a stopped dialog poll again. Each call starts another thread
		// and does not stop an earlier one.
		running = true;
		pollThread = new Thread(pollLoop);
		pollThread.start();
	}
	
	public String findKeyByValue(Hashtable ht, int iTarget) {
	     // Returns the first key, in the table's enumeration order, whose String value parses to
	     // iTarget, or "" when none does. Keys and values must be Strings, and a value that is not
	     // an integer throws NumberFormatException. A null value counts as 2. For {"Pad": "1"} and
	     // iTarget 1 the result is "Pad".
	     Enumeration e = ht.keys();
	     int p=0;
	     while (e.hasMoreElements()){
	       String iName = (String)e.nextElement();
	       String sValue = (String)ht.get(iName);
		   int iValue = 2;
	     	if (sValue != null) iValue = Integer.parseInt(sValue);
	       if (iValue == iTarget) {
	          return iName;
	       }
	       p++;
	      }
	     return "";
	}
	
	// implement Runnable interface - runs on the event thread when scheduled by the poll loop
	public void run() {
		// Several posts can queue before the event thread runs them. The first one refreshes and
		// clears the flag, and the rest skip until PollLoop marks it again.
		if (updateFlag == updateMarker) updateSliders();
		updateFlag = 0;
	}
	
	
	public void runLoop() {
		// Refreshes the sliders directly on the calling thread every 30 ms until running is false,
		// whereas PollLoop hands each refresh to the event thread. Exceptions, including an
		// interrupted sleep, are swallowed.
		while(running) {
			try {
				updateSliders();
				Thread.sleep(30);
			}
			catch(Exception ex) {
				// ignored
			}
			Thread.yield();
		}
	}

	
	void updateSliders() {
		// A slider value is the control value times 100, cast toward zero, so 0.257 becomes 25.
		// rudderValue and aileronValue are negated, so a rudderValue of 0.5 puts throttleSlider at
		// -50.
		throttleSlider.setValue(-(int)(model.dataTask.rudderValue * 100.0f));
		aileronSlider.setValue(-(int)(model.dataTask.aileronValue * 100.0f));
		elevatorSlider.setValue((int)(model.dataTask.elevatorValue * 100.0f));
		// rudderSlider sits at y 75 beside the Throttle label and shows throttleValue.
		// throttleSlider sits at y 120 beside the Rudder label and shows rudderValue.
		rudderSlider.setValue((int)(model.dataTask.throttleValue * 100.0f));

	}
	
	
	private void initComponents() throws Exception {
		this.setAlwaysOnTop(false);
		this.setSize(new Dimension(489, 435));
		// With a null layout, every component is placed by the absolute setBounds rectangles
		// below, inside the fixed 489 by 435 size set above.
		this.getContentPane().setLayout(null);
		this.setTitle("Servo Selection");
		rudderSlider.setBounds(new Rectangle(160, 75, 250, 25));
		// All four sliders are disabled, so they only display values and cannot be dragged.
		rudderSlider.setEnabled(false);
		throttleSlider.setBounds(new Rectangle(160, 120, 250, 25));
		throttleSlider.setSize(new Dimension(250, 25));
		throttleSlider.setEnabled(false);
		aileronSlider.setBounds(new Rectangle(160, 175, 250, 25));
		aileronSlider.setSize(new Dimension(250, 25));
		aileronSlider.setEnabled(false);
		elevatorSlider.setBounds(new Rectangle(160, 225, 250, 25));
		elevatorSlider.setSize(new Dimension(250, 25));
		elevatorSlider.setEnabled(false);
		throttleLabel.setText("Throttle");
		throttleLabel.setBounds(new Rectangle(20, 70, 95, 35));
		rudderLabel.setText("Rudder");
		rudderLabel.setBounds(new Rectangle(20, 120, 115, 20));
		aileronLabel.setText("Aeleron");
		aileronLabel.setBounds(new Rectangle(20, 170, 110, 20));
		elevatorLabel.setText("Elevator");
		elevatorLabel.setBounds(new Rectangle(20, 225, 95, 20));
		assignButton.setBounds(21, 329, 252, 28);
		// Each handler forwards to a private method. onAssignClicked opens a modal option dialog
		// from inside the handler.
		assignButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAssignClicked(e);
			}
		});
		quitButton.setBounds(336, 329, 119, 28);
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onQuitClicked(e);
			}
		});
		servoSetNameLabel.setText("Servo Set Name: ");
		servoSetNameLabel.setBounds(21, 280, 427, 35);
		// Reads model.defaultModel while building, so model must be set before initComponents
		// runs, as the constructor does.
		armsLabel.setText("Actual servo arms movements for " + model.defaultModel);
		armsLabel.setBounds(21, 28, 378, 35);
		this.getContentPane().add(servoSetNameLabel, null);
		servoSetNameLabel.setOpaque(true);
		this.getContentPane().add(armsLabel, null);
		this.getContentPane().add(quitButton, null);
		quitButton.setText("Quit");
		this.getContentPane().add(assignButton, null);
		assignButton.setText("Assign new servo set");
		this.getContentPane().add(elevatorLabel, null);
		this.getContentPane().add(aileronLabel, null);
		this.getContentPane().add(rudderLabel, null);
		this.getContentPane().add(throttleLabel, null);
		this.getContentPane().add(elevatorSlider, null);
		this.getContentPane().add(aileronSlider, null);
		this.getContentPane().add(throttleSlider, null);
		this.getContentPane().add(rudderSlider, null);
		// Resets thrInput to 0.0 and clears running, like Quit.
		this.addWindowListener(new WindowAdapter() {
		        @Override
		        public void windowClosing(WindowEvent e) {
		            model.thrInput = 0.0f;
		            running = false;
		        }
		    });
	}

	
	String stripFirstWord(String s) {
		int p = s.indexOf(" ");
		s = s.substring(p+1);
		s = s.trim();
		return s;
	}
	
	
	private void onAssignClicked(ActionEvent e) {
		// The label is rebuilt from the model after the choice, so it matches what is stored,
		// including after a cancel.
		selectServoType();
        String servoSetLabel = "Servo Set Name:    " + getServoSetName();
        servoSetNameLabel.setText(servoSetLabel);
	}
	
	private void onQuitClicked(ActionEvent e) {
		model.thrInput = 0.0f;
		// Clearing running makes the poll thread stop posting refreshes once its current 30 ms
		// sleep ends.
		running = false;
		this.dispose();
	}
	
	/** Ignored events */
	private void onIgnoredAction(ActionEvent e) {

	}
	
	
	void selectServoType() {
	    Object[] possibilities = {"Analog 3 pole, 0.23 sec", "Analog 3 pole, 0.16 sec", "Analog 5 pole, 0.20 sec", "Analog 5 pole, 0.12 sec", "Analog coreless, 0.26 sec", 
	    		"Analog coreless, 0.16 sec", "Digital 5 pole, 0.26 sec", "Digital 5 pole, 0.18 sec", "Digital coreless, 0.23 sec", "Digital coreless, 0.12 sec", "Digital coreless, 0.06 sec", "Direct Instant control"};
	    String s0 = "Analog 3 pole, 0.23 sec";		
	    int selectedItem = 0;
	    // The preselected entry comes from the throttle servo alone. Its kind and speed are
	    // matched against the same pairs the blocks below write. At most one test matches, since
	    // the pairs differ. Kind 6 matches at any speed, and with no match entry 0 stays selected.
	    if (model.dataTask.throttleServo.getKind() == 1.0f && model.dataTask.throttleServo.getSpeed() == 0.23f) selectedItem = 0;
	    if (model.dataTask.throttleServo.getKind() == 1.0f && model.dataTask.throttleServo.getSpeed() == 0.16f) selectedItem = 1;
	    if (model.dataTask.throttleServo.getKind() == 2.0f && model.dataTask.throttleServo.getSpeed() == 0.20f) selectedItem = 2;
	    if (model.dataTask.throttleServo.getKind() == 2.0f && model.dataTask.throttleServo.getSpeed() == 0.12f) selectedItem = 3;
	    if (model.dataTask.throttleServo.getKind() == 3.0f && model.dataTask.throttleServo.getSpeed() == 0.26f) selectedItem = 4;
	    if (model.dataTask.throttleServo.getKind() == 3.0f && model.dataTask.throttleServo.getSpeed() == 0.16f) selectedItem = 5;
	    if (model.dataTask.throttleServo.getKind() == 4.0f && model.dataTask.throttleServo.getSpeed() == 0.26f) selectedItem = 6;
	    if (model.dataTask.throttleServo.getKind() == 4.0f && model.dataTask.throttleServo.getSpeed() == 0.18f) selectedItem = 7;
	    if (model.dataTask.throttleServo.getKind() == 5.0f && model.dataTask.throttleServo.getSpeed() == 0.23f) selectedItem = 8;
	    if (model.dataTask.throttleServo.getKind() == 5.0f && model.dataTask.throttleServo.getSpeed() == 0.12f) selectedItem = 9;
	    if (model.dataTask.throttleServo.getKind() == 5.0f && model.dataTask.throttleServo.getSpeed() == 0.06f) selectedItem = 10;
	    if (model.dataTask.throttleServo.getKind() == 6.0f) selectedItem = 11;
	    // The index order of possibilities must stay in step with the tests above, the blocks
	    // below and the list in getServoSetName, since the display strings are what gets compared.
	    s0 = (String)possibilities[selectedItem];
	    // Returns the chosen String, or null when the user cancels or closes the dialog. In that
	    // case no servo is changed.
	    String servoSet = (String)JOptionPane.showInputDialog(
	                    model.clearView.session,
	                    "Select servo type for the current model:\n" + "\n" 
	                    + "Click down to select the servos type:" + "\n",
	                    "Model Servo Selection",
	                    JOptionPane.PLAIN_MESSAGE,
	                    null,
	                    possibilities,
	                    s0);
	
	    // Apply the selected servo type to all servos
	    if ((servoSet != null) && (servoSet.equals(possibilities[0]))) {
	        // Each preset writes the same kind and speed to the throttle, rudder, aileron,
	        // elevator and aux servos. For example, entry 3 gives kind 2 and speed 0.12.
	        model.dataTask.throttleServo.setKind(1);
	        model.dataTask.throttleServo.setSpeed(0.23f);
	        model.dataTask.rudderServo.setKind(1);
	        model.dataTask.rudderServo.setSpeed(0.23f);
	        model.dataTask.aileronServo.setKind(1);
	        model.dataTask.aileronServo.setSpeed(0.23f);
	        model.dataTask.elevatorServo.setKind(1);
	        model.dataTask.elevatorServo.setSpeed(0.23f);
	        model.dataTask.auxServo.setKind(1);
	        model.dataTask.auxServo.setSpeed(0.23f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[1]))) {
	        model.dataTask.throttleServo.setKind(1);
	        model.dataTask.throttleServo.setSpeed(0.16f);
	        model.dataTask.rudderServo.setKind(1);
	        model.dataTask.rudderServo.setSpeed(0.16f);
	        model.dataTask.aileronServo.setKind(1);
	        model.dataTask.aileronServo.setSpeed(0.16f);
	        model.dataTask.elevatorServo.setKind(1);
	        model.dataTask.elevatorServo.setSpeed(0.16f);
	        model.dataTask.auxServo.setKind(1);
	        model.dataTask.auxServo.setSpeed(0.16f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[2]))) {
	        model.dataTask.throttleServo.setKind(2);
	        model.dataTask.throttleServo.setSpeed(0.20f);
	        model.dataTask.rudderServo.setKind(2);
	        model.dataTask.rudderServo.setSpeed(0.20f);
	        model.dataTask.aileronServo.setKind(2);
	        model.dataTask.aileronServo.setSpeed(0.20f);
	        model.dataTask.elevatorServo.setKind(2);
	        model.dataTask.elevatorServo.setSpeed(0.20f);
	        model.dataTask.auxServo.setKind(2);
	        model.dataTask.auxServo.setSpeed(0.20f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[3]))) {
	        model.dataTask.throttleServo.setKind(2);
	        model.dataTask.throttleServo.setSpeed(0.12f);
	        model.dataTask.rudderServo.setKind(2);
	        model.dataTask.rudderServo.setSpeed(0.12f);
	        model.dataTask.aileronServo.setKind(2);
	        model.dataTask.aileronServo.setSpeed(0.12f);
	        model.dataTask.elevatorServo.setKind(2);
	        model.dataTask.elevatorServo.setSpeed(0.12f);
	        model.dataTask.auxServo.setKind(2);
	        model.dataTask.auxServo.setSpeed(0.12f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[4]))) {
	        model.dataTask.throttleServo.setKind(3);
	        model.dataTask.throttleServo.setSpeed(0.26f);
	        model.dataTask.rudderServo.setKind(3);
	        model.dataTask.rudderServo.setSpeed(0.26f);
	        model.dataTask.aileronServo.setKind(3);
	        model.dataTask.aileronServo.setSpeed(0.26f);
	        model.dataTask.elevatorServo.setKind(3);
	        model.dataTask.elevatorServo.setSpeed(0.26f);
	        model.dataTask.auxServo.setKind(3);
	        model.dataTask.auxServo.setSpeed(0.26f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[5]))) {
	        model.dataTask.throttleServo.setKind(3);
	        model.dataTask.throttleServo.setSpeed(0.16f);
	        model.dataTask.rudderServo.setKind(3);
	        model.dataTask.rudderServo.setSpeed(0.16f);
	        model.dataTask.aileronServo.setKind(3);
	        model.dataTask.aileronServo.setSpeed(0.16f);
	        model.dataTask.elevatorServo.setKind(3);
	        model.dataTask.elevatorServo.setSpeed(0.16f);
	        model.dataTask.auxServo.setKind(3);
	        model.dataTask.auxServo.setSpeed(0.16f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[6]))) {
	        model.dataTask.throttleServo.setKind(4);
	        model.dataTask.throttleServo.setSpeed(0.26f);
	        model.dataTask.rudderServo.setKind(4);
	        model.dataTask.rudderServo.setSpeed(0.26f);
	        model.dataTask.aileronServo.setKind(4);
	        model.dataTask.aileronServo.setSpeed(0.26f);
	        model.dataTask.elevatorServo.setKind(4);
	        model.dataTask.elevatorServo.setSpeed(0.26f);
	        model.dataTask.auxServo.setKind(4);
	        model.dataTask.auxServo.setSpeed(0.26f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[7]))) {
	        model.dataTask.throttleServo.setKind(4);
	        model.dataTask.throttleServo.setSpeed(0.18f);
	        model.dataTask.rudderServo.setKind(4);
	        model.dataTask.rudderServo.setSpeed(0.18f);
	        model.dataTask.aileronServo.setKind(4);
	        model.dataTask.aileronServo.setSpeed(0.18f);
	        model.dataTask.elevatorServo.setKind(4);
	        model.dataTask.elevatorServo.setSpeed(0.18f);
	        model.dataTask.auxServo.setKind(4);
	        model.dataTask.auxServo.setSpeed(0.18f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[8]))) {
	        model.dataTask.throttleServo.setKind(5);
	        model.dataTask.throttleServo.setSpeed(0.23f);
	        model.dataTask.rudderServo.setKind(5);
	        model.dataTask.rudderServo.setSpeed(0.23f);
	        model.dataTask.aileronServo.setKind(5);
	        model.dataTask.aileronServo.setSpeed(0.23f);
	        model.dataTask.elevatorServo.setKind(5);
	        model.dataTask.elevatorServo.setSpeed(0.23f);
	        model.dataTask.auxServo.setKind(5);
	        model.dataTask.auxServo.setSpeed(0.23f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[9]))) {
	        model.dataTask.throttleServo.setKind(5);
	        model.dataTask.throttleServo.setSpeed(0.12f);
	        model.dataTask.rudderServo.setKind(5);
	        model.dataTask.rudderServo.setSpeed(0.12f);
	        model.dataTask.aileronServo.setKind(5);
	        model.dataTask.aileronServo.setSpeed(0.12f);
	        model.dataTask.elevatorServo.setKind(5);
	        model.dataTask.elevatorServo.setSpeed(0.12f);
	        model.dataTask.auxServo.setKind(5);
	        model.dataTask.auxServo.setSpeed(0.12f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[10]))) {
	        model.dataTask.throttleServo.setKind(5);
	        model.dataTask.throttleServo.setSpeed(0.06f);
	        model.dataTask.rudderServo.setKind(5);
	        model.dataTask.rudderServo.setSpeed(0.06f);
	        model.dataTask.aileronServo.setKind(5);
	        model.dataTask.aileronServo.setSpeed(0.06f);
	        model.dataTask.elevatorServo.setKind(5);
	        model.dataTask.elevatorServo.setSpeed(0.06f);
	        model.dataTask.auxServo.setKind(5);
	        model.dataTask.auxServo.setSpeed(0.06f);
	    }
	    if ((servoSet != null) && (servoSet.equals(possibilities[11]))) {
	        // Direct Instant control sets only the kind, so every servo keeps its previous speed.
	        model.dataTask.throttleServo.setKind(6);
	        model.dataTask.rudderServo.setKind(6);
	        model.dataTask.aileronServo.setKind(6);
	        model.dataTask.elevatorServo.setKind(6);
	        model.dataTask.auxServo.setKind(6);
	    }
	    // Set after every call, even when the user cancelled and nothing changed.
	    model.dataTask.servoSettingsChanged = 1.0f;
	}
	
	
	public String getServoSetName () {
		// Returns the same label that the Assign dialog would preselect. With no matching kind and
		// speed it returns the first entry, "Analog 3 pole, 0.23 sec".
		String servoSetName = "";
	    Object[] possibilities = {"Analog 3 pole, 0.23 sec", "Analog 3 pole, 0.16 sec", "Analog 5 pole, 0.20 sec", "Analog 5 pole, 0.12 sec", "Analog coreless, 0.26 sec", 
	    		"Analog coreless, 0.16 sec", "Digital 5 pole, 0.26 sec", "Digital 5 pole, 0.18 sec", "Digital coreless, 0.23 sec", "Digital coreless, 0.12 sec", "Digital coreless, 0.06 sec", "Direct Instant control"};
	    int selectedItem = 0;
	    if (model.dataTask.throttleServo.getKind() == 1.0f && model.dataTask.throttleServo.getSpeed() == 0.23f) selectedItem = 0;
	    if (model.dataTask.throttleServo.getKind() == 1.0f && model.dataTask.throttleServo.getSpeed() == 0.16f) selectedItem = 1;
	    if (model.dataTask.throttleServo.getKind() == 2.0f && model.dataTask.throttleServo.getSpeed() == 0.20f) selectedItem = 2;
	    if (model.dataTask.throttleServo.getKind() == 2.0f && model.dataTask.throttleServo.getSpeed() == 0.12f) selectedItem = 3;
	    if (model.dataTask.throttleServo.getKind() == 3.0f && model.dataTask.throttleServo.getSpeed() == 0.26f) selectedItem = 4;
	    if (model.dataTask.throttleServo.getKind() == 3.0f && model.dataTask.throttleServo.getSpeed() == 0.16f) selectedItem = 5;
	    if (model.dataTask.throttleServo.getKind() == 4.0f && model.dataTask.throttleServo.getSpeed() == 0.26f) selectedItem = 6;
	    if (model.dataTask.throttleServo.getKind() == 4.0f && model.dataTask.throttleServo.getSpeed() == 0.18f) selectedItem = 7;
	    if (model.dataTask.throttleServo.getKind() == 5.0f && model.dataTask.throttleServo.getSpeed() == 0.23f) selectedItem = 8;
	    if (model.dataTask.throttleServo.getKind() == 5.0f && model.dataTask.throttleServo.getSpeed() == 0.12f) selectedItem = 9;
	    if (model.dataTask.throttleServo.getKind() == 5.0f && model.dataTask.throttleServo.getSpeed() == 0.06f) selectedItem = 10;
	    if (model.dataTask.throttleServo.getKind() == 6.0f) selectedItem = 11;
	    servoSetName = (String)possibilities[selectedItem];
		return servoSetName;
	}
	
	// Poll loop - while running, schedules a slider refresh on the event thread every 30 ms
	class PollLoop implements Runnable {
		/**
		 * Exceptions, including an interrupted sleep, are swallowed and the loop goes on. It
		 * checks the volatile running flag once per pass, so it stops within about one 30 ms sleep
		 * after Quit or closing.
		 */
		public void run() {
			while(running) {
				try {
					updateFlag = updateMarker;
					SwingUtilities.invokeLater(updateTask);
					Thread.sleep(30);
				}
				catch(Exception ex) {
				// ignored
				}
				Thread.yield();
			}
		}
	}
	
}
