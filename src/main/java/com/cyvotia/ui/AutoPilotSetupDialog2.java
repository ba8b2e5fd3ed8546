/*
 * A small Swing dialog edits three autopilot gains and a training mode, kept in the Dimensions
 * object returned by getHelper on the RCModel held in config.connection. The constructor builds
 * the components, centers the dialog and fills them through loadFromConfig, which clamps each gain
 * to [-1, 1] and shows it as a whole percent. The Enable and Disable buttons both parse the fields
 * back, set minY from the mode buttons, set originX to 1 or 0, clamp, and hand the object back
 * with setHelper before the dialog disposes itself. Two radio-button listeners keep exactly one
 * mode selected.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.Dimensions;
import com.cyvotia.heli.RCModel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Minimal dialog for editing the plane autopilot gains and training mode.
 */
public class AutoPilotSetupDialog2 extends JDialog {
	private JLabel headerLabel;
	private JLabel gainLabel;
	private JTextField rudderField;
	private JLabel rudderLabel;
	private JRadioButton hoverModeButton;
	private JRadioButton levelModeButton;
	private JButton disableButton;
	private JTextField aileronField;
	private JLabel aileronLabel;
	private JButton enableButton;
	private JTextField elevatorField;
	private JLabel elevatorLabel;

	/**
	 * Its connection field must be null or an RCModel, because every load and apply casts it
	 * without a check.
	 */
	FlightModel config = null;
	/**
	 * Replaced by the getHelper result on each load or apply, so the initial instance is only used
	 * if no model is connected.
	 */
	Dimensions params = new Dimensions();

	public AutoPilotSetupDialog2(FlightModel config) {
		this.config = config;
		initComponents();
		// This must run after initComponents, because centerOnScreen reads the 379 by 356 size set
		// there. loadFromConfig runs last because it writes to the fields created there.
		centerOnScreen();
		loadFromConfig();
	}

