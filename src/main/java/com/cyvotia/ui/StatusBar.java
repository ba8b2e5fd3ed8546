/*
 * An undecorated, non-resizable dialog shows one line of text as a bar along the bottom of its
 * parent frame. A caller sets text and pendingAction and then invokes run, which shows or hides
 * the bar and returns focus to the parent. ACTION_REFRESH and ACTION_RESET have no branch in run.
 * showBar and hideBar also set config.menuIndex to 1 or 0.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class StatusBar extends JDialog implements Runnable {
	private JLabel label = new JLabel();

	FlightModel config = null;
	public int pendingAction = 0;

	public static final int ACTION_SHOW = 1;
	public static final int ACTION_HIDE = 2;
	public static final int ACTION_REFRESH = 3;
	public static final int ACTION_RESET = 4;

	public String text = "";
	public String title = "";

	Frame parent;

	public StatusBar() {
		this(null, "", false, null);
	}
	
	public StatusBar(Frame parent, String title, boolean modal, FlightModel config) {
		super(parent, title, modal);
		this.parent = parent;
		this.config = config;
		try {
			initLayout();
			reposition();
			setEnabled(false);
			setModal(true);
			setTitle(null);
			setResizable(false);
			setUndecorated(true);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The bar spans the parent width minus 20 and sits 10 pixels above its bottom edge. For
	 * example, an 800 by 600 parent at (100, 50) with a 32-pixel bar gives width 780 at (110,
	 * 608). The parent must be showing for getLocationOnScreen to succeed.
	 */
	void reposition() {
		Dimension parentSize = parent.getSize();

		Dimension barSize = getSize();
		if (barSize.height > parentSize.height) {
			barSize.height = parentSize.height;
		}
		barSize.width = parentSize.width - 20;
		setSize(barSize);
		setLocation(parent.getLocationOnScreen().x + 10, parent.getLocationOnScreen().y + parentSize.height - barSize.height - 10);
	}
	
	private void initLayout() throws Exception {
		this.setSize(new Dimension(1024, 32));
		getContentPane().setLayout(null);
		setBackground(Color.lightGray);
		setForeground(Color.white);
		setFont(new Font("Tahoma", Font.PLAIN, 15));
		label.setText("aaa");
		label.setAutoscrolls(true);
		label.setBackground(Color.lightGray);
		label.setForeground(Color.white);
		label.setBounds(new Rectangle(10, 5, 2000, 30));
		label.setMaximumSize(new Dimension(2000, 16));
		label.setSize(new Dimension(2000, 30));
		getContentPane().setBackground(Color.lightGray);
		getContentPane().add(label, null);
	}
	
	public void hideBar() {
		this.hide();
		config.menuIndex = 0;
	}
	
	public void showBar() {
		this.show();
		config.menuIndex = 1;
	}
	
	/**
	 * setModal(false) comes before showBar, so show returns at once instead of blocking.
	 * pendingAction is not cleared, so calling run again repeats the same action.
	 */
	public void run() {
		if (pendingAction == ACTION_SHOW) {
			this.setModal(false);
			label.setText(text);
			reposition();
			showBar();
			parent.requestFocus();
		}
		else if (pendingAction == ACTION_HIDE) {
			hideBar();
			parent.requestFocus();
		}
	}
}
