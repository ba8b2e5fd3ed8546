/*
 * Converts between an equirectangular panorama held in source and square cube-face images. The
 * render methods walk each output pixel, build a direction on a cube face, normalize it, turn it
 * into longitude and latitude, and copy the matching source pixel into output.
 * generatePanoFromSide runs the same mapping the other way, writing face pixels into source, and
 * splitIntoFaces fills source from the six face fields by projecting each panorama pixel onto its
 * dominant cube axis; fillHoles then patches opaque black source pixels from nearby colours.
 * loadSource or setOutputSize must run before any render so that output exists at width by height,
 * and the face fields must hold images before the methods that read them.
 */
package com.cyvotia.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.vecmath.Vector3f;

public class PanoramaConverter {	
	
	/**
	 * The mappings treat half the source width as the pole-to-pole height, so a 2:1 image covers
	 * latitude -90 to 90 exactly; the renderers only read it, while splitIntoFaces,
	 * generatePanoFromSide and fillHoles overwrite its pixels in place.
	 */
	public BufferedImage source = null;
	/**
	 * Render target: renderSphereView and renderSphereSide write width by height pixels,
	 * renderFaceUp and renderFaceSideView write size by size, so it must be at least that big or
	 * setRGB throws ArrayIndexOutOfBoundsException.
	 */
	public BufferedImage output = null;
	/**
	 * Set together with output by loadSource and setOutputSize; the per-pixel loops of
	 * renderSphereView, renderSphereSide and generatePanoFromSide run over width by height, so
	 * these must match output and the face images.
	 */
	public int width  = 0; 
	public int height = 0;
	

	/**
	 * Read only by splitIntoFaces, which converts it to radians and adds it to every yaw, turning
	 * the panorama about the vertical axis; 90 shifts the face lookups by a quarter of the source
	 * width.
	 */
	public float  rotationDegrees = 0.0f;
	/**
	 * Half the source width minus its height, set by loadSource: a 4096 by 2048 panorama gives 0,
	 * a 4096 by 1800 one gives 248.
	 */
	int sourceOffset = 0;
	/**
	 * splitIntoFaces reads all six faces; generatePanoFromSide reads the one picked by side number
	 * (1 right, 2 back, 3 left, 4 front, 5 up, 6 down), which must then be at least width by
	 * height.
	 */
	public BufferedImage faceRight = null;
	public BufferedImage faceBack = null;
	public BufferedImage faceLeft = null;
	public BufferedImage faceFront = null; 
	public BufferedImage faceUp = null; 
	public BufferedImage faceDown = null; 
	
	/**
	 * Square root of 2, about 1.4142, computed once per instance.
	 */
	float diagonal = (float) Math.sqrt(2);
	
	/**
	 * Loads panorama.jpg and writes rendered sides as img000N.jpg,
	 * stopping after the second side.
	 * @param arg
	 */
	public static void main(String arg[]){
		// width and height are set here, and loadSource assigns them again from its own arguments,
		// which carry the same 512.
		PanoramaConverter converter  = new PanoramaConverter();
		converter.width = 512; 
		converter.height = 512; 
		converter.loadSource("panorama.jpg", converter.width, converter.height);
		// readImage yields null for a missing or unreadable file, and loadSource then leaves
		// source null, so nothing is rendered or written.
		if (converter.source == null) return;
		for (   int s=1; s<=6; s++){
			converter.renderSphereSide(s);
			// Names run img0001.jpg, img0002.jpg and so on; the first failed write ends the
			// program without saving later sides.
			if (!converter.writeImage("img000" + s + ".jpg", converter.output)) return;
			System.out.println("image " + s + " saved");
			
			if (s>1) return;
		}
	}
	
	public void loadSource(String imagePath, int outWidth, int outHeight){
		//load a panorama. 
		source = readImage(imagePath);
		// On failure width, height and output keep their earlier values; renders need a non-null
		// source, so callers check source after this call as main does.
		if (source == null) {
			System.out.println("loadSource failed: " + imagePath);
			return;
		}
		sourceOffset = ((source.getWidth() / 2)) -   ((source.getHeight()) ) ;
		
		//setup this output image. 
		width = outWidth;
		height = outHeight;
		System.out.println(sourceOffset);
		// A new TYPE_INT_RGB image starts all zero, which getRGB reports as opaque black
		// 0xFF000000, the value fillHoles treats as a hole.
		output = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
	}
	
	/**
	 * Same output setup as loadSource without reading a file; the output field is replaced, so
	 * anything rendered into the old image must be saved first.
	 */
	public void setOutputSize(int outWidth, int outHeight){
		//setup this output image. 
		width = outWidth;
		height = outHeight;
		System.out.println(sourceOffset);
		output = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
	}
	
