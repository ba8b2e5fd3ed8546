/*
 * Shows a licence activation window whose controls depend on LicenceManager state. The constructor
 * builds a fixed-position layout, centres it, then hides either the code entry or the deactivation
 * controls according to isActivated(). Activate passes the typed code to LicenceManager.activate
 * and, on success, hides the entry controls and retitles the parent frame. De-Activate calls
 * LicenceManager.deactivate once and displays the number it returns, and Return disposes the
 * window.
 */
package com.cyvotia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import com.cyvotia.core.LicenceManager;

public class ActivationDialog extends JDialog {

	private JLabel codeLabel = new JLabel();
	private JTextField codeField = new JTextField();
	private JButton activateButton = new JButton();
	private JButton returnButton = new JButton();
	private JLabel noteLabel = new JLabel();
	private JLabel messageLabel = new JLabel();
	/**
	 * One instance per dialog, and every licence query and change in this window goes through it.
	 */
	private LicenceManager licence = new LicenceManager();
	private JButton deactivateButton = new JButton();
	private JSeparator separator = new JSeparator();
	private JLabel relocateNoteLabel = new JLabel();
	private JLabel deactivationLabel = new JLabel();
	private JLabel computerIdLabel = new JLabel();
	private JLabel purchaseLabel = new JLabel();

	/**
	 * Kept so onActivate can retitle the owning window; stays null when the no-argument
	 * constructor is used.
	 */
	Frame parentFrame = null;
	/**
	 * Construct the dialog
	 */
	public ActivationDialog() {
		this(null, "", false);
	}

	public ActivationDialog(Frame  frame,   String  title,  boolean  modal)   {
		super(frame, title, modal);
		parentFrame = frame;
		// A failure while building components is only printed, so the dialog still opens with
		// whatever was set up before the exception.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Centring uses the size set in initComponents, capped to the screen so the offsets never
		// go negative; a 1280x720 screen and the 749x581 dialog give (265, 69).
		Dimension   screenSize  = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension   size        = this.getSize();
		if(size.height > screenSize.height)   {
			size.height = screenSize.height;
		}
		if(size.width > screenSize.width)   {
			size.width = screenSize.width;
		}
		this.setLocation((screenSize.width - size.width) / 2, (screenSize.height 
		         - size.height) / 2);
		// Blanks the purchase text assigned in initComponents, so that label shows nothing in
		// either state.
		purchaseLabel.setText("");
		// Activated: hide the code entry and Activate button, leaving De-Activate available. Not
		// activated: hide De-Activate and its note, and show the computer ID used to obtain a
		// code.
		if(licence.isActivated()) {
			messageLabel.setText("Program activated");

			codeLabel.hide();
			activateButton.hide();
			codeField.hide();

		} else {
			deactivateButton.hide();
			relocateNoteLabel.hide();
			computerIdLabel.setText("Get activation code from www.vendor-site.example using computer ID:" + licence.getComputerId());
			messageLabel.setText("Go to www.vendor-site.example for purchase details.");
		}


	}

	/**
	 * Component initialization
	 *
	 * @throws Exception
	 */
	private void initComponents() throws Exception  {
		this.setSize(new Dimension(749, 581));
		// Each component keeps the bounds set below; with a null layout the first component added
		// is painted on top, so computerIdLabel (y 25 to 50) covers the top of codeLabel (y 40 to
		// 85).
		getContentPane().setLayout(null);
		codeLabel.setText("Registration code:");
		codeLabel.setBounds(new Rectangle(45, 40, 635, 45));
		codeField.setBounds(new Rectangle(40, 90, 140, 25));
		activateButton.setText("Activate");
		activateButton.setBounds(new Rectangle(40, 135, 140, 25));
		activateButton.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onActivate(e);
			}
		});
		returnButton.setText("Return");
		returnButton.setBounds(new Rectangle(575, 460, 145, 25));
		returnButton.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onReturn(e);
			}
		});
		noteLabel.setBounds(new Rectangle(20, 365, 685, 25));
		messageLabel.setBounds(new Rectangle(30, 405, 695, 30));
		messageLabel.setForeground(Color.red);
		messageLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
		deactivateButton.setText("De-Activate");
		deactivateButton.setBounds(new Rectangle(35, 295, 150, 25));
		deactivateButton.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onDeactivate(e);
			}
		});
		separator.setBounds(new Rectangle(35, 210, 680, 15));
		relocateNoteLabel.setText("Use De-Activate when relocating the licence for use on another computer.");
		relocateNoteLabel.setBounds(new Rectangle(40, 265, 650, 25));
		deactivationLabel.setBounds(new Rectangle(35, 235, 630, 25));
		computerIdLabel.setBounds(new Rectangle(45, 25, 695, 25));
		purchaseLabel.setText("You can purchase a license for ClearView at www.vendor-site.example");
		purchaseLabel.setBounds(new Rectangle(40, 180, 665, 25));
		purchaseLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
		purchaseLabel.setForeground(Color.blue);
		getContentPane().add(purchaseLabel, null);
		getContentPane().add(computerIdLabel, null);
		getContentPane().add(deactivationLabel, null);
		getContentPane().add(relocateNoteLabel, null);
		getContentPane().add(separator, null);
		getContentPane().add(deactivateButton, null);
		getContentPane().add(messageLabel, null);
		getContentPane().add(noteLabel, null);
		getContentPane().add(returnButton, null);
		getContentPane().add(activateButton, null);
		getContentPane().add(codeField, null);
		getContentPane().add(codeLabel, null);
	}

	private void onActivate(ActionEvent e) {
		String codeNumber = codeField.getText();
		System.out.println("<2568>" + codeNumber);
		// On success the entry controls and computer ID are hidden and repaint() refreshes the
		// window, while the message and frame title ask the user to restart.
		if(licence.activate(codeNumber)) {
			messageLabel.setText("Activated, Restart to continue");
			parentFrame.setTitle("Restart the program to complete the activation process.");
			codeLabel.hide();
			activateButton.hide();
			codeField.hide();
			computerIdLabel.hide();
			repaint();
		} else {
			messageLabel.setText("Invalid activation number");
		}
	}

	private void onReturn(ActionEvent e) {
		dispose();
	}

	private void onDeactivate(ActionEvent e) {
		// deactivate() is called once per click and its return value is shown so the user can
		// write it down; hiding the button next prevents a second call.
		deactivationLabel.setText("Your deactivation number is: " + licence.deactivate() + " Write down and save this number");
		messageLabel.setText("Program de-activated");
		deactivateButton.hide();
		relocateNoteLabel.setText("Login to vendor-site.example and enter the deactivation number to reset your account.");
		repaint();
		// Clears any code typed earlier; this handler does not show the hidden entry controls
		// again.
		codeField.setText("");
	}
}
