package com.cyvotia.ground;

import static org.junit.Assert.*;

import javax.vecmath.Point3f;

import org.junit.Test;

import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Quad;

/** The height of a point above the ground: the field's level, or a control object under the point. */
public class GroundManagerTest {

	/** A 4 x 4 platform at height 2 named as ground type 3, centred at (10, 2, 0). */
	static Node platform() {
		Quad quad = new Quad("GroundType3", 4f, 4f);
		quad.setLocalRotation(new Quaternion().fromAngleAxis(-FastMath.HALF_PI, Vector3f.UNIT_X));
		quad.setLocalTranslation(10f, 2f, 0f);
		Node node = new Node("ctl");
		node.attachChild(quad);
		return node;
	}

	@Test
	public void heightIsAboveTheObjectUnderThePointElseAboveTheField() {
		GroundManager ground = new GroundManager();
		ground.setGroundLevel(0.5f);
		ground.setDefaultGroundType(1);
		ground.setControlNode(platform());
		assertEquals(3f, ground.getHeightAt(new Point3f(10.5f, 5f, 1f)), 1e-5f);
		assertEquals(3f, ground.getContactDistance(), 0f);
		assertEquals(4.5f, ground.getHeightAt(new Point3f(0f, 5f, 0f)), 1e-5f);
		assertEquals(1f, ground.getContactDistance(), 0f);
		// below the platform: the field counts
		assertEquals(0.5f, ground.getHeightAt(new Point3f(10f, 1f, 0f)), 1e-5f);
	}

	@Test
	public void withoutControlObjectsOnlyTheFieldLevelCounts() {
		GroundManager ground = new GroundManager();
		ground.setGroundLevel(-1f);
		assertEquals(3f, ground.getHeightAt(new Point3f(10f, 2f, 0f)), 0f);
		ground.setControlNode(new Node("empty"));
		assertEquals(-2f, ground.getHeightAt(new Point3f(0f, -3f, 0f)), 0f);
	}
}
