package com.cyvotia.core;

import com.cyvotia.control.FlightModel;
import com.cyvotia.control.Xith3DContext;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.ac3d.TextureLoader2;
import com.jme.image.Image;
import com.jme.light.DirectionalLight;
import com.jme.light.PointLight;
import com.jme.scene.Node;
import com.jme.scene.state.LightState;
import com.jme.system.DisplaySystem;
import com.jme.util.geom.BufferUtils;
import com.xith3d.scenegraph.Appearance;
import com.xith3d.scenegraph.BranchGroup;
import com.xith3d.scenegraph.ColoringAttributes;
import com.xith3d.scenegraph.GeomDataInterface;
import com.xith3d.scenegraph.Group;
import com.xith3d.scenegraph.Material;
import com.xith3d.scenegraph.PolygonAttributes;
import com.xith3d.scenegraph.RenderingAttributes;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.Texture;
import com.xith3d.scenegraph.TextureAttributes;
import com.xith3d.scenegraph.Transform3D;
import com.xith3d.scenegraph.TransformGroup;
import com.xith3d.scenegraph.TransparencyAttributes;
import com.xith3d.scenegraph.TriangleArray;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** viewpoint control: camera placement and tracking, field of view, lights,
 *  screenshots and a few scene-graph and matrix helpers for the flight model.
 */

public class CameraController {
	
	 FlightModel engine = null;
	 Xith3DContext sceneCamera = null;
	    /**
	     * aimAt and followTarget compare y with exactly 1234 and call resetLookAt, which replaces
	     * this object.
	     */
	    Point3f lookTarget=new Point3f(0.0f,1234.0f, 0.0f);  // y coordinate is a validity flag
	    private Point3f cameraOffset = new Point3f(5.0f,0.0f, 5.0f );
		private Point3f eyePosition = new Point3f(0.0f,1.65f, 0.0f );
		  float degToRad = (float)(Math.PI/180.0);
		private float fov = 0.0f;
	
	public CameraController(FlightModel flightModel) {
		super();
		this.engine=flightModel;
		this.sceneCamera = engine.stats;
	}
	
	/** map to terrain */
	public void alignToTerrain(TransformGroup shape, Matrix4f transform) {

		Point3f pickPt = new Point3f(0.0f, engine.ailInput, 0.0f);
		transform.transform(pickPt);

		// heightAt is the pick point's height above the ground, so this is the ground's height
		// plus 0.001. For example, a pick point at y 12 over ground at 10 gives a plane at y 10.001.
		float pickHeight = pickPt.y - engine.mainMenu.passManager.heightAt(pickPt) + 0.001f;


		// The shape is flattened along engine.cameraOffset onto the horizontal plane y =
		// pickHeight. The normal (0,-1,0) and the light direction must not be perpendicular.
		Matrix4f shadowTxMatrix = createShadowMatrix(new Vector3f(engine.cameraOffset), new Vector3f(0.0f, -1.0f, 0.0f),
				new Vector3f(0.0f, pickHeight, 0.0f));

		Transform3D xith = shape.getTransform();

		// shadow * transform, so the body transform acts first and the flattening acts last, in
		// world space.
		shadowTxMatrix.mul(transform);
		xith.set(shadowTxMatrix);

		shape.setTransform(xith);

	}

	/** map to terrain */
	public void alignToTerrainFrom(TransformGroup shape, RigidBody fRigidBody) {

		Matrix4f transform = new Matrix4f();
		transform.set(fRigidBody.getWorldMatrix());

		Point3f pickPt = new Point3f(0.0f, engine.ailInput, 0.0f);
		transform.transform(pickPt);

		float pickHeight = pickPt.y - engine.mainMenu.passManager.heightAt(pickPt) + 0.001f;

		Matrix4f shadowTxMatrix = createShadowMatrix(new Vector3f(engine.cameraOffset), new Vector3f(0.0f, -1.0f, 0.0f),
				new Vector3f(0.0f, pickHeight, 0.0f));

		Transform3D xith = shape.getTransform();

		shadowTxMatrix.mul(transform);
		xith.set(shadowTxMatrix);

		shape.setTransform(xith);
	}

