package com.cyvotia;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.Landscape;
import com.cyvotia.heli.RCModel;
import com.cyvotia.ui.ClearView;
import com.cyvotia.ui.StatusBar;
import com.jme.system.DisplaySystem;
import com.jme.system.dummy.DummySystemProvider;

/** The set-up the tests share to run the program without a window. */
public class Headless {

	/** user.home in a new temporary folder: the registry stand-in names its file from it when its class loads. */
	public static void tempHome() {
		try {
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The program's context as ClearView builds it, with a temporary home and jME's dummy display. */
	public static FlightModel context() {
		tempHome();
		DisplaySystem.setSystemProvider(new DummySystemProvider());
		return new ClearView().context;
	}

	/** The message bar is a window; headless, an unbuilt one takes the text. */
	public static StatusBar statusBar() throws Exception {
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (StatusBar) ((sun.misc.Unsafe) f.get(null)).allocateInstance(StatusBar.class);
	}

	/** The context a model loads into: the headless message bar, and the field's ground loaded before the model. */
	public static FlightModel fieldContext() throws Exception {
		FlightModel ctx = context();
		ctx.uiHandler = statusBar();
		ctx.loaderView.addLandscape2("field", new com.jme.scene.Node("field"));
		return ctx;
	}

	/**
	 * Loads the model lying in modelsAltPath + name as Landscape.loadModel does on the field (it picks the class
	 * from the model's params.txt), and attaches and activates it as the frame loop's activate task does.
	 */
	public static RCModel loadModel(FlightModel ctx, String modelsAltPath, String name) throws Exception {
		ctx.modelsAltPath = modelsAltPath;
		ctx.defaultModel = name;
		ctx.customPath = ctx.modelsAltPath + ctx.defaultModel;
		Method loadModel = Landscape.class.getDeclaredMethod("loadModel");
		loadModel.setAccessible(true);
		loadModel.invoke(ctx.mainMenu);
		ctx.connection.onAttach();
		ctx.connection.onActivate();
		return (RCModel) ctx.connection;
	}

	/** Models and params are found through the class path, so the temporary folder lies in its root folder. */
	public static TemporaryFolder classpathFolder() {
		try {
			return new TemporaryFolder(new File(ClassLoader.getSystemResource("").toURI()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
