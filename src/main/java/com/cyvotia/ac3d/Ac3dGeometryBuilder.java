/*
 * Turns a loaded AC3D object tree into renderable geometry for two scene graphs: jME TriMesh nodes
 * through buildMeshes and Xith3D Shape3D nodes through buildShapes, with at most one mesh or shape
 * per part group of an object. A group that is built is walked twice: a first pass counts its
 * three-corner polygons and takes the part's vertex array, texture offset and scale. A second pass
 * copies every triangle corner into unshared, sequentially indexed arrays, and polygons with any
 * other corner count are dropped. Surfaces are looked up by each group's surface index and become
 * jME material and blend states, or Xith3D appearances built by createAppearance and
 * createTexturedAppearance. The collect methods append results to a caller's list, some walking
 * child objects, while static counters shared by every call until reset tally objects, vertices
 * and triangles for getStatistics.
 */
package com.cyvotia.ac3d;

import com.jme.image.Image;
import com.jme.image.Texture;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.TexCoords;
import com.jme.scene.TriMesh;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;
import com.jme.util.geom.BufferUtils;
import com.xith3d.scenegraph.Appearance;
import com.xith3d.scenegraph.ColoringAttributes;
import com.xith3d.scenegraph.Material;
import com.xith3d.scenegraph.PolygonAttributes;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.TextureAttributes;
import com.xith3d.scenegraph.TransparencyAttributes;
import com.xith3d.scenegraph.TriangleArray;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 * Holds only static members, so the counters below are shared by every caller in the process.
 */
public class Ac3dGeometryBuilder {

	/**
	 * Running total of triangle corners emitted, three per triangle, since corners are never
	 * shared between triangles.
	 */
	private static int vertexCount = 0;
	/**
	 * Running total of three-corner polygons turned into triangles; polygons with other corner
	 * counts are not counted.
	 */
	private static int triangleCount = 0;
	/**
	 * Raised once per object processed, not once per mesh returned; an object whose name fails the
	 * tag filter is not counted.
	 */
	private static int meshCount = 0;
	
	/**
	 * Call before building a model so that getStatistics reports only that model.
	 */
	public static void reset(){
		vertexCount = 0 ;
		triangleCount = 0;
		meshCount = 0;
	}
	
	/**
	 * For example, one object giving two groups of two triangles each reports "Mesh 1 Vertices 12
	 * Triangles 4".
	 */
	public static String getStatistics(){
		return "Mesh " +meshCount + " Vertices " + vertexCount + " Triangles "+ triangleCount;
	}
	
	/**
	 * Passes a threshold of 0 and no tag, so the four-argument overload delegates to the
	 * untextured builder and only surfaces with transparency at or below 0 are built.
	 */
	public static ArrayList buildMeshes(Ac3dObject anObject, Ac3dSurface[] objMaterial){
		return buildMeshes( anObject,  objMaterial, 0.0f, null);
	}
	
