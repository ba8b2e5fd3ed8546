/*
 * Lets the user edit rate and expo for the aileron, elevator and rudder channels of a plane and
 * saves them. The constructor takes planeData and the flight model from the given PlaneModel, lays
 * out the fields, centres the window and, when a setup is given, fills the fields through
 * loadFields. loadFields copies the first transmitter's rate and expo, scaled by 100, into the
 * PlaneData before showing them. onAccept reverses that path: it parses and clamps the text,
 * writes the params file, pushes the values divided by 100 back to that transmitter and writes
 * again.
 */
package com.cyvotia.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.cyvotia.control.FlightModel;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.plane.PlaneModel;
import com.cyvotia.plane.PlaneModel2;

public class SetupDialog extends JDialog {
	FlightModel context = null;
	/**
	 * Shared PlaneData of the setup; loadFields and onAccept write straight into it.
	 */
	public PlaneData rates = null;
	public PlaneModel setup = null;
	private JButton acceptButton = new JButton();
	private JButton cancelButton = new JButton();
	private JLabel ruderLabel = new JLabel();
	private JLabel elevatorLabel = new JLabel();
	private JLabel aileronLabel = new JLabel();
	private JLabel rateLabel = new JLabel();
	private JLabel expoLabel = new JLabel();
	private JTextField ruderRateField = new JTextField();
	private JTextField ruderExpoField = new JTextField();
	private JTextField elevatorRateField = new JTextField();
	private JTextField elevatorExpoField = new JTextField();
	private JTextField aileronRateField = new JTextField();
	private JTextField aileronExpoField = new JTextField();

	public SetupDialog() {
		this(null, "", false, null);
	}

