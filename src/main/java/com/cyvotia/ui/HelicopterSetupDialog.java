/*
 * Shows and edits helicopter settings (cyclic and tail rotor gains, governor RPM, weight, rotor
 * diameter and inertia) in a Swing dialog. The constructor casts model.connection two ways. As a
 * ModelBase, it reads params.txt and copies the values into the fields through populateFields. As
 * a PlaneModel2, it copies transmitter rates and expos into planeData and fills the fields from
 * the transmitters, governors, the first MainRotor part and modelMass. buildUi gives each
 * component a fixed position and wires the buttons. On Accept every field is parsed and clamped,
 * and when params is set the values are saved to params.txt and read back; the dialog then
 * disposes.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.MainRotor;
import com.cyvotia.heli.ModelBase;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.plane.PlaneModel2;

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

public class HelicopterSetupDialog
    extends JDialog {
  private JTextField cyclicsGainField = new JTextField();
  private JLabel cyclicsGainLabel = new JLabel();
  private JLabel tailRotorGainLabel = new JLabel();
  private JTextField tailRotorGainField = new JTextField();
  private JLabel rotorInertiaLabel = new JLabel();
  private JTextField rotorInertiaField = new JTextField();
  private JLabel governorRpmLabel = new JLabel();
  private JTextField governorRpmField = new JTextField();
  private JLabel weightLabel = new JLabel();
  private JTextField weightField = new JTextField();
  private JLabel rotorDiameterLabel = new JLabel();
  private JTextField rotorDiameterField = new JTextField();
  private JLabel messageLabel = new JLabel();
  private JButton acceptButton = new JButton();
  private JButton cancelButton = new JButton();

  /**
   * Set from the constructor argument; only its connection object is read, to choose the loading
   * path.
   */
  FlightModel context = null;
  /**
   * Non-null only when the connection is a ModelBase, because a failed cast throws before the
   * assignment. onAccept saves values only in that case.
   */
  public ModelBase params= null;
  PlaneModel2 planeModel= null;
  PlaneData planeData= null;
  /**
   * Reset to false at the start of the ModelBase path and set true only when the PlaneModel2 path
   * runs to its end without an exception.
   */
  boolean loaded = false;

  /**
   * Creates a non-modal dialog with no owner and an empty title; buildUi later sets the title to
   * "Helicopter Setup".
   */
  public HelicopterSetupDialog() {
    this( null, "", false,null );
  }

  /**
   * model.connection is cast twice. The cast that does not match throws and is caught, which
   * leaves that field null. With a null model both blocks fail and the fields stay empty.
   */
  public HelicopterSetupDialog( Frame frame, String title, boolean modal ,FlightModel model) {
    super( frame, title, modal );
    context = model;
    try {
    	params = (ModelBase)model.connection;
      loaded = false;

      // The file path is model path + model type + "/params.txt". Reading the file before
      // populateFields makes the fields show what is in the file. Any exception skips the rest of
      // this block silently.
      params.readParams( params.getModelPath() + params.getModelType() + "/params.txt" );
      populateFields();
    }
    catch (Exception ex) {
    }
    try {
    	planeModel = (PlaneModel2)model.connection;

        	planeData = planeModel.planeData;        
	        if(planeData.transmitters != null && planeData.transmitters.length >0){
	        	// Transmitter rates and expos are shown as percentages; for example, an expo of 0.8
	        	// becomes 80. Only channels 1, 2 and 4 are read.
	        	planeData.aelRate = 100*planeData.transmitters[0].getRate(1);
	        	planeData.elevRate =   100*planeData.transmitters[0].getRate(2);
	        	planeData.ruderRate =    100*planeData.transmitters[0].getRate(4);
	        	planeData.aelExpo =   100*planeData.transmitters[0].getExpo(1);
	        	planeData.elevExpo = 100*planeData.transmitters[0].getExpo(2) ;
	        	planeData.ruderExpo = 100*planeData.transmitters[0].getExpo(4);   
	        	// The two gain fields show the expos of channels 2 and 4 as percentages, the same
	        	// numbers just stored in elevExpo and ruderExpo.
	        	cyclicsGainField.setText(""+ 100*planeData.transmitters[0].getExpo(2));
	        	tailRotorGainField.setText(""+ 100*planeData.transmitters[0].getExpo(4));
	        	planeData.transmitters[0].attachSimContext(planeModel);
	        }
	        // Only the first governor's RPM is shown.
	        if(planeData.governors != null && planeData.governors.length >0){
	        	governorRpmField.setText(""+ planeData.governors[0].getRpm());
	        }
	        MainRotor gMR=null;
	        if(planeData.modelParts!=null){
	        	// Picks the first part that casts to MainRotor. A part of another type throws
	        	// ClassCastException, which is caught, and the loop moves on. A null part casts to
	        	// null and fails the break test, so the search continues.
	        	for(int i=0;i<planeData.modelParts.length;i++){
	        		try{
	        		gMR=(MainRotor)planeData.modelParts[i];
	        		if(gMR!=null)break;
	        		}catch(Exception e){}
	        	}
	        	if(gMR!=null	){
	        		// The diameter is shown scaled by 2.54; a stored diameter of 20 appears as
	        		// 50.8.
	        		rotorDiameterField.setText(""+gMR.getDiameter()*2.54f);
	        		rotorInertiaField.setText(""+gMR.getInertia());
	        	}
	        }
	        weightField.setText(""+planeData.modelMass);

        loaded = true;

    }
    catch (final Exception ex) {
    }
    
    // buildUi must run before centerOnScreen, because centering uses the 444x282 size that buildUi
    // sets. Unlike the loading blocks, a failure here is printed.
    try {
      buildUi();
      centerOnScreen();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  void centerOnScreen() {

    // Sizes are clamped to the screen so the computed location is never negative. The clamp
    // changes only the Dimension copy returned by getSize, not the dialog itself. For a 1920x1080
    // screen and a 444x282 dialog, the location is (738, 399).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension dialogSize = getSize();

    if ( dialogSize.height > screenSize.height ) {
      dialogSize.height = screenSize.height;
    }
    if ( dialogSize.width > screenSize.width ) {
      dialogSize.width = screenSize.width;
    }
    setLocation((screenSize.width - dialogSize.width) / 2,
                (screenSize.height - dialogSize.height) / 2);
  }

  private void buildUi() throws Exception {
    this.setSize(new Dimension(444, 282));
    // With a null layout, every component needs explicit bounds or it is not seen.
    this.getContentPane().setLayout(null);
    this.setTitle("Helicopter Setup");
    cyclicsGainField.setBounds(new Rectangle(145, 45, 55, 20));
    cyclicsGainField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCyclicsAction(e);
      }
    });
    cyclicsGainLabel.setText("Cyclics gain %");
    cyclicsGainLabel.setBounds(new Rectangle(20, 40, 130, 30));
    tailRotorGainLabel.setText("Tail Rotor Gain %");
    tailRotorGainLabel.setBounds(new Rectangle(235, 40, 145, 25));
    tailRotorGainField.setBounds(new Rectangle(355, 40, 55, 20));
    rotorInertiaLabel.setText("Rotor Inertia %");
    rotorInertiaLabel.setBounds(new Rectangle(235, 85, 115, 20));
    rotorInertiaField.setBounds(new Rectangle(355, 85, 55, 20));
    governorRpmLabel.setText("Governor RPM ");
    governorRpmLabel.setBounds(new Rectangle(20, 90, 115, 20));
    governorRpmField.setBounds(new Rectangle(145, 90, 55, 20));
    weightLabel.setText("Weight ");
    weightLabel.setBounds(new Rectangle(20, 130, 105, 15));
    weightField.setBounds(new Rectangle(145, 130, 55, 20));
    rotorDiameterLabel.setText("Rotor diameter ");
    rotorDiameterLabel.setBounds(234, 125, 120, 20);
    rotorDiameterField.setBounds(new Rectangle(355, 125, 55, 20));
    rotorDiameterField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onDiameterAction(e);
      }
    });
    messageLabel.setForeground(Color.red);
    messageLabel.setBounds(new Rectangle(400, 350, 145, 35));
    // Accept parses, clamps and saves the fields; Cancel only disposes the dialog.
    acceptButton.setText("Accept");
    acceptButton.setBounds(new Rectangle(295, 190, 115, 30));
    acceptButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onAccept(e);
      }
    });
    cancelButton.setText("Cancel");
    cancelButton.setBounds(new Rectangle(25, 190, 110, 30));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    this.getContentPane().add(cancelButton, null);
    this.getContentPane().add(acceptButton, null);
    this.getContentPane().add(messageLabel, null);
    this.getContentPane().add(rotorDiameterField, null);
    this.getContentPane().add(rotorDiameterLabel, null);
    this.getContentPane().add(weightField, null);
    this.getContentPane().add(weightLabel, null);
    this.getContentPane().add(governorRpmField, null);
    this.getContentPane().add(governorRpmLabel, null);
    this.getContentPane().add(rotorInertiaField, null);
    this.getContentPane().add(rotorInertiaLabel, null);
    this.getContentPane().add(tailRotorGainField, null);
    this.getContentPane().add(tailRotorGainLabel, null);
    this.getContentPane().add(cyclicsGainLabel, null);
    this.getContentPane().add(cyclicsGainField, null);
  }

  private void onCyclicsAction(ActionEvent e) {
  }

  private void onDiameterAction(ActionEvent e) {
  }

  /**
   * Closes without writing anything, so edited fields are discarded.
   */
  private void onCancel(ActionEvent e) {
    this.dispose();
  }

  private void onAccept(ActionEvent e) {
    float cyclicsGain=0;
    float tailRotorGain=0;
    float governorRpm=0;
    float weight=0;
    float rotorDiameter=0;
    float rotorInertia=0;
try{
      // Each value is set to 50 before parsing, so empty or non-numeric text falls back to 50 and
      // is then clamped. For example, a weight of "abc" becomes 50 and is then clamped to 12.
      cyclicsGain = 50;
      cyclicsGain = (float)Double.parseDouble(cyclicsGainField.getText());
    }	catch(Exception ex){}
    if (cyclicsGain < 1)
      cyclicsGain = 1;
    if (cyclicsGain > 1000)
      cyclicsGain = 1000;
try{
    tailRotorGain = 50;
    tailRotorGain = (float)Double.parseDouble(tailRotorGainField.getText());}	catch(Exception ex){}
    if (tailRotorGain < 1)
      tailRotorGain = 1;
    if (tailRotorGain > 1000)
      tailRotorGain = 1000;
try{
    governorRpm = 50;
    governorRpm = (float)Double.parseDouble(governorRpmField.getText());}	catch(Exception ex){}
    // Governor RPM has only a lower bound here. An empty field gives 50, which is raised to 1000.
    // The upper bound is applied below, from params.topRpm.
    if (governorRpm < 1000)
      governorRpm = 1000;
try{
    weight = 50;
    weight = (float)Double.parseDouble(weightField.getText());
}	catch(Exception ex){}
    if (weight < .1f)
      weight = .1f;
    if (weight > 12)
      weight = 12.0f;
try{
    rotorDiameter = 50;
    rotorDiameter = (float)Double.parseDouble(rotorDiameterField.getText());}	catch(Exception ex){}
    if (rotorDiameter < .1f)
      rotorDiameter = .1f;
    if (rotorDiameter > 5.0f)
      rotorDiameter = 5.0f;
try{
    rotorInertia = 50;
    rotorInertia = (float)Double.parseDouble(rotorInertiaField.getText());
}	catch(Exception ex){}
    if (rotorInertia < 1)
      rotorInertia = 1;
    if (rotorInertia > 1000)
      rotorInertia = 1000;
    if (params != null) {
      params.cyclicPower = cyclicsGain;
      params.tailRotorPower = tailRotorGain;

      // This cap runs after the floor of 1000, so a topRpm below 1000 wins.
      if (governorRpm > params.topRpm )
        governorRpm = params.topRpm;
      params.governorRpm = governorRpm;
      params.modelWeight = weight;
      params.mainBladesDiam = rotorDiameter;
      params.rotorInertia = rotorInertia;
      System.out.println(params.getModelPath() + params.getModelType() + "/params.txt") ;
      // Writing and then reading the same file back leaves params holding the values as parsed
      // from the saved file.
      params.writeParams( params.getModelPath() + params.getModelType() + "/params.txt" );
      params.readParams( params.getModelPath() + params.getModelType() + "/params.txt" );
    }
    if(planeModel!=null){
    }
    // The dialog closes whether or not anything was saved.
    dispose();
  }

  /**
   * Copies the raw params values into the fields, with no percentage or 2.54 scaling. Needs params
   * to be non-null; the constructor calls this inside its try block.
   */
  public void populateFields() {
    cyclicsGainField.setText(""+params.cyclicPower);
    tailRotorGainField.setText(""+params.tailRotorPower);
    governorRpmField.setText(""+params.governorRpm);
    weightField.setText(""+params.modelWeight);
    rotorDiameterField.setText(""+params.mainBladesDiam);
    rotorInertiaField.setText(""+params.rotorInertia);
  }
}