	/**
	 * Builds one untextured TriMesh per part group whose surface transparency is at or below
	 * minTransparency, with a fixed dark material that ignores the surface colours.
	 */
	public static ArrayList buildMeshes(Ac3dObject anObject, Ac3dSurface[] objMaterial, float minTransparency){	
		meshCount++;
		ArrayList returnValue = new ArrayList();
		
		// Groups are visited in the iteration order of the part-group map's key set, which sets
		// the order of meshes in the result.
		Iterator pg = anObject.getPartGroups().keySet().iterator();
		while(pg.hasNext())
		{	
			PartKey mgKey = (PartKey)pg.next();
			
			PartGroup mg = (PartGroup) anObject.getPartGroups().get(mgKey);
			
			Iterator mi = mg.getPolygons().iterator();
			
			// A surface above the threshold drops the whole group; with a threshold of 0, a
			// surface of transparency 0.3 gives no mesh.
			if (objMaterial[mg.getSurfaceIndex()].getTransparency() <= minTransparency)
			{
				Point3f[] objVertices = null;
				Polygon firstPoly = null;
				int objIdx = 0;
	
				String objName = "";
				int triPerPoly = 3;
				int numPolys = 0;
				// The count is raised and then lowered again for non-triangles, so numPolys ends
				// as the number of triangles; the block below runs whenever the running count is 1
				// right after a polygon.
				while (mi.hasNext()) {
						numPolys++;
						Polygon mp = (Polygon) mi.next();
						
						// Only Generate for Triangles
						if(mp.getVertexIndices().length != triPerPoly)numPolys--; 
	
						// This is for the first polygon in the group only
						if (numPolys == 1)
						{
							firstPoly = mp;
							objVertices = mp.getPart().getVertices();
	
							objName = mp.getPart().getName();
						}
						
				}
				
				// A group with no triangles is skipped; meshes already built are kept and later
				// groups are still visited.
				if(numPolys == 0)  continue;
				if (firstPoly == null) return returnValue;
				
				// Despite its name, this array receives triangle corner positions, three slots per
				// triangle.
				Vector3f[] normals = new Vector3f[triPerPoly*numPolys];
				Vector2f[] texc = new Vector2f[triPerPoly*numPolys];
				float[][] tc = new float[triPerPoly*numPolys][2];
					  
				// A fresh iterator restarts the walk; non-triangles are skipped exactly as in the
				// first pass, so objIdx stays in step with the count and the second triangle fills
				// slots 3, 4 and 5.
				mi = mg.getPolygons().iterator();
	
				objIdx = 0;
				while (mi.hasNext()) {
					Polygon mp = (Polygon) mi.next();
					int[] indices = mp.getVertexIndices();
					if (indices.length != triPerPoly) continue;
					// Logs the part's name and vertex count when no vertex array was taken in the
					// first pass.
					if (objVertices == null)
						System.out.println("Xith3dUtil:generateObjectShapes: "
								+ mp.getPart().getName() + " len="
								+ mp.getPart().vertices.length);
	
					// Each corner gets its own Vector3f built from the part's vertex, so the mesh
					// holds no references to the part's Point3f objects.
					for (int i = 0; i < triPerPoly; i++)
							normals[objIdx*3 + i] = new Vector3f(
									objVertices[indices[i]].x, objVertices[indices[i]].y,
									objVertices[indices[i]].z);
	
					objIdx++;
				}
					
				// Every mesh from one object carries the object's name, so the names do not tell
				// groups apart.
				TriMesh t = new TriMesh(anObject.getName());
				// Identity index buffer: each corner is drawn once, so two triangles give indices
				// 0 to 5.
				int indices[] = new int[ triPerPoly*numPolys ];
				for( int i = 0; i < triPerPoly*numPolys; i++ ) indices[i] = i;
				// vertex format: coordinates only
				TriangleArray array = new TriangleArray( (triPerPoly*numPolys), 1 );

				// Flattens the corners so that corner i fills entries 3i to 3i+2 of coord.
				float coord[] = new float[triPerPoly*numPolys*3];

				for( int i = 0; i < (normals.length); i++ ){
					coord[ i * 3 + 0 ] = normals[ i ].x;
					coord[ i * 3 + 1 ] = normals[ i ].y;
					coord[ i * 3 + 2 ] = normals[ i ].z;
				}
				
				array.setCoordinates( 0, coord );
				
				// Counts corners, not distinct positions: four triangles add 12.
				vertexCount += coord.length / 3;
				triangleCount += numPolys;
				// Only positions and indices are supplied; the mesh gets no normals, colours or
				// texture coordinates.
				t.reconstruct( BufferUtils.createFloatBuffer(normals), null, null,
						null, BufferUtils.createIntBuffer( indices ));

				t.setRenderQueueMode(com.jme.renderer.Renderer.QUEUE_OPAQUE);
				// A less-or-equal depth test lets a surface drawn later at the same depth as an
				// earlier one still pass.
				ZBufferState buf = DisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
				buf.setEnabled(true);
				buf.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
				t.setRenderState(buf);
				
				// With ColorMaterial set to None, vertex colours cannot override these fixed
				// values: black diffuse, ambient and specular with a faint 0.1 grey emissive on
				// both faces.
				MaterialState ms = DisplaySystem.getDisplaySystem().getRenderer().createMaterialState();
				  ms.setColorMaterial(MaterialState.ColorMaterial.None);
				  ms.setDiffuse(new ColorRGBA(0.0f, 0.0f, 0.0f, 1));
				  ms.setEmissive(new  ColorRGBA(0.1f, 0.1f, 0.1f, 1));
				  ms.setAmbient(new  ColorRGBA(0.0f, 0.0f, 0.0f, 1));
				  ms.setSpecular(new ColorRGBA(0.f, 0.f, 0.f, 1));
				  ms.setShininess(0.0f);
				  ms.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
				  
				t.setRenderState(ms);
				
				// Bounds and attached render states are brought up to date here, after every state
				// is set, so the mesh is ready when returned.
				t.updateGeometricState(0.0f, true);
				t.updateRenderState();
				returnValue.add(t);
			} 
		}

		return returnValue;
	}
	
