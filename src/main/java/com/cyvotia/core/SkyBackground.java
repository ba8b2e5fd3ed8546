/*
 * Builds a sky box as a scene Background made of up to six textured quads, one per face, all
 * grouped under sceneRoot. The constructor picks one of two corner sets and rebuilds the face
 * table from it. It then resolves each texture name to a file path through resourcePath. For each
 * face with a texture it builds a Shape3D, with quad geometry and an appearance that turns off
 * depth-buffer writes. Progress is reported to an optional ProgressMonitor before each face loads.
 */
package com.cyvotia.core;

import com.xith3d.loaders.texture.TextureLoader;
import com.xith3d.scenegraph.Appearance;
import com.xith3d.scenegraph.Background;
import com.xith3d.scenegraph.BranchGroup;
import com.xith3d.scenegraph.QuadArray;
import com.xith3d.scenegraph.RenderingAttributes;
import com.xith3d.scenegraph.Shape3D;
import com.xith3d.scenegraph.Texture2D;

import javax.swing.ProgressMonitor;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

public class SkyBackground extends Background {

    ProgressMonitor progress;

    //The corner of the cube created for the sky
    Point3f[] cubeCorners = {
        new Point3f(-1000, 333.333f, 1000), 
        new Point3f(1000, 333.333f, 1000),
        new Point3f(1000, -333.333f, 1000), 
        new Point3f(-1000, -333.333f, 1000),
        new Point3f(-1000, 333.333f, -1000), 
        new Point3f(1000, 333.333f, -1000),
        new Point3f(1000, -333.333f, -1000), 
        new Point3f(-1000, -333.333f, -1000)
    };

    /**
     * verticalOffset is read only once, when flatCorners below is built, so changing it afterwards
     * does not move the flat box.
     */
    float verticalOffset = 0.f;

    //Flat corners
    Point3f[] flatCorners = {
        new Point3f(-5, 5 + verticalOffset, 5), 
        new Point3f(5, 5 + verticalOffset, 5),
        new Point3f(5, -5 + verticalOffset, 5), 
        new Point3f(-5, -5 + verticalOffset, 5),
        new Point3f(-5, 5 + verticalOffset, -5), 
        new Point3f(5, 5 + verticalOffset, -5),
        new Point3f(5, -5 + verticalOffset, -5), 
        new Point3f(-5, -5 + verticalOffset, -5)
    };

    //Selected coordinates for cube
    Point3f[] corners = flatCorners;

    /**
     * Field initializers run before the constructor body, so these faces always use flatCorners;
     * reassigning corners later leaves these arrays unchanged, which is why the constructor
     * rebuilds faces.
     */
    Point3f[][] faces = {
            new Point3f[]{corners[0], corners[1], corners[2], corners[3]},
            new Point3f[]{corners[1], corners[5], corners[6], corners[2]},
            new Point3f[]{corners[5], corners[4], corners[7], corners[6]},
            new Point3f[]{corners[4], corners[0], corners[3], corners[7]},
            new Point3f[]{corners[4], corners[5], corners[1], corners[0]},  
            new Point3f[]{corners[3], corners[2], corners[6], corners[7]},
  };

  /**
   * Root of the face shapes, and the geometry handed to this Background at the end of the
   * constructor.
   */
  public BranchGroup sceneRoot = new BranchGroup();
  /**
   * Entries stay null for faces whose texture name was null.
   */
  Shape3D faceShapes[] = new Shape3D[6];


  public void cleanup() {
    
    for (int i = 0; i < faceShapes.length; i++) {
      }
  }


