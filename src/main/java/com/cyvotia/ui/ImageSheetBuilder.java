/*
 * Builds sprite sheets from all the plain files in a folder. listImagePaths lists the entries by
 * name in sorted order. layoutGrid reads each image with ImageIO and stretches it into a
 * fixed-size tile, filling the grid row by row. cropImage trims the edges and saveImage writes the
 * result as a PNG. The strip methods place every file in one column or one row and save the result
 * into the source folder. Paths are joined by plain concatenation, so folder paths need a trailing
 * separator, as in "pictures/test1/". Because sheets are saved into the source folder, a saved
 * sheet is listed as an input on the next run.
 */
package com.cyvotia.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ImageSheetBuilder {

 public static void main( String[] args ) {

 ImageSheetBuilder ismb = new ImageSheetBuilder();

 String pictureFolderPath = "pictures/test1/";
 // Makes 33 rows by 1 column of 110x83 tiles with a 4-pixel spacer. The grid is 116x2873 pixels,
 // and cropping 4 pixels from each side leaves 108x2865.
 int rows = 33;
 int columns = 1;
 String fileName = "sqare2.png";
 int width = 110;
 int height = 83;
 int spacer = 4;
 Color backgroundColor = new Color( 0, 0, 0 );
 int leftCrop = 4;
 int rightCrop = 4;
 int topCrop = 4;
 int bottomCrop = 4;

 ismb.buildTileSheet(
  pictureFolderPath, rows, columns, fileName,
  width, height, spacer, backgroundColor,
  topCrop, bottomCrop, leftCrop, rightCrop );

 }

 public void buildTileSheet(
  String pictureFolderPath, int rows, int columns, String fileName,
  int width, int height, int spacer, Color backgroundColor,
  int topCrop, int bottomCrop, int leftCrop, int rightCrop
 ) {
     String[] fileNames = null;
  BufferedImage gridImage = layoutGrid(
   this.listImagePaths( pictureFolderPath ), rows, columns, backgroundColor,
   width, height, spacer );
     // layoutGrid returns null when the folder is empty or missing, and then nothing is saved.
     if ( gridImage == null ) {
      return;
     }
     BufferedImage croppedImage = this.cropImage( gridImage, topCrop, bottomCrop, leftCrop, rightCrop );
     this.saveImage( pictureFolderPath + fileName, croppedImage );
 }

 public void runSampleLayout() {

  try {

      String path = "pictures/test1/";
   String fileName = "sqare.png";
      String fileName2 = "sqare1.png";

      int columns = 5;
      int rows = 6;
      int spriteWidth = 110;
      int spriteHeight = 83;
      int spacer = 3;

  } catch ( Exception e ) {
   e.printStackTrace();
  }

 }

 public BufferedImage cropImage(BufferedImage source, int cropTop, int cropBottom, int cropLeft, int cropRight ) {

  // If the crops add up to at least the source size, the width or height is zero or negative, and
  // creating the BufferedImage throws.
  int width = source.getWidth( null ) - cropLeft - cropRight;
  int height  = source.getHeight( null ) - cropTop - cropBottom;

  BufferedImage croppedImage = this.createBlankImage( new Color( 0, 0, 0 ), width, height );
  Graphics2D gc = croppedImage.createGraphics();

  // The destination and source rectangles are the same size, so pixels are copied one to one with
  // no scaling. For a width of 116 with 4 pixels cropped from each side, source columns 4 to 112
  // land at 0 to 108.
  gc.drawImage( source, 0, 0, width, height,
   cropLeft, cropTop, cropLeft + width, cropTop + height, null
  );

  gc.dispose();

  return croppedImage;
 }

 public BufferedImage layoutGrid( String[] imagePaths, int rows, int columns, Color backgroundColor,
  int width, int height, int spacer ) {

     BufferedImage croppedImage = null;
     String[] fileNames = null;
     BufferedImage lgimage = null;
     int fileCount = 0;
     int tileWidth  = 0;
     int tileHeight = 0;
     int tilesWide = columns;
     int tilesHigh = rows;
     int tileIndex = 0;
     int xx = 0;
     int yy = 0;
     int gridWidth = 0;
     int gridHeight = 0;

     fileNames = imagePaths;
     fileCount = fileNames.length;

     if ( fileCount == 0 ) {
      System.out.println( "no files found" );
      return null;
     }

     for ( int ii = 0; ii < fileCount; ii++ ) {

      System.out.println( " file name=" + fileNames[ii] );

     }

     tileWidth  = width;
     tileHeight = height;
     tiles: {

      // Cells are spaced tile+spacer apart with a margin of spacer-1 on each side. For 3 columns
      // of 110 with a spacer of 4, the grid is 344 wide and the tiles start at x = 3, 117 and 231.
      // The last tile ends at 341, leaving 3 pixels on the right to match the 3 on the left.
      gridWidth  = (tileWidth + spacer ) * tilesWide + spacer - 2;
      gridHeight = (tileHeight + spacer ) * tilesHigh + spacer - 2;

      lgimage = this.createBlankImage( backgroundColor, gridWidth, gridHeight );

      for ( int row = 0; row < tilesHigh; row++ ) {
       for ( int column = 0; column < tilesWide; column++ ) {

        // Tiles fill the grid row by row. Cells past the last file keep the background color.
        // Files beyond rows*columns are never read.
        if ( tileIndex < fileCount ) {

         xx = column * ( tileWidth + spacer ) + spacer - 1 ;
         yy = row * ( tileHeight + spacer ) + spacer - 1 ;

         BufferedImage simage = this.readImage( fileNames[ tileIndex ] );
         // Each image is stretched to the tile size whatever its aspect ratio. An image that
         // cannot be read leaves its cell as background.
         this.drawImageAt( lgimage, xx, yy, tileWidth, tileHeight, simage );

        }

        tileIndex++;

       }

      }

     } // tiles:

     return lgimage;

 }

 public void makeVerticalStrip( String sourcePath, int width, int height, int spacer ) {

     BufferedImage croppedImage = null;
     String fileNames[] = null;
     BufferedImage vsimage = null;
     int fileCount = 0;
     int tileWidth  = 0;
     int tileHeight = 0;
     int xx = 0;
     int yy = 0;

     fileNames = listImagePaths( sourcePath );
     fileCount = fileNames.length;

     if ( fileCount == 0 ) {
      System.out.println( "no files found" );
      return;
     }

     for ( int ff = 0; ff < fileCount; ff++ ) {

      System.out.println( " file name=" + fileNames[ff] );

     }

     tileWidth  = width;
     tileHeight = height;

     // The strip has no outer margin, only gaps between tiles. Three 83-pixel tiles with a spacer
     // of 4 give a height of 3*87-4 = 257.
     vsimage = this.createBlankImage( new Color( 0, 0, 0 ), tileWidth, ( tileHeight + spacer ) * fileCount - spacer );

     for ( int row = 0; row < fileCount; row++ ) {

      xx = 0;
      yy = row * ( tileHeight + spacer );

      BufferedImage simage = this.readImage( fileNames[ row ] );
      this.drawImageAt( vsimage, xx, yy, tileWidth, tileHeight, simage );

     }

     // The strip is written into the source folder as verstrip.png and replaces any file with that
     // name.
     this.saveImage( sourcePath + "verstrip.png", vsimage );

 }

 public void makeHorizontalStrip( String sourcePath, int width, int height, int spacer ) {

     BufferedImage croppedImage = null;
     String fileNames[] = null;
     BufferedImage vsimage = null;
     int fileCount = 0;
     int tileWidth  = 0;
     int tileHeight = 0;
     int xx = 0;
     int yy = 0;

     fileNames = listImagePaths( sourcePath );
     fileCount = fileNames.length;

     if ( fileCount == 0 ) {
      System.out.println( "no files found" );
      return;
     }

     for ( int ff = 0; ff < fileCount; ff++ ) {

      System.out.println( " file name=" + fileNames[ff] );

     }

     tileWidth  = width;
     tileHeight = height;

     // This is the width-wise mirror of the vertical strip. Three 110-pixel tiles with a spacer of
     // 4 give a width of 3*114-4 = 338; the result is saved as horstrip.png.
     vsimage = this.createBlankImage( new Color( 0, 0, 0 ), ( tileWidth + spacer ) * fileCount - spacer, tileHeight );

     for ( int column = 0; column < fileCount; column++ ) {

      xx = column * ( tileWidth + spacer );
      yy = 0;

      BufferedImage simage = this.readImage( fileNames[ column ] );
      this.drawImageAt( vsimage, xx, yy, tileWidth, tileHeight, simage );

     }

     this.saveImage( sourcePath + "horstrip.png", vsimage );

 }

 public BufferedImage readImage( String imagePath ) {

  try {

   System.out.println( "Reading " + imagePath );

   // ImageIO.read returns null when no reader handles the file. That null, like the null returned
   // on an exception, is passed on and skipped by drawImageAt.
   BufferedImage image = ImageIO.read( new File( imagePath ) );

   System.out.println( "Read " + imagePath );

   return image;

  } catch ( Exception e ) {

   System.out.println( "eadImage failed: " + imagePath );
      System.out.println( e );
   return null;

  }

 }

 public void saveImage( String saveFullName, BufferedImage image ) {
  try {

   BufferedImage bi = image;

   // A null image is skipped without a message. Only IOException is caught.
   if ( bi == null ) {
    return;
   }

   File f = new File( saveFullName );

   ImageIO.write( bi, "png", f );

  } catch ( IOException e ) {

   System.out.println( "saveImage failed: " + saveFullName );
   System.out.println( e );

  }

 }

 /**
  * Scales the whole source image into the target rectangle and returns the same composite it was
  * given. A null image leaves the composite unchanged.
  */
 public static BufferedImage drawImageAt( BufferedImage composite, int topLeftX, int topLeftY,
   int scaleWidth, int scaleHeight, Image originalImage ) {

  int imageWidth = 0, imageHeight = 0;

  if ( originalImage == null ) {
   System.out.println( "makeBImage: image is null" );
   return composite;
  }

  imageWidth = originalImage.getWidth( null );
  imageHeight = originalImage.getHeight( null );

  Graphics2D gc = composite.createGraphics();

  gc.drawImage( originalImage, topLeftX, topLeftY, topLeftX + scaleWidth, topLeftY + scaleHeight,
    0, 0, imageWidth, imageHeight, null
  );

  gc.dispose();

  return composite;

 }

 public BufferedImage createBlankImage( Color fillColor, int width, int height ) {

  // create an image that does not support transparency

  int intendedColor = fillColor.getRGB();

  // TYPE_INT_RGB has no alpha channel, so any alpha in fillColor is dropped. The fill calls setRGB
  // once for each pixel, width*height times in all. A zero or negative size throws.
  BufferedImage bimage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );

  for ( int xx = 0; xx < width; xx++ ) {
   for ( int yy = 0; yy < height; yy++ ) {
    bimage.setRGB( xx, yy, intendedColor );
   }
  }

  return bimage;

 }
 // Generic function to list files in a directory
 public Hashtable listFiles( String sourcePath ) {

     // Keys are bare file names and values are full paths joined with "/". Subdirectories are left
     // out. If the path is not a directory, or an exception is thrown (for example, list()
     // returning null), the result is null.
     Hashtable ht = new Hashtable();
     File df = null;
     String[] ts = null;

     try {

   df = new File( sourcePath );

   if ( df.isDirectory() ) {

    System.out.println( " folder found:" + sourcePath );

    ts = df.list();

    for ( int ii = 0; ii < ts.length; ii++ ) {

     if ( ( new File( sourcePath + "/" + ts[ii] ) ).isDirectory() ) {
      // sub-directory

     } else {

      ht.put( ts[ii], sourcePath + "/" + ts[ii] );

     }

    }

    return ht;

   } else {

    System.out.println( " folder not found:" + sourcePath );
    return null;
   }

  } catch ( Exception e ) {
  }

  return null;

 }

 // Generic function to sort a list of files
 public TreeSet sortKeys( Hashtable ht ) {

  System.out.println( "oredrHT-----------------" );

  // Uses natural String order, which is case-sensitive and not numeric: "10.png" sorts before
  // "2.png", and "B.png" before "a.png".
  TreeSet ordered = new TreeSet( ht.keySet() );

  return ordered;

 }

 public String[] listImagePaths( String sourcePath ) {

  // A missing folder gives an empty array, never null. Only the sorted keys are used, each
  // prefixed directly with sourcePath; the full paths stored in the table are ignored.
  Hashtable ht = listFiles( sourcePath );
  if ( ht == null ) {
   return new String[ 0 ];
  }
  TreeSet ts = sortKeys( ht );
  String[] fns = new String[ ts.size() ];

  int ii = 0;

    Iterator it = ts.iterator();
    Vector  tt = new Vector();

    while ( it.hasNext() ) {

     fns[ ii++ ] = sourcePath + (String) it.next() ;
    }

  return fns;

 }

}