	/**
	 * Substring match on the object's name: a tag of "gear" keeps an object named "left_gear".
	 * Only a threshold of exactly 0 takes the untextured path; any other value builds lit,
	 * textured and possibly blended meshes.
	 */
	public static ArrayList buildMeshes(Ac3dObject anObject, Ac3dSurface[] objMaterial, float minTransparency, String matchNameTag){
		
		ArrayList returnValue = new ArrayList();
		
		if(matchNameTag != null)
		{
			if(anObject.getName().indexOf(matchNameTag) < 0)return returnValue; // didn't match
		}
		
		if(minTransparency == 0.0f){ 									// if no transparency minimum specified, just build the basics
			returnValue = buildMeshes(anObject,objMaterial,minTransparency);
		}else
		{
			// Counted here only for the non-zero branch, because the delegated call above counts
			// the object itself.
			meshCount++;
			
			Iterator pg = anObject.getPartGroups().keySet().iterator();
		
			while(pg.hasNext())
			{
				PartKey mgKey = (PartKey)pg.next();
				PartGroup mg = (PartGroup) anObject.getPartGroups().get(mgKey);
				
				Iterator mi = mg.getPolygons().iterator();
				Ac3dSurface surf = objMaterial[mg.getSurfaceIndex()];
				// Builds every group whose surface transparency is at or below the threshold; a
				// threshold of 0.5 keeps surfaces from 0 to 0.5.
				if (surf.getTransparency() <= minTransparency)
				{
					Point3f[] objVertices = null;
					Point3f[] objNormals = null;
					Polygon firstPoly = null;
					int objIdx = 0;
					float[][] texCoords = null;
					float offsetU = 0;
					float offsetV = 0;
					float scaleU = 0;
					float scaleV = 0;
		
					String objName = "";
					int triPerPoly = 3;
					int numPolys = 0;
					// Same counting pass as the untextured builder, but it also keeps the part's
					// texture offset and scale, which are applied to every triangle of the group.
					while (mi.hasNext()) {
						numPolys++;
						Polygon mp = (Polygon) mi.next();
						
						// Only Generate for Triangles
						if(mp.getVertexIndices().length != triPerPoly)numPolys--; 
	
						// This is for the first polygon in the group only
						if (numPolys == 1){
							firstPoly = mp;
							offsetU = mp.getPart().getOffsetU();
							offsetV = mp.getPart().getOffsetV();
				
							scaleU = mp.getPart().getScaleU();
							scaleV = mp.getPart().getScaleV();
	
							objVertices = mp.getPart().getVertices();
	
							objName = mp.getPart().getName();
						}
	
					}
				
					if(numPolys == 0)  continue;
					if (firstPoly == null) return returnValue;
					
				
					Vector3f[] normals = new Vector3f[triPerPoly*numPolys];
					Vector2f[] texc = new Vector2f[triPerPoly*numPolys];
					float[][] tc = new float[triPerPoly*numPolys][2];
					  
					mi = mg.getPolygons().iterator();
	
					objIdx = 0;
					while (mi.hasNext()) {
						Polygon mp = (Polygon) mi.next();
						int[] indices = mp.getVertexIndices();
						if (indices.length != triPerPoly) continue;
						if (objVertices == null)
							System.out.println("Xith3dUtil:generateObjectShapes: "
									+ mp.getPart().getName() + " len="
									+ mp.getPart().vertices.length);
		
						for (int i = 0; i < triPerPoly; i++)
								normals[objIdx*3 + i] = new Vector3f(
										objVertices[indices[i]].x, objVertices[indices[i]].y,
										objVertices[indices[i]].z);
		
							
						// Each polygon supplies one u,v pair per corner, mapped as u * scaleU +
						// offsetU; u 0.5 with scale 2 and offset 0.1 gives 1.1.
						texCoords = mp.getTexCoords();
		
						for (int i = 0; i < triPerPoly ;i++)
							texc[objIdx * triPerPoly + i] = new Vector2f(texCoords[i][0]
									* scaleU + offsetU,  texCoords[i][1] * scaleV + offsetV);
		
						objIdx++;
					}
					
					TriMesh t = new TriMesh(anObject.getName());
	  
					// default scale of 1 before the object gets scaled
					t.setLocalScale(1);
					Vector3f[] norm = new Vector3f[triPerPoly*numPolys];
					int indices[] = new int[ triPerPoly*numPolys ];
					for( int i = 0; i < triPerPoly*numPolys; i++ ) indices[i] = i;
					// vertex format: coordinates, normals and 2D texture coordinates
					TriangleArray array = new TriangleArray( (triPerPoly*numPolys), 35 );

					float coord[] = new float[triPerPoly*numPolys*3];

					for( int i = 0; i < (normals.length); i++ ){
						coord[ i * 3 + 0 ] = normals[ i ].x;
						coord[ i * 3 + 1 ] = normals[ i ].y;
						coord[ i * 3 + 2 ] = normals[ i ].z;
					}
				
					array.setCoordinates( 0, coord );
				
					vertexCount += coord.length / 3;
					triangleCount += numPolys;


					// The result is read as one x,y,z triple per corner at offset 3i, so it must
					// hold at least three floats per corner.
					float[] fNorms = array.calculateFaceNormals();
					Vector3f[] vNorms = new Vector3f[normals.length];
					for( int i = 0; i < normals.length; i++ )
					{
						int idx = (i * 3);
						// Java evaluates arguments left to right, so the three idx++ reads fill x,
						// y and z in that order.
						vNorms[ i ] = new Vector3f(fNorms[ idx++ ],fNorms[ idx++ ],fNorms[ idx++ ]);
					}

					// The object's rotation value, converted from degrees to radians, is used as
					// the smoothing limit: 30 degrees gives about 0.5236.
					float angle = (float) (anObject.getRotationDegrees()*(Math.PI/180));
					// average the normals of coincident vertices whose faces lie within the angle
					if(firstPoly.isSmooth())
					{
						// The whole group is smoothed or not according to the polygon kept as
						// firstPoly. Corners at the same position whose normals lie within the
						// limit are summed into corner i's normal and cleared, and every cleared
						// corner at that position then receives a copy of the normalized sum. With
						// a 100 degree limit, normals (0,0,1) and (1,0,0) at one point both become
						// about (0.707, 0, 0.707); with a 60 degree limit both stay as they were,
						// keeping the crease.
						for( int i = 0; i < vNorms.length; i++ )
						{
							Vector3f aveNormal = new Vector3f(vNorms[i].x,vNorms[i].y,vNorms[i].z);
							
							for( int j = 0; j < vNorms.length; j++)
							{
								if (j != i && normals[i].equals(normals[j]) && vNorms[i]!=null && vNorms[j]!=null)	{
									
									if (vNorms[i].angleBetween(vNorms[j]) < angle)	{
										aveNormal.set(aveNormal.add(vNorms[j]));
										vNorms[j] = null;
									}
								}
							}
							aveNormal.set(aveNormal.normalize());
							vNorms[i] = null;
							for( int j = 0; j < vNorms.length; j++ )
							{
								if(normals[i].equals(normals[j]) && vNorms[j]==null)vNorms[j] = new Vector3f(aveNormal);
							}
	
						}
					}

				 // Supplies positions, per-corner normals, no colours, texture unit 0 coordinates
				 // and identity indices.
				 t.reconstruct( BufferUtils.createFloatBuffer(normals), BufferUtils.createFloatBuffer(vNorms), null,
						TexCoords.makeNew(texc), BufferUtils.createIntBuffer( indices ));

				// A transparent surface gets standard alpha blending plus an alpha test, and goes
				// in the transparent queue so it is drawn after opaque geometry. Its alpha comes
				// from the material below: transparency 0.25 gives alpha 0.75.
				if(surf.getTransparency()>0){
				BlendState as = DisplaySystem.getDisplaySystem().getRenderer().createBlendState();   
					as.setEnabled(true);
		            as.setBlendEnabled(true); 
		            as.setSourceFunction(BlendState.SourceFunction.SourceAlpha); 
		            as.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
		            as.setTestFunction(BlendState.TestFunction.GreaterThan);
					
					t.setRenderState(as);
									
					t.setRenderQueueMode(com.jme.renderer.Renderer.QUEUE_TRANSPARENT);
				}else{
				t.setRenderQueueMode(com.jme.renderer.Renderer.QUEUE_OPAQUE);
				}
				   
				ZBufferState buf = DisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
				buf.setEnabled(true);
				buf.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
				t.setRenderState(buf);
				
				// Surface colours are copied with alpha 1 - transparency on every term, and the
				// material applies to both faces.
				MaterialState ms = DisplaySystem.getDisplaySystem().getRenderer().createMaterialState();
				  ms.setColorMaterial(MaterialState.ColorMaterial.None);
				  ms.setDiffuse(new ColorRGBA(surf.getDiffuse().x, surf.getDiffuse().y, surf.getDiffuse().z, (1-surf.getTransparency())));
				  ms.setEmissive(new  ColorRGBA(new ColorRGBA(surf.getEmissive().x,surf.getEmissive().y, surf.getEmissive().z, (1-surf.getTransparency()))));
				  ms.setAmbient(new  ColorRGBA(surf.getAmbient().x, surf.getAmbient().y, surf.getAmbient().z, (1-surf.getTransparency()) ));
				  ms.setSpecular(new ColorRGBA(surf.getSpecular().x, surf.getSpecular().y, surf.getSpecular().z, (1-surf.getTransparency())));
				  ms.setShininess(surf.getShininess());
				  ms.setEnabled(true);
				  ms.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
				  

		          t.setRenderState(ms);
				  
		          // The texture is looked up as a class-path resource named by the texture path
		          // and texture name joined with no separator, so the path must end in its own
		          // separator.
		          if(anObject.getTextureName() != null){
		        	  	TextureState ts = DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
		        	  	URL url = Ac3dGeometryBuilder.class.getClassLoader().getResource(anObject.getTexturePath()+anObject.getTextureName());

		        	  	Texture tex = null;
		        	  	tex = TextureManager.loadTexture(Ac3dGeometryBuilder.class.getClassLoader().getResource(anObject.getTexturePath()+anObject.getTextureName()),
		        	  	             Texture.MinificationFilter.BilinearNearestMipMap,
		        	  			     Texture.MagnificationFilter.Bilinear,
		        	  	                    Image.Format.Guess,
		        	  	                    1.0f,true);
		        	  	// Modulate multiplies the texture by the lit material colour, so the
		        	  	// material alpha still applies; Repeat tiles coordinates pushed outside 0
		        	  	// to 1 by scale and offset.
		        	  	tex.setApply(Texture.ApplyMode.Modulate);
		        	  	tex.setWrap(Texture.WrapMode.Repeat);
		        	  	ts.setTexture(tex);
		        	  	ts.setEnabled(true);

		        	  if(surf.getTransparency()>0){
		        		  t.setRenderQueueMode(com.jme.renderer.Renderer.QUEUE_TRANSPARENT);
		        		  }
		        	  t.setRenderState(ts);
		          }
		          t.updateGeometricState(0.0f, true);
		          t.updateRenderState();
		          
		          
					returnValue.add(t);
				} 
			}
	
		}
		return returnValue;

	}
	