    /**
     * The six names are given in face order +Z, +X, -Z, -X, top, bottom, which matches the rows of
     * faces; for example row 1 uses corners with x = +1000, the +X side.
     */
    public SkyBackground(ProgressMonitor p,int skyShape, String skyPosZ, String skyPosX, String skyNegZ, String skyNegX, String skyTop, String skyBottom) {
        progress = p; // Progress dialog
       
        
        String sky[] = new String[6];
        sky[0] = resourcePath(skyPosZ);
        sky[1] = resourcePath(skyPosX);
        sky[2] = resourcePath(skyNegZ);
        sky[3] = resourcePath(skyNegX);
        sky[4] = resourcePath(skyTop);
        sky[5] = resourcePath(skyBottom);

        // Maps each face's corners, listed top-left, top-right, bottom-right, bottom-left, to the
        // full texture with v = 1 at the top.
        TexCoord2f textureVertices[] = {
            new TexCoord2f(0, 1), new TexCoord2f(1, 1),
            new TexCoord2f(1, 0), new TexCoord2f(0, 0),
        };

        int baseProgress = 0;
        int progressPeriod = 19;

        // skyShape 1 selects the 10-unit box; any other value selects the 2000 by 666.666 by 2000
        // box.
        if(skyShape == 1)
            corners = flatCorners; 
        else 
            corners = cubeCorners;

        faces = new Point3f[][]{
            new Point3f[]{corners[0], corners[1], corners[2], corners[3]},
            new Point3f[]{corners[1], corners[5], corners[6], corners[2]},
            new Point3f[]{corners[5], corners[4], corners[7], corners[6]},
            new Point3f[]{corners[4], corners[0], corners[3], corners[7]},
            // Top
            new Point3f[]{corners[4], corners[5], corners[1], corners[0]},
            // Bottom
            new Point3f[]{corners[3], corners[2], corners[6], corners[7]}
        };

        /*
         * The progress dialog is adjusted depending on whether it already
         * shows a note.
         */
        String msg = "";
        if (p != null) {
            msg = p.getNote();
        }
        // With no note, the faces report 0, 19, 38, 57, 76, 95; with a note already shown they
        // report 50, 59, 68, 77, 86, 95, so both runs end at 95.
        if (msg != null && msg.length() > 0) {
            baseProgress = 50;
            progressPeriod = 9;
        }

        for (int i = 0; i < faceShapes.length; i++) {
            // Only create faces for which texture files are defined
            if (sky[i] != null) {
                // Update the progress dialog
                if (p != null) {
                    p.setProgress(baseProgress + i * progressPeriod);
                    p.setNote("Texture " + i);
                }

                faceShapes[i] = new Shape3D();

                // Four vertices per face, one quad.
                QuadArray quad = new QuadArray(faces[i].length, 35);

                quad.setCoordinates(0, faces[i]);
                quad.setTextureCoordinates(0, 0, textureVertices);
                // Needs the coordinates set first, since normals come from them.
                quad.calculateFaceNormals();

                faceShapes[i].setGeometry(quad);


                // Load texture
                Texture2D texture = null;
                System.out.println("Load " + sky[i]);
                long start = System.currentTimeMillis();

                // Edge clamping keeps samples at a face border from wrapping to the opposite side
                // of the image.
                texture = (Texture2D) TextureLoader.tf.getTextureClampEdge(sky[i]);

                System.out.println("Loading texture name " + sky[i] + " took " + (System.currentTimeMillis() - start) + " milliseconds");

                System.out.println("Done");

                Appearance appear = new Appearance();
                appear.setRenderingAttributes(new RenderingAttributes());
                // With no depth writes, the sky does not hide scene objects that are drawn after
                // it.
                appear.getRenderingAttributes().setDepthBufferWriteEnable(false);
                appear.setTexture(texture);
        
                faceShapes[i].setAppearance(appear);

                sceneRoot.addChild(faceShapes[i]);
            }
        }


        this.setGeometry(sceneRoot);
    }

    String resourcePath(String knownGoodResource) {
        if (knownGoodResource == null) {
            return null;
        }
        // For a name not on the class path, getSystemResource returns null and this line throws
        // NullPointerException.
        String fullResource = ClassLoader.getSystemResource(knownGoodResource).getFile();

        // strip the '/' before a drive letter from the resource path
        if (fullResource.indexOf(':') == 2) {
            // A URL path such as "/C:/sky/top.jpg" has ':' at index 2, so the leading '/' is
            // dropped to give "C:/sky/top.jpg".
            fullResource = fullResource.substring(1);
        }

        return SceneUtil.decodeSpaces(fullResource);
    }
}
