package com.cyvotia.control;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.heli.Landscape;
import com.cyvotia.heli.ModelBase;
import com.cyvotia.heli.RCModel;

/**
 * The start's load without a window (jME's dummy renderer, the message bar without its window):
 * ClearView's model and its call of SceneUtil.loadLandscape, and the load task carried out by
 * MainControl2's dispatch on a BackgroundRunner, as the frame loop does it.
 */
public class StartLoadTest {

	@Test
	public void startLoadsTheDefaultFieldAndHelicopter() throws Exception {
		FlightModel model = Headless.context();
		model.uiHandler = Headless.statusBar();
		SceneUtil.loadLandscape(model, model.landscapesPath, model.parkName, model.modelsAltPath, model.defaultModel, true);
		Landscape field = model.mainMenu;
		assertEquals(Task.KIND_REMOVE, model.commandThread.dequeue().kind);
		Task load = model.commandThread.dequeue();
		assertSame(field, load.listener);

		// first step: the load is handed to a background runner; second: finished and added
		model.ui.loadObject(load);
		for (int i = 0; i < 600 && load.parent.state != Task.FLAG_SECOND; i++)
			Thread.sleep(50);
		assertEquals(Task.FLAG_SECOND, load.parent.state);
		model.ui.loadObject(load);
		assertEquals(Task.FLAG_SECOND, load.state);
		assertTrue(model.ui.gameObjects.contains(field));

		// landscape-params.txt of the field was read (it turns the objects file on)
		Field loadObjects = Landscape.class.getDeclaredField("loadObjects");
		loadObjects.setAccessible(true);
		assertEquals(1f, loadObjects.getFloat(field), 0f);

		// the default model's params.txt (modelType 0, subtype 0) picked the ModelBase helicopter
		assertEquals("models/Raptor60Easy", model.customPath);
		assertEquals(0f, model.lastThrottle, 0f);
		assertEquals(ModelBase.class, model.connection.getClass());
		assertEquals("Raptor60Easy", model.connection.modelName);
		assertEquals("models/", ((RCModel) model.connection).getModelPath());
	}
}