	/**
	 * Builds only this object, without its children, using the loader's getObjects array as the
	 * surface table indexed by each group's surface index. The same list is returned.
	 */
	public static ArrayList collectMeshesNamed(Ac3dModelLoader loader, Ac3dObject anObject, ArrayList list, float minTransparency, String matchNameTag){
		list.addAll(buildMeshes(anObject,loader.getObjects(), minTransparency,matchNameTag));
		return list;
	}

	
	/**
	 * Same as collectMeshesNamed with no name tag, so every object is accepted.
	 */
	public static ArrayList collectMeshes(Ac3dModelLoader loader, Ac3dObject anObject, ArrayList list, float minTransparency){
		list.addAll(buildMeshes(anObject,loader.getObjects(), minTransparency,null));
		return list;
	}
	
	/**
	 * Appends the Xith3D shapes of this one object only.
	 */
	public static ArrayList collectShapes(Ac3dModelLoader loader, Ac3dObject aBranch, ArrayList list){
		list.addAll(buildShapes(aBranch,loader.getObjects()));
		return list;
	}
	
	/**
	 * Covers the object and its direct children only: children go through collectShapes, which
	 * does not descend further, so grandchildren are left out (collectShapeTreeAll walks the whole
	 * tree).
	 */
	public static ArrayList collectShapeTree(Ac3dModelLoader loader, Ac3dObject aBranch, ArrayList list){
		list.addAll(buildShapes(aBranch,loader.getObjects()));
		Iterator it = aBranch.getChildren().iterator();
		while (it.hasNext()){
			Ac3dObject child = (Ac3dObject) it.next();

			list = collectShapes(loader, child, list);
		}
		return list;
	}
	
	
	/**
	 * Depth-first walk with a parent's meshes appended before its children's. The tag is tested
	 * for each object separately, so children of a non-matching parent are still visited.
	 */
	public static ArrayList collectMeshesRecursive(Ac3dModelLoader loader, Ac3dObject aBranch, ArrayList list, float minTransparency, String matchNameTag){
		list.addAll(buildMeshes(aBranch,loader.getObjects(), minTransparency, matchNameTag));
		Iterator it = aBranch.getChildren().iterator();
		while (it.hasNext()){
			Ac3dObject child = (Ac3dObject) it.next();

			list = collectMeshesRecursive(loader, child, list, minTransparency, matchNameTag);
		}
		return list;
	}	
	
	
	/**
	 * Depth-first walk over the whole subtree, each object's shapes appended before its
	 * children's.
	 */
	public static ArrayList collectShapeTreeAll(Ac3dModelLoader loader, Ac3dObject aBranch, ArrayList list){
		list.addAll(buildShapes(aBranch,loader.getObjects()));
		Iterator it = aBranch.getChildren().iterator();
		while (it.hasNext()){
			Ac3dObject child = (Ac3dObject) it.next();

			list = collectShapeTreeAll(loader, child, list);
		}
		return list;
	}

