/*
 * Command-line batch resizer. Every file in a source folder, and optionally in its subfolders, is
 * decoded with ImageIO, scaled to a fixed target height with its width kept in proportion, and
 * written as a JPEG of the given quality into one destination folder. main turns the arguments
 * into settings and passes them to collectImages. collectImages walks the folder and, for each
 * file, calls scaleImage when the size differs and then writeJpeg. A file that cannot be read or
 * written is reported and skipped, and the walk goes on. JpegQualityWriteParam maps a 0 to 1
 * quality onto an inverted 0 to 256 scale.
 */
package com.cyvotia.core;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtil
{

    public ImageUtil()
    {
    }

    public static void main( String[] args )
    {
        try
        {
            ImageUtil images = new ImageUtil();
            // These defaults apply to any of the optional third, fourth and fifth arguments that
            // is missing or cannot be parsed.
            int max = 900;
            float comp = 0.85f;
            boolean recursive = false;

            try
            {
                // Recursion is switched on only when the third argument is exactly "s". A missing
                // argument throws here, and because the catch below is empty, max and comp keep
                // their defaults. If only the fifth argument is bad, the parsed height is still
                // kept.
                if ( args[2].compareTo( "s" ) == 0 )
                {
                    recursive = true;
                }

                max = Integer.parseInt( args[3] );
                comp = Float.parseFloat( args[4] );
            }
            catch ( Exception e )
            {
            }

            // With fewer than two arguments, args[0] or args[1] throws here, and the outer catch
            // prints the usage text instead.
            System.out.println( "Image collect: Src Dir=" + args[0] + " Dest Dir=" + args[1] + " recurse="
                    + recursive + " target height=" + max + " compression=" + comp );

            images.collectImages( args[0], args[1], max, comp, recursive );
        }
        catch ( Exception e )
        {
            System.out.println( "Usage:" );
            System.out
                    .println( "java com.cyvotia.util.ImageUtil srcDir targetDir true//false targetHeight compression(0=high to 1=none)" );
        }

        // Printed both after a run and after the usage message.
        System.out.println( "=========== Collect Images edned ===============" );
    }

    /**
     * Subfolders are flattened into one destination folder, so same-named files overwrite each
     * other. mkdirs creates every missing level of the destination path.
     */
    public void collectImages( String srcFolderName, String destFolderName, int max, float comp, boolean recursive )
    {

        try
        {
            File srcFolder = new File( srcFolderName );
            File destFolder = new File( destFolderName );

            if ( !destFolder.exists() )
            {
                destFolder.mkdirs();
            }

            // listFiles returns null when the source path is not a readable directory.
            // files.length then throws, the outer catch prints the stack trace, and nothing is
            // copied.
            File[] files = srcFolder.listFiles();

            for ( int iCtr = 0; iCtr < files.length; iCtr++ )
            {
                File file = files[iCtr];
                if ( file.isDirectory() )
                {
                    if ( recursive )
                    {
                        collectImages( file.getPath(), destFolderName, max, comp, recursive );
                    }
                }
                else
                {
                    try
                    {
                        // ImageIO.read returns null for a file no registered reader understands,
                        // so getWidth throws and the inner catch reports the file as skipped.
                        BufferedImage img = ImageIO.read( file );

                        int height = max;
                        // Height is always max, and width follows the aspect ratio, truncated
                        // toward zero. A 1200x800 source with max 900 gives 1.5 x 900 = 1350, so
                        // 1350x900. Smaller sources are scaled up.
                        int width = ( int ) ( ( float ) img.getWidth() / ( float ) img.getHeight() * height );

                        String suffix = "Copied";
                        BufferedImage scaledImg = img;

                        // Only an image already at exactly the target size skips scaling, and it
                        // is still re-encoded as JPEG below.
                        if ( ( width != img.getWidth() ) || ( height != img.getHeight() ) )
                        {
                            scaledImg = scaleImage( img, width, height );
                            suffix = "Scalled";

                        }
                        
                        // The name is the part before the first dot plus the size, so photo.v2.png
                        // scaled to 1350x900 becomes photo_1350x900.jpg.
                        File imageFn = new File( destFolder, stripExtension( file.getName() ) + "_" + width + "x" + height + "." + "jpg" );

                        writeJpeg( scaledImg, imageFn, comp );
                        
                        System.out.println( suffix + " " + file + " --> " + imageFn );

                    }
                    catch ( Exception e )
                    {
                        System.out.println( "- File Skipped: " + file.getAbsolutePath() );
                    }

                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Cuts at the first dot, not the last: "a.b.c" gives "a", a name without a dot is returned
     * unchanged, and ".hidden" gives an empty string.
     */
    public static String stripExtension( String filename )
    {
        int start = filename.indexOf( "." );

        String newFileName = filename;
        if ( start >= 0 )
        {
            newFileName = filename.substring( 0, start );
        }

        return newFileName;
    }

    public static BufferedImage scaleImage( Image originalImage, int width, int height )
    {

        // TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost.
        BufferedImage scaledImgae = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );

        Graphics g = scaledImgae.getGraphics();

        // Drawing into the full width and height stretches the source to fit. The null observer
        // suffices for an image that is already fully loaded, such as a BufferedImage.
        g.drawImage( originalImage, 0, 0, width, height, null );

        g.dispose();

        return ( scaledImgae );
    }

    /**
     * compression is the JPEG quality from 0 to 1. An IOException is rethrown as an
     * UncheckedIOException.
     */
    public static void writeJpeg( BufferedImage img, File imageFn, float compression )
    {
        try
        {
            ImageWriter writer = null;
            // Takes the first writer ImageIO has registered for the jpg format name.
            Iterator iter = ImageIO.getImageWritersByFormatName( "jpg" );
            if ( iter.hasNext() )
            {
                writer = ( ImageWriter ) iter.next();
            }

            ImageOutputStream ios = ImageIO.createImageOutputStream( imageFn );
            try
            {
                writer.setOutput( ios );
                // Now, we can specify the compression level.
                ImageWriteParam iwp = writer.getDefaultWriteParam();
                // Explicit mode must be set first, because setCompressionQuality throws
                // IllegalStateException in the default mode.
                iwp.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
                iwp.setCompressionQuality( compression );// a float between 0 and 1
                // we have to use IIOImage, rather than BufferedImage...

                IIOImage image = new IIOImage( img, null, null );

                // No stream metadata is passed, and the IIOImage carries no thumbnails or
                // metadata, so the writer uses its defaults.
                writer.write( null, image, iwp );
                ios.flush();
            }
            finally
            {
                // Runs even when write throws, so the writer and the file stream are released.
                writer.dispose();
                ios.close();
            }
        }
        catch ( IOException ioe )
        {
            // couldn't write to output stream.
            throw new UncheckedIOException( ioe );
        }
    }

    /**
     * Replaces the quality check and storage. A quality q from 0 to 1 is stored as 256 - 256q in
     * the inherited compressionQuality field, so 1 gives 0, 0 gives 256 and 0.85 gives 38.4.
     * Values outside 0 to 1 throw IllegalArgumentException.
     */
    public static class JpegQualityWriteParam extends JPEGImageWriteParam
    {
        public JpegQualityWriteParam()
        {
            // The locale only affects the localized text of the compression descriptions.
            super( Locale.getDefault() );
        }

        @Override
        public void setCompressionQuality( float quality )
        {
            if ( quality < 0.0F || quality > 1.0F )
            {
                throw new IllegalArgumentException( "Quality out-of-bounds!" );
            }
            this.compressionQuality = 256 - ( quality * 256 );
            System.out.println( "compression=" + quality + " in bin=" + this.compressionQuality );
        }
    }
}
