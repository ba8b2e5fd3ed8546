package com.cyvotia.ui;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import com.cyvotia.control.FlightCanvas;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.ModelPhysics;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.core.TrialChecker;
import com.cyvotia.heli.FileServer;
import com.cyvotia.heli.OpenAlSoundTest;
import com.cyvotia.heli.RadioTransmitter;
import com.cyvotia.heli.TcpServer;
import com.cyvotia.heli.TelemetryLogger;
import com.cyvotia.plane.PlaneModel;
import com.jme.system.DisplaySystem;
import com.jme.system.canvas.JMECanvas;
import com.jmex.awt.lwjgl.LWJGLAWTCanvasConstructor;

/**
 * The main window: builds the FlightModel and its trial check, the 3D canvas, the input thread,
 * the menus that open every dialog, and the start's field and model. run() carries out the action
 * stored in pendingAction (and shows pendingMessage) on the Swing thread.
 */
public class ClearView implements Runnable {

	/**
	 * The last view built; Activation.init opens its window.
	 */
	public static ClearView view = null;

	public FlightModel context = null;

	public static final int actionSoundOn = 1;
	public static final int actionSoundOff = 2;
	public static final int actionSoundOffExit = 3;
	public static final int actionSmokeOn = 4;
	/** GamePadControl posts this one as the literal 5. */
	public static final int actionTitle = 5;
	public static final int actionSmokeOff = 6;
	public static final int actionVideoDriverError = 7;
	public int pendingAction = 0;

	public String pendingMessage = null;
	public String errorText = "The 3D view stopped with an error. Check that the video driver supports OpenGL, then restart.";
	public String statusText = "";
	public String titleMain = "";
	public String titleSub = "";
	public String trialTailText = "";

	public JFrame frame = null;
	public Component session = null;
	public ControllerSetupDialog controllerDialog = null;

	JLabel statusLabel = new JLabel(" ");
	JCheckBoxMenuItem soundItem = new JCheckBoxMenuItem("Sound", true);
	JCheckBoxMenuItem smokeItem = new JCheckBoxMenuItem("Smoke", false);
	JCheckBoxMenuItem mirrorItem = new JCheckBoxMenuItem("Second Camera", false);
	JCheckBoxMenuItem txInsetItem = new JCheckBoxMenuItem("Transmitter Inset", false);
	JCheckBoxMenuItem txModelItem = new JCheckBoxMenuItem("Transmitter Model", false);
	JCheckBoxMenuItem holdPauseItem = new JCheckBoxMenuItem("Pause on Throttle Hold", false);

	public ClearView() {
		view = this;
		context = new FlightModel();
		context.clearView = this;
		// ModelPhysics takes the model's stats, which are set only once the model is built.
		context.loaderView = new ModelPhysics(context);
		// TrialChecker reads context from this view, so the model is set first.
		context.config = new TrialChecker(this);
		context.config.checkVersion();
	}

