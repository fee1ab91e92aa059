// Stand-in for Minecraft's DynamicTexture: a texture made from an image the code holds.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
	public DynamicTexture(Supplier<String> label, NativeImage image) {
		this.label = label.get();
		this.image = image;
	}

	public DynamicTexture(String label, int width, int height, boolean clear) {
		this(() -> label, new NativeImage(width, height, clear));
	}

	public NativeImage getPixels() {
		return image;
	}

	/** The bound texture wraps this image itself, so what the image holds now is already what draws. */
	public void upload() {
	}
}
