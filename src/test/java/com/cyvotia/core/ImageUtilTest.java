package com.cyvotia.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageUtilTest {

	/** main(src, dest, mode, height, quality) scales each image of a folder to the height, keeping its aspect. */
	@Test
	public void scalesAFolderOfImages() throws Exception {
		File src = Files.createTempDirectory("src").toFile();
		File dest = new File(Files.createTempDirectory("dest").toFile(), "out");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(src, "wide.png"));
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", new File(src, "square.png"));
		new File(src, "notes.txt").createNewFile();
		new File(src, "sub").mkdir();

		ImageUtil.main(new String[] { src.getPath(), dest.getPath(), "n", "10", "0.9" });

		BufferedImage wide = ImageIO.read(new File(dest, "wide_20x10.jpg"));
		assertEquals(20, wide.getWidth());
		assertEquals(10, wide.getHeight());
		assertEquals(10, ImageIO.read(new File(dest, "square_10x10.jpg")).getWidth());
		assertEquals(2, dest.list().length);
	}

	/** Mode s also reads the subfolders, on any system's path separator. */
	@Test
	public void modeSReadsTheSubfolders() throws Exception {
		File src = Files.createTempDirectory("src").toFile();
		File dest = Files.createTempDirectory("dest").toFile();
		new File(src, "sub").mkdir();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(src, "sub/deep.png"));

		ImageUtil.main(new String[] { src.getPath(), dest.getPath(), "s", "10", "0.9" });

		assertEquals(20, ImageIO.read(new File(dest, "deep_20x10.jpg")).getWidth());
	}

	/** Mode s alone keeps the default height, and a destination whose parents are missing is made whole. */
	@Test
	public void modeSAloneWritesIntoANewNestedFolder() throws Exception {
		File src = Files.createTempDirectory("src").toFile();
		File dest = new File(Files.createTempDirectory("dest").toFile(), "a/b");
		new File(src, "sub").mkdir();
		ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", new File(src, "sub/deep.png"));

		ImageUtil.main(new String[] { src.getPath(), dest.getPath(), "s" });

		assertEquals(1800, ImageIO.read(new File(dest, "deep_1800x900.jpg")).getWidth());
	}
}
