package com.cyvotia.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageSheetBuilderTest {

	/** Three tiles in sorted name order on one row, spaced and cropped, saved into the folder. */
	@Test
	public void joinsImagesIntoASheet() throws Exception {
		File dir = Files.createTempDirectory("tiles").toFile();
		int[] colours = { 0xff0000, 0x00ff00, 0x0000ff };
		for (int i = 0; i < 3; i++) {
			BufferedImage tile = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 4; y++)
					tile.setRGB(x, y, colours[i]);
			ImageIO.write(tile, "png", new File(dir, "t" + i + ".png"));
		}
		new ImageSheetBuilder().buildTileSheet(dir.getPath() + "/", 1, 3, "sheet.png", 10, 8, 4,
				Color.WHITE, 1, 1, 1, 1);

		BufferedImage sheet = ImageIO.read(new File(dir, "sheet.png"));
		assertEquals((10 + 4) * 3 + 4 - 2 - 2, sheet.getWidth());
		assertEquals((8 + 4) + 4 - 2 - 2, sheet.getHeight());
		assertEquals(0xffffff, sheet.getRGB(0, 0) & 0xffffff);
		for (int i = 0; i < 3; i++)
			assertEquals(colours[i], sheet.getRGB(3 - 1 + i * 14 + 5, 2 + 4) & 0xffffff);
	}

	/** An empty folder, or one that is not there, gives no sheet and no error. */
	@Test
	public void noImagesGiveNoSheet() throws Exception {
		File dir = Files.createTempDirectory("tiles").toFile();
		for (String path : new String[] { dir.getPath() + "/", dir.getPath() + "/none/" })
			new ImageSheetBuilder().buildTileSheet(path, 1, 3, "sheet.png", 10, 8, 4, Color.WHITE, 1, 1, 1, 1);
		assertEquals(0, dir.list().length);
	}
}