	/*
	 * Build an array of Shape3D from an AC3D object/group.
	 * 
	 * All polys are grouped by their material and surface properties, one
	 * shape is generated for each group.
	 */
	public static ArrayList buildShapes(Ac3dObject anObject, Ac3dSurface[] objMaterial) {
		// Counted once per object, even when no group yields a shape.
		meshCount++;
		
		// Holds all shapes of the object.
		ArrayList returnValue = new ArrayList();

		// Unlike buildMeshes there is no transparency filter: every group with at least one
		// triangle yields a shape.
		Iterator pg = anObject.getPartGroups().keySet().iterator();
		while (pg.hasNext()) {
			PartKey mgKey = (PartKey) pg.next();
			PartGroup mg = (PartGroup) anObject.getPartGroups().get(mgKey);
			Iterator mi = mg.getPolygons().iterator();

			Point3f[] objVertices = null;
			Point3f[] objNormals = null;
			Polygon firstPoly = null;
			int objIdx = 0;
			float[][] texCoords = null;
			float offsetU = 0;
			float offsetV = 0;
			float scaleU = 0;
			float scaleV = 0;

			String objName = "";
			int triPerPoly = 3;
			int numPolys = 0;
			while (mi.hasNext()) {
					numPolys++;
					Polygon mp = (Polygon) mi.next();
					
					// Only Generate for Triangles
					if(mp.getVertexIndices().length != triPerPoly)numPolys--; 

					// This is for the first polygon in the group only
					if (numPolys == 1)
					{
						firstPoly = mp;
						offsetU = mp.getPart().getOffsetU();
						offsetV = mp.getPart().getOffsetV();
			
						scaleU = mp.getPart().getScaleU();
						scaleV = mp.getPart().getScaleV();

						objVertices = mp.getPart().getVertices();
						objName = mp.getPart().getName();
					}

				}
			
			if(numPolys == 0)  continue;
			if (firstPoly == null) return returnValue;
			
			// The slots hold references to the part's own Point3f objects, assigned below, so
			// changing a part vertex also changes this shape's input.
			Point3f[] normals = new Point3f[triPerPoly*numPolys];
			TexCoord2f[] texc = new TexCoord2f[triPerPoly*numPolys];
			float[][] tc = new float[triPerPoly*numPolys][2];
				  
			mi = mg.getPolygons().iterator();

			objIdx = 0;
			while (mi.hasNext()) {
				Polygon mp = (Polygon) mi.next();
		
				int[] indices = mp.getVertexIndices();
				if (indices.length != triPerPoly) continue;
				if (objVertices == null)
					System.out.println("Xith3dUtil:generateObjectShapes: "
							+ mp.getPart().getName() + " len="
							+ mp.getPart().vertices.length);

				for (int i = 0; i < triPerPoly; i++){
					
						normals[objIdx*3 + i] = objVertices[indices[i]];
					
				}
				// Same texture mapping as the jME builder: u * scaleU + offsetU and v * scaleV +
				// offsetV.
				texCoords = mp.getTexCoords();

				for (int i = 0; i < triPerPoly ;i++)
					texc[objIdx * triPerPoly + i] = new TexCoord2f(texCoords[i][0]
							* scaleU + offsetU,  texCoords[i][1] * scaleV + offsetV);

				objIdx++;
			}

			// Surface material of this group
			Ac3dSurface s = objMaterial[mg.getSurfaceIndex()];

			// vertex format: coordinates, normals and 2D texture coordinates
			com.xith3d.scenegraph.TriangleArray ta = new com.xith3d.scenegraph.TriangleArray(normals.length, 35);
			// Counts corners and triangles the same way as buildMeshes, so mixed use gives
			// comparable totals.
			vertexCount += normals.length;
			triangleCount += numPolys;
			ta.setCoordinates(0, normals);
			ta.setTextureCoordinates(0, 0, texc);
			
			// There is no angle limit here: every corner whose position equals corner i's by value
			// is averaged, so all hard edges in a smooth group are rounded off.
			if (firstPoly.isSmooth()) {

				// NORMALS
				float[] fNorms = ta.calculateFaceNormals();
				javax.vecmath.Vector3f [] vNorms = new javax.vecmath.Vector3f[normals.length];
				for( int i = 0; i < normals.length; i++ )
				{
					int idx = (i * 3);
					vNorms[ i ] = new javax.vecmath.Vector3f(fNorms[ idx++ ],fNorms[ idx++ ],fNorms[ idx++ ]);
				}
				
				// compute average vertex normals
			
				for( int i = 0; i < vNorms.length; i++ )
				{
					javax.vecmath.Vector3f aveNormal = new javax.vecmath.Vector3f(vNorms[i].x,vNorms[i].y,vNorms[i].z);
					
					for( int j = 0; j < vNorms.length; j++)
					{
						if (normals[i].equals(normals[j]))
						{
							aveNormal.add(vNorms[j]);
						}
					}
					aveNormal.normalize();
					for( int j = 0; j < vNorms.length; j++ )
					{
						if(normals[i].equals(normals[j]))
						{
							// Every matching corner is given the same vector object, not a copy.
							vNorms[j] = aveNormal;
						}
					}
				}
		
				ta.setNormals(0, vNorms);
			}else{
				ta.calculateFaceNormals();
			}



			// The shape takes the part name kept in the first pass, and its appearance comes from
			// the group's surface and the object's texture path and name.
			Shape3D t = new Shape3D();
			
			t.addGeometry(ta);
			t.setName(objName);
			
			t.setAppearance(createTexturedAppearance(mg.isDoubleSided(), mg.isWireframe(), s, anObject.getTexturePath(), anObject.getTextureName()));
			returnValue.add(t);
		}

		return returnValue;
	}

