// Stand-in for Minecraft's SpriteContents: a sprite's pixels, its animation frames stacked downwards in one image.
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
	private final NativeImage image;
	private final int width;
	private final int height;

	public SpriteContents(NativeImage image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/** The game hands back fastutil's IntList; here a small list of frame indices with the one call the mod makes. */
	public Frames getUniqueFrames() {
		return new Frames(IntStream.range(0, Math.max(1, image.getHeight() / height)).toArray());
	}

	public boolean isTransparent(int frame, int x, int y) {
		return (image.getPixel(x, y + frame * height) >>> 24) == 0;
	}

	public record Frames(int[] frames) {
		public int[] toIntArray() {
			return frames.clone();
		}
	}
}
