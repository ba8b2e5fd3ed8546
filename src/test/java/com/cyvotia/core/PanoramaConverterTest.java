/*
 * Checks the cube-face converter. A 2:1 panorama is the source, renderSphereSide draws one
 * numbered face into output, and splitIntoFaces paints the six face fields back into source. The
 * second test gives the face order: 1 right, 2 back, 3 left, 4 front, 5 up, 6 down. So the up face
 * sees only sky and the down face only ground.
 */
package com.cyvotia.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PanoramaConverterTest {

	/**
	 * Pure red and pure blue, so a pixel read back shows at once which half of the panorama it
	 * came from.
	 */
	private static final int SKY = 0xff0000, GROUND = 0x0000ff;

	/** A 2:1 panorama, sky above the horizon and ground below, turned into cube faces. */
	@Test
	public void splitsAPanoramaIntoFaces() throws Exception {
		File dir = Files.createTempDirectory("pano").toFile();
		BufferedImage pano = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 32; y++)
				pano.setRGB(x, y, y < 16 ? SKY : GROUND);
		PanoramaConverter converter = new PanoramaConverter();
		javax.imageio.ImageIO.write(pano, "png", new File(dir, "panorama.png"));
		converter.loadSource(new File(dir, "panorama.png").getPath(), 8, 8);

		converter.renderSphereSide(5);
		// getRGB also returns the alpha byte, so the mask leaves just the colour to compare.
		assertEquals(SKY, converter.output.getRGB(4, 4) & 0xffffff);
		converter.renderSphereSide(6);
		assertEquals(GROUND, converter.output.getRGB(4, 4) & 0xffffff);
		converter.renderSphereSide(1);
		// On a side face the top row looks above the horizon and the bottom row looks below it.
		assertEquals(SKY, converter.output.getRGB(4, 0) & 0xffffff);
		assertEquals(GROUND, converter.output.getRGB(4, 7) & 0xffffff);

		File face = new File(dir, "img0001.jpg");
		converter.writeImage(face.getPath(), converter.output);
		// The face written to disk reads back at the 8-pixel size that loadSource was given.
		assertEquals(8, converter.readImage(face.getPath()).getWidth());
	}

	/** Faces cut by renderSphereSide and put back by splitIntoFaces give the panorama again, each at its own longitude. */
	@Test
	public void facesGoBackWhereTheyWereCut() {
		BufferedImage pano = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 32; y++)
				pano.setRGB(x, y, x * 4);
		PanoramaConverter converter = new PanoramaConverter();
		converter.source = pano;
		BufferedImage[] faces = new BufferedImage[7];
		for (int s = 1; s <= 6; s++) {
			converter.setOutputSize(16, 16);
			converter.renderSphereSide(s);
			faces[s] = converter.output;
		}
		converter.faceRight = faces[1];
		converter.faceBack = faces[2];
		converter.faceLeft = faces[3];
		converter.faceFront = faces[4];
		converter.faceUp = faces[5];
		converter.faceDown = faces[6];
		// A blank source of the same size, so every colour found afterwards came from the faces.
		converter.source = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		converter.splitIntoFaces();
		// Row 16 is the horizon. The tolerance of 8 allows resampling to shift a value by two
		// columns.
		for (int x = 3; x < 60; x += 10)
			assertEquals(x * 4, converter.source.getRGB(x, 16) & 0xff, 8);
	}
}
