/*
 * Decodes uncompressed 8-, 24- and 32-bit BMP files into AWT images and converts AWT images to
 * BufferedImage. readImage has BmpHeader consume the 14-byte file header and the info header. It
 * then hands the same stream, now just past the header, to the reader matching bitCount. Each
 * reader turns the bottom-up rows into a top-down int ARGB array, wraps it in a MemoryImageSource
 * and closes the stream. The little-endian helpers serve both the header parser and the pixel
 * readers.
 */
package com.cyvotia.core;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class BmpLoader {
		
/**
 * Assembles a little-endian 32-bit int from four bytes, highest byte first; e.g. bytes 0x36, 0x00,
 * 0x00, 0x00 give 54. Masking each byte with 0xFF keeps sign extension out of the upper bits.
 */
public static int readInt(byte[] ba, int offset) {
               return (((ba[offset +3] & 0xFF) << 8 | (ba[offset +2] & 0xFF)) << 8 | (ba[offset +1] & 0xFF)) << 8 | (ba[offset +0] & 0xFF);
          }

	/**
	 * Builds an opaque ARGB pixel from BMP byte order blue, green, red: alpha is always forced to
	 * 0xFF and no fourth byte is read. Bytes 0x10, 0x20, 0x30 give 0xFF302010.
	 */
	public static int readPixel(byte[] ba, int offset) {
		return ((((0xFF << 8) | (ba[offset + 2] & 0xFF)) << 8) | (ba[offset + 1] & 0xFF)) << 8 | (ba[offset + 0] & 0xFF);
	}

	//  Reads a little-endian 64-bit value.
	public static long readLong(byte[] ba, int offset) {
          long result = ba[offset +7]& 0xFF;
          result = result << 8 | (ba[offset +6]& 0xFF);
          result = result << 8 | (ba[offset +5]& 0xFF);          
          result = result << 8 | (ba[offset +4]& 0xFF);
          result = result << 8 | (ba[offset +3]& 0xFF);
          result = result << 8 | (ba[offset +2]& 0xFF);
          result = result << 8 | (ba[offset +1]& 0xFF);
          result = result << 8 | (ba[offset +0]& 0xFF);          
          return result;
     }
     public static double readDouble(byte[] ba, int offset) {
          return Double.longBitsToDouble(readLong(ba, offset));
     }
     /**
      * The two masked bytes are combined before the cast, so 0xFF, 0xFF yields -1 as a signed
      * short.
      */
     public static short readShort(byte[] ba, int offset) {
          return (short) ((((short)ba[offset +1]) & 0xFF) <<8 | (((short)ba[offset])&0xFF));
     }
	
    	/**
    	 * Returns null after closing the stream for bit counts other than 8, 24 or 32, and when
    	 * the header or pixel reading throws IOException; on success the chosen reader closes the
    	 * stream itself.
    	 */
    	public static Image readImage(FileInputStream fs) {
		try {
               		BmpHeader bmp = new BmpHeader();
               		bmp.readHeader(fs);

               		if (bmp.bitCount == 24)
                    		return read24BitImage(fs, bmp);
				
               		else if (bmp.bitCount == 32)
                    		return read32BitImage(fs, bmp);
				
     	          	else if (bmp.bitCount == 8)
                    		return read8BitImage(fs, bmp);
               		else {
				fs.close();
				}
		} catch (IOException e) {
			try {
				fs.close();
			} catch (IOException ignored) {
			}
          	}
          	return null; 
     	}



     /**
      * Rejects zero or negative sizes, so top-down BMPs with a negative height are refused. It
      * also rejects pixel counts above Integer.MAX_VALUE / 4 so that width * 4 * height fits in an
      * int; e.g. 30000 x 20000 = 600,000,000 exceeds 536,870,911 and throws.
      */
     private static void checkDimensions(BmpHeader bmp) throws IOException {
          	if (bmp.width <= 0 || bmp.height <= 0 || (long) bmp.width * bmp.height > Integer.MAX_VALUE / 4)
               		throw new IOException("Unsupported BMP dimensions " + bmp.width + "x" + bmp.height);
     }

     /**
      * Narrows a byte count computed in long, throwing instead of letting a negative or wrapped
      * value reach an array allocation.
      */
     private static int checkedSize(long size) throws IOException {
          	if (size < 0 || size > Integer.MAX_VALUE)
               		throw new IOException("Unsupported BMP data size " + size);
          	return (int) size;
     }

     protected static Image read32BitImage(FileInputStream fs, BmpHeader bmp) throws IOException {
          	checkDimensions(bmp);
          	int bytesPerRow = bmp.imageSize / bmp.height;
          	int[] pixelData = new int[bmp.height * bmp.width];
          
          	byte[] buff = new byte[bmp.width*4*bmp.height];
          	fs.read(buff, 0, bmp.width *4 *bmp.height);

          	int k = 0;
          	for (int i=0;  i<bmp.height;  i++) {
               		for (int j=0;  j<bmp.width;  j++) {
                    		// Rows are stored bottom-up, so file row i fills image row height - i
                    		// - 1; with height 3 the first row read lands in row 2. Each pixel
                    		// takes four bytes, and readPixel ignores the fourth.
                    		pixelData[bmp.width * (bmp.height-i-1) +j] = readPixel(buff, k);
                     		k += 4;
                	} 
          	}
          	Image result = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(bmp.width, bmp.height, pixelData, 0, bmp.width));
          	fs.close();
          	return result;
     	}



     protected static Image read24BitImage(FileInputStream fs, BmpHeader bmp) throws IOException {
          	checkDimensions(bmp);
          	// Padding is the stored row length beyond 3 bytes per pixel: width 5 needs 15 bytes,
          	// and rows stored as 16 give imageSize 16 * height and padding 1. The zero-imageSize
          	// formula also gives (4 - 15 % 4) % 4 = 1, and width 4 gives 0.
          	int padding = bmp.imageSize / bmp.height -3* bmp.width;
          	// An imageSize of 0 leaves the row length to be derived from rows padded to 4 bytes.
          	if(bmp.imageSize == 0)
               		padding = (4 - (3 * bmp.width) % 4) % 4;
          	if(padding < 0)
               		padding = 0;
           
          	int[] pixelData = new int[bmp.height * bmp.width];
          
          	// Computed in long and passed through checkedSize, so an oversize product throws
          	// IOException instead of wrapping.
          	int bufferSize = checkedSize(((long) bmp.width + padding) * 3 * bmp.height);
          	byte[] buff = new byte[bufferSize];
          	fs.read(buff, 0, bufferSize);

	  	int k = 0;
          	for (int i=0;  i<bmp.height;  i++){
               		for (int j=0;  j<bmp.width;  j++) {
                    		pixelData[bmp.width * (bmp.height -i-1) +j] = readPixel(buff, k);
                    		k += 3;
	       		}
               		k += padding;
		}
          	Image result = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(bmp.width, bmp.height, pixelData, 0, bmp.width));

          	fs.close();

          	return result;
     	}

         
     protected static Image read8BitImage(FileInputStream fs, BmpHeader bmp) throws IOException {
          	int numColors = 0;
          	int padding = 0;
          
          	checkDimensions(bmp);
          	// A colorsUsed of zero means the full palette for the bit depth, 256 entries at 8
          	// bits. Counts outside 1..256 are rejected so the palette cannot overrun the table
          	// below.
          	if (bmp.colorsUsed > 0) {
               		numColors = bmp.colorsUsed;
          	} else {
               		numColors = 1 << bmp.bitCount;//2^bitCount colors
          	} 

          	if (numColors <= 0 || numColors > 256)
               		throw new IOException("Unsupported BMP palette size " + numColors);

          	if (bmp.imageSize == 0) {
               		// Rows are rounded up to whole 32-bit words: width 5 at 8 bits gives (40 + 31)
               		// & ~31 = 64 bits, i.e. 8 bytes per row, so padding below becomes 8 - 5 = 3.
               		long rowSize = (((long) bmp.width * bmp.bitCount + 31) & ~31L) >> 3;
                    	bmp.imageSize = checkedSize(rowSize * bmp.height);
          	}
          
          	// Always 256 slots, so any unsigned byte index stays in range; slots past numColors
          	// stay 0, a fully transparent black.
          	int[] Palette = new int[256];
          	int[] pixelData;
	  
          	// Read the color map -- every four bytes is 
          	// a color entry with the fourth byte unused.
          	byte[] rgbBuffer = new byte[numColors * 4];
          	fs.read(rgbBuffer, 0, numColors*4);
          	int k = 0;
          	for (int p=0; p<numColors; p++) {
               		Palette[p] = readPixel(rgbBuffer, k);
               		k += 4;
          	}
          	 
          	padding = bmp.imageSize / bmp.height -bmp.width;
          	if (padding < 0)
               		padding = 0;
          	pixelData = new int[bmp.width * bmp.height];
          	int bufferSize = checkedSize(((long) bmp.width + padding) * bmp.height);
          	byte[] buff = new byte[bufferSize];
          	fs.read(buff, 0, bufferSize);
          	k = 0;
          
          	for (int i=0; i<bmp.height; i++) {
               		for (int j=0; j<bmp.width; j++) {
                    		pixelData[bmp.width * (bmp.height -i -1) +j] = Palette[buff[k++] & 0xFF];
               		}
               		k += padding;
          	}

          	Image result = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(bmp.width,
                                          bmp.height, pixelData, 0 ,bmp.width));
          	fs.close();

          	return result;
     	}
	
	//  Loads the image at dataDir + fName.
	public static Image loadImage(String dataDir, String fName) {
 	        return loadImage(dataDir +fName);
	}


	public static Image loadImage(String fName) {
		try { 
			// A missing or unreadable file surfaces as IOException and yields null, the same
			// result readImage gives for unsupported files.
			FileInputStream fs = new FileInputStream(fName);
        		return readImage(fs);
		} catch (IOException e) {
			return null;
     		}
	}
	

	/**
	 * A BufferedImage answers from its own color model. Otherwise one pixel is grabbed with
	 * forceRGB false, so the grabber reports the source's color model; an interrupted grab is
	 * ignored and the model is queried anyway.
	 */
	public static boolean hasAlpha2(Image image) {
		if (image instanceof BufferedImage) {
			BufferedImage bufferedImage = (BufferedImage) image;
			return bufferedImage.getColorModel().hasAlpha();
		}

		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		ColorModel cm = pg.getColorModel();
		return cm.hasAlpha();
	}


    	public static BufferedImage toBufferedImage(java.awt.Image image) {
        	if (image instanceof BufferedImage) {
            		return (BufferedImage)image;
        	}

        	// Passing the image through ImageIcon waits until it is fully loaded, so getWidth and
        	// getHeight below return real sizes rather than -1.
        	image = new ImageIcon(image).getImage();
 
        	boolean hasAlpha = hasAlpha2(image);
         
        	BufferedImage bimage = null;
        	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        	try { 
            		int transparency = Transparency.OPAQUE;
            		if (hasAlpha) {
                		transparency = Transparency.BITMASK;
            		}
            		GraphicsDevice gs = ge.getDefaultScreenDevice();
            		GraphicsConfiguration gc = gs.getDefaultConfiguration(); // Create an image compatible with the screen
            		bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency); 
        	} catch (HeadlessException e) {
		} // No screen
 
        	if (bimage == null) {
            		// Create a buffered image using the default color model
            		int type = BufferedImage.TYPE_INT_RGB;
            		if (hasAlpha) {
                		type = BufferedImage.TYPE_INT_ARGB;
            		}
            		bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        	}
         
        	// Copy image to buffered image
        	Graphics g = bimage.createGraphics(); 	// Paint the image onto the buffered image
        	g.drawImage(image, 0, 0, null);
        	g.dispose();
        	return bimage;
     	}

	public static void main(String[] argv) throws IOException { 
        	if (argv.length == 0) {
          		System.out.println("Usage >java BMPLoader ImageFile.bmp");
               		return;
          	}
          	FileInputStream fis = new FileInputStream(argv[0]);
          	Image bmp = BmpLoader.readImage(fis);
          	JFrame f = new JFrame(argv[0]);
          	JLabel picture = new JLabel(new ImageIcon(bmp));
          	f.getContentPane().add(new JScrollPane(picture));
          	f.setSize(300,300);
          	f.setVisible(true);
     	} 

    	/**
    	 * Holds the fields of the 14-byte file header and the 40-byte info header at their
    	 * standard offsets. The image readers read these public fields directly, and read8BitImage
    	 * may overwrite imageSize.
    	 */
    	static class BmpHeader {
        	public int fileSize;
        	public int infoWord2;
        	public int width;
        	public int height;
        	public int planes;
        	public int bitCount;		// bits per pixel
        	public int compression;
        	public int imageSize;		// number of bytes needed to hold the image
        	public int xPixelsPerMeter;
        	public int yPixelsPerMeter;
        	public int colorsUsed;
        	public int colorsImportant;
           
        	public void readHeader(FileInputStream fs) throws IOException {
			byte[] buff = new byte[14];	//  file header
			byte[] buff2 = new byte[40];	//  info header
			fs.read(buff, 0, 14);
			fs.read(buff2, 0, 40);
		 	fileSize = readInt(buff, 2);
		 	infoWord2 = readInt(buff2, 2);
		 	width = readInt(buff2, 4);
		 	height = readInt(buff2, 8);
		 	planes = readShort(buff2, 12);
		 	bitCount = readShort(buff2, 14);
		 	compression = readInt(buff2, 16);
		 	imageSize = readInt(buff2, 20); 
		 	xPixelsPerMeter = readInt(buff2, 24);
		 	yPixelsPerMeter = readInt(buff2, 28);
		 	colorsUsed = readInt(buff2, 32);
		 	colorsImportant = readInt(buff2, 36);
		 	// An info header longer than 40 bytes has its extra bytes skipped, so palette or pixel
		 	// reads start just past the header.
		 	int infoSize = readInt(buff2, 0);
		 	if (infoSize > 40)
		 		fs.skip(infoSize - 40);
          	}
     	}

}