	/**
	 * Inverse of the render methods: for every source pixel it finds the sphere direction and
	 * copies the colour from the cube face that direction hits, overwriting source. Any exception,
	 * such as from a null face field, is only printed, and the columns already processed stay
	 * written.
	 */
	public void splitIntoFaces(){
		try {
			float sw =  source.getWidth();
		    float sh =  source.getHeight();
		    
		     
		     float w =0;
		     float h=0;
		     w = 1.0f/sw;
		     h = 1.0f/sh; 
		     float wp2 = w/2.0f;
		     float hp2= h/2.0f;
		     float outX=0; float outY=0;
		     float yaw = 0; 
		     float yawStart=0; 
		     float pitch=0; 
		     float pitchStart=0; 
		     // Pi divided by 180, turning rotationDegrees into radians.
		     float d2r = 0.017453292f;
		     
		     int orignialPicX = 0;
		     float x=0;
		     float y=0;
		     
		     float vx=0;
		     float vy=0;
		     float vz=0;
		     
		     float sphereX = 0;
		     float sphereY = 0;
		     float sphereZ = 0;
		     
		     outX=0;outY=0;		     
		     for (int i =0; i < (int)sw; i++){
		            for (int j = 0; j< (int)sh ;j++){

		                //centre of the pixel as a fraction of the image
		                x=  (i*w);  x += wp2;   //center
		                y = (j*h);  y+= hp2;

		                // x in 0..1 spans a full turn of yaw and y spans pitch from 0 at the top
		                // row to pi at the bottom; for a 4096 by 2048 source, pixel (2048, 1024)
		                // gives x about 0.5001 and y about 0.5002, so yaw is about pi and pitch
		                // about pi/2.
		                yaw =  x * 3.1415927f * 2.0f + rotationDegrees*d2r;
		                pitch = y * 3.141592653589f;				                
		                // Unit direction with Y up: cos(pitch) is 1 on the top row and -1 on the
		                // bottom; the example pixel gives about (0, 0, -1).
		                sphereX = (float) Math.sin(pitch) * (float) Math.sin(yaw);
		                sphereY = (float) Math.cos(pitch);
		                sphereZ = (float) Math.sin(pitch) * (float) Math.cos(yaw);


		                // The signed comparisons only propose faces; dividing by the chosen
		                // component puts the point on the cube plane at plus or minus 1, and the
		                // magnitude check then passes only when that component has the largest
		                // magnitude, so apart from magnitude ties exactly one face writes. Exact
		                // ties in the signed tests match none of them and leave the source pixel
		                // unchanged.
		                if (sphereX > sphereY && sphereX > sphereZ){

		                    float h2h = 1.0f / sphereX;


		                    vx = 1.0f;
		                    vy=sphereY *h2h; //out of 1 
		                    vz=sphereZ *h2h; //out of 1
		                    
		                   
		                    if (Math.abs(vz) <= 1 && Math.abs(vy)<= 1  ) {
		                    	// The sign flips passed to sampleFace differ per face and decide
		                    	// which face edge each panorama direction lands on; changing one
		                    	// mirrors that face in the result.
		                    	sampleFace(-vz, -vy, this.faceFront, i,j, source);
		                    }
		                }

		                if (sphereX < sphereY && sphereX < sphereZ){
		                	
		                    float h2h = -1.0f / sphereX;
		                    vx = -1.0f;
		                    vy=sphereY *h2h;
		                    vz=sphereZ *h2h;
		                   
		                    if ( Math.abs(vz) <= 1 && Math.abs(vy )<= 1 ) {
		                    	sampleFace(vz, -vy, this.faceBack, i,j, source);
		                    }
		              }
		             
		                if (sphereY > sphereX && sphereY > sphereZ){
		                    float h2h = 1.0f / sphereY;
		                    vx=sphereX *h2h;
		                    vy=   1.0f;
		                    vz=sphereZ *h2h;
		      	
		              
		                    if ( Math.abs(vx) <= 1 && Math.abs(vz )<= 1) {
		                    	sampleFace(-vx, -vz, this.faceUp, i,j, source);
		                    }
		                }
		                
		                if (sphereY < sphereX && sphereY < sphereZ){
		                    float h2h = -1.0f / sphereY;
		                    vx=sphereX *h2h;
		                    vy=   -1.0f;
		                    vz=sphereZ *h2h;	      	
		              
		                    if ( Math.abs(vx) <= 1 && Math.abs(vz )<= 1) {
		                    	sampleFace(-vx, vz, this.faceDown, i,j, source);
		                    }
		                }
		                
		                if (sphereZ > sphereX && sphereZ > sphereY) {
		                    float h2h = -1.0f / sphereZ;			    
		                    vx = sphereX *h2h;
		                    vy = sphereY *h2h;
		                    vz = -1.0f;
		                    if ( Math.abs(vx) <= 1 && Math.abs(vy )<= 1 ) {
		                    	sampleFace(-vx, vy, this.faceLeft, i,j, source);
		                    }
		                }
		            		
		                if (sphereZ < sphereX && sphereZ < sphereY ){

		                    // For the example pixel sphereZ is about -1, so h2h is -1, vx and vy
		                    // come out near 0, and the colour comes from the centre of faceRight.
		                    float h2h = 1.0f / sphereZ;			    
		                                
		                    vx=sphereX *h2h;
		                    vy=sphereY *h2h;
		                    vz=1.0f;
		                    
		                    if ( Math.abs(vx) <= 1 && Math.abs(vy )<= 1 ) {
		                    	sampleFace(vx, vy, this.faceRight, i,j, source);
		                    }
		                }

		            }
		     }
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	 	
	/**
	 * Maps face coordinates -1..1 to 0..1, scales by the face size and truncates; rx = 1 on a
	 * 512-wide face gives 512, clamped to 511, while rx = -1 gives 0. The clamps keep lookups
	 * inside the face, and outImage must contain (out_pix_x, out_pix_y).
	 */
	void sampleFace(float rx, float ry, BufferedImage face, 
			
			int out_pix_x, int out_pix_y, BufferedImage outImage){
	  
	  float normx = (rx+1)/2.0f;
	  float normy = (ry+1)/2.0f;
	  int spix_x = (int)(normx * face.getWidth());
	  int spix_y = (int)(normy * face.getHeight());
	  
	  if (spix_x >= face.getWidth())  spix_x = face.getWidth()-1;
	  if (spix_y >= face.getHeight())  spix_y = face.getHeight()-1;
	  if (spix_x < 0)  spix_x = 0;
	  if (spix_y < 0)  spix_y = 0;
	  
	  outImage.setRGB(out_pix_x, out_pix_y, face.getRGB(spix_x, spix_y));
	
	}
	
	/**
	 * Performs the same mapping and clamping as sampleFace, step for step.
	 */
	void sampleFaceAlt(float rx, float ry, BufferedImage face, 
			
			int out_pix_x, int out_pix_y, BufferedImage outImage){
		  
		  float normx = (rx+1)/2.0f;
		  float normy = (ry+1)/2.0f;
		  int spix_x = (int)(normx * face.getWidth());
		  int spix_y = (int)(normy * face.getHeight());
		  
		  if (spix_x >= face.getWidth())  spix_x = face.getWidth()-1;
		  if (spix_y >= face.getHeight())  spix_y = face.getHeight()-1;
		  if (spix_x < 0)  spix_x = 0;
		  if (spix_y < 0)  spix_y = 0;
		  
		  outImage.setRGB(out_pix_x, out_pix_y, face.getRGB(spix_x, spix_y));
		

	}	
	
	  /**
	   * Renders a "side" view from the panorama into the output image.
	   * Sides are 1=RIGHT 2=BACK 3=LEFT 4=FRONT
	   * 5=UP 6=DOWN
	   * @param side 
	   * @param mode selects the vertical band that is rendered (0 to 3)
	   */

	  public void renderSphereView(int side, int mode){
	
			
			// The row fractions cover 0..portion, and after doubling and subtracting uvY the
			// vertical component spans about 0.33..1 for mode 0, -0.33..0.33 for mode 1, -1..-0.33
			// for mode 2 and -1..1 for mode 3; any other mode behaves like mode 2.
			float portion=0.33333f;
			float uvY=1;
			if (mode==0)  uvY=-portion;
			if (mode==1)  uvY= portion; 
			if (mode==2)  uvY=1; 
			if (mode==3)  { uvY=1; portion=1; }
		  
		    float x=0;
		    float y=0;
		    float z=0;
		     
		    int rotation=0;
			float w =1.0f/(float) width;		
			// Spreading portion over all rows stretches the slice to the full output height; with
			// height 512 each row steps about 0.00065 instead of 0.00195.
			float h = portion / (float) height;
			
			float wp2 = w/2.0f;
			float hp2= h/2.0f;
			int outX=0; int outY=0;
		   
		    double pi = Math.PI;
	

		    // Rows run from the highest vertical value down while outY counts up from 0, so the
		    // top output row shows the upper edge of the slice.
		    for (int h1 = height-1; h1>=0; h1--){
		    	// Sleeps 10 ms per row, so a 512-row render spends over 5 seconds sleeping; an
		    	// interrupt is swallowed and the loop goes on.
		    	try{ Thread.sleep(10);} catch (Exception e){}
		    	
				for (int w1 = 0; w1< width; w1++){

				//centre of the pixel as a fraction of the image
					x=  (w1*w);  x += wp2;   //center
					y = (h1*h);  y+= hp2;

					x= (x * 2) - 1;
					y= (y*2) - uvY; 
					
					Vector3f v3f;
					
					rotation=0;
					// Sides 1 to 4 build the same direction (1, y, x) and differ only in the
					// longitude added later: 180, 270, 0 and 90 degrees. Sides 5 and 6 use a
					// vertical component of plus or minus 0.3333, not the 1 used by
					// renderSphereSide, which lowers the latitudes they sample; any other side
					// acts like side 3.
					if ( side==1 ) {v3f = new Vector3f(+1f, y, x ); rotation = 180;}
					else if ( side==2 ) {v3f = new Vector3f(+1f, y, x );rotation=270; }
					else if ( side==3 ) {v3f = new Vector3f(+1f, y, x ); rotation=0;}
					else if ( side==4 ) {v3f = new Vector3f(1f, y, x ); rotation=90;}
					else if ( side==5 ) v3f = new Vector3f(y,0.3333f, -x ); 
					else if ( side==6 ) {v3f = new Vector3f(-y, -0.3333f, -x ); rotation=0;}
					else v3f = new Vector3f(1f, y, x ); 

					//the sign of the third component picks the longitude half
					z = v3f.z;
					//direction to longitude and latitude
					normalize(v3f); 
					// tx is the horizontal length, so acos gives 0 to 180 degrees and the saved
					// sign of z extends that to -180..180; the direction (1, 0, 0) gives longitude
					// 0 and latitude 0.
					double tx= Math.sqrt((v3f.x*v3f.x) + (v3f.z*v3f.z));   
					double longitude = Math.acos(v3f.x/tx);
					double latitude = Math.asin(v3f.y);
					double lonInDegrees = longitude/pi * 180; //-180 to 180
					double latInDegrees = latitude/pi * 180; //-90 to 90
				
					// After the rotation the value lies in -180..450, and each check adds or
					// subtracts 360 once to bring it into 0..360; side 2 at longitude 150 gives
					// 420, then 60.
					if (z < 0) lonInDegrees = lonInDegrees * -1;
					lonInDegrees += rotation; 
					if (lonInDegrees > 360) lonInDegrees = lonInDegrees -= 360f;
					if (lonInDegrees < 0) lonInDegrees = 360 + lonInDegrees;
					// Latitude -90..90 becomes 0..180, so latP is 0 at the south pole, 0.5 on the
					// horizon and 1 at the north pole.
					latInDegrees += 90;
				
				//Now use latInDegrees and lonInDegrees to get pixels. 
					float lonP = (float)lonInDegrees / 360f;
					float latP = (float)latInDegrees / 180f;
					float pixelX = lonP * this.source.getWidth();
					// Half the source width serves as the pole-to-pole height: for a 4096-wide
					// source the horizon lands on row 1024 and the north pole on row 0, whatever
					// the real height.
					float pixelY = (1.0f - latP) * (this.source.getWidth()/2);

					
					int c_fillColor=0;

				
					 // Directions whose row falls below the last source row, as in panoramas
					 // shorter than half their width, keep 0, which reads back as opaque black.
					 if (pixelY < this.source.getHeight()) {

						 // Columns are read mirrored, width minus pixelX minus 1, unlike
						 // renderSphereSide; longitude 0 reads the last column.
						 c_fillColor = source.getRGB(  (this.source.getWidth()-(int)pixelX-1), (int) pixelY);
				   	}

  				   // outX and outY count written pixels apart from w1 and h1, so output must be at
  				   // least width by height.
  				   this.output.setRGB( outX, outY, c_fillColor  );
				 outX++;  //next pixel in final image. 
				}//end w
				outX =0; 
				outY++;
			 }//end h
		}//end renderSphereView

	

	  /**
	   * Renders a "side" view from the panorama into the output image.
	   * Sides are 1=RIGHT 2=BACK 3=LEFT 4=FRONT
	   * 5=UP 6=DOWN
	   * @param side 
	   */
	  public void renderSphereSide(int side){

		    // Full-face counterpart of renderSphereView mode 3, without column mirroring and with
		    // a vertical component of plus or minus 1 for the up and down faces;
		    // generatePanoFromSide runs the same direction math in reverse.
		    float x=0;
		    float y=0;
		    float z=0;
		    
		    int rotation =0;
		    
		    float w =1.0f/(float) width;		
			float h = 1.0f / (float) height;
			
			float wp2 = w/2.0f;
			float hp2= h/2.0f;
			int outX=0; int outY=0;
			double pi = Math.PI;
	
		    // Same row order and 10 ms per-row sleep as renderSphereView.
		    for (int h1 = height-1; h1>=0; h1--){
		    	try{ Thread.sleep(10);} catch (Exception e){}

				for (int w1 = 0; w1< width; w1++){

				//centre of the pixel as a fraction of the image
					x=  (w1*w);  x += wp2;   //center
					y = (h1*h);  y+= hp2;
					x= (x * 2) - 1;
					y= (y*2) - 1; 
					Vector3f v3f;
					
					rotation=0; 
					// With width 512 and side 3, column 256 gives x about 0.002, so longitude is
					// about 0.11 degrees and, on a 4096-wide source, column 1; side 1 adds 180 and
					// reads column 2049.
					if ( side==1 ) {v3f = new Vector3f(+1f, y, x ); rotation = 180;}
					else if ( side==2 ) {v3f = new Vector3f(+1f, y, x );rotation=270; }
					else if ( side==3 ) {v3f = new Vector3f(+1f, y, x ); rotation=0;}
					else if ( side==4 ) {v3f = new Vector3f(1f, y, x ); rotation=90;}
					else if ( side==5 ) v3f = new Vector3f(y, 1, -x ); 
					else if ( side==6 ) {v3f = new Vector3f(-y, -1, -x ); rotation=0;}
					else v3f = new Vector3f(1f, y, x ); 
					
					double lonInDegrees=0;
					double latInDegrees=0;

					//the sign of the third component picks the longitude half
					z = v3f.z;
					normalize(v3f); 
					// Only the horizontal components feed acos, so longitude depends on x and z
					// alone, while asin of the normalized y gives latitude.
					double tx= Math.sqrt((v3f.x*v3f.x) + (v3f.z*v3f.z));
					double longitude = Math.acos(v3f.x/tx);
					double latitude = Math.asin(v3f.y);
				
					lonInDegrees = longitude/pi * 180; //-180 to 180
					latInDegrees = latitude/pi * 180; //-90 to 90
				
					if (z < 0) lonInDegrees = lonInDegrees * -1;
					lonInDegrees += rotation; 
					if (lonInDegrees > 360) lonInDegrees = lonInDegrees -= 360f;
					if (lonInDegrees < 0) lonInDegrees = 360 + lonInDegrees;
					latInDegrees += 90;
				
				//Now use latInDegrees and lonInDegrees to get pixels. 
					float lonP = (float)lonInDegrees / 360f;
					float latP = (float)latInDegrees / 180f;
					float pixelX = lonP * this.source.getWidth();
					float pixelY = (1.0f - latP) * (this.source.getWidth()/2);

					
					int c_fillColor=0;
					
					 // Reads column pixelX directly; rows below the last source row leave 0, which
					 // reads back as opaque black.
					 if (pixelY < this.source.getHeight()) c_fillColor = source.getRGB( (int)pixelX, (int)pixelY);
					 
			
					 output.setRGB( outX, outY, c_fillColor  );
				    outX++;  //next pixel in final image. 
				}//end w
				//the end of one scan line.
				outX =0; 
				outY++;
			}//end h
		}//end renderSphereSide
		
	  
	  /**
	   * Fills each opaque black source pixel, scanning column by column, with the nearest
	   * non-black colour found up to 19 steps left, right, up or down. Filled pixels are written
	   * at once, so later holes in the scan can take colour from them; a hole with no colour in
	   * reach is rewritten black.
	   */
	  public void fillHoles(){
			int c_fillColor=0;
			int c_original=0;
			int c_nextColor=0;
			int c_prevColor=0;
			int item_pix_y=0;
		    
		    int w =  source.getWidth();
		    int h =  source.getHeight();
		    System.out.println("finishPano");
		    for (int i =0; i < w ; i++){
		    	for (int j =0; j < h; j++){	
		    		
		    		// getRGB returns default ARGB, so only black with full alpha counts as a hole;
		    		// transparent black does not.
		    		int normalPix = source.getRGB(i,j);
		    		if (i<1 && j<1)
		    		{
			    		System.out.println("i,j " + i + " " + j);
			    		System.out.println(normalPix);
		    		}
		    		
		    		//opaque black marks a hole
		    		int black = 0xFF000000;
		    		if (normalPix == black){
		    			
		    			  //get color left, right, up down. 
		    			  int a_left=black;
		    			  int a_right=black;
		    			  int a_down=black;
		    			  int a_up=black;
		    			  
		    			  int depth=0;
		    			  int maxDepth=20;
		    			  int leftDepth=0;
		    			  int rightDepth=0;
		    			  int downDepth=0;
		    			  int upDepth=0;
		    			 
		    			  // Depth 0 is the hole itself, always black, so the search really starts
		    			  // one step out; steps past the image edge keep the last value read,
		    			  // which is black, and the depth ends at 19 when nothing is found.
		    			  for (depth = 0; depth<maxDepth; depth++){
		    				  if (  (i+depth) < w)  {
		    					  a_right=source.getRGB(i+depth, j);
		    				  }
		    				  rightDepth=depth;
		    				  if (a_right != black)
		    					  break;
		    			  }
		    			  
		    			  for (depth = 0; depth<maxDepth; depth++){
		    				  if (  (i-depth) >= 0)  {
		    					  a_left=source.getRGB(i-depth, j);
		    				  }
		    				  leftDepth=depth;
		    				  if (a_left != black)
		    					  break;
		    			  }	    	    			  
		    			  
		    			  for (depth = 0; depth<maxDepth; depth++){
		    				  if (  (j+depth) < h )  {
		    					  a_down=source.getRGB(i, j+depth);
		    				  }
		    				  downDepth=depth;
		    				  if (a_down != black)
		    					  break;
		    			  }	
		    			  
		    			  for (depth = 0; depth<maxDepth; depth++){
		    				  if (  (j-depth) >= 0 )  {
		    					  a_up=source.getRGB(i, j-depth);
		    				  }
		    				  upDepth=depth;
		    				  if (a_up != black)
		    					  break;
		    			  }	    
		    			  

		    			  
		    			 // Nearest wins on each axis and ties keep the right and down colours;
		    			 // left at depth 1 against right at depth 3 gives the left colour with
		    			 // depth 1.
		    			 if (a_left != black){
		    				 if (a_right != black){
		    					
		    					 if (leftDepth < rightDepth){
		    						 a_right = a_left;
		    						 rightDepth = leftDepth;
		    					 }
		    				 } else{
		    					 a_right = a_left;	
		    					 rightDepth = leftDepth;
		    				 }
		    			 }		    	
		    			 

		    			 
		    			 if (a_up != black){
		    				 if (a_down != black){
		    					 if (upDepth < downDepth){
		    						 a_down = a_up;
		    						 downDepth = upDepth;
		    					 }
		    				 } else{
		    					 a_down = a_up;	 
		    					 downDepth = upDepth;
		    				 }
		    			 }		    		

		    			 
						  //pick the direction with the closest data
						  if (a_down != black){
							  // The nearer of the vertical and horizontal winners is then used,
							  // with ties keeping the horizontal one; in the example, up at depth
							  // 2 with no down colour loses to left at depth 1.
							  if (a_right != black){
		    					 if (downDepth < rightDepth){
		    						 a_right = a_down;
		    					 }
		    				 } else{
		    					 a_right = a_down;	  				 
		    				 }
						  }	 		    		

		    			 
		    			
		    			// a_right now holds the chosen colour, or black when all four searches
		    			// failed.
		    			source.setRGB(i, j, a_right);
		    		}
		    	}
		   	}
	  }
	  
	  /**
	   * Reads the given face and writes its pixels back into the panorama.
	   * @param side
	   */
	  public void generatePanoFromSide(int side){
		  // Inverse of renderSphereSide for the same width, height and side: each face pixel goes
		  // to the source position renderSphereSide would read it from. Source pixels that no face
		  // pixel hits keep their earlier value; a side face spans 90 degrees, about 1024 columns
		  // of a 4096-wide source, but each face column maps to one source column, so a 512-wide
		  // face writes at most 512 of them.
		  System.out.println("Gen pano from side " + side);
		    float x=0;
		    float y=0;
		    float z=0;
		    
		    int rotation=0;
		    
		    float w =1.0f/(float) width;		
			float h = 1.0f / (float) height;
			
			float wp2 = w/2.0f;
			float hp2= h/2.0f;
			int outX=0; int outY=0;
			double pi = Math.PI;
	
		    // Unlike the renderers there is no sleep; rows run from the top so outX and outY index
		    // the face directly.
		    for (int h1 = height-1; h1>=0; h1--){
		    
				for (int w1 = 0; w1< width; w1++){

				//centre of the pixel as a fraction of the image
					x=  (w1*w);  x += wp2;   //center
					y = (h1*h);  y+= hp2;
					x= (x * 2) - 1;
					y= (y*2) - 1; 
					Vector3f v3f;
					
					rotation=0; 
					if ( side==1 ) {v3f = new Vector3f(+1f, y, x ); rotation = 180;}
					else if ( side==2 ) {v3f = new Vector3f(+1f, y, x );rotation=270; }
					else if ( side==3 ) {v3f = new Vector3f(+1f, y, x ); rotation=0;}
					else if ( side==4 ) {v3f = new Vector3f(1f, y, x ); rotation=90;}
					else if ( side==5 ) v3f = new Vector3f(y,1, -x );
					else if ( side==6 ) {v3f = new Vector3f(-y, -1, -x ); rotation=0;}
					else v3f = new Vector3f(1f, y, x ); 

					//the sign of the third component picks the longitude half
					z = v3f.z;
					//direction to longitude and latitude
					normalize(v3f); 
					double tx= Math.sqrt((v3f.x*v3f.x) + (v3f.z*v3f.z));
					double longitude = Math.acos(v3f.x/tx);
					double latitude = Math.asin(v3f.y);
				
					double lonInDegrees = longitude/pi * 180; //-180 to 180
					double latInDegrees = latitude/pi * 180; //-90 to 90
				
					if (z < 0) lonInDegrees = lonInDegrees * -1;
					lonInDegrees += rotation; 
					if (lonInDegrees > 360) lonInDegrees = lonInDegrees -= 360f;
					if (lonInDegrees < 0) lonInDegrees = 360 + lonInDegrees;
					latInDegrees += 90;
				
				//Now use latInDegrees and lonInDegrees to get pixels. 
					float lonP = (float)lonInDegrees / 360f;
					float latP = (float)latInDegrees / 180f;
					float pixelX = lonP * this.source.getWidth();
					float pixelY = (1.0f - latP) * (this.source.getWidth()/2);

					
					int c_fillColor=0;
					
					
					// A side outside 1..6 leaves the colour 0, so black is written.
					if (side==1){ 
						c_fillColor = faceRight.getRGB(outX, outY);
						
					}	else if (side ==2){				
						
						c_fillColor = faceBack.getRGB(outX, outY);
						
					}else if (side==3){
						c_fillColor = faceLeft.getRGB(outX, outY);
						
					}
					else if (side==4){ 
						c_fillColor = faceFront.getRGB(outX, outY);
					
						
					}else if (side ==5){				
						c_fillColor = faceUp.getRGB(outX, outY);
						
					}
					else if (side ==6) {
						c_fillColor = faceDown.getRGB(outX, outY);
						
					}
			
					 // Rows below the last source row are skipped; the face must be at least width
					 // by height or getRGB throws.
					 if (pixelY < this.source.getHeight()) source.setRGB( (int)pixelX, (int)pixelY, c_fillColor  );
				 
				 outX++;  //next pixel in the face. 
				}//end w
				//the end of one scan line.
				outX =0; 
				outY++;
				
			}//end h

	  }
		
	  /**
	   * Up face sized by targetSize rather than width and height, with no rotation or sleep; the
	   * direction (y, 1, -x) matches side 5 of renderSphereSide, so with targetSize equal to both
	   * the two give the same image. Output must be at least targetSize square.
	   */
	  public void  renderFaceUp(int targetSize){
		    
		    float x=0;
		    float y=0;
		    float z=0;
		     
					
			float w =1.0f/(float) targetSize;
			float wp2 = w/2.0f;
			int outX=0; int outY=0;
		   
		    double pi = Math.PI;
	
		    for (int h = targetSize-1; h>=0; h--){
		    
				for (int w1 = 0; w1< targetSize; w1++){

				//centre of the pixel as a fraction of the image
					x=  (w1*w);  x += wp2;   //center
					y = (h*w);  y+= wp2;
					x= (x * 2) - 1;
					y= (y*2) - 1; 

					Vector3f v3f;
					
					v3f = new Vector3f(y, 1, -x ); 
					//the sign of the third component picks the longitude half
					z = v3f.z;
					//direction to longitude and latitude
					normalize(v3f);
					double tx= Math.sqrt((v3f.x*v3f.x) + (v3f.z*v3f.z));
					double longitude = Math.acos(v3f.x/tx);
					double latitude = Math.asin(v3f.y);
				
					double lonInDegrees = longitude/pi * 180; //-180 to 180
					double latInDegrees = latitude/pi * 180; //-90 to 90
					if (z < 0) lonInDegrees = lonInDegrees * -1;
					if (lonInDegrees > 360) lonInDegrees = lonInDegrees -= 360f;
					if (lonInDegrees < 0) lonInDegrees = 360 + lonInDegrees;
					latInDegrees += 90;
				
				//Now use latInDegrees and lonInDegrees to get pixels. 
					float lonP = (float)lonInDegrees / 360f;
					float latP = (float)latInDegrees / 180f;
					float pixelX = lonP * this.source.getWidth();
					float pixelY = (1.0f - latP) * (this.source.getWidth()/2);

					
					int c_fillColor=0;
			
					 if (pixelY < this.source.getHeight()) c_fillColor = source.getRGB( (int)pixelX, (int)pixelY);
			
					output.setRGB( outX, outY, c_fillColor  );
				    outX++;  //next pixel in final image. 
				}//end w
				//the end of one scan line.
				outX =0; 
				outY++;
			}//end h

	  }//end renderFaceUp
	  
	  /**
	   * Same mapping as side 3 of renderSphereSide for a size-by-size output, without the per-row
	   * sleep; one step w serves both axes, so the face is always square.
	   */
	  public void  renderFaceSideView(int size){
		    
		    float x=0;
		    float y=0;
		    float z=0;
		     
					
			float w =1.0f/(float) size;
			float wp2 = w/2.0f;
			
			int outX=0; int outY=0;
		   
		    double pi = Math.PI;
	
		    
		    for (int h = size-1; h>=0; h--){
			    for (int w1 = 0; w1< size; w1++){

				//centre of the pixel as a fraction of the image
					x=  (w1*w);  x += wp2;   //center
					y = (h*w);  y+= wp2;
					x= (x * 2) - 1;
					y= (y*2) - 1; 
		
					
					Vector3f v3f = new Vector3f(1f, y, x ); 
					
					//the sign of the third component picks the longitude half
					z = v3f.z;
					//direction to longitude and latitude
					normalize(v3f);
					double tx= Math.sqrt((v3f.x*v3f.x) + (v3f.z*v3f.z));
					double longitude = Math.acos(v3f.x/tx);
					double latitude = Math.asin(v3f.y);
				
					double lonInDegrees = longitude/pi * 180; //-180 to 180
					double latInDegrees = latitude/pi * 180; //-90 to 90
					if (z < 0) lonInDegrees = lonInDegrees * -1;
					if (lonInDegrees > 360) lonInDegrees = lonInDegrees -= 360f;
					if (lonInDegrees < 0) lonInDegrees = 360 + lonInDegrees;
					latInDegrees += 90;
				
				//Now use latInDegrees and lonInDegrees to get pixels. 
					float lonP = (float)lonInDegrees / 360f;
					float latP = (float)latInDegrees / 180f;
					float pixelX = lonP * this.source.getWidth();
					float pixelY = (1.0f - latP) * (this.source.getWidth()/2);

					
					int c_fillColor=0;
			
					 if (pixelY < this.source.getHeight()) c_fillColor = source.getRGB( (int)pixelX, (int)pixelY);
			
					 output.setRGB( outX, outY, c_fillColor  );
				    outX++;  //next pixel in final image. 
				}//end w
				//the end of one scan line.
				outX =0; 
				outY++;
			}//end h

	  }//end side view
	  
	  
		/**
		 * Scales the vector in place to unit length.
		 * @param v
		 */
		void normalize(Vector3f v){
			
			// Divides in place; a zero vector would give NaN, but every direction built here has
			// one component fixed at plus or minus 1 or 0.3333, so len is never 0.
			float len=(float) Math.sqrt( v.x*v.x  + v.y *v.y  + v.z*v.z );
			
			v.x=v.x/len;
			v.y=v.y/len;
			v.z=v.z/len;
			
			
		}
		
		/**
		 * ImageIO.read returns null when no installed reader accepts the file, and any exception
		 * is caught and also gives null, so callers must check the result.
		 */
		public BufferedImage readImage(String imagePath){		
			 try
		        {
		        	System.out.println("Reading " + imagePath);
		            BufferedImage image = ImageIO.read(new File(imagePath));
		            System.out.println("Read " + imagePath);
		            return image;
		        }
		        catch (Exception e)
		        {
		        	System.out.println("eadImage failed: " + imagePath);
		        	System.out.println(e);
		            return null; 
		        }
		}
		
		/**
		 * The boolean from ImageIO.write is passed through, false when no writer handles the
		 * image; main stops on false.
		 */
		public boolean writeImage(String ouputPath, BufferedImage image){		
			 try	        {		           
		            // Always encodes JPEG whatever the extension. An IOException is reported and
		            // gives false.
		            return ImageIO.write(image, "jpg", new File(ouputPath));
		       }
		        catch (IOException e)
		        {		       
		        	System.out.println("writeImage failed: " + ouputPath);
		        	return false;
		        }
		}

	    /**
	     * Copies the size-by-size block starting scanOffset rows down, without scaling because the
	     * source and target rectangles have the same dimensions; size 512 with scanOffset 100
	     * copies rows 100 to 611 of columns 0 to 511. A null image only prints a message and the
	     * method goes on.
	     */
	    public static BufferedImage cropSquare(int size, int scanOffset, Image not_buffered) {   
	    	if (not_buffered ==null) 
	    		System.out.println("makeBImage: image is null");
	    	BufferedImage buffered = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
	        Graphics2D graphics = buffered.createGraphics();
	        graphics.drawImage(not_buffered, 0, 0,size,size,0,scanOffset,size,(size + scanOffset),null);

	        graphics.dispose();
	    	return buffered;
	    }         
	    
	    
	    /**
	     * Builds a w-by-h RGB image set to 0 everywhere; each pixel reads back as 0xFF000000, the
	     * hole value fillHoles looks for, and the 100 values of the 10 by 10 corner are printed.
	     */
	    public BufferedImage createBlankImage(int w, int h) {

			BufferedImage outputBImage =new BufferedImage(w, h,   BufferedImage.TYPE_INT_RGB);
 
		    for (int i =0; i < w ; i++){
		            for (int j = 0; j< h;j++){
		            	
		                    outputBImage.setRGB(i, j, 0  );
		                    int normalPix = outputBImage.getRGB(i,j);
		                    if (i<10 && j<10){
				    		System.out.println("make bi image,j " + i + " " + j);

				    		System.out.println(normalPix);

		                    }
		            }
		     }
		 
	    
			return outputBImage;
	    	
	    }



}
