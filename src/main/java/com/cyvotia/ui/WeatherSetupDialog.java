/*
 * Edits the weather values of the Landscape held in FlightModel.mainMenu. The constructor copies
 * the current thermal and wind values into six text fields. Accept parses each field, falls back
 * to a default when parsing fails, clamps the result to a fixed range and stores it into that same
 * Landscape object. It then writes the object to landscape-params.txt in the model's texturePath
 * and reads the file back. Cancel closes without storing anything.
 */
package com.cyvotia.ui;

import java.awt.Color;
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
import com.cyvotia.heli.Landscape;

public class WeatherSetupDialog extends JDialog {
	private JTextField thermalSpeedField = new JTextField();
	private JLabel thermalSpeedLabel = new JLabel();
	private JLabel turbulenceLabel = new JLabel();
	private JTextField turbulenceField = new JTextField();
	private JLabel windTurbulenceLabel = new JLabel();
	private JTextField windTurbulenceField = new JTextField();
	private JLabel windSpeedLabel = new JLabel();
	private JTextField windSpeedField = new JTextField();
	private JLabel windDirectionLabel = new JLabel();
	private JTextField windDirectionField = new JTextField();
	private JLabel windGustLabel = new JLabel();
	private JTextField windGustField = new JTextField();
	private JLabel errorLabel = new JLabel();
	private JButton acceptButton = new JButton();
	private JButton cancelButton = new JButton();
	 /**
	  * Needed by onAccept for the directory the parameter file is written to.
	  */
	 FlightModel host = null;
	public Landscape params = null;

	/**
	 * Construct the dialog
	 */
	public WeatherSetupDialog() {
		this(null, "", false, null);
	}

