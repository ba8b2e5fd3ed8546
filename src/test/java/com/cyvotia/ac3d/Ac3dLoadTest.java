package com.cyvotia.ac3d;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.FloatBuffer;

import javax.vecmath.Point3f;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.jme.scene.state.RenderState;
import com.jme.system.DisplaySystem;
import com.jme.system.dummy.DummySystemProvider;

public class Ac3dLoadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The builders ask the display system for render states; the dummy one needs no window. */
	@BeforeClass
	public static void useDummyDisplay() {
		DisplaySystem.setSystemProvider(new DummySystemProvider());
	}

	/**
	 * A quad "body" moved up by its loc, a group "Rotor" whose XYZGroup marker puts its frame at
	 * (2,0,0) and whose child "blade" is a textured triangle, and a COORD_ point.
	 */
	static final String MODEL = "AC3Db\n"
			+ "MATERIAL \"red\" rgb 1 0 0  amb 0.2 0.2 0.2  emis 0 0 0  spec 0.5 0.5 0.5  shi 10  trans 0\n"
			+ "OBJECT world\n" + "kids 3\n"
			+ "OBJECT poly\n" + "name \"body\"\n" + "loc 0 1 0\n"
			+ "numvert 4\n" + "0 0 0\n" + "1 0 0\n" + "1 0 1\n" + "0 0 1\n"
			+ "numsurf 1\n" + "SURF 0x20\n" + "mat 0\n" + "refs 4\n"
			+ "0 0 0\n" + "1 1 0\n" + "2 1 1\n" + "3 0 1\n" + "kids 0\n"
			+ "OBJECT group\n" + "name \"Rotor\"\n" + "kids 2\n"
			+ "OBJECT poly\n" + "name \"blade\"\n" + "data 9\n" + "two words\n"
			+ "texture \"blade.png\"\n" + "texrep 2 2\n" + "texoff 0.5 0\n" + "crease 30.0\n"
			+ "numvert 3\n" + "2 0 0\n" + "3 0 0\n" + "2 0 1\n"
			+ "numsurf 1\n" + "SURF 0x10\n" + "mat 0\n" + "refs 3\n"
			+ "0 0 0\n" + "1 1 0\n" + "2 0 1\n" + "kids 0\n"
			+ "OBJECT group\n" + "name \"XYZGroup\"\n" + "kids 4\n"
			+ point("OCoord", "2 0 0") + point("XCoord", "3 0 0") + point("YCoord", "2 1 0") + point("ZCoord", "2 0 1")
			+ "OBJECT poly\n" + "name \"COORD_tail\"\n" + "loc 0 0 2\n"
			+ "numvert 1\n" + "0 0 3\n" + "numsurf 0\n" + "kids 0\n";

	static String point(String name, String xyz) {
		return "OBJECT poly\nname \"" + name + "\"\nnumvert 1\n" + xyz + "\nnumsurf 0\nkids 0\n";
	}

	URL write(String name, String text) throws Exception {
		File f = new File(folder.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.toURI().toURL();
	}

	static void assertFloats(float[] expected, FloatBuffer buffer) {
		float[] got = new float[buffer.limit()];
		buffer.rewind();
		buffer.get(got);
		assertArrayEquals(expected, got, 1e-5f);
	}

	@Test
	public void loadsGroupsPointsAndMeshes() throws Exception {
		Ac3dModelLoader loader = ModelLoader.load(write("model.ac", MODEL));
		assertEquals(1, loader.getObjects().length);
		assertEquals(1f, loader.getObjects()[0].getDiffuse().x, 0f);

		Node node = loader.loadNode();
		node.updateGeometricState(0, true);

		// the marker group gives the Rotor its frame; the COORD_ object is a point, not a mesh
		Node rotorTg = (Node) loader.namedNodes.get("Rotor_tg");
		Node rotorRot = (Node) loader.namedNodes.get("Rotor_rot");
		assertNotNull(rotorTg);
		assertSame(rotorTg, rotorRot.getParent());
		assertEquals(new com.jme.math.Vector3f(2, 0, 0), rotorTg.getLocalTranslation());
		assertEquals(new Point3f(0, 0, 5), loader.namedNodes.get("COORD_tail"));
		assertEquals(3, loader.namedNodes.size());

		// the quad, moved by its loc, is two triangles with unshared vertices
		Node top = (Node) node.getChild(0);
		TriMesh body = (TriMesh) top.getChild("body");
		assertEquals(6, body.getVertexCount());
		assertFloats(new float[] { 0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 1, 1, 0, 1, 1 }, body.getVertexBuffer());

		// the blade lies in the Rotor frame, with texrep and texoff applied to its uv
		Spatial blade = rotorRot.getChild("blade");
		assertTrue(blade instanceof TriMesh);
		TriMesh bladeMesh = (TriMesh) blade;
		assertFloats(new float[] { 0, 0, 0, 1, 0, 0, 0, 0, 1 }, bladeMesh.getVertexBuffer());
		assertFloats(new float[] { 0.5f, 0, 2.5f, 0, 0.5f, 2 }, bladeMesh.getTextureCoords().get(0).coords);
		assertNotNull(bladeMesh.getRenderState(RenderState.RS_TEXTURE));
		assertNull(body.getRenderState(RenderState.RS_TEXTURE));
		assertEquals(new com.jme.math.Vector3f(2, 0, 0), bladeMesh.getWorldTranslation());

		// a second build starts again from the file's points
		loader.loadNode();
		assertEquals(new com.jme.math.Vector3f(2, 0, 0),
				((Node) loader.namedNodes.get("Rotor_tg")).getLocalTranslation());
	}

	@Test(expected = Ac3dLoadException.class)
	public void otherFilesAreRefused() throws Exception {
		ModelLoader.load(write("notes.ac", "This is not a model.\nOBJECT world\n"));
	}

	/** A smooth bent quad within its crease angle: a corner both triangles share takes the mean of their normals. */
	@Test
	public void smoothSurfacesShareNormalsAtCommonCorners() throws Exception {
		String roof = "AC3Db\n" + "MATERIAL \"red\" rgb 1 0 0  amb 0.2 0.2 0.2  emis 0 0 0  spec 0.5 0.5 0.5  shi 10  trans 0\n"
				+ "OBJECT world\n" + "kids 1\n" + "OBJECT poly\n" + "name \"roof\"\n" + "crease 30.0\n"
				+ "numvert 4\n" + "0 0 0\n" + "1 0 0\n" + "1 0.2 1\n" + "0 0 1\n"
				+ "numsurf 1\n" + "SURF 0x10\n" + "mat 0\n" + "refs 4\n" + "0 0 0\n" + "1 0 0\n" + "2 0 0\n" + "3 0 0\n" + "kids 0\n";
		TriMesh mesh = (TriMesh) ModelLoader.load(write("roof.ac", roof)).loadNode().getChild("roof");
		FloatBuffer normals = mesh.getNormalBuffer();
		// the triangles are (0,1,2) and (0,2,3): corner 0, at vertices 0 and 3, takes the mean of the
		// face normals (0,-1,0.2) and (0.2,-1,0), so its x and z are equal
		for (int i = 0; i < 3; i++)
			assertEquals(normals.get(i), normals.get(9 + i), 1e-6f);
		assertEquals(normals.get(0), normals.get(2), 1e-6f);
	}
}
