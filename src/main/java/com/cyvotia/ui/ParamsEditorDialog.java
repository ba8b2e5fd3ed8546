/*
 * A dialog lets the user edit a model parameter text file under config.customPath in a scrollable
 * editor pane. The plane property file is used when it exists and cameraPitch is exactly 1;
 * otherwise paramsFile is used. Accept writes the text back using the same test and reloads the
 * model: first as a ModelBase, then on any failure as a PlaneModel, and finally rebuilds it if it
 * is a PlaneModel2. Restore Defaults only reloads the editor text from paramsFile plus ".bkp".
 * autoStart is cleared while the dialog is open and restored by Accept, Cancel or closing the
 * window.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.heli.ModelBase;
import com.cyvotia.heli.RCModel;
import com.cyvotia.plane.PlaneModel;
import com.cyvotia.plane.PlaneModel2;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ParamsEditorDialog extends JDialog {

	FlightModel config = null;

	private JButton acceptButton = new JButton();
	private JButton cancelButton = new JButton();
	private JScrollPane scrollPane = new JScrollPane();
	private JEditorPane editorPane = new JEditorPane();
	private JButton restoreButton = new JButton();
	private JLabel hintLabel = new JLabel();
	private JLabel pathLabel = new JLabel();

	public ParamsEditorDialog() {
		this(null, "", false, null);
	}

	/**
	 * A null config is tolerated at construction, but the handlers need it non-null. autoStart stays false
	 * while the dialog is open and is set back to true on Accept, Cancel or window close.
	 */
	public ParamsEditorDialog(Frame frame, String title, boolean modal, FlightModel config) {
		super(frame, title, modal);
		this.config = config;
		if (config != null) {
			config.autoStart = false;
		}
		try {
			initComponents();
			centerOnScreen();
			System.out.println(config.customPath + config.paramsFile);
			// Both conditions must hold. With cameraPitch at 0.5, paramsFile is edited even if the
			// property file exists. Accept repeats this test, so the text returns to the file it
			// came from as long as neither input changes meanwhile.
			if (fileExists(config.customPath + config.planePropFile) && config.cameraPitch == 1f) {
				editorPane.setText(SceneUtil.readTextResource(config.customPath + config.planePropFile));
			}
			else {
				editorPane.setText(SceneUtil.readTextResource(config.customPath + config.paramsFile));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The method returns false for a missing path, a directory, or any exception raised while
	 * checking.
	 */
	public boolean fileExists(String path) {
		try {
			File expectedFile = new File(path);
			if (expectedFile.exists() && expectedFile.isFile()) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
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

	private void initComponents() throws Exception {
		// The size is set first because centerOnScreen, called right after, reads it.
		this.setSize(new Dimension(509, 440));
		this.getContentPane().setLayout(null);
		this.setTitle("Advanced Setup");
		acceptButton.setText("Accept");
		acceptButton.setBounds(new Rectangle(400, 370, 79, 25));
		// Closing from the title bar restores autoStart too, but unlike Accept it writes nothing.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				config.autoStart = true;
			}
		});
		acceptButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAcceptClicked(e);
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.setBounds(new Rectangle(30, 370, 79, 25));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancelClicked(e);
			}
		});
		scrollPane.setBounds(new Rectangle(20, 45, 460, 310));
		editorPane.setBorder(BorderFactory.createBevelBorder(0));
		restoreButton.setText("Restore Defaults");
		restoreButton.setBounds(new Rectangle(175, 370, 140, 25));
		restoreButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRestoreClicked(e);
			}
		});
		hintLabel.setText("Edit params.txt model file");
		hintLabel.setBounds(new Rectangle(25, 10, 155, 25));
		pathLabel.setBounds(new Rectangle(200, 10, 280, 20));
		// Placing the editor in the viewport makes long files scroll inside the 460 by 310 area.
		scrollPane.getViewport().add(editorPane, null);
		this.getContentPane().add(pathLabel, null);
		this.getContentPane().add(hintLabel, null);
		this.getContentPane().add(restoreButton, null);
		this.getContentPane().add(scrollPane, null);
		this.getContentPane().add(cancelButton, null);
		this.getContentPane().add(acceptButton, null);
	}

	public void refresh() {}

	private void onAcceptClicked(ActionEvent e) {
		// Apply changes then close the window
		if (fileExists(config.customPath + config.planePropFile) && config.cameraPitch == 1f) {
			SceneUtil.writeTextResource(config.customPath + config.planePropFile, editorPane.getText());
		} else {
			SceneUtil.writeTextResource(config.customPath + config.paramsFile, editorPane.getText());
		}
		RCModel m = (RCModel) config.connection;
		try {
			// Any exception here, including the ClassCastException thrown for a model that is not
			// a ModelBase, sends control to the PlaneModel branch.
			ModelBase heliModel = (ModelBase) m;
			heliModel.readParams(config.customPath + config.paramsFile);
		} catch (Exception e2) {
			PlaneModel planeModel = (PlaneModel) m;
			// With the property file in use, the parameters are regenerated from customPath;
			// otherwise paramsFile is loaded directly.
			if (fileExists(config.customPath + config.planePropFile) && config.cameraPitch == 1f) {
				planeModel.modelState.generateParams(config.customPath);
			}
			else {
				planeModel.modelState.loadParams(config.customPath, config.paramsFile);
			}
		}
		try {
			// Only a PlaneModel2 passes this cast. For other models the exception is swallowed and
			// this step is skipped.
			PlaneModel2 pm2 = (PlaneModel2)m;
			pm2.attach(pm2);
			pm2.rebuild();
			pm2.refresh();
		} catch (Exception e3) {}
		// autoStart is set back only after the write and the reload, and any exception from the
		// PlaneModel branch escapes first and leaves it false.
		config.autoStart = true;
		dispose();
	}

	private void onCancelClicked(ActionEvent e) {
		config.autoStart = true;
		dispose();
	}

	private void onRestoreClicked (ActionEvent e)
	{
		// This only replaces the editor text. Nothing reaches disk until Accept, and if the backup
		// fails to load, the current text stays.
		System.out.println("Loading config file " + (config.customPath + config.paramsFile + ".bkp"));
		try	{
			editorPane.setText(SceneUtil.readTextResource(config.customPath + config.paramsFile + ".bkp"));
		}
		catch (Exception e2) {
			System.out.println("Load params backup exception: " + e2);
		}
	}
}
