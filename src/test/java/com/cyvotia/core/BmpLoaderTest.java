package com.cyvotia.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BmpLoaderTest {

	/** A 24-bit BMP whose rows need padding (width 5), stored bottom-up, with and without its image size. */
	@Test
	public void readsA24BitBmp() throws Exception {
		BufferedImage src = new BufferedImage(5, 3, BufferedImage.TYPE_3BYTE_BGR);
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 3; y++)
				src.setRGB(x, y, (x * 40) << 16 | (y * 100) << 8 | 7);
		File f = File.createTempFile("img", ".bmp");
		assertTrue(ImageIO.write(src, "bmp", f));
		// the same file with its image size field 0, as uncompressed BMPs may have it
		byte[] bytes = Files.readAllBytes(f.toPath());
		Arrays.fill(bytes, 34, 38, (byte) 0);
		File noSize = File.createTempFile("img", ".bmp");
		Files.write(noSize.toPath(), bytes);

		for (File file : new File[] { f, noSize }) {
			BufferedImage read = BmpLoader.toBufferedImage(BmpLoader.loadImage(file.getPath()));
			assertEquals(5, read.getWidth());
			assertEquals(3, read.getHeight());
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 3; y++)
					assertEquals(src.getRGB(x, y), read.getRGB(x, y));
		}
	}

	@Test
	public void unreadableFilesGiveNull() throws Exception {
		assertNull(BmpLoader.loadImage("no-such-file.bmp"));
		File f = File.createTempFile("img", ".bmp");
		BufferedImage src = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_565_RGB);
		assertTrue(ImageIO.write(src, "bmp", f));
		assertNull(BmpLoader.loadImage(f.getPath()));
	}
}
