/*
 * Edits auto pilot gains held in a Dimensions object obtained from the RCModel attached to a
 * FlightModel. The constructor builds the layout, centres it and then calls loadSettings, which
 * reads the current values through getHelper, clamps them and shows most of them as whole
 * percentages. Enable or Disable parses every field back, writes originX as a flag (1 or 0),
 * clamps, and hands the object to setHelper before closing the window. Nothing is read or stored
 * while model.connection is null, and a field that fails to parse keeps the value getHelper
 * supplied.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.RCModel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class AutoPilotSetupDialog extends JDialog {

        /**
         * Order matters: the text fields exist only after initComponents, centring needs the
         * 575x461 size set there, and loadSettings then fills the fields.
         */
        public AutoPilotSetupDialog(FlightModel control) {
                this.model = control;
                initComponents();
                centerOnScreen();
                loadSettings();
        }

        /**
         * getSize returns a copy, so capping it to the screen only affects the computed position;
         * 575x461 on a 1920x1080 screen gives (672, 309).
         */
        void centerOnScreen() {
                Dimension screenSize = Toolkit.getDefaultToolkit()
                                .getScreenSize();
                Dimension size = this.getSize();
                if (size.height > screenSize.height) {
                        size.height = screenSize.height;
                }
                if (size.width > screenSize.width) {
                        size.width = screenSize.width;
                }
                this.setLocation((screenSize.width - size.width) / 2,
                                (screenSize.height - size.height) / 2);
        }
        public void loadSettings() {
            // model.connection must be an RCModel or null, since any other type fails the cast;
            // with null the fields are left as they are.
            RCModel h = (RCModel)model.connection;
            if(h == null) return;
            // params now refers to whatever getHelper returns, and clampAll bounds its values
            // before display, so a stored gain of 1.8 appears as 100.
            params = h.getHelper();
            clampAll();
            // Percent fields show value*100 truncated toward zero by the int cast: 0.555 becomes
            // 55 and -0.5 becomes -50. Pairs: elevator slide/roll, aileron slide/minX,
            // rudder/pitch, aileron gain/originY, elevator gain/originZ.
            elevatorSlideField.setText("" + (int) ((params.roll * 100.0f)));
    		aileronSlideField.setText("" + (int) ((params.minX * 100.0f)));

    		// Hover height is shown as the raw float, such as 3.0, with no percent scaling.
    		hoverHeightField.setText("" + (params.yaw * 1.0f));

    		rudderField.setText("" + (int) (params.pitch * 100.0f));
    		aileronGainField.setText("" + (int) (params.originY * 100.0f));
    		elevatorGainField.setText("" + (int) (params.originZ * 100.0f));

        }

        /**
         * Reads all six fields into the helper's Dimensions and sets originX to 1; it differs from
         * applyDisabled only in that value.
         */
        public void applyEnabled() {
                RCModel h = (RCModel)model.connection;
                // With no RCModel connected nothing is parsed or stored, although onEnable still
                // closes the window.
                if(h == null) return;
                params = h.getHelper();



                // Each field is parsed on its own; empty or non-numeric text throws, the exception
                // is swallowed, and that member keeps the value getHelper returned. Entering 50
                // stores 0.5; 250 gives 2.5, which clampAll cuts to 1.
                try { params.roll =  Float.parseFloat(elevatorSlideField.getText()) / 100.0f;} catch(Exception e) {}
        		try { params.minX =  Float.parseFloat(aileronSlideField.getText()) / 100.0f;} catch(Exception e) {}

        		// Dividing by 1 keeps the height in the units typed; 0 is the value the on-screen
        		// note offers to turn hover off.
        		try { params.yaw =  Float.parseFloat(hoverHeightField.getText()) / 1.0f;} catch(Exception e) {}

        		try { params.pitch =  Float.parseFloat(rudderField.getText()) / 100.0f;} catch(Exception e) {}
        		// Gain fields use the same /100 scaling: 75 stores 0.75 in originY or originZ.
        		try { params.originY =  Float.parseFloat(aileronGainField.getText()) / 100.0f;} catch(Exception e) {}
        		try { params.originZ =  Float.parseFloat(elevatorGainField.getText()) / 100.0f;} catch(Exception e) {}


                // Set after parsing so no field can change it, and clampAll leaves originX as
                // assigned here.
                params.originX = 1.0f;
                clampAll();
                // The edited object is passed back explicitly, so the RCModel receives the new
                // values through setHelper rather than relying on getHelper having returned its
                // own instance.
                h.setHelper(params);
        }

        /**
         * Same parsing, scaling and clamping as applyEnabled, but stores originX = 0, the value
         * written when Disable is pressed.
         */
        public void applyDisabled() {
                RCModel h = (RCModel)model.connection;
                if(h == null) return;
                params = h.getHelper();
                try { params.roll =  Float.parseFloat(elevatorSlideField.getText()) / 100.0f;} catch(Exception e) {}
        		try { params.minX =  Float.parseFloat(aileronSlideField.getText()) / 100.0f;} catch(Exception e) {}

        		try { params.yaw =  Float.parseFloat(hoverHeightField.getText()) / 1.0f;} catch(Exception e) {}

        		try { params.pitch =  Float.parseFloat(rudderField.getText()) / 100.0f;} catch(Exception e) {}
        		try { params.originY =  Float.parseFloat(aileronGainField.getText()) / 100.0f;} catch(Exception e) {}
        		try { params.originZ =  Float.parseFloat(elevatorGainField.getText()) / 100.0f;} catch(Exception e) {}
                params.originX = 0.0f;
                clampAll();
                h.setHelper(params);
        }
        /**
         * Limits a value to [-1, 1]: 1.7 gives 1, -3 gives -1, and 0.4 is returned unchanged, so
         * negative entries down to -100 survive.
         */
        float clamp(float f) {
                if(f < -1) return -1;
                if(f > 1) return 1;
                return f;
        }
        /**
         * Works on params in place and must only run after params has been set from getHelper, as
         * every caller does.
         */
        public void clampAll() {
        	params.roll = clamp(params.roll);
        		params.minX = clamp(params.minX);
        		// yaw holds the hover height and is not clamped, so a height such as 12.5 passes
        		// through unchanged.
        		params.yaw =params.yaw ;
        		params.pitch = clamp(params.pitch);
        		params.originY = clamp(params.originY);
        		params.originZ =clamp( params.originZ);
        }

    private JLabel headerLabel;
    private JLabel gainHeaderLabel;
    private JLabel forwardBackNoteLabel;
    private JTextField elevatorSlideField;
	private JLabel elevatorSlideLabel;
	private JLabel leftRightNoteLabel;
	private JTextField aileronSlideField;
	private JLabel aileronSlideLabel;
	private JLabel heightNoteLabel;
	private JTextField hoverHeightField;
	private JLabel hoverHeightLabel;
	private JLabel yawNoteLabel;
	private JTextField rudderField;
	private JLabel rudderLabel;
	private JButton disableButton;
	private JLabel highHintLabel;
	private JLabel rollNoteLabel;
	private JTextField aileronGainField;
	private JLabel aileronLabel;
	private JLabel pitchNoteLabel;
	private JButton enableButton;
	private JLabel rangeHintLabel;
	private JLabel fullHintLabel;
	private JLabel zeroHintLabel;
	private JTextField elevatorGainField;
    private JLabel elevatorLabel;

    	/**
    	 * Supplies the RCModel through its connection field; set once by the constructor.
    	 */
    	FlightModel model = null;
    	/**
    	 * Replaced by the helper's object in loadSettings and in each apply method as soon as an
    	 * RCModel is present.
    	 */
    	com.cyvotia.heli.Dimensions params = new com.cyvotia.heli.Dimensions();

        /**
         * Every control gets absolute bounds in a null layout, so rows are ordered by y, not
         * creation order: elevator gain (63), elevator slide (98), aileron gain (133), aileron
         * slide (168), rudder (203), hover height (238).
         */
        private void initComponents() {
                try {

                        setTitle("Helicopter Auto Pilot Advanced Setup");
                        {
                                getContentPane().setLayout(null);
                                this.setAlwaysOnTop(false);
                                {
                                        headerLabel = new JLabel();
                                        getContentPane().add(headerLabel);
                                        headerLabel.setText("Action / Control");
                                        headerLabel.setBounds(21, 21, 133, 28);
                                }
                                {
                                        gainHeaderLabel = new JLabel();
                                        getContentPane().add(gainHeaderLabel);
                                        gainHeaderLabel.setText("Auto Pilot Gain (0 to 100 %)");
                                        gainHeaderLabel.setBounds(182, 21, 161, 28);
                                }
                                {
                                        elevatorLabel = new JLabel();
                                        getContentPane().add(elevatorLabel);
                                        elevatorLabel.setText("Elevator");
                                        elevatorLabel.setBounds(21, 63, 63, 28);
                                }
                                {
                                        elevatorGainField = new JTextField();
                                        getContentPane().add(elevatorGainField);
                                        elevatorGainField.setBounds(182, 63, 63, 28);
                                        // The focus listener only prints the event; the value is
                                        // read only when Enable or Disable is pressed.
                                        elevatorGainField.addFocusListener(new FocusAdapter() {
                                                public void focusLost(FocusEvent event)   {
                                                        System.out.println("elevGain.focusLost, event="+event);
                                                }
                                        });
                                }
                                {
                                        pitchNoteLabel = new JLabel();
                                        getContentPane().add(pitchNoteLabel);
                                        pitchNoteLabel.setText("Controls pitch up/down");
                                        pitchNoteLabel.setBounds(259, 63, 224, 28);
                                }
                                {
                                        aileronLabel = new JLabel();
                                        getContentPane().add(aileronLabel);
                                        aileronLabel.setText("Aileron");
                                        aileronLabel.setBounds(21, 133, 63, 28);
                                }
                                {
                                        aileronGainField = new JTextField();
                                        getContentPane().add(aileronGainField);
                                        aileronGainField.setBounds(182, 133, 63, 28);
                                }
                                {
                                        rollNoteLabel = new JLabel();
                                        getContentPane().add(rollNoteLabel);
                                        rollNoteLabel.setText("Controls right/left roll");
                                        rollNoteLabel.setBounds(259, 133, 182, 28);
                                        rollNoteLabel.setOpaque(true);
                                }
                                {
                                        rudderLabel = new JLabel();
                                        getContentPane().add(rudderLabel);
                                        rudderLabel.setText("Rudder");
                                        rudderLabel.setBounds(21, 203, 63, 28);
                                }
                                {
                                        rudderField = new JTextField();
                                        getContentPane().add(rudderField);
                                        rudderField.setBounds(182, 203, 63, 28);
                                }
                                {
                                        yawNoteLabel = new JLabel();
                                        getContentPane().add(yawNoteLabel);
                                        yawNoteLabel.setText("Controls rotation (yaw)");
                                        yawNoteLabel.setBounds(259, 203, 168, 28);
                                }
                                {
                                        hoverHeightLabel = new JLabel();
                                        getContentPane().add(hoverHeightLabel);
                                        hoverHeightLabel.setText("Auto Hover Height");
                                        hoverHeightLabel.setBounds(21, 238, 133, 28);
                                }
                                {
                                        hoverHeightField = new JTextField();
                                        getContentPane().add(hoverHeightField);
                                        hoverHeightField.setBounds(182, 238, 63, 28);
                                }
                                {
                                        heightNoteLabel = new JLabel();
                                        getContentPane().add(heightNoteLabel);
                                        heightNoteLabel.setText("Height in meters or 0 to disable");
                                        heightNoteLabel.setBounds(259, 238, 294, 28);
                                }
                                {
                                        aileronSlideLabel = new JLabel();
                                        getContentPane().add(aileronSlideLabel);
                                        aileronSlideLabel.setText("Aileron & slide control");
                                        aileronSlideLabel.setBounds(21, 168, 119, 28);
                                }
                                {
                                        aileronSlideField = new JTextField();
                                        getContentPane().add(aileronSlideField);
                                        aileronSlideField.setBounds(182, 168, 63, 28);
                                }
                                {
                                        leftRightNoteLabel = new JLabel();
                                        getContentPane().add(leftRightNoteLabel);
                                        leftRightNoteLabel.setText("Counters Left/Right slide movements");
                                        leftRightNoteLabel.setBounds(259, 168, 182, 28);
                                }
                                {
                                        elevatorSlideLabel = new JLabel();
                                        getContentPane().add(elevatorSlideLabel);
                                        elevatorSlideLabel.setText("Elevator & slide control");
                                        elevatorSlideLabel.setBounds(21, 98, 133, 28);
                                }
                                {
                                        elevatorSlideField = new JTextField();
                                        getContentPane().add(elevatorSlideField);
                                        elevatorSlideField.setBounds(182, 98, 63, 28);
                                }
                                {
                                        forwardBackNoteLabel = new JLabel();
                                        getContentPane().add(forwardBackNoteLabel);
                                        forwardBackNoteLabel.setText("Counters Forward/Back slide movements");
                                        forwardBackNoteLabel.setBounds(259, 98, 210, 28);
                                }
                                {
                                        enableButton = new JButton();
                                        getContentPane().add(enableButton);
                                        enableButton.setText("Enable Auto Pilot");
                                        enableButton.setBounds(413, 378, 133, 28);
                                        // Within this dialog, Enable and Disable are the only
                                        // controls that apply the fields; closing the window in
                                        // any other way applies no edits.
                                        enableButton.addActionListener(new ActionListener() {
                                                public void actionPerformed(ActionEvent event)   {
                                                        onEnable(event);
                                                }
                                        });
                                }
                                {
                                        zeroHintLabel = new JLabel();
                                        getContentPane().add(zeroHintLabel);
                                        zeroHintLabel.setText("Enter 0 to disable auto pilot for the corresponding control/action");
                                        zeroHintLabel.setBounds(28, 273, 441, 28);
                                }
                                {
                                        fullHintLabel = new JLabel();
                                        getContentPane().add(fullHintLabel);
                                        fullHintLabel.setText("Enter 100 for full auto pilot for the corresponding conrtol/action. ");
                                        fullHintLabel.setBounds(28, 294, 336, 28);
                                }
                                {
                                        rangeHintLabel = new JLabel();
                                        getContentPane().add(rangeHintLabel);
                                        rangeHintLabel.setText("Enter a number between 1 and 99 to combine auto pilot and your control input.");
                                        rangeHintLabel.setBounds(28, 315, 427, 28);
                                }
                                {
                                        highHintLabel = new JLabel();
                                        getContentPane().add(highHintLabel);
                                        highHintLabel.setText("Enter high number when learning, 0 or low number when getting better");
                                        highHintLabel.setBounds(28, 336, 399, 28);
                                }
                                {
                                        disableButton = new JButton();
                                        getContentPane().add(disableButton);
                                        disableButton.setText("Disable Auto Pilot");
                                        disableButton.setBounds(28, 378, 140, 28);
                                        disableButton.setOpaque(false);
                                        disableButton.addActionListener(new ActionListener() {
                                                public void actionPerformed(ActionEvent event)   {
                                                        onDisable(event);
                                                }
                                        });
                                }
                                {
                                        TableModel aaConfigModel = new DefaultTableModel(
                                                new String[][] { { "One", "Two" }, { "Three", "Four" }, },
                                                new String[] { "Column 1", "Column 2" });

                                }
                        }
                        // Size is set after all components are added, and centerOnScreen in the
                        // constructor relies on it.
                        this.setSize(575, 461);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }


        private void onEnable(ActionEvent event) {
            System.out.println("exitButton.actionPerformed, event="+event);
            // Applies before dispose while the fields are still readable; the window closes on
            // every press, even when no RCModel was connected and nothing was applied.
            applyEnabled();
            dispose();
    }


        private void onDisable(ActionEvent event) {
            System.out.println("disableButton.actionPerformed, event="+event);
            // Same sequence as onEnable, with applyDisabled writing originX = 0.
            applyDisabled();
            dispose();
    }

}
