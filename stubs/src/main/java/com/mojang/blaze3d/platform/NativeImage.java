// Stand-in for Minecraft's NativeImage: pixels kept on the CPU as ABGR ints, PNG read through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	/**
	 * The clear flag is ignored: pixels always start zeroed, while the game leaves them uncleared
	 * when it is false.
	 */
	public NativeImage(int width, int height, boolean clear) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream input) throws IOException {
		BufferedImage image = ImageIO.read(input);
		if (image == null) {
			throw new IOException("Not a PNG image");
		}
		NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
		for (int y = 0; y < out.height; y++) {
			for (int x = 0; x < out.width; x++) {
				out.setPixel(x, y, image.getRGB(x, y));
			}
		}
		return out;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixelABGR(int x, int y) {
		return pixels[y * width + x];
	}

	public void setPixelABGR(int x, int y, int abgr) {
		pixels[y * width + x] = abgr;
	}

	/** ARGB, as the game's getPixel. */
	public int getPixel(int x, int y) {
		return swapRedBlue(getPixelABGR(x, y));
	}

	public void setPixel(int x, int y, int argb) {
		setPixelABGR(x, y, swapRedBlue(argb));
	}

	public int[] getPixelsABGR() {
		return pixels.clone();
	}

	/**
	 * Frees nothing, unlike the game's close.
	 */
	@Override
	public void close() {
	}

	private static int swapRedBlue(int color) {
		return (color & 0xFF00FF00) | ((color >>> 16) & 0xFF) | ((color & 0xFF) << 16);
	}
}
