// Stand-in for Minecraft's DynamicTexture: a texture made from an image the code holds.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
	private int uploads;

	public DynamicTexture(Supplier<String> label, NativeImage image) {
		this.label = label.get();
		this.image = image;
		upload();
	}

	public DynamicTexture(String label, int width, int height, boolean clear) {
		this(() -> label, new NativeImage(width, height, clear));
	}

	public NativeImage getPixels() {
		return image;
	}

	public void upload() {
		uploads++;
	}

	public int getUploads() {
		return uploads;
	}
}