	/**
	 * copy every shape except the propeller parts into the branch, recursing into child groups
	 * that are not propeller groups
	 * 
	 * @param branch
	 * @param root_tg
	 */
	public void copyPropShapes(BranchGroup branch, TransformGroup root_tg) {
		Shape3D shape = new Shape3D();
		if (root_tg != null) {
			// enumerate the children.
			Enumeration<Object> kids = root_tg.getAllChildren();
			while (kids.hasMoreElements()) {
				Object obj = kids.nextElement();
				// is the object a shape? then copy it and add to branch group
				if (obj.getClass().isInstance(shape)) {
					Shape3D part = (Shape3D) obj;
					boolean propDiskFlag = true;
					// Parts named Prop, PropDisk or their 1 to 3 variants, in any letter case, are
					// left out.
					if (part.getName().equalsIgnoreCase("PropDisk")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("Prop")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("PropDisk1")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("Prop1")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("PropDisk2")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("Prop2")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("PropDisk3")) {
						propDiskFlag = false;
					}
					if (part.getName().equalsIgnoreCase("Prop3")) {
						propDiskFlag = false;
					}

					if (propDiskFlag) {
						Shape3D shapeTwo = new Shape3D();
						// root_tg is the parent group of part, so its local-to-world transform
						// places the baked points in world space.
						bakeShapeGeometry(root_tg, shapeTwo, part);
						branch.addChild(shapeTwo);
					}
				}
				// is the object a TG then recurse into it
				else if (obj instanceof TransformGroup) {
					TransformGroup trans = (TransformGroup) obj;
					boolean groupFlag = true;
					// Groups with these _tg names are not entered, so nothing beneath them is
					// copied, whatever its name.
					if (trans.getName().equalsIgnoreCase("PropDisk_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("Prop_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("PropDisk1_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("Prop1_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("PropDisk2_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("Prop2_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("PropDisk3_tg")) {
						groupFlag = false;
					}
					if (trans.getName().equalsIgnoreCase("Prop3_tg")) {
						groupFlag = false;
					}

					if (groupFlag) {
						copyPropShapes(branch, trans);
					}
				}
			}
		}
	}
		
	/** 
	 * copy the source geometry into the destination, moved by the group's local to world
	 * transform, with a black material
	 */
	public void bakeShapeGeometry(TransformGroup refence_tg, Shape3D destination, Shape3D source) {

		Appearance looks = new Appearance();
		
		Material materials = new Material();
		materials.setDiffuseColor(new Color3f( 0f,0f,0f ));
		materials.setAmbientColor(new Color3f( 0f,0f,0f ));
		materials.setEmissiveColor(new Color3f( 0f,0f,0f ));
		materials.setSpecularColor(new Color3f( 0f,0f,0f ));
		materials.setShininess(0.0f);
		
		looks.setMaterial(materials);
		
		
		// A null geometry returns before destination is touched. A geometry that is not a
		// TriangleArray throws ClassCastException.
		TriangleArray theRect = (TriangleArray) source.getGeometry();
		if (theRect == null) {
			return;
		}

		// create an empty array with the same vertex count

		int vertexCount = theRect.getNumVertices();
		// Zeroed points that give the destination a coordinate store of the source's size before
		// setFloats fills it.
		TriangleArray blankRect = new TriangleArray(vertexCount, TriangleArray.COORDINATES);
		Point3f vtArray[] = new Point3f[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			vtArray[i] = new Point3f();
		}
		blankRect.setCoordinates(0, vtArray);
		destination.addGeometry(blankRect);

		TriangleArray stiffRect = (TriangleArray) destination.getGeometry();
		Point3f bendyRect[] = new Point3f[vertexCount];
		GeomDataInterface stiffRectPts = stiffRect.getCoordinateData();
		GeomDataInterface sourceRectPts = theRect.getCoordinateData();
		// Treated as a float count, three per vertex. A remainder that is not a multiple of 3 is
		// copied untransformed.
		int ptCount = sourceRectPts.getCount();

		float[] bendyPts = new float[ptCount];
		float[] rectPts = new float[ptCount];
		float[] ptAry = sourceRectPts.getFloatData();
		// Works on a copy so the source shape's coordinates stay unchanged.
		for (int j = 0; j < ptCount; ++j) {
			rectPts[j] = ptAry[j];
		}

		Transform3D W2LTrans = refence_tg.getLocalToVworld();
		Matrix3f mMat = new Matrix3f();
		W2LTrans.getRotation(mMat);
		for (int i = 0; i < ptCount / 3; ++i) {
			Point3f ptRaw = new Point3f(rectPts[i * 3], rectPts[i * 3 + 1], rectPts[i * 3 + 2]);
			// Point transform, so translation is applied as well as rotation.
			W2LTrans.transform(ptRaw);
			rectPts[i * 3] = ptRaw.x;
			rectPts[i * 3 + 1] = ptRaw.y;
			rectPts[i * 3 + 2] = ptRaw.z;
		}
		stiffRectPts.setFloats(0, rectPts);

			destination.setGeometry(stiffRect);

		// just copy color/appearance
		destination.setAppearance(looks);
	}//bakeShapeGeometry
	
	/** 
	 * @param fRMMatrix_tg
	 * @param flapUpMatrix
	 */
	public void setGroupTransform(TransformGroup fRMMatrix_tg, Matrix4f flapUpMatrix) {
		Transform3D xith = fRMMatrix_tg.getTransform();
		xith.set(flapUpMatrix);
		fRMMatrix_tg.setTransform(xith);
	}

	/**
	 * One appearance is shared by every direct child shape. Non-shape children throw on the cast
	 * and are skipped. The texture path is resolved through the system class loader.
	 */
	public void applyShadeTexture(Group mGroup) {

		String picName = "Data/HeliTemplate1/data/shade.jpg";
	Appearance look=	createAppearance(true, 0.0f, picName);
	Enumeration<Object> nextShape=mGroup.getAllChildren();

	while (nextShape.hasMoreElements()) {
		try {
			Shape3D	aShape = (Shape3D) nextShape.nextElement();
			aShape.setAppearance(look);

		} catch (Exception e) {
			// children that are not shapes are skipped
		}

	}
		
	}

	public Appearance createAppearance(boolean useLightColor, float dkness, String picName) {
		Appearance appearance = new Appearance();
		TextureAttributes shad = new TextureAttributes();

		ColoringAttributes colorAttr = new ColoringAttributes();
		PolygonAttributes polyAttr = new PolygonAttributes();

		Material materials = new Material();

		materials.setLightingEnable(true);

		materials.setAmbientColor(new Color3f(0f, 0f, 0f));
		materials.setDiffuseColor(new Color3f(0f, 0f, 0f));
		materials.setEmissiveColor(new Color3f(0.8f, 0.8f, 0.8f));
		materials.setSpecularColor(new Color3f(0f, 0f, 0f));
		materials.setShininess(0.0f);
		materials.setColorTarget(Material.DIFFUSE);

		TransparencyAttributes clear = new TransparencyAttributes(TransparencyAttributes.BLENDED, dkness, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
		clear.setTransparency(0);

		shad.setTextureMode(TextureAttributes.MODULATE);
		
		colorAttr.setShadeModel(ColoringAttributes.SHADE_FLAT);
		polyAttr.setCullFace(PolygonAttributes.CULL_NONE);
		polyAttr.setBackFaceNormalFlip(true);
		polyAttr.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		appearance.setMaterial(materials);
		appearance.setTextureAttributes(shad);
		appearance.setColoringAttributes(colorAttr);
		appearance.setPolygonAttributes(polyAttr);
		appearance.setTransparencyAttributes(clear);

		if (picName == null) {
			appearance.setTexture(null);
		} else {
			try {
				Texture fShdTex = TextureLoader2.loadTexture(ClassLoader.getSystemResource(picName));
				appearance.setTexture(fShdTex);
			} catch (Exception e) {
				// a missing texture leaves the appearance untextured
			}
		}
		return appearance;
	}//createAppearance

	/**
	 * Create a planar shadow Matrix.
	 * 
	 * @param lightDir
	 * @param planeVec
	 * @param planePt
	 * @return Matrix4f
	 */
	public static Matrix4f createShadowMatrix(Vector3f lightDir, Vector3f planeVec, Vector3f planePt) {
		// for ray dir=(a,b,c) and point on plane r(x,y,z) and plane normal n(x,y,z):
		// n and r are read from plane, a,b,c from light dir
		float n_x = planeVec.x;
		float n_y = planeVec.y;
		float n_z = planeVec.z;
		float d = -(n_x * planePt.x + n_y * planePt.y + n_z * planePt.z);
		float a = lightDir.x;
		float b = lightDir.y;
		float c = lightDir.z;

		Matrix4f sMat = new Matrix4f();
		sMat.m00 = (n_y * b + n_z * c) / (n_x * a + n_y * b + n_z * c);
		sMat.m01 = -n_y * a / (n_x * a + n_y * b + n_z * c);
		sMat.m02 = -n_z * a / (n_x * a + n_y * b + n_z * c);
		sMat.m03 = -d * a / (n_x * a + n_y * b + n_z * c);

		sMat.m10 = -n_x * b / (n_x * a + n_y * b + n_z * c);
		sMat.m11 = (n_x * a + n_z * c) / (n_x * a + n_y * b + n_z * c);
		sMat.m12 = -n_z * b / (n_x * a + n_y * b + n_z * c);
		sMat.m13 = -d * b / (n_x * a + n_y * b + n_z * c);

		sMat.m20 = -n_x * c / (n_x * a + n_y * b + n_z * c);
		sMat.m21 = -n_y * c / (n_x * a + n_y * b + n_z * c);
		sMat.m22 = (n_x * a + n_y * b) / (n_x * a + n_y * b + n_z * c);
		sMat.m23 = -d * c / (n_x * a + n_y * b + n_z * c);

		sMat.m30 = 0f;
		sMat.m31 = 0f;
		sMat.m32 = 0f;
		sMat.m33 = 1f;

		return sMat;
	}

	/**
	 * Create a planar shadow Matrix.
	 * 
	 * @param lightDir
	 * @param planeVec
	 * @param planePt
	 * @return com.jme.math.Matrix4f
	 */
	public static com.jme.math.Matrix4f createShadowMatrixJme(Vector3f lightDir, Vector3f planeVec, Vector3f planePt) {
		// for ray dir=(a,b,c) and point on plane r(x,y,z) and plane normal n(x,y,z):
		// n and r are read from plane, a,b,c from light dir
		float n_x = planeVec.x;
		float n_y = planeVec.y;
		float n_z = planeVec.z;
		float d = -(n_x * planePt.x + n_y * planePt.y + n_z * planePt.z);
		float a = lightDir.x;
		float b = lightDir.y;
		float c = lightDir.z;

		com.jme.math.Matrix4f sMat = new com.jme.math.Matrix4f();
		sMat.m00 = (n_y * b + n_z * c) / (n_x * a + n_y * b + n_z * c);
		sMat.m01 = -n_y * a / (n_x * a + n_y * b + n_z * c);
		sMat.m02 = -n_z * a / (n_x * a + n_y * b + n_z * c);
		sMat.m03 = -d * a / (n_x * a + n_y * b + n_z * c);

		sMat.m10 = -n_x * b / (n_x * a + n_y * b + n_z * c);
		sMat.m11 = (n_x * a + n_z * c) / (n_x * a + n_y * b + n_z * c);
		sMat.m12 = -n_z * b / (n_x * a + n_y * b + n_z * c);
		sMat.m13 = -d * b / (n_x * a + n_y * b + n_z * c);

		sMat.m20 = -n_x * c / (n_x * a + n_y * b + n_z * c);
		sMat.m21 = -n_y * c / (n_x * a + n_y * b + n_z * c);
		sMat.m22 = (n_x * a + n_y * b) / (n_x * a + n_y * b + n_z * c);
		sMat.m23 = -d * c / (n_x * a + n_y * b + n_z * c);

		sMat.m30 = 0f;
		sMat.m31 = 0f;
		sMat.m32 = 0f;
		sMat.m33 = 1f;

		return sMat;
	}// 

	/** the unprojected vertices of each mesh a projection matrix was applied to */
	static java.util.WeakHashMap projSources = new java.util.WeakHashMap();

	/**
	 * Projects a node's geometry with the matrix (such as a planar shadow matrix), applied after
	 * the node's world transform: every mesh under it is drawn at projMat * world(vertex). Each
	 * call projects the mesh's original vertices again, so the node may keep moving.
	 */
	public static void setProjMat(com.jme.scene.Spatial spatial, com.jme.math.Matrix4f projMat) {
		if (spatial == null) return;
		spatial.updateGeometricState(0f, true);
		projectMeshes(spatial, projMat);
	}

	static void projectMeshes(com.jme.scene.Spatial spatial, com.jme.math.Matrix4f projMat) {
		if (spatial instanceof Node) {
			java.util.List children = ((Node) spatial).getChildren();
			if (children == null) return;
			for (int i = 0; i < children.size(); i++) projectMeshes((com.jme.scene.Spatial) children.get(i), projMat);
		} else if (spatial instanceof com.jme.scene.TriMesh) {
			com.jme.scene.TriMesh mesh = (com.jme.scene.TriMesh) spatial;
			java.nio.FloatBuffer vertices = mesh.getVertexBuffer();
			if (vertices == null) return;
			java.nio.FloatBuffer source = (java.nio.FloatBuffer) projSources.get(mesh);
			if (source == null) {
				source = BufferUtils.clone(vertices);
				projSources.put(mesh, source);
			}
			// A locked mesh draws its display list, which would keep the unprojected shape.
			if (mesh.getDisplayListID() != -1) mesh.unlockMeshes();
			com.jme.math.Vector3f v = new com.jme.math.Vector3f();
			com.jme.math.Vector3f projected = new com.jme.math.Vector3f();
			for (int i = 0; i < mesh.getVertexCount(); i++) {
				BufferUtils.populateFromBuffer(v, source, i);
				mesh.localToWorld(v, v);
				projMat.mult(v, projected);
				mesh.worldToLocal(projected, v);
				BufferUtils.setInBuffer(v, vertices, i);
			}
			mesh.updateModelBound();
		}
	}

	/**
	 * The bottom row is (n, -L.n), not (0,0,0,1), so transformed points are homogeneous and need
	 * dividing by w.
	 */
	public Matrix4f createProjectionMatrix(Vector3f lightDir, Vector3f planeVec, Vector3f planePt) {

		float dotProd = lightDir.x * planeVec.x + lightDir.y * planeVec.y + lightDir.z * planeVec.z;
		float planeDot = planePt.x * planeVec.x + planePt.y * planeVec.y + planePt.z * planeVec.z;
		planeDot = planeDot - dotProd;

		Matrix4f M = new Matrix4f();

		M.m00 = lightDir.x * planeVec.x + planeDot;
		M.m01 = lightDir.x * planeVec.y;
		M.m02 = lightDir.x * planeVec.z;
		M.m03 = -planeDot * lightDir.x - dotProd * lightDir.x;

		M.m10 = lightDir.y * planeVec.x;
		M.m11 = lightDir.y * planeVec.y + planeDot;
		M.m12 = lightDir.y * planeVec.z;
		M.m13 = -planeDot * lightDir.y - dotProd * lightDir.y;

		M.m20 = lightDir.z * planeVec.x;
		M.m21 = lightDir.z * planeVec.y;
		M.m22 = lightDir.z * planeVec.z + planeDot;
		M.m23 = -planeDot * lightDir.z - dotProd * lightDir.z;

		M.m30 = planeVec.x;
		M.m31 = planeVec.y;
		M.m32 = planeVec.z;
		M.m33 = -dotProd;

		return M;
	}//createProjectionMatrix

	/**
	 * normalize
	 * 
	 * @param vec
	 */
	public void normalize(Vector3f vec) {
		float norm;
		norm = (float) Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
		vec.x /= norm;
		vec.y /= norm;
		vec.z /= norm;
	}//normalize

	/**
	 * transform vectors to Matrix3f.
	 * 
	 * @param vectorA
	 * @param vectorB
	 * @param vectorC
	 * @return
	 */
	public Matrix3f createMatrix3FromRows(Vector3f vectorA, Vector3f vectorB, Vector3f vectorC) {
		// The vectors become rows, since the Matrix3f constructor takes its values row by row.
		Matrix3f theMatrix = new Matrix3f(vectorA.x, vectorA.y, vectorA.z, vectorB.x, vectorB.y, vectorB.z, vectorC.x, vectorC.y, vectorC.z);
		return theMatrix;
	}//createMatrix3FromRows

	/**
	 * cross product
	 * 
	 * @param vecA
	 * @param vecB
	 * @return rtnVec
	 */
	public Vector3f cross(Vector3f vecA, Vector3f vecB) 
	{
		Vector3f rtnVec = new Vector3f(vecA.y * vecB.z - vecB.y * vecA.z, vecA.z * vecB.x - vecB.z * vecA.x, vecA.x * vecB.y - vecB.x * vecA.y);
		return rtnVec;
	}// end cross


	public boolean writeJpgScreenshot( String fileName ) {
		if ( null == fileName ) {
			return false;
		}
		int screenshotWidth = engine.screenWidth;
		int screenshotHeight = engine.screenHeight;

		// Three bytes per pixel. For example, 800x600 needs 1,440,000 bytes.
		ByteBuffer bb = BufferUtils.createByteBuffer( screenshotWidth * screenshotHeight * 3);
		engine.app.displaySystem.getRenderer().grabScreenContents(
				bb, Image.Format.RGB8, 0, 0, screenshotWidth, screenshotHeight );

		BufferedImage img = new BufferedImage( screenshotWidth, screenshotHeight, BufferedImage.TYPE_INT_RGB);
		for( int x=0; x<screenshotWidth; x++ ) {
			for( int y=0; y<screenshotHeight; y++ ) {
				// For example, width 800 with x 2 and y 1 gives index 2406.
				int i=(y*screenshotWidth + x) * 3;
				// The grabbed rows run bottom-up, so row y goes to image row height-1-y. For
				// example, y 0 goes to 599 at height 600.
				img.setRGB(x, screenshotHeight-y-1,
						((bb.get(i+0) & 0xFF)<<16) |
		                                ((bb.get(i+1) & 0xFF)<<8) |
                		                ((bb.get(i+2) & 0xFF)));
			} //for
		} //for

		boolean result = false;
		try {
	         // Returns false when writing throws IOException or when ImageIO has no writer for the
	         // format. The extension is always appended to fileName.
	         result = ImageIO.write( img, "jpg",
	        		 new File( fileName + ".jpg") );
		} catch ( IOException ex ) {
	         return false;
		}
		if(result) {
			return true;
		}
		return false;

	}//writeJpgScreenshot

		public boolean writePngScreenshot( String fileName ) {
			if ( null == fileName ) {
				return false;
			}
			int screenshotWidth = engine.screenWidth;
			int screenshotHeight = engine.screenHeight;

			ByteBuffer bb = BufferUtils.createByteBuffer( screenshotWidth * screenshotHeight * 3);
			engine.app.displaySystem.getRenderer().grabScreenContents(
					bb, Image.Format.RGB8, 0, 0, screenshotWidth, screenshotHeight );

			BufferedImage img = new BufferedImage( screenshotWidth, screenshotHeight, BufferedImage.TYPE_INT_RGB);
			for( int x=0; x<screenshotWidth; x++ ) {
				for( int y=0; y<screenshotHeight; y++ ) {
					int i=(y*screenshotWidth + x) * 3;
					img.setRGB(x, screenshotHeight-y-1,
							((bb.get(i+0) & 0xFF)<<16) |
			                                ((bb.get(i+1) & 0xFF)<<8) |
	                		                ((bb.get(i+2) & 0xFF)));
				} //for
			} //for

			boolean result = false;
			try {
		         result = ImageIO.write( img, "png",
		        		 new File( fileName + ".png") );
			} catch ( IOException ex ) {
		         return false;
			}
			if(result) {
				return true;
			}
			return false;

		}//writePngScreenshot
		
		
		/**
		 * simple wrapper to write screenshot as png. parameter is full path and file name.
		 * @param fileName
		 */
		public static void savePngScreenshot(FlightModel engine, String fileName){
		
			try {
				CameraController controller=new CameraController( engine);

				controller.writePngScreenshot(fileName);
				
			} catch ( Exception error ) {

			}//try to take a screenshot

		}//savePngScreenshot
		
		/**
		 * simple wrapper to write screenshot as jpg. parameter is full path and file name.
		 * @param fileName
		 */
		public static void saveJpgScreenshot(FlightModel engine, String fileName){
			
				try {
					CameraController controller=new CameraController( engine);

					controller.writeJpgScreenshot(fileName);
					
				} catch ( Exception error ) {

				}//try to take a screenshot

		}//saveJpgScreenshot
		
		
	/** 
	 * build an orthonormal basis from the view direction and the up axis and transform
	 * translationVector by it. Nothing happens when the view is within a degree of the up axis.
	 */
	public void updateLookDirection(Point3f viewFromPt, Point3f lookTargetPt,Vector3f yAxisVec, Point3f translationVector) {
				
		//check for aligned target
		Vector3f targetVec=new Vector3f();
		Vector3f lookZVec=new Vector3f();
		Vector3f refVec=new Vector3f();
		targetVec.x=lookTargetPt.x-viewFromPt.x;
		targetVec.y=lookTargetPt.y-viewFromPt.y;
		targetVec.z=lookTargetPt.z-viewFromPt.z;
		
		float angle = targetVec.angle(yAxisVec);

		// if target and y axis are within a degree of alignment, do nothing.
		// this avoids the camera flipping
		if (angle < 0.017453292519943295) {
			return;
		}
		else if (angle > 3.12413936106985) {//or opposite pole
			return;
		}//end if else
		
		//copy the target vector
		lookZVec=targetVec;
		this.normalize(lookZVec);
		this.normalize(yAxisVec);
		
		refVec = this.cross(lookZVec, yAxisVec);
		this.normalize(refVec);
		Vector3f zVec = this.cross(lookZVec, refVec);
		this.normalize(lookZVec);
		this.normalize(refVec);
		this.normalize(zVec);
		
		Matrix3f worldMatrix = createMatrix3FromRows(lookZVec, refVec, zVec);
		worldMatrix.transform(translationVector);
		
		}//updateLookDirection

	
	/** project translationVector into screen coordinates for the view from viewFromPt towards lookTargetPt */
		public void projectToScreen( Point3f viewFromPt, Point3f lookTargetPt,Vector3f yAxisVec, Point3f translationVector, Point3f screenCoordinatePt3f) {
	
				// Turns the stored half angle into a focal length for a screen half-width of 0.5.
				// For example, fov 0.5 rad gives tan 0.5463 and focalLen 0.915.
				float focalLen = .5f / (float) Math.tan(engine.netTask.getFov());
			
			Vector3f targetVec=new Vector3f();
			targetVec.x=lookTargetPt.x-viewFromPt.x;
			targetVec.y=lookTargetPt.y-viewFromPt.y;
			targetVec.z=lookTargetPt.z-viewFromPt.z;
			
			Vector3f sightVec=new Vector3f();
			sightVec.x=translationVector.x-viewFromPt.x;
			sightVec.y=translationVector.y-viewFromPt.y;
			sightVec.z=translationVector.z-viewFromPt.z;
						
			float angle = targetVec.angle(yAxisVec);

			// if target and y axis are within a degree of alignment, do nothing.
			// this avoids the camera flipping
			if (angle < 0.017453292519943295) {
				return;
			}
			else if (angle > 3.12413936106985) {//or opposite pole
				return;
			}
			

			this.normalize(targetVec);	
						
			float fOverE = focalLen;

			// Compute z_0
			float z_0 = -(targetVec.x * targetVec.x * fOverE + targetVec.y * targetVec.y * fOverE + targetVec.z * targetVec.z * fOverE);

			this.normalize(sightVec);//make sure goal is a unit vec

			// Compute plane dotted with seeker vector
			float pDotG = targetVec.x * sightVec.x + targetVec.y * sightVec.y + targetVec.z * sightVec.z;
			
			// px scales the unit sight vector so that its component along the view direction
			// equals focalLen, which puts the point on the image plane. pDotG is zero at 90
			// degrees off the view, which gives an infinite scale, and it is negative behind the
			// camera. Only NaN is replaced further down, not infinity.
			float px = (-z_0) / pDotG;
			sightVec.x  *= px;
			sightVec.y *= px;
			sightVec.z *= px;
			
			//express the resulting point of intersection as a transformed point.
			screenCoordinatePt3f.set(sightVec);
			
			this.updateLookDirection(  viewFromPt, lookTargetPt, yAxisVec,  screenCoordinatePt3f);
			
			float scaleY = 1.0f;
			// Any window height other than 768 forces engine.cameraMode to 1. This is a side
			// effect on the engine, and it means the scaleY below only applies at height 768 in
			// mode 0.
			if (engine.windowHeight != 768) {
				
				engine.cameraMode = 1;
			}

			if (engine.cameraMode == 0 && engine.windowHeight == 768) {
				scaleY = 1.0756303f;
			}
			
				// screenWidth here holds an aspect ratio, not a pixel count. At 1024x768 the
				// height becomes 1021.44 and the ratio 1.0025, so x = y / 1.0025 * 0.75.
				float screenHeight = engine.screenHeight*(1.33f);//device ratio is wider than resource height
				float screenWidth = (float) engine.screenWidth / screenHeight;
				
				// x is read from y before y is overwritten on the next line, so these two
				// assignments must stay in this order. After updateLookDirection, y holds the
				// sideways component and z the third basis component.
				screenCoordinatePt3f.x = (screenCoordinatePt3f.y/screenWidth)*.75f;
				screenCoordinatePt3f.y = screenCoordinatePt3f.z*scaleY;
				screenCoordinatePt3f.z = 1;
				// NaN results are replaced by 1
				if(screenCoordinatePt3f.x != screenCoordinatePt3f.x)
					screenCoordinatePt3f.x =1;
				if(screenCoordinatePt3f.y != screenCoordinatePt3f.y)
					screenCoordinatePt3f.y =1;
				
		}//update screen coordinate
		
		
		/** point the camera from viewFromPt to lookTargetPt unless the view is within a degree of the up axis */
		public void applyLookAt( Point3f viewFromPt, Point3f lookTargetPt,Vector3f yAxisVec) {

			float angle = new Vector3f(lookTargetPt.x-viewFromPt.x, lookTargetPt.y-viewFromPt.y, lookTargetPt.z-viewFromPt.z)
					.angle(yAxisVec);

			if (angle > 0.017453292519943295 && angle < 3.12413936106985) {
				engine.netTask.lookFromTo( viewFromPt,  lookTargetPt,  yAxisVec);
				lookTarget.set(lookTargetPt);
				this.engine.startPoint.set(viewFromPt);
				this.engine.cameraTarget.set(lookTargetPt);
			}
			
		}//applyLookAt
	
		/** copy camera target, position and velocity to the sound listener */
		public void pushCameraState() {
			engine.inputQueue.listenerOrientation[0] = engine.cameraTarget.x;
			engine.inputQueue.listenerOrientation[1] = engine.cameraTarget.y;
			engine.inputQueue.listenerOrientation[2] = engine.cameraTarget.z;

			// set listener position
			engine.inputQueue.listenerPosition[0] = engine.startPoint.x;
			engine.inputQueue.listenerPosition[1] = engine.startPoint.y;
			engine.inputQueue.listenerPosition[2] = engine.startPoint.z;

			// set listener velocity
			engine.inputQueue.listenerVelocity[0] = engine.velocity.x;
			engine.inputQueue.listenerVelocity[1] = engine.velocity.y;
			engine.inputQueue.listenerVelocity[2] = engine.velocity.z;
			engine.inputQueue.applyListener();
		}//pushCameraState

		/** point at 80% of the way from viewFromPt to lookTargetPt */
		public Point3f extendPoint(Point3f viewFromPt, Point3f lookTargetPt ) {
			Vector3f lengthVec = new Vector3f(lookTargetPt);
			
			
			lengthVec.sub(viewFromPt);
			float  tempLen = lengthVec.length();
			//get a unit vector from the subtraction position
			lengthVec.normalize();
			float adjustedLen = 0;
			if((tempLen -  10) > 0)//if value greater than 10m
				 {
				adjustedLen = tempLen -  10;
			}
			
 			//stuff the length times an offset
			lengthVec.scale(tempLen * .8f);
			
			Point3f lenghtTwo = new Point3f(viewFromPt);
			lenghtTwo.add(lengthVec);
			return lenghtTwo;
		}//extendPoint
	
		/** set the look target and point the camera at it */
		public void resetLookAt(Point3f grabLocation, Point3f target){
			this.pushCameraState();
			
			Point3f shift=new Point3f();
			// Copies are passed on, so startPoint and cameraTarget never share objects with the
			// caller's points.
			shift.set(grabLocation);
			
			Vector3f yVec= new Vector3f( 0,1,0);
			
			Point3f pt=new Point3f(target);
			lookTarget=new Point3f(target);
			Point3f adj=new Point3f(target);

			Vector3f targetVec=new Vector3f(target.x-grabLocation.x, target.y-grabLocation.y, target.z-grabLocation.z);
			float angle = new Vector3f( 0,1,0).angle(targetVec);

			// only when target and y axis are not within a degree of alignment.
			// this avoids the camera flipping
			if (angle > 0.017453292519943295 && angle < 3.12413936106985) {
				engine.netTask.lookFromTo( shift, adj, yVec);
				engine.startPoint.set(shift);
				engine.cameraTarget.set(adj);
			}
		}//resetLookAt
		
		/** attempt alignment to aim */
		public void aimAt(Point3f grabLocation, Point3f target){
			float grabX = grabLocation.x;
			float grabY = grabLocation.y;
			float grabZ = grabLocation.z;

			// Target Vector - This is the Vector we wish to follow.
			float targetX = target.x;
			float targetY = target.y;
			float targetZ = target.z;
			
			// The listener receives the camera state from before this call's turn.
			this.pushCameraState();
			
			// This only matches while lookTarget is still the initial point, or a target whose y
			// is exactly 1234.
			if (lookTarget.y == 1234.0f){//if camera has no look target yet
				this.resetLookAt(grabLocation, target);
				return;
			}
			
			
			// Elevation angle in degrees, acos(horizontal / full length). The horizontal part uses
			// the target's own x and z, the vertical part the height difference to the camera. For
			// example, x 30, z 40 and 50 above gives 45 degrees.
			float azimuth = (float) ((float) Math.acos( (float)Math.sqrt(targetX * targetX + targetZ * targetZ)/(float)Math.sqrt(targetX * targetX + (targetY - grabY) * (targetY - grabY) + targetZ * targetZ)) / Math.PI * 180.0);
			if((targetY)<grabY)
				azimuth=-azimuth;
			
			
			Vector3f yVec= new Vector3f( 0,1,0);
			
			Point3f tp=new Point3f(targetX,targetY,targetZ);
			Point3f cp=new Point3f(grabX,grabY,grabZ);
			Point3f screenPt3f=new Point3f();
			this.projectToScreen( cp,  lookTarget,  yVec,  tp,  screenPt3f);
			
					//break y up into separate slowdown areas to make a flat spot
					if(azimuth<0){
						if(azimuth<-25)
							azimuth=-25;
						screenPt3f.y+=(azimuth/25)*.3f;
					}
					else{
						if(azimuth>25)
							azimuth=25;
						screenPt3f.y+=(azimuth/25)*.1f;
					}

			Matrix3f rY = new Matrix3f();
			Matrix3f rX = new Matrix3f();
			
			Vector3f firstEstim= new Vector3f(lookTarget.x-cp.x, lookTarget.y-cp.y, lookTarget.z-cp.z);
			Vector3f secondEstim= new Vector3f(targetX - grabX, targetY - grabY, targetZ - grabZ); 
			
			float angleToTarget = firstEstim.angle(secondEstim);
			float dampK = 40;

			//if the target is far outside the view, jump the look target towards it
			if(angleToTarget>engine.netTask.getFov()*1.5f){
				
					secondEstim.normalize();
					firstEstim.normalize();//make sure look vector is a unit vector
					
					firstEstim.scale(10);
					firstEstim.add(secondEstim);
					
					lookTarget.x=grabX+firstEstim.x;
					lookTarget.y=grabY+firstEstim.y;
					lookTarget.z=grabZ+firstEstim.z;
					
					this.applyLookAt( cp, lookTarget,yVec);
					return;
			}
			
			
			float dampB = 0.0f;
			float rate=screenPt3f.x;
			
			// Yaw grows with the cube of the screen x offset. For example, x 0.2 with bias 1 gives
			// -0.2 * 0.04 * 65 = -0.52 rad.
			rY.rotY(-rate*(rate*rate*50f*engine.bias*1.3f));
			
			//rotate the look target about the camera height
			lookTarget.y-=grabY;
			rY.transform(lookTarget);
			
			lookTarget.y+=grabY;

			this.applyLookAt( cp, lookTarget,yVec);
			 
			engine.netTask.getModelViewRotation(rY);
			rX.set(rY);
			// rotateMatrixX post-multiplies, so the pitch acts about the camera's own x axis after
			// the yaw just applied.
			this.rotateMatrixX(-screenPt3f.y*(screenPt3f.y*screenPt3f.y*50f*engine.bias*.3f), rX);
			
			//get the look target in camera coordinates
			lookTarget.x=0f;
			lookTarget.y=0f;
			lookTarget.z=-1f;	 
		
			rX.transform(lookTarget);
			
			//shift back to world coordinates. only y is shifted since the look target
			//moves about the camera 
			lookTarget.y+=grabY;
			
			this.applyLookAt( cp, lookTarget,yVec);
		}//aimAt

	/**
	 * Without a camera, returns null and leaves the argument unchanged. Otherwise fills the
	 * argument with the upper-left 3x3 of the model-view matrix and returns that same object.
	 */
	public Matrix3f getModelViewRotation(Matrix3f modelRotationMatrix) {
		
		if (engine.app.camera == null) {
			return null;
		}
		
		Matrix3f mat=modelRotationMatrix;
		
		com.jme.math.Matrix4f model= engine.app.camera.getModelViewMatrix();
	
		mat.m00=model.m00;
		mat.m01=model.m01;
		mat.m02=model.m02;
		
		mat.m10=model.m10;
		mat.m11=model.m11;
		mat.m12=model.m12;
		
		mat.m20=model.m20;
		mat.m21=model.m21;
		mat.m22=model.m22;
		
		return mat;
		
	}//getModelViewRotation
	
	    /** reset to the start view */
		public void resetView() {
			Vector3f twistVec=new Vector3f( 0,1,0);
			this.lookFromTo(new Point3f(0,engine.eyeHeight,0),new Point3f(engine.eyePosition),twistVec);
			
			
		}
		/**
		 * Passes its own fields, which lookFromTo first copies onto themselves.
		 */
		public void refreshView() {
			Vector3f twistVec=new Vector3f( 0,1,0);
			this.lookFromTo(eyePosition,cameraOffset,twistVec);
			
			
		}		

		/** set the look to position */
		public void lookFromTo(Point3f fromPt, Point3f toPt, Vector3f axisVec) {
			
			this.cameraOffset.set(toPt);
			this.eyePosition.set(fromPt);
			
			if (this.engine.app.camera == null) {
				return;
			}

			com.jme.math.Vector3f cVec3f = new com.jme.math.Vector3f(fromPt.x, fromPt.y, fromPt.z);
			
			com.jme.math.Vector3f crossVecX = new com.jme.math.Vector3f();

			com.jme.math.Vector3f crossVecY = new com.jme.math.Vector3f(0f, 1f, 0f);

			com.jme.math.Vector3f crossVecZ = new com.jme.math.Vector3f(toPt.x - fromPt.x, toPt.y - fromPt.y, toPt.z - fromPt.z);
			
			// X = dir x up and Y = -(dir x X). For example, from the origin to (0,0,-1) gives X
			// (1,0,0) and, after negation, Y (0,1,0). The vectors are normalized only after both
			// crosses, so their lengths do not matter.
			crossVecX.set(crossVecZ.cross(crossVecY));
			crossVecY.set(crossVecZ.cross(crossVecX));

			crossVecY.x = -crossVecY.x;
			crossVecY.y = -crossVecY.y;
			crossVecY.z = -crossVecY.z;

			crossVecY.normalizeLocal();
			crossVecX.normalizeLocal();
			crossVecZ.normalizeLocal();

			// X points to the viewer's right; jME's frame takes the left axis (up x dir), so -X.
			crossVecX.negateLocal();
			this.engine.app.camera.setFrame(cVec3f, crossVecX, crossVecY, crossVecZ);
			this.engine.app.camera.setParallelProjection(false);
			
			this.engine.app.camera.update();

			this.engine.app.camera.onFrameChange();

		}//lookFromTo
		
		// the names the frame loop gives them: a new camera gets the start view and the default
		// field of view; a resized screen gets the field of view and the view again
		public void pause() { resetView(); }
		public void resume() { setDefaultFov(); }
		public void onResize() { reapplyFov(); }
		public void onSizeChanged() { refreshView(); }
		public void setFieldOfView(float yFieldOfView) { setFov(yFieldOfView); }

		/** set the default field of view */
		public void setDefaultFov (){
			this.setFov(0.43633232f);
		}
		/** apply the stored field of view again */
		public void reapplyFov (){
			this.setFov(fov);
		}
		/** store the half field of view angle in radians and update the camera frustum */
		public void setFov(float yFieldOfView) {
				
			try {
				if (this.engine.app.camera == null) {
					return;
				}
				fov=yFieldOfView;
				engine.app.camera.resize(engine.screenWidth, engine.screenHeight);
				engine.app.camera.setFrustumPerspective( yFieldOfView * 2.0f/this.degToRad, (float) engine.screenWidth / (float) engine.screenHeight, 0.123f, 2010.0f);
				engine.app.camera.setParallelProjection(false);
				
				engine.app.camera.update();
			} catch (Exception e) {
				e.printStackTrace();
				
			}

		}//setFov

		/**
		 * Returns 0 whenever there is no camera, even if a value was stored earlier.
		 */
		public float getFov() {
			if (this.engine.app.camera == null) {
				return 0;
			}
			
			return this.fov;
			
		}//getFov
		
	
		/** image capture is not supported; always returns null */
		public BufferedImage captureImage() {
			if (this.engine.app.camera == null) {
				return null;
			}

			return null;

		}// captureImage

		/** set the field of view from a full angle in degrees */
		public void rotateByAngle(float angle)
		{
			// Full degrees to half radians. For example, 60 degrees gives 0.5236.
			engine.netTask.setFov((float)(angle / 2.0f * Math.PI / 180.0f));
		}//rotateByAngle
		
		/**
		 * choose the field of view for the current zoom mode; the distance based modes
		 * use the length of (x_c, y_c, z_c)
		 */
		public void adjustZoomForDistance( float x_c,float y_c,float z_c ){

			float fovCalc=0.0f;	
			if ( engine.servoOffsetE == engine.fovNarrow){
					engine.netTask.setFov((float)(25.0f / 2.0f * Math.PI / 180.0f));
			}
			else if ( engine.servoOffsetE == engine.fovMedium){
				engine.netTask.setFov((float)(39.0f / 2.0f * Math.PI / 180.0f));
			}//if a medium FOV
			else if ( engine.servoOffsetE == engine.servoOffsetA ){
				engine.netTask.setFov((float)(50.0f / 2.0f * Math.PI / 180.0f));
			}
			else if ( engine.servoOffsetE == engine.servoOffsetB ){
				// Linear from 25 degrees at distance 0 to 8 at 150 and beyond. For example, 75
				// gives 16.5 degrees, passed as 0.144 rad.
				float distSquare = (float) Math.sqrt(x_c*x_c + y_c*y_c + z_c*z_c);
				float distance = distSquare;
				float minDistance=0f;
				float maxDistance=150f;
				float fovMax=25f;
				float fovMin=8f;
			
				
				if(distance<minDistance) distance=minDistance;//min distance
				if(distance>maxDistance) distance=maxDistance;//max distance
				
				float fovRange=fovMax-fovMin;
				float dRange=maxDistance-minDistance;
				float dConsumed=distance-minDistance;
				fovCalc=fovMax-(dConsumed/dRange)*fovRange;
				engine.netTask.setFov((float)(fovCalc / 2.0f * Math.PI / 180.0f));
			}
			// This is a separate if, not else-if. If servoOffsetC equals one of the values above,
			// both branches set the fov and this one wins.
			if ( engine.servoOffsetE == engine.servoOffsetC  ){
				if(engine.cameraHeight<=0){
					engine.netTask.setFov((float)(engine.fovY / 2.0f * Math.PI / 180.0f));
				return;}
				float distSquare = (float) Math.sqrt(x_c*x_c + y_c*y_c + z_c*z_c);
				float distance = distSquare;
				float minDistance=engine.cameraDistance;//min distance
				float maxDistance=engine.cameraHeight;//max distance
				float fovMax=engine.nearPlane;
				float fovMin=engine.farPlane;
				
				// Clamped between cameraDistance and cameraHeight. If the two are equal, dRange is
				// zero and fovCalc becomes NaN.
				if(distance<minDistance) distance=minDistance;//min distance
				if(distance>maxDistance) distance=maxDistance;//max distance
				
				float fovRange=fovMax-fovMin;
				float dRange=maxDistance-minDistance;
				float dConsumed=distance-minDistance;
				fovCalc=fovMax-(dConsumed/dRange)*fovRange;
				engine.netTask.setFov((float)(fovCalc / 2.0f* Math.PI / 180.0f));
			}
		}//adjustZoomForDistance

		/** follow the target with a slower turn than aimAt */
		public void followTarget(Point3f grabLocation, Point3f target){
		
			float grabX = grabLocation.x;
			float grabY = grabLocation.y;
			float grabZ = grabLocation.z;

			// Target Vector - This is the Vector we wish to follow.
			float targetX = target.x;
			float targetY = target.y;
			float targetZ = target.z;
			
			this.pushCameraState();
			
			if (lookTarget.y == 1234.0f){//if camera has no look target yet
				this.resetLookAt(grabLocation, target);
				return;
			}
			
			
			float azimuth = (float) ((float) Math.acos( (float)Math.sqrt(targetX * targetX + targetZ * targetZ)/(float)Math.sqrt(targetX * targetX + (targetY - grabY) * (targetY - grabY) + targetZ * targetZ)) / Math.PI * 180.0);
			if((targetY)<grabY)
				azimuth=-azimuth;
			
			
			Vector3f yVec= new Vector3f( 0,1,0);
			
			Point3f tp=new Point3f(targetX,targetY,targetZ);
			Point3f cp=new Point3f(grabX,grabY,grabZ);
			Point3f screenPt3f=new Point3f();
			this.projectToScreen( cp,  lookTarget,  yVec,  tp,  screenPt3f);
			
					//slow down the vertical turn when looking down
					if(azimuth<0){
						if(azimuth<-25)
							azimuth=-25;
						screenPt3f.y+=(azimuth/25)*.2f;
					}

			Matrix3f rY = new Matrix3f();
			Matrix3f rX = new Matrix3f();
			
			Vector3f firstEstim= new Vector3f(lookTarget.x-cp.x, lookTarget.y-cp.y, lookTarget.z-cp.z);
			Vector3f secondEstim= new Vector3f(targetX - grabX, targetY - grabY, targetZ - grabZ); 
			
			float angleToTarget = firstEstim.angle(secondEstim);
			float dampK = 40;
		
			//if the target is far outside the view, jump the look target towards it
			if(angleToTarget>engine.netTask.getFov()*1.5f){
				
					secondEstim.normalize();
					firstEstim.normalize();//make sure look vector is a unit vector
					
					firstEstim.scale(10);
					firstEstim.add(secondEstim);
					
					lookTarget.x=grabX+firstEstim.x;
					lookTarget.y=grabY+firstEstim.y;
					lookTarget.z=grabZ+firstEstim.z;
					
					this.applyLookAt( cp, lookTarget,yVec);
					return;
			}
			
			
			float dampB = 0.0f;
			float rate=screenPt3f.x;
			
			rY.rotY(-rate*(rate*rate*50f*engine.bias*.90f));
			
			//rotate the look target about the camera height
			lookTarget.y-=grabY;
			rY.transform(lookTarget);
			
			lookTarget.y+=grabY;

			this.applyLookAt( cp, lookTarget,yVec);
			 
			engine.netTask.getModelViewRotation(rY);
			rX.set(rY);
			this.rotateMatrixX(-screenPt3f.y*(screenPt3f.y*screenPt3f.y*50f*engine.bias*.60f), rX);
			
			//get the look target in camera coordinates
			lookTarget.x=0f;
			lookTarget.y=0f;
			lookTarget.z=-1f;	 
		
			rX.transform(lookTarget);
			
			//shift back to world coordinates. only y is shifted since the look target
			//moves about the camera 
			lookTarget.y+=grabY;
			
			this.applyLookAt( cp, lookTarget,yVec);
		}//followTarget

		/** sign of a value: 1, -1 or 0 */
		float sign(float floatVal){
			if(floatVal>0)
			{
				return 1;
			}else if(floatVal<0)
			{
				return -1;
				
			}else{
				return 0;
			
			}
			
		}//sign
		
		/** has no effect on the body */
		public void resetTransform(RigidBody helibodyBlob){
			
			Matrix4f relTrans = new Matrix4f();
			relTrans.setIdentity();

		}//resetTransform

		/** post-multiply refMatrix by a rotation about x */
		public void rotateMatrixX(float rRate, Matrix3f refMatrix) {
			Matrix3f rMat =new Matrix3f();
			rMat.rotX(rRate);
			refMatrix.mul(rMat);
		}
		
		/** post-multiply refMatrix by a rotation about y */
		public void rotateMatrixY(float rRate, Matrix3f refMatrix) {
			Matrix3f rMat =new Matrix3f();
			rMat.rotY(rRate);
			refMatrix.mul(rMat);
		}

		/**
		 * current * delta, so each call adds a rotation about the group's local axes on top of the
		 * previous ones.
		 */
		public void rotateGroupXYZ( float rX, float rY, float rZ, TransformGroup  rotGroup ) {
		
			Transform3D dT = new Transform3D();
			dT.rotXYZ(rX, rY, rZ);
			
			Matrix4f refM4=dT.getMatrix4f();
			Transform3D sourceTx=rotGroup.getTransform();
			Matrix4f sign=sourceTx.getMatrix4f();
			
			sign.mul(refM4);
			sourceTx.set(sign);
			rotGroup.setTransform(sourceTx);
			
		}//rotateGroupXYZ
		
		/**
		 * builds a matrix where multiplying by the matrix 
		 * will cause the 3,3 object to rotate by roll,pitch,yaw angles
		 * @param refMatrix
		 * @param anglesX
		 * @param anglesY
		 * @param anglesZ
		 */
		public void setRotationXYZ(Matrix4f refMatrix,float anglesX, float anglesY, float anglesZ) {
			// The result is Rx * Ry * Rz. On a column vector, the z rotation acts first.
			refMatrix.setIdentity();
			//x rotation first. matrix multiplication is not commutative
			Matrix4f rMat =new Matrix4f(refMatrix);
			rMat.rotX(anglesX);
			refMatrix.mul(refMatrix,rMat);
			rMat.setIdentity();
			
			rMat.rotY(anglesY);
			refMatrix.mul(refMatrix,rMat);
			rMat.setIdentity();
			
			rMat.rotZ(anglesZ);
			refMatrix.mul(refMatrix,rMat);
			rMat.setIdentity();
	}

		/**
		 * builds a matrix where multiplying by the matrix 
		 * will cause the 3,3 object to rotate by roll,pitch,yaw angles
		 * @param refMatrix
		 * @param anglesX
		 * @param anglesY
		 * @param anglesZ
		 */
		public void setRotation3XYZ(Matrix3f refMatrix,float anglesX, float anglesY, float anglesZ) {
			refMatrix.setIdentity();
			Matrix3f rMat =new Matrix3f(refMatrix);
			rMat.rotX(anglesX);
			refMatrix.mul(refMatrix,rMat);
			rMat.setIdentity();
			
			rMat.rotY(anglesY);
			refMatrix.mul(refMatrix,rMat);
			rMat.setIdentity();
			
			rMat.rotZ(anglesZ);
			refMatrix.mul(refMatrix,rMat);
			rMat.setIdentity();
			}
		/**
		 * @jmecompat convert to com.jme.math.Matrix3f
		 * @param inMatrix
		 * @return com.jme.math.Matrix3f
		 */

		public static com.jme.math.Matrix3f fromJmeMatrix3(Matrix3f inMatrix) {
			com.jme.math.Matrix3f outMatrix = new com.jme.math.Matrix3f();
			
			outMatrix.m00=inMatrix.m00;
			outMatrix.m01=inMatrix.m01;
			outMatrix.m02=inMatrix.m02;
			outMatrix.m10=inMatrix.m10;
			outMatrix.m11=inMatrix.m11;
			outMatrix.m12=inMatrix.m12;
			outMatrix.m20=inMatrix.m20;
			outMatrix.m21=inMatrix.m21;
			outMatrix.m22=inMatrix.m22;
			return outMatrix;
		}//fromJmeMatrix3
		
		/**
		 * @jmecompat the rotation part of a Matrix4f as a com.jme.math.Matrix3f
		 * @param inMatrix
		 * @return com.jme.math.Matrix3f
		 */
		public com.jme.math.Matrix3f toJmeMatrix3FromMatrix4(Matrix4f inMatrix) {
			com.jme.math.Matrix3f mat = new com.jme.math.Matrix3f();
			
			mat.m00=inMatrix.m00;
			mat.m01=inMatrix.m01;
			mat.m02=inMatrix.m02;
			mat.m10=inMatrix.m10;
			mat.m11=inMatrix.m11;
			mat.m12=inMatrix.m12;
			mat.m20=inMatrix.m20;
			mat.m21=inMatrix.m21;
			mat.m22=inMatrix.m22;
			return mat;
		}//toJmeMatrix3FromMatrix4
		
		/**
		 * get just the position from a 44 matrix
		 * @param transMat
		 * @return com.jme.math.Vector3f
		 */
		public com.jme.math.Vector3f getTranslation(Matrix4f transMat) {
			// Translation sits in the last column in vecmath's layout.
			return new com.jme.math.Vector3f(transMat.m03, transMat.m13, transMat.m23);
		}//getTranslation
		
		/**
		 * @jmecompat
		 * @param inMatrix
		 * @return com.jme.math.Matrix4f
		 */
		public static com.jme.math.Matrix4f fromJmeMatrix4(Matrix4f inMatrix) {
			com.jme.math.Matrix4f outMatrix = new com.jme.math.Matrix4f();
			outMatrix.m00=inMatrix.m00;
			outMatrix.m01=inMatrix.m01;
			outMatrix.m02=inMatrix.m02;
			outMatrix.m03=inMatrix.m03;
			outMatrix.m10=inMatrix.m10;
			outMatrix.m11=inMatrix.m11;
			outMatrix.m12=inMatrix.m12;
			outMatrix.m13=inMatrix.m13;
			outMatrix.m20=inMatrix.m20;
			outMatrix.m21=inMatrix.m21;
			outMatrix.m22=inMatrix.m22;
			outMatrix.m23=inMatrix.m23;
			outMatrix.m30=inMatrix.m30;
			outMatrix.m31=inMatrix.m31;
			outMatrix.m32=inMatrix.m32;
			outMatrix.m33=inMatrix.m33;
			
			
			return outMatrix;

		}//fromJmeMatrix4

		/**
		 * @jme2vecmath
		 * @param inMatrix
		 * @return javax.vecmath.Matrix3f
		 */
		public static Matrix3f toVecmathMatrix3(com.jme.math.Matrix3f inMatrix) {
			Matrix3f outMatrix=new Matrix3f();
			outMatrix.m00=inMatrix.m00;	
			outMatrix.m01=inMatrix.m01;	
			outMatrix.m02=inMatrix.m02;
			outMatrix.m10=inMatrix.m10;
			outMatrix.m11=inMatrix.m11;	
			outMatrix.m12=inMatrix.m12; 
			outMatrix.m20=inMatrix.m20; 
			outMatrix.m21=inMatrix.m21; 
			outMatrix.m22=inMatrix.m22;
			
			return outMatrix;
		}//toVecmathMatrix3
		
		/**
		 * @jme2vecmath
		 * @param inMatrix
		 * @return javax.vecmath.Matrix4f
		 */
		public Matrix4f toVecmathMatrix4(com.jme.math.Matrix4f inMatrix) {
			Matrix4f outMatrix=new Matrix4f();
			outMatrix.m00=inMatrix.m00;	
			outMatrix.m01=inMatrix.m01;	
			outMatrix.m02=inMatrix.m02;
			outMatrix.m03=inMatrix.m03;
			outMatrix.m10=inMatrix.m10;
			outMatrix.m11=inMatrix.m11;	
			outMatrix.m12=inMatrix.m12; 
			outMatrix.m13=inMatrix.m13; 
			outMatrix.m20=inMatrix.m20; 
			outMatrix.m21=inMatrix.m21; 
			outMatrix.m22=inMatrix.m22;
			outMatrix.m23=inMatrix.m23; 
			outMatrix.m30=inMatrix.m30; 
			outMatrix.m31=inMatrix.m31; 
			outMatrix.m32=inMatrix.m32;
			outMatrix.m33=inMatrix.m33;
			
			return outMatrix;
		}//toVecmathMatrix4
		
		/** build really bright lights */
		public void addSceneLights( Node landscapeNode ) {
			System.out.println("===>loadLandscape: addLightsTx: start ");
			PointLight light1 = new PointLight();

			/** The color of the light. */
			light1.setAmbient(engine.app.whiteColor);
			light1.setDiffuse(engine.app.whiteColor);
			light1.setSpecular(engine.app.whiteColor);
			
			Vector3f lightFromDir = new Vector3f(engine.cameraOffset);
			lightFromDir.normalize();
			lightFromDir.scale(1000);
			
			light1.setLocation(new com.jme.math.Vector3f(0,10,0));
			
			DirectionalLight light2 = new DirectionalLight();
			light2.setDirection(new com.jme.math.Vector3f(-engine.cameraOffset.x, -engine.cameraOffset.y, -engine.cameraOffset.z));
			light2.setAmbient(engine.app.whiteColor);
			light2.setDiffuse(engine.app.whiteColor);
			light2.setSpecular(engine.app.whiteColor);
			light2.setEnabled(true);
			light1.setEnabled(true);

			if (engine.app.flagB) {
				light1.setShadowCaster(true);
				light2.setShadowCaster(true);
			} // if flag b

			// only the directional light is attached to the node.
			LightState state = DisplaySystem.getDisplaySystem().getRenderer().createLightState();
			state.setSeparateSpecular(true);
			state.attach(light2);
			
			landscapeNode.setRenderState(state);

			landscapeNode.updateGeometricState(0, true);
			landscapeNode.updateRenderState();

			System.out.println("loadLandscape: addLights: end");
			
		}//addSceneLights

		/** configure the shared point and directional lights and attach the directional light to the root node */
		public void setupLights(){
			System.out.println("===>loadLandscape: addLights: start ");
			engine.app.pointLight.setAmbient(engine.app.grayColor);
			engine.app.pointLight.setDiffuse(engine.app.grayColor);
			engine.app.pointLight.setSpecular(engine.app.grayColor);
			
			Vector3f lightFromDir = new Vector3f(engine.cameraOffset);
			lightFromDir.normalize();
			lightFromDir.scale(1000);
			
			engine.app.lightPosition.x=lightFromDir.x;
			engine.app.lightPosition.y=lightFromDir.y;
			engine.app.lightPosition.z=lightFromDir.z;
			
			// For example, cameraOffset (3,4,0) gives lightPosition (600,800,0) and a point light
			// at (600,400,0). A zero cameraOffset gives NaN.
			engine.app.pointLight.setLocation(new com.jme.math.Vector3f(lightFromDir.x,lightFromDir.y/2,lightFromDir.z));
			
			engine.app.directionalLight.setAmbient(engine.app.whiteColor);
			engine.app.directionalLight.setDiffuse(engine.app.whiteColor);
			engine.app.directionalLight.setSpecular(engine.app.whiteColor);
			engine.app.directionalLight.setDirection(new com.jme.math.Vector3f(-engine.cameraOffset.x, -engine.cameraOffset.y, -engine.cameraOffset.z));
			engine.app.directionalLight.setEnabled(true);
			engine.app.pointLight.setEnabled(true);

			if (engine.app.flagB) {
				engine.app.pointLight.setShadowCaster(true);
				engine.app.directionalLight.setShadowCaster(true);
			} // if flag b

			// only the directional light is attached to the root node.
			engine.app.lightState = DisplaySystem.getDisplaySystem().getRenderer().createLightState();
			engine.app.lightState.setSeparateSpecular(true);
			engine.app.lightState.attach(engine.app.directionalLight);
			
			engine.app.rootNode.setRenderState(engine.app.lightState);

			engine.app.rootNode.updateGeometricState(0, true);
			engine.app.rootNode.updateRenderState();

			System.out.println("loadLandscape: addLights: end");
			
		}//setupLights

		
		/**
		 * make the direct child shapes of the branch blended with the given transparency
		 * and without depth buffer writes
		 * @param transparency
		 */
		public void setBranchTransparency(  BranchGroup branch,float transparency) {
			if (branch == null)
				return;

			// enumerate the children
			Enumeration<Object> kids = branch.getAllChildren();
			while (kids.hasMoreElements()) {
				Object obj = kids.nextElement();

				// is child a shape.
				if (obj.getClass().getName().equals("com.xith3d.scenegraph.Shape3D")) {
					Shape3D shape = (Shape3D) obj;
					Appearance apr = shape.getAppearance();
					
					TransparencyAttributes t = apr.getTransparencyAttributes();

					t.setTransparencyMode(TransparencyAttributes.BLENDED);
					t.setTransparency(transparency);
					apr.setTransparencyAttributes(t);
					
					RenderingAttributes renderAtt=new RenderingAttributes();
					renderAtt.setDepthBufferWriteEnable(false);
					apr.setRenderingAttributes(renderAtt);

					shape.setAppearance(apr);

				}
			}//while add each child

		}// end setBranchTransparency
		
		/**
		 * @param transform
		 * @param transparency
		 */
		public void setGroupTransparency(TransformGroup transform,float transparency) {
			if (transform == null)
				return;

			// enumerate the children
			Enumeration<Object> kids = transform.getAllChildren();
			while (kids.hasMoreElements()) {
				Object obj = kids.nextElement();

				// is child a shape.
				if (obj.getClass().getName().equals("com.xith3d.scenegraph.Shape3D")) {
					Shape3D shape = (Shape3D) obj;
					Appearance apr = shape.getAppearance();
					
					TransparencyAttributes t = apr.getTransparencyAttributes();

					t.setTransparencyMode(TransparencyAttributes.BLENDED);
					t.setTransparency(transparency);
					apr.setTransparencyAttributes(t);
					
					RenderingAttributes renderAtt=new RenderingAttributes();
					renderAtt.setDepthBufferWriteEnable(false);
					apr.setRenderingAttributes(renderAtt);

					shape.setAppearance(apr);

				}
			}//while add each child

		}// end setGroupTransparency

		/** apply a direct geometric transform to the vertexes 
		 * 
		 * @param shape
		 * @param scaledRotationMatrix
		 * @param offsetVector
		 * @param distortionScaler
		 */
		public void transformShapeVertices(Shape3D shape, Matrix3f scaledRotationMatrix,Vector3f offsetVector, float distortionScaler) {
			
			// A null offset counts as zero. The geometry must be a TriangleArray holding three
			// floats per vertex, or a message is printed and nothing changes.
			if(offsetVector == null)
				offsetVector=new Vector3f(0,0,0);
			TriangleArray geometry = null;
			geometry = (TriangleArray) shape.getGeometry();
			
			int numVert = geometry.getNumVertices();
			
			GeomDataInterface coordinateData = geometry.getCoordinateData();
			int coordinateCount = coordinateData.getCount();
			
			if(coordinateCount!=numVert * 3)
			{
				System.out.println("modShape error: numVert="+numVert+", geomDataCount="+coordinateCount);
				return;
			}
			
			float [] coordinates = new float[coordinateCount];
			coordinates=coordinateData.getFloatData();
			
			Vector3f ptRaw=new Vector3f();
			

			for(int j=0; j < numVert; ++j){
			
					ptRaw.x = coordinates[j*3]*distortionScaler;
					ptRaw.y = coordinates[j*3+1]*distortionScaler;
					ptRaw.z = coordinates[j*3+2]*distortionScaler;
					scaledRotationMatrix.transform(ptRaw);
					ptRaw.x+= offsetVector.x;
					ptRaw.y+= offsetVector.y;
					ptRaw.z+= offsetVector.z;
					coordinates[j*3] = ptRaw.x;
					coordinates[j*3+1] = ptRaw.y;
					coordinates[j*3+2] = ptRaw.z;
				
			}
			
			
			geometry.setCoordinates(0,coordinates);
			shape.setGeometry(geometry);
			
		}//end transformShapeVertices
		
}