	/**
	 * Each dimension is capped at the screen size so the offsets never go negative. For example, a
	 * 379 by 356 dialog on a 1920 by 1080 screen is placed at (770, 362) by integer division.
	 */
	void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	}
	
	/**
	 * Initializes layout for all the components in this dialog.
	 */
	private void initComponents() {
		try {
			this.setTitle("Plane Auto Pilot Advanced Setup");
			// With a null layout, every component is placed only by its setBounds pixels, so any
			// resize must move these numbers together.
			getContentPane().setLayout(null);
			this.setAlwaysOnTop(false);
			headerLabel = new JLabel();
			getContentPane().add(headerLabel);
			headerLabel.setText("Action / Control");
			headerLabel.setBounds(21, 21, 133, 28);
			gainLabel = new JLabel();
			getContentPane().add(gainLabel);
			gainLabel.setText("Auto Pilot Gain (0 to 100 %)");
			gainLabel.setBounds(161, 21, 161, 28);
			elevatorLabel = new JLabel();
			getContentPane().add(elevatorLabel);
			elevatorLabel.setText("Elevator");
			elevatorLabel.setBounds(21, 63, 63, 28);
			elevatorField = new JTextField();
			getContentPane().add(elevatorField);
			elevatorField.setBounds(161, 63, 63, 28);
			aileronLabel = new JLabel();
			getContentPane().add(aileronLabel);
			aileronLabel.setText("Aileron");
			aileronLabel.setBounds(21, 105, 63, 28);
			aileronField = new JTextField();
			getContentPane().add(aileronField);
			aileronField.setBounds(161, 105, 63, 28);
			rudderLabel = new JLabel();
			getContentPane().add(rudderLabel);
			rudderLabel.setText("Rudder");
			rudderLabel.setBounds(21, 147, 63, 28);
			rudderField = new JTextField();
			getContentPane().add(rudderField);
			rudderField.setBounds(161, 147, 63, 28);
			enableButton = new JButton();
			getContentPane().add(enableButton);
			enableButton.setText("Enable Auto Pilot");
			enableButton.setBounds(217, 280, 133, 28);
			enableButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onEnableClicked(evt);
				}
			});
			disableButton = new JButton();
			getContentPane().add(disableButton);
			disableButton.setText("Disable Auto Pilot");
			disableButton.setBounds(21, 280, 140, 28);
			disableButton.setOpaque(false);
			disableButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onDisableClicked(evt);
				}
			});
			// The two radio buttons are not in a ButtonGroup; onLevelToggled and onHoverToggled
			// keep them exclusive.
			levelModeButton = new JRadioButton();
			getContentPane().add(levelModeButton);
			levelModeButton.setText("Level Flight Auto Pilot Training Mode");
			levelModeButton.setBounds(21, 203, 343, 28);
			levelModeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onLevelToggled(evt);
				}
			});
			hoverModeButton = new JRadioButton();
			getContentPane().add(hoverModeButton);
			hoverModeButton.setText("Hover (Prop Hang) Auto Pilot Training Mode");
			hoverModeButton.setBounds(21, 238, 322, 28);
			hoverModeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onHoverToggled(evt);
				}
			});
			new DefaultTableModel(new Object[][]{{ "One", "Two" },{ "Three", "Four" }},new String[]{ "Column 1", "Column 2" });
			// This size is set last, and centerOnScreen reads it right after initComponents
			// returns.
			this.setSize(379, 356);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Without a connected model, the fields stay empty and the mode buttons stay unselected.
	 * Values are clamped before display and cast to int, which truncates toward zero: a pitch of
	 * 0.456 shows "45", 1.7 shows "100" and -0.009 shows "0".
	 */
	public void loadFromConfig() {
		RCModel m = (RCModel) config.connection;
		if (m == null) {
			return;
		}
		params = m.getHelper();
		clampValues();
		rudderField.setText("" + (int) (params.pitch * 100));
		aileronField.setText("" + (int) (params.originY * 100));
		elevatorField.setText("" + (int) (params.originZ * 100));
		// Only an exact 1.0 selects hover. Any other minY value, including 0.5, shows level mode.
		if (params.minY == 1.0f) {
			hoverModeButton.setSelected(true);
			levelModeButton.setSelected(false);
		}
		else {
			hoverModeButton.setSelected(false);
			levelModeButton.setSelected(true);
		}
	}

	/**
	 * Each parse has its own try, so a blank or non-numeric field keeps the value getHelper
	 * returned while the other fields still apply. Input is read as a percent: "50" becomes 0.5,
	 * and "150" becomes 1.5 and is then clamped to 1.0.
	 */
	public void applySettings() {
		RCModel m = (RCModel) config.connection;
		if (m == null) {
			return;
		}
		params = m.getHelper();
		try {
			params.pitch = Float.parseFloat(rudderField.getText()) / 100f;
		} catch (Exception e) {}
		try {
			params.originY = Float.parseFloat(aileronField.getText()) / 100f;
		} catch (Exception e) {}
		try {
			params.originZ = Float.parseFloat(elevatorField.getText()) / 100f;
		} catch (Exception e) {}

		if (hoverModeButton.isSelected()) {
			params.minY = 1.0f;
		}
		else {
			params.minY = 0.0f;
		}

		// The Enable path stores 1 in originX, while applySettingsDisabled stores 0. The settings
		// are otherwise identical.
		params.originX = 1.0f;
		// Clamping happens after parsing, so every stored gain lies in [-1, 1]. minY and originX
		// are not clamped, but they are only ever set to 0 or 1 here.
		clampValues();
		m.setHelper(params);
	}
	
	/**
	 * Same field handling as applySettings, but originX is set to 0. The values are clamped
	 * before setHelper, so 150 is stored as 1.0.
	 */
	public void applySettingsDisabled() {
		RCModel m = (RCModel) config.connection;
		if (m == null) {
			return;
		}
		params = m.getHelper();
		try {
			// A field of "-250" parses to -2.5 and is stored as -1.0 after clampValues.
			params.pitch = Float.parseFloat(rudderField.getText()) / 100f;
		} catch (Exception e) {}
		try {
			params.originY = Float.parseFloat(aileronField.getText()) / 100f;
		} catch (Exception e) {}
		try {
			params.originZ = Float.parseFloat(elevatorField.getText()) / 100f;
		} catch (Exception e) {}

		if (hoverModeButton.isSelected()) {
			params.minY = 1.0f;
		}
		else {
			params.minY = 0.0f;
		}

		params.originX = 0f;
		clampValues();
		m.setHelper(params);
	}
	
	/**
	 * NaN fails both comparisons and is returned unchanged, so a field typed as "NaN" reaches
	 * setHelper as NaN.
	 */
	float clamp(float a) {
		if (a < -1.0f) {
			return -1.0f;
		}
		if (a > 1.0f) {
			return 1.0f;
		}
		return a;
	}

	/**
	 * This only touches the three gain fields and leaves the mode flag minY and originX as they
	 * are.
	 */
	public void clampValues() {
		params.pitch = clamp(params.pitch);
		params.originY = clamp(params.originY);
		params.originZ = clamp(params.originZ);
	}

	/**
	 * Any exception from applySettings is printed and the dialog is still disposed, so a failed
	 * apply closes the dialog without reporting it in the UI.
	 */
	private void onEnableClicked(ActionEvent evt) {
		try {
			System.out.println("exitButton.actionPerformed, event=" + evt);
			applySettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dispose();

	}
	
	/**
	 * This handler has no catch, so if applySettingsDisabled throws, dispose is skipped and the
	 * dialog stays open.
	 */
	private void onDisableClicked(ActionEvent evt) {
		System.out.println("disableButton.actionPerformed, event=" + evt);
		applySettingsDisabled();
		dispose();
	}
	
	/**
	 * Clicking a selected radio button clears it, so this handler reselects the other one. At
	 * least one mode therefore stays selected after any click. onHoverToggled mirrors this.
	 */
	private void onLevelToggled(ActionEvent evt) {
		if (levelModeButton.isSelected()) {
			hoverModeButton.setSelected(false);
		}
		else {
			hoverModeButton.setSelected(true);
		}
	}
	
	private void onHoverToggled(ActionEvent evt) {
		if (hoverModeButton.isSelected()) {
			levelModeButton.setSelected(false);
		}
		else {
			levelModeButton.setSelected(true);
		}
	}
}