	/**
	 * Builds a Xith3D appearance from a surface: lit material colours, transparency, texture mode,
	 * shading, culling, fill mode and an optional texture loaded from a URL.
	 */
	public static Appearance createAppearance (boolean cullOff, boolean drawWire, Ac3dSurface s,String texturcepath, String textureloc){
		Appearance app = new Appearance(); 
		Material m = new Material();
		TextureAttributes ta = new TextureAttributes();
		ColoringAttributes ca = new ColoringAttributes();
		PolygonAttributes pa = new PolygonAttributes();

		m.setLightingEnable(true);
		
		m.setAmbientColor(s.getAmbient());
		m.setDiffuseColor(s.getDiffuse());
		m.setEmissiveColor(s.getEmissive());
		m.setSpecularColor(s.getSpecular());
		m.setShininess(s.getShininess());
		
		// A transparent surface also sets the material's colour target to 2.
		if(s.getTransparency()>0){
			m.setColorTarget(2);
		}
		
		TransparencyAttributes tra;
		
		if(s.getTransparency()>0||1==1){
			tra = new TransparencyAttributes(2,s.getTransparency(), 2, 3);
		}else{
			tra = new TransparencyAttributes(4,0.0f);
		}
		
		// texture mode is picked from FlightModel.instanceCount
		int TextureMode = 0;
		// A count outside 0 to 19 matches no branch and keeps mode 0; a count of 7 gives 5 and a
		// count of 20 gives 0.
		if(com.cyvotia.control.FlightModel.instanceCount == 0){TextureMode=3;}
		if(com.cyvotia.control.FlightModel.instanceCount == 1){TextureMode=4;}
		if(com.cyvotia.control.FlightModel.instanceCount == 2){TextureMode=6;}
		if(com.cyvotia.control.FlightModel.instanceCount == 3){TextureMode=2;}
		if(com.cyvotia.control.FlightModel.instanceCount == 4){TextureMode=3;}
		if(com.cyvotia.control.FlightModel.instanceCount == 5){TextureMode=2;}
		if(com.cyvotia.control.FlightModel.instanceCount == 6){TextureMode=6;}
		if(com.cyvotia.control.FlightModel.instanceCount == 7){TextureMode=5;}
		if(com.cyvotia.control.FlightModel.instanceCount == 8){TextureMode=1;}
		if(com.cyvotia.control.FlightModel.instanceCount == 9){TextureMode=0;}
		if(com.cyvotia.control.FlightModel.instanceCount == 10){TextureMode=3;}
		if(com.cyvotia.control.FlightModel.instanceCount == 11){TextureMode=1;}
		if(com.cyvotia.control.FlightModel.instanceCount == 12){TextureMode=0;}
		if(com.cyvotia.control.FlightModel.instanceCount == 13){TextureMode=2;}
		if(com.cyvotia.control.FlightModel.instanceCount == 14){TextureMode=2;}
		if(com.cyvotia.control.FlightModel.instanceCount == 15){TextureMode=4;}
		if(com.cyvotia.control.FlightModel.instanceCount == 16){TextureMode=4;}
		if(com.cyvotia.control.FlightModel.instanceCount == 17){TextureMode=5;}
		if(com.cyvotia.control.FlightModel.instanceCount == 18){TextureMode=1;}
		if(com.cyvotia.control.FlightModel.instanceCount == 19){TextureMode=3;}
		
		ta.setTextureMode(TextureMode);
 
		ca.setShadeModel(2);

		// cullOff true selects cull face 0 with back-face normal flip; false selects cull face 1
		// without flip.
		if (cullOff) {
			pa.setCullFace(0);
			pa.setBackFaceNormalFlip(true);
		} else {
			pa.setCullFace(1);
			pa.setBackFaceNormalFlip(false);

		}

		// Wireframe groups get polygon mode 1, all others mode 2.
		if (drawWire)
			pa.setPolygonMode(1);
		else
			pa.setPolygonMode(2);

		// This second Appearance receives every attribute and is the one returned.
		Appearance instanceOf = new Appearance();
		
	  // CREATE APPEARANCE
		instanceOf.setMaterial(m);
		instanceOf.setTextureAttributes(ta);
		instanceOf.setColoringAttributes(ca);
		instanceOf.setPolygonAttributes(pa);
		instanceOf.setTransparencyAttributes(tra);
		
		// A texture is attempted only when the path and name are non-null and the name is
		// non-empty. The URL is the two strings joined, and any exception from parsing or loading
		// leaves the appearance without a texture.
		if(texturcepath!=null&&textureloc!=null&&!textureloc.equals(""))
		try{
			instanceOf.setTexture(TextureLoader2.loadTexture(new URL(texturcepath+textureloc)));
		}catch( Exception e){}
		
		return instanceOf;
	}


