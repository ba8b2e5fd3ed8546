/*
 * Shows a list of item names with a preview image and a status line, and returns the chosen name
 * through the caller's setResult array. The constructor clears setResult[0], then builds the
 * window only when items and setResult are both non-null. buildLayout ends with setVisible(true),
 * so for a modal dialog the constructor returns only after the dialog is disposed. Each selection
 * goes through refreshPreview, which loads a preview from disk and asks the flight model whether
 * the item may be loaded. Load writes the selected name into setResult[0]; Cancel writes null.
 */
package com.cyvotia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.cyvotia.control.FlightModel;

public class LoadDialog extends JDialog {
	private JScrollPane modelScroll = new JScrollPane();
	private JButton cancelButton = new JButton();
	private JLabel statusLabel;
	private ImageCanvas imagePanel;
	private JButton loadButton = new JButton();
	private JList modelList = new JList();
	private DefaultListModel listModel;
	private Color defaultForeground = null;

	/**
	 * Chooses the title and preview folder: 0 flying field (sky path), 1 helicopter, 2 plane.
	 */
	int mode = 0;

	FlightModel context = null;
	String[] items = null;
	/**
	 * Caller-owned result array; element 0 is the only one read or written.
	 */
	String[] setResult = null;

	public LoadDialog() {
		this(null, null, "", false, null, null, 0);
	}

	public LoadDialog(FlightModel cnt, Frame frame, String title, boolean modal, String[] items, String[] setResult,
			int mode) {
		super(frame, title, modal);
		context = cnt;
		this.mode = mode;
		this.items = items;
		this.setResult = setResult;
		// Cleared first so that closing the window without pressing either button leaves null for
		// the caller.
		if (setResult != null && setResult.length > 0)
			setResult[0] = null;
		if (items == null)
			return;
		if (setResult == null)
			return;

		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Component initialization
	private void buildLayout() throws Exception {
		setSize(533, 265);
		Dimension frameSize = getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// Example: a 533x265 dialog on a 1920x1080 screen is placed at (693, 407).
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		// Null layout: every component is placed by the absolute bounds set below.
		getContentPane().setLayout(null);
		modelScroll.setBounds(21, 14, 294, 133);
		cancelButton.setText("Cancel");
		cancelButton.setBounds(21, 196, 84, 28);
		loadButton.setText("Load");
		loadButton.setBounds(238, 196, 77, 28);
		modelList.setMinimumSize(new Dimension(200, 300));
		modelList.setMaximumSize(new Dimension(600, 800));
		getContentPane().add(loadButton, null);
		getContentPane().add(cancelButton, null);
		imagePanel = new ImageCanvas();
		getContentPane().add(imagePanel);
		imagePanel.setBounds(336, 14, 175, 133);
		getContentPane().add(modelScroll, null);

		statusLabel = new JLabel();
		getContentPane().add(statusLabel);
		statusLabel.setBounds(21, 161, 490, 28);
		modelList.setBounds(26, 21, 276, 132);
		listModel = new DefaultListModel();

		if (mode == 0) {
			setTitle("Load Flying Field");
		}
		if (mode == 1) {
			setTitle("Load Helicopter");
		}
		if (mode == 2) {
			setTitle("Load Plane");
		}
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		cancelButton.setActionCommand("Cancel");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onLoad(e);
			}
		});

		for (int i = 0; i < items.length; i++) {
			if (items != null) {
				listModel.addElement(items[i]);
			}
		}
		loadButton.setActionCommand("Load");
		modelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		modelList.setVisibleRowCount(3);
		modelList.setModel(listModel);
		ItemCellRenderer cellRenderer = new ItemCellRenderer();
		cellRenderer.checker = context;
		modelList.setCellRenderer(cellRenderer);
		int defaultIndex = 0;
		modelScroll.setViewportView(modelList);
		// For helicopters with config.status equal to 1.0 the default is the last entry and the
		// list scrolls to its bottom; otherwise the first entry is selected.
		if (mode == 1 && context.config.status == 1.0f) {
			defaultIndex = modelList.getModel().getSize() - 1;
			modelScroll.getVerticalScrollBar().setValue(modelScroll.getVerticalScrollBar().getMaximum());
			modelScroll.getVerticalScrollBar().setValue(1000);
		}

		modelList.setSelectedIndex(defaultIndex);

		// Called directly because the selection listener is added only afterwards, so setting the
		// default selection does not trigger it.
		refreshPreview(defaultIndex);

		modelList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				String folder = "models/";
				BufferedImage loadImg = null;
				int index = modelList.getSelectedIndex();
				refreshPreview(index);
			}
		});
		setVisible(true);
	}

	private void refreshPreview(int index) {
		// The image path comes from the selected value while the status text uses index; an index
		// of -1 (no selection) falls back to entry 0.
		String folder = context.modelsAltPath;
		if (mode == 0)
			folder = context.skyPath;
		BufferedImage loadImg = null;
		if (index == -1)
			index = 0;
		String selected = (String) modelList.getSelectedValue();

		try {
			// Looks for folder + name + "/image.jpg"; any read error gives null. ImageIO.read also
			// returns null for an unreadable format, which likewise falls through to the template
			// image.
			loadImg = ImageIO.read(new File(folder + selected + "/image.jpg"));
		} catch (Exception e2) {
			loadImg = null;
		}

		try {
			if (loadImg == null)
				loadImg = ImageIO.read(new File("Data/HeliTemplate1/image.jpg"));
		} catch (Exception e) {
		}

		// If neither image loads, the panel keeps whatever image it showed before.
		if (loadImg != null) {
			imagePanel.image = loadImg;
			imagePanel.show();
			imagePanel.repaint();
		}
		// The label's own colour is captured once, before any red text is set, so an allowed item
		// can restore it later.
		if (statusLabel != null && defaultForeground == null)
			defaultForeground = statusLabel.getForeground();
		String str = (String) modelList.getModel().getElementAt(index);
		if (context.isAllowedModel(str)) {
			if (statusLabel != null) {
				if (defaultForeground != null)
					statusLabel.setForeground(defaultForeground);
				// With config.status 0.0 the line stays blank; any other status marks allowed
				// items as enabled for trial.
				if (context.config.status == 0.0f)
					statusLabel.setText("");
				else
					statusLabel.setText(str + " - enabled for trial");
			}
			loadButton.setEnabled(true);
		} else {
			if (statusLabel != null) {
				// A disallowed item disables Load until a later selection passes the check.
				loadButton.setEnabled(false);
				statusLabel.setForeground(new Color(1.0f, 0.1f, 0.1f));
				statusLabel.setText(str + " - disabled in the trial version");
			}
		}
	}

	private void onLoad(ActionEvent e) {
		if (setResult != null)
			setResult[0] = (String) modelList.getSelectedValue();
		dispose();
	}

	private void onCancel(ActionEvent e) {
		if (setResult != null)
			setResult[0] = null;
		dispose();
	}

}