	/**
	 * When setup is null, planeData and context stay unset and the fields are left empty.
	 */
	public SetupDialog(Frame frame, String title, boolean modal, PlaneModel setup) {
		super(frame, title, modal);
		if (setup != null) {
			rates = setup.planeData;
			context = setup.context;
		}
		this.setup = setup;
		try {
			buildLayout();
			// Centring reads the size set by buildLayout, so it must run after it.
			centerOnScreen();
			if (setup != null)
				loadFields();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();

		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// Example: a 334x272 dialog on a 1024x768 screen is placed at (345, 248).
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}
	// Component initialization

	private void buildLayout() throws Exception {
		this.setSize(new Dimension(334, 272));
		this.getContentPane().setLayout(null);
		this.setTitle("Easy Setup");
		acceptButton.setText("Accept");
		acceptButton.setBounds(new Rectangle(220, 195, 79, 25));
		acceptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAccept(e);
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.setBounds(new Rectangle(25, 195, 79, 25));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		ruderLabel.setText("Ruder");
		ruderLabel.setBounds(new Rectangle(25, 40, 70, 35));
		elevatorLabel.setText("Elevator");
		elevatorLabel.setBounds(new Rectangle(25, 90, 65, 30));
		aileronLabel.setText("Aelerons");
		aileronLabel.setBounds(new Rectangle(25, 140, 75, 35));
		rateLabel.setText("Rate [0,100]");
		rateLabel.setBounds(new Rectangle(135, 15, 70, 25));
		expoLabel.setText("Expo [-100,100]");
		expoLabel.setBounds(new Rectangle(245, 10, 90, 30));
		ruderRateField.setBounds(new Rectangle(135, 45, 55, 20));
		ruderExpoField.setBounds(new Rectangle(245, 45, 55, 20));
		elevatorRateField.setBounds(new Rectangle(135, 95, 55, 20));
		elevatorExpoField.setBounds(new Rectangle(245, 95, 55, 20));
		aileronRateField.setBounds(new Rectangle(135, 145, 55, 20));
		aileronRateField.setToolTipText("null");
		aileronExpoField.setBounds(new Rectangle(245, 145, 55, 20));
		this.getContentPane().add(aileronExpoField, null);
		this.getContentPane().add(aileronRateField, null);
		this.getContentPane().add(elevatorExpoField, null);
		this.getContentPane().add(elevatorRateField, null);
		this.getContentPane().add(ruderExpoField, null);
		this.getContentPane().add(ruderRateField, null);
		this.getContentPane().add(expoLabel, null);
		this.getContentPane().add(rateLabel, null);
		this.getContentPane().add(aileronLabel, null);
		this.getContentPane().add(elevatorLabel, null);
		this.getContentPane().add(ruderLabel, null);
		this.getContentPane().add(cancelButton, null);
		this.getContentPane().add(acceptButton, null);
	}

	public void loadFields() {
		try {
			// If context.connection is not a PlaneModel2 the cast throws and the whole transmitter
			// copy is skipped; the fields then show the values already held in rates.
			PlaneModel2 setupX = (PlaneModel2) context.connection;
			rates = setup.planeData;
			// channels: 1 = aileron, 2 = elevator, 4 = rudder
			if (rates.transmitters.length > 0) {
				// Transmitter values are fractions; times 100 gives the number shown, e.g. an expo
				// of 0.3 becomes 30.0. attachSimContext runs only after all six reads succeed.
				rates.aelExpo = rates.transmitters[0].getExpo(1) * 100.0f;
				rates.elevExpo = rates.transmitters[0].getExpo(2) * 100.0f;
				rates.ruderExpo = rates.transmitters[0].getExpo(4) * 100.0f;
				rates.aelRate = rates.transmitters[0].getRate(1) * 100.0f;
				rates.elevRate = rates.transmitters[0].getRate(2) * 100.0f;
				rates.ruderRate = rates.transmitters[0].getRate(4) * 100.0f;
				rates.transmitters[0].attachSimContext(setupX);
			}
		} catch (Exception e) {
		}

		// String concatenation prints each float with a decimal point, so a rate of 100 shows as
		// 100.0.
		aileronRateField.setText("" + rates.aelRate);
		elevatorRateField.setText("" + rates.elevRate);
		ruderRateField.setText("" + rates.ruderRate);
		aileronExpoField.setText("" + rates.aelExpo);
		elevatorExpoField.setText("" + rates.elevExpo);
		ruderExpoField.setText("" + rates.ruderExpo);
	}

	private void onAccept(ActionEvent e) {
		try {
			// Each field is parsed on its own; text that is not a number leaves that value
			// unchanged and does not stop the other fields.
			rates.aelRate = Float.parseFloat(aileronRateField.getText());
		} catch (Exception e2) {
		}
		try {
			rates.elevRate = Float.parseFloat(elevatorRateField.getText());
		} catch (Exception e2) {
		}
		try {
			rates.ruderRate = Float.parseFloat(ruderRateField.getText());
		} catch (Exception e2) {
		}
		try {
			rates.aelExpo = Float.parseFloat(aileronExpoField.getText());
		} catch (Exception e2) {
		}
		try {
			rates.elevExpo = Float.parseFloat(elevatorExpoField.getText());
		} catch (Exception e2) {
		}
		try {
			rates.ruderExpo = Float.parseFloat(ruderExpoField.getText());
		} catch (Exception e2) {
		}

		// Rates are clamped to [0,150] and expos to [-100,100]; e.g. a typed rate of 200 is stored
		// as 150 and -5 as 0.
		if (rates.aelRate > 150)
			rates.aelRate = 150;
		if (rates.aelRate < 0)
			rates.aelRate = 0;
		if (rates.elevRate > 150)
			rates.elevRate = 150;
		if (rates.elevRate < 0)
			rates.elevRate = 0;
		if (rates.ruderRate > 150)
			rates.ruderRate = 150;
		if (rates.ruderRate < 0)
			rates.ruderRate = 0;

		if (rates.aelExpo > 100)
			rates.aelExpo = 100;
		if (rates.aelExpo < -100)
			rates.aelExpo = -100;
		if (rates.elevExpo > 100)
			rates.elevExpo = 100;
		if (rates.elevExpo < -100)
			rates.elevExpo = -100;
		if (rates.ruderExpo > 100)
			rates.ruderExpo = 100;
		if (rates.ruderExpo < -100)
			rates.ruderExpo = -100;

		// The clamped values are written before the transmitter is touched, so they reach the
		// params file even if the block below throws.
		rates.writeParamsSectioned(context.customPath, context.paramsFile);

		try {
			// A setup that is not a PlaneModel2 throws at this cast, and the transmitter update
			// and second write are skipped.
			PlaneModel2 setupX = (PlaneModel2) setup;
			if (rates.transmitters.length > 0) {
				// Dividing by 100 returns to fractions: an expo of 30 becomes 0.3, matching the
				// scaling in loadFields.
				rates.transmitters[0].setExpo(1, rates.aelExpo / 100.0f);
				rates.transmitters[0].setExpo(2, rates.elevExpo / 100.0f);
				rates.transmitters[0].setExpo(4, rates.ruderExpo / 100.0f);

				rates.transmitters[0].setRate(1, rates.aelRate / 100.0f);
				rates.transmitters[0].setRate(2, rates.elevRate / 100.0f);
				rates.transmitters[0].setRate(4, rates.ruderRate / 100.0f);

				// saveParams puts the six new values into the section cache, which is then written again.
				rates.transmitters[0].saveParams();

				rates.writeParamsSectioned(context.customPath, context.paramsFile);
			}
		} catch (Exception e2) {
		}

		this.dispose();
	}

	private void onCancel(ActionEvent e) {
		// Cancel writes nothing to the file; rates keeps the values loadFields put there.
		this.dispose();
	}
}
