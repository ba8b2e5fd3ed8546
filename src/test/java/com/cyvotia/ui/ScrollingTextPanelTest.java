package com.cyvotia.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.cyvotia.control.SimScene;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.Text;
import com.jme.system.DisplaySystem;

/** The HUD's text lines, built as MainControl2's scene setup builds them, shown and hidden as the frame loop does. */
public class ScrollingTextPanelTest {

	@Test
	public void lineIsShownWithItsTextAndHiddenAgain() throws Exception {
		FlightModel game = Headless.context();
		SimScene.renderer = DisplaySystem.getDisplaySystem().getRenderer();
		Node textNode = new Node("text");
		ScrollingTextPanel hud = new ScrollingTextPanel(game, (int) game.maxSpeed, textNode);
		assertEquals((int) game.maxSpeed, textNode.getQuantity());
		Text line3 = (Text) textNode.getChild(3);
		// Each line starts culled, so nothing shows until it is set.
		assertEquals(Spatial.CullHint.Always, line3.getCullHint());

		hud.setLine(3, "*** Trial time expired. ***");
		assertEquals(Spatial.CullHint.Never, line3.getCullHint());
		assertEquals("*** Trial time expired. ***", line3.getText().toString());
		// A set line sits at its own entry of the static yOffsets table, indexed by line number.
		assertEquals(ScrollingTextPanel.yOffsets[3], line3.getLocalTranslation().y, 0f);

		// One tick of the frame step alone does not hide a freshly set line.
		hud.tick(game.bias);
		assertEquals(Spatial.CullHint.Never, line3.getCullHint());
		hud.hideLine(3);
		assertEquals(Spatial.CullHint.Always, line3.getCullHint());
		// Hiding also clears the text, not just the cull hint.
		assertEquals("", line3.getText().toString());
	}
}