	/**
	 * Opens the window with the canvas and menus, starts the input thread and queues the start's
	 * field and model.
	 */
	public void launch() {
		frame = new JFrame(titleMain + titleSub + trialTailText);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				context.requestSoundOffExit();
			}
		});
		// The 3D canvas is a heavyweight AWT component: menus drawn as Swing layers would stay behind it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		frame.setJMenuBar(buildMenus());
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
		session = frame.getContentPane();

		try {
			DisplaySystem display = DisplaySystem.getDisplaySystem("LWJGL");
			display.registerCanvasConstructor("AWT", LWJGLAWTCanvasConstructor.class);
			JMECanvas jmeCanvas = display.createCanvas(context.screenWidth, context.screenHeight);
			jmeCanvas.setImplementor(new FlightCanvas(context, context.screenWidth, context.screenHeight));
			Canvas canvas = (Canvas) jmeCanvas;
			canvas.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					// MainControl2.renderFrame resizes the renderer when these change.
					context.screenWidth = e.getComponent().getWidth();
					context.screenHeight = e.getComponent().getHeight();
				}
			});
			context.app.canvas = canvas;
			context.app.container = frame.getContentPane();
			frame.getContentPane().add(canvas, BorderLayout.CENTER);
			session = canvas;
		} catch (Throwable t) {
			// Without the native OpenGL library there is no 3D view; the window and dialogs still
			// open, and the input thread reports the missing frames.
			t.printStackTrace();
		}

		KeyAdapter keys = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				context.keyboardInput.pressKeyCode(e.getKeyCode());
				// F1-F4 are the four buttons every controller gets (WrappedController).
				context.panel.setIntByName(KeyEvent.getKeyText(e.getKeyCode()), 1);
				if (e.getKeyCode() == KeyEvent.VK_SPACE)
					context.sensorTask.enqueue(new Task(Task.RESET));
				// Space also ends a playback: the field and model loaded before come back.
				if (e.getKeyCode() == KeyEvent.VK_SPACE && context.netClient.disable())
					context.netClient.getBreakPartName();
			}

			public void keyReleased(KeyEvent e) {
				context.keyboardInput.releaseKeyCode(e.getKeyCode());
				context.panel.setIntByName(KeyEvent.getKeyText(e.getKeyCode()), 0);
			}
		};
		frame.addKeyListener(keys);
		session.addKeyListener(keys);

		frame.setSize(context.windowWidth, context.windowHeight);
		frame.setVisible(true);
		session.requestFocus();
		// The message bar places itself over the frame, so the frame must be showing first.
		context.uiHandler = new StatusBar(frame, "", false, context);

		new Thread(context.dataTask).start();
		context.dataTask.enqueue(new Task(Task.KIND_ACTIVATE));
		// The flight recorder, the record player and the remote-control server.
		context.sensorReader = new TelemetryLogger(context);
		context.writerThread = new Thread(context.sensorReader);
		context.writerThread.start();
		context.netClient = new FileServer(context);
		context.readerThread = new Thread(context.netClient);
		context.readerThread.start();
		context.tcpServer = new TcpServer(context, Integer.getInteger("tcpPort", 9999));
		new Thread(context.tcpServer).start();

		context.requestSoundOn();
		SceneUtil.loadLandscape(context, context.landscapesPath, context.parkName, context.modelsAltPath,
				context.defaultModel, true);
	}

	public void run() {
		if (pendingMessage != null) {
			String message = pendingMessage;
			pendingMessage = null;
			JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
		}
		int action = pendingAction;
		pendingAction = 0;
		try {
			if (action == actionSoundOn) {
				OpenAlSoundTest.init();
				soundItem.setSelected(OpenAlSoundTest.isInitialized());
			} else if (action == actionSoundOff) {
				OpenAlSoundTest.shutdown();
				soundItem.setSelected(false);
			} else if (action == actionSoundOffExit) {
				OpenAlSoundTest.shutdown();
				System.exit(0);
			} else if (action == actionSmokeOn) {
				smokeItem.setSelected(true);
			} else if (action == actionSmokeOff) {
				smokeItem.setSelected(false);
			} else if (action == actionTitle) {
				frame.setTitle(titleMain + titleSub + trialTailText);
				statusLabel.setText(statusText);
			} else if (action == actionVideoDriverError) {
				JOptionPane.showMessageDialog(frame,
						"No 3D frame was drawn in 10 seconds. Check that the video driver supports OpenGL.",
						"Video driver", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Throwable t) {
			// Without the native sound library sound stays off.
			t.printStackTrace();
			soundItem.setSelected(OpenAlSoundTest.isInitialized());
			if (action == actionSoundOffExit)
				System.exit(0);
		}
	}

	JMenuBar buildMenus() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		JMenu setup = new JMenu("Setup");
		JMenu options = new JMenu("Options");
		JMenu help = new JMenu("Help");
		bar.add(file);
		bar.add(setup);
		bar.add(buildViewMenu());
		bar.add(options);
		bar.add(help);

		file.add(item("Load Flying Field", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] result = new String[1];
				new LoadDialog(context, frame, "Load Flying Field", true, listFolders(context.skyPath, -1), result, 0);
				if (result[0] != null)
					SceneUtil.loadLandscape(context, context.skyPath, result[0], context.modelsAltPath,
							context.defaultModel, true);
			}
		}));
		file.add(item("Load Helicopter", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadModel(1);
			}
		}));
		file.add(item("Load Plane", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadModel(2);
			}
		}));
		file.addSeparator();
		file.add(item("Start Recording...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(recordFolder());
				chooser.setSelectedFile(new File(recordFolder(), "flight.txt"));
				// 300 s: the recorder's own idle timeout
				if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION
						&& context.sensorReader.open(chooser.getSelectedFile().getPath(), 300) != 0)
					JOptionPane.showMessageDialog(frame, "Cannot write " + chooser.getSelectedFile());
			}
		}));
		file.add(item("Stop Recording", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				context.sensorReader.close();
			}
		}));
		file.add(item("Play Flight Record...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(recordFolder());
				if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
					context.netClient.loadLandscape(recordFolder().getName(), chooser.getSelectedFile().getName());
			}
		}));
		file.add(item("Show Next Model", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// MainControl2 steps the view to the next played or remote model and clears it.
				context.yawRate = 1;
			}
		}));
		file.addSeparator();
		file.add(item("Save Screenshot...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(".");
				chooser.setSelectedFile(new File("screenshot.png"));
				if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
					return;
				String name = chooser.getSelectedFile().getPath();
				// MainControl2 writes the next drawn frame: kind 27 as jpg, 26 as png.
				Task task = new Task(name.toLowerCase().endsWith(".jpg") ? Task.KIND_SLOT_27 : Task.KIND_SLOT_26);
				// The writer appends the extension itself.
				task.name = name.replaceAll("(?i)\\.(png|jpg)$", "");
				context.sensorTask.enqueue(task);
			}
		}));
		file.addSeparator();
		file.add(item("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				context.requestSoundOffExit();
			}
		}));

		setup.add(item("Easy Setup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (context.connection instanceof PlaneModel)
					new SetupDialog(frame, "Easy Setup", true, (PlaneModel) context.connection).setVisible(true);
				else
					JOptionPane.showMessageDialog(frame, "Easy Setup sets the rates of a plane: load a plane first.");
			}
		}));
		setup.add(item("Helicopter Setup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new HelicopterSetupDialog(frame, "Helicopter Setup", true, context).setVisible(true);
			}
		}));
		setup.add(item("Weather Setup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new WeatherSetupDialog(frame, "Weather Setup", true, context).setVisible(true);
			}
		}));
		setup.add(item("Advanced Setup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ParamsEditorDialog(frame, "Advanced Setup", true, context).setVisible(true);
			}
		}));
		setup.add(item("Helicopter Auto Pilot", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new AutoPilotSetupDialog(context).setVisible(true);
			}
		}));
		setup.add(item("Plane Auto Pilot", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new AutoPilotSetupDialog2(context).setVisible(true);
			}
		}));
		setup.addSeparator();
		setup.add(item("Controller Setup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Kept while open, so the input thread can refresh it.
				controllerDialog = new ControllerSetupDialog(frame, "Controller Setup", true, context);
				controllerDialog.setVisible(true);
				controllerDialog = null;
			}
		}));
		setup.add(item("Servo Selection", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ServoSelectionDialog(frame, "Servo Selection", true, context).setVisible(true);
			}
		}));

		soundItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (soundItem.isSelected())
					context.requestSoundOn();
				else
					context.requestSoundOff();
			}
		});
		smokeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The model starts or stops its smoke and then posts actionSmokeOn/Off back here.
				context.sensorTask.enqueue(new Task(smokeItem.isSelected() ? Task.SMOKE_ON : Task.SMOKE_OFF));
			}
		});
		options.add(soundItem);
		options.add(smokeItem);

		help.add(item("Activation", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ActivationDialog(frame, "Activation", true).setVisible(true);
			}
		}));
		return bar;
	}

	/**
	 * The switches the frame loop reads: the camera view (lagTime), the zoom (servoOffsetE), the
	 * second camera, the transmitter inset and model, and the pause (windX; GamePadControl also sets
	 * it while windY is 1 and the throttle hold is on).
	 */
	JMenu buildViewMenu() {
		JMenu view = new JMenu("View");
		choices(view, new String[] { "Pilot View, Aimed at the Model", "Auto Framing, Transmitter Docked Below",
				"Pilot View, Smooth Follow", "Auto Framing" },
				new float[] { context.jitter, context.maxRoll, context.maxPitch, context.maxYaw }, false);
		view.addSeparator();
		choices(view, new String[] { "Zoom 25\u00b0", "Zoom 39\u00b0", "Zoom 50\u00b0", "Zoom by Distance",
				"Zoom from the Model's Params" }, new float[] { context.fovNarrow, context.fovMedium,
				context.servoOffsetA, context.servoOffsetB, context.servoOffsetC }, true);
		view.addSeparator();
		ActionListener switches = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				context.sensorThread.setEnabled(mirrorItem.isSelected());
				context.rxThread.setVisible(txInsetItem.isSelected());
				context.windY = holdPauseItem.isSelected() ? 1 : 0;
				if (e.getSource() != txModelItem)
					return;
				// The frame loop loads, attaches and updates the transmitter (7), or detaches it (11).
				if (txModelItem.isSelected())
					context.currentModel = new RadioTransmitter(context);
				Task task = new Task(txModelItem.isSelected() ? Task.KIND_SLOT_7 : Task.KIND_SLOT_11);
				task.listener = context.currentModel;
				context.sensorTask.enqueue(task);
			}
		};
		JCheckBoxMenuItem[] items = { mirrorItem, txInsetItem, txModelItem, holdPauseItem };
		for (int i = 0; i < items.length; i++)
			items[i].addActionListener(switches);
		view.add(mirrorItem);
		view.add(txInsetItem);
		view.add(txModelItem);
		view.addSeparator();
		view.add(item("Pause / Resume", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// MainControl2 runs no tick while windX is 1.
				context.windX = context.windX == 1 ? 0 : 1;
			}
		}));
		view.add(holdPauseItem);
		return view;
	}

	/** Radio items: each writes its value to servoOffsetE (zoom) or else to lagTime (view). */
	void choices(JMenu menu, String[] names, float[] values, final boolean zoom) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < names.length; i++) {
			final float value = values[i];
			JRadioButtonMenuItem choice = new JRadioButtonMenuItem(names[i], value == (zoom ? context.servoOffsetE : context.lagTime));
			choice.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (zoom)
						context.servoOffsetE = value;
					else
						context.lagTime = value;
				}
			});
			group.add(choice);
			menu.add(choice);
		}
	}

	JMenuItem item(String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		return item;
	}

	/**
	 * Mode 1 lists the helicopters and mode 2 the planes (modelType 0 or not in params.txt); the
	 * chosen one is loaded on the current field.
	 */
	void loadModel(int mode) {
		String[] result = new String[1];
		new LoadDialog(context, frame, "", true, listFolders(context.modelsAltPath, mode), result, mode);
		if (result[0] != null)
			SceneUtil.loadLandscape(context, context.skyPath, context.parkName, context.modelsAltPath, result[0], true);
	}

	/**
	 * The records' folder, playgroundsPath in the class path's root: the recorder writes there and
	 * the player (FileServer) finds a record only through the class path.
	 */
	public File recordFolder() {
		File folder = new File(context.playgroundsPath);
		try {
			folder = new File(new File(ClassLoader.getSystemResource("").toURI()), context.playgroundsPath);
		} catch (Exception e) {
		}
		folder.mkdirs();
		return folder;
	}

	/**
	 * The sorted folder names under path, found on the class path as the loaders find them, or
	 * else from the working directory. Mode 1 keeps helicopters, 2 planes, any other all.
	 */
	String[] listFolders(String path, int mode) {
		File dir = new File(path);
		try {
			URL url = ClassLoader.getSystemResource(path);
			if (url != null)
				dir = new File(url.toURI());
		} catch (Exception e) {
		}
		Vector names = new Vector();
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory())
					continue;
				if (mode == 1 || mode == 2) {
					boolean heli = SceneUtil.readModelParams(path, files[i].getName())[0] == 0f;
					if (heli != (mode == 1))
						continue;
				}
				names.add(files[i].getName());
			}
		}
		String[] items = (String[]) names.toArray(new String[names.size()]);
		Arrays.sort(items);
		return items;
	}
}