	/*
	 * Like createAppearance, but always double-sided; the transparency
	 * follows the surface.
	 */
	public static Appearance createTexturedAppearance (boolean cullOff, boolean drawWire, Ac3dSurface s, String texturepath, String textureloc){
			// Sets up the same material, texture mode and shading as createAppearance, but never
			// reads cullOff or drawWire.
			Appearance app = new Appearance(); 
			Material m = new Material();
			TextureAttributes ta = new TextureAttributes();
			ColoringAttributes ca = new ColoringAttributes();
			PolygonAttributes pa = new PolygonAttributes();

			m.setLightingEnable(true);
			Texture txt = null;
			
			m.setAmbientColor(s.getAmbient());
			m.setDiffuseColor(s.getDiffuse());
			m.setEmissiveColor(s.getEmissive());
			m.setSpecularColor(s.getSpecular());
			m.setShininess(s.getShininess());
			
			if(s.getTransparency()>0){
				m.setColorTarget(2);
			}
			
			// texture_valid is true whenever textureloc is non-null and the joined string parses
			// as a URL; nothing is loaded at this step.
			boolean texture_valid = false;
			if(textureloc != null)
			{
				try{
					URL  tex = new URL(texturepath+textureloc);
					if (tex != null){
						texture_valid = true;
					}
				}catch( Exception e){texture_valid = false;}
				
				
			}
			
			TransparencyAttributes tra;
			// Picks the four-argument form for a transparent surface or a parseable texture URL,
			// and the two-argument form otherwise; the line after then sets the surface
			// transparency on either.
			if(s.getTransparency()>0||texture_valid){
				tra = new TransparencyAttributes(2,s.getTransparency(), 2, 3);
			}else{
				tra = new TransparencyAttributes(4,0.0f);
			}
			tra.setTransparency(s.getTransparency());
			
			// texture mode is picked from FlightModel.instanceCount
			int TextureMode = 0;
			if(com.cyvotia.control.FlightModel.instanceCount == 0){TextureMode=3;}
			if(com.cyvotia.control.FlightModel.instanceCount == 1){TextureMode=4;}
			if(com.cyvotia.control.FlightModel.instanceCount == 2){TextureMode=6;}
			if(com.cyvotia.control.FlightModel.instanceCount == 3){TextureMode=2;}
			if(com.cyvotia.control.FlightModel.instanceCount == 4){TextureMode=3;}
			if(com.cyvotia.control.FlightModel.instanceCount == 5){TextureMode=2;}
			if(com.cyvotia.control.FlightModel.instanceCount == 6){TextureMode=6;}
			if(com.cyvotia.control.FlightModel.instanceCount == 7){TextureMode=5;}
			if(com.cyvotia.control.FlightModel.instanceCount == 8){TextureMode=1;}
			if(com.cyvotia.control.FlightModel.instanceCount == 9){TextureMode=0;}
			if(com.cyvotia.control.FlightModel.instanceCount == 10){TextureMode=3;}
			if(com.cyvotia.control.FlightModel.instanceCount == 11){TextureMode=1;}
			if(com.cyvotia.control.FlightModel.instanceCount == 12){TextureMode=0;}
			if(com.cyvotia.control.FlightModel.instanceCount == 13){TextureMode=2;}
			if(com.cyvotia.control.FlightModel.instanceCount == 14){TextureMode=2;}
			if(com.cyvotia.control.FlightModel.instanceCount == 15){TextureMode=4;}
			if(com.cyvotia.control.FlightModel.instanceCount == 16){TextureMode=4;}
			if(com.cyvotia.control.FlightModel.instanceCount == 17){TextureMode=5;}
			if(com.cyvotia.control.FlightModel.instanceCount == 18){TextureMode=1;}
			if(com.cyvotia.control.FlightModel.instanceCount == 19){TextureMode=3;}
			
			ta.setTextureMode(TextureMode);
	 
			ca.setShadeModel(2);

				// Cull face 0 with normal flip is set for every surface, which makes every shape
				// double-sided.
				pa.setCullFace(0);
				pa.setBackFaceNormalFlip(true);

			Appearance instanceOf = new Appearance();
			
		  // CREATE APPEARANCE
			instanceOf.setMaterial(m);
			instanceOf.setTextureAttributes(ta);
			instanceOf.setColoringAttributes(ca);
			instanceOf.setPolygonAttributes(pa);
			instanceOf.setTransparencyAttributes(tra);
			// A failed load explicitly clears the texture, so the shape falls back to its material
			// colours alone.
			if(texturepath!=null&&textureloc!=null&&!textureloc.equals(""))
			try{
				instanceOf.setTexture(TextureLoader2.loadTexture(new URL(texturepath + textureloc)));
			}catch( Exception e){ instanceOf.setTexture(null);}
			
			return instanceOf;
		}
	
}
