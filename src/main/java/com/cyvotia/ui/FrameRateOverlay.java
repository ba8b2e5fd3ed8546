package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.Task;
import com.xith3d.scenegraph.Canvas3D;
import com.xith3d.userinterface.UIWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sun.misc.Perf;

/**
 * Frame counter that measures the frame time and per-second frame statistics,
 * with an optional overlay window showing an FPS field.
 */
public class FrameRateOverlay extends BaseLandscape {
	private Perf perf = Perf.getPerf();
	private long counterFrequency = perf.highResFrequency();
	private long windowStart = 0;
	private long currentTicks = 0;
	private long lastTicks = 0;
	private int framesCounted = 0;
	public float frameTime = 0.001f;
	public float previousTicks = 0;
	public float secondsCount = 0;
	public float fps = 0;
	public float framesLastSecond = 0;
	public float smoothedFrameTime = 0;
	private boolean updateOverlay = true;

	private JTextField fpsField;
	private JPanel panel;
	
	private OverlayWindow window;
	public FlightModel config = null;

	/**
	 * The overlay is sized 100 px smaller than the canvas in each direction.
	 */
	public FrameRateOverlay(FlightModel config, Canvas3D canvas) {
		this(config, canvas, canvas.getWidth() - 100, canvas.getHeight() - 100, false);
	}

	public FrameRateOverlay(FlightModel config, Canvas3D canvas, int w, int h, boolean exit) {
		this.config = config;
	}
	
	/**
	 * Overlay window holding the FPS field and an optional exit button.
	 */
	class OverlayWindow extends UIWindow {
		public OverlayWindow(int w, int h, boolean exit) {
			super(w, h, false, false);
			panel = new JPanel(true);
			panel.setSize(new Dimension(w, h));
			panel.setBackground(Color.darkGray);

			fpsField = new JTextField("0", 4);
			fpsField.setBackground(new Color(0.0f, 0.0f, 0.0f));
			fpsField.setForeground(new Color(1.0f, 1.0f, 1.0f));
			fpsField.setHorizontalAlignment(JTextField.CENTER);
			panel.add(fpsField);

			if (exit) {
				JButton exitButton = new JButton();
				exitButton.setText("Exit");
				exitButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						System.exit(0);
					}
				});
				panel.add(exitButton);
			}
			setRoot(panel);
		}

		/**
		 * Updates the frame counter on each UI update when enabled.
		 */
		@Override
		public void update() {
			super.update();
			// onFrame does not use its task argument, so null is passed.
			if (updateOverlay)
				onFrame(null);
		}
	}

	/**
	 * Updates the frame time and, once per counter second, the frame statistics.
	 */
	@Override
	public void onFrame(Task task) {
		// No counting while thrInput is exactly 1.0. lastTicks is not advanced, so the first
		// frameTime after a pause includes the paused time.
		if (config.thrInput == 1.0f) {
			return;
		}
		// currentTicks of 0 marks the first call: it starts the window and records no frame time.
		if (currentTicks == 0) {
			windowStart = perf.highResCounter();
			currentTicks = windowStart;
			previousTicks = windowStart;
			lastTicks = windowStart;
			framesCounted = 0;
		}
		else {
			framesCounted++;
			currentTicks = perf.highResCounter();
			// Ticks divided by counter frequency gives seconds; a 16,667-tick gap at 1,000,000
			// ticks per second is about 0.0167 s.
			frameTime = (float) (currentTicks - lastTicks) / counterFrequency;
			lastTicks = currentTicks;
			previousTicks = currentTicks;
			// The window advances by exactly one second of ticks instead of restarting at now, so
			// any overrun carries into the next window, unless it is still more than a second behind,
			// in which case it restarts at now. fps holds the reciprocal of the count: 60
			// frames gives about 0.0167.
			if (currentTicks - windowStart > counterFrequency) {
				secondsCount++;
				fps = 1.0f / (float) framesCounted;
				framesLastSecond = (float) framesCounted;
				framesCounted = 0;
				windowStart += counterFrequency;
				if (currentTicks - windowStart > counterFrequency)
					windowStart = currentTicks;
			}
		}
	}

	public void setUpdateOverlay(boolean update) {
		updateOverlay = update;
	}
	
	public JTextField getFpsField() {
		return fpsField;
	}
	
	public void setWindowVisible(boolean state) {
		window.setVisible(state);
	}
	
	public JPanel getPanel() {
		return this.panel;
	}
}