	/**
	 * Construct the dialog
	 */
	public WeatherSetupDialog(Frame  frame,   String  title,  boolean  modal, FlightModel model)  {
		super(frame, title, modal);
		host = model;
		// With a null model params stays null and the fields are left empty. params refers to
		// model.mainMenu itself, so Accept changes that object directly.
		if (model != null)
			params = model.mainMenu;
		try {
			initComponents();
			this.centerOnScreen();
			// Fields are filled only after initComponents has created and placed them, and values
			// appear as Java float text, such as 2.5 or 0.0.
			thermalSpeedField.setText(""+params.thermalSpeed);
			turbulenceField.setText(""+params.thermalTurbulence);
			windTurbulenceField.setText(""+params.windTurbulence);
			windSpeedField.setText(""+params.windSpeed);
			windDirectionField.setText(""+params.windDirection);
			windGustField.setText(""+params.windGusts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same centring as the other dialogs: 444x282 on a 1280x1024 screen gives (418, 371).
	 */
	void centerOnScreen() {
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
	}

	/**
	 * Component initialization
	 *
	 * @throws Exception
	 */
	private void initComponents() throws Exception  {
		// Fixed bounds in a null layout; the Cancel and Accept row sits at y=190 inside the
		// 282-pixel-high window.
		this.setSize(new Dimension(444, 282));
		getContentPane().setLayout(null);
		setTitle("Weather Setup");
		thermalSpeedField.setBounds(new Rectangle(145, 45, 55, 20));
		thermalSpeedField.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onThermalEnter(e);
			}
		});
		thermalSpeedLabel.setText("Thermal Speed");
		thermalSpeedLabel.setBounds(new Rectangle(20, 40, 130, 30));
		turbulenceLabel.setText("Turbulence %");
		turbulenceLabel.setBounds(new Rectangle(235, 40, 145, 25));
		turbulenceField.setBounds(new Rectangle(355, 40, 55, 20));
		windTurbulenceLabel.setText("Wind Turbulence %");
		windTurbulenceLabel.setBounds(new Rectangle(235, 85, 115, 20));
		windTurbulenceField.setBounds(new Rectangle(355, 85, 55, 20));
		windSpeedLabel.setText("Wind Speed (m/s)");
		windSpeedLabel.setBounds(new Rectangle(20, 90, 115, 20));
		windSpeedField.setBounds(new Rectangle(145, 90, 55, 20));
		windDirectionLabel.setText("Wind Direction (deg)");
		windDirectionLabel.setBounds(new Rectangle(20, 130, 105, 15));
		windDirectionField.setBounds(new Rectangle(145, 130, 55, 20));
		windGustLabel.setText("Wind Gust %");
		windGustLabel.setBounds(new Rectangle(240, 125, 120, 20));
		windGustField.setBounds(new Rectangle(355, 125, 55, 20));
		windGustField.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onGustEnter(e);
			}
		});
		errorLabel.setForeground(Color.red);
		errorLabel.setBounds(new Rectangle(400, 350, 145, 35));
		acceptButton.setText("Accept");
		acceptButton.setBounds(new Rectangle(295, 190, 115, 30));
		acceptButton.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onAccept(e);
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.setBounds(new Rectangle(25, 190, 110, 30));
		cancelButton.addActionListener(new ActionListener()   {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		getContentPane().add(cancelButton, null);
		getContentPane().add(acceptButton, null);
		getContentPane().add(errorLabel, null);
		getContentPane().add(windGustField, null);
		getContentPane().add(windGustLabel, null);
		getContentPane().add(windDirectionField, null);
		getContentPane().add(windDirectionLabel, null);
		getContentPane().add(windSpeedField, null);
		getContentPane().add(windSpeedLabel, null);
		getContentPane().add(windTurbulenceField, null);
		getContentPane().add(windTurbulenceLabel, null);
		getContentPane().add(turbulenceField, null);
		getContentPane().add(turbulenceLabel, null);
		getContentPane().add(thermalSpeedLabel, null);
		getContentPane().add(thermalSpeedField, null);
	}

 private void onThermalEnter(ActionEvent e) {
 }

 private void onGustEnter(ActionEvent e) {
 }

 private void onCancel(ActionEvent e) {
	 // Disposes without reading the fields, so edits are dropped and params keeps its earlier
	 // values.
	 this.dispose();
 }

 private void onAccept(ActionEvent e) {

	 // One variable serves every field, so each try first stores that field's fallback; if parsing
	 // throws, the fallback is kept rather than the previous field's value.
	 float f = 0;
	 try { 
		 f = 0.0f; 
		 f = (float) Double.parseDouble(thermalSpeedField.getText()); 
	 }  catch(Exception ee) { }
	 
	 // Thermal speed: fallback 0, range [-1000, 1000], so 1500 is stored as 1000.
	 if (f < -1000) f = -1000; if (f > 1000) f = 1000; 
	 params.thermalSpeed = f; try 
	 { f = 50.0f; f = (float) Double.parseDouble(turbulenceField.getText()); } catch(Exception ee) { }; 
	 if (f < -100) f = -100; if (f > 100) f = 100; 
	 params.thermalTurbulence = f; 
	 try {f = 0.0f; f = (float) Double.parseDouble(windSpeedField.getText()); }  
	 catch(Exception ee) { }; 
	 // Wind speed: fallback 0; negative values become 0 and anything above 100 becomes 100.
	 if (f < 0) f = 0; 
	 if (f > 100) f = 100; 
	 params.windSpeed = f; 
	 try { f = 0.0f; f = (float) Double.parseDouble(windDirectionField.getText()); } 
	 catch(Exception ee) { }; 
	 // Direction is limited to [-360, 360] without wrapping, so 400 becomes 360 while -90 stays
	 // -90.
	 if (f < -360) f = -360; if (f > 360) f = 360; 
	 params.windDirection = f; 
	 try { f = 0.0f; f = (float) Double.parseDouble(windGustField.getText()); }  
	 catch(Exception ee) { }; 
	 // Gusts, like wind turbulence below, fall back to 0 and are limited to [0, 100].
	 if (f < 0) f = 0; if (f > 100) f = 100; 
	 params.windGusts = f; 
	 try { f = 0.0f; f = (float) Double.parseDouble(windTurbulenceField.getText());  } 
	 catch(Exception ee) { }; 
	 if (f < 0) f = 0; if (f > 100) f = 100; 
	 params.windTurbulence = f; 
	 System.out.println(host.texturePath+"/"+"params.txt");
	 // The file sits directly in texturePath; writing and then reading it back leaves params
	 // holding whatever readParams parses from the saved text.
	 params.writeParams(host.texturePath+"/"+"landscape-params.txt");
	 params.readParams(host.texturePath+"/"+"landscape-params.txt");
	 dispose();
 }
}
